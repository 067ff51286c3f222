/*
 * Once the interstitial chosen in the upgrade dialog closes, starts the capture flow for the mode
 * stored in UpgradeDialogCallback.
 */
package app.capture.home;

import ads.InterstitialAd2;

class AdFinishedCallback implements InterstitialAd2.InterstitialClosedListener {

    final UpgradeDialogCallback callback;

    AdFinishedCallback(UpgradeDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAdClosed() {
        callback.homeFragment.startCapture(callback.type);
    }
}
