/*
 * Shows the profile held in BaseApplication.listener as an editable form, looks up an address from
 * a postal code and sends the edited profile to the server. onCreate binds the views, reads an
 * optional callback from the intent and then fills the form, in that order, because filling writes
 * into views bound in the first step. The confirm button leads to updateListener, which builds a
 * JSON:API-style body and enqueues a PATCH. On success, updateProfile copies the form into the
 * shared listener object and onSuccessUpdate notifies the static callback and closes the screen.
 * The postal-code button leads to searchPostalCode, which fills the address fields and shows or
 * hides them to match the result.
 */
package br.com.selvevel.smartradio.listener;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.Utilities;
import br.com.selvevel.smartradio.api.APIServiceBuilder;

import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Tela para editar o cadastro do ouvinte
 */
public class EditProfileActivity extends AppCompatActivity {

    /**
     * Callback run once after a successful update, just before the screen finishes; it is never
     * run when the user leaves through the home button.
     */
    interface EditDialogCloseListener {
        void onDialogClosed();
    }

    /**
     * Form fields bound in configureView and read as plain text by updateListener and
     * updateProfile, whether or not they are currently visible.
     */
    private EditText
            name,
            email,
            cpf,
            rg,
            phone,
            birthday,
            postalCode,
            state,
            city,
            neighborhood,
            street,
            number,
            complement;
    /**
     * Shown in place of the neighborhood field when a lookup result or the stored address has no
     * neighborhood.
     */
    private TextView uniquePostalCode;
    /**
     * Address block, made visible once an address is known, either from the stored profile or from
     * a successful lookup.
     */
    private LinearLayout address;
    /**
     * Spinner shown while a postal-code lookup runs and hidden again in both lookup callbacks.
     */
    private ProgressBar progressBar;
    /**
     * Positions 0, 1 and 2 map to male, female and other; any other position maps to an empty
     * gender.
     */
    private Spinner gender;
    /**
     * Static so setListener can store a callback before this activity exists. It outlives the
     * instance, so it is cleared after a successful update and on home navigation.
     */
    private static EditDialogCloseListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // Views must be bound before setViewTexts writes into them, and getExtras runs after
        // setListener calls, so an intent extra replaces any callback set earlier.
        configureView();
        getExtras();
        setViewTexts();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Define o listener chamado ao concluir a atualização.
     */
    public static void setListener(EditDialogCloseListener l) {
        // Only one callback is held; a later call replaces the earlier one.
        listener = l;
    }

