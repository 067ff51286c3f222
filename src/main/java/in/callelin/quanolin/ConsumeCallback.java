/*
 * Logs the result of consuming a purchase token. The line it logs shows the response code next to
 * the activity's stored purchaseToken, not the outToken the billing library passes back.
 */
package in.callelin.quanolin;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

class ConsumeCallback implements ConsumeResponseListener {
    final ConsumeErrorRunnable runnable;

    ConsumeCallback(ConsumeErrorRunnable runnable){
        this.runnable = runnable;
    }


    @Override
    public void onConsumeResponse(BillingResult billingResult, String outToken) {
        // Nothing here reacts to the response code; the consume result is only written to the log.
        Log.d("IAB","Consumed : "+billingResult.getResponseCode() + " Token: "+runnable.callback.leaf.purchaseToken);

    }
}
