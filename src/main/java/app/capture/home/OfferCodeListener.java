/*
 * Receives the token that ConfirmChangeListener requested for the current plan. With a null token
 * it closes both dialogs and shows a short failure toast. Otherwise it starts the plan change
 * through ShopSheet.purchaseWithCode, which takes over the open progress dialog.
 */
package app.capture.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import in.callelin.quanolin.R;

import app.quanolin.BillingManager;

class OfferCodeListener implements BillingManager.TokenCallback {
    final ConfirmChangeListener listener;
    final DialogInterface dialogInterface;
    final Dialog progressDialog;

    OfferCodeListener(ConfirmChangeListener listener, DialogInterface dialogInterface, Dialog progressDialog) {
        this.listener = listener;
        this.dialogInterface = dialogInterface;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onTokenLoaded(String purchaseToken) {
        if (purchaseToken == null) {
            dialogInterface.dismiss();
            progressDialog.dismiss();
            Toast.makeText(this.listener.sheet.getActivity(), this.listener.sheet.getString(R.string.unable_req), Toast.LENGTH_SHORT).show();
        } else {
            // The progress dialog stays open here, and purchaseWithCode's listener dismisses it on
            // either result.
            this.listener.sheet.purchaseWithCode(this.listener.targetPlan, purchaseToken, this.progressDialog);
        }
    }
}
