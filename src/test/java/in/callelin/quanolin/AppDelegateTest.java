/*
 * Checks that the purchase state AppDelegate keeps is written to storage and read back when a new
 * AppDelegate starts on the same base context. restart imitates a process start by attaching the
 * base context through reflection, because attachBaseContext is protected, and then calling
 * onCreate.
 */
package in.callelin.quanolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import app.quanolin.ProductInfo;

@RunWith(RobolectricTestRunner.class)
public class AppDelegateTest {

    /** A new process: a fresh AppDelegate on the same storage, started as Android starts it. */
    private static void restart() throws Exception {
        AppDelegate app = new AppDelegate();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication().getBaseContext());
        app.onCreate();
    }

    @Test
    public void storedPurchaseSurvivesRestart() throws Exception {
        // A fresh test starts with no purchase.
        assertFalse(AppDelegate.getPurchase().isPurchased());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The expiry is 86,400,000 ms, one day, from now, so the purchase is still in force when
        // it is read back.
        long expiry = System.currentTimeMillis() + 86_400_000L;

        AppDelegate.setPurchase(activity, new ProductInfo(true, "quanolin.year", expiry));
        restart();
        ProductInfo restored = AppDelegate.getPurchase();
        assertTrue(restored.isPurchased());
        assertEquals("quanolin.year", restored.getProductId());
        // The expiry must come back to the millisecond, not rounded.
        assertEquals(expiry, restored.getExpiryTime());

        // A stored refusal comes back as a refusal, not as a purchase.
        AppDelegate.setPurchase(activity, new ProductInfo(false, "", 0));
        restart();
        // After the second restart the refusal stored last replaces the earlier purchase.
        assertFalse(AppDelegate.getPurchase().isPurchased());
    }
}
