/*
 * Receives the outcome of the screen-capture consent request launched by
 * HomeFragment.startCapture. A granted result goes straight to onCaptureGranted or first through
 * BannerAd with a RewardCheckCallback that carries the result. A refused result closes the loading
 * dialog and shows a toast.
 */
package app.capture.home;

import android.app.Activity;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import in.callelin.quanolin.AppDelegate;
import in.callelin.quanolin.R;

class CaptureResultHandler implements ActivityResultCallback<ActivityResult> {

    final HomeFragment homeFragment;

    CaptureResultHandler(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        handleCaptureResult(result);
    }

    public void handleCaptureResult(ActivityResult result) {
        // A cancelled request or one without data falls to the else branch, so onCaptureGranted
        // only ever receives an accepted result to store in AppDelegate.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {

            // subscribers and audio-only capture skip the ad
            if ((AppDelegate.getPurchase().isPurchased()
                    && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis())) {
                homeFragment.onCaptureGranted(result);
            } else {
                if (homeFragment.pendingType == CaptureMode.AUDIO) {
                    homeFragment.onCaptureGranted(result);
                } else {
                    // BannerAd decides whether an ad step follows; RewardCheckCallback then grants
                    // capture directly or after the rewarded ad closes.
                    homeFragment.bannerAd.show(new RewardCheckCallback(CaptureResultHandler.this
                            , result));
                }
            }
        } else {
            if (homeFragment.progressDialog != null) {
                homeFragment.progressDialog.dismiss();
                // Clearing the field means neither broadcast receiver tries to dismiss this dialog
                // a second time.
                homeFragment.progressDialog = null;
            }

            Toast.makeText(homeFragment.getActivity(), R.string.please_grant, Toast.LENGTH_SHORT).show();
        }
    }
}
