package ads;

import android.app.Activity;

import com.facebook.ads.InterstitialAd;

/**
 * Audience Network full-screen ad that Home shows before a capture starts (no container: despite
 * its name it is not a banner). show tells the listener true once a shown ad is closed, or false
 * at once when no ad was loaded.
 */
public class BannerAd {

    public interface AdDecisionListener {
        void onAdDecision(boolean isYes);
    }

    private final InterstitialAd ad;
    private AdDecisionListener pending;

    public BannerAd(Activity activity, String placementId) {
        ad = new InterstitialAd(activity, placementId);
        load();
    }

    private void load() {
        ad.loadAd(ad.buildLoadAdConfig().withAdListener(closed -> {
            AdDecisionListener listener = pending;
            pending = null;
            load();
            listener.onAdDecision(true);
        }).build());
    }

    public void show(AdDecisionListener listener) {
        pending = listener;
        if (!ad.show()) {
            pending = null;
            listener.onAdDecision(false);
        }
    }

    public void destroy() {
        ad.destroy();
    }
}
