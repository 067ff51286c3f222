/*
 * Shows the shared purchase error dialog on the UI thread after the purchase request to the
 * backend could not be made at all (PurchaseCallback.onFailure). The dialog appears only for a
 * purchase the user just made (source 0). A failed startup restore (source 1) stays silent and
 * leaves the ad state as it was.
 */
package in.callelin.quanolin;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

class ErrorDialogRunnable implements Runnable{
    final PurchaseCallback callback;


    ErrorDialogRunnable(PurchaseCallback callback){
        this.callback = callback;
    }

    @Override
    public void run() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(callback.leaf, R.style.AlertStyle);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(callback.leaf.getResources().getString(R.string.error));
        alertDialog.setMessage(callback.leaf.getResources().getString(R.string.purchase_cant_work));
        alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Source 1 comes from the restore path in startBillingSetup, so failures during restore
        // produce no dialog.
        if(callback.source==0)
            alertDialog.show();
    }
}
