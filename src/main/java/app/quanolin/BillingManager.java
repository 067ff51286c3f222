package app.quanolin;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;

import g8.u_2;

import in.callelin.quanolin.AppDelegate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import k1.b_2;
import k1.f_2;
import k1.g_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the billing client for two subscription plans. Owned purchases are checked with the VERIFY
 * endpoint, and states are reported to listeners on the UI thread.
 */
public class BillingManager {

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
     * These sku strings are queried in loadProducts and matched again in queryPurchaseToken and
     * handlePurchase.
     */
    public enum SubscriptionPlan {
        MONTH("quanolin.month"),
        YEAR("quanolin.year");

        private final String sku;

        SubscriptionPlan(String sku) { this.sku = sku; }

        public String getSku() { return sku; }
    }


    public interface BillingStateListener {
        void onStateChanged(PurchaseState state);
        void onTokenReceived(String productId);
    }
    public interface TokenCallback {
        void onTokenLoaded(String token);
    }
    public interface FlagCallback {
        void onConnected(boolean success);
    }
    public interface BooleanCallback {
        void onAcknowledged(Boolean success);
    }
    public interface ProductsCallback {
        void onProductsLoaded(List<e_2> products);
    }

    private final Activity activity;
    private final ApiClient apiClient;
    private final com.android.billingclient.api.a_2 billingClient;
    private e_2 monthlyProduct;
    private e_2 yearlyProduct;
    /**
     * Set by the launch flows. purchaseListener reports to the listener registered last and drops
     * updates while none is set.
     */
    private BillingStateListener listener;


    /**
     * Result code 0 sends each purchase through handlePurchase. Codes 1, 7 and 8 report CANCELLED,
     * OWNED and NOT_PURCHASED. Any other code reports ERROR.
     */
    private final g_2 purchaseListener = new g_2() {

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
        public void a(d_2 billingResult, List<Purchase> purchases) {

            if (listener == null) return;

            if (billingResult.b() == 0) {

                // With code 0, a null list and an empty list both report ERROR.
                if (purchases == null) {

                    activity.runOnUiThread(() -> notifyErrorResponse());
                    return;
                }

                if (purchases.size() == 0) {

                    activity.runOnUiThread(() -> notifyErrorEmpty());
                    return;
                }

                // Each purchase is verified separately, so one update with several purchases can
                // cause several listener calls.
                for (Purchase purchase : purchases) {

                    handlePurchase(purchase, listener);
                }
            }

            else if (billingResult.b() == 1) {

                activity.runOnUiThread(() -> notifyCancelled());
            }

            else if (billingResult.b() == 7) {

                activity.runOnUiThread(() -> notifyOwned());
            }

            else if (billingResult.b() == 8) {

                activity.runOnUiThread(() -> notifyNotPurchased());
            }

            else {

                activity.runOnUiThread(() -> notifyErrorUnknown());
            }
        }
    };
    public BillingManager(Activity ac) {

        this.activity = ac;
        apiClient = new ApiClient(ac);
        // purchaseListener is a field initializer, so it runs before this constructor body and is
        // already set when passed here.
        billingClient = com.android.billingclient.api.a_2.e(ac).c(purchaseListener).b().a();
    }

    /**
     * The callback gets true only when the result code is 0. A failure callback always gets false.
     */
    public void startConnection(FlagCallback callback) {

        billingClient.h(new k1.d_2() {

            private static void notifyConnectionFailed(FlagCallback callback) {

                callback.onConnected(false);
            }

            private static void notifyConnected(FlagCallback callback, d_2 billingResult) {

                callback.onConnected(billingResult.b() == 0);
            }

            @Override
            public void a(d_2 billingResult) {

                if (activity == null) return;
                activity.runOnUiThread(() -> notifyConnected(callback, billingResult));
            }

            @Override
            public void b() {

                if (activity == null) return;
                activity.runOnUiThread(() -> notifyConnectionFailed(callback));
            }
        });
    }

    public boolean isReady() {

        return billingClient.c();
    }

