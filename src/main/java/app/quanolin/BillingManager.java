/*
 * Runs Google Play subscription billing for a monthly and a yearly plan and checks each completed
 * purchase with the app's server. A caller connects with startConnection, then calls loadProducts
 * to cache the ProductDetails that both launch methods need; launching before that reports ERROR.
 * Purchases arrive through the purchase-update listener or queryPremiumStatus and pass through
 * handlePurchase. handlePurchase posts token and SKU to the VERIFY endpoint, stores the server's
 * verdict via AppDelegate.setPurchase, broadcasts "premium_state" locally and acknowledges the
 * purchase. Results reach callers through runOnUiThread, and the listener field holds the
 * BillingStateListener given to the latest launch call.
 */
package app.quanolin;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import com.google.common.collect.ImmutableList;

import in.callelin.quanolin.AppDelegate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

    /**
     * ERROR stands for several different causes: a null or empty update list, a missing product or
     * offer, an unlisted response code or a non-2xx server reply. The state alone does not say
     * which step failed.
     */
    public enum PurchaseState {
        PENDING,
        NETWORK_ERROR,
        NOT_PURCHASED,
        CANCELLED,
        OWNED,
        UNSPECIFIED,
        ERROR
    }

    /**
     * Each sku is the product ID queried in loadProducts and matched against purchase product
     * lists.
     */
    public enum SubscriptionPlan {
        MONTH("quanolin.month"),
        YEAR("quanolin.year");

        private final String sku;

        SubscriptionPlan(String sku) { this.sku = sku; }

        public String getSku() { return sku; }
    }


    /**
     * onTokenReceived carries the product ID, not the purchase token, once the server grants
     * premium; every other outcome comes through onStateChanged.
     */
    public interface BillingStateListener {
        void onStateChanged(PurchaseState state);
        void onTokenReceived(String productId);
    }
    /**
     * Receives a purchase token, or null when none matches or the query fails.
     */
    public interface TokenCallback {
        void onTokenLoaded(String token);
    }
    /**
     * Can be called twice for one startConnection: first with the setup result, later with false
     * on a disconnect.
     */
    public interface FlagCallback {
        void onConnected(boolean success);
    }
    /**
     * true means acknowledged already or by this call; false means a null purchase or a non-zero
     * library code.
     */
    public interface BooleanCallback {
        void onAcknowledged(Boolean success);
    }
    /**
     * Receives the library's product list, or null when the query fails or returns nothing.
     */
    public interface ProductsCallback {
        void onProductsLoaded(List<ProductDetails> products);
    }

    private final Activity activity;
    private final ApiClient apiClient;
    private final com.android.billingclient.api.BillingClient billingClient;
    /**
     * Both are set only by loadProducts after a successful, non-empty query and stay null until
     * then.
     */
    private ProductDetails monthlyProduct;
    private ProductDetails yearlyProduct;
    /**
     * Replaced on every launch call, even one that fails, and read by purchaseListener, so updates
     * go to the most recent caller.
     */
    private BillingStateListener listener;


    /**
     * Registered on the billing client in the constructor, so it receives the outcome of every
     * flow started by either launch method.
     */
    private final PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {

        // The three ERROR helpers differ only by name; each reports the same ERROR state.
        private void notifyErrorResponse() {

            listener.onStateChanged(PurchaseState.ERROR);
        }
        private void notifyErrorEmpty() {

            listener.onStateChanged(PurchaseState.ERROR);
        }
        private void notifyCancelled() {

            listener.onStateChanged(PurchaseState.CANCELLED);
        }
        private void notifyOwned() {

            listener.onStateChanged(PurchaseState.OWNED);
        }
        private void notifyNotPurchased() {

            listener.onStateChanged(PurchaseState.NOT_PURCHASED);
        }

        private void notifyErrorUnknown() {

            listener.onStateChanged(PurchaseState.ERROR);
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            // With no listener the whole update is dropped, including the server check, the stored
            // state and the acknowledgement in handlePurchase.
            if (listener == null) return;

            // Code 0 is the success path; codes 1, 7 and 8 map to CANCELLED, OWNED and
            // NOT_PURCHASED, and any other code reports ERROR.
            if (billingResult.getResponseCode() == 0) {

                if (purchases == null) {

                    activity.runOnUiThread(() -> notifyErrorResponse());
                    return;
                }

                if (purchases.size() == 0) {

                    activity.runOnUiThread(() -> notifyErrorEmpty());
                    return;
                }

                // Each purchase is verified separately, so an update holding two purchases can
                // produce two outcomes for the listener.
                for (Purchase purchase : purchases) {

                    handlePurchase(purchase, listener);
                }
            }

            else if (billingResult.getResponseCode() == 1) {

                activity.runOnUiThread(() -> notifyCancelled());
            }

            else if (billingResult.getResponseCode() == 7) {

                activity.runOnUiThread(() -> notifyOwned());
            }

            else if (billingResult.getResponseCode() == 8) {

                activity.runOnUiThread(() -> notifyNotPurchased());
            }

            else {

                activity.runOnUiThread(() -> notifyErrorUnknown());
            }
        }
    };
    /**
     * Its own ApiClient uses the same activity, so server results come back on the same UI thread;
     * enablePendingPurchases lets the library deliver purchases still in the pending state.
     */
    public BillingManager(Activity activity) {

        this.activity = activity;
        apiClient = new ApiClient(activity);
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(activity).setListener(purchaseListener).enablePendingPurchases().build();
    }

    /**
     * Reports true only when setup finishes with code 0; a later disconnect reports false through
     * the same callback.
     */
    public void startConnection(FlagCallback callback) {

        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {

            private static void notifyConnectionFailed(FlagCallback callback) {

                callback.onConnected(false);
            }

            private static void notifyConnected(FlagCallback callback, BillingResult billingResult) {

                callback.onConnected(billingResult.getResponseCode() == 0);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (activity == null) return;
                // The result is posted to the UI thread before the callback sees it.
                activity.runOnUiThread(() -> notifyConnected(callback, billingResult));
            }

            @Override
            public void onBillingServiceDisconnected() {

                if (activity == null) return;
                activity.runOnUiThread(() -> notifyConnectionFailed(callback));
            }
        });
    }

    public boolean isReady() {

        return billingClient.isReady();
    }

    public void loadProducts(ProductsCallback callback) {

        // Both plans are requested as subscriptions in one query, so a single response fills both
        // cached fields.
        com.android.billingclient.api.QueryProductDetailsParams.Product monthProduct = com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder().setProductId(SubscriptionPlan.MONTH.getSku()).setProductType("subs").build();
        com.android.billingclient.api.QueryProductDetailsParams.Product yearProduct = com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder().setProductId(SubscriptionPlan.YEAR.getSku()).setProductType("subs").build();
        com.android.billingclient.api.QueryProductDetailsParams queryProductDetailsParams = com.android.billingclient.api.QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.of(monthProduct, yearProduct)).build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new com.android.billingclient.api.ProductDetailsResponseListener() {

            private static void notifyProductsLoaded(ProductsCallback callback, List<ProductDetails> productDetailsList) {

                callback.onProductsLoaded(productDetailsList);
            }

            private static void notifyProductsFailed(ProductsCallback callback) {

                callback.onProductsLoaded(null);
            }

            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetailsList) {

                // An empty list counts as failure even with code 0; a list with only one plan
                // still succeeds and leaves the other plan's field null.
                if (result.getResponseCode() == 0 && productDetailsList.size() != 0) {

                    activity.runOnUiThread(() -> notifyProductsLoaded(callback, productDetailsList));

                    for (ProductDetails details : productDetailsList) {

                        // Only IDs equal to a plan's sku are cached; any other returned product is
                        // ignored.
                        if (details.getProductId().equals(SubscriptionPlan.MONTH.getSku())) monthlyProduct = details;
                        else if (details.getProductId().equals(SubscriptionPlan.YEAR.getSku())) yearlyProduct = details;
                    }
                }

                else {

                    activity.runOnUiThread(() -> notifyProductsFailed(callback));
                }
            }
        });
    }

    public void endConnection() {

        // Does nothing unless the client is currently ready.
        if (billingClient != null && billingClient.isReady()) billingClient.endConnection();
    }

    /**
     * Returns the token of the first subscription purchase whose product list contains sku. An
     * empty purchase list, no matching purchase and a failed query all give null.
     */
    public void queryPurchaseToken(String sku, TokenCallback callback) {

        com.android.billingclient.api.QueryPurchasesParams params = com.android.billingclient.api.QueryPurchasesParams.newBuilder().setProductType("subs").build();

        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {

            private static void notifyTokenEmpty(TokenCallback callback) {

                callback.onTokenLoaded(null);
            }

            private static void notifyTokenLoaded(TokenCallback callback, Purchase purchase) {

                callback.onTokenLoaded(purchase.getPurchaseToken());
            }

            private static void notifyTokenError(TokenCallback callback) {

                callback.onTokenLoaded(null);
            }

            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {

                // Any non-zero code yields null as well, the same value as "no match".
                if (result.getResponseCode() == 0) {

                    if (purchases.size() == 0) {

                        activity.runOnUiThread(() -> notifyTokenEmpty(callback));
                        return;
                    }

                    for (Purchase purchase : purchases) {

                        List<String> list = purchase.getProducts();

                        for (String str : list) {

                            if (str.equals(sku)) {

                                activity.runOnUiThread(() -> notifyTokenLoaded(callback, purchase));
                                return;
                            }
                        }
                    }
                    // Reached when purchases exist but none lists sku.
                    activity.runOnUiThread(() -> notifyTokenEmpty(callback));
                }

                else {

                    activity.runOnUiThread(() -> notifyTokenError(callback));
                }
            }
        });
    }

    /**
     * Starts a fresh subscription with no old purchase replaced. A missing cached product or a
     * null offer list reports ERROR at once; otherwise the outcome arrives later through
     * purchaseListener.
     */
    public void launchSubscriptionFlow(SubscriptionPlan plan, BillingStateListener listener) {

        this.listener = listener;

        // Any plan other than MONTH uses the yearly product.
        ProductDetails product = plan.equals(SubscriptionPlan.MONTH) ? monthlyProduct : yearlyProduct;

        if (product == null) {

            activity.runOnUiThread(() -> notifyFlowProductNotFound(listener));
            return;
        }

        if (product.getSubscriptionOfferDetails() == null) {

            activity.runOnUiThread(() -> notifyFlowDetailsMissing(listener));
            return;
        }

        // Always launches the first offer the product lists.
        String offerToken = product.getSubscriptionOfferDetails().get(0).getOfferToken();

        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).setOfferToken(offerToken).build();
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(ImmutableList.of(productDetailsParams)).build();
        // The purchase outcome is not returned here; it arrives asynchronously in
        // purchaseListener.
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * Like launchSubscriptionFlow, but the new plan replaces the subscription identified by
     * oldToken, such as a token obtained from queryPurchaseToken.
     */
    public void launchPurchaseFlow(SubscriptionPlan plan, String oldToken, BillingStateListener listener) {

        this.listener = listener;
        ProductDetails product = plan.equals(SubscriptionPlan.MONTH) ? monthlyProduct : yearlyProduct;

        if (product == null) {

            activity.runOnUiThread(() -> notifyPurchaseProductNotFound(listener));
            return;
        }

        if (product.getSubscriptionOfferDetails() == null) {

            activity.runOnUiThread(() -> notifyPurchaseDetailsMissing(listener));
            return;
        }

        String offerToken = product.getSubscriptionOfferDetails().get(0).getOfferToken();

        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).setOfferToken(offerToken).build();
        // The old token and replacement mode 5 go to the library as given.
        BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(oldToken).setSubscriptionReplacementMode(5).build();
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSubscriptionUpdateParams(subscriptionUpdateParams).setProductDetailsParamsList(ImmutableList.of(productDetailsParams)).build();
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * The four helpers below each report ERROR; they differ only in which launch check failed.
     */
    private static void notifyFlowDetailsMissing(BillingStateListener listener) {

        listener.onStateChanged(PurchaseState.ERROR);
    }

    private static void notifyPurchaseProductNotFound(BillingStateListener listener) {

        listener.onStateChanged(PurchaseState.ERROR);
    }

    private static void notifyPurchaseDetailsMissing(BillingStateListener listener) {

        listener.onStateChanged(PurchaseState.ERROR);
    }

    private static void notifyFlowProductNotFound(BillingStateListener listener) {

        listener.onStateChanged(PurchaseState.ERROR);
    }

    /**
     * The parameter named activity is the listener; the outer Activity is reached as
     * BillingManager.this.activity. An empty purchase list clears the stored state and reports
     * NOT_PURCHASED. Otherwise every purchase goes through server verification, and a non-zero
     * code reports NETWORK_ERROR without touching stored state.
     */
    public void queryPremiumStatus(BillingStateListener activity) {

        com.android.billingclient.api.QueryPurchasesParams params = com.android.billingclient.api.QueryPurchasesParams.newBuilder().setProductType("subs").build();

        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {

            private static void notifyNotPurchased(BillingStateListener activity) {

                activity.onStateChanged(PurchaseState.NOT_PURCHASED);
            }

            private static void notifyNetworkError(BillingStateListener activity) {

                activity.onStateChanged(PurchaseState.NETWORK_ERROR);
            }

            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {

                if (result.getResponseCode() == 0) {

                    if (purchases.size() == 0) {

                        // The same not-premium value that handlePurchase stores when the server
                        // denies premium.
                        ProductInfo product = new ProductInfo(false, "", 0);
                        AppDelegate.setPurchase(BillingManager.this.activity, product);
                        // The intent carries no extras, so receivers get only the "premium_state"
                        // action and read the state elsewhere.
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(BillingManager.this.activity).sendBroadcast(new Intent("premium_state"));
                        BillingManager.this.activity.runOnUiThread(() -> notifyNotPurchased(activity));
                        return;
                    }

                    for (Purchase purchase : purchases) {

                        handlePurchase(purchase, activity);
                    }
                }

                else {

                    BillingManager.this.activity.runOnUiThread(() -> notifyNetworkError(activity));
                }
            }
        });
    }

    /**
     * Calls the library only for a non-null purchase that is not yet acknowledged; the other two
     * cases answer at once.
     */
    private void acknowledgePurchase(Purchase purchase, BooleanCallback callback) {

        if (purchase == null) {

            activity.runOnUiThread(() -> reportNotAcknowledged(callback));
            return;
        }

        if (purchase.isAcknowledged()) {

            activity.runOnUiThread(() -> reportAcknowledged(callback));
            return;
        }

        com.android.billingclient.api.AcknowledgePurchaseParams acknowledgeParams = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

        billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {

            private static void notifyAcknowledged(BooleanCallback callback, BillingResult billingResult) {

                callback.onAcknowledged(billingResult.getResponseCode() == 0);
            }

            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                // The result is true only for library code 0.
                activity.runOnUiThread(() -> notifyAcknowledged(callback, billingResult));
            }
        });
    }
    private static void reportNotAcknowledged(BooleanCallback callback) {

        callback.onAcknowledged(false);
    }
    private static void reportAcknowledged(BooleanCallback callback) {

        callback.onAcknowledged(true);
    }
    /**
     * Only purchase state 1 goes to the server. State 2 reports PENDING and any other state
     * UNSPECIFIED; neither is stored or acknowledged.
     */
    private void handlePurchase(Purchase purchase, BillingStateListener listener) {

        if (purchase.getPurchaseState() == 1) {

            List<String> productIds = purchase.getProducts();
            // A purchase listing the monthly sku is sent as monthly; any other, even one listing
            // neither plan, is sent as yearly. So products [quanolin.year] and [other.id] both
            // give quanolin.year.
            String productId = productIds.contains(SubscriptionPlan.MONTH.getSku()) ? SubscriptionPlan.MONTH.getSku() : SubscriptionPlan.YEAR.getSku();

            Map<String, String> params = new HashMap<>();
            params.put("token", purchase.getPurchaseToken());
            params.put("sku", productId);

            // ApiClient already calls these methods on the UI thread, so each runOnUiThread below
            // runs its action there as well.
            apiClient.postWithCallback(ApiClient.Endpoint.VERIFY, params, new ApiClient.ApiCallback() {

                private static void notifyNetworkError(BillingStateListener listener) {

                    listener.onStateChanged(PurchaseState.NETWORK_ERROR);
                }
                private static void notifyError(BillingStateListener listener) {

                    listener.onStateChanged(PurchaseState.ERROR);
                }
                private static void notifyTokenReceived(BillingStateListener listener, String productId) {

                    listener.onTokenReceived(productId);
                }
                private static void notifyNotPurchased(BillingStateListener listener) {

                    listener.onStateChanged(PurchaseState.NOT_PURCHASED);
                }

                private static void ignoreAcknowledgement(Boolean aBoolean) {}

                @Override
                public void onSuccess(String body) throws JSONException {

                    // A body that is not a JSON object throws here. ApiClient turns that into
                    // onError and so NETWORK_ERROR, before anything is stored or acknowledged.
                    JSONObject jsonObject = new JSONObject(body);
                    // optBoolean and optLong give false and 0 for a missing or unconvertible key,
                    // so a reply without isPremium counts as not premium.
                    boolean isPremium = jsonObject.optBoolean("isPremium");
                    long timestamp = jsonObject.optLong("timestamp");
                    ProductInfo product = isPremium ? new ProductInfo(true, productId, timestamp) : new ProductInfo(false, "", 0);
                    AppDelegate.setPurchase(activity, product);
                    // Sent whichever way the server decided, so listeners hear of denials as well
                    // as grants.
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("premium_state"));

                    // The server's isPremium flag decides whether the purchase counts as premium.
                    if (isPremium) {

                        activity.runOnUiThread(() -> notifyTokenReceived(listener, productId));
                    }

                    else {

                        activity.runOnUiThread(() -> notifyNotPurchased(listener));
                    }

                    // Runs after any parseable server reply, granted or not, and its result is
                    // dropped. Server errors skip it, so the purchase stays unacknowledged until
                    // it passes through here again.
                    acknowledgePurchase(purchase, aBoolean -> ignoreAcknowledgement(aBoolean));
                }

                @Override
                public void onError() {

                    // A transport failure or unparseable body reports NETWORK_ERROR.
                    activity.runOnUiThread(() -> notifyNetworkError(listener));
                }

                @Override
                public void onErrorBody(String error) {

                    // A non-2xx server reply reports ERROR without inspecting the body text.
                    activity.runOnUiThread(() -> notifyError(listener));
                }
            });
        }

        else if (purchase.getPurchaseState() == 2) {

            activity.runOnUiThread(() -> notifyPending(listener));
        }

        else {

            activity.runOnUiThread(() -> notifyUnspecified(listener));
        }
    }
    private static void notifyPending(BillingStateListener listener) {

        listener.onStateChanged(PurchaseState.PENDING);
    }

    private static void notifyUnspecified(BillingStateListener listener) {

        listener.onStateChanged(PurchaseState.UNSPECIFIED);
    }
}
