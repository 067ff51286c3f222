package ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/** AdMob banner of the media sheet and the trim screen, placed by load as BannerAd2 places its own. */
public class AdLoader {

    private final AdView adView;

    public AdLoader(Activity activity, String adUnitId) {
        adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
    }

    public void load(FrameLayout container) {
        if (BannerAd2.place(container, adView)) adView.loadAd(new AdRequest.Builder().build());
    }
}
