/*
 * Shows the signed-in listener's profile, runs the phone-number login through Account Kit, and
 * uploads a new profile picture. In onCreate, a listener already marked logged in
 * BaseApplication.listener is drawn straight from memory; otherwise a stored "userToken" triggers
 * a profile fetch. The login result reaches onActivityResult, and cadenaOnlineLogin exchanges its
 * authorization code for a token that is saved in default SharedPreferences. Each server response
 * is parsed by Utilities.getListenerInfo before setProfileInfo redraws the views. Before login,
 * phoneLogin chains runtime-permission steps that are stored under fresh request codes and resumed
 * in onRequestPermissionsResult.
 */
package br.com.selvevel.smartradio.listener;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.Utilities;
import br.com.selvevel.smartradio.api.APIServiceBuilder;

import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;
import com.loopj.android.image.SmartImageView;
import com.onesignal.OneSignal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements EditDialogCloseListener so that the edit screen can trigger a full redraw of this
 * screen's fields when it closes, through onDialogClosed.
 */
public class ProfileActivity extends AppCompatActivity implements EditProfileActivity.EditDialogCloseListener {

    /**
     * These request codes keep the login, camera and gallery results apart in onActivityResult.
     * CAMERA_PERMISSION_CODE stays clear of the codes handed out from nextPermissionsRequestCode,
     * which start at 4000.
     */
    private static final int ACCOUNT_KIT_REQUEST_CODE = 1;
    private static final int CAMERA_REQUEST_CODE = 2;
    private static final int LIBRARY_REQUEST_CODE = 3;
    private static final int CAMERA_PERMISSION_CODE = 4;

    /**
     * Holds this activity so the anonymous Retrofit and dialog callbacks can use it as the Context
     * for dialogs, toasts and preferences.
     */
    private ProfileActivity instance;
    private ScrollView profileScrollView;

    private SmartImageView profilePicture;
    private ImageView pictureUpdate;
    private TextView profileName;
    private TextView profileEmail;
    private TextView profileCpf;
    private TextView profileRg;
    private TextView profilePhone;
    private TextView profileBirthday;
    private TextView profileGender;

    private TextView profilePostalCode;
    private TextView profileState;
    private TextView profileCity;
    private TextView profileNeighborhood;
    private TextView profileStreet;
    private TextView profileNumber;
    private TextView profileComplement;
    private Button editPerfil;
    private Button loginButton;
    private Button connectButton;
    private TextView textRg;
    private View divisorView;

    /**
     * Set to this activity at the end of configureView. It serves as the Context for the camera
     * permission check and for the image-error toasts.
     */
    private Activity permissionListener;

    /**
     * checkRequestPermissions hands out this code and then adds one, so each pending permission
     * step gets its own key: the first is 4000, the next 4001, and so on.
     */
    private int nextPermissionsRequestCode = 4000;

    /**
     * Maps a permission request code to the login step that runs once that permission is granted.
     * An entry is removed when its result arrives or when the rationale dialog is declined.
     */
    private final SparseArray<OnCompleteListener> permissionsListeners = new SparseArray<>();

