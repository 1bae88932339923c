package br.com.selvevel.smartradio;

import android.media.AudioManager;

/**
 * Registers the remote control client with the audio manager.
 */
public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient.mActualRemoteControlClient);
    }
}
