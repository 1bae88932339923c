package br.com.selvevel.smartradio;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Makes the given receiver the target of the media buttons.
 */
public class MediaButtonHelper {

    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
