package ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

/**
 * Audience Network banner of the main screen. load puts the banner into the given container and
 * loads it; calling load again (as the "premium_state" broadcast does) places it anew.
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
     * Moves the banner view into the container and shows the container. Returns whether the
     * banner is to be loaded.
     */
    static boolean place(FrameLayout container, View banner) {
        if (banner.getParent() != null) ((ViewGroup) banner.getParent()).removeView(banner);
        container.removeAllViews();
        container.addView(banner);
        container.setVisibility(View.VISIBLE);
        return true;
    }
}
