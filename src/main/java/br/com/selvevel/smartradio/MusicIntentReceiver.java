package br.com.selvevel.smartradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Turns media buttons and unplugged headphones into MusicService actions.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            Utilities.iniciarServico(context, new Intent(MusicService.actionAudioBecomingNoisy));
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    Utilities.iniciarServico(context, new Intent(MusicService.actionTogglePlayback));
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Utilities.iniciarServico(context, new Intent(MusicService.actionPlay));
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    Utilities.iniciarServico(context, new Intent(MusicService.actionStop));
                    break;
            }
        }
    }
}
