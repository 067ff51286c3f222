/*
 * Runs on the UI thread after the backend rejects a purchase. What happens depends on the source
 * stored in the PurchaseCallback. For a purchase the user just made (source 0), it shows an error
 * dialog. For a purchase restored at startup, it consumes that purchase token through the
 * activity's billing client instead, and ConsumeCallback logs the outcome. In both cases the ad
 * banner is made visible again.
 */
package in.callelin.quanolin;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.ConsumeParams;

class ConsumeErrorRunnable implements  Runnable {
    final PurchaseCallback callback;

    ConsumeErrorRunnable(PurchaseCallback callback){
        this.callback = callback;
    }


    @Override
    public void run() {
        // The dialog is built in every case but only shown for source 0.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(callback.leaf, R.style.AlertStyle);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(callback.leaf.getResources().getString(R.string.error));
        alertDialog.setMessage(callback.leaf.getResources().getString(R.string.purchase_cant_work));
        alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if(callback.source==0)alertDialog.show();
        else {

            // Consuming the in-app item releases ownership of it in the billing library, so a
            // later purchase of the same product becomes possible.
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(callback.token).build();
            callback.leaf.billingClient.consumeAsync(consumeParams, new ConsumeCallback(this));
        }
        // Hidden at startup in onCreate, the banner returns because the backend did not confirm
        // the purchase.
        callback.leaf.adView.setVisibility(View.VISIBLE);

    }
}
