// Stand-in for the Google Mobile Ads native express view, which can't be had here: an empty view.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class NativeExpressAdView extends View {

    public NativeExpressAdView(Context context) {
        super(context);
    }

    /** Nothing is drawn or loaded, so the options, ad unit and size are not kept. */
    public void setVideoOptions(VideoOptions videoOptions) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest adRequest) {
    }
}
