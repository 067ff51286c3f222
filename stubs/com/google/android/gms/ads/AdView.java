package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' banner AdView (the SDK is not served here). loadAd fills the
 * view with a blank view of the ad size, on the main thread after the call as a network load
 * would, and reports onAdLoaded.
 */
public class AdView extends FrameLayout {

    /**
     * Defaults to BANNER, while Google Mobile Ads throws from loadAd if no ad size or ad unit id
     * was set.
     */
    private AdSize adSize = AdSize.BANNER;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            float density = getResources().getDisplayMetrics().density;
            removeAllViews();
            addView(new View(getContext()), new LayoutParams((int) (adSize.width * density),
                    (int) (adSize.height * density)));
            // The load always succeeds, and an unset ad unit id is logged as null.
            Log.i("AdView", "blank banner loaded for " + adUnitId);
            if (adListener != null) adListener.onAdLoaded();
        });
    }
}
