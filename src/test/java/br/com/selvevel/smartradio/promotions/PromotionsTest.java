/*
 * Drives the promotions section of the main screen end to end under Robolectric. Each test stores
 * or clears a listener token, opens a station through TestSupport, waits for the section's list to
 * load from StubServer, then taps rows or their buttons and checks the dialogs shown and the
 * entries StubServer recorded. SOL carries the beta flow (detail screen and profile check) and LUA
 * the classic one (Facebook login, then an entry form). Dialogs are found by polling Robolectric's
 * shown dialogs for a text. The Facebook login is completed by filling the stub FacebookActivity's
 * form and handing its result back to the main screen.
 */
package br.com.selvevel.smartradio.promotions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.ListActivity;
import br.com.selvevel.smartradio.MainActivity;
import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.TestSupport;
import br.com.selvevel.smartradio.api.APIServiceBuilder;
import br.com.selvevel.smartradio.listener.EditProfileActivity;
import br.com.selvevel.smartradio.listener.ListenerService;
import br.com.selvevel.smartradio.stub.StubServer;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The promotions section, beta (detail screen and the listener's profile) and classic
 * (Facebook login stand-in and the entry form), against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

    /**
     * Station positions passed to TestSupport.openStation and open; the tests enter SOL's
     * promotions through the detail screen and LUA's through the promotion button and Facebook.
     */
    private static final int SOL = 0, LUA = 1;

    @Before
    public void setUp() {
        TestSupport.freshApp();
        // Clears any Facebook token a previous test left, since the classic flow fetches the
        // profile at once when a token exists (see the comment in
        // classicErrorsNoBirthdayAndTheLoginGate).
        AccessToken.setCurrentAccessToken(null);
    }

    /** Lets the callbacks of requests still under way run while this test's station is selected. */
    @After
    public void tearDown() {
        TestSupport.settle(300);
    }

    @Test
    public void betaEntryIsAcceptedFromTheDetailScreen() {
        // A token stored before openStation makes the start load that listener; entries made as
        // "ouvinte-1" go through, unlike those of the new listener below.
        logIn("ouvinte-1");
        MainActivity main = TestSupport.openStation(SOL);
        ListView list = promotionsList(main, 2);

        // Tapping row 0 only records an intent for PromotionDetailActivity, so the test creates
        // that screen itself from nextStarted.
        shadowOf(list).performItemClick(0);
        PromotionDetailActivity detail = TestSupport.launch(TestSupport.nextStarted(main));
        assertEquals("Show de Verão", text(detail, R.id.title_text));
        assertEquals("Concorra a 2 ingressos para o Show de Verão.", text(detail, R.id.description_text).trim());
        assertEquals("Participe até 31/01/2027", text(detail, R.id.end_date_text));

        // StubServer records the posted body; the beta flow sends version 3 with the promotion and
        // listener ids, while the classic flow below sends version 2 with an attributes object.
        TestSupport.click(detail.findViewById(R.id.participate_button));
        Dialog done = dialogWith("Inscrição realizada com sucesso!");
        JsonObject entry = StubServer.promotionEntries().get(0);
        assertEquals(3, entry.get("version").getAsInt());
        assertEquals("31", entry.get("promotion").getAsString());
        assertEquals("ouvinte-1", entry.get("listener").getAsString());

        // Confirming the success dialog also closes the detail screen.
        TestSupport.click(((AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void betaEntryWithAnIncompleteProfileLeadsToEditProfile() throws Exception {
        // A listener registered just now has no cpf, birthdate or address, and the
        // incomplete-profile dialog lists all three.
        logIn(newListenerToken());
        MainActivity main = TestSupport.openStation(SOL);
        shadowOf(promotionsList(main, 2)).performItemClick(0);
        PromotionDetailActivity detail = TestSupport.launch(TestSupport.nextStarted(main));

        TestSupport.click(detail.findViewById(R.id.participate_button));
        Dialog incomplete = dialogWith("Perfil Incompleto");
        assertTrue(texts(incomplete).contains("Complete seu perfil: cpf, birthdate, address"));
        TestSupport.click(((AlertDialog) incomplete).getButton(DialogInterface.BUTTON_POSITIVE));

        // OK on that dialog opens profile editing, and no entry has been stored.
        assertEquals(EditProfileActivity.class.getName(), TestSupport.nextStarted(detail).getComponent().getClassName());
        assertTrue(StubServer.promotionEntries().isEmpty());
    }

    @Test
    public void classicEntryThroughFacebookAndTheEntryForm() {
        logIn("ouvinte-1");
        MainActivity main = TestSupport.openStation(LUA);
        ListView list = promotionsList(main, 2);
        assertEquals("Noite de Jazz", rowText(list, 0, R.id.textview_name));

        // With no Facebook token set, the promotion button starts the Facebook login first, which
        // facebookLogin completes.
        TestSupport.click(row(list, 0).findViewById(R.id.promotion_button));
        facebookLogin(main, "João Lima", "joao@example.com", "12/25/1990", "male");

        Dialog form = dialogWith("Noite de Jazz");
        assertEquals("João Lima", text(form, R.id.edittext_name));
        assertEquals("joao@example.com", text(form, R.id.edittext_email));
        // The birthday typed as MM/dd/yyyy (12/25/1990) shows in the form as dd/MM/yyyy
        // (25/12/1990) and is sent as yyyy-MM-dd (1990-12-25).
        assertEquals("25/12/1990", text(form, R.id.edittext_birthday));
        ((EditText) form.findViewById(R.id.edittext_phone)).setText("11912345678");
        // Here the negative button is the one that submits the form.
        TestSupport.click(((AlertDialog) form).getButton(DialogInterface.BUTTON_NEGATIVE));

        dialogWith("Inscrição realizada com sucesso!");
        JsonObject entry = StubServer.promotionEntries().get(0);
        assertEquals(2, entry.get("version").getAsInt());
        assertEquals("41", entry.get("promotion").getAsString());
        JsonObject attrs = entry.getAsJsonObject("attributes");
        assertEquals("1990-12-25", attrs.get("birthdate").getAsString());
        assertEquals("João Lima", attrs.get("name").getAsString());
        assertEquals("11912345678", attrs.get("mobile-number").getAsString());
        // Facebook's "male" is sent as "m", and the id is the stub's hash-based "fb-" id.
        assertEquals("m", attrs.get("gender").getAsString());
        assertTrue(attrs.get("facebook-id").getAsString().startsWith("fb-"));
    }

    @Test
    public void classicErrorsNoBirthdayAndTheLoginGate() {
        // No token is stored yet, so the promotion button only shows the login gate and starts no
        // screen.
        MainActivity main = TestSupport.openStation(LUA);
        ListView list = promotionsList(main, 2);
        TestSupport.click(row(list, 1).findViewById(R.id.promotion_button));
        dialogWith("Conecte-se para acessar esse recurso");
        assertNull(shadowOf(main).getNextStartedActivity());

        logIn("ouvinte-1");
        main = TestSupport.openStation(LUA);
        list = promotionsList(main, 2);
        TestSupport.click(row(list, 1).findViewById(R.id.promotion_button));
        // An empty birthday makes the app ask for more data instead of showing the form; OK there
        // starts the Facebook login again, this time with a birthday.
        facebookLogin(main, "Ana Reis", "ana@example.com", "", "female");
        Dialog more = dialogWith("Precisamos saber mais de você");
        TestSupport.click(((AlertDialog) more).getButton(DialogInterface.BUTTON_POSITIVE));
        facebookLogin(main, "Ana Reis", "ana@example.com", "03/07/1985", "female");
        TestSupport.click(((AlertDialog) dialogWith("Kit Lua")).getButton(DialogInterface.BUTTON_NEGATIVE));
        dialogWith("Inscrição realizada com sucesso!");

        // With a token, a second "participar" fetches the profile at once; the server refuses a repeat.
        TestSupport.click(row(list, 1).findViewById(R.id.promotion_button));
        TestSupport.click(((AlertDialog) dialogWith("Kit Lua")).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(texts(dialogWith("Erro na inscrição")).contains("Você já está participando desta promoção"));
        // Only the first entry is kept, carrying the birthday from the second Facebook login.
        assertEquals(1, StubServer.promotionEntries().size());
        assertEquals("1985-03-07", StubServer.promotionEntries().get(0).getAsJsonObject("attributes").get("birthdate").getAsString());
    }

    @Test
    public void betaErrorsLoginGateRepeatedEntryEmptyAndFailedLists() {
        MainActivity main = TestSupport.openStation(SOL);
        // Without a token, row 1 gets the same login gate as the classic button, and no detail
        // screen starts.
        shadowOf(promotionsList(main, 2)).performItemClick(1);
        dialogWith("Conecte-se para acessar esse recurso");
        assertNull(shadowOf(main).getNextStartedActivity());

        logIn("ouvinte-1");
        // Two rounds enter the same promotion from fresh main screens; the server refuses the
        // second, so one entry stays stored.
        for (int attempt = 0; attempt < 2; attempt++) {
            main = TestSupport.openStation(SOL);
            shadowOf(promotionsList(main, 2)).performItemClick(1);
            PromotionDetailActivity detail = TestSupport.launch(TestSupport.nextStarted(main));
            TestSupport.click(detail.findViewById(R.id.participate_button));
        }
        assertTrue(texts(dialogWith("Erro na inscrição")).contains("Você já está participando desta promoção"));
        assertEquals(1, StubServer.promotionEntries().size());

        // A fresh start of the station list, so open can reach a new main screen.
        ListActivity stations = TestSupport.launch(TestSupport.startApp());
        // With StubServer.down set, the section shows its no-promotions text rather than its error
        // text.
        StubServer.down = true;
        assertEquals("Nenhuma promoção disponível no momento", status(open(stations, SOL)));

        StubServer.down = false;
        String baseUrl = APIServiceBuilder.baseUrl;
        stations = TestSupport.launch(TestSupport.startApp());
        try {
            // A base URL on loopback port 1, where the load is expected to fail, makes the section
            // show its error text; finally restores the address for the tests that follow.
            APIServiceBuilder.baseUrl = "http://127.0.0.1:1/";
            assertEquals("Erro ao carregar promoções", status(open(stations, LUA)));
        } finally {
            APIServiceBuilder.baseUrl = baseUrl;
        }
    }

    /** Taps a station on the list screen and opens the main screen it starts. */
    private static MainActivity open(ListActivity stations, int position) {
        ListView listView = (ListView) stations.findViewById(R.id.listView);
        shadowOf(listView).populateItems();
        // The empty loop drains screens recorded earlier, so nextStarted after the click sees only
        // the one it starts.
        while (shadowOf(stations).getNextStartedActivity() != null) {
        }
        shadowOf(listView).performItemClick(position);
        return TestSupport.launch(TestSupport.nextStarted(stations));
    }

    /** Stores a listener token as a login does, so the start loads that listener. */
    private static void logIn(String token) {
        // commit writes at once, so the token is in place before the next openStation reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("userToken", token).commit();
    }

    /** A first login of a new phone number on the station's login route, as ProfileActivity posts it. */
    private static String newListenerToken() throws Exception {
        // Posts the same body ProfileActivity does, straight through ListenerService against
        // StubServer, so the token belongs to a listener with no profile yet.
        JsonObject code = new JsonObject(), data = new JsonObject(), body = new JsonObject();
        code.addProperty("authorization-code", "+55 11 97777-0000");
        data.addProperty("type", "listeners");
        data.add("attributes", code);
        body.add("data", data);
        // The station's access token followed by a colon is the auth string createService is
        // given.
        String auth = BaseApplication.listaDeEmissoras.get(SOL).accessToken + ":";
        JsonObject answer = APIServiceBuilder.createService(ListenerService.class, auth).login(body).execute().body();
        // The token comes from data.attributes.token of the reply.
        return answer.getAsJsonObject("data").getAsJsonObject("attributes").get("token").getAsString();
    }

    private static PromotionsFragment fragment(MainActivity main) {
        // Looks through the main screen's fragments and fails the test if none is a
        // PromotionsFragment.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PromotionsFragment) return (PromotionsFragment) f;
        }
        throw new AssertionError("no promotions section");
    }

    private static ListView promotionsList(MainActivity main, final int rows) {
        final ListView list = (ListView) fragment(main).getView().findViewById(R.id.list);
        // Polls until the adapter exists and holds exactly the expected count; populateItems then
        // builds the row views so performItemClick can reach them.
        TestSupport.waitUntil("the promotions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
        shadowOf(list).populateItems();
        return list;
    }

    private static String status(MainActivity main) {
        final TextView status = (TextView) fragment(main).getView().findViewById(R.id.textview);
        TestSupport.waitUntil("the promotions request to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done as soon as the text is no longer the loading message, whatever it becomes.
                return !status.getText().toString().equals("Carregando promoções...");
            }
        });
        return status.getText().toString();
    }

    private static View row(ListView list, int position) {
        // Builds a new row view from the adapter on each call, not the one shown in the list, so
        // clicks go to whatever handlers getView sets.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Signs in on the Facebook stand-in the main screen opened and hands its result back. */
    private static void facebookLogin(final MainActivity main, String name, String email, String birthday, String gender) {
        // One-slot array so the anonymous Callable can hand the found request out.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        TestSupport.waitUntil("the Facebook login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The started screens are recorded app-wide: skips those the start opened.
                started[0] = shadowOf(main).getNextStartedActivityForResult();
                // 64206 is the login request code the CallbackManager stub checks, so only the
                // Facebook login start matches.
                return started[0] != null && started[0].requestCode == 64206;
            }
        });
        assertEquals(FacebookActivity.class.getName(), started[0].intent.getComponent().getClassName());
        FacebookActivity login = TestSupport.launch(started[0].intent);
        String[] values = {name, email, birthday, gender};
        // The stub's form is the content view's first child: name, email, birthday and gender
        // fields in that order, then the OK button at index 4.
        ViewGroup form = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < values.length; i++) {
            ((EditText) form.getChildAt(i)).setText(values[i]);
        }
        TestSupport.click(form.getChildAt(values.length));
        // Hands the login screen's result to the main screen, as the system would once that screen
        // finishes.
        shadowOf(main).receiveResult(started[0].intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        TestSupport.settle(100);
    }

    /** The latest shown dialog that is still on screen and shows the text. */
    private static Dialog dialogWith(final String text) {
        final Dialog[] found = new Dialog[1];
        TestSupport.waitUntil("a dialog showing " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Dialog> shown = ShadowDialog.getShownDialogs();
                // Searches from the newest dialog and stops at the first one that is still showing
                // and contains the text.
                for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                    if (shown.get(i).isShowing() && texts(shown.get(i)).contains(text)) found[0] = shown.get(i);
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static String texts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Buttons and EditTexts are TextViews too, so their labels and typed text are collected as
        // well; each piece ends with a newline.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
