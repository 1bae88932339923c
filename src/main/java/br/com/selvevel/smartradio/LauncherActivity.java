/*
 * Startup screen that downloads station info, caches each station's attributes in the default
 * shared preferences, then loads every station from that cache before going on. The chain runs
 * through asynchronous Retrofit callbacks: downloadInfo, then saveInfo, then getListenerInfo, then
 * either getSurvey or getPreroll, and finally finishLoadApp. The shared responses list links the
 * first steps and must hold one entry per station, in station order, before saveInfo reads it.
 * finishLoadApp opens the station list when there are several stations; with one station it opens
 * MainActivity, possibly after an interstitial load attempt.
 */
package br.com.selvevel.smartradio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import br.com.selvevel.smartradio.api.APIServiceBuilder;
import br.com.selvevel.smartradio.listener.ListenerService;

import com.google.android.gms.ads.AdListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.onesignal.OneSignal;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LauncherActivity extends Activity implements SurveyDialog.SurveyListener {

    /**
     * Holds the activity for use inside anonymous callbacks, where this is the callback; getSurvey
     * passes it to SurveyDialog as both context and listener.
     */
    LauncherActivity self;
    /**
     * Preference key for the epoch-millis time of the last stored item. One timestamp is shared by
     * all stations.
     */
    private final String LAST_SUCCESSFUL_REQUEST_DATE = "lastSuccessfulRequestDate";
    /**
     * Filled by downloadInfo's callback, then rebuilt so that index i matches listaDeEmissoras
     * index i. saveInfo reads it by position, so it must have at least as many entries as there
     * are stations.
     */
    private final List<JsonObject> responses = new ArrayList<>();
    /**
     * Counts preroll answers, successes and failures alike, across all stations;
     * finishAfterLastPreroll compares it with the station count.
     */
    private int prerollAnswers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        self = this;

        findViewById(R.id.fundo_launcher).setBackgroundResource(R.drawable.launcher);

        // With no network, no request is made and only the communication error dialog is shown, so
        // the start goes no further.
        if (Utilities.isNetworkAvailable(this)) {
            downloadInfo();
        } else {
            Utilities.mostrarAlertDialogErroComunicacao((this));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the Branch session with the current intent's data URI. Parameters reach
        // createDeeplink only when there is no error and they are non-null.
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null && referringParams != null) {
                    BaseApplication.createDeeplink(referringParams);
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets the next onStart read the newest link's data.
        this.setIntent(intent);
    }

    private void downloadInfo() {
        // The first station's token authenticates the info request for every station and is passed
        // with a trailing colon as the credential. An empty station list makes get(0) throw.
        final String accessToken = BaseApplication.listaDeEmissoras.get(0).accessToken;
        InfoService infoService = APIServiceBuilder.createService(InfoService.class, accessToken + ":");
        // The query flag is the text "true" or "false", depending on whether several stations
        // exist.
        infoService.getInfo(BaseApplication.multiplasEmissoras() ? "true" : "false").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Each element of "data" adds its "attributes" object, and checkPosition aligns
                // them to the stations before saveInfo. A missing body is handled like a failed
                // request.
                if (response != null && response.body() != null) {
                    JsonArray responseArray = response.body().getAsJsonArray("data");
                    for (JsonElement jsonElement : responseArray) {
                        JsonObject obj = jsonElement.getAsJsonObject().get("attributes").getAsJsonObject();
                        responses.add(obj);
                    }
                    checkPosition();
                    saveInfo();
                } else {
                    failRequest();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                failRequest();
            }

            // Reorders the server items to follow the station list, matched by slug. A station
            // with no matching item gets a null, so saveInfo falls back on its cached data.
            private void checkPosition() {
                List<JsonObject> emissorasOrdenadas = new ArrayList<>();
                for (Emissora emissora : BaseApplication.listaDeEmissoras) {
                    // A null slot is appended first and replaced by the first item with a matching
                    // slug. For example, stations [a, b] with items [b-item] give [null, b-item].
                    // Items matching no station are dropped.
                    emissorasOrdenadas.add(null);
                    for (JsonObject obj : responses) {
                        String slug = obj.get("slug").getAsString();
                        if (emissora.slug.equals(slug)) {
                            emissorasOrdenadas.set(emissorasOrdenadas.size() - 1, obj);
                            break;
                        }
                    }
                }
                responses.clear();
                responses.addAll(emissorasOrdenadas);
            }

            // Adds one null per station, so saveInfo tries the cache for each of them.
            private void failRequest() {
                for (int i = 0; i < BaseApplication.listaDeEmissoras.size(); i++) {
                    responses.add(null);
                }
                saveInfo();
            }
        });
    }

    /**
     * Walks the stations in order. A non-null item is stored as JSON text under the station id,
     * and then the station is loaded from the cache. Only when every station loads does the chain
     * go on to getListenerInfo.
     */
    public void saveInfo() {
        for (int i = 0; i < BaseApplication.listaDeEmissoras.size(); i++) {
            if (responses.get(i) != null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(BaseApplication.listaDeEmissoras.get(i).id, responses.get(i).toString());
                // Any single stored item refreshes the timestamp that loadStationAt checks for
                // every station.
                editor.putLong(LAST_SUCCESSFUL_REQUEST_DATE, System.currentTimeMillis());
                editor.commit();
            }
            // Runs even when the response is null, so a station can still load from the cache; a
            // station with no usable cache shows the server error and the start goes no further.
            if (!loadStationAt(i)) {
                return;
            }
        }
        getListenerInfo();
    }

    /**
     * Returns true after calling the station's load when a cached string exists and the shared
     * timestamp is under 7 days old. If the cache is empty or older, it shows the server error
     * dialog and returns false, and an old entry is also removed.
     */
    private boolean loadStationAt(int position) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String cachedResponse = sharedPreferences.getString(BaseApplication.listaDeEmissoras.get(position).id, "");
        if (!cachedResponse.isEmpty()) {
            // For example, a last save 6.9 days ago gives 6 after integer division, so the station
            // loads; 7.0 days gives 7, so the entry is dropped. With no timestamp stored, last is
            // 0 and the day count is huge.
            if (daysBetweenLastSucessfulRequest() < 7) {
                BaseApplication.listaDeEmissoras.get(position).load(this);
                return true;
            }
            sharedPreferences.edit().remove(BaseApplication.listaDeEmissoras.get(position).id).commit();
        }
        Utilities.mostrarAlertDialogErroNoServidor(this);
        return false;
    }

    private int daysBetweenLastSucessfulRequest() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        long last = sharedPreferences.getLong(LAST_SUCCESSFUL_REQUEST_DATE, 0);
        // A day is 86,400,000 ms, which fits in an int; partial days are truncated.
        return (int) ((System.currentTimeMillis() - last) / (1000 * 60 * 60 * 24));
    }

    /**
     * With several stations, ListActivity opens. With one, that station is selected, and
     * MainActivity opens at once when there is no interstitial id or a preroll image is set;
     * otherwise the ad load is tried first.
     */
    public void finishLoadApp() {
        if (BaseApplication.multiplasEmissoras()) {
            startActivity(ListActivity.class);
        } else {
            BaseApplication.emissoraSelecionada = BaseApplication.listaDeEmissoras.get(0);

            if (Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.admobInterstitial)
                    || !Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.prerollImage)) {
                startActivity(MainActivity.class);
                return;
            }

            // The listener is set before loadAd so neither outcome is missed. Both outcomes open
            // MainActivity, but only a loaded ad sets shouldShowInterstitial.
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            BaseApplication.emissoraSelecionada.mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    BaseApplication.emissoraSelecionada.shouldShowInterstitial = true;
                    startActivity(MainActivity.class);
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    startActivity(MainActivity.class);
                }
            });
            BaseApplication.emissoraSelecionada.mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Opens the target with CLEAR_TOP and no animation, then finishes the launcher so Back does
     * not return to it.
     */
    private void startActivity(Class classe) {
        Intent intent = new Intent(this, classe);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
        finish();
    }

    /**
     * Uses the stored userToken, or "" if there is none. A successful profile is passed on to
     * Utilities.getListenerInfo. Otherwise the token is cleared and the OneSignal listener-id tag
     * is removed.
     */
    private void getListenerInfo() {
        Activity activity = this;
        String userToken = PreferenceManager.getDefaultSharedPreferences(this).getString("userToken", "");
        ListenerService lService = APIServiceBuilder.createProfileService(ListenerService.class, userToken);
        lService.getInfo().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Random r = new Random();
                // Gives 0 or 1 with equal odds: 0 shows a survey, 1 goes to the prerolls. It
                // applies whether or not the profile request succeeded.
                int result = r.nextInt(2);
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject listenerJson = response.body();
                    Utilities.getListenerInfo(listenerJson.toString());
                } else {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    OneSignal.deleteTag("listener-id");
                    editor.putString("userToken", "");
                    editor.commit();
                }
                if (result == 0) {
                    getSurvey();
                } else {
                    getPreroll();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                OneSignal.deleteTag("listener-id");
                editor.putString("userToken", "");
                editor.commit();
                // A network failure skips the survey and goes straight to the prerolls.
                getPreroll();
            }
        });

    }

    /**
     * Selects the first station and shows the first survey in "data". Dismissing the dialog calls
     * onSurveyDismissed, which goes to finishLoadApp without fetching prerolls. Parse errors,
     * unsuccessful responses and failures all fall back to getPreroll.
     */
    private void getSurvey() {
        String listenerToken = PreferenceManager.getDefaultSharedPreferences(this).getString("userToken", "");
        BaseApplication.emissoraSelecionada = BaseApplication.listaDeEmissoras.get(0);

        SurveyService sService = APIServiceBuilder.createService(SurveyService.class);
        sService.getSurvey(listenerToken).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject surveyJson = response.body();
                    String surveyString = surveyJson.toString();
                    try {
                        Survey survey = new Survey();
                        JSONObject jsonSurvey = new JSONObject(surveyString);
                        JSONArray jsonData = jsonSurvey.getJSONArray("data");
                        JSONObject jsonDataObject = jsonData.getJSONObject(0);
                        survey.id = jsonDataObject.optInt("id");
                        JSONObject jsonAttributes = jsonDataObject.getJSONObject("attributes");
                        survey.title = jsonAttributes.optString("description");
                        JSONArray jsonSurveyOptions = jsonAttributes.optJSONArray("survey-options");
                        ArrayList<SurveyOption> surveyOptions = new ArrayList<>();
                        // If "survey-options" is absent, optJSONArray gives null and length()
                        // throws, which the catch turns into the preroll path.
                        for (int i = 0; i < jsonSurveyOptions.length(); i++) {
                            JSONObject object = jsonSurveyOptions.getJSONObject(i);
                            SurveyOption so = new SurveyOption();
                            so.id = object.optInt("id");
                            so.title = object.optString("description");
                            surveyOptions.add(so);
                        }
                        survey.surveyOptionsArray = surveyOptions;
                        new SurveyDialog(self, survey, self).show();
                    } catch (Exception ignored) {
                        onSurveyError();
                    }
                } else {
                    onSurveyError();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                onSurveyError();
            }

            private void onSurveyError() {
                getPreroll();
            }
        });
    }

    private void getPreroll() {
        // One request per station; the start goes on once, after the last station's answer.
        for (final Emissora station : BaseApplication.listaDeEmissoras) {
            String listenerToken = PreferenceManager.getDefaultSharedPreferences(this).getString("userToken", "");
            // Each station's own token authenticates its preroll request.
            MonetizationService mService = APIServiceBuilder.createService(MonetizationService.class, station.accessToken);
            mService.getMonetization("preroll", listenerToken).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        JsonObject prerollJson = response.body();
                        String prerollString = prerollJson.toString();
                        // Absent optional keys give "", 0 or false through the opt calls. A
                        // missing "data" or "attributes" throws, and onPrerollError then resets
                        // every field, including any that were already set.
                        try {
                            JSONObject jsonPreroll = new JSONObject(prerollString);
                            JSONObject jsonData = jsonPreroll.getJSONObject("data");
                            station.prerollId = jsonData.optString("id");
                            JSONObject jsonAttributes = jsonData.getJSONObject("attributes");
                            station.prerollImage = jsonAttributes.optString("image");
                            station.prerollAudio = jsonAttributes.optString("audio");
                            station.prerollUrl = jsonAttributes.optString("url");
                            station.prerollMinimumTime = jsonAttributes.optInt("minimum-exhibition-time", 0);
                            station.prerollCloseAutomatically = jsonAttributes.optBoolean("closes-automatically");
                        } catch (Exception ignored) {
                            onPrerollError();
                        }
                    } else {
                        onPrerollError();
                    }
                    // Counted on every outcome, so one failing station does not stall the start.
                    finishAfterLastPreroll();
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    onPrerollError();
                    finishAfterLastPreroll();
                }

                private void onPrerollError() {
                    station.prerollId = "";
                    station.prerollImage = "";
                    station.prerollAudio = "";
                    station.prerollUrl = "";
                    station.prerollMinimumTime = 0;
                    station.prerollCloseAutomatically = false;
                }
            });
        }
    }

    private void finishAfterLastPreroll() {
        // The pre-increment makes the last answer trigger finishLoadApp once. With 3 stations, the
        // third callback brings the count to 3, whatever the order of answers.
        if (++prerollAnswers == BaseApplication.listaDeEmissoras.size()) {
            finishLoadApp();
        }
    }

    @Override
    public void onSurveyDismissed() {
        finishLoadApp();
    }
}
