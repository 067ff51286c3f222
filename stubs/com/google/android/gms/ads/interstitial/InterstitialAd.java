/*
 * load never fails and ignores the ad unit and the request, and show never calls
 * onAdShowedFullScreenContent, which the SDK's ad does.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.BlankAdScreen;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd (the SDK is not served here). load hands a
 * blank ad to the callback on the main thread after the call; show puts it over the activity
 * and reports its close to the FullScreenContentCallback.
 */
public class InterstitialAd {

    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        BlankAdScreen.show(activity, () -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
