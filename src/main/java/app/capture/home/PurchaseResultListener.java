/*
 * Handles the result of the premium-status query started by VerifyClickListener. Any state change
 * closes the progress dialog and reopens the same error dialog with the stored texts, so the user
 * can retry or cancel. A received token closes it and shows the activation dialog.
 */
package app.capture.home;

import android.app.Dialog;

import app.quanolin.BillingManager;

class PurchaseResultListener implements BillingManager.BillingStateListener {
    final VerifyClickListener listener;
    final Dialog progressDialog;

    PurchaseResultListener(VerifyClickListener listener, Dialog progressDialog) {
        this.listener = listener;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onStateChanged(BillingManager.PurchaseState purchaseState) {
        progressDialog.dismiss();
        listener.sheet.showErrorDialog(this.listener.title, this.listener.message, this.listener.buttonText);
    }

    @Override
    public void onTokenReceived(String productId) {
        progressDialog.dismiss();
        this.listener.sheet.showActivatedDialog();
    }
}
