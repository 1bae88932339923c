/*
 * Robolectric tests cover the contents section of station 0 and the PostsActivity list it opens,
 * with paging, ad rows and subscription. They also cover PostDetailActivity with podcast and video
 * playback, and post deep links entering through LauncherActivity. Screens are reached by clicking
 * a list, taking the next started intent and launching it by hand. Playback tests feed the started
 * service intents into one MusicService controller held in a field, with startId counting up.
 * tearDown stops that service and the static podcast player so they do not reach the next test.
 * One test grows the stub's static post list and shrinks it back in a finally block.
 */
package br.com.selvevel.smartradio.posts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.LauncherActivity;
import br.com.selvevel.smartradio.ListActivity;
import br.com.selvevel.smartradio.MainActivity;
import br.com.selvevel.smartradio.MusicService;
import br.com.selvevel.smartradio.PrerollDialog;
import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.SurveyDialog;
import br.com.selvevel.smartradio.TestSupport;
import br.com.selvevel.smartradio.VideoPlayer;
import br.com.selvevel.smartradio.contents.ContentsFragment;
import br.com.selvevel.smartradio.stub.StubServer;

import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Contents and posts, post detail and podcast, post deep links.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsPostsTest {

    /**
     * PAGE_2 is the URL-encoded page[offset]=10 query part of a second-page request; the other two
     * are request-log entries for the preroll and podcast audio.
     */
    private static final String PAGE_2 = "page%5Boffset%5D=10", PREROLL = "GET /files/preroll.wav", PODCAST = "GET /files/podcast.wav";
    /**
     * Built on the first delivered service intent and reused, so every later start command reaches
     * the same service instance.
     */
    private ServiceController<MusicService> service;
    /**
     * Each start command gets the next id; tearDown uses one more for its stop command.
     */
    private int startId;

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    @After
    public void tearDown() {
        if (service != null) {
            // The stop action is sent before destroy, so the service ends playback through its own
            // command path.
            service.withIntent(new Intent(MusicService.actionStop)).startCommand(0, ++startId).destroy();
        }
        // podcastPlayer and podcastId are static and would carry over to the next test unless
        // reset here.
        if (PostDetailActivity.podcastIsActive()) {
            PostDetailActivity.podcastPlayer.stop();
        }
        PostDetailActivity.podcastId = null;
    }

    @Test
    public void contentsOpenAPostWithItsDetailAndShare() {
        MainActivity main = TestSupport.openStation(0);
        ListView contents = contentsList(main);
        // Contents rows show the content's title and its description.
        View row = contents.getAdapter().getView(0, null, contents);
        assertEquals("Podcasts da Manhã", text(row, R.id.textView));
        assertEquals("Os melhores momentos do programa da manhã.", text(row, R.id.textview_description));

        PostsActivity posts = openContent(main, contents, 0);
        // The first page holds 12 rows: ten posts plus ad rows.
        assertEquals(12, postList(posts).getAdapter().getCount());
        assertEquals("Podcasts da Manhã: episódio 1", text(rowOf(posts, 0), R.id.textview_title));

        PostDetailActivity detail = openPost(posts, 0);
        assertEquals("Podcasts da Manhã: episódio 1", text(detail, R.id.textview_post_title));
        assertEquals("por Carlos Lima", text(detail, R.id.textview_post_author));
        // The post date is shown as dd/MM/yy - HHhmm.
        assertEquals("12/02/26 - 09h30", text(detail, R.id.textview_post_pubdate));
        assertTrue(text(detail, R.id.textview_post_content).startsWith("Conteúdo do episódio 1"));

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = TestSupport.nextStarted(detail).getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text quotes the post title, adds "em" and the quoted content title, then the
        // link on its own line.
        assertEquals("\"Podcasts da Manhã: episódio 1\" em \"Podcasts da Manhã\" \nhttp://radiosol.example/posts/101",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void scrollingToTheLastRowLoadsTheNextPageWithItsAdSlots() {
        MainActivity main = TestSupport.openStation(0);
        final PostsActivity posts = openContent(main, contentsList(main), 0);
        final ListView list = postList(posts);
        // Before any scroll, only the first page has been requested.
        assertFalse(StubServer.requests.toString().contains(PAGE_2));

        scrollToEnd(list);
        // Ten posts with ads at rows 5 and 10 made 12 rows; five more posts and an ad at row 15
        // make 18, so episode 15 sits at row 17.
        TestSupport.waitUntil("the second page", () -> list.getAdapter().getCount() == 18);
        assertTrue(StubServer.requests.toString().contains(PAGE_2));
        assertEquals("Podcasts da Manhã: episódio 15", text(rowOf(posts, 17), R.id.textview_title));
        for (int slot : new int[] {5, 10, 15}) {
            View ad = rowOf(posts, slot);
            assertTrue(ad instanceof LinearLayout && ((LinearLayout) ad).getChildAt(0) instanceof NativeExpressAdView);
        }

        // The last page names no next one: scrolling again asks for nothing.
        int asked = StubServer.requests.size();
        // The count of requests is taken before this scroll and compared after settling, so any
        // request the scroll made would show.
        scrollToEnd(list);
        TestSupport.settle(300);
        assertEquals(asked, StubServer.requests.size());
    }

    @Test
    public void subscribeThenUnsubscribe() {
        MainActivity main = TestSupport.openStation(0);
        PostsActivity posts = openContent(main, contentsList(main), 0);
        assertTrue(menu(posts).findItem(R.id.subscribe).isVisible());

        // Subscribing goes through a confirmation dialog; once confirmed, the choice is stored as
        // the content-10 preference and sent as a push tag, read here from the log.
        posts.onOptionsItemSelected(new RoboMenuItem(R.id.subscribe));
        confirm();
        assertTrue(ShadowLog.getLogsForTag("OneSignal").toString().contains("sendTag content-10=1"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(posts).getBoolean("content-10", false));
        assertTrue(menu(posts).findItem(R.id.unsubscribe).isVisible());
        assertFalse(menu(posts).findItem(R.id.subscribe).isVisible());

        // Unsubscribing deletes both the content- and blog- tags for id 10 and clears the
        // preference, so the menu offers subscribe again.
        posts.onOptionsItemSelected(new RoboMenuItem(R.id.unsubscribe));
        confirm();
        assertTrue(ShadowLog.getLogsForTag("OneSignal").toString().contains("deleteTags [content-10, blog-10]"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(posts).getBoolean("content-10", true));
        assertTrue(menu(posts).findItem(R.id.subscribe).isVisible());
    }

    @Test
    public void podcastPausesTheStreamPlaysThePrerollThenThePodcastAndResumesTheStream() {
        // Podcasts need a logged-in listener, which login provides by storing a user token.
        login();
        MainActivity main = TestSupport.openStation(0);
        // Opening the station starts the stream through a service intent; delivering it puts the
        // service in Playing.
        deliverServiceIntents();
        assertEquals(MusicService.State.Playing, MusicService.getState());
        PostsActivity posts = openContent(main, contentsList(main), 0);
        shadowOf(postList(posts)).performItemClick(0);
        // The controller is kept so the screen can later be paused, stopped and destroyed.
        ActivityController<PostDetailActivity> screen = Robolectric.buildActivity(PostDetailActivity.class, TestSupport.nextStarted(posts)).setup();
        final PostDetailActivity detail = screen.get();
        // Preroll requests made so far are counted, so the check below counts only the one the
        // play click makes.
        int prerolls = Collections.frequency(StubServer.requests, PREROLL);

        // timersStartedBy collects the threads started during the click; one of them is the
        // podcast timer, checked at the end.
        Set<Thread> timers = TestSupport.timersStartedBy(() -> TestSupport.click(detail.findViewById(R.id.play_podcast_button)));
        deliverServiceIntents();
        // Play stops the stream and plays the preroll in the podcast player; the podcast itself is
        // requested only after the preroll.
        assertEquals(MusicService.State.Stopped, MusicService.getState());
        assertEquals(prerolls + 1, Collections.frequency(StubServer.requests, PREROLL));
        assertFalse(StubServer.requests.contains(PODCAST));
        assertTrue(PostDetailActivity.podcastPlayer.isPlaying());
        TestSupport.waitUntil("the podcast after the preroll", () -> StubServer.requests.contains(PODCAST)
                && PostDetailActivity.podcastPlayer.isPlaying());
        assertEquals("101", PostDetailActivity.podcastId);
        // Once its length is known the notification names the podcast.
        final String title = text(detail, R.id.textview_post_title);
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1's content view is inflated so its subtitle can be read as text.
        TestSupport.waitUntil("the podcast in the notification", () -> title.equals(text(shadowOf(notifications)
                .getNotification(1).contentView.apply(RuntimeEnvironment.getApplication(), null), R.id.subtitle)));

        // Pause and resume go through MusicService's toggle.
        TestSupport.click(detail.findViewById(R.id.play_podcast_button));
        deliverServiceIntents();
        assertFalse(PostDetailActivity.podcastPlayer.isPlaying());
        assertTrue(PostDetailActivity.podcastIsActive());
        TestSupport.click(detail.findViewById(R.id.play_podcast_button));
        deliverServiceIntents();
        assertTrue(PostDetailActivity.podcastPlayer.isPlaying());

        // Seeking to the start leaves the whole podcast, about 3 s, still to play.
        SeekBar bar = (SeekBar) detail.findViewById(R.id.new_progress_bar);
        // The listener is called as if the user dragged the bar to position 0.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
        TestSupport.waitUntil("the remaining time", () -> text(detail, R.id.podcast_timer).matches("00:0[23]"));

        // At its end the live stream plays again.
        TestSupport.waitUntil("the podcast's end", () -> "".equals(PostDetailActivity.podcastId));
        TestSupport.settle(100);
        assertEquals("00:00", text(detail, R.id.podcast_timer));
        deliverServiceIntents();
        assertEquals(MusicService.State.Playing, MusicService.getState());

        // Its screen closed, the podcast's timer ends.
        assertEquals(1, timers.size());
        screen.pause().stop().destroy();
        TestSupport.waitForTheEndOf(timers);
    }

    @Test
    public void postVideoPlaysAfterThePrerollOnceOrOpensTheYouTubeLink() {
        login();
        MainActivity main = TestSupport.openStation(0);
        ListView contents = contentsList(main);
        PostDetailActivity detail = openPost(openContent(main, contents, 0), 1);

        // The first play opens VideoPlayer with the preroll video; its completion starts
        // ACTION_VIEW for the post's video file and finishes the player.
        TestSupport.click(detail.findViewById(R.id.video_play_button));
        VideoPlayer player = TestSupport.launch(TestSupport.nextStarted(detail));
        VideoView preroll = (VideoView) player.findViewById(R.id.preroll_video);
        assertEquals("http://localhost/files/preroll-video.mp4", shadowOf(preroll).getVideoURIString());
        shadowOf(preroll).getOnCompletionListener().onCompletion(null);
        Intent video = TestSupport.nextStarted(detail);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("http://localhost/files/video.mp4", video.getDataString());
        assertTrue(player.isFinishing());

        // The preroll plays once per screen.
        TestSupport.click(detail.findViewById(R.id.video_play_button));
        // On the second click VideoPlayer is skipped and the video intent is started directly.
        assertEquals("http://localhost/files/video.mp4", TestSupport.nextStarted(detail).getDataString());

        // A post with only a YouTube link opens it.
        PostDetailActivity youtube = openPost(openContent(main, contents, 1), 0);
        TestSupport.click(youtube.findViewById(R.id.video_play_button));
        // Content 1's first post has only a web video link, which is opened as it stands.
        assertEquals("https://youtube.com/watch?v=dQw4w9WgXcQ", TestSupport.nextStarted(youtube).getDataString());
    }

    @Test
    public void postDetailBranches() {
        MainActivity main = TestSupport.openStation(0);
        PostsActivity posts = openContent(main, contentsList(main), 0);
        PostDetailActivity detail = openPost(posts, 2);
        // Post 2 has no author, so the fallback text is shown.
        assertEquals("Autor Desconhecido", text(detail, R.id.textview_post_author));

        // Without a logged-in listener the podcast asks for the login and plays nothing.
        deliverServiceIntents();
        // The log is cleared once the stream has been requested, so only requests made by the
        // click are checked.
        TestSupport.waitUntil("the stream", () -> StubServer.requests.contains("GET /stream/radio-sol"));
        StubServer.requests.clear();
        TestSupport.click(detail.findViewById(R.id.play_podcast_button));
        deliverServiceIntents();
        assertEquals(MusicService.State.Playing, MusicService.getState());
        // The login gate is a framework AlertDialog, unlike the support AlertDialog that confirm
        // presses.
        Dialog gate = TestSupport.latestDialog(android.app.AlertDialog.class);
        assertEquals("Conecte-se para acessar esse recurso", String.valueOf(shadowOf(gate).getTitle()));
        TestSupport.settle(300);
        assertFalse(StubServer.requests.contains(PODCAST) || StubServer.requests.contains(PREROLL));
        assertFalse(PostDetailActivity.podcastIsActive());

        // A date out of the expected form leaves the date empty.
        Intent intent = new Intent(detail.getIntent()).putExtra("pubDate", "2026-02-10 09:30");
        assertEquals("", text(TestSupport.launch(intent), R.id.textview_post_pubdate));
    }

    @Test
    public void pagesPastOffset99EmptyContentAndALinkToAMissingPost() throws Exception {
        // The stub's static POSTS map is reached through reflection, and 100 copies of content
        // 11's first post are appended with ids 1000 to 1099. Post 1099 therefore lies past offset
        // 99 and needs a request at offset 100. The finally block removes the copies again, since
        // the static list outlives this test.
        JsonArray shipped = ReflectionHelpers.<JsonObject>getStaticField(StubServer.class, "POSTS").getAsJsonArray("11");
        int size = shipped.size();
        try {
            for (int i = 0; i < 100; i++) {
                JsonObject post = shipped.get(0).getAsJsonObject().deepCopy();
                post.addProperty("id", String.valueOf(1000 + i));
                shipped.add(post);
            }
            MainActivity main = TestSupport.openStation(0);
            shadowOf(contentsList(main)).performItemClick(1);
            Intent blog = TestSupport.nextStarted(main);
            // With the post link pending, launching the blog list pages until it finds post 1099
            // and starts its detail.
            BaseApplication.createDeeplink(new JSONObject("{\"content-id\":\"11\",\"post-id\":\"1099\"}"));
            assertEquals("1099", TestSupport.nextStarted(TestSupport.launch(blog)).getStringExtra("id"));
            assertTrue(StubServer.requests.toString().contains("page%5Boffset%5D=100"));

            // A link to a post that no page holds shows the list once the pages run out.
            BaseApplication.createDeeplink(new JSONObject("{\"content-id\":\"11\",\"post-id\":\"999\"}"));
            // No page holds post 999; the list is shown once the pages run out, and the
            // pending-link flag is cleared.
            ListView list = postList(TestSupport.launch(blog));
            TestSupport.waitUntil("the list", () -> list.getVisibility() == View.VISIBLE);
            assertFalse(BaseApplication.hasPostDeeplink);

            // A content without posts says so.
            PostsActivity empty = TestSupport.launch(new Intent(blog).putExtra("id", "99"));
            TestSupport.waitUntil("the empty answer", () -> text(empty, R.id.post_status).startsWith("Nenhuma postagem"));
            assertEquals(View.VISIBLE, empty.findViewById(R.id.post_status).getVisibility());
        } finally {
            while (shipped.size() > size) {
                shipped.remove(size);
            }
        }
    }

    @Test
    public void deepLinkWaitsForThePrerollThenPagesToThePost() {
        // The link names content 10 and post 113, which lies on the second page, as the PAGE_2
        // request below shows.
        MainActivity main = launchLink("smartradio://post?content-id=10&post-id=113", true);
        assertTrue(BaseApplication.hasPostDeeplink);
        PrerollDialog preroll = TestSupport.waitForPreroll(main);
        contentsList(main);
        TestSupport.settle(200);
        // While the preroll dialog is up, no screen is started for the link.
        assertNull(shadowOf(main).getNextStartedActivity());

        View close = preroll.findViewById(R.id.preroll_closebutton);
        // The paused clock is run three seconds before close is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.click(close);
        Intent postsIntent = TestSupport.nextStarted(main);
        assertEquals("10", postsIntent.getStringExtra("id"));

        PostsActivity posts = TestSupport.launch(postsIntent);
        Intent detail = TestSupport.nextStarted(posts);
        assertEquals("113", detail.getStringExtra("id"));
        assertTrue(StubServer.requests.toString().contains(PAGE_2));
        assertFalse(BaseApplication.hasPostDeeplink);

        // An older link names the content as blog-id; with the preroll seen it opens at once.
        main = launchLink("smartradio://post?blog-id=11&post-id=213", false);
        posts = TestSupport.launch(TestSupport.nextStarted(main));
        assertEquals("11", posts.getIntent().getStringExtra("id"));
        assertEquals("213", TestSupport.nextStarted(posts).getStringExtra("id"));
        assertFalse(BaseApplication.hasPostDeeplink);

        // A link without a post is no post link.
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("smartradio://post?content-id=10"))).setup();
        assertFalse(BaseApplication.hasPostDeeplink);
    }

    /** Starts on the link (again while a survey, not the preroll, came) and picks station 1. */
    private MainActivity launchLink(String link, boolean withPreroll) {
        // A start that shows the survey dialog instead of an activity is dismissed with "not now".
        // When a preroll is wanted it is retried, up to attempt 20; after that the run goes on
        // with what started.
        for (int attempt = 0; ; attempt++) {
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
            TestSupport.waitUntil("the start", () -> shadowOf(launcher).peekNextStartedActivity() != null
                    || ShadowDialog.getLatestDialog() instanceof SurveyDialog && ShadowDialog.getLatestDialog().isShowing());
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next == null) {
                ShadowDialog.getLatestDialog().findViewById(R.id.button_not_now).performClick();
                next = TestSupport.nextStarted(launcher);
                if (withPreroll && attempt < 20) {
                    continue;
                }
            }
            ListActivity stations = TestSupport.launch(next);
            ListView listView = (ListView) stations.findViewById(R.id.listView);
            shadowOf(listView).populateItems();
            // Drains the recorded started activities, so the next one taken is the one the station
            // click starts.
            while (shadowOf(stations).getNextStartedActivity() != null) {
            }
            shadowOf(listView).performItemClick(0);
            MainActivity main = TestSupport.launch(TestSupport.nextStarted(stations));
            return main;
        }
    }

    private static void login() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("userToken", "ouvinte-1").commit();
    }

    /** Runs the service intents the app started, in order, on one MusicService. */
    private void deliverServiceIntents() {
        // Takes each started service intent in order until none is left; the first one also builds
        // and creates the service.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(MusicService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Finds the contents section by type and waits until its list has an adapter; it throws
     * AssertionError if the section is absent.
     */
    private static ListView contentsList(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ContentsFragment) {
                final ListView list = (ListView) fragment.getView().findViewById(R.id.content_list);
                TestSupport.waitUntil("the contents", () -> list.getAdapter() != null);
                return list;
            }
        }
        throw new AssertionError("no contents section");
    }

    private static PostsActivity openContent(MainActivity main, ListView contents, int position) {
        shadowOf(contents).performItemClick(position);
        PostsActivity posts = TestSupport.launch(TestSupport.nextStarted(main));
        final ListView list = postList(posts);
        // The list becomes visible once the posts are loaded, so the activity is returned only
        // then.
        TestSupport.waitUntil("the posts", () -> list.getVisibility() == View.VISIBLE);
        return posts;
    }

    private static PostDetailActivity openPost(PostsActivity posts, int position) {
        shadowOf(postList(posts)).performItemClick(position);
        return TestSupport.launch(TestSupport.nextStarted(posts));
    }

    private static ListView postList(PostsActivity posts) {
        return (ListView) posts.findViewById(R.id.post_list);
    }

    private static View rowOf(PostsActivity posts, int position) {
        ListView list = postList(posts);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Selecting the last row and laying the list out at 480x800 brings that row into view; the
     * scroll listener is then called with SCROLL_STATE_IDLE as a finished scroll would.
     */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * onPrepareOptionsMenu runs after create so the subscribe and unsubscribe visibility it sets
     * is applied.
     */
    private static RoboMenu menu(PostsActivity posts) {
        RoboMenu menu = new RoboMenu(posts);
        posts.onCreateOptionsMenu(menu);
        posts.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void confirm() {
        // The positive button of the latest support AlertDialog accepts the confirmation.
        AlertDialog dialog = TestSupport.latestDialog(AlertDialog.class);
        TestSupport.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole decor view of the activity for the id.
     */
    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
