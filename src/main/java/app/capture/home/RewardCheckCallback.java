/*
 * Carries a granted projection result through BannerAd's decision: when it is false and the
 * fragment's rewarded helper has an ad loaded, capture waits for that ad to close through
 * AdClosedCallback; otherwise onCaptureGranted runs at once.
 */
package app.capture.home;

import androidx.activity.result.ActivityResult;

import ads.BannerAd;

class RewardCheckCallback implements BannerAd.AdDecisionListener {

    final CaptureResultHandler handler;
    final ActivityResult result;

    RewardCheckCallback(CaptureResultHandler handler, ActivityResult result) {
        this.handler = handler;
        this.result = result;
    }

    @Override
    public void onAdDecision(boolean isYes) {
        if (!isYes) {
            if (handler.homeFragment.rewardedAd.isLoaded()) {
                handler.homeFragment.rewardedAd.show(new AdClosedCallback(RewardCheckCallback.this));
            } else {
                handler.homeFragment.onCaptureGranted(result);
            }
        } else {
            handler.homeFragment.onCaptureGranted(result);
        }
    }
}
