/*
 * Answers the upgrade dialog that HomeFragment opens for audio capture without a subscription.
 * Upgrading opens the shop sheet and starts no capture; watching an ad shows the interstitial,
 * whose close calls startCapture for the stored mode. With no ad loaded, the user only gets an
 * error toast.
 */
package app.capture.home;

import android.widget.Toast;

import in.callelin.quanolin.R;

import app.quanolin.DialogUtils;

class UpgradeDialogCallback implements DialogUtils.UpgradeListener {

    final HomeFragment homeFragment;
    final CaptureMode type;

    UpgradeDialogCallback(HomeFragment homeFragment, CaptureMode type) {
        this.homeFragment = homeFragment;
        this.type = type;
    }

    @Override
    public void onUpgrade() {
        final ShopSheet shopSheet = new ShopSheet();
        shopSheet.show(homeFragment.getChildFragmentManager(), "shop");
    }

    @Override
    public void onWatchAd() {
        if (homeFragment.interstitialAd.isLoaded()) {
            homeFragment.interstitialAd.show(new AdFinishedCallback(UpgradeDialogCallback.this));
        } else {
            Toast.makeText(homeFragment.getActivity(), homeFragment.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }
}
