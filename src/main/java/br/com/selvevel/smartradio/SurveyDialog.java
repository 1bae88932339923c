/*
 * Shows one Survey in a dialog with up to five radio answers. The constructor inflates the layout
 * and then fills the views: a header built from the selected station's name, the survey title and
 * one button per option. "Answer" builds a JSON:API survey-answers document that links the survey
 * id to the chosen option id. It posts that document with the stored user token, and dismisses the
 * dialog on any response or failure. "Not now" dismisses at once, and every dismissal goes through
 * the overridden dismiss, which notifies the listener.
 */
package br.com.selvevel.smartradio;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.selvevel.smartradio.api.APIServiceBuilder;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *
 * Caixa de diálogo para pesquisas
 *
 * Personalizada com o nome da emissora e 2 botões para cancelar e responder a pesquisa.
 *
 * Utiliza a API da Smart Radio para postar a resposta do usuário.
 *
 *
 */
public class SurveyDialog extends Dialog {

    public interface SurveyListener {
        void onSurveyDismissed();
    }

    SurveyListener mSurveyListener;
    /**
     * Kept only to read the default shared preferences for the user token in postAnswer.
     */
    Context mContext;
    Survey mSurvey;

    TextView mTextViewTop;
    TextView mTextViewTitle;
    RadioGroup mRadioGroupAnswer;
    RadioButton mRadioButtonAnswer1;
    RadioButton mRadioButtonAnswer2;
    RadioButton mRadioButtonAnswer3;
    RadioButton mRadioButtonAnswer4;
    RadioButton mRadioButtonAnswer5;
    Button mButtonAnswer;
    Button mButtonNotNow;

    public SurveyDialog(Context context, Survey survey, SurveyListener surveyListener) {

        // Uses a light, no-action-bar device theme in place of the default dialog theme.
        super(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar);

        // The layout must be set before configurarViews, or its findViewById calls return null.
        this.setContentView(R.layout.survey_dialog);

        mContext = context;
        mSurvey = survey;
        mSurveyListener = surveyListener;

        configurarViews();

    }

