/*
 * Drives the radio's on-air screen: it fills the views from the selected station's settings in
 * BaseApplication.emissoraSelecionada, and starts, stops or toggles MusicService by sending it
 * intents through Utilities.iniciarServico. The service reports back through a local broadcast,
 * which makes the fragment redraw the play/stop button and the now-playing metadata read from
 * Metadados. A banner slot is filled after an asynchronous MonetizationService request, preferring
 * the server's own image, then an AdMob unit, else hiding the slot. A pending interstitial ad is
 * shown before playback starts, and a stream stopped for the video resumes when the fragment
 * resumes.
 */
package br.com.selvevel.smartradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.selvevel.smartradio.api.APIServiceBuilder;
import br.com.selvevel.smartradio.posts.PostDetailActivity;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.JsonObject;
import com.loopj.android.image.SmartImageView;
import com.squareup.picasso.Picasso;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NoarFragment extends Fragment implements View.OnClickListener {

    /**
     * Event name sent to Flurry on each play/stop tap.
     */
    private static final String ANALYTICS_PLAY_STOP_BUTTON = "Botão Play Stop";

    View mView;

    LinearLayout mMasterLayout;

    Button mPlayStopButton;
    Button mVideoButton;

    SmartImageView mLogo;
   SmartImageView mFotoLocutor;

    TextView mLabelLocutor;
    TextView mLabelPrograma;
    TextView mLabelArtista;
    TextView mLabelMusica;

    AdView mAdView;

    BroadcastReceiver mReceiver;

    /**
     * Set when the video button is pressed while the radio is playing; onResume consumes it to
     * restart the radio once the user comes back from the video.
     */
    boolean shouldPlayAfterVideo = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_noar, container, false);
        configurarViews();

        registrarReceiverParaNotificacoesDoServico();

        // With an interstitial pending, playback waits for the ad: closing it or leaving the app
        // through it clears the flag, so the ad is not shown again, and then starts play.
        // Otherwise the radio is started here only when the service is Stopped, so any other state
        // is left alone.
        if (BaseApplication.emissoraSelecionada.shouldShowInterstitial) {
            BaseApplication.emissoraSelecionada.mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    BaseApplication.emissoraSelecionada.shouldShowInterstitial = false;
                    play();
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    BaseApplication.emissoraSelecionada.shouldShowInterstitial = false;
                    play();
                }
            });
            BaseApplication.emissoraSelecionada.mInterstitialAd.show();
        }
        else if (MusicService.getState() == MusicService.State.Stopped) {
            play();
        }

        // When the service is already playing, the button and metadata are drawn now instead of
        // waiting for the next broadcast.
        if (MusicService.getState() == MusicService.State.Playing) {
            atualizarUI();
        }

        return mView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.playstopbutton:
                FlurryAgent.logEvent(ANALYTICS_PLAY_STOP_BUTTON);
                // An active podcast player is stopped first so the podcast and the radio stream do
                // not play together. The toggle then lets the service decide the new state, and
                // the button is redrawn from MusicService.getState right away.
                if (PostDetailActivity.podcastIsActive()) {
                    PostDetailActivity.podcastPlayer.stop();
                }
                togglePlayback();
                atualizarBotaoPlayStop();
                break;
            case R.id.video_streaming:
                // Only a stream that was playing is remembered for resuming; the stream is stopped
                // in every case before the video starts.
                if (MusicService.getState() == MusicService.State.Playing) {
                    shouldPlayAfterVideo = true;
                }
                stop();
                Utilities.startVideoStreaming(getActivity());
                break;
        }
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // The flag is cleared before play, so a later resume does not restart the radio again;
        // play itself shows the connection notice when offline.
        if (shouldPlayAfterVideo) {
            shouldPlayAfterVideo = false;
            play();
        }
        super.onResume();
    }

    private void stop() {
        Intent monitorIntent = new Intent(MusicService.actionStop);
        Utilities.iniciarServico(getActivity(), monitorIntent);
    }

    private void configurarViews() {
        configurarFundo();
        configurarLogo();
        configurarBotoes();
        configurarMetadados();
        // getBanner only starts a network request; the banner slot is filled later, from its
        // callback.
        getBanner();
        // Must come after configurarMetadados, which assigns the photo and label fields this
        // clears.
        limparCampos();
    }

    /**
     * Picks the banner source in order: the station's own image, then an AdMob unit id, and hides
     * the container when neither is set. It reads the shared station fields, so after a failed
     * request any values stored earlier still decide the result.
     */
    private void configurarBanner() {
        // primeiro verificar se tem banner proprio
        if (!Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.bannerImage)) {
            carregarBanner();
        }
        else if (!Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.admobBanner)) {
            // não tem banner próprio. Verificar se tem AdMob
            carregarAdMobBanner();
        }
        else {
            // não tem nada de banner
            mView.findViewById(R.id.banner).setVisibility(View.GONE);
        }
    }

    private void getBanner() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // An empty string is sent as the token when none is stored.
        String userToken = sharedPreferences.getString("userToken", "");
        MonetizationService apiService = APIServiceBuilder.createService(MonetizationService.class);
        Call<JsonObject> bannerCall = apiService.getMonetization("banner", userToken);
        bannerCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String res = response.body().toString();
                    try {
                        // Expects {"data":{"id":…,"attributes":{"image":…,"url":…}}}. If data or
                        // attributes is missing, getJSONObject throws before any field is written,
                        // and the error is swallowed; optString gives an empty string for a
                        // missing id, image or url.
                        JSONObject jsonObject = new JSONObject(res).getJSONObject("data");
                        JSONObject attributes = jsonObject.getJSONObject("attributes");
                        BaseApplication.emissoraSelecionada.bannerId = jsonObject.optString("id");

                        BaseApplication.emissoraSelecionada.bannerImage = attributes.optString("image");
                        BaseApplication.emissoraSelecionada.bannerUrl = attributes.optString("url");
                    } catch (Exception ee) {

                    }
                }
                // Runs after success, a non-success status or a parse error alike, so the slot is
                // resolved once the request answers.
                configurarBanner();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) {
                configurarBanner();
            }
        });
    }

    private void carregarBanner() {
        final ImageView iv = new ImageView(getActivity());
        iv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // FIT_END keeps the image's aspect ratio and aligns it to the end of the container.
        iv.setScaleType(ImageView.ScaleType.FIT_END);

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing without a target URL or once the fragment is detached, since
                // openUrl needs a context.
                if (!Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.bannerUrl)) {
                    if (getActivity() != null) {
                        openUrl();
                    }
                }
            }
        });

        // The view joins the container only after Picasso has loaded the image, so a failed load
        // leaves the slot empty instead of showing a blank view.
        com.squareup.picasso.Callback picassoCallback = new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                ((LinearLayout) mView.findViewById(R.id.banner)).addView(iv);
            }

            @Override
            public void onError() {
            }
        };

        Picasso.with(getActivity()).load(BaseApplication.emissoraSelecionada.bannerImage).into(iv, picassoCallback);
    }

    /**
     * Reports the click with the banner id and user token, and opens the banner URL only when a
     * response arrives. Retrofit calls onResponse for any HTTP status, so an error status still
     * opens the page, while a network failure opens nothing.
     */
    private void openUrl() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String userToken = sharedPreferences.getString("userToken", "");

        MonetizationService apiService = APIServiceBuilder.createService(MonetizationService.class);
        Call<ResponseBody> clickCall = apiService.getMonetizationUrl(BaseApplication.emissoraSelecionada.bannerId, userToken);
        clickCall.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The screen may have been left before the click report returned.
                if (getActivity() != null)
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Utilities.getUriFromString(BaseApplication.emissoraSelecionada.bannerUrl)));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    private void carregarAdMobBanner() {
        mAdView = new AdView(getActivity());
        // SMART_BANNER spans the screen width and lets AdMob pick the height.
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(BaseApplication.emissoraSelecionada.admobBanner);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // onAdLoaded can fire again when the ad refreshes, and a view that already has a
                // parent cannot be added to another one, so it is detached first.
                if (mAdView.getParent() != null) {
                    ((ViewGroup)mAdView.getParent()).removeView(mAdView);
                }
                ((LinearLayout) mView.findViewById(R.id.banner)).addView(mAdView);
                super.onAdLoaded();
            }
        });

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mAdView.loadAd(adRequest);
    }

    /**
     * Without metadata the whole block is hidden; the label views are looked up either way, since
     * limparCampos and atualizarMetadados use them.
     */
    private void configurarMetadados() {
        if ( !BaseApplication.emissoraSelecionada.hasMetadata ) {
            mView.findViewById(R.id.metadados_layout).setVisibility(View.GONE);
        }
        mFotoLocutor = (SmartImageView) mView.findViewById(R.id.fotolocutor);

        mLabelLocutor = (TextView) mView.findViewById(R.id.label_locutor);
        // Selecting a label lets a marquee ellipsize, if the layout sets one, scroll long text;
        // the same holds for the three labels below.
        mLabelLocutor.setSelected(true);

        mLabelPrograma = (TextView) mView.findViewById(R.id.label_programa);
        mLabelPrograma.setSelected(true);

        mLabelArtista = (TextView) mView.findViewById(R.id.label_artista);
        mLabelArtista.setSelected(true);

        mLabelMusica = (TextView) mView.findViewById(R.id.label_musica);
        mLabelMusica.setSelected(true);
    }

    private void configurarLogo() {
        mLogo = (SmartImageView) mView.findViewById(R.id.logo);
        // The logo drawable is found through Utilities by the "logo" prefix.
        mLogo.setImageResource(Utilities.getResourceIdWithPrefixAndType(getActivity(), "logo", "drawable"));

        // Without metadata the metadata block is hidden, so the logo gets the basic size and
        // weight instead.
        if ( !BaseApplication.emissoraSelecionada.hasMetadata) {
            configurarDimensoesLogoBasico();
        }
    }

    private void configurarDimensoesLogoBasico() {
        configurarAlturaLogoBasico();
        configurarLarguraLogoBasico();
        configurarPesoLogoBasico();
    }

    private void configurarAlturaLogoBasico() {
        android.view.ViewGroup.LayoutParams params = mLogo.getLayoutParams();
        params.height = (int) getResources().getDimension(R.dimen.logo_height_basico);
    }

    private void configurarLarguraLogoBasico() {
        android.view.ViewGroup.LayoutParams params = mLogo.getLayoutParams();
        params.width = (int) getResources().getDimension(R.dimen.logo_width_basico);
    }

    private void configurarPesoLogoBasico() {
        // The logo's RelativeLayout parent gets height 0 and a weight equal to the logo weight
        // plus the metadata block's weight, so it takes over the space the hidden block would use;
        // weights 3 and 2 would give it 5.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, getResources().getInteger(R.integer.logo_weight)+getResources().getInteger(R.integer.metadados_layout_weight));
        RelativeLayout parent = (RelativeLayout) mLogo.getParent();
        parent.setLayoutParams(params);
    }

    private void configurarFundo() {
        mMasterLayout = (LinearLayout) mView.findViewById(R.id.masterLayout);
        // The background drawable is found through Utilities by the "fundo" prefix.
        mMasterLayout.setBackgroundResource(Utilities.getResourceIdWithPrefixAndType(getActivity(), "fundo", "drawable"));
    }

    private void configurarBotoes() {

        mVideoButton = (Button) mView.findViewById(R.id.video_streaming);
        mVideoButton.setOnClickListener(this);

        mPlayStopButton = (Button) mView.findViewById(R.id.playstopbutton);
        mPlayStopButton.setOnClickListener(this);

        // Sets the button icon from the current service state before any broadcast arrives.
        atualizarBotaoPlayStop();
    }

    /**
     * Blanks the speaker photo and all four labels; it relies on the fields assigned in
     * configurarMetadados.
     */
    public void limparCampos() {
        mFotoLocutor.setImageBitmap(null);
        mLabelLocutor.setText("");
        mLabelPrograma.setText("");
        mLabelArtista.setText("");
        mLabelMusica.setText("");
    }

    /**
     * The labels are cleared first, so no stale metadata stays beside the notice written into the
     * song and artist labels.
     */
    private void mostrarAvisoConexaoRequerida() {
        limparCampos();
        mLabelMusica.setText(R.string.verifique_conexao_internet);
        mLabelArtista.setText(R.string.erro_rede);
    }

    private void play() {
        // Starts the service only when attached and online; a detached fragment also takes the
        // notice path.
        if (getActivity() != null && Utilities.isNetworkAvailable(getActivity())) {
            Intent monitorIntent = new Intent(MusicService.actionPlay);
            Utilities.iniciarServico(getActivity(), monitorIntent);
        }
        else {
            mostrarAvisoConexaoRequerida();
        }
    }

    private void atualizarUI() {
        // The button and metadata are redrawn only while the fragment has a view.
        if (this.getView() != null) {
            atualizarBotaoPlayStop();
            atualizarMetadados();
        }

        // The video button is shown once the station has a video URL; nothing here hides it again.
        if ( !Utilities.isNullOrEmpty(BaseApplication.emissoraSelecionada.urlVideo) ) {
            mostrarBotaoVideo();
        }
    }

    private void mostrarBotaoVideo() {
        mVideoButton.setVisibility(View.VISIBLE);
    }

    private void atualizarBotaoPlayStop() {
        // A station without a color falls back to "branco". The drawable name is the state prefix
        // plus that color, so a playing stream uses "pause_branco" and any other state
        // "play_branco".
        if (BaseApplication.emissoraSelecionada.corBotaoPlayStop == null )
            BaseApplication.emissoraSelecionada.corBotaoPlayStop = "branco";

        if (MusicService.getState() == MusicService.State.Playing) {
            mPlayStopButton.setBackgroundResource(getActivity().getResources().getIdentifier("pause_"+BaseApplication.emissoraSelecionada.corBotaoPlayStop,"drawable",getActivity().getPackageName()));
        } else {
            mPlayStopButton.setBackgroundResource(getActivity().getResources().getIdentifier("play_"+BaseApplication.emissoraSelecionada.corBotaoPlayStop,"drawable",getActivity().getPackageName()));
        }
    }

    protected void atualizarMetadados() {
        mFotoLocutor.setImageUrl(Metadados.urlFoto);
        mLabelLocutor.setText(Metadados.locutor);
        mLabelPrograma.setText(Metadados.programa);

        // The next program replaces artist and song only when both are empty: artista "", musica
        // "" and proximoPrograma "Jornal" show "Próximo Programa" over "Jornal". If either one has
        // text, the track is shown.
        if (Metadados.proximoPrograma.length() > 0 && musicaEArtistaVazios()) {
            mLabelArtista.setText("Próximo Programa");
            mLabelMusica.setText(Metadados.proximoPrograma);
        }
        else {
            mLabelArtista.setText(Metadados.artista);
            mLabelMusica.setText(Metadados.musica);
        }

        // Album art, when given, takes the logo's place; otherwise the station logo is put back,
        // undoing an earlier album image.
        if (Metadados.urlAlbum.length() > 0) {
            mLogo.setImageUrl(Metadados.urlAlbum);
        } else {
            mLogo.setImageResource(Utilities.getResourceIdWithPrefixAndType(getActivity(), "logo", "drawable"));
        }
    }

    private Boolean musicaEArtistaVazios() {
        // Both lengths must be zero; a string of spaces counts as not empty.
        return ((Metadados.artista.length() <= 0) && (Metadados.musica.length() <= 0));
    }

    private void registrarReceiverParaNotificacoesDoServico() {
        // The receiver is registered on each view creation and unregistered in onDestroyView.
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction(MusicService.actionAtualizarUI);

        bManager.registerReceiver(mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only this action; the check repeats it.
                if (intent.getAction().equals(MusicService.actionAtualizarUI)) {
                    atualizarUI();
                }
            }
        }, filter);
    }

    private void togglePlayback() {
        Intent monitorIntent = new Intent(MusicService.actionTogglePlayback);
        Utilities.iniciarServico(getActivity(), monitorIntent);
    }
}
