/*
 * Handles the positive button of ShopSheet.showErrorDialog. It closes the dialog and, when billing
 * is ready and the activity exists, shows a verifying dialog and queries the premium status. It
 * keeps the dialog's title, message and button text so that PurchaseResultListener can reopen the
 * same dialog on failure.
 */
package app.capture.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import in.callelin.quanolin.R;

import app.quanolin.DialogUtils;

class VerifyClickListener implements DialogInterface.OnClickListener {
    final ShopSheet sheet;
    final String title;
    final String message;
    final String buttonText;

    VerifyClickListener(ShopSheet sheet, String title, String message, String buttonText) {
        this.sheet = sheet;
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();

        // A disconnected BillingManager is reported with a toast, and no reconnect is attempted.
        if (!this.sheet.billingManager.isReady()) {
            Toast.makeText(this.sheet.getActivity(), this.sheet.getString(R.string.unable_req), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.sheet.getActivity() == null) {
            return;
        }

        final Dialog progressDialog = DialogUtils.getInstance().createLoadingDialog(this.sheet.getActivity(), "Verifying...");
        progressDialog.show();

        this.sheet.billingManager.queryPremiumStatus(new PurchaseResultListener(this, progressDialog));
    }
}
