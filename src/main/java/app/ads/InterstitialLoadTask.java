/*
 * Runnable that captures a context, ad unit id, load request and callback when built. When run, it
 * builds an r00 from the context and ad unit id and passes it the request data and the callback.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.e80;
import com.google.android.gms.internal.ads.r00;

import adsdk.LoadRequest;

public final class InterstitialLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final LoadRequest request;
    public final AdRequestBase callback;

    public InterstitialLoadTask(Context context, String adUnitId, LoadRequest request, AdRequestBase callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String adUnitId = this.adUnitId;
        LoadRequest request = this.request;
        AdRequestBase callback = this.callback;

        try {
            new r00(context, adUnitId).f(request.getRequestData(), callback);
        } catch (IllegalStateException e) {
            e80.c(context).a(e, "InterstitialAd.load");
        }
    }
}
