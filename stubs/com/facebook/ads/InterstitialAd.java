package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.BlankAdScreen;

/**
 * Stand-in for Audience Network's InterstitialAd (the SDK is not served here). loadAd makes a
 * blank ad ready on the main thread after the call; show puts it over the window and reports
 * its close to the listener given in the load config. One load serves one show.
 */
public class InterstitialAd implements Ad {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        // The placement id is ignored.
        this.context = context;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        // The load never fails and is not reported, whereas Audience Network calls onAdLoaded or
        // onError on the listener.
        handler.post(() -> loaded = true);
    }

    /** Returns false when no ad is loaded. */
    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        BlankAdScreen.show(context, () -> {
            if (listener != null) listener.onInterstitialDismissed(this);
        });
        return true;
    }

    @Override
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        loaded = false;
        listener = null;
    }

    public static class InterstitialAdLoadConfigBuilder {

        private InterstitialAdListener listener;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener);
        }
    }

    public static class InterstitialLoadAdConfig {

        final InterstitialAdListener listener;

        InterstitialLoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }
}
