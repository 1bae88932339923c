/*
 * Shows one promotion's details, received as intent extras, and lets a logged-in user enter it
 * with one tap. Tapping participate opens a non-cancellable progress dialog and posts a v3 entry
 * that carries only the promotion id and origin, authorised with the token stored under userToken.
 * Each result closes the progress dialog first. Success finishes the activity once OK is pressed,
 * an error whose first item has code 449 offers to open the profile editor, and any other failure
 * shows the joined error titles or a generic retry message.
 */
package br.com.selvevel.smartradio.promotions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.Utilities;
import br.com.selvevel.smartradio.api.APIServiceBuilder;
import br.com.selvevel.smartradio.listener.EditProfileActivity;

import com.google.gson.JsonObject;
import com.loopj.android.image.SmartImageView;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PromotionDetailActivity extends AppCompatActivity {

    /**
     * Filled from intent extras by getExtras; all stay null when the intent has no extras.
     */
    String promotionId;
    String promotionTitle;
    String promotionImage;
    String promotionEndDate;
    String promotionDescription;
    private AlertDialog mSendingEntryDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The station style is applied before setContentView so the inflated layout uses it.
        if(BaseApplication.multiplasEmissoras()){
            getTheme().applyStyle(Utilities.getResourceIdWithPrefixAndType(this, "style", "style"), true);
        }

        setContentView(R.layout.activity_promotion_details);
        // Extras must be read before configureView, which fills the layout from them.
        getExtras();
        configureView();
        configureActionBar();
    }

    private void configureView(){
        TextView textViewEndDate = (TextView) findViewById(R.id.end_date_text);
        // Appends the formatted date to the label text already in the layout rather than replacing
        // it.
        textViewEndDate.setText(textViewEndDate.getText() + formatDate(promotionEndDate));
        TextView textViewTitle = (TextView) findViewById(R.id.title_text);
        textViewTitle.setText(promotionTitle);
        TextView textViewDescription = (TextView) findViewById(R.id.description_text);
        // The description is HTML and is rendered through Html.fromHtml.
        textViewDescription.setText(Html.fromHtml(promotionDescription));
        SmartImageView smartImageView = (SmartImageView) findViewById(R.id.cover_image);
        smartImageView.setImageUrl(promotionImage);
        Button button = (Button) findViewById(R.id.participate_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog is opened before the post so every callback path has a
                // dialog to cancel.
                showAlertDialogSendingEntry();
                postPromotionEntry();
            }
        });
    }

    /**
     * Splits on any non-digit and reverses the first three pieces, so YYYY-MM-DD followed by any
     * time part becomes DD/MM/YYYY; the input needs at least three numeric pieces.
     */
    private String formatDate(String date){
        String[] dateArray = date.split("[^\\d]");
        return String.format("%s/%s/%s",dateArray[2],dateArray[1],dateArray[0]);
    }

    private void getExtras(){
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            promotionId = extras.getString("id");
            promotionTitle = extras.getString("title");
            promotionImage = extras.getString("coverImage");
            promotionEndDate = extras.getString("endDate");
            promotionDescription = extras.getString("description");
        }
    }

    private void configureActionBar(){
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Promoção");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // The action bar up arrow closes this screen.
        if(item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The body has no personal attributes, and the promotion id is sent as the string taken from
     * the extras.
     */
    private void postPromotionEntry(){

        JsonObject data = new JsonObject();
        data.addProperty("type","promotion-entries");
        JsonObject attrs = new JsonObject();
        attrs.addProperty("origin","App");
        data.add("attributes",attrs);

        JsonObject promotion = new JsonObject();
        JsonObject promotionData = new JsonObject();
        promotionData.addProperty("id",promotionId);
        promotionData.addProperty("type","promotions");
        promotion.add("data",promotionData);

        JsonObject relationships = new JsonObject();
        relationships.add("promotion",promotion);

        data.add("relationships",relationships);

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("data",data);

        // An absent token becomes the empty string and is still passed to the profile service.
        String token = PreferenceManager.getDefaultSharedPreferences(this).getString("userToken","");
        APIServiceBuilder.createProfileService(PromotionService.class, token)
                .postPromotionBetaEntry(jsonObject)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.isSuccessful()) {
                            onSuccessfulPost();
                        } else {
                            JSONObject responseJSON = new JSONObject();
                            try {
                                responseJSON = new JSONObject(response.errorBody().string());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The opt calls keep this check from throwing: a missing or empty
                            // errors array gives a null first error and falls through to
                            // onFailurePost.
                            JSONArray errors = responseJSON.optJSONArray("errors");
                            JSONObject firstError = errors != null ? errors.optJSONObject(0) : null;
                            // Code 449 on the first error leads to the incomplete-profile dialog,
                            // whose message is that error's title.
                            if (firstError != null && firstError.optString("code").equals("449")) {
                                String errorMessage = firstError.optString("title");
                                showDataNeeded(errorMessage);
                            } else {
                                onFailurePost(responseJSON);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Network or conversion failure: the empty object has no errors, so
                        // onFailurePost shows the generic retry message.
                        onFailurePost(new JSONObject());
                    }
                });
    }

    private void showAlertDialogSendingEntry(){
        AlertDialog.Builder alertDialogBuilder = new  AlertDialog.Builder(this);
        alertDialogBuilder.setView(R.layout.dialog_loading);
        alertDialogBuilder.setCancelable(false);
        mSendingEntryDialog = alertDialogBuilder.show();

        ProgressBar progressBar = (ProgressBar) mSendingEntryDialog.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.primaryDark), PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) mSendingEntryDialog.findViewById(R.id.textview);
        textView.setText("Enviando...");
    }

    /**
     * Only the OK button finishes the activity, through successfulClicked.
     */
    private void onSuccessfulPost(){
        mSendingEntryDialog.cancel();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Inscrição realizada com sucesso!");
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                successfulClicked();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primaryDark));
    }

    private void successfulClicked(){
        finish();
    }

    /**
     * Editar opens EditProfileActivity without finishing this activity, so the user comes back
     * here afterwards; Cancelar only dismisses. self holds the activity because inside the
     * listener this refers to the listener.
     */
    private void showDataNeeded(String error){
        mSendingEntryDialog.cancel();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Perfil Incompleto");
        alertDialogBuilder.setMessage(error);
        final Context self = this;
        alertDialogBuilder.setPositiveButton("Editar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(self, EditProfileActivity.class);
                startActivity(intent);
            }
        });
        alertDialogBuilder.setNegativeButton("Cancelar",null);
        AlertDialog alertDialog = alertDialogBuilder.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primaryDark));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primaryDark));
    }

    /**
     * The message is assigned only after the whole errors array has been read, so a missing array
     * or any missing title replaces it with the generic retry text; two titles A and B give A\nB.
     */
    private void onFailurePost(JSONObject response){
        mSendingEntryDialog.cancel();

        String errorMessage = "";

        try{
            StringBuilder messageBuilder = new StringBuilder();
            JSONArray jsonArrayErrors = response.getJSONArray("errors");
            for (int i = 0; i < jsonArrayErrors.length(); i++) {
                JSONObject JSONError = jsonArrayErrors.getJSONObject(i);
                String error = JSONError.getString("title");
                if (i != 0) messageBuilder.append("\n");
                messageBuilder.append(error);
            }

            errorMessage = messageBuilder.toString();
        }catch (Exception e){
            e.printStackTrace();
            errorMessage = "Tente novamente mais tarde";
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Erro na inscrição");
        alertDialogBuilder.setMessage(errorMessage);
        alertDialogBuilder.setPositiveButton("OK",null);
        AlertDialog alertDialog = alertDialogBuilder.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primaryDark));
    }
}
