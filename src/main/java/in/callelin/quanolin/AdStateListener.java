/*
 * A billing-state callback bound to a MainActivity; onAdStateChanged passes one to
 * queryPremiumStatus, and neither callback changes any state.
 */
package in.callelin.quanolin;

import app.quanolin.BillingManager;

class AdStateListener implements BillingManager.BillingStateListener {
    final MainActivity mainActivity;

    AdStateListener(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void onStateChanged(BillingManager.PurchaseState purchase) {

    }

    @Override
    public void onTokenReceived(String message) {

    }
}
