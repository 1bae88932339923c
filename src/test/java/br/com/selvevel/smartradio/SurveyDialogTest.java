/*
 * Checks the survey LauncherActivity may show at start: answering posts one answer to the stub
 * server, putting it off posts none. The launcher picks the survey at random, so runLauncher
 * builds a fresh launcher and waits until it either finishes or shows its survey, and
 * launchUntilSurvey repeats that up to 12 times. The launcher field holds the latest instance so
 * that assertWentOn can check it finished and started ListActivity.
 */
package br.com.selvevel.smartradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import br.com.selvevel.smartradio.stub.StubServer;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start-up survey shown by LauncherActivity, answered or put off.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyDialogTest {

    private LauncherActivity launcher;

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    @Test
    public void answeredSurveyIsRecordedAndNoLongerOffered() {
        // A stored user token makes the start count as a logged-in listener, so the answer carries
        // it and the survey request is made with it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("userToken", "ouvinte-1").commit();

        SurveyDialog survey = launchUntilSurvey();
        assertEquals("A Rádio Sol FM quer saber...", text(survey, R.id.text_view_survey_top));
        assertEquals("Qual seu estilo musical preferido?", text(survey, R.id.text_view_survey_title));
        assertEquals("MPB", text(survey, R.id.radio_button_answer_3));
        // This survey has three options, so the fourth and fifth radio buttons are hidden.
        assertEquals(View.GONE, survey.findViewById(R.id.radio_button_answer_4).getVisibility());
        assertEquals(View.GONE, survey.findViewById(R.id.radio_button_answer_5).getVisibility());

        ((RadioButton) survey.findViewById(R.id.radio_button_answer_2)).setChecked(true);
        // Checking the second option and tapping answer posts one answer holding the survey id,
        // the chosen option's id and the listener token.
        TestSupport.click(survey.findViewById(R.id.button_answer_survey));

        assertWentOn();
        assertFalse(survey.isShowing());
        List<JsonObject> answers = StubServer.surveyAnswers();
        assertEquals(1, answers.size());
        assertEquals(7, answers.get(0).get("survey").getAsInt());
        assertEquals(72, answers.get(0).get("option").getAsInt());
        assertEquals("ouvinte-1", answers.get(0).get("listener").getAsString());

        // Later starts that take the survey branch go straight on: the answered survey is gone.
        StubServer.requests.clear();
        // Twelve more starts, with the request log cleared first, must all go on without the
        // survey; the log then shows that a start still asked for this listener's surveys and got
        // none to show.
        for (int i = 0; i < 12; i++) {
            assertNull(runLauncher());
        }
        assertTrue(StubServer.requests.contains("GET /api/v1/surveys?listener_token=ouvinte-1"));
    }

    @Test
    public void answerWithoutChoiceSendsZeroAndNotNowPostsNothing() {
        SurveyDialog survey = launchUntilSurvey();
        // Tapping answer with no option checked still posts, with option 0 and a JSON null
        // listener since nobody is logged in.
        TestSupport.click(survey.findViewById(R.id.button_answer_survey));
        assertWentOn();
        List<JsonObject> answers = StubServer.surveyAnswers();
        assertEquals(1, answers.size());
        assertEquals(0, answers.get(0).get("option").getAsInt());
        assertTrue(answers.get(0).get("listener").isJsonNull());

        // Not logged in, the survey is offered again; "agora não" goes on without an answer.
        survey = launchUntilSurvey();
        TestSupport.click(survey.findViewById(R.id.button_not_now));
        assertWentOn();
        assertFalse(survey.isShowing());
        // The answer count stays at one: putting the survey off sends nothing.
        assertEquals(1, StubServer.surveyAnswers().size());
    }

    /** Restarts LauncherActivity until its random pick shows the survey. */
    private SurveyDialog launchUntilSurvey() {
        // Each try builds a new LauncherActivity; after 12 starts without the survey the test
        // fails instead of looping on.
        for (int i = 0; i < 12; i++) {
            SurveyDialog survey = runLauncher();
            if (survey != null) {
                return survey;
            }
        }
        throw new AssertionError("the survey never showed");
    }

    /** Runs one start: the survey it shows, or null when it went on to the next screen. */
    private SurveyDialog runLauncher() {
        final LauncherActivity started = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Kept for assertWentOn, which must check the instance that showed the survey.
        launcher = started;
        // Either outcome ends the wait: finishing means the launcher went on, a showing survey
        // means it stopped for input.
        TestSupport.waitUntil("the launcher to go on or show the survey", () ->
                started.isFinishing() || shownSurvey(started) != null);
        return shownSurvey(started);
    }

    /**
     * ShadowDialog's latest dialog may belong to an earlier start, so it counts only when it is a
     * showing SurveyDialog whose mContext is this launcher.
     */
    private static SurveyDialog shownSurvey(LauncherActivity owner) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof SurveyDialog && dialog.isShowing() && ((SurveyDialog) dialog).mContext == owner
                ? (SurveyDialog) dialog : null;
    }

    /** The launcher went on to the station list. */
    private void assertWentOn() {
        // Waits for the launcher to finish, then peeks without removing its next started activity,
        // which must be ListActivity.
        TestSupport.waitUntil("the launcher to go on", () -> launcher.isFinishing());
        Intent next = shadowOf(launcher).peekNextStartedActivity();
        assertEquals(ListActivity.class.getName(), next.getComponent().getClassName());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
