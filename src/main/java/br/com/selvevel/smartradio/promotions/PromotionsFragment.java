/*
 * Loads the selected station's promotions from a remote service and lists them, running one of two
 * flows chosen by that station's promotionsBeta flag. In the beta flow, tapping a row opens a
 * detail screen carrying that promotion's fields. In the other flow, a Facebook login callback is
 * registered: a successful login calls fetchFacebookInfo, which stores profile fields in the
 * default shared preferences. onFacebookProfileFetch then either asks for more permissions or
 * opens an EntryDialog for the promotion at selectedPromotionIndex. onActivityResult must forward
 * to mCallbackManager for the login callbacks to fire, and mPromotionList is the state that ties
 * the rows to the promotions.
 */
package br.com.selvevel.smartradio.promotions;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.MainActivity;
import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.Utilities;
import br.com.selvevel.smartradio.api.APIServiceBuilder;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PromotionsFragment extends Fragment {

    private ListView mList;
    private TextView mTextViewStatus;
    /**
     * Stays null until the network response arrives; showPromotions treats null like an empty
     * list. The adapter is built from it in order, so row positions index it directly.
     */
    private List<Promotion> mPromotionList;

    /**
     * Created in registerFacebookCallback; onActivityResult hands activity results to it.
     */
    private CallbackManager mCallbackManager;
    /**
     * Set by showFetchingInfoDialog so that dismissFetchingInfoDialog can close the same dialog
     * when the Graph request completes.
     */
    private AlertDialog mFetchingInfoDialog;

    /**
     * Static, so it is shared by all instances; onFacebookProfileFetch reads it as an index into
     * mPromotionList.
     */
    static int selectedPromotionIndex;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes login results to the Facebook SDK so the callback registered in
        // registerFacebookCallback can react, with onSuccess leading to fetchFacebookInfo.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_promotions, container, false);

        mList = (ListView) view.findViewById(R.id.list);
        mTextViewStatus = (TextView) view.findViewById(R.id.textview);

        // This text stays until the request finishes, then becomes empty, a no-promotions message
        // or an error message.
        mTextViewStatus.setText("Carregando promoções...");

        Call<JsonObject> promotions;

        PromotionService promotionService = APIServiceBuilder.createService(PromotionService.class);

        if (BaseApplication.emissoraSelecionada.promotionsBeta) {
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tap is ignored unless Utilities.checkListenerLogin accepts the context.
                    if (!Utilities.checkListenerLogin(getContext()))
                        return;

                    Intent intent = new Intent(getContext(), PromotionDetailActivity.class);

                    // The position is used directly as a list index, which holds because
                    // showPromotions builds the adapter from mPromotionList in the same order.
                    intent.putExtra("id", mPromotionList.get(position).getId());
                    intent.putExtra("title", mPromotionList.get(position).getName());
                    intent.putExtra("coverImage", mPromotionList.get(position).getCoverImageUrl());
                    intent.putExtra("endDate", mPromotionList.get(position).getEndDate());
                    intent.putExtra("description", mPromotionList.get(position).getDescription());

                    startActivity(intent);
                }
            });

            promotions = promotionService.getPromotionsBeta();
        } else {
            registerFacebookCallback();

            promotions = promotionService.getPromotions();
        }

        // Retrofit on Android delivers these callbacks on the main thread, which is why they can
        // update views directly.
        promotions.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A missing body shows the no-promotions message and leaves mPromotionList
                // untouched.
                if (response != null && response.body() != null) {
                    // The "data" array is turned back into text and reparsed with org.json. Each
                    // element takes its id from the top level and its other fields from
                    // "attributes".
                    String data = response.body().getAsJsonArray("data").toString();

                    mPromotionList = new ArrayList<>();
                    try {
                        JSONArray dataJson = new JSONArray(data);
                        for (int i = 0; i < dataJson.length(); i++) {
                            JSONObject jsonObject = dataJson.getJSONObject(i);
                            Promotion promotion = new Promotion();
                            promotion.setId(jsonObject.optString("id"));

                            JSONObject attributes = jsonObject.optJSONObject("attributes");

                            // Elements without an attributes object are skipped, so the list can
                            // be shorter than the array. optString gives an empty string for
                            // missing keys.
                            if (attributes != null) {
                                promotion.setName(attributes.optString("name"));
                                promotion.setDescription(attributes.optString("description"));
                                promotion.setCoverImageUrl(attributes.optString("image-url"));
                                promotion.setEndDate(attributes.optString("end-date"));
                                mPromotionList.add(promotion);
                            }
                        }
                    } catch (JSONException e) {
                        // Promotions parsed before the exception are kept, and showPromotions
                        // still runs with that partial list.
                        e.printStackTrace();
                    }
                    showPromotions();
                } else {
                    mTextViewStatus.setText("Nenhuma promoção disponível no momento");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable error) {
                error.printStackTrace();
                mTextViewStatus.setText("Erro ao carregar promoções");
            }
        });

        return view;
    }

    private void showPromotions() {
        if (mPromotionList != null && mPromotionList.size() > 0) {
            // The adapter receives an array copy of the list and uses MainActivity.instance as its
            // context.
            PromotionsAdapter adapter = new PromotionsAdapter(MainActivity.instance, mPromotionList.toArray(new Promotion[mPromotionList.size()]));
            adapter.setPromotionsFragment(this);

            mList.setAdapter(adapter);

            mTextViewStatus.setText("");
        } else {
            mTextViewStatus.setText("Nenhuma promoção disponível no momento");
        }
    }

    private void registerFacebookCallback() {
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                fetchFacebookInfo();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(MainActivity.instance, "Erro ao conectar com Facebook", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void fetchFacebookInfo() {
        // Requests the profile of the current access token. Both outcomes of the callback close
        // the fetching dialog, either directly or through onFacebookProfileFetch.
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (object == null) {
                            Toast.makeText(MainActivity.instance, "Erro ao conectar com Facebook", Toast.LENGTH_SHORT).show();
                            // A missing profile object clears the current token and closes the
                            // dialog without opening an entry.
                            AccessToken.setCurrentAccessToken(null);
                            dismissFetchingInfoDialog();
                            return;
                        }

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putString("id", object.optString("id", ""));
                        editor.putString("name", object.optString("name", ""));

                        // An email is written only when it is non-empty, so a previously stored
                        // email survives a response that lacks one.
                        if (!Utilities.isNullOrEmpty(object.optString("email", "")))
                            editor.putString("email", object.optString("email", ""));

                        // An empty birthday stays empty, which onFacebookProfileFetch treats as
                        // needing more information.
                        editor.putString("birthday", dateToBrazilianFormat(object.optString("birthday", "")));
                        editor.putString("gender", object.optString("gender", ""));
                        // commit writes synchronously before onFacebookProfileFetch reads birthday
                        // back from the same preferences.
                        editor.commit();

                        onFacebookProfileFetch();
                    }
                });

        Bundle parameters = new Bundle();
        // These are the exact keys the callback reads from the returned object.
        parameters.putString("fields", "id,email,name,birthday,gender");
        request.setParameters(parameters);
        request.executeAsync();

        // The request is already queued, but its callback arrives later on the main thread, so
        // mFetchingInfoDialog is assigned before anything tries to dismiss it.
        showFetchingInfoDialog();
    }

    private void showFetchingInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(R.layout.dialog_loading);
        // The user cannot dismiss the dialog; only dismissFetchingInfoDialog closes it.
        builder.setCancelable(false);
        mFetchingInfoDialog = builder.show();

        ProgressBar progressBar = (ProgressBar) mFetchingInfoDialog.findViewById(R.id.progressBar);
        // SRC_IN tints the spinner with primaryDark while keeping its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(getActivity().getResources().getColor(R.color.primaryDark), PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) mFetchingInfoDialog.findViewById(R.id.textview);
        textView.setText("Importando dados do Facebook...");
    }

    // troca os dois primeiros campos: 09/30/1948 -> 30/09/1948
    private String dateToBrazilianFormat(String date) {
        // A missing birthday returns an empty string, which skips the split.
        if (date.isEmpty())
            return "";

        String[] dates = date.split("/");
        return String.format("%s/%s/%s", dates[1], dates[0], dates[2]);
    }

    void onFacebookProfileFetch() {
        dismissFetchingInfoDialog();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // An empty birthday shows a dialog that logs in again asking for user_birthday. A
        // successful login goes back through the registered callback to fetchFacebookInfo and ends
        // here again.
        if (preferences.getString("birthday", "").equals("")) {
            showNeedsMoreInfoDialog();
        } else {
            // Builds an array copy of the list and passes the promotion at selectedPromotionIndex
            // to EntryDialog.
            new EntryDialog(getActivity(), mPromotionList.toArray(new Promotion[mPromotionList.size()])[selectedPromotionIndex]);
        }
    }

    private void showNeedsMoreInfoDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Precisamos saber mais de você")
                .setMessage("Para que você se inscreva na promoção, precisamos de mais alguns dados do seu Facebook")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The login result returns through onActivityResult to mCallbackManager.
                        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email", "user_birthday"));
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .show();
    }

    private void dismissFetchingInfoDialog() {
        // Called from both outcomes of the Graph request.
        mFetchingInfoDialog.cancel();
    }
}
