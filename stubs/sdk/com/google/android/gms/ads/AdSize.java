// Stand-in for the Google Mobile Ads size, which can't be had here: nothing is drawn, so it holds nothing.
package com.google.android.gms.ads;

public class AdSize {

    public static final int FULL_WIDTH = -1;
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, -2);

    public AdSize(int width, int height) {
    }
}
