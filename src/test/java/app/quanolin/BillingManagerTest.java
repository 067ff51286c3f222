/*
 * Checks BillingManager without a real store connection. A purchase handed straight to its private
 * purchase listener is verified against the local stub server, and the server's refusal must clear
 * the stored premium state. The listener records every state it is given and records a received
 * token as OWNED. A second test checks that a failed billing connection leaves the app unpaid.
 */
package app.quanolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import in.callelin.quanolin.AppDelegate;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    @Rule
    public LocalServerRule server = new LocalServerRule();

    /**
     * A new activity for each test, because JUnit builds a new instance for every test method.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Shared with the listener below, and cleared between phases of a test.
     */
    private final List<BillingManager.PurchaseState> states = new ArrayList<>();
    private final BillingManager.BillingStateListener listener = new BillingManager.BillingStateListener() {
        @Override
        public void onStateChanged(BillingManager.PurchaseState state) {
            states.add(state);
        }

        @Override
        public void onTokenReceived(String productId) {
            states.add(BillingManager.PurchaseState.OWNED);
        }
    };

    @Test
    public void purchaseFromPlayIsVerifiedAndRefused() throws Exception {
        // The test's own call stands for an earlier premium state; the server's refusal must end it.
        AppDelegate.setPurchase(activity, new ProductInfo(true, "quanolin.month", System.currentTimeMillis() + 86_400_000L));
        BillingManager billing = new BillingManager(activity);
        // No products are loaded, so the flow reports ERROR but keeps the listener, as after a real launch.
        billing.launchSubscriptionFlow(BillingManager.SubscriptionPlan.MONTH, listener);
        // Waits for the ERROR from the flow with no products, then empties the list so only the
        // verification's state remains.
        LocalServerRule.idleUntil(() -> !states.isEmpty());
        states.clear();

        // A purchased, unacknowledged monthly subscription with purchaseState 0 and the token
        // token-1.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"in.callelin.quanolin\","
                + "\"productId\":\"quanolin.month\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-1\",\"acknowledged\":false}", "signature");
        // purchaseListener is private, so reflection is needed to call it the way the billing
        // library would.
        Field field = BillingManager.class.getDeclaredField("purchaseListener");
        field.setAccessible(true);
        ((PurchasesUpdatedListener) field.get(billing)).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(purchase));
        LocalServerRule.idleUntil(() -> !states.isEmpty());

        // Exactly one state arrives, NOT_PURCHASED. No OWNED comes first.
        assertEquals(Collections.singletonList(BillingManager.PurchaseState.NOT_PURCHASED), states);
        assertFalse(AppDelegate.getPurchase().isPurchased());
        // The refusal must reach storage too: the stored token under KEY_PURCHASE decodes to an
        // unpaid state.
        String stored = UserPrefs.getInstance(activity).getString(UserPrefs.Key.KEY_PURCHASE.getKeyName());
        assertFalse(LicenseTokenCodec.getInstance().decodeToken(stored).isPurchased());
    }

    @Test
    public void billingUnavailableLeavesAppUnpaid() throws Exception {
        BillingManager billing = new BillingManager(activity);
        // A one-slot array lets the lambda write its answer, and null means no answer yet.
        Boolean[] connected = {null};
        billing.startConnection(success -> connected[0] = success);
        LocalServerRule.idleUntil(() -> connected[0] != null);

        // No billing service is available in the test environment, so the connection reports
        // false.
        assertEquals(Boolean.FALSE, connected[0]);
        assertFalse(billing.isReady());
        assertFalse(AppDelegate.getPurchase().isPurchased());
    }
}