    public void loadProducts(ProductsCallback callback) {

        com.android.billingclient.api.f_2.b_2 monthProduct = com.android.billingclient.api.f_2.b_2.a().b(SubscriptionPlan.MONTH.getSku()).c("subs").a();
        com.android.billingclient.api.f_2.b_2 yearProduct = com.android.billingclient.api.f_2.b_2.a().b(SubscriptionPlan.YEAR.getSku()).c("subs").a();
        com.android.billingclient.api.f_2 queryProductDetailsParams = com.android.billingclient.api.f_2.a().b(u_2.D(monthProduct, yearProduct)).a();

        billingClient.f(queryProductDetailsParams, new k1.e_2() {

            private static void notifyProductsLoaded(ProductsCallback callback, List<e_2> productDetailsList) {

                callback.onProductsLoaded(productDetailsList);
            }

            private static void notifyProductsFailed(ProductsCallback callback) {

                callback.onProductsLoaded(null);
            }

            @Override
            public void a(d_2 result, List<e_2> productDetailsList) {

                // Success needs code 0 and a non-empty list. Anything else reaches the callback as
                // null.
                if (result.b() == 0 && productDetailsList.size() != 0) {

                    activity.runOnUiThread(() -> notifyProductsLoaded(callback, productDetailsList));

                    // Details matching neither sku are ignored. A later successful query
                    // overwrites the cached entries.
                    for (e_2 details : productDetailsList) {

                        if (details.b().equals(SubscriptionPlan.MONTH.getSku())) monthlyProduct = details;
                        else if (details.b().equals(SubscriptionPlan.YEAR.getSku())) yearlyProduct = details;
                    }
                }

                else {

                    activity.runOnUiThread(() -> notifyProductsFailed(callback));
                }
            }
        });
    }

    /**
     * Disconnects only when the client reports ready.
     */
    public void endConnection() {

        if (billingClient != null && billingClient.c()) billingClient.b();
    }

    /**
     * Returns the token of the first subscription purchase whose product list contains sku. An
     * empty purchase list and a failed query both give null.
     */
    public void queryPurchaseToken(String sku, TokenCallback callback) {

        k1.h_2 params = k1.h_2.a().b("subs").a();

        billingClient.g(params, new f_2() {

            private static void notifyTokenEmpty(TokenCallback callback) {

                callback.onTokenLoaded(null);
            }

            private static void notifyTokenLoaded(TokenCallback callback, Purchase purchase) {

                callback.onTokenLoaded(purchase.d());
            }

            private static void notifyTokenError(TokenCallback callback) {

                callback.onTokenLoaded(null);
            }

            @Override
            public void a(d_2 result, List<Purchase> purchases) {

                if (result.b() == 0) {

                    if (purchases.size() == 0) {

                        activity.runOnUiThread(() -> notifyTokenEmpty(callback));
                        return;
                    }

                    for (Purchase purchase : purchases) {

                        List<String> list = purchase.b();

                        for (String str : list) {

                            if (str.equals(sku)) {

                                activity.runOnUiThread(() -> notifyTokenLoaded(callback, purchase));
                                return;
                            }
                        }
                    }
                }

                else {

                    activity.runOnUiThread(() -> notifyTokenError(callback));
                }
            }
        });
    }

    /**
     * The plan must have been cached by loadProducts. If it was not, or its details are missing,
     * the listener gets ERROR and no flow starts.
     */
    public void launchSubscriptionFlow(SubscriptionPlan plan, BillingStateListener listener) {

        this.listener = listener;

        e_2 product = plan.equals(SubscriptionPlan.MONTH) ? monthlyProduct : yearlyProduct;

        if (product == null) {

            activity.runOnUiThread(() -> notifyFlowProductNotFound(listener));
            return;
        }

        if (product.d() == null) {

            activity.runOnUiThread(() -> notifyFlowDetailsMissing(listener));
            return;
        }

        // The first offer of the product is always used.
        String offerToken = product.d().get(0).a();

        c_2.b_2 productDetailsParams = c_2.b_2.a().c(product).b(offerToken).a();
        c_2 billingFlowParams = c_2.a().b(u_2.B(productDetailsParams)).a();
        billingClient.d(activity, billingFlowParams);
    }

    /**
     * Same checks as launchSubscriptionFlow. In addition, oldToken and the value 5 are passed in
     * the update params.
     */
    public void launchPurchaseFlow(SubscriptionPlan plan, String oldToken, BillingStateListener listener) {

        this.listener = listener;
        e_2 product = plan.equals(SubscriptionPlan.MONTH) ? monthlyProduct : yearlyProduct;

        if (product == null) {

            activity.runOnUiThread(() -> notifyPurchaseProductNotFound(listener));
            return;
        }

        if (product.d() == null) {

            activity.runOnUiThread(() -> notifyPurchaseDetailsMissing(listener));
            return;
        }

        String offerToken = product.d().get(0).a();

        c_2.b_2 productDetailsParams = c_2.b_2.a().c(product).b(offerToken).a();
        c_2.c_3 subscriptionUpdateParams = c_2.c_3.a().b(oldToken).f(5).a();
        c_2 billingFlowParams = c_2.a().c(subscriptionUpdateParams).b(u_2.B(productDetailsParams)).a();
        billingClient.d(activity, billingFlowParams);
    }

    private static void notifyFlowDetailsMissing(BillingStateListener activity) {

        activity.onStateChanged(PurchaseState.ERROR);
    }

