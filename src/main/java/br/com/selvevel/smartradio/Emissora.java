package br.com.selvevel.smartradio;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One radio station: its settings (id, slug, token), the info cached by LauncherActivity.saveInfo
 * under its id, and the monetization state of this run.
 */
public class Emissora {

    public String id;
    public String accessToken;
    public String slug;

    public String name;
    public String slogan;
    public String urlAudio;
    public String urlVideo;
    public String urlMetadata;
    public boolean hasMetadata;
    public String urlNews;
    public String admobBanner;
    public String admobInterstitial;
    public InterstitialAd mInterstitialAd;
    public boolean shouldShowInterstitial = false;
    public String corBotaoPlayStop;
    public String contentsTabName;
    public boolean forcesListenerRG;
    public boolean promotionsBeta;

    public String telephone;
    public String website;
    public String songRequestEmail;
    public String songRequestUrl;
    public String contactEmail;

    public String facebookId;
    public String facebookUsername;
    public String whatsApp;
    public String snapchatUsername;
    public String twitterUsername;
    public String instagramUsername;
    public String youtubeUsername;
    public String googlePlusId;

    public String prerollId;
    public String prerollImage;
    public String prerollAudio;
    public String prerollUrl;
    public int prerollMinimumTime;
    public boolean prerollCloseAutomatically;
    public boolean prerollPlayed = false;
    public boolean prerollAppeared = false;
    public String prerollVideo;
    public boolean prerollVideoAppeared = false;

    public String bannerId;
    public String bannerImage;
    public String bannerUrl;

    public Emissora(String id, String slug, String accessToken) {
        this.id = id;
        this.slug = slug;
        this.accessToken = accessToken;
    }

    /**
     * Fills the station from the info cached under its id.
     */
    public void load(Context context) {
        String cached = PreferenceManager.getDefaultSharedPreferences(context).getString(id, "");
        JSONObject info;
        try {
            info = new JSONObject(cached);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        name = info.optString("name");
        slogan = info.optString("slogan");
        urlAudio = info.optString("audio-url");
        urlVideo = info.optString("video-url");
        prerollVideo = info.optString("video-preroll");
        urlMetadata = info.optString("metadata-url");
        hasMetadata = !urlMetadata.isEmpty();
        urlNews = info.optString("news-url");
        admobBanner = info.optString("admob-banner");
        admobInterstitial = info.optString("admob-interstitial");
        contentsTabName = info.optString("contents-tab-name");
        forcesListenerRG = info.optBoolean("forces-listener-rg");
        promotionsBeta = info.optBoolean("promotions-beta");

        telephone = info.optString("telephone");
        website = info.optString("website");
        songRequestEmail = info.optString("song-request-email");
        songRequestUrl = info.optString("song-request-url");
        contactEmail = info.optString("contact-email");

        facebookId = info.optString("facebook-id");
        facebookUsername = info.optString("facebook-username");
        whatsApp = info.optString("whatsapp");
        snapchatUsername = info.optString("snapchat-username");
        twitterUsername = info.optString("twitter-username");
        instagramUsername = info.optString("instagram-username");
        youtubeUsername = info.optString("youtube-username");
        googlePlusId = info.optString("googleplus-id");

        if (!admobInterstitial.isEmpty()) {
            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId(admobInterstitial);
        }
    }

    public boolean shouldPlayAudioPreroll() {
        return !Utilities.isNullOrEmpty(prerollAudio) && !prerollPlayed;
    }

    public boolean shouldShowImagePreroll() {
        return !Utilities.isNullOrEmpty(prerollImage) && !prerollAppeared;
    }

    public boolean shouldShowVideoPreroll() {
        return !Utilities.isNullOrEmpty(prerollVideo) && !prerollVideoAppeared;
    }
}
