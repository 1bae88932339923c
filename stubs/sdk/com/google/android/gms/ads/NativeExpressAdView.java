// Stand-in for the Google Mobile Ads native express view, which can't be had here: an empty view.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class NativeExpressAdView extends View {

    private VideoOptions videoOptions;
    private AdSize adSize;
    private String adUnitId;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setVideoOptions(VideoOptions videoOptions) {
        this.videoOptions = videoOptions;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest adRequest) {
        // No listener can be set on this view, so a load has nothing to report.
    }
}
