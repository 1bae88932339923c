/*
 * Follows a listener from a station's main screen into the profile: the login gate, the phone
 * login through Account Kit, editing with the CEP address lookup, the picture from camera or
 * library, the logout and failing logins. Each test starts from TestSupport.freshApp and reaches
 * screens through mainScreen and openProfile, launching every started activity by hand. Permission
 * requests and Account Kit are answered in-process: answerPermission replays the system's
 * permission result, and login builds AccountKitActivity, types the phone and hands its result
 * back to ProfileActivity. Outcomes are checked in the shared preferences,
 * BaseApplication.listener and the stub server's stored listeners.
 */
package br.com.selvevel.smartradio.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.ListActivity;
import br.com.selvevel.smartradio.MainActivity;
import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.TestSupport;
import br.com.selvevel.smartradio.promotions.PromotionsFragment;
import br.com.selvevel.smartradio.stub.StubServer;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The login gate, the phone login, the profile edit with the CEP lookup, the picture
 * and the logout, from LauncherActivity against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenerProfileTest {

    /**
     * The action of the Intent that Activity.requestPermissions starts for a result; nextForResult
     * skips these Intents and answerPermission looks for them.
     */
    private static final String PERMISSIONS_ACTION = "android.content.pm.action.REQUEST_PERMISSIONS";

    /**
     * Default shared preferences, where the app keeps userToken; tests seed it and check it after
     * login and logout.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.freshApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loginGateOpensProfileActivity() {
        MainActivity main = mainScreen();
        ListView list = null;
        // Keeps the list of the PromotionsFragment; the ternary leaves list unchanged for other
        // fragments, so a later matching fragment would win.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            list = fragment instanceof PromotionsFragment ? (ListView) fragment.getView().findViewById(R.id.list) : list;
        }
        final ListView promotions = list;
        // Promotions load over the network, so the adapter must be set and non-empty before a row
        // can be clicked.
        TestSupport.waitUntil("the promotions", () -> promotions.getAdapter() != null && promotions.getAdapter().getCount() > 0);
        shadowOf(promotions).populateItems();
        // Opening a promotion while logged out shows an alert asking to connect; its positive
        // button starts ProfileActivity, which then offers the connect button.
        shadowOf(promotions).performItemClick(0);

        android.app.AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Conecte-se para acessar esse recurso", shadowOf(gate).getTitle().toString());
        TestSupport.click(gate.getButton(DialogInterface.BUTTON_POSITIVE));
        ProfileActivity profile = TestSupport.launch(started(main, ProfileActivity.class));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.connect_button).getVisibility());
    }

    @Test
    public void phoneLoginShowsTheProfileAndLogoutClearsIt() {
        ProfileActivity profile = openProfile();
        // This phone logs in a listener the stub server already holds, so the profile fills in
        // and, as the drain below checks, no EditProfileActivity is started.
        login(profile, "(11) 98888-7777");

        assertEquals("ouvinte-1", prefs.getString("userToken", ""));
        assertEquals("Maria Souza", text(profile, R.id.profile_name));
        assertEquals("123.456.789-09", text(profile, R.id.profile_cpf));
        assertEquals("(11) 98888-7777", text(profile, R.id.profile_phone));
        assertEquals(View.GONE, profile.findViewById(R.id.connect_button).getVisibility());
        // The login must have logged a sendTag with listener-id=1 under that log tag.
        assertTrue(ShadowLog.getLogsForTag("OneSignal").toString().contains("sendTag listener-id=1"));
        // Drains every started activity and checks that none is the edit screen.
        for (Intent next; (next = shadowOf(profile).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(next.getComponent()).contains("EditProfileActivity"));
        }

        // The login button while logged in asks to log out; confirming empties the token, clears
        // listener.logged, blanks the profile fields and shows the connect button again.
        TestSupport.click(profile.findViewById(R.id.login_button));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prefs.getString("userToken", null));
        assertFalse(BaseApplication.listener.logged);
        assertEquals("", text(profile, R.id.profile_name));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.connect_button).getVisibility());
    }

    @Test
    public void newListenerCompletesTheProfileWithTheCepLookup() {
        ProfileActivity profile = openProfile();
        final EditProfileActivity edit = loginNewListener(profile);
        // A new listener's phone comes from the login, and its field can't be edited.
        assertFalse(field(edit, R.id.editprofile_phone).isEnabled());

        field(edit, R.id.editprofile_name).setText("João Lima");
        field(edit, R.id.editprofile_email).setText("joao@example.com");
        field(edit, R.id.editprofile_cpf).setText("98765432100");
        // Masks format while typing: CPF 98765432100 shows as 987.654.321-00 and CEP 01310100 as
        // 01310-100, while the server later gets the digits only.
        field(edit, R.id.editprofile_birthday).setText("02031985");
        field(edit, R.id.editprofile_postalcode).setText("01310100");
        assertEquals("987.654.321-00", text(edit, R.id.editprofile_cpf));
        assertEquals("01310-100", text(edit, R.id.editprofile_postalcode));
        // The lookup fills state, street and city and reveals the address block; its reply arrives
        // later on the main looper, hence the wait on the state field.
        TestSupport.click(edit.findViewById(R.id.verify_postalcode_button));
        TestSupport.waitUntil("the address", () -> "SP".equals(text(edit, R.id.editprofile_state)));
        assertEquals("Avenida Paulista", text(edit, R.id.editprofile_street));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.address).getVisibility());
        field(edit, R.id.editprofile_number).setText("200");

        // Confirming sends the update and finishes the edit screen; the stub server's copy,
        // BaseApplication.listener and the profile screen all show the new data.
        TestSupport.click(edit.findViewById(R.id.button_confirm_update));
        TestSupport.waitUntil("the update", () -> edit.isFinishing());

        JsonObject saved = StubServer.listener("ouvinte-2");
        assertEquals("João Lima", saved.get("name").getAsString());
        assertEquals("98765432100", saved.get("cpf").getAsString());
        assertEquals("01310100", saved.getAsJsonObject("address").get("postal-code").getAsString());
        assertEquals("200", saved.getAsJsonObject("address").get("number").getAsString());
        assertEquals("São Paulo", BaseApplication.listener.address.city);
        assertEquals("João Lima", text(profile, R.id.profile_name));
        assertEquals("Avenida Paulista", text(profile, R.id.profile_street));
    }

    @Test
    public void pictureFromCameraAndLibraryIsSentAndShown() throws Exception {
        final ProfileActivity profile = openProfile();
        login(profile, "11988887777");

        TestSupport.click(profile.findViewById(R.id.profile_picture));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // The positive choice is the camera: CAMERA is granted, then the camera Intent is answered
        // with a 4x4 bitmap in the data extra, which the profile shows as the same object.
        grantRequested(profile, Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult camera = nextForResult(profile);
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertSame(photo, ((BitmapDrawable) ((android.widget.ImageView) profile.findViewById(R.id.profile_picture)).getDrawable()).getBitmap());
        // Saving and sending happen later, so the wait is on the stored path, which must match
        // what the server keeps.
        TestSupport.waitUntil("the picture saved", () -> BaseApplication.listener.picture.endsWith("/files/pictures/1.png"));
        assertEquals(BaseApplication.listener.picture, StubServer.listener("ouvinte-1").get("picture").getAsString());

        TestSupport.click(profile.findViewById(R.id.profile_picture));
        // The negative choice is the library: the pick result gives a content URI whose stream is
        // the same image as PNG, and the upload shows as a success toast plus a PATCH to the
        // listeners endpoint.
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult pick = nextForResult(profile);
        Uri image = Uri.parse("content://media/external/images/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(profile.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        // Clearing the request log first makes the PATCH check apply to this upload only.
        StubServer.requests.clear();
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        TestSupport.waitUntil("the second picture sent", () -> "Alteração realizada com sucesso!".equals(ShadowToast.getTextOfLatestToast())
                && StubServer.requests.contains("PATCH /api/v2/listeners"));

        // A library item that is no image.
        TestSupport.click(profile.findViewById(R.id.profile_picture));
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        pick = nextForResult(profile);
        Uri text = Uri.parse("content://media/external/file/2");
        shadowOf(profile.getContentResolver()).registerInputStream(text, new ByteArrayInputStream("texto".getBytes("UTF-8")));
        // Robolectric decodes any bytes to a bitmap by default; turning that off makes the text
        // stream fail to decode, so the error toast shows.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(text));
        assertEquals("Ocorreu um erro com a imagem, por favor tente novamente", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editMasksCepBranchesAndErrorReplies() {
        ProfileActivity profile = openProfile();
        final EditProfileActivity edit = loginNewListener(profile);

        // The birthday mask clamps parts out of range: day 31 in February 2023 becomes 28 and
        // month 13 becomes 12; a nine-digit CEP keeps only its first eight digits.
        field(edit, R.id.editprofile_birthday).setText("31022023");
        assertEquals("28/02/2023", text(edit, R.id.editprofile_birthday));
        field(edit, R.id.editprofile_birthday).setText("15131990");
        assertEquals("15/12/1990", text(edit, R.id.editprofile_birthday));
        field(edit, R.id.editprofile_postalcode).setText("131650001");
        assertEquals("13165-000", text(edit, R.id.editprofile_postalcode));

        // This CEP resolves to a city-wide code: neighborhood and street are hidden, the
        // single-CEP notice shows and the street stays empty.
        TestSupport.click(edit.findViewById(R.id.verify_postalcode_button));
        TestSupport.waitUntil("the city", () -> "Engenheiro Coelho".equals(text(edit, R.id.editprofile_city)));
        assertEquals(View.GONE, edit.findViewById(R.id.editprofile_neighborhood).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.editprofile_street).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.uniquePostalCode).getVisibility());
        assertEquals("", text(edit, R.id.editprofile_street));

        // A CEP the lookup doesn't know gives the invalid CEP toast.
        field(edit, R.id.editprofile_postalcode).setText("99999999");
        TestSupport.click(edit.findViewById(R.id.verify_postalcode_button));
        TestSupport.waitUntil("the invalid CEP", () -> "CEP inválido".equals(ShadowToast.getTextOfLatestToast()));

        // Invalid e-mail and CPF are reported together in one dialog, one line each, and nothing
        // is sent: the stored e-mail stays empty and the screen stays open.
        field(edit, R.id.editprofile_email).setText("joao");
        field(edit, R.id.editprofile_cpf).setText("123");
        TestSupport.click(edit.findViewById(R.id.button_confirm_update));
        TestSupport.waitUntil("the error dialog", () -> TestSupport.latestDialog(AlertDialog.class) != null
                && "E-mail inválido\nCPF inválido".equals(text(TestSupport.latestDialog(AlertDialog.class), android.R.id.message)));
        assertFalse(edit.isFinishing());
        assertEquals("", StubServer.listener("ouvinte-2").get("email").getAsString());
    }

    @Test
    public void rejectedTokenAndFailedLoginsLeaveTheListenerOut() {
        MainActivity main = mainScreen();
        // A token the stub server refuses is dropped when the profile opens, and the login starts
        // again by asking for READ_PHONE_STATE.
        prefs.edit().putString("userToken", "expired").commit();
        shadowOf(main).clickMenuItem(R.id.profile);
        ProfileActivity profile = TestSupport.launch(started(main, ProfileActivity.class));
        TestSupport.waitUntil("the login asked again", () -> shadowOf(profile).getLastRequestedPermission() != null);
        assertEquals("", prefs.getString("userToken", null));
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(profile).getLastRequestedPermission().requestedPermissions[0]);

        // A refused permission stops the chain.
        answerPermission(profile, Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_DENIED);
        // nextForResult returns null, so after the denial no Account Kit request was queued.
        assertNull(nextForResult(profile));

        // Account Kit cancelled, then a code the server refuses.
        login(profile, null);
        assertEquals("Login Cancelado", ShadowToast.getTextOfLatestToast());
        assertFalse(StubServer.requests.contains("POST /api/v2/listeners/login"));

        // An empty phone reaches the server's login and gets the error toast; the token stays
        // empty and the listener logged out.
        login(profile, "");
        TestSupport.waitUntil("the login error", () -> "Erro ao conectar, tente novamente mais tarde.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StubServer.requests.contains("POST /api/v2/listeners/login"));
        assertEquals("", prefs.getString("userToken", null));
        assertFalse(BaseApplication.listener.logged);
    }

    /** Runs the start and opens the first station's main screen from the station list. */
    private MainActivity mainScreen() {
        // settle(300) lets the list's start-up callbacks run before its rows are built; started
        // skips other queued screens to reach MainActivity.
        ListActivity list = TestSupport.launch(TestSupport.startApp());
        TestSupport.settle(300);
        ListView listView = (ListView) list.findViewById(R.id.listView);
        shadowOf(listView).populateItems();
        shadowOf(listView).performItemClick(0);
        return TestSupport.launch(started(list, MainActivity.class));
    }

    private ProfileActivity openProfile() {
        MainActivity main = mainScreen();
        shadowOf(main).clickMenuItem(R.id.profile);
        return TestSupport.launch(started(main, ProfileActivity.class));
    }

    /** The next started activity of the class (the start may leave other screens queued). */
    private static Intent started(Activity activity, Class<?> cls) {
        Intent intent;
        do {
            intent = TestSupport.nextStarted(activity);
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** "Conectar": the permission steps still needed, then the phone typed in Account Kit (null: back). */
    private void login(final ProfileActivity profile, String phone) {
        // grantRequested only answers permissions not yet granted, so on a later login these steps
        // pass without a request; READ_PHONE_STATE must be asked before RECEIVE_SMS.
        TestSupport.click(profile.findViewById(R.id.connect_button));
        grantRequested(profile, Manifest.permission.READ_PHONE_STATE);
        grantRequested(profile, Manifest.permission.RECEIVE_SMS);
        ShadowActivity.IntentForResult request = nextForResult(profile);
        assertEquals(AccountKitActivity.class.getName(), request.intent.getComponent().getClassName());
        AccountKitActivity kit = Robolectric.buildActivity(AccountKitActivity.class, request.intent).setup().get();
        // The kit's form is read by position: child 0 is the phone field, child 1 the button that
        // submits it.
        LinearLayout form = (LinearLayout) ((ViewGroup) kit.findViewById(android.R.id.content)).getChildAt(0);
        if (phone == null) {
            kit.onBackPressed();
        } else {
            ((EditText) form.getChildAt(0)).setText(phone);
            TestSupport.click(form.getChildAt(1));
        }
        // The kit's result code and Intent are handed to ProfileActivity as the system would after
        // the kit finishes.
        shadowOf(profile).receiveResult(request.intent, shadowOf(kit).getResultCode(), shadowOf(kit).getResultIntent());
        // Only a non-empty phone leads to a logged-in listener; for back and empty the caller
        // waits for its own outcome.
        if (phone != null && !phone.isEmpty()) {
            TestSupport.waitUntil("the login", () -> BaseApplication.listener.logged);
        }
    }

    /**
     * This phone logs in a new listener, so the token becomes ouvinte-2 and ProfileActivity starts
     * EditProfileActivity.
     */
    private EditProfileActivity loginNewListener(ProfileActivity profile) {
        login(profile, "11911112222");
        assertEquals("ouvinte-2", prefs.getString("userToken", ""));
        return TestSupport.launch(started(profile, EditProfileActivity.class));
    }

    /** The next activity started for a result, past plain starts and the recorded permission requests. */
    private static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        // A requestCode below 0 marks a plain startActivity recorded in the same list; permission
        // Intents are skipped too, so the result is a real for-result start, or null once the list
        // is empty.
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && (next.requestCode < 0
                || PERMISSIONS_ACTION.equals(next.intent.getAction())));
        return next;
    }

    /** Grants the permission the activity asked for, when not granted yet, and hands the answer back. */
    private static void grantRequested(Activity activity, String permission) {
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            answerPermission(activity, permission, PackageManager.PERMISSION_GRANTED);
        }
    }

    /** Answers the activity's last permission request as the system's permission screen does. */
    private static void answerPermission(Activity activity, String permission, int result) {
        // The last request must be for this permission; granting it on the application makes later
        // checkSelfPermission calls pass.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        ShadowActivity.IntentForResult asked;
        // Pops for-result starts up to the permission Intent with the same request code as the
        // last request.
        do {
            asked = shadowOf(activity).getNextStartedActivityForResult();
        } while (!(PERMISSIONS_ACTION.equals(asked.intent.getAction()) && asked.requestCode == request.requestCode));
        // The answer carries the names and results extras the framework reads a permission answer
        // from, with one result for the single requested permission.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        // settle(0) runs the main looper once, so the activity's reaction to the answer is done
        // before the next step.
        TestSupport.settle(0);
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a button of the latest shown support AlertDialog, looking past other dialogs such as
     * the image preroll.
     */
    private static void clickLatestDialog(int button) {
        TestSupport.click(TestSupport.latestDialog(AlertDialog.class).getButton(button));
    }
}