    private static void notifyPurchaseProductNotFound(BillingStateListener activity) {

        activity.onStateChanged(PurchaseState.ERROR);
    }

    private static void notifyPurchaseDetailsMissing(BillingStateListener activity) {

        activity.onStateChanged(PurchaseState.ERROR);
    }

    private static void notifyFlowProductNotFound(BillingStateListener activity) {

        activity.onStateChanged(PurchaseState.ERROR);
    }

    /**
     * With no purchases, a non-premium ProductInfo is stored and "premium_state" is broadcast
     * before NOT_PURCHASED is reported. A failed query reports NETWORK_ERROR and leaves stored
     * state alone.
     */
    public void queryPremiumStatus(BillingStateListener activity) {

        k1.h_2 params = k1.h_2.a().b("subs").a();

        billingClient.g(params, new f_2() {

            private static void notifyNotPurchased(BillingStateListener activity) {

                activity.onStateChanged(PurchaseState.NOT_PURCHASED);
            }

            private static void notifyNetworkError(BillingStateListener activity) {

                activity.onStateChanged(PurchaseState.NETWORK_ERROR);
            }

            @Override
            public void a(d_2 result, List<Purchase> purchases) {

                if (result.b() == 0) {

                    if (purchases.size() == 0) {

                        // "" and 0 are the same non-premium values handlePurchase stores when the
                        // server denies premium.
                        ProductInfo product = new ProductInfo(false, "", 0);
                        AppDelegate.setPurchase(BillingManager.this.activity, product);
                        o0.a_2.b(BillingManager.this.activity).d(new Intent("premium_state"));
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
     * Null reports false. An already acknowledged purchase reports true without a request.
     * Otherwise true comes only with result code 0.
     */
    private void acknowledgePurchase(Purchase purchase, BooleanCallback callback) {

        if (purchase == null) {

            activity.runOnUiThread(() -> reportNotAcknowledged(callback));
            return;
        }

        if (purchase.f()) {

            activity.runOnUiThread(() -> reportAcknowledged(callback));
            return;
        }

        k1.a_2 acknowledgeParams = k1.a_2.b().b(purchase.d()).a();

        billingClient.a(acknowledgeParams, new b_2() {

            private static void notifyAcknowledged(BooleanCallback callback, d_2 billingResult) {

                callback.onAcknowledged(billingResult.b() == 0);
            }

            @Override
            public void a(d_2 billingResult) {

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
     * Purchase state 1 goes to the server. State 2 reports PENDING, and any other state reports
     * UNSPECIFIED.
     */
    private void handlePurchase(Purchase purchase, BillingStateListener listener) {

        if (purchase.c() == 1) {

            List<String> productIds = purchase.b();
            // Any purchase whose product list lacks the monthly sku is recorded as yearly.
            String productId = productIds.contains(SubscriptionPlan.MONTH.getSku()) ? SubscriptionPlan.MONTH.getSku() : SubscriptionPlan.YEAR.getSku();

            Map<String, String> params = new HashMap<>();
            params.put("token", purchase.d());
            params.put("sku", productId);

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

                    // optBoolean and optLong return false and 0 for missing keys, so a body
                    // without isPremium counts as not premium. A body that is not JSON throws, and
                    // ApiClient turns that into onError.
                    JSONObject jsonObject = new JSONObject(body);
                    boolean isPremium = jsonObject.optBoolean("isPremium");
                    long timestamp = jsonObject.optLong("timestamp");
                    ProductInfo product = isPremium ? new ProductInfo(true, productId, timestamp) : new ProductInfo(false, "", 0);
                    // Stored state and the "premium_state" broadcast are updated before the
                    // listener hears the result.
                    AppDelegate.setPurchase(activity, product);
                    o0.a_2.b(activity).d(new Intent("premium_state"));

                    // The server's isPremium flag decides whether the purchase counts as premium.
                    if (isPremium) {

                        activity.runOnUiThread(() -> notifyTokenReceived(listener, productId));
                    }

                    else {

                        activity.runOnUiThread(() -> notifyNotPurchased(listener));
                    }

                    // Acknowledgement is attempted whether or not premium was granted, and its
                    // result is discarded.
                    acknowledgePurchase(purchase, aBoolean -> ignoreAcknowledgement(aBoolean));
                }

                @Override
                public void onError() {

                    // Reached on a transport failure or a JSON parse failure; both report
                    // NETWORK_ERROR.
                    activity.runOnUiThread(() -> notifyNetworkError(listener));
                }

                @Override
                public void onErrorBody(String error) {

                    // A response that fails the success check reports ERROR and leaves stored
                    // state unchanged.
                    activity.runOnUiThread(() -> notifyError(listener));
                }
            });
        }

        else if (purchase.c() == 2) {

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