    /**
     * The loading dialog shared by login and profile fetch. showLoadingDialog replaces it, and
     * those callbacks dismiss whichever dialog it holds at the time.
     */
    private AlertDialog mLoadingDialog;

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACCOUNT_KIT_REQUEST_CODE) { // confirm that this response matches your request

            // Account Kit returns its result under RESULT_KEY. An error is checked before a
            // cancel, and only a success yields the authorization code. On success toastMessage
            // stays empty, so no toast is shown.
            AccountKitLoginResult loginResult = data.getParcelableExtra(AccountKitLoginResult.RESULT_KEY);
            String toastMessage = "";

            if (loginResult.getError() != null) {
                toastMessage = "Erro ao conectar, tente novamente mais tarde.";
            } else if (loginResult.wasCancelled()) {
                toastMessage = "Login Cancelado";
            } else {
                cadenaOnlineLogin(loginResult.getAuthorizationCode());
            }
            if (!toastMessage.isEmpty()) {
                Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == CAMERA_REQUEST_CODE || requestCode == LIBRARY_REQUEST_CODE) {
            // Any result other than RESULT_OK, such as the user backing out of the camera or
            // gallery, is dropped without a message.
            if (resultCode == RESULT_OK) {
                Bitmap thumbnail = null;
                if (requestCode == CAMERA_REQUEST_CODE && data.getExtras() != null) {
                    // An ACTION_IMAGE_CAPTURE intent started without an output URI returns a small
                    // bitmap in its extras under "data".
                    thumbnail = (Bitmap) data.getExtras().get("data");
                } else if (requestCode == LIBRARY_REQUEST_CODE && data.getData() != null) {
                    try {
                        Uri uri = data.getData();
                        // decodeStream returns null when the content is not a decodable image,
                        // which is reported below.
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        thumbnail = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(permissionListener, "Ocorreu um erro com a imagem, por favor tente novamente", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // No image in the result, or one that did not decode.
                if (thumbnail == null) {
                    Toast.makeText(permissionListener, "Ocorreu um erro com a imagem, por favor tente novamente", Toast.LENGTH_SHORT).show();
                    return;
                }
                // PNG is lossless, so the quality value of 100 is ignored. Base64.DEFAULT wraps
                // the output into lines. The preview is shown before the server confirms the
                // upload.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, stream);
                String picture = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                profilePicture.setImageBitmap(thumbnail);
                sendProfileImage(picture);
            }
        }
    }

    /**
     * Uploads the Base64 picture with the stored token in a body shaped
     * {"data":{"type":"listeners","attributes":{"picture":...}}}. On success the server's JSON
     * goes to Utilities.getListenerInfo; on failure the error titles are shown.
     */
    private void sendProfileImage(final String profileImage) {

        // show loading
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
        builder.setView(R.layout.dialog_loading);
        builder.setCancelable(false);
        // A local dialog, apart from the mLoadingDialog field, so only this request's callback
        // dismisses it and the dialogs from login or profile loading are left alone.
        final AlertDialog loadingDialog = builder.show();
        ProgressBar pg = (ProgressBar) loadingDialog.findViewById(R.id.progressBar);
        pg.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.primaryDark), PorterDuff.Mode.SRC_IN);
        TextView tx = (TextView) loadingDialog.findViewById(R.id.textview);
        tx.setText("Atualizando...");


        // The service is built with the stored token, or with an empty string when none is saved.
        ListenerService listener = APIServiceBuilder.createProfileService(ListenerService.class, PreferenceManager.getDefaultSharedPreferences(this).getString("userToken", ""));
        JsonObject listenerObject = new JsonObject();
        listenerObject.addProperty("type", "listeners");

        JsonObject attributeObject = new JsonObject();
        attributeObject.addProperty("picture", profileImage);
        listenerObject.add("attributes", attributeObject);

        JsonObject parent = new JsonObject();
        parent.add("data", listenerObject);

        listener.edit(parent).enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // Passing the body through JSONObject makes a malformed payload raise
                        // JSONException, which leads to the generic error dialog instead of the
                        // listener update.
                        JSONObject json = new JSONObject(response.body().toString());

                        Utilities.getListenerInfo(json.toString());
                        Toast.makeText(getApplicationContext(), "Alteração realizada com sucesso!", Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showErrorDialog("Tente novamente mais tarde.");
                    }
                } else {
                    // Joins every error title with newlines, so [{"title":"A"},{"title":"B"}]
                    // becomes "A\nB". If reading the error body or finding "errors" or "title"
                    // fails, the generic text is used. An empty array gives an empty message.
                    String errorString = "";
                    try {
                        JSONObject json = new JSONObject(response.errorBody().string());
                        JSONArray errors = json.getJSONArray("errors");
                        for (int i = 0; i < errors.length(); i++) {
                            JSONObject error = errors.getJSONObject(i);
                            String title = error.getString("title");
                            if (i != 0) {
                                errorString += "\n";
                            }
                            errorString += title;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorString = "Tente novamente mais tarde.";
                    }
                    showErrorDialog(errorString);
                }
                // Dismissed after either branch has shown its toast or dialog, so the loading
                // spinner never outlives the request.
                loadingDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                showErrorDialog("Tente novamente mais tarde.");
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Built on instance so it also works from callbacks. The positive button is tinted only after
     * show(), because AlertDialog.getButton returns a button only once the dialog has been shown.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        builder.setTitle("Erro na atualização");
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primaryDark));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before configureView and before any request starts, because every callback that
        // uses instance depends on it.
        instance = this;
        setContentView(R.layout.activity_profile);
        configureView();

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A listener already marked logged is drawn from memory with no network call. Otherwise
        // connectProfile fetches the profile only if a token is stored. With no token, the layout
        // keeps its initial visibility.
        if (BaseApplication.listener != null && BaseApplication.listener.logged) {
            setProfileInfo();
        } else {
            connectProfile();
        }

        // The RG label and value become visible only when the selected station's forcesListenerRG
        // flag is set.
        if (BaseApplication.emissoraSelecionada.forcesListenerRG) {
            textRg.setVisibility(View.VISIBLE);
            profileRg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the profile only with a non-empty stored token, checked through
     * Utilities.isNullOrEmpty.
     */
    private void connectProfile() {
        String token = PreferenceManager.getDefaultSharedPreferences(this).getString("userToken", "");
        if (!Utilities.isNullOrEmpty(token)) {
            getProfile();
        }
    }

    private void configureView() {
        profileScrollView = (ScrollView) findViewById(R.id.profile_scroll_view);
        connectButton = (Button) findViewById(R.id.connect_button);
        divisorView = findViewById(R.id.divider_view);

        profilePicture = (SmartImageView) findViewById(R.id.profile_picture);
        // Tapping the picture opens the camera-or-gallery chooser, which changeProfileImage offers
        // only to a logged listener.
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeProfileImage();
            }
        });

        pictureUpdate = (ImageView) findViewById(R.id.picture_update);
        profileName = (TextView) findViewById(R.id.profile_name);
        profileEmail = (TextView) findViewById(R.id.profile_email);
        profileCpf = (TextView) findViewById(R.id.profile_cpf);
        textRg = (TextView) findViewById(R.id.text_rg);
        profileRg = (TextView) findViewById(R.id.profile_rg);
        profilePhone = (TextView) findViewById(R.id.profile_phone);
        profileBirthday = (TextView) findViewById(R.id.profile_birthday);
        profileGender = (TextView) findViewById(R.id.profile_gender);
        profilePostalCode = (TextView) findViewById(R.id.profile_postalcode);
        profileState = (TextView) findViewById(R.id.profile_state);
        profileCity = (TextView) findViewById(R.id.profile_city);
        profileNeighborhood = (TextView) findViewById(R.id.profile_neighborhood);
        profileStreet = (TextView) findViewById(R.id.profile_street);
        profileNumber = (TextView) findViewById(R.id.profile_number);
        profileComplement = (TextView) findViewById(R.id.profile_complement);
        editPerfil = (Button) findViewById(R.id.edit_perfil_button);
        editPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListenerUpdateView();
            }
        });

        loginButton = (Button) findViewById(R.id.login_button);
        // The same button logs out a logged listener after confirmation, and otherwise starts the
        // phone login.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseApplication.listener != null && BaseApplication.listener.logged) {
                    confirmLogOut();
                } else {
                    phoneLogin();
                }
            }
        });

        connectButton = (Button) findViewById(R.id.connect_button);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneLogin();
            }
        });

        // Set last in configureView. It is read only later, in click handlers and in
        // onActivityResult.
        permissionListener = this;
    }

    /**
     * Chooses the layout from the shared logged flag, so that flag must be updated before this
     * runs.
     */
    private void showView() {
        if (BaseApplication.listener != null && BaseApplication.listener.logged) {
            showProfileView();
        } else {
            showLogInView();
        }
    }

    /**
     * Hides the profile, the divider and both profile buttons, leaving only the connect button.
     */
    private void showLogInView() {
        connectButton.setVisibility(View.VISIBLE);
        profileScrollView.setVisibility(View.GONE);
        divisorView.setVisibility(View.GONE);
        editPerfil.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
    }

    private void showProfileView() {
        connectButton.setVisibility(View.GONE);
        profileScrollView.setVisibility(View.VISIBLE);
        divisorView.setVisibility(View.VISIBLE);
        editPerfil.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
    }

    /**
     * Registers this activity with EditProfileActivity.setListener before starting it, so
     * onDialogClosed can redraw the screen when the edit screen closes.
     */
    private void showListenerUpdateView() {
        EditProfileActivity.setListener(this);
        startActivity(new Intent(instance, EditProfileActivity.class));
    }

    private void confirmLogOut() {
        new AlertDialog.Builder(this)
                .setTitle("Deseja mesmo desconectar?")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The views are cleared first. cleanListener then sets logged to false and
                        // removes the token, so the following showView switches to the login
                        // layout. Calling showView before cleanListener would keep the profile
                        // layout.
                        cleanView();
                        cleanListener();
                        showView();
                    }
                })
                .setNegativeButton("Não", null)
                .show();
    }

    private void changeProfileImage() {
        // Reads BaseApplication.listener directly, and offers the chooser only while that listener
        // is logged.
        if (BaseApplication.listener.logged) {
            new AlertDialog.Builder(this)
                    .setTitle("Mudar foto de perfil")
                    .setPositiveButton("Abrir Câmera", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Without camera permission, this requests it under
                            // CAMERA_PERMISSION_CODE. onRequestPermissionsResult then launches the
                            // capture if the permission is granted.
                            if (ContextCompat.checkSelfPermission(permissionListener, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(permissionListener, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
                            } else {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                startActivityForResult(intent, CAMERA_REQUEST_CODE);
                            }
                        }
                    })
                    .setNegativeButton("Abrir Biblioteca", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent pickIntent = new Intent(Intent.ACTION_PICK);
                            pickIntent.setType("image/*");
                            startActivityForResult(pickIntent, LIBRARY_REQUEST_CODE);
                        }
                    })
                    .setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When the camera permission is granted, the capture launches. A denial, or an empty
        // result array, does nothing.
        if (requestCode == CAMERA_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, CAMERA_REQUEST_CODE);
            }
        }
        // A granted permission runs the login step stored under its request code.
        OnCompleteListener step = permissionsListeners.get(requestCode);
        // The step is removed before the grant check, so a denial also discards it and each
        // request code is used only once.
        permissionsListeners.remove(requestCode);
        if (step != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            step.onComplete();
        }
    }

    /**
     * Resets the displayed fields and the default picture. The visibility of the scroll view and
     * the connect button is left to showView.
     */
    private void cleanView() {
        profilePicture.setImageResource(R.drawable.ic_profile_default);
        pictureUpdate.setVisibility(View.INVISIBLE);
        profileName.setText("");
        profileEmail.setText("");
        profileCpf.setText("");
        profileRg.setText("");
        profilePhone.setText("");
        profileBirthday.setText("");
        profileGender.setText("");
        profilePostalCode.setText("");
        profileState.setText("");
        profileCity.setText("");
        profileNeighborhood.setText("");
        profileStreet.setText("");
        profileNumber.setText("");
        profileComplement.setText("");
        editPerfil.setVisibility(View.INVISIBLE);
        loginButton.setText("Conectar");
    }

    private void cleanListener() {
        // Removes the "listener-id" push tag. The in-memory listener fields and the stored token
        // are then cleared, and the address is replaced with an empty Address.
        OneSignal.deleteTag("listener-id");

        BaseApplication.listener.logged = false;
        BaseApplication.listener.picture = "";
        BaseApplication.listener.name = "";
        BaseApplication.listener.email = "";
        BaseApplication.listener.cpf = "";
        BaseApplication.listener.phone = "";
        BaseApplication.listener.birthday = "";
        BaseApplication.listener.gender = "";
        BaseApplication.listener.address = new Address();

        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putString("userToken", "");
        edit.apply();
    }

    /**
     * Exchanges the Account Kit authorization code for a token through the service built without a
     * token. The loading dialog is shown after the request is enqueued, and the callback dismisses
     * whatever mLoadingDialog holds.
     */
    private void cadenaOnlineLogin(String authorizationCode) {
        ListenerService listener = APIServiceBuilder.createService(ListenerService.class);
        JsonObject parent = new JsonObject();
        JsonObject listenerObject = new JsonObject();
        listenerObject.addProperty("type", "listeners");
        JsonObject codeObject = new JsonObject();
        codeObject.addProperty("authorization-code", authorizationCode);
        listenerObject.add("attributes", codeObject);
        parent.add("data", listenerObject);

        listener.login(parent).enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        JSONObject json = new JSONObject(response.body().toString());
                        JSONObject data = json.getJSONObject("data");
                        JSONObject attr = data.getJSONObject("attributes");
                        // optString returns an empty string when "token" is missing, so an empty
                        // token is stored instead of an exception being raised.
                        String token = attr.optString("token");

                        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(instance).edit();
                        edit.putString("userToken", token);
                        edit.apply();

                        Utilities.getListenerInfo(json.toString());

                        setProfileInfo();
                        // A listener whose name is still empty after login is sent straight to the
                        // edit screen to fill in the profile.
                        if (BaseApplication.listener.name.isEmpty()) {
                            showListenerUpdateView();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure, an unsuccessful response and a network failure all end
                        // the same way: the token is cleared and the connection-error toast is
                        // shown.
                        showErrorAndRemoveUser();
                    }
                } else {
                    showErrorAndRemoveUser();
                }

                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                showErrorAndRemoveUser();
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
            }
        });

        showLoadingDialog();
    }

    /**
     * Builds the login steps in reverse. The innermost step launches Account Kit, and each
     * optional permission step wraps the next. With both SMS and phone-state enabled and no Play
     * Services, it runs READ_PHONE_STATE, then RECEIVE_SMS, then the launch. With Play Services,
     * it launches at once.
     */
    public void phoneLogin() {
        final AccountKitConfiguration.AccountKitConfigurationBuilder builder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.PHONE,
                        AccountKitActivity.ResponseType.CODE);

        final Intent intent = new Intent(this, AccountKitActivity.class);

        // The phone-number screen opens with "BR" as its default country code.
        final AccountKitConfiguration configuration = builder.setDefaultCountryCode("BR").build();

        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configuration);

        final OnCompleteListener receiveSMSCompleteListener = new OnCompleteListener() {
            @Override
            public void onComplete() {
                startActivityForResult(intent, ACCOUNT_KIT_REQUEST_CODE);
            }
        };

        final OnCompleteListener readPhoneStateCompleteListener;
        // The SMS permission step is added only when the configuration enables SMS reading and
        // Google Play Services is unavailable. Otherwise the chain goes straight to the launch.
        if (configuration.isReceiveSMSEnabled() && !isGooglePlayServicesAvailable()) {
            readPhoneStateCompleteListener = new OnCompleteListener() {
                @Override
                public void onComplete() {
                    requestPermission(
                            Manifest.permission.RECEIVE_SMS,
                            "Permissão para receber SMS",
                            "Precisamos dessa permissão para enviar o SMS com o código necessário para concluir o login.",
                            receiveSMSCompleteListener);
                }
            };
        } else {
            readPhoneStateCompleteListener = receiveSMSCompleteListener;
        }

        // This starts as the SMS step, or as the launch, and may then be wrapped by the
        // phone-state permission step under the same Play Services condition.
        OnCompleteListener requestLoginCompleteListener = readPhoneStateCompleteListener;
        if (configuration.isReadPhoneStateEnabled() && !isGooglePlayServicesAvailable()) {
            requestLoginCompleteListener = new OnCompleteListener() {
                @Override
                public void onComplete() {
                    requestPermission(
                            Manifest.permission.READ_PHONE_STATE,
                            "Permissão para leitura do celular",
                            "Precisamos dessa permissão para fazer o login de forma mais fluída.",
                            readPhoneStateCompleteListener);
                }
            };
        }

        // Starts the chain. Each later step runs right away when its permission is already granted
        // or the API level is below 23. Otherwise it runs from onRequestPermissionsResult.
        requestLoginCompleteListener.onComplete();
    }

    /**
     * Shows a non-cancelable spinner and stores it in mLoadingDialog, so only a request callback
     * dismisses it.
     */
    private void showLoadingDialog() {
        // Build dialog loading
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
        builder.setView(R.layout.dialog_loading);
        builder.setCancelable(false);
        mLoadingDialog = builder.show();
        ProgressBar pg = (ProgressBar) mLoadingDialog.findViewById(R.id.progressBar);
        pg.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.primaryDark), PorterDuff.Mode.SRC_IN);
        TextView tx = (TextView) mLoadingDialog.findViewById(R.id.textview);
        tx.setText("Carregando...");
    }

    /**
     * Loads the profile with the stored token. A 401 clears the token and the push tag and
     * restarts the phone login. Any other failure clears the token and shows a toast.
     */
    private void getProfile() {
        ListenerService listener = APIServiceBuilder.createProfileService(ListenerService.class, PreferenceManager.getDefaultSharedPreferences(this).getString("userToken", ""));
        listener.getInfo().enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Utilities.getListenerInfo(response.body().toString());
                    setProfileInfo();
                } else if (response.code() == 401) {
                    final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(instance).edit();
                    OneSignal.deleteTag("listener-id");
                    edit.putString("userToken", "");
                    edit.apply();
                    phoneLogin();
                } else {
                    showErrorAndRemoveUser();
                }

                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                showErrorAndRemoveUser();
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
            }
        });

        showLoadingDialog();
    }

    /**
     * Copies the fields of BaseApplication.listener into the views, formatting the CPF, phone and
     * postal code, then lets showView pick the layout. cpf, phone, address and address.postalCode
     * must be non-null, because the formatters call methods on them.
     */
    private void setProfileInfo() {
        profilePicture.setImageUrl(BaseApplication.listener.picture);
        pictureUpdate.setVisibility(View.VISIBLE);
        profileName.setText(BaseApplication.listener.name);
        profileEmail.setText(BaseApplication.listener.email);
        profileCpf.setText(formatCpf(BaseApplication.listener.cpf));
        profileRg.setText(BaseApplication.listener.rg);
        profilePhone.setText(formatPhone(BaseApplication.listener.phone));
        profileBirthday.setText(BaseApplication.listener.birthday);
        profileGender.setText(BaseApplication.listener.gender);

        profilePostalCode.setText(formatPostalCode(BaseApplication.listener.address.postalCode));
        profileState.setText(BaseApplication.listener.address.state);
        profileCity.setText(BaseApplication.listener.address.city);
        profileNeighborhood.setText(BaseApplication.listener.address.neighborhood);
        profileStreet.setText(BaseApplication.listener.address.street);
        profileNumber.setText(BaseApplication.listener.address.number);
        profileComplement.setText(BaseApplication.listener.address.complement);
        editPerfil.setVisibility(View.VISIBLE);
        loginButton.setText("Desconectar");
        showView();
    }

    /**
     * Eleven characters are split 3-3-3-2, so "12345678901" becomes "123.456.789-01". Otherwise
     * the text is split on non-digits, and exactly four parts are joined the same way: "123 456
     * 789 01" becomes "123.456.789-01". Any other input is returned unchanged.
     */
    private String formatCpf(String cpf) {
        if (cpf.length() == 11) {
            return String.format(Locale.getDefault(), "%s.%s.%s-%s", cpf.substring(0, 3),
                    cpf.substring(3, 6),
                    cpf.substring(6, 9),
                    cpf.substring(9, 11));
        } else {
            String[] split = cpf.split("[^\\d]");
            if (split.length == 4) {
                return String.format(Locale.getDefault(), "%s.%s.%s-%s", split[0],
                        split[1],
                        split[2],
                        split[3]);
            }
        }
        return cpf;
    }

    /**
     * Non-digits are stripped first. Eleven digits split 2-5-4, so "11987654321" becomes "(11)
     * 98765-4321". Ten digits split 2-4-4, so "1134567890" becomes "(11) 3456-7890". Other lengths
     * return the digits-only string, not the original text.
     */
    private String formatPhone(String phone) {
        String[] split;
        phone = phone.replaceAll("[^\\d]", "");
        if (phone.length() == 11) {
            split = new String[]{phone.substring(0, 2),
                    phone.substring(2, 7),
                    phone.substring(7, 11)};
        } else if (phone.length() == 10) {
            split = new String[]{phone.substring(0, 2),
                    phone.substring(2, 6),
                    phone.substring(6, 10)};
        } else {
            return phone;
        }
        return String.format(Locale.getDefault(), "(%s) %s-%s", split[0],
                split[1],
                split[2]);
    }

    /**
     * Non-digits are stripped first. Eight digits split 5-3, so "01310100" becomes "01310-100".
     * Any other length returns the digits-only string.
     */
    private String formatPostalCode(String postalCode) {
        postalCode = postalCode.replaceAll("[^\\d]", "");
        if (postalCode.length() == 8) {
            String[] split = {postalCode.substring(0, 5), postalCode.substring(5, 8)};
            return String.format(Locale.getDefault(), "%s-%s", split[0],
                    split[1]);
        } else {
            return postalCode;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes this activity, and the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the edit screen closes. The fields are cleared first, so values missing from the
     * updated listener don't linger, and are then refilled.
     */
    @Override
    public void onDialogClosed() {
        cleanView();
        setProfileInfo();
    }

    /**
     * Clears the stored token and logs out of the Facebook LoginManager before showing a toast.
     * BaseApplication.listener is left as it is.
     */
    private void showErrorAndRemoveUser() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(instance).edit();
        edit.putString("userToken", "");
        edit.apply();
        LoginManager.getInstance().logOut();

        Toast.makeText(instance, "Erro ao conectar, tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
    }

    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Only ConnectionResult.SUCCESS counts as available. A missing, outdated or disabled Play
        // Services result makes phoneLogin add the permission steps.
        int code = googleApiAvailability.isGooglePlayServicesAvailable(this);
        return code == ConnectionResult.SUCCESS;
    }

    private void requestPermission(
            String permission,
            String permissionNeededTitle,
            String permissionNeededMessage,
            OnCompleteListener onCompleteListener
    ) {
        // Below API 23, permissions are granted at install time, so the step runs at once without
        // a request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (onCompleteListener != null) {
                onCompleteListener.onComplete();
            }
        } else {
            checkRequestPermissions(
                    permission,
                    permissionNeededTitle,
                    permissionNeededMessage,
                    onCompleteListener);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkRequestPermissions(final String permission,
                                         final String permissionNeededTitle,
                                         final String permissionNeededMessage,
                                         final OnCompleteListener onCompleteListener) {
        // An already-granted permission runs the step synchronously, so the chain continues in the
        // same call.
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            if (onCompleteListener != null) {
                onCompleteListener.onComplete();
            }
        } else {
            // The code is reserved before any dialog appears, so the rationale's Yes button and
            // the later result both use the same key.
            final int requestCode = nextPermissionsRequestCode;
            ++nextPermissionsRequestCode;
            permissionsListeners.put(requestCode, onCompleteListener);

            // The rationale dialog appears when the platform says an explanation is due. Choosing
            // No removes the stored step, so that part of the login never runs.
            if (shouldShowRequestPermissionRationale(permission)) {
                new AlertDialog.Builder(ProfileActivity.this)
                        .setTitle(permissionNeededTitle)
                        .setMessage(permissionNeededMessage)
                        .setPositiveButton(
                                android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which
                                    ) {
                                        requestPermissions(
                                                new String[]{permission},
                                                requestCode);
                                    }
                                }
                        ).setNegativeButton(
                        android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which
                            ) {
                                permissionsListeners.remove(requestCode);
                            }
                        }
                ).setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                requestPermissions(
                        new String[]{permission},
                        requestCode);
            }
        }
    }

    /**
     * One step of the login permission chain. Each step either performs an action or requests a
     * permission and then runs the next step.
     */
    private interface OnCompleteListener {
        void onComplete();
    }
}
