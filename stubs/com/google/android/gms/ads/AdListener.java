package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdListener: the banner events that the stand-in reports. */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
