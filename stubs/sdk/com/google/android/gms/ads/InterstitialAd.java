// Stand-in for the Google Mobile Ads interstitial, which can't be had here: a load reports loaded, show reports closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /** Nothing is shown, so the ad unit is not kept. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adListener != null) {
            new Handler(Looper.getMainLooper()).post(adListener::onAdLoaded);
        }
    }

    public void show() {
        if (adListener != null) {
            new Handler(Looper.getMainLooper()).post(adListener::onAdClosed);
        }
    }
}
