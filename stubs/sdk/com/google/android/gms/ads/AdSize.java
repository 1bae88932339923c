// Stand-in for the Google Mobile Ads size, which can't be had here: it holds the height in dp that
// the banner stand-in takes.
package com.google.android.gms.ads;

public class AdSize {

    public static final int FULL_WIDTH = -1;
    /** A smart banner on a phone is 50dp high. */
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, 50);

    final int height;

    public AdSize(int width, int height) {
        this.height = height;
    }
}
