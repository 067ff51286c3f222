package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdSize: the size in dp of a blank banner. */
public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
