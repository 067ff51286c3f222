package ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/** AdMob interstitial shown in place of a purchase (the trim screen's saves). */
public class InterstitialAd extends FullScreenAd<com.google.android.gms.ads.interstitial.InterstitialAd> {

    /** Told when the shown ad is closed. */
    public interface AdClosedListener {
        void onAdClosed();
    }

    public InterstitialAd(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    void load() {
        com.google.android.gms.ads.interstitial.InterstitialAd.load(activity, adUnitId,
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd loaded) {
                        ad = loaded;
                    }
                });
    }

    @Override
    void present(com.google.android.gms.ads.interstitial.InterstitialAd loaded,
              FullScreenContentCallback callback) {
        loaded.setFullScreenContentCallback(callback);
        loaded.show(activity);
    }

    /** Shows the loaded ad; the caller checks isLoaded first. */
    public void show(AdClosedListener listener) {
        showThen(listener::onAdClosed);
    }
}
