package ads;

import android.app.Activity;

/**
 * The AdMob interstitial under the name that the main screen, Home and the gallery use; its
 * listener is told onAdClosed.
 */
public class InterstitialAd2 extends InterstitialAd {

    public interface InterstitialClosedListener extends AdClosedListener {
    }

    public InterstitialAd2(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }
}