    private void configurarViews() {

        mTextViewTop = (TextView) findViewById(R.id.text_view_survey_top);
        // BaseApplication.emissoraSelecionada must already be set when the dialog is built;
        // reading name from null throws.
        mTextViewTop.setText("A " + BaseApplication.emissoraSelecionada.name + " quer saber...");

        mTextViewTitle = (TextView) findViewById(R.id.text_view_survey_title);
        mTextViewTitle.setText(mSurvey.title);

        mRadioGroupAnswer = (RadioGroup) findViewById(R.id.radio_group_answer);

        mRadioButtonAnswer1 = (RadioButton) findViewById(R.id.radio_button_answer_1);
        mRadioButtonAnswer2 = (RadioButton) findViewById(R.id.radio_button_answer_2);
        mRadioButtonAnswer3 = (RadioButton) findViewById(R.id.radio_button_answer_3);
        mRadioButtonAnswer4 = (RadioButton) findViewById(R.id.radio_button_answer_4);
        mRadioButtonAnswer5 = (RadioButton) findViewById(R.id.radio_button_answer_5);

        // The option count picks how many buttons get titles. With 3 options, for example, buttons
        // 1 to 3 get titles and buttons 4 and 5 are set GONE. A count outside 2 to 5 hits default,
        // so no title is set, no button is hidden, and all five keep their layout text.
        // getSelectedOptionId maps the checked button's child index to the option at the same
        // position, so the buttons must be the group's children in this order. Hidden buttons stay
        // children, so the indices still line up.
        switch (mSurvey.surveyOptionsArray.size()) {

            case 2:
                mRadioButtonAnswer1.setText(mSurvey.surveyOptionsArray.get(0).title);
                mRadioButtonAnswer2.setText(mSurvey.surveyOptionsArray.get(1).title);
                mRadioButtonAnswer3.setVisibility(View.GONE);
                mRadioButtonAnswer4.setVisibility(View.GONE);
                mRadioButtonAnswer5.setVisibility(View.GONE);
                break;

            case 3:
                mRadioButtonAnswer1.setText(mSurvey.surveyOptionsArray.get(0).title);
                mRadioButtonAnswer2.setText(mSurvey.surveyOptionsArray.get(1).title);
                mRadioButtonAnswer3.setText(mSurvey.surveyOptionsArray.get(2).title);
                mRadioButtonAnswer4.setVisibility(View.GONE);
                mRadioButtonAnswer5.setVisibility(View.GONE);
                break;

            case 4:
                mRadioButtonAnswer1.setText(mSurvey.surveyOptionsArray.get(0).title);
                mRadioButtonAnswer2.setText(mSurvey.surveyOptionsArray.get(1).title);
                mRadioButtonAnswer3.setText(mSurvey.surveyOptionsArray.get(2).title);
                mRadioButtonAnswer4.setText(mSurvey.surveyOptionsArray.get(3).title);
                mRadioButtonAnswer5.setVisibility(View.GONE);
                break;

            case 5:
                mRadioButtonAnswer1.setText(mSurvey.surveyOptionsArray.get(0).title);
                mRadioButtonAnswer2.setText(mSurvey.surveyOptionsArray.get(1).title);
                mRadioButtonAnswer3.setText(mSurvey.surveyOptionsArray.get(2).title);
                mRadioButtonAnswer4.setText(mSurvey.surveyOptionsArray.get(3).title);
                mRadioButtonAnswer5.setText(mSurvey.surveyOptionsArray.get(4).title);
                break;

            default:
                break;

        }

        mButtonAnswer = (Button) findViewById(R.id.button_answer_survey);
        mButtonAnswer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // No selection is required; with nothing checked, option id 0 is sent.
                postAnswer();
            }

        });

        mButtonNotNow = (Button) findViewById(R.id.button_not_now);
        mButtonNotNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SurveyDialog.this.dismiss();
            }

        });

    }

    public void postAnswer() {

        // For survey 7 and option 12 the body becomes data holding type "survey-answers" and
        // relationships. Under relationships, "survey" holds data with id 7 and type "surveys",
        // and "survey-option" holds data with id 12 and type "survey-options".
        JsonObject result = new JsonObject();
        result.addProperty("type", "survey-answers");

        JsonObject relationships = new JsonObject();

        JsonObject survey = new JsonObject();
        JsonObject surveyData = new JsonObject();
        surveyData.addProperty("id", mSurvey.id);
        surveyData.addProperty("type", "surveys");
        survey.add("data", surveyData);
        relationships.add("survey", survey);

        JsonObject selectedOption = new JsonObject();
        JsonObject surveyOptionData = new JsonObject();
        surveyOptionData.addProperty("id", getSelectedOptionId());
        surveyOptionData.addProperty("type", "survey-options");
        selectedOption.add("data", surveyOptionData);
        relationships.add("survey-option", selectedOption);

        result.add("relationships",  relationships);

        JsonObject data = new JsonObject();
        data.add("data", result);

        // The token is read under "userToken", with an empty string when it is absent.
        SurveyService surveyService = APIServiceBuilder.createProfileService(
                SurveyService.class,
                PreferenceManager.getDefaultSharedPreferences(mContext).getString("userToken", ""));

        // The call runs asynchronously. The HTTP status and the response body are ignored, so a
        // rejected answer closes the dialog just as an accepted one does.
        surveyService.postSurveyAnswer(data).enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                SurveyDialog.this.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                SurveyDialog.this.dismiss();
            }

        });

    }

    int getSelectedOptionId() {

        // get selected radio button
        int radioButtonId = mRadioGroupAnswer.getCheckedRadioButtonId();
        View radioButton = mRadioGroupAnswer.findViewById(radioButtonId);
        int selectedIndex = mRadioGroupAnswer.indexOfChild(radioButton);

        if (selectedIndex == -1) {
            return 0;
        }
        else {
            // For example, if the third button is checked, the index is 2 and the id of
            // surveyOptionsArray.get(2) is returned.
            return mSurvey.surveyOptionsArray.get(selectedIndex).id;
        }

    }

    /**
     * Every dismissal path notifies the listener once: an answer that returns after a back press
     * finds the dialog closed. The listener must not be null.
     */
    @Override
    public void dismiss() {
        if (isShowing()) {
            super.dismiss();
            mSurveyListener.onSurveyDismissed();
        }
    }

}
