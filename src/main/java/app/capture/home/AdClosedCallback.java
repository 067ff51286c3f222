/*
 * When the ad shown through the fragment's rewardedAd helper closes, passes the projection result
 * held by RewardCheckCallback to onCaptureGranted, so capture starts only after the ad.
 */
package app.capture.home;

import ads.InterstitialAdHelper;

class AdClosedCallback implements InterstitialAdHelper.AdClosedListener {

    final RewardCheckCallback rewardCheckCallback;

    AdClosedCallback(RewardCheckCallback rewardCheckCallback) {
        this.rewardCheckCallback = rewardCheckCallback;
    }

    @Override
    public void onAdClosed() {
        rewardCheckCallback.handler.homeFragment.onCaptureGranted(rewardCheckCallback.result);
    }
}
