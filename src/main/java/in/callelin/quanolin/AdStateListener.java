package in.callelin.quanolin;

import app.quanolin.BillingManager;

/**
 * Passed to queryPremiumStatus from onAdStateChanged. Both callbacks ignore their argument, so the
 * query has no effect here.
 */
class AdStateListener implements BillingManager.BillingStateListener {
    final MainActivity mainActivity;

    AdStateListener(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void onPurchaseLoaded(BillingManager.PurchaseState purchase) {

    }

    @Override
    public void onFailure(String message) {

    }
}
