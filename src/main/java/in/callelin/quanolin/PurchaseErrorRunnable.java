/*
 * Shows the shared purchase error dialog on the UI thread when the backend replies with a non-2xx
 * status. As with ErrorDialogRunnable, only a purchase the user just made (source 0) gets the
 * dialog. A failed startup restore stays silent.
 */
package in.callelin.quanolin;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

class PurchaseErrorRunnable implements Runnable{
    final PurchaseCallback callback;

    PurchaseErrorRunnable(PurchaseCallback callback){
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
        // Source 1 comes from the restore path, so a server error during startup shows no dialog.
        if(callback.source==0)
            alertDialog.show();
    }
}
