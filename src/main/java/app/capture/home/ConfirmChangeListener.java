/*
 * Handles the confirm button of the plan-change dialog from ShopSheet.confirmChange. It closes
 * that dialog, shows a processing dialog and asks the sheet's BillingManager for the purchase
 * token of the current plan's SKU. OfferCodeListener receives the token and carries the target
 * plan on to ShopSheet.purchaseWithCode.
 */
package app.capture.home;

import android.app.Dialog;
import android.content.DialogInterface;

import in.callelin.quanolin.R;

import app.quanolin.BillingManager;
import app.quanolin.DialogUtils;

class ConfirmChangeListener implements DialogInterface.OnClickListener {
    final ShopSheet sheet;
    final BillingManager.SubscriptionPlan currentPlan;
    final BillingManager.SubscriptionPlan targetPlan;

    ConfirmChangeListener(ShopSheet sheet, BillingManager.SubscriptionPlan currentPlan, BillingManager.SubscriptionPlan targetPlan) {
        this.sheet = sheet;
        this.currentPlan = currentPlan;
        this.targetPlan = targetPlan;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The confirmation closes before the getActivity() check, so it closes even when the method returns
        // early.
        dialog.dismiss();

        if (this.sheet.getActivity() == null) {
            return;
        }

        final Dialog progressDialog = DialogUtils.getInstance().createLoadingDialog(this.sheet.getActivity(), this.sheet.getString(R.string.processing));
        progressDialog.show();
        // The progress dialog is handed on rather than closed here; OfferCodeListener or the
        // listener in purchaseWithCode dismisses it.
        this.sheet.billingManager.queryPurchaseToken(this.currentPlan.getSku(), new OfferCodeListener(this, dialog, progressDialog));
    }
}
