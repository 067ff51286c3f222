package ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/** AdMob rewarded ad that Home shows when a capture start skipped the Audience Network ad. */
public class InterstitialAdHelper extends FullScreenAd<RewardedAd> {

    /** Told when the shown ad is closed. */
    public interface AdClosedListener {
        void onAdClosed();
    }

    public InterstitialAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    void load() {
        RewardedAd.load(activity, adUnitId, new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd loaded) {
                        ad = loaded;
                    }
                });
    }

    @Override
    void present(RewardedAd loaded, FullScreenContentCallback callback) {
        loaded.setFullScreenContentCallback(callback);
        // The capture goes on when the ad closes, whether or not the reward was earned.
        loaded.show(activity, rewardItem -> {
        });
    }

    /** Shows the loaded ad; the caller checks isLoaded first. */
    public void show(AdClosedListener listener) {
        showThen(listener::onAdClosed);
    }
}
