/*
 * Applies a purchase confirmed by the backend on the UI thread. Source 0 (a new purchase) also
 * shows the thank-you dialog, and both source 0 and source 1 remove the ads.
 */
package in.callelin.quanolin;

class UnlockRunnable implements Runnable {
    final PurchaseCallback callback;

    UnlockRunnable(PurchaseCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
        switch (callback.source){
            case 0:
                callback.leaf.showThankYou();
                // falls through: ads are removed in both cases
            case 1:
                callback.leaf.removeAds();
                break;
        }

    }
}
