package ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import in.callelin.quanolin.AppDelegate;

/**
 * Audience Network banner of the main screen. load puts the banner into the given container and
 * loads it for an unpaid user, and hides the container for a subscriber; calling load again (as
 * the "premium_state" broadcast does) applies the current purchase.
 */
public class BannerAd2 {

    private final AdView adView;

    public BannerAd2(Activity activity, String placementId) {
        adView = new AdView(activity, placementId, AdSize.BANNER_HEIGHT_50);
    }

    public void load(FrameLayout container) {
        if (place(container, adView)) adView.loadAd();
    }

    public void destroy() {
        adView.destroy();
    }

    /**
     * Empties the container; for an unpaid user moves the banner view into it and returns true
     * (the banner is to be loaded), for a subscriber hides it and returns false.
     */
    static boolean place(FrameLayout container, View banner) {
        if (banner.getParent() != null) ((ViewGroup) banner.getParent()).removeView(banner);
        container.removeAllViews();
        boolean premium = AppDelegate.getPurchase().isPurchased()
                && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis();
        container.setVisibility(premium ? View.GONE : View.VISIBLE);
        if (!premium) container.addView(banner);
        return !premium;
    }
}
