package com.facebook.ads;

/** Stand-in for Audience Network's InterstitialAdListener: the events the stand-in reports. */
public interface InterstitialAdListener {
    void onInterstitialDismissed(Ad ad);
}
