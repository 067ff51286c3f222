/*
 * Receives the backend's answer to postPurchase on OkHttp's background thread. It updates the
 * activity's static verification flags and chooses a UI step for the activity's UI thread. A
 * confirmed purchase leads to UnlockRunnable. A rejected one leads to ConsumeErrorRunnable, an
 * HTTP error to PurchaseErrorRunnable and a network failure to ErrorDialogRunnable. The runnables
 * read leaf, source and token from this object.
 */
package in.callelin.quanolin;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class PurchaseCallback implements Callback {
    final Leaf_main leaf;
    final int source;
    final String token;

    PurchaseCallback(Leaf_main leaf, int source, String token){
        this.leaf = leaf;
        this.source = source;
        this.token = token;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Only a 2xx reply is parsed. A body that is not valid JSON clears isVerified and shows
        // nothing to the user.
        if (response.isSuccessful()) {
            try {
                JSONObject json = new JSONObject(response.body().string());
                // Any reply whose status is not "ok", including a missing status, counts as a
                // rejection. It still sets isVerified, because the server did answer.
                if (json.has("status") && json.optString("status").equals("ok")) {
                    leaf.isAdsRemoved = true;
                    leaf.isVerified = true;
                    leaf.runOnUiThread(new UnlockRunnable(this));
                } else {
                    leaf.isAdsRemoved = false;
                    leaf.isVerified = true;
                    leaf.runOnUiThread(new ConsumeErrorRunnable(this));
                    // Error
                }
            } catch (JSONException e) {
                leaf.isVerified = false;
                e.printStackTrace();
            }

        } else {
            leaf.isVerified = false;
            leaf.runOnUiThread(new PurchaseErrorRunnable(this));
        }
    }

    /**
     * Called when the request could not be completed, for example after a timeout or a certificate
     * pin mismatch.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        leaf.isVerified = false;
        leaf.runOnUiThread(new ErrorDialogRunnable(this));

    }
}
