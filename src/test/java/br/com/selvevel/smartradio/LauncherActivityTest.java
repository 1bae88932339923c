package br.com.selvevel.smartradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import br.com.selvevel.smartradio.stub.StubServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, from LauncherActivity to the station list.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.freshApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startFetchesAndCachesStationInfoThenListsTheStations() throws Exception {
        Intent next = TestSupport.startApp();

        assertEquals(ListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(StubServer.requests.contains("GET /api/v1/info?multiple=true"));
        assertEquals("Rádio Sol FM", new JSONObject(prefs.getString("1", "")).getString("name"));
        assertEquals("Rádio Lua AM", new JSONObject(prefs.getString("2", "")).getString("name"));
        assertEquals("Rádio Lua AM", BaseApplication.listaDeEmissoras.get(1).name);

        ListActivity list = TestSupport.launch(next);
        ListView listView = (ListView) list.findViewById(R.id.listView);
        assertEquals(2, listView.getAdapter().getCount());
    }

    @Test
    public void serverDownStartsFromACacheUnderSevenDaysOld() {
        cacheStations(System.currentTimeMillis() - 6 * DAY);
        StubServer.down = true;

        Intent next = TestSupport.startApp();

        assertEquals(ListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Rádio Sol FM", BaseApplication.listaDeEmissoras.get(0).name);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serverErrorsWithoutAUsableCache() {
        StubServer.down = true;
        cacheStations(System.currentTimeMillis() - 8 * DAY);
        assertErrorDialog("Erro no servidor");
        assertEquals("", prefs.getString("1", ""));

        prefs.edit().clear().commit();
        assertErrorDialog("Erro no servidor");
        // The start goes no further behind the error.
        TestSupport.settle(500);
        assertFalse(StubServer.requests.toString().contains("GET /api/v2/listeners"));
    }

    @Test
    public void aStationTheServerLeavesOutStartsFromItsCache() {
        BaseApplication.listaDeEmissoras.add(1, new Emissora("3", "radio-mar", "token-mar"));
        prefs.edit().putString("3", "{\"slug\":\"radio-mar\",\"name\":\"Rádio Mar\"}")
                .putLong("lastSuccessfulRequestDate", System.currentTimeMillis() - DAY).commit();

        assertEquals(ListActivity.class.getName(), TestSupport.startApp().getComponent().getClassName());
        assertEquals("Rádio Mar", BaseApplication.listaDeEmissoras.get(1).name);
        assertEquals("Rádio Lua AM", BaseApplication.listaDeEmissoras.get(2).name);
    }

    @Test
    public void thePrerollAnswersOpenTheFirstScreenOnce() throws Exception {
        // Station 1's preroll answers, station 2 has none (404).
        TestSupport.answerTheSurveyAsAListener();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestSupport.nextStarted(launcher);
        TestSupport.settle(500);
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void offlineShowsTheCommunicationError() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        assertErrorDialog("Erro de comunicação");
        assertTrue(StubServer.requests.isEmpty());
    }

    @Test
    public void rejectedListenerTokenLogsTheListenerOut() {
        prefs.edit().putString("userToken", "expired").commit();

        TestSupport.startApp();

        assertEquals("", prefs.getString("userToken", null));
        assertTrue(StubServer.requests.contains("GET /api/v2/listeners"));
        assertTrue(ShadowLog.getLogsForTag("OneSignal").toString().contains("deleteTag listener-id"));
    }

    private void cacheStations(long lastSuccess) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("1", "{\"slug\":\"radio-sol\",\"name\":\"Rádio Sol FM\"}");
        editor.putString("2", "{\"slug\":\"radio-lua\",\"name\":\"Rádio Lua AM\"}");
        editor.putLong("lastSuccessfulRequestDate", lastSuccess);
        editor.commit();
    }

    private void assertErrorDialog(final String title) {
        final int before = dialogsTitled(title);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        TestSupport.waitUntil("the dialog " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogsTitled(title) > before;
            }
        });
    }

    private static int dialogsTitled(String title) {
        int count = 0;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                count++;
            }
        }
        return count;
    }
}
