package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Audience Network's banner AdView (the SDK is not served here). loadAd fills the
 * view with a blank full-width view of the banner height, on the main thread after the call as
 * a network load would.
 */
public class AdView extends FrameLayout implements Ad {

    private final String placementId;
    private final AdSize adSize;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public void loadAd() {
        handler.post(() -> {
            removeAllViews();
            addView(new View(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT,
                    (int) (adSize.height * getResources().getDisplayMetrics().density)));
            // The placement id is only logged: no request is made and no ad listener hears of the
            // load.
            Log.i("AdView", "blank banner loaded for " + placementId);
        });
    }

    @Override
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
