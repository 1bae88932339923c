/*
 * Robolectric tests drive the app from the launcher, or from TestSupport.openStation, into
 * MainActivity and check it against the stub server: the section pager and menu, the share text,
 * the image preroll dialog, the own and AdMob banners, the interstitial and the video button. Each
 * test starts from TestSupport.freshApp. Tests that need playback call play, which keeps the
 * MusicService controller in a field so tearDown can stop it. The private helpers pick a station
 * on the list screen, find the on-air fragment, read the share intent and the pager titles, and
 * advance the paused main looper so background results get through.
 */
package br.com.selvevel.smartradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.VideoView;

import br.com.selvevel.smartradio.listener.ProfileActivity;
import br.com.selvevel.smartradio.posts.PostsActivity;
import br.com.selvevel.smartradio.stub.StubServer;

import com.google.android.gms.ads.AdView;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Main screen, image preroll, banner, interstitial and video, from LauncherActivity
 * against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set only by play, so it stays null in tests that never start playback and tearDown skips
     * them.
     */
    private ServiceController<MusicService> service;

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Sends a stop command so that playback started by play does not outlive the test; the
            // start id 99 is distinct from the 1 that play uses.
            service.withIntent(new Intent(MusicService.actionStop)).startCommand(0, 99);
        }
    }

    @Test
    public void mainScreenShowsTheSectionsAndTheMenu() {
        MainActivity main = TestSupport.openStation(0);

        assertSame(main, MainActivity.instance);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The pager's adapter gives the titles in page order, and the section list comes from the
        // selected station.
        assertEquals("[No Ar, Notícias, Podcasts, Promoções, Social, Contato]", titles(pager).toString());
        // The offscreen limit equals the number of sections, so all six pages are kept alive
        // together.
        assertEquals(6, pager.getOffscreenPageLimit());

        // Nothing is playing yet, so the shared text has no on-air part, unlike the one built in
        // shareTellsWhatIsOnAir.
        assertEquals("Curtindo a Rádio Sol FM no meu Android! #curtoradio\nradiosol.example", share(main));
        shadowOf(main).clickMenuItem(R.id.menu_sobre);
        assertEquals(SobreActivity.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.profile);
        assertEquals(ProfileActivity.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());

        // The on-air view, once destroyed, no longer receives the service's updates.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(main), "mReceivers");
        // mReceivers is read by reflection; its size counts the receivers registered with
        // LocalBroadcastManager before the detach.
        int registered = receivers.size();
        main.getSupportFragmentManager().beginTransaction().detach(noar(main)).commitNow();
        // Detaching NoarFragment must unregister exactly one receiver, so the count drops by one.
        assertEquals(registered - 1, receivers.size());
    }

    @Test
    public void imagePrerollShowsOnceLoadedAndCanBeClosedAfterTheMinimumTime() {
        // startWithPreroll retries until the launcher takes the preroll path, because that path is
        // picked at random.
        ListActivity list = startWithPreroll();
        MainActivity main = select(list, 0);

        final PrerollDialog preroll = TestSupport.waitForPreroll(main);
        View close = preroll.findViewById(R.id.preroll_closebutton);
        assertFalse(close.isEnabled());
        // After 1900 ms the close button is still disabled, and after 2100 ms in total it is
        // enabled, so the minimum exhibition time falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(close.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(close.isEnabled() && preroll.isShowing());

        TestSupport.click(close);
        assertFalse(preroll.isShowing());
        // Closing marks the preroll as shown for the selected station, and closing alone opens
        // nothing.
        assertTrue(BaseApplication.emissoraSelecionada.prerollAppeared);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void prerollTapRecordsTheClickThenOpensTheLinkAndAutoCloseHandsOnAPostLink() throws Exception {
        ListActivity list = startWithPreroll();
        MainActivity main = select(list, 0);
        PrerollDialog preroll = TestSupport.waitForPreroll(main);

        // Tapping the image opens the link and reports one click to the stub server, the first
        // recorded, with id pre-1 and type preroll.
        TestSupport.click(preroll.findViewById(R.id.preroll_imageview));
        Intent link = TestSupport.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://radiosol.example/promo", link.getDataString());
        JsonObject click = StubServer.clicks().get(0);
        assertEquals("pre-1", click.get("id").getAsString());
        assertEquals("preroll", click.get("type").getAsString());
        assertFalse(preroll.isShowing());

        // Shown again, closing by itself, with a post link waiting for it.
        Emissora sol = BaseApplication.listaDeEmissoras.get(0);
        // Clearing prerollAppeared makes the next selection show the preroll again, and
        // prerollCloseAutomatically makes it close by itself.
        sol.prerollAppeared = false;
        sol.prerollCloseAutomatically = true;
        // The deeplink is stored before the station is selected, so it waits until the preroll has
        // closed.
        BaseApplication.createDeeplink(new JSONObject("{\"content-id\":\"10\",\"post-id\":\"101\"}"));
        main = select(list, 0);
        preroll = TestSupport.waitForPreroll(main);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The pager stays on the first section while the preroll is showing.
        assertEquals(0, pager.getCurrentItem());
        // 2100 ms is past the same minimum time as above; the dialog then closes with no tap,
        // moves the pager to the third section and opens PostsActivity for the post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(preroll.isShowing());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(PostsActivity.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void ownBannerIsAddedAndItsTapRecordsTheClickThenOpensTheLink() {
        MainActivity main = TestSupport.openStation(0);
        final LinearLayout banner = (LinearLayout) main.findViewById(R.id.banner);
        // The banner image is loaded through Picasso, so the looper has to be advanced while
        // waiting for the banner's single child.
        waitForPicasso("the own banner", () -> banner.getChildCount() == 1);
        assertTrue(StubServer.requests.contains("GET /api/v1/monetization?type=banner&listener_token="));

        TestSupport.click(banner.getChildAt(0));
        Intent link = TestSupport.nextStarted(main);
        assertEquals("http://radiosol.example/anuncie", link.getDataString());
        assertEquals("ban-1", StubServer.clicks().get(0).get("id").getAsString());
        assertEquals("banner", StubServer.clicks().get(0).get("type").getAsString());

        // The screen left before the click report returns: the click counts, nothing opens.
        banner.getChildAt(0).performClick();
        main.getSupportFragmentManager().beginTransaction().remove(noar(main)).commitNow();
        // The report still reaches the server as the second click, but 300 ms later no link
        // activity has been started.
        TestSupport.waitUntil("the second click", () -> StubServer.clicks().size() == 2);
        TestSupport.settle(300);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void bannerFallsBackToAdMobOrIsHiddenAndSectionsFollowTheStation() {
        ListActivity list = TestSupport.launch(TestSupport.startApp());
        // Station 2 gets an AdMob AdView as its banner and a section list of five pages.
        MainActivity lua = select(list, 1);
        final LinearLayout banner = (LinearLayout) lua.findViewById(R.id.banner);
        TestSupport.waitUntil("the AdMob banner", () -> banner.getChildCount() == 1);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals("[No Ar, Blogs, Promoções, Social, Contato]", titles((ViewPager) lua.findViewById(R.id.pager)).toString());

        // Station 1 has no AdMob unit: without an answer from the API there is no banner at all.
        StubServer.down = true;
        MainActivity sol = select(list, 0);
        final View solBanner = sol.findViewById(R.id.banner);
        TestSupport.waitUntil("the banner area hidden", () -> solBanner.getVisibility() == View.GONE);
        // The banner area is hidden and also left empty.
        assertEquals(0, ((LinearLayout) solBanner).getChildCount());
    }

    @Test
    public void interstitialLoadsThenTheOnAirSectionShowsItAndPlaysWhenItCloses() {
        // With the first station removed, the launcher skips the list and starts MainActivity
        // straight away for radio-lua, whose interstitial is still pending.
        BaseApplication.listaDeEmissoras.remove(0);
        Intent next = TestSupport.startApp();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("radio-lua", BaseApplication.emissoraSelecionada.slug);
        assertTrue(BaseApplication.emissoraSelecionada.shouldShowInterstitial);

        MainActivity main = TestSupport.launch(next);
        // After 200 ms of settling the interstitial has been shown, which clears the flag; the
        // play request is sent once it closes and is run by play.
        TestSupport.settle(200);
        assertFalse(BaseApplication.emissoraSelecionada.shouldShowInterstitial);
        play(main);
        assertEquals(MusicService.State.Playing, MusicService.getState());
    }

    @Test
    public void videoButtonOpensThePrerollThenTheStreamOrTheStreamAtOnce() {
        MainActivity main = TestSupport.openStation(0);
        play(main);
        final View video = main.findViewById(R.id.video_streaming);
        TestSupport.waitUntil("the video button", () -> video.getVisibility() == View.VISIBLE);

        TestSupport.click(video);
        // The video button first sends a stop to MusicService and then starts VideoPlayer with the
        // preroll video.
        assertEquals(MusicService.actionStop, shadowOf(main.getApplication()).getNextStartedService().getAction());
        ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class, TestSupport.nextStarted(main)).setup();
        VideoPlayer player = controller.get();
        VideoView videoView = (VideoView) player.findViewById(R.id.preroll_video);
        assertEquals("http://localhost/files/preroll-video.mp4", shadowOf(videoView).getVideoURIString());
        // Prepared twice (as after a trip to the background), its progress timers end with the screen.
        MediaPlayer unprepared = new MediaPlayer();
        shadowOf(unprepared).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // timersStartedBy collects the threads started during the two onPrepared calls; the set
        // must not be empty, so that the test can later wait for each of them to end.
        Set<Thread> timers = TestSupport.timersStartedBy(() -> {
            shadowOf(videoView).getOnPreparedListener().onPrepared(unprepared);
            shadowOf(videoView).getOnPreparedListener().onPrepared(unprepared);
        });
        assertFalse(timers.isEmpty());

        // When the preroll video completes, VideoPlayer finishes and opens the video stream in an
        // external player.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        assertVideoStream(TestSupport.nextStarted(main));
        controller.destroy();
        // Destroying the screen has to end every progress timer started above.
        TestSupport.waitForTheEndOf(timers);

        // The second tap goes straight to the stream, so the preroll video plays only once for the
        // station.
        TestSupport.click(video);
        assertVideoStream(TestSupport.nextStarted(main));
    }

    @Test
    public void shareTellsWhatIsOnAir() {
        MainActivity main = TestSupport.openStation(0);
        play(main);
        // Metadados is filled only after playback has started and the metadata has been fetched,
        // so the test waits for programa.
        TestSupport.waitUntil("the metadata on air", () -> !Metadados.programa.isEmpty());

        // The stub's playlist is picked by the clock: a song, or a show and its host between songs.
        String onAir = Metadados.musica.isEmpty() ? Metadados.programa + " com " + Metadados.locutor
                : Metadados.artista + ", " + Metadados.musica;
        assertEquals("Curtindo a Rádio Sol FM no meu Android: " + onAir + ". #curtoradio\nradiosol.example", share(main));
    }

    /** Starts until the launcher took the preroll path (it picks a survey or the preroll at random). */
    private ListActivity startWithPreroll() {
        // Up to 12 tries. The requests are cleared each time, so the check sees only the requests
        // made by this start.
        for (int i = 0; i < 12; i++) {
            StubServer.requests.clear();
            Intent next = TestSupport.startApp();
            if (StubServer.requests.contains("GET /api/v1/monetization?type=preroll&listener_token=")) {
                // The list is launched only once the preroll image has been downloaded, so
                // selecting a station can show the dialog.
                TestSupport.waitUntil("the preroll", () -> BaseApplication.listaDeEmissoras.get(0).prerollImage != null);
                return TestSupport.launch(next);
            }
        }
        throw new AssertionError("the launcher never asked for the preroll");
    }

    private static MainActivity select(ListActivity list, int position) {
        ListView listView = (ListView) list.findViewById(R.id.listView);
        // populateItems and the idle let the list's own startup work run; the empty loop then
        // drains any activities already started, so nextStarted returns the one opened by the
        // click.
        shadowOf(listView).populateItems();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(list).getNextStartedActivity() != null) {
        }
        shadowOf(listView).performItemClick(position);
        return TestSupport.launch(TestSupport.nextStarted(list));
    }

    /**
     * Picasso's dispatcher thread hands its results on in batches after a short delay, which the
     * paused test clock only lets through as it advances.
     */
    private static void waitForPicasso(String what, Callable<Boolean> condition) {
        // Checks once, then advances the clock by 50 ms to release Picasso's batch, then checks
        // again; TestSupport.waitUntil repeats this.
        TestSupport.waitUntil(what, () -> {
            if (condition.call()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /** Runs MusicService with the play request the main screen sent. */
    private void play(MainActivity main) {
        // The main screen only queues the play request; Robolectric runs nothing until the service
        // is built here by hand with start id 1.
        Intent intent = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(MusicService.actionPlay, intent.getAction());
        service = Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment noar(MainActivity main) {
        // Returns the first NoarFragment the fragment manager holds, and fails the test if there
        // is none.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NoarFragment) {
                return fragment;
            }
        }
        throw new AssertionError("no on-air section");
    }

    /**
     * Share opens a chooser that wraps an ACTION_SEND intent; the subject must be the selected
     * station's name and the text is returned for the caller to check.
     */
    private static String share(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.share);
        Intent chooser = TestSupport.nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(BaseApplication.emissoraSelecionada.name, send.getStringExtra(Intent.EXTRA_SUBJECT));
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void assertVideoStream(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The stream URL is passed as the intent's data together with a video MIME type, so the
        // system offers an external video player.
        assertEquals("http://localhost/files/video.mp4", intent.getDataString());
        assertEquals("video/*", intent.getType());
    }

    private static List<String> titles(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        return titles;
    }
}
