/*
 * Robolectric tests of Leaf_main's start, its purchase check and its tutorial. The rule hands
 * LocalServerRule a fresh temporary directory holding an init.json that asks for a forced update.
 * The @Before resets the static paid flags, since static fields keep their values from one test to
 * the next in the same class loader. Each test builds the activity, drives it through a menu
 * click, a billing callback or a tutorial button, and idles the main looper or polls with
 * idleUntil until the background work has landed before it asserts.
 */
package in.callelin.quanolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.quanolin.LocalServerRule;

@RunWith(RobolectricTestRunner.class)
public class LeafMainTest {

    /**
     * JUnit 4 makes a new test instance for each test method, so every test gets its own directory
     * from backendAskingForUpdate.
     */
    @Rule
    public LocalServerRule server = new LocalServerRule(backendAskingForUpdate());

    /** The old backend's init answers that another version is required, and must be installed. */
    private static Path backendAskingForUpdate() {
        try {
            Path dir = Files.createTempDirectory("leaf-backend");
            // The first test relies on update_details reaching the dialog text and on force_update
            // making that dialog non-cancelable.
            Files.writeString(dir.resolve("init.json"), "{\"status\":\"ok\",\"required_version\":36,"
                    + "\"update_details\":\"Faster bubbles\",\"force_update\":true,\"update_url\":\"https://example.org/app\"}");
            return dir;
        } catch (IOException e) {
            // The method runs from a field initialiser, where the implicit constructor cannot
            // declare a checked exception, so IOException is wrapped as unchecked.
            throw new UncheckedIOException(e);
        }
    }

    @Before
    public void unpaid() {
        Leaf_main.isAdsRemoved = false;
        Leaf_main.isVerified = false;
    }

    /**
     * Returns an empty string rather than null when the dialog has no message view, so contains()
     * can be used in a polling predicate without a null check.
     */
    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void startsWithThreeTabsAndTheUpdateDialogAndBuyMeetsBillingUnavailable() throws Exception {
        // The Dark Theme that SettingActivity stored comes back on the next start. The theme change
        // recreates every open activity: those that earlier tests left open are dropped first.
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
        // commit() writes synchronously, so the flag is already stored when the activity reads its
        // preferences during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit().putBoolean("isDark", true).commit();
        // setup() runs the activity through create, start, resume and visible, which is where the
        // stored theme and the tabs are applied.
        ActivityController<Leaf_main> controller = Robolectric.buildActivity(Leaf_main.class).setup();
        Leaf_main activity = controller.get();
        assertTrue(Leaf_main.isDarkMode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.cloud), tabs.getTabAt(0).getText());
        // The start selects the middle of the three tabs, not the first.
        assertEquals(1, tabs.getSelectedTabPosition());

        // The update dialog appears only after the server reply arrives, so the test polls until
        // the latest dialog carries the details text.
        LocalServerRule.idleUntil(() -> message(ShadowDialog.getLatestDialog()).contains("Faster bubbles"));
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(message(update).contains("Faster bubbles"));
        assertFalse(shadowOf(update).isCancelable());

        // In the test host the billing client never becomes ready, so the Buy item must neither
        // set billingReady nor start any activity.
        shadowOf(activity).clickMenuItem(R.id.BuyItem);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(activity.billingReady);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Destroying the controller keeps this activity out of the theme recreation that the next
        // test's night mode would trigger.
        controller.destroy();
    }

    @Test
    public void aPurchaseTheBackendRefusesLeavesAdsOn() throws Exception {
        Leaf_main activity = Robolectric.buildActivity(Leaf_main.class).setup().get();
        // The purchase is built from raw JSON with an empty signature and handed straight to the
        // activity's listener, as if billing had returned it.
        Purchase purchase = new Purchase("{\"productId\":\"snapstorypro\",\"purchaseToken\":\"token-1\",\"purchaseState\":1}", "");

        activity.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), List.of(purchase));
        // The ads return only after the backend's answer is processed, so the test waits for that
        // before checking the refused state.
        LocalServerRule.idleUntil(() -> activity.adView.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, activity.adView.getVisibility());
        // isVerified turns true while isAdsRemoved stays false: the check ran and did not grant
        // the removal, so the Buy item is enabled again.
        assertTrue(Leaf_main.isVerified);
        assertFalse(Leaf_main.isAdsRemoved);
        assertTrue(activity.buyItem.isEnabled());
        assertEquals(activity.getString(R.string.purchase_cant_work), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void tutorialWithoutTheVideoAppSaysSo() {
        // With checkActivities on, Robolectric makes startActivity throw when no activity resolves
        // the intent, which is the path that ends in the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Robolectric.buildActivity(Leaf_main.class).setup();
        // Only the tutorial dialog holds a skip view; its positive button is the one that tries to
        // open the video.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.skip) != null) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
        // The toast is posted to the main looper, so it must run before the latest toast is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Please install youtube app", ShadowToast.getTextOfLatestToast());
    }
}
