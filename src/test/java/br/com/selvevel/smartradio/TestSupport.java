package br.com.selvevel.smartradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import br.com.selvevel.smartradio.listener.Listener;
import br.com.selvevel.smartradio.stub.StubServer;

import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared steps of the tests: a fresh app state against the stub server, waiting for network
 * callbacks on the main looper, and following the screens the app opens.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** The stub server up and emptied, and the app's static state as at a cold start. */
    public static void freshApp() {
        StubServer.start();
        StubServer.reset();
        BaseApplication.emissoraSelecionada = null;
        BaseApplication.listener = new Listener();
        BaseApplication.hasPostDeeplink = false;
        BaseApplication.postDeepLinkData = null;
        Metadados.emptyFields();
        ReflectionHelpers.setStaticField(MusicService.class, "state", MusicService.State.Stopped);
        // Picasso's loader thread of an earlier test has ended with that test.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    /** Logs the shipped listener in and answers the first station's survey, so the start fetches the prerolls. */
    public static void answerTheSurveyAsAListener() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("userToken", "ouvinte-1").commit();
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost/api/v1/survey-answers").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Bearer ouvinte-1");
        post.getOutputStream().write(("{\"data\":{\"relationships\":{\"survey\":{\"data\":{\"id\":\"7\"}},"
                + "\"survey-option\":{\"data\":{\"id\":\"71\"}}}}}").getBytes("UTF-8"));
        assertEquals(201, post.getResponseCode());
        post.disconnect();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for the given time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(final Activity activity) {
        final Intent[] started = new Intent[1];
        waitUntil("an activity started by " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs LauncherActivity to its first screen: the survey, when it is offered, is put off with
     * "agora não". Returns the intent of the screen the launcher opened.
     */
    public static Intent startApp() {
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        final Intent[] started = new Intent[1];
        waitUntil("the launcher to open a screen or the survey", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(launcher).getNextStartedActivity();
                Dialog survey = ShadowDialog.getLatestDialog();
                return started[0] != null || survey instanceof SurveyDialog && survey.isShowing();
            }
        });
        if (started[0] == null) {
            Dialog survey = ShadowDialog.getLatestDialog();
            survey.findViewById(R.id.button_not_now).performClick();
            return nextStarted(launcher);
        }
        return started[0];
    }

    /** Runs the start and opens the given station's main screen from the station list. */
    public static MainActivity openStation(int position) {
        ListActivity list = launch(startApp());
        android.widget.ListView listView = (android.widget.ListView) list.findViewById(R.id.listView);
        shadowOf(listView).populateItems();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the main screen that the list opens at once when the survey chose a station.
        while (shadowOf(list).getNextStartedActivity() != null) {
        }
        shadowOf(listView).performItemClick(position);
        return launch(nextStarted(list));
    }

    /**
     * Waits for the image preroll of this main screen, letting the paused clock run so Picasso
     * hands its image on; an earlier test's image load may still show its own preroll.
     */
    public static PrerollDialog waitForPreroll(final MainActivity main) {
        final PrerollDialog[] preroll = new PrerollDialog[1];
        waitUntil("the preroll dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog instanceof PrerollDialog && dialog.isShowing()
                            && ((android.content.ContextWrapper) dialog.getContext()).getBaseContext() == main) {
                        preroll[0] = (PrerollDialog) dialog;
                    }
                }
                return preroll[0] != null;
            }
        });
        return preroll[0];
    }

    /** The latest shown dialog of the type, or null: the image preroll may show in between. */
    public static <T extends Dialog> T latestDialog(Class<T> type) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (type.isInstance(shown.get(i))) {
                return type.cast(shown.get(i));
            }
        }
        return null;
    }

    /** Runs the step and returns the threads of the java.util.Timer objects that it started. */
    public static java.util.Set<Thread> timersStartedBy(Runnable step) {
        java.util.Set<Thread> before = timerThreads();
        step.run();
        java.util.Set<Thread> started = timerThreads();
        started.removeAll(before);
        return started;
    }

    public static void waitForTheEndOf(final java.util.Set<Thread> timers) {
        waitUntil("the timers to end", () -> timers.stream().noneMatch(Thread::isAlive));
    }

    private static java.util.Set<Thread> timerThreads() {
        java.util.Set<Thread> timers = new java.util.HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
