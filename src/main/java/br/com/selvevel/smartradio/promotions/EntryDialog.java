/*
 * Collects a listener's details for one promotion in a form dialog and posts them as a promotion
 * entry. Building the dialog also shows it, with the form prefilled from default shared
 * preferences. Pressing send writes the fields back to those same preferences before the request
 * body is read from them, so the preferences carry the data from the form to the JSON. A
 * non-cancellable progress dialog stays open during the request and is cancelled by whichever
 * response handler runs, which then shows a success or an error dialog.
 */
package br.com.selvevel.smartradio.promotions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.Utilities;
import br.com.selvevel.smartradio.api.APIServiceBuilder;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Extends the Builder rather than the dialog, so the constructor configures itself and then calls
 * show; mSelfDialog keeps the shown instance whose views are read.
 */
public class EntryDialog extends AlertDialog.Builder {

    /**
     * The dialog returned by show(); every form lookup goes through it, so it must be set before
     * any setUp or save method runs.
     */
    private AlertDialog mSelfDialog;
    /**
     * Progress dialog opened on send; both response handlers cancel it, so it must exist before
     * the request is enqueued.
     */
    private AlertDialog mSendingEntryDialog;
    /**
     * Preference keys shared by the prefill, the save step and the request builder, so each field
     * is written and read under the same key.
     */
    private final String NAME_KEY = "name";
    private final String EMAIL_KEY = "email";
    private final String PHONE_KEY =  "phone";
    private final String RG_KEY =  "rg";
    private final String GENDER_KEY =  "gender";
    private final String BIRTHDAY_KEY =  "birthday";
    private Promotion mPromotion;

