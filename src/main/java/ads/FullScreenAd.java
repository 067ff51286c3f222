package ads;

import android.app.Activity;

import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * An AdMob full-screen ad that starts loading when made and loads the next one once a shown ad
 * is closed, so isLoaded tells whether there is an ad to show.
 */
abstract class FullScreenAd<T> {

    final Activity activity;
    final String adUnitId;
    T ad;

    FullScreenAd(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        load();
    }

    /** Starts a load that sets ad when it is done. */
    abstract void load();

    abstract void present(T loaded, FullScreenContentCallback callback);

    public boolean isLoaded() {
        return ad != null;
    }

    /** Shows the loaded ad (the caller checks isLoaded first); onClosed runs once it is closed. */
    void showThen(Runnable onClosed) {
        T loaded = ad;
        ad = null;
        present(loaded, new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                load();
                onClosed.run();
            }
        });
    }
}
