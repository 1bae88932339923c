/*
 * Robolectric tests play stations through MusicService and check its state, the stub server's
 * requests, the on-air button, the notification, the remote control metadata, audio focus, media
 * buttons, noisy audio and stream errors. Robolectric never runs started services by itself, so
 * runServiceIntents does the system's part: it takes each intent the app started, builds the
 * service on the first one, runs the command with a rising start id, and destroys the service once
 * it has stopped itself. The service field is null whenever no service is alive, and tests assert
 * on that. tearDown stops and destroys whatever service is still running.
 */
package br.com.selvevel.smartradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.selvevel.smartradio.stub.StubServer;

import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Radio playback, from the on-air screen through MusicService and BASSPlayer to the stub
 * server's stream.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private Application app;
    /**
     * Null whenever no MusicService is alive; set and cleared by runServiceIntents and
     * assertStoppedAndEnded.
     */
    private ServiceController<MusicService> service;
    /**
     * Raised for each delivered command, including the stop sent in tearDown, so every
     * onStartCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() {
        TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        // No notification yet, as at a cold start of the process.
        ReflectionHelpers.setStaticField(MusicService.class, "mNotification", null);
    }

    @After
    public void tearDown() {
        if (service != null) {
            // A stop command first ends playback, then destroy ends the service's life cycle.
            service.withIntent(new Intent(MusicService.actionStop)).startCommand(0, ++startId);
            service.destroy();
        }
    }

    @Test
    public void onAirButtonPlaysThenStopsTheStation() {
        MainActivity main = TestSupport.openStation(1);
        // Opening the station only queues a play intent; runServiceIntents delivers it.
        runServiceIntents();

        assertEquals(MusicService.State.Playing, MusicService.getState());
        assertTrue(StubServer.requests.contains("GET /stream/radio-lua"));
        assertTrue(service.get().mPlayer.isActive());
        View button = main.findViewById(R.id.playstopbutton);
        // getCreatedFromResId shows which drawable the button was given: pause while playing, play
        // when stopped.
        assertEquals(R.drawable.pause_branco, shadowOf(button.getBackground()).getCreatedFromResId());
        View notification = notificationView();
        assertEquals("Rádio Lua AM", text(notification, R.id.title));
        assertEquals("Companhia nas suas noites", text(notification, R.id.subtitle));
        assertEquals(R.drawable.ic_notification_pause, imageRes(notification, R.id.notification_button_playpause));

        TestSupport.click(button);
        runServiceIntents();

        assertEquals(MusicService.State.Stopped, MusicService.getState());
        // A stop releases the player and sets mPlayer to null, but the service and the
        // notification stay.
        assertNull(service.get().mPlayer);
        assertEquals(R.drawable.play_branco, shadowOf(button.getBackground()).getCreatedFromResId());
        notification = notificationView();
        assertEquals(R.drawable.ic_notification_play, imageRes(notification, R.id.notification_button_playpause));
        // Played again after the pause, it runs in the foreground again.
        TestSupport.click(button);
        runServiceIntents();
        // Playing again after the stop puts the service back in the foreground instead of leaving
        // it stopped.
        assertFalse(shadowOf(service.get()).isForegroundStopped());

        // The notification's close button makes the service stop itself, so runServiceIntents
        // destroys it, clears the field and the notification with id 1 is gone.
        TestSupport.click(notification.findViewById(R.id.notification_button_close));
        runServiceIntents();
        assertNull(service);
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void eachPlayNamesItsStationAndNoNotificationComesBackAfterAStop() {
        ListActivity list = TestSupport.launch(TestSupport.startApp());
        ListView stations = (ListView) list.findViewById(R.id.listView);
        shadowOf(stations).populateItems();
        // Drains any activities already started by the list, so nextStarted returns the one opened
        // by the click.
        while (shadowOf(list).getNextStartedActivity() != null) {
        }
        // Station 1 plays, then picking station 2 stops it and plays that one.
        for (int position = 0; position < 2; position++) {
            shadowOf(stations).performItemClick(position);
            // Intents are delivered both after the click and after the main screen is launched,
            // because each step can queue its own service commands.
            runServiceIntents();
            TestSupport.launch(TestSupport.nextStarted(list));
            runServiceIntents();
        }
        assertEquals("Rádio Lua AM", text(notificationView(), R.id.title));

        // The instance is kept so the metadata callback can be called on it after it has stopped.
        MusicService stopped = service.get();
        TestSupport.click(notificationView().findViewById(R.id.notification_button_close));
        runServiceIntents();
        // A metadata answer that arrives after the stop.
        stopped.onMetadadosDownloaded();
        // A late metadata answer must not post the notification again.
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void audioPrerollPlaysFirstThenTheStream() throws Exception {
        TestSupport.answerTheSurveyAsAListener();
        TestSupport.openStation(0);
        runServiceIntents();

        assertTrue(StubServer.requests.contains("GET /files/preroll.wav"));
        // The preroll file is requested first, and the stream is not requested until the preroll
        // has ended.
        assertFalse(StubServer.requests.contains("GET /stream/radio-sol"));
        TestSupport.waitUntil("the stream after the preroll", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StubServer.requests.contains("GET /stream/radio-sol");
            }
        });
        assertTrue(BaseApplication.emissoraSelecionada.prerollPlayed);
        assertEquals(MusicService.State.Playing, MusicService.getState());
        TestSupport.waitUntil("the stream channel playing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.get().mPlayer.isPlaying();
            }
        });
    }

    @Test
    public void closingThePrerollDialogDuringTheAudioPrerollSwitchesToTheStream() throws Exception {
        TestSupport.answerTheSurveyAsAListener();
        // The dialog and the audio preroll start together for station 1.
        Dialog preroll = TestSupport.waitForPreroll(TestSupport.openStation(0));
        runServiceIntents();
        assertTrue(StubServer.requests.contains("GET /files/preroll.wav"));

        // The minimum exhibition time (2 s) enables the close button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View close = preroll.findViewById(R.id.preroll_closebutton);
        assertTrue(close.isEnabled());
        TestSupport.click(close);
        runServiceIntents();

        assertFalse(preroll.isShowing());
        assertTrue(StubServer.requests.contains("GET /stream/radio-sol"));
        assertEquals(MusicService.State.Playing, MusicService.getState());
        // The dropped preroll channel's end sync never starts a second stream.
        TestSupport.settle(1500);
        assertEquals(1, Collections.frequency(StubServer.requests, "GET /stream/radio-sol"));
    }

    @Test
    public void metadataReachesTheScreenTheNotificationAndTheRemoteControl() throws Exception {
        final MainActivity main = TestSupport.openStation(0);
        runServiceIntents();
        TestSupport.waitUntil("the metadata on screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(main.getWindow().getDecorView(), R.id.label_locutor).length() > 0;
            }
        });

        assertTrue(StubServer.requests.contains("GET /metadata/radio-sol"));
        // The stub picks its entry by the clock, so the expected values are looked up in the
        // shipped playlist from the metadata that actually arrived.
        JSONObject onAir = shippedPlaylistEntry(Metadados.locutor, Metadados.programa, Metadados.musica);
        View screen = main.getWindow().getDecorView();
        assertEquals(onAir.getString("locutor"), text(screen, R.id.label_locutor));
        assertEquals(onAir.getString("programa"), text(screen, R.id.label_programa));
        boolean song = !onAir.getString("musica").isEmpty();
        // Between songs the screen shows "Próximo Programa" and the next show in place of artist
        // and song.
        assertEquals(song ? onAir.getString("artista") : "Próximo Programa", text(screen, R.id.label_artista));
        assertEquals(song ? onAir.getString("musica") : onAir.getString("proximoPrograma"), text(screen, R.id.label_musica));
        assertEquals(onAir.getString("urlAlbum"), Metadados.urlAlbum);

        assertEquals(song ? onAir.getString("musica") : "A rádio que ilumina seu dia", text(notificationView(), R.id.subtitle));
        // The metadata bundle of the underlying RemoteControlClient is read by reflection, keyed
        // by the MediaMetadataRetriever constants turned into strings.
        Bundle remote = ReflectionHelpers.getField(service.get().mRemoteControlClientCompat.mActualRemoteControlClient, "mMetadata");
        // With no song, the remote control shows the station name and the same fixed text that the
        // notification uses as its subtitle.
        assertEquals(song ? onAir.getString("musica") : "Rádio Sol FM",
                remote.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE)));
        assertEquals(song ? onAir.getString("artista") : "A rádio que ilumina seu dia",
                remote.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ARTIST)));
    }

    @Test
    public void focusNoisyMediaButtonsAndPlayerErrors() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A volume of 10 makes the halving visible: 10 becomes 5 after the transient loss, and the
        // focus gain brings back 10.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        MainActivity main = TestSupport.openStation(1);
        runServiceIntents();

        // Focus: a transient loss halves the volume, the gain restores it, a permanent loss stops.
        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(MusicService.State.Playing, MusicService.getState());
        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss stops the service by itself, so assertStoppedAndEnded destroys it and
        // clears the field.
        assertStoppedAndEnded();

        // Media buttons: play/pause toggles, a key release does nothing, stop stops.
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(MusicService.State.Playing, MusicService.getState());
        mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(MusicService.State.Playing, MusicService.getState());
        // Stop makes the service stop itself, and runServiceIntents clears the field.
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        assertNull(service);
        assertEquals(MusicService.State.Stopped, MusicService.getState());

        // Unplugged headphones during a transient focus loss: the service's own receiver stops the
        // playback, and the focus is given up.
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(MusicService.State.Playing, MusicService.getState());
        MusicService playing = service.get();
        playing.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertStoppedAndEnded();
        // The service is its own focus listener, so the focus given up must be its own.
        assertSame(playing, shadowOf(audio).getLastAbandonedAudioFocusListener());
        // Delivers whatever the stop queued before the next play builds a new service.
        runServiceIntents();

        // A stream that can't be opened ends in MusicService.OnError: stopped, screen redrawn.
        BaseApplication.emissoraSelecionada.urlAudio = "http://localhost/stream/fora-do-ar";
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(StubServer.requests.contains("GET /stream/fora-do-ar"));
        assertEquals(MusicService.State.Stopped, MusicService.getState());
        // After the error the service is still alive but holds no player, and the on-air button is
        // back to play.
        assertNull(service.get().mPlayer);
        assertEquals(R.drawable.play_branco, shadowOf(main.findViewById(R.id.playstopbutton).getBackground()).getCreatedFromResId());
    }

    private void mediaButton(int action, int keyCode) {
        // The broadcast reaches the app's receivers only when the looper idles; the service
        // intents they queue are delivered afterwards.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        shadowOf(Looper.getMainLooper()).idle();
        runServiceIntents();
    }

    private void assertStoppedAndEnded() {
        assertEquals(MusicService.State.Stopped, MusicService.getState());
        // Checks that the service stopped itself and removed its notification, then destroys it by
        // hand, because no runServiceIntents call did so.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications()).getNotification(1));
        service.destroy();
        service = null;
    }

    private static JSONObject shippedPlaylistEntry(String locutor, String programa, String musica) throws Exception {
        InputStream in = MusicServiceTest.class.getClassLoader().getResourceAsStream("data/metadata.json");
        // The \A delimiter makes Scanner read the whole resource as one token; the match needs
        // locutor, programa and musica all equal, and the test fails if no entry has them.
        JSONArray playlist = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("radio-sol");
        for (int i = 0; i < playlist.length(); i++) {
            JSONObject entry = playlist.getJSONObject(i);
            if (entry.getString("locutor").equals(locutor) && entry.getString("programa").equals(programa)
                    && entry.getString("musica").equals(musica)) {
                return entry;
            }
        }
        throw new AssertionError("not in the shipped playlist: " + musica);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static int imageRes(View view, int id) {
        // The resource id the ImageView's drawable was created from, so icons can be compared with
        // R.drawable values.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private View notificationView() {
        // The notification with id 1 must exist; its RemoteViews are inflated into a FrameLayout
        // so their views can be read like normal ones.
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertNotNull(notification);
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Delivers the service intents the app sent, in order, as the system would. */
    private void runServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The first intent builds and creates the service, and later intents reuse it, as the
            // system keeps one instance.
            if (service == null) {
                service = Robolectric.buildService(MusicService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // A service that stopped itself during the command is destroyed, and the field is
            // cleared, so the next intent builds a new one.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            // Idling after each command lets the work the command posted run before the next
            // intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