    public EntryDialog(Context context, Promotion promotion) {

        super(context);

        // When the app serves several stations, a station-specific style is applied to the context
        // theme before the view is set, so the inflated form uses it.
        if(BaseApplication.multiplasEmissoras()){
            context.getTheme().applyStyle(Utilities.getResourceIdWithPrefixAndType(context, "style", "style"), true);
        }

        mPromotion = promotion;

        setTitle(promotion.getName());

        setView(R.layout.entry);

        // The send action sits on the negative button. Order matters: the form is saved first
        // because getEntryJsonObject reads only from preferences, then the progress dialog is
        // opened so that whichever callback runs has a dialog to cancel.
        setNegativeButton("ENVIAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveInputToSharedPreferences();
                showAlertDialogSendingEntry();
                APIServiceBuilder.createService(PromotionService.class)
                        .postPromotionEntry(getEntryJsonObject())
                        .enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                // Success goes straight to the confirmation; otherwise the error
                                // body is parsed as JSON, and if reading or parsing fails the
                                // empty object is passed on, which sends onFailureResponse down
                                // its exception path.
                                if(response.isSuccessful()){
                                    onSucessfulResponse();
                                }else{
                                    JSONObject responseJSON = new JSONObject();
                                    try{
                                        responseJSON = new JSONObject(response.errorBody().string());
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    onFailureResponse(responseJSON);
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                // Network or conversion failure: an empty object has no errors
                                // array, so onFailureResponse shows the toast and then an error
                                // dialog with an empty message.
                                onFailureResponse(new JSONObject());
                            }
                        });
            }
        });

        showWithUserInfo();

    }

    /**
     * Builds a JSON:API style document, data with type, attributes and
     * relationships.promotion.data holding type and id, entirely from saved preferences. The
     * stored birthday must have three slash-separated parts, and DD/MM/YYYY is reversed into
     * YYYY-MM-DD. The promotion id must parse as an integer, since it is sent here as a number.
     */
    private JsonObject getEntryJsonObject(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String birthday = prefs.getString(BIRTHDAY_KEY, "");
        String[] dateArray = birthday.split("/");
        String date = String.format("%s-%s-%s",dateArray[2],dateArray[1],dateArray[0]);
        JsonObject data = new JsonObject();
        data.addProperty("type","promotion-entries");
        JsonObject attributes = new JsonObject();
        // The value under the preference key id is sent as facebook-id; this class reads that key
        // but never writes it.
        attributes.addProperty("facebook-id",prefs.getString("id",""));
        attributes.addProperty(NAME_KEY,prefs.getString(NAME_KEY,""));
        // Preference key and payload name differ here: the value stored under phone is sent as
        // mobile-number.
        attributes.addProperty("mobile-number",prefs.getString(PHONE_KEY,""));
        attributes.addProperty(RG_KEY,prefs.getString(RG_KEY,""));
        attributes.addProperty(EMAIL_KEY,prefs.getString(EMAIL_KEY,""));
        attributes.addProperty("birthdate",date);
        attributes.addProperty(GENDER_KEY,prefs.getString(GENDER_KEY,""));
        attributes.addProperty("origin","App");
        JsonObject relationships = new JsonObject();
        JsonObject promotion = new JsonObject();
        JsonObject promotionData = new JsonObject();
        promotionData.addProperty("type","promotions");
        promotionData.addProperty("id", Integer.parseInt(mPromotion.getId()));
        promotion.add("data",promotionData);
        relationships.add("promotion",promotion);
        data.add("attributes",attributes);
        data.add("relationships", relationships);
        JsonObject sendJSON = new JsonObject();
        sendJSON.add("data",data);

        return sendJSON;
    }

    /**
     * Shows a loading dialog the user cannot dismiss while the request is pending; its views are
     * looked up only after show(), since they exist from then on.
     */
    private void showAlertDialogSendingEntry(){
        AlertDialog.Builder alertDialogBuilder = new  AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(R.layout.dialog_loading);
        alertDialogBuilder.setCancelable(false);
        mSendingEntryDialog = alertDialogBuilder.show();

        ProgressBar progressBar = (ProgressBar) mSendingEntryDialog.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getContext().getResources().getColor(R.color.primaryDark), PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) mSendingEntryDialog.findViewById(R.id.textview);
        textView.setText("Enviando...");
    }

    /**
     * Copies each form field into preferences under the shared keys. Gender is stored as m when
     * the spinner shows Masculino and as f for any other choice. commit writes synchronously, so
     * the values are in place when getEntryJsonObject reads them right after.
     */
    private void saveInputToSharedPreferences(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        SharedPreferences.Editor editor = prefs.edit();

        EditText editText = (EditText) mSelfDialog.findViewById(R.id.edittext_name);
        editor.putString(NAME_KEY, editText.getText().toString());

        editText = (EditText) mSelfDialog.findViewById(R.id.edittext_email);
        editor.putString(EMAIL_KEY, editText.getText().toString());

        editText = (EditText) mSelfDialog.findViewById(R.id.edittext_phone);
        editor.putString(PHONE_KEY, editText.getText().toString());

        editText = (EditText) mSelfDialog.findViewById(R.id.edittext_rg);
        editor.putString(RG_KEY, editText.getText().toString());

        editText = (EditText) mSelfDialog.findViewById(R.id.edittext_birthday);
        editor.putString(BIRTHDAY_KEY, editText.getText().toString());

        Spinner mSpinner = (Spinner) mSelfDialog.findViewById(R.id.spinner_gender);
        if (mSpinner.getSelectedItem().toString().equals("Masculino")) {
            editor.putString(GENDER_KEY, "m");
        } else {
            editor.putString(GENDER_KEY, "f");
        }

        editor.commit();
    }

    /**
     * Closes the progress dialog and confirms success; OK only dismisses. The button colour is set
     * after show(), because getButton returns the button only once the dialog has been created.
     */
    private void onSucessfulResponse(){
        mSendingEntryDialog.cancel();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle("Inscrição realizada com sucesso!");
        alertDialogBuilder.setPositiveButton("OK",null);
        AlertDialog alertDialog = alertDialogBuilder.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getContext().getResources().getColor(R.color.primaryDark));
    }

    /**
     * Joins the title of each item in the errors array with newlines, so two errors titled A and B
     * give A\nB. If errors is missing or an item lacks a title, the exception path shows a toast,
     * and the error dialog still follows with the titles gathered before that point, possibly
     * none.
     */
    private void onFailureResponse(JSONObject response){
        mSendingEntryDialog.cancel();

        String errorMessage = "";

        try{
            JSONArray jsonArrayErrors = response.getJSONArray("errors");
            for(int i = 0; i < jsonArrayErrors.length(); i++){
                JSONObject JSONError = jsonArrayErrors.getJSONObject(i);
                String error = JSONError.getString("title");
                if( i != 0 ) errorMessage += "\n";
                errorMessage += error;
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getContext(), "Erro na inscrição. Tente novamente mais tarde.", Toast.LENGTH_LONG).show();
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle("Erro na inscrição");
        alertDialogBuilder.setMessage(errorMessage);
        alertDialogBuilder.setPositiveButton("OK",null);
        AlertDialog alertDialog = alertDialogBuilder.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getContext().getResources().getColor(R.color.primaryDark));
    }

    /**
     * show() comes first because the form's views exist only once the dialog has been shown, and
     * each setUp method finds its view through mSelfDialog.
     */
    private void showWithUserInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());

        mSelfDialog = this.show();

        setUpEditTextName(prefs);
        setUpEditTextEmail(prefs);
        setUpEditTextPhone(prefs);
        setUpEditTextRG(prefs);
        setUpSpinnerGender(prefs);
        setUpEditTextBirthday(prefs);
    }

    private void setUpEditTextPhone(SharedPreferences prefs){
        EditText editText = (EditText) mSelfDialog.findViewById(R.id.edittext_phone);
        editText.setText(prefs.getString(PHONE_KEY, ""));
    }

    private void setUpEditTextEmail(SharedPreferences prefs){
        EditText editText = (EditText) mSelfDialog.findViewById(R.id.edittext_email);
        editText.setText(prefs.getString(EMAIL_KEY, ""));
    }

    /**
     * The name is prefilled and then disabled, so the name saved on send is whatever preferences
     * already held.
     */
    private void setUpEditTextName(SharedPreferences prefs) {
        EditText editText = (EditText) mSelfDialog.findViewById(R.id.edittext_name);
        editText.setText(prefs.getString(NAME_KEY, ""));
        mSelfDialog.findViewById(R.id.edittext_name).setEnabled(false);
    }

    private void setUpEditTextRG(SharedPreferences prefs){
        EditText editText = (EditText) mSelfDialog.findViewById(R.id.edittext_rg);
        editText.setText(prefs.getString(RG_KEY, ""));
    }

    /**
     * Selects index 0 only when the stored gender is exactly male; any other stored value,
     * including an empty one, selects index 1.
     */
    private void setUpSpinnerGender(SharedPreferences prefs) {
        if (prefs.getString(GENDER_KEY, "").equals("male")) {
            Spinner mSpinner = (Spinner) mSelfDialog.findViewById(R.id.spinner_gender);
            mSpinner.setSelection(0);
        } else {
            Spinner mSpinner = (Spinner) mSelfDialog.findViewById(R.id.spinner_gender);
            mSpinner.setSelection(1);
        }
    }

    /**
     * Prefilled, given a date mask through Utilities.createMask and disabled, so the birthday
     * saved on send is the one already stored.
     */
    private void setUpEditTextBirthday(SharedPreferences prefs){
        EditText editText = (EditText) mSelfDialog.findViewById(R.id.edittext_birthday);
        editText.setText(prefs.getString(BIRTHDAY_KEY, ""));
        editText.addTextChangedListener(Utilities.createMask(editText,"date"));
        editText.setEnabled(false);
    }
}