    /**
     * Verifica se existe algum listener enviado como parâmetro.
     */
    private void getExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("listener")) {
            // The extra must be a Serializable object that implements EditDialogCloseListener, or
            // the cast throws ClassCastException.
            listener = (EditDialogCloseListener) extras.getSerializable("listener");
        }
    }

    /**
     * Solicitação para atualização de dados do ouvinte.
     */
    private void updateListener() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.dialog_loading);
        // The loading dialog cannot be cancelled by the user; only the two request callbacks
        // dismiss it.
        builder.setCancelable(false);
        final AlertDialog progressDialog = builder.show();
        ProgressBar pb = progressDialog.findViewById(R.id.progressBar);
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.primaryDark), PorterDuff.Mode.SRC_IN);
        TextView tv = progressDialog.findViewById(R.id.textview);
        tv.setText("Atualizando...");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty token is used when none is stored, and it is still passed to the service
        // builder.
        String token = preferences.getString("userToken", "");

        ListenerService listenerService = APIServiceBuilder
                .createProfileService(ListenerService.class, token);

        // The final body has the shape
        // {"data":{"type":"listeners","attributes":{...,"address":{...}}}}.
        JsonObject json = new JsonObject();
        json.addProperty("type", "listeners");
        JsonObject attributes = new JsonObject();
        attributes.addProperty("name", name.getText().toString());
        attributes.addProperty("email", email.getText().toString());
        // Masked input is reduced to digits, so "123.456.789-09" is sent as "12345678909".
        attributes.addProperty("cpf", cpf.getText().toString().replaceAll("[^\\d]", ""));
        // The rg key is added only when the selected station requires RG; otherwise the request
        // has no rg attribute at all.
        if (BaseApplication.emissoraSelecionada.forcesListenerRG) {
            attributes.addProperty("rg", rg.getText().toString());
        }
        attributes.addProperty("mobile-number", phone.getText().toString().replaceAll("[^\\d]", ""));
        attributes.addProperty("birthdate", birthday.getText().toString());
        // Gender is sent as the English codes male, female or other, while updateProfile stores
        // Portuguese labels for the same positions.
        switch (gender.getSelectedItemPosition()) {
            case 0:
                attributes.addProperty("gender", "male");
                break;
            case 1:
                attributes.addProperty("gender", "female");
                break;
            case 2:
                attributes.addProperty("gender", "other");
                break;
            default:
                attributes.addProperty("gender", "");
                break;
        }
        json.add("attributes", attributes);
        JsonObject addressJson = new JsonObject();
        // The postal code is sent as digits only, so "01310-100" becomes "01310100".
        addressJson.addProperty("postal-code", postalCode.getText().toString().replaceAll("[^\\d]", ""));
        addressJson.addProperty("state", state.getText().toString());
        addressJson.addProperty("city", city.getText().toString());
        addressJson.addProperty("neighborhood", neighborhood.getText().toString());
        addressJson.addProperty("street", street.getText().toString());
        addressJson.addProperty("number", number.getText().toString());
        addressJson.addProperty("complement", complement.getText().toString());
        // The address object is nested inside attributes rather than placed beside it.
        attributes.add("address", addressJson);
        JsonObject data = new JsonObject();
        data.add("data", json);
        listenerService.edit(data).enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    // The shared profile is updated before onSuccessUpdate runs, so the callback
                    // fired there already sees the new values.
                    updateProfile();
                    onSuccessUpdate();
                } else {
                    String message = "";
                    try {
                        // The error body is read as {"errors":[{"title":...}]} and the titles are
                        // joined with newlines, so errors titled "A" and "B" give "A\nB". Any
                        // parse failure gives the generic retry message. An empty errors array
                        // leaves the message empty.
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        JSONArray errors = jObjError.getJSONArray("errors");
                        for (int i = 0; i < errors.length(); i++) {
                            String error = errors.getJSONObject(i).getString("title");
                            if (i != 0) {
                                message += "\n";
                            }
                            message += error;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        message = "Tente novamente mais tarde.";
                    }
                    showErrorDialog(message);
                }
                // The loading dialog is dismissed in both branches, after the error dialog has
                // been shown when the request failed.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network or conversion failures get the same generic message as an unreadable
                // error body.
                t.printStackTrace();
                showErrorDialog("Tente novamente mais tarde.");
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Ação executada ao atualizar com sucesso.
     */
    private void onSuccessUpdate() {
        Toast.makeText(this, "Alteração realizada com sucesso!", Toast.LENGTH_SHORT).show();
        if (listener != null) {
            // The callback runs before finish, and the field is cleared afterwards so the static
            // reference does not notify again on a later update.
            listener.onDialogClosed();
        }
        listener = null;
        finish();
    }

    /**
     * Dialog com o resultado da solicitação da atualização.
     * @param message mensagem a ser exibida
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Erro na atualização");
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.show();
        // AlertDialog buttons exist only after show(), so the positive button is fetched and
        // recoloured after the dialog has been shown.
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setTextColor(ContextCompat.getColor(this, R.color.primaryDark));
    }

    /**
     * Atualiza os dados do ouvinte guardados na aplicação.
     */
    private void updateProfile() {
        // Values are stored exactly as typed, including CPF and phone masks, unlike the request
        // body, which strips them to digits.
        BaseApplication.listener.name = name.getText().toString();
        BaseApplication.listener.email = email.getText().toString();
        BaseApplication.listener.cpf = cpf.getText().toString();
        if (BaseApplication.emissoraSelecionada.forcesListenerRG) {
            BaseApplication.listener.rg = rg.getText().toString();
        }
        BaseApplication.listener.phone = phone.getText().toString();
        BaseApplication.listener.birthday = birthday.getText().toString();
        // These labels must match the strings that setViewTexts switches on, or the spinner will
        // not be restored on the next visit.
        switch (gender.getSelectedItemPosition()) {
            case 0:
                BaseApplication.listener.gender = "Masculino";
                break;
            case 1:
                BaseApplication.listener.gender = "Feminino";
                break;
            case 2:
                BaseApplication.listener.gender = "Outro";
                break;
            default:
                BaseApplication.listener.gender = "";
                break;
        }
        // The postal code is stored with its mask, so setViewTexts can show it formatted again.
        BaseApplication.listener.address.postalCode = postalCode.getText().toString();
        BaseApplication.listener.address.state = state.getText().toString();
        BaseApplication.listener.address.city = city.getText().toString();
        BaseApplication.listener.address.neighborhood = neighborhood.getText().toString();
        BaseApplication.listener.address.street = street.getText().toString();
        BaseApplication.listener.address.number = number.getText().toString();
        BaseApplication.listener.address.complement = complement.getText().toString();
    }

    /**
     * Adiciona os listeners da view
     */
    private void configureView() {
        name =  findViewById(R.id.editprofile_name);
        email =  findViewById(R.id.editprofile_email);
        cpf =  findViewById(R.id.editprofile_cpf);
        // Each mask watcher reformats the text as it changes; updateListener later strips the
        // formatting for CPF and postal code.
        cpf.addTextChangedListener(Utilities.createMask(cpf, "cpf"));
        rg =  findViewById(R.id.editprofile_rg);
        // The RG row is made visible only for stations that require RG; nothing here hides it.
        if (BaseApplication.emissoraSelecionada.forcesListenerRG) {
            findViewById(R.id.linearlayout_rg).setVisibility(View.VISIBLE);
        }
        phone =  findViewById(R.id.editprofile_phone);
        birthday =  findViewById(R.id.editprofile_birthday);
        birthday.addTextChangedListener(Utilities.createMask(birthday, "date"));
        gender =  findViewById(R.id.editprofile_gender);
        postalCode =  findViewById(R.id.editprofile_postalcode);
        postalCode.addTextChangedListener(Utilities.createMask(postalCode, "postalCode"));
        // The activity is captured so the anonymous click listener can reach the input method
        // service.
        final Context self = this;
        ((Button) findViewById(R.id.verify_postalcode_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) self.getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden so the filled address fields are not covered; the spinner
                // is shown before the search starts, and both lookup callbacks hide it.
                imm.hideSoftInputFromWindow(postalCode.getWindowToken(), 0);
                progressBar.setVisibility(View.VISIBLE);
                searchPostalCode();
            }
        });
        ((Button) findViewById(R.id.button_confirm_update)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateListener();
            }
        });
        // These views are bound after the click listeners are attached. This works because clicks
        // can only arrive after onCreate has returned.
        progressBar = (ProgressBar) findViewById(R.id.searching_postalcode);
        uniquePostalCode =  findViewById(R.id.uniquePostalCode);
        address =  findViewById(R.id.address);
        state = (EditText) findViewById(R.id.editprofile_state);
        city = (EditText) findViewById(R.id.editprofile_city);
        neighborhood = (EditText) findViewById(R.id.editprofile_neighborhood);
        street = (EditText) findViewById(R.id.editprofile_street);
        number = (EditText) findViewById(R.id.editprofile_number);
        complement = (EditText) findViewById(R.id.editprofile_complement);
    }

    /**
     * Pesquisa o CEP digitado para autocompletar o endereço.
     */
    private void searchPostalCode() {
        // A new client and Retrofit instance are built for every lookup, aimed at the ViaCEP
        // service.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl("http://viacep.com.br/")
                .addConverterFactory(GsonConverterFactory.create());
        //Adiciona interceptor que repassa a requisição com o mesmo método e corpo
        httpClient.addInterceptor(
            new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    final Request request = chain.request();
                    // The interceptor rebuilds the request with the same method and body, so the
                    // request is forwarded unchanged.
                    Request newRequest = request.newBuilder()
                            .method(request.method(), request.body())
                            .build();
                    return chain.proceed(newRequest);
                }
            }
        );
        OkHttpClient client = httpClient.build();
        // The callbacks update the views, so they run on the main thread (Retrofit does so by
        // itself only where it detects Dalvik).
        Retrofit retrofit = builder.client(client).callbackExecutor(this::runOnUiThread).build();
        PostalCodeService service = retrofit.create(PostalCodeService.class);
        // Only digits go into the path, so "01310-100" requests ws/01310100/json.
        Call<JsonObject> call = service.getAddress(postalCode.getText().toString().replaceAll("[^\\d]", ""));
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    // A non-2xx response has a null body, which throws here and is reported
                    // through the catch as an invalid postal code.
                    JSONObject responseBody = new JSONObject(response.body().toString());
                    // A result containing the "erro" key means the postal code was not found.
                    if (!responseBody.has("erro")) {
                        state.setText(responseBody.optString("uf"));
                        city.setText(responseBody.optString("localidade"));
                        // When there is no neighborhood, the field is cleared as well as hidden,
                        // because updateListener sends its text even when it is hidden.
                        if (!Utilities.isNullOrEmpty(responseBody.optString("bairro"))) {
                            neighborhood.setText(responseBody.optString("bairro"));
                            findViewById(R.id.textview_neighborhood).setVisibility(View.VISIBLE);
                            neighborhood.setVisibility(View.VISIBLE);
                            uniquePostalCode.setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.textview_neighborhood).setVisibility(View.GONE);
                            neighborhood.setVisibility(View.GONE);
                            neighborhood.setText("");
                            uniquePostalCode.setVisibility(View.VISIBLE);
                        }
                        // Street, number and complement are shown or hidden together, and cleared
                        // when the result has no street, so stale values from an earlier address
                        // are not submitted.
                        if (!Utilities.isNullOrEmpty(responseBody.optString("logradouro"))) {
                            street.setText(responseBody.optString("logradouro"));
                            findViewById(R.id.textview_street).setVisibility(View.VISIBLE);
                            street.setVisibility(View.VISIBLE);
                            findViewById(R.id.textview_number).setVisibility(View.VISIBLE);
                            number.setVisibility(View.VISIBLE);
                            findViewById(R.id.textview_complement).setVisibility(View.VISIBLE);
                            complement.setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.textview_street).setVisibility(View.GONE);
                            street.setVisibility(View.GONE);
                            street.setText("");
                            findViewById(R.id.textview_number).setVisibility(View.GONE);
                            number.setVisibility(View.GONE);
                            number.setText("");
                            findViewById(R.id.textview_complement).setVisibility(View.GONE);
                            complement.setVisibility(View.GONE);
                            complement.setText("");
                        }
                        // The address block is revealed only after a valid result, never for the
                        // error or exception paths.
                        address.setVisibility(View.VISIBLE);
                    } else {
                        invalidPostalCode();
                    }
                } catch (Exception e) {
                    invalidPostalCode();
                }
                // The spinner is hidden after every parsed outcome, whether the result was valid,
                // invalid or threw.
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Transport failures only show a toast; the address fields keep whatever they held
                // before.
                Toast.makeText(getBaseContext(), "Ocorreu um erro, por favor tente novamente", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Ação executada na verificação de CEP inválido.
     */
    private void invalidPostalCode() {
        Toast.makeText(EditProfileActivity.this, "CEP inválido", Toast.LENGTH_SHORT).show();
    }

    /**
     * Exibe as informações do ouvinte na view.
     */
    private void setViewTexts() {
        name.setText(BaseApplication.listener.name);
        email.setText(BaseApplication.listener.email);
        // An empty CPF leaves the field editable and recolours its label. A stored CPF is shown
        // locked, and focus from email skips to RG, phone or birthday, depending on which fields
        // remain editable.
        if (Utilities.isNullOrEmpty(BaseApplication.listener.cpf)) {
            TextView tv = (TextView) findViewById(R.id.textview_cpf);
            if (tv != null) {
                tv.setTextColor(Color.BLACK);
            }
        } else {
            cpf.setText(BaseApplication.listener.cpf);
            cpf.setEnabled(false);
            if (BaseApplication.emissoraSelecionada.forcesListenerRG) {
                email.setNextFocusDownId(rg.getId());
            } else if (Utilities.isNullOrEmpty(BaseApplication.listener.phone)) {
                email.setNextFocusDownId(phone.getId());
            } else {
                email.setNextFocusDownId(birthday.getId());
            }
        }
        if (BaseApplication.emissoraSelecionada.forcesListenerRG) {
            rg.setText(BaseApplication.listener.rg);
        }
        // Phone follows the same rule: a stored number is locked, and when RG is shown, focus from
        // RG jumps past phone to birthday.
        if (Utilities.isNullOrEmpty(BaseApplication.listener.phone)) {
            TextView tv = (TextView) findViewById(R.id.textview_phone);
            if (tv != null) {
                tv.setTextColor(Color.BLACK);
            }
        } else {
            phone.setText(BaseApplication.listener.phone);
            phone.setEnabled(false);
            if (BaseApplication.emissoraSelecionada.forcesListenerRG) {
                rg.setNextFocusDownId(birthday.getId());
            }
        }
        birthday.setText(BaseApplication.listener.birthday);
        // Only the three Portuguese labels written by updateProfile select a position; any other
        // value leaves the spinner at its default.
        switch (BaseApplication.listener.gender) {
            case "Masculino":
                gender.setSelection(0);
                break;
            case "Feminino":
                gender.setSelection(1);
                break;
            case "Outro":
                gender.setSelection(2);
                break;
            default:
                break;
        }
        // Address fields are filled only when a postal code is stored; otherwise the address block
        // stays as the layout defines it until a lookup succeeds.
        if (!Utilities.isNullOrEmpty(BaseApplication.listener.address.postalCode)) {
            postalCode.setText(BaseApplication.listener.address.postalCode);
            address.setVisibility(View.VISIBLE);
            state.setText(BaseApplication.listener.address.state);
            city.setText(BaseApplication.listener.address.city);
            // The missing-neighborhood case mirrors the lookup: the field is hidden and the
            // single-postal-code notice is shown.
            if (!Utilities.isNullOrEmpty(BaseApplication.listener.address.neighborhood)) {
                neighborhood.setText(BaseApplication.listener.address.neighborhood);
            } else {
                findViewById(R.id.textview_neighborhood).setVisibility(View.GONE);
                neighborhood.setVisibility(View.GONE);
                uniquePostalCode.setVisibility(View.VISIBLE);
            }
            // Without a street, the street, number and complement fields are hidden together,
            // matching how searchPostalCode treats a result without a street.
            if (!Utilities.isNullOrEmpty(BaseApplication.listener.address.street)) {
                street.setText(BaseApplication.listener.address.street);
                number.setText(BaseApplication.listener.address.number);
                complement.setText(BaseApplication.listener.address.complement);
            } else {
                findViewById(R.id.textview_street).setVisibility(View.GONE);
                street.setVisibility(View.GONE);
                findViewById(R.id.textview_number).setVisibility(View.GONE);
                number.setVisibility(View.GONE);
                findViewById(R.id.textview_complement).setVisibility(View.GONE);
                complement.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Verifica se o toque foi no botão home e fecha a tela.
     *
     * @param item item tocado
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving through home finishes the screen and drops the callback without calling it, so
        // the caller hears only about successful updates.
        if (item.getItemId() == android.R.id.home) {
            finish();
            listener = null;
        }
        return super.onOptionsItemSelected(item);
    }

}
