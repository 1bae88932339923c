/*
 * Plays a radio station's stream as a started service driven by intent actions. onStartCommand
 * maps each action string to play, toggle, stop or noisy-audio handling, and these converge on
 * play() or stopAndReleaseResources(). play() marks the shared static state Playing, starts the
 * BASS player (after a preroll when the station wants one), wires media buttons and the
 * remote-control client, and takes the wifi and wake locks. stopAndReleaseResources() drops the
 * player, metadata timer, locks and audio focus. While a station with metadata plays, a timer
 * fetches metadata every 15 seconds, and onMetadadosDownloaded pushes the result to the
 * notification, remote controls and UI. The action strings are null until definirNomesActions
 * runs, so it must precede any comparison or sending of them.
 */
package br.com.selvevel.smartradio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.com.selvevel.smartradio.PrepareMetadataDownloaderTask.MetadadosListener;
import br.com.selvevel.smartradio.posts.PostDetailActivity;

import com.un4seen.bass.BASS;

import java.util.Timer;
import java.util.TimerTask;

public class MusicService extends Service
        implements Player.OnErrorListener, PrepareMetadataDownloaderTask.MetadadosListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Each name is the package name plus a fixed suffix; definirNomesActions fills them, and
     * onCreate calls it.
     */
    public static String actionTogglePlayback, actionPlay, actionStop, actionAudioBecomingNoisy, actionAtualizarUI;
    static final String TAG = "MusicService";
    /**
     * Static, so getState, podcastStarted and other classes read one playback state without a
     * service instance.
     */
    private static State state = State.Stopped;
    /**
     * Static so podcastStarted can reach it. processStopRequest sets it back to null, and every
     * update path checks for null first.
     */
    private static MusicServiceNotification mNotification = null;
    private BroadcastReceiver musicIntentReceiver;
    WifiManager.WifiLock mWifiLock;
    PowerManager.WakeLock mWakeLock;
    RemoteControlClientCompat mRemoteControlClientCompat;
    AudioManager mAudioManager;
    ComponentName mMediaButtonReceiverComponent;
    BASSPlayer mPlayer;
    Bitmap mAlbumArt;
    private enum AudioFocus {NoFocus, Focused}
    AudioFocus mAudioFocus = AudioFocus.NoFocus;
    /**
     * Music stream volume read at the last transient focus loss; onGainedAudioFocus writes it
     * back.
     */
    int mVolumeAntesPerderFoco;
    /**
     * Non-null only while metadata polling runs; iniciarDownloadTimer uses it as its guard against
     * a second timer.
     */
    Timer mDownloadTimer;
    /**
     * Built with the service on the main thread, so timer ticks posted through it run there.
     */
    Handler mHandler = new Handler();

    /**
     * The player is set to null on every stop, so the first play after a stop builds a fresh one;
     * its errors reach OnError.
     */
    void createMediaPlayerIfNeeded() {
        if (mPlayer == null) {
            mPlayer = new BASSPlayer(getApplicationContext());
            mPlayer.mOnErrorListener = this;
        }
    }

    /**
     * The static field is written before the notification update, so it shows the new state. The
     * subtitle is the song title when metadata has song info, otherwise the station slogan.
     */
    private void setState(State state) {
        MusicService.state = state;
        if (mNotification != null) {
            String artista = BaseApplication.emissoraSelecionada.slogan;
            if(!Metadados.noSongInfo())
                artista = Metadados.musica;

            mNotification.update(getState(), artista);
        }
    }

    public enum State {Stopped, Playing}

    public static State getState() {
        return state;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Both locks start unheld; play() acquires them and stopAndReleaseResources() releases them.
     * Action names are set here so the stream is never compared against null names later.
     */
    public void onCreate() {
        Log.i(TAG, "Criando MusicService");
        mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MusicService");
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mAlbumArt = BitmapFactory.decodeResource(getResources(),
                Utilities.getResourceIdWithPrefixAndType(getBaseContext(), "album_artwork", "drawable"));

        mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);

        definirNomesActions(getApplicationContext());

        registrarMusicIntentReceiver();
    }

    /**
     * Static so other components can fill the names without a running service. For example,
     * package "a.b" gives "a.b.action.PLAY".
     */
    public static void definirNomesActions(Context context) {
        actionTogglePlayback = context.getPackageName() + ".action.TOGGLE_PLAYBACK";
        actionPlay = context.getPackageName() + ".action.PLAY";
        actionStop = context.getPackageName() + ".action.STOP";
        actionAudioBecomingNoisy = context.getPackageName() + ".action.AUDIO_BECOMING_NOISY";
        actionAtualizarUI = context.getPackageName() + ".action.ATUALIZAR_UI";
    }

    /**
     * The system noisy broadcast (audio about to leave the headset for the speaker) leads to a
     * full stop. The receiver is unregistered in onDestroy.
     */
    private void registrarMusicIntentReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        musicIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                processAudioBecomingNoisy();
            }
        };

        registerReceiver(musicIntentReceiver, intentFilter);
    }

    /**
     * The URL is captured once, when the timer is scheduled. Delay 0 makes the first fetch
     * immediate; later fetches follow every 15000 ms.
     */
    private void iniciarDownloadTimer() {
        if (mDownloadTimer == null) {
            Log.i(TAG, "iniciarDownloadTimer");
            mDownloadTimer = new Timer();
            mDownloadTimer.schedule(new IniciarDownloadTimerTask(BaseApplication.emissoraSelecionada.urlMetadata, this),0, 15000);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            Log.i(TAG, "startCommand: " + action);
            if (action != null) {
                // Toggle applies to the podcast player when a podcast is active and the stream is
                // not playing, otherwise to the live stream.
                if (action.equals(actionTogglePlayback)) {
                    if(PostDetailActivity.podcastIsActive() && state != State.Playing){
                        processTogglePodcastRequest();
                    }
                    else{
                        processToggleStreamingRequest();
                    }
                } else if (action.equals(actionPlay)) {
                    processPlayRequest();
                } else if (action.equals(actionStop)) {
                    processStopRequest();
                } else if (action.equals(actionAudioBecomingNoisy)) {
                    processAudioBecomingNoisy();
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Handled as a full stop, so the service and notification also go away.
     */
    private void processAudioBecomingNoisy() {
        processStopRequest();
    }

    /**
     * Updates only a notification that already exists; it never creates one or enters the
     * foreground.
     */
    public static void podcastStarted() {
        if(mNotification != null){
            mNotification.update(State.Playing, PostDetailActivity.podcastTitle);
        }
    }

    /**
     * Creating the notification also puts the service in the foreground, so the podcast toggle
     * always has a notification to update.
     */
    void processTogglePodcastRequest() {
        if (mNotification == null) {
            createNotification();
        }
        if (PostDetailActivity.podcastPlayer.isPlaying()) {
            PostDetailActivity.podcastPlayer.pause();
            mNotification.update(State.Stopped, PostDetailActivity.podcastTitle);
        } else {
            PostDetailActivity.podcastPlayer.resume();
            mNotification.update(State.Playing, PostDetailActivity.podcastTitle);
        }
    }

    /**
     * The static state decides the branch. A null station means the app lost its selection, so the
     * launcher is reloaded instead.
     */
    void processToggleStreamingRequest() {
        if (BaseApplication.emissoraSelecionada == null) {
            Utilities.reloadLauncherActivity(this);
            return;
        }

        if (this.state == State.Stopped) {
            processPlayRequest();
        } else {
            processPauseRequest();
        }
    }

    /**
     * Releases everything but leaves the service running. setState inside stopAndReleaseResources
     * reposts the notification with the play icon after stopForeground removed it.
     */
    private void processPauseRequest() {
        stopAndReleaseResources();

        if (mRemoteControlClientCompat != null)
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);

        notificarActivityAtualizarUI();
    }

    /**
     * Starts playback only from Stopped; when already Playing, only the remote-control state is
     * refreshed. Playback proceeds even if the focus request is denied.
     */
    void processPlayRequest() {
        if (BaseApplication.emissoraSelecionada == null) {
            Utilities.reloadLauncherActivity(this);
            return;
        }

        if (this.state == State.Stopped) {
            tryToGetAudioFocus();

            // A new notification each play names the station now playing and runs in the
            // foreground again after a stop or a pause.
            createNotification();

            play();

            if (BaseApplication.emissoraSelecionada.hasMetadata)
                iniciarDownloadTimer();
        }

        if (mRemoteControlClientCompat != null)
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
    }

    /**
     * Releasing resources first means the podcast stop and stopSelf run with the stream already
     * torn down. Nulling the notification makes later setState and metadata callbacks skip it.
     */
    void processStopRequest() {
        processPauseRequest();

        if (PostDetailActivity.podcastIsActive())
            PostDetailActivity.podcastPlayer.stop();

        stopSelf();

        if (mNotification != null) {
            mNotification.kill();
            mNotification = null;
        }
    }

    /**
     * The constructor has already posted the notification under the same id, so startForeground
     * just binds it to the service.
     */
    void createNotification() {
        mNotification = new MusicServiceNotification(getApplicationContext());
        startForeground(mNotification.mNotificationId, mNotification.mNotification);
    }

    /**
     * stopForeground runs before setState, so the notification that setState reposts is no longer
     * a foreground one. The isHeld checks keep release from running on a lock that was never
     * acquired.
     */
    void stopAndReleaseResources() {
        Log.i(TAG, "stopAndReleaseResources");

        stopForeground(true);
        setState(State.Stopped);

        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer = null;
        }

        if (mDownloadTimer != null) {
            mDownloadTimer.cancel();
            mDownloadTimer.purge();
            mDownloadTimer = null;
        }

        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }

        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        giveUpAudioFocus();
    }

    /**
     * Abandons even after a transient loss, which leaves the flag at NoFocus while the listener is
     * still registered. The flag only changes when the AudioManager confirms the request.
     */
    void giveUpAudioFocus() {
        if (abandonFocus()) {
            mAudioFocus = AudioFocus.NoFocus;
        }
    }

    /**
     * Skips the request when focus is already held; the flag changes only when the request is
     * granted.
     */
    void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused && requestFocus()) {
            mAudioFocus = AudioFocus.Focused;
        }
    }

    /**
     * State is set first so the notification already shows the pause icon while the player
     * connects. The remote-control client is created once per service instance and kept across
     * stops; later plays reuse it.
     */
    void play() {
        setState(State.Playing);
        createMediaPlayerIfNeeded();

        if (BaseApplication.emissoraSelecionada.shouldPlayAudioPreroll()) {
            // After the preroll ends, switch to the station's stream
            BASS.SYNCPROC sync = new BASS.SYNCPROC() {

                @Override
                public void SYNCPROC(int handle, int channel, int data, Object user) {
                    mPlayer.setPreroll("");
                    BaseApplication.emissoraSelecionada.prerollPlayed = true;
                    mPlayer.start(BaseApplication.emissoraSelecionada.urlAudio);
                }
            };

            // The sync callback is registered before the preroll is set, so the end of the preroll
            // always has a handler. When it fires, it clears the preroll and starts the station
            // stream.
            mPlayer.setSyncProc(sync);
            mPlayer.setPreroll(BaseApplication.emissoraSelecionada.prerollAudio);
        }

        mPlayer.start(BaseApplication.emissoraSelecionada.urlAudio);

        MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);

        if (mRemoteControlClientCompat == null) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(mMediaButtonReceiverComponent);
            mRemoteControlClientCompat = new RemoteControlClientCompat(
                    PendingIntent.getBroadcast(this, 0, intent, 0));
            RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
        }

        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

        mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        updateRemoteControlsMetadata();

        // Locks are taken only if not already held, so repeated plays leave each lock held once.
        if (!mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }

        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        notificarActivityAtualizarUI();
    }

    private void updateRemoteControlsMetadata() {
        if (mRemoteControlClientCompat != null) {
            configurarRemoteControlClientCompat();
        }
    }

    /**
     * editMetadata(true) starts from cleared metadata. With song info, the title key is
     * overwritten with the song and the artist key holds the artist; otherwise it shows station
     * name and slogan.
     */
    private void configurarRemoteControlClientCompat() {
        RemoteControlClientCompat.MetadataEditorCompat editor = mRemoteControlClientCompat.editMetadata(true);

        editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, BaseApplication.emissoraSelecionada.name);

        if (Metadados.noSongInfo()) {
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, BaseApplication.emissoraSelecionada.slogan);
        } else {
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, Metadados.artista)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, Metadados.musica);
        }

        editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mAlbumArt).apply();
    }

    /**
     * Called after each metadata fetch; an answer that arrives after a stop brings no notification
     * back.
     */
    @Override
    public void onMetadadosDownloaded() {
        String artista = BaseApplication.emissoraSelecionada.slogan;
        if(!Metadados.noSongInfo())
            artista = Metadados.musica;

        if (mNotification != null)
            mNotification.update(this.getState(), artista);
        updateRemoteControlsMetadata();
        notificarActivityAtualizarUI();
    }

    /**
     * Timer ticks run on the Timer's thread. Posting to mHandler makes each download task be
     * created and started on the Handler's thread instead.
     */
    private class IniciarDownloadTimerTask extends TimerTask {
        String mUrl;
        MetadadosListener mListener;

        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                PrepareMetadataDownloaderTask downloaderTask = new PrepareMetadataDownloaderTask(mUrl, mListener);
                downloaderTask.execute();
            }
        };

        IniciarDownloadTimerTask(String url, MetadadosListener listener) {
            mUrl = url;
            mListener = listener;
        }

        public void run() {
            mHandler.post(runnable);
        }
    }

    /**
     * A local broadcast with no extras; receivers are expected to re-read getState and Metadados
     * themselves.
     */
    private void notificarActivityAtualizarUI() {
        Log.i(TAG, "notificarActivityAtualizarUI");
        Intent atualizarUI = new Intent(actionAtualizarUI);
        LocalBroadcastManager.getInstance(this).sendBroadcast(atualizarUI);
    }

    /**
     * Removes the notification and leaves the foreground; the noisy receiver registered in
     * onCreate is dropped here.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "Destruindo MusicService");
        unregisterReceiver(musicIntentReceiver);
        if (mNotification != null) {
            mNotification.kill();
        }
        stopForeground(true);
    }

    /**
     * Only removes the notification when the task is swiped away; playback state is left as it is.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        if (mNotification != null) {
            mNotification.kill();
        }
    }

    /**
     * Requests permanent focus for the music stream with this service as listener; true only when
     * granted.
     */
    public boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
    }

    /**
     * Transient and duck losses share one path; focus values other than the four handled here are
     * ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            this.onGainedAudioFocus();
        }

        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            this.onLostAudioFocusPermanent();
        }

        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            this.onLostAudioFocusTransient();
        }
    }

    /**
     * Permanent loss is handled like the stop button, ending the service.
     */
    private void onLostAudioFocusPermanent() {
        Log.i(TAG, "onLostAudioFocusPermanent");
        this.processStopRequest();
    }

    /**
     * Volume is saved after the NoFocus check, so a repeated loss keeps the volume from before the
     * first one. For example, 10 becomes 5, and a gain then restores 10.
     */
    private void onLostAudioFocusTransient() {
        Log.i(TAG, "onLostAudioFocusTransient");

        if (mAudioFocus == AudioFocus.NoFocus) {
            return;
        }

        mVolumeAntesPerderFoco = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioFocus = AudioFocus.NoFocus;

        // Integer division rounds down, so a volume of 7 becomes 3.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                mVolumeAntesPerderFoco / 2, AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * Marks focus held and writes back the saved volume, whatever state the flag was in before.
     */
    public void onGainedAudioFocus() {
        Log.i(TAG, "onGainedAudioFocus");
        mAudioFocus = AudioFocus.Focused;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeAntesPerderFoco, AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * A player error releases everything but keeps the service; the reposted notification then
     * shows the play icon.
     */
    @Override
    public void OnError(String err) {
        stopAndReleaseResources();
        notificarActivityAtualizarUI();
    }
}
