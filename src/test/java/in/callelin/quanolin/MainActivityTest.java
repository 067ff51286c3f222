/*
 * Robolectric tests of MainActivity: its tabs, the server config, the drawer settings, the links,
 * the shop sheet and the banner. The rule gives LocalServerRule a directory holding a config.json
 * with a forced update and an English promo. launch starts the activity from the launcher intent;
 * row lays out the drawer list so that every row exists and finds one by title; tick clicks a
 * row's checkbox; shown finds a showing dialog by a view it contains. Each test reads state back
 * through AppDelegate, UserPrefs, dialogs, toasts and started intents. reachable, launch, row and
 * tick are package or public static so other test classes can use them.
 */
package in.callelin.quanolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.material.tabs.TabLayout;

import app.quanolin.LocalServerRule;
import app.quanolin.ProductInfo;
import app.quanolin.UserPrefs;
import in.callelin.quanolin.services.SnapBurst;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit 4 builds a new instance for each test, so every test gets a fresh directory from
     * config().
     */
    @Rule
    public final LocalServerRule server = new LocalServerRule(config());

    /** A config that asks for a forced update and an English promo. */
    private static Path config() {
        try {
            Path dir = Files.createTempDirectory("config");
            // The tests rely on privacy_policy, version with forceUpdate, the promo id "p1" and
            // the English description; the gif list has five entries.
            Files.writeString(dir.resolve("config.json"), "{\"gif\":[\"a\",\"b\",\"c\",\"d\",\"e\"],"
                    + "\"url\":{\"tutorial\":\"t\",\"fb_page\":\"f\",\"fb_full_page\":\"g\",\"play_store\":\"https://store.example/app\","
                    + "\"translation\":\"x\",\"privacy_policy\":\"https://server.example/privacy\",\"dev_email\":\"d@mail.example\"},"
                    + "\"version\":44,\"forceUpdate\":true,\"app\":{\"promo\":true,\"id\":\"p1\",\"title\":\"Promo title\","
                    + "\"logo\":\"l\",\"url\":\"u\",\"description\":[{\"lang\":\"en\",\"message\":\"Promo message\"}]}}");
            return dir;
        } catch (java.io.IOException e) {
            // Called from a field initialiser, where the implicit constructor cannot declare a
            // checked exception.
            throw new RuntimeException(e);
        }
    }

    /** Scrolls view into sight, as a user would, and tells whether all of it is then on the screen. */
    public static boolean reachable(View view) {
        // With immediate set to true, each scrolling ancestor is asked to bring the whole view
        // into view at once, without animation.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The view counts as reachable only when it has a height and its bottom edge lies within
        // the display: a view at 1500 px with a height of 120 px ends at 1620 px and fails on a
        // 1600 px display.
        return view.getHeight() > 0 && at[1] + view.getHeight() <= view.getResources().getDisplayMetrics().heightPixels;
    }

    public static MainActivity launch() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // The launcher intent makes the activity start as it would from the home screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Work that onCreate posts, such as dialogs and adapter updates, runs before the test
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The drawer row titled by titleRes, with every row laid out. */
    static View row(MainActivity activity, int titleRes) {
        RecyclerView nav = activity.findViewById(R.id.navLinear).findViewById(R.id.recycler);
        // Without an item animator, rows sit at their final positions right after layout.
        nav.setItemAnimator(null);
        // A RecyclerView creates children only for rows that fit in its bounds, so a 20000 px tall
        // measure lays out every row of the drawer.
        nav.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        nav.layout(0, 0, 800, 20000);
        for (int i = 0; i < nav.getChildCount(); i++) {
            TextView title = nav.getChildAt(i).findViewById(R.id.textView);
            // Rows are compared by their visible title against the string resource, so a title
            // change in the strings keeps the lookup working.
            if (title.getText().toString().equals(activity.getString(titleRes))) return nav.getChildAt(i);
        }
        // Fails the test with the missing title when no row matches.
        throw new AssertionError("no row " + activity.getString(titleRes));
    }

    static void tick(View row) {
        CheckBox box = row.findViewById(R.id.checkBox);
        // Pressing the box during the click makes it look like a touch to any code that checks
        // isPressed, unlike a bare setChecked.
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
        // Toasts, dialogs and preference writes that the click posts have run when tick returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first showing dialog that contains viewId, or null when there is none, so it can
     * serve as a polling predicate.
     */
    private static Dialog shown(int viewId) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) return d;
        }
        return null;
    }

    @Test
    public void startShowsTabsAndAppliesServerConfig() throws Exception {
        MainActivity activity = launch();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Two tabs, Home then Media, in that order.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(0).getText());
        assertEquals("Media", tabs.getTabAt(1).getText());
        assertNotNull(shown(R.id.checkBox)); // tutorial

        // The promo and the update dialogs appear only after the config reply arrives, so the test
        // polls for the promo's message view.
        LocalServerRule.idleUntil(() -> shown(R.id.messageText) != null);
        Dialog promo = shown(R.id.messageText);
        assertEquals("Promo message", ((TextView) promo.findViewById(R.id.messageText)).getText().toString());
        Dialog update = shown(R.id.updateText);
        assertEquals(View.GONE, update.findViewById(R.id.leftBtn).getVisibility()); // forced
        // The config's privacy_policy is stored in UserPrefs under KEY_CONFIG once it has been
        // applied.
        assertEquals("https://server.example/privacy", UserPrefs.getInstance(activity)
                .getJson(UserPrefs.Key.KEY_CONFIG.getKeyName()).getString("privacy_policy"));
        // The promo's cancel records its id.
        promo.findViewById(R.id.leftBtn).performClick();
        // The key is the promo id "p1" from the config.
        assertTrue(UserPrefs.getInstance(activity).getBoolean("p1"));
    }

    @Test
    public void startWithACachedConfigListingNoGifsGreetsInTheDrawer() throws Exception {
        // As cached from a server reply whose gif list was empty.
        UserPrefs prefs = UserPrefs.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        // The cached config is read and its gif list replaced by an empty array before launch, so
        // the drawer header starts from a config without gifs.
        JSONObject cached = prefs.getJson(UserPrefs.Key.KEY_CONFIG.getKeyName()).put("gif", new JSONArray());
        prefs.putJson(UserPrefs.Key.KEY_CONFIG.getKeyName(), cached);
        MainActivity activity = launch();
        // The header, above the first divider, greets without a gif.
        View settings = row(activity, R.string.settings);
        View header = ((ViewGroup) settings.getParent()).getChildAt(0);
        // The header text must still be non-empty when there is no gif to show.
        assertFalse(((TextView) header.findViewById(R.id.textView)).getText().toString().isEmpty());
    }

    @Test
    public void addOnForUnpaidUserMeetsUpgradeDialog() {
        MainActivity activity = launch();
        // For an unpaid user the crop add-on opens the upgrade dialog instead of starting an
        // activity.
        row(activity, R.string.crop_photo).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.upgrade_dialog_upgrade), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsPersistAndAreRefusedWhileTheirServiceRuns() {
        MainActivity activity = launch();
        // The shake setting is written both to AppDelegate and to UserPrefs.
        tick(row(activity, R.string.shake_to_stop));
        assertTrue(AppDelegate.isShake());
        assertTrue(UserPrefs.getInstance(activity).getBoolean(UserPrefs.Key.KEY_IS_SHAKE.getKeyName()));

        // The burst timer row opens a dialog fragment tagged "timer"; idling lets its view be
        // created.
        row(activity, R.string.set_time_snap_burst).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment timer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("timer");
        ((NumberPicker) timer.requireView().findViewById(R.id.numberPicker)).setValue(12);
        // Save copies the picker's value, here 12, into AppDelegate and into UserPrefs under
        // KEY_BURST_TIME.
        timer.requireView().findViewById(R.id.saveBtn).performClick();
        assertEquals(12, AppDelegate.getBurstTime());
        assertEquals(12, UserPrefs.getInstance(activity).getInt(UserPrefs.Key.KEY_BURST_TIME.getKeyName()));

        // Creating SnapBurst, without starting it, is enough for the activity to refuse settings
        // that need the capture service stopped.
        ServiceController<SnapBurst> burst = Robolectric.buildService(SnapBurst.class).create();
        try {
            tick(row(activity, R.string.grip_handle));
            // The grip handle tick is refused: the setting stays off and the
            // please_stop_screenshot toast is shown.
            assertFalse(AppDelegate.isHandlebars());
            assertEquals(activity.getString(R.string.please_stop_screenshot), ShadowToast.getTextOfLatestToast());
            // Resetting the toasts ensures the next assertion sees a toast from the timer row and
            // not the one left by the grip handle.
            ShadowToast.reset();
            row(activity, R.string.set_time_snap_burst).performClick();
            assertEquals(activity.getString(R.string.please_stop_screenshot), ShadowToast.getTextOfLatestToast());
        } finally {
            // Destroyed in finally so that a failed assertion does not leave the service alive for
            // later tests.
            burst.destroy();
        }
    }

    @Test
    public void audioTogglesFollowTheirRules() {
        MainActivity activity = launch();
        // Internal audio is for subscribers: refused with the upgrade dialog.
        tick(row(activity, R.string.rec_internal));
        assertFalse(AppDelegate.isInternalAudio());
        // The tick leaves internal audio off and shows the upgrade dialog, whose positive button
        // reads upgrade_dialog_upgrade.
        assertEquals(activity.getString(R.string.upgrade_dialog_upgrade),
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // An active yearly plan that expires one day ahead: 86,400,000 ms is 24 × 60 × 60 × 1000.
        AppDelegate.setPurchase(activity, new ProductInfo(true, "quanolin.year", System.currentTimeMillis() + 86_400_000L));
        tick(row(activity, R.string.allow_mic)); // needs internal audio on
        assertFalse(AppDelegate.isExternalAudio());
        // Once internal audio is on, the mic toggle is accepted and both settings end up on.
        tick(row(activity, R.string.rec_internal));
        tick(row(activity, R.string.allow_mic));
        assertTrue(AppDelegate.isInternalAudio() && AppDelegate.isExternalAudio());
        // Mute switches both off, in the settings and in the list.
        tick(row(activity, R.string.mute_audio_beta));
        assertTrue(AppDelegate.isMuteAudio());
        assertFalse(AppDelegate.isInternalAudio() || AppDelegate.isExternalAudio());
        // The drawer row's checkbox must follow the setting too, not only AppDelegate.
        assertFalse(((CheckBox) row(activity, R.string.allow_mic).findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void linksSendTheirIntents() throws Exception {
        MainActivity activity = launch();
        // The privacy URL is read from the cached config, so the test compares against whatever
        // the config stored.
        String privacy = UserPrefs.getInstance(activity).getJson(UserPrefs.Key.KEY_CONFIG.getKeyName()).getString("privacy_policy");
        row(activity, R.string.share_this_app).performClick();
        // Share starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());

        row(activity, R.string.privacy).performClick();
        // The privacy row opens a dialog fragment tagged "webDialog" whose WebView loads that URL.
        DialogFragment web = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("webDialog");
        WebView webView = web.requireView().findViewById(R.id.webView);
        assertEquals(privacy, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void shopSheetShowsTheUnpaidState() {
        MainActivity activity = launch();
        // The gold button opens the shop sheet tagged "shop"; idling lets its view and its billing
        // setup run.
        activity.findViewById(R.id.goldBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment shop = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("shop");
        Button month = shop.requireView().findViewById(R.id.monthBtn);
        Button year = shop.requireView().findViewById(R.id.yearBtn);
        assertTrue(month.isEnabled() && year.isEnabled());
        // No price arrives, so each button keeps the word of its plan.
        assertEquals(activity.getString(R.string.month), month.getText().toString());
        assertEquals(activity.getString(R.string.year), year.getText().toString());
        // The host has no Play Store: billing reports unavailable.
        assertEquals(activity.getString(R.string.unable_to_fetch_product), ShadowToast.getTextOfLatestToast());

        // A purchase started here whose result comes once the sheet is closed shows nothing.
        month.performClick();
        // Reflection reaches the sheet's private billingManager and its purchaseListener, so a
        // late billing result can be delivered by hand.
        Object billing = ReflectionHelpers.getField(shop, "billingManager");
        // The sheet is dismissed before the result arrives, which is the case under test.
        shop.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The count of shown dialogs is taken before the late result, and response code 7 must not
        // add any.
        int dialogs = ShadowDialog.getShownDialogs().size();
        ((PurchasesUpdatedListener) ReflectionHelpers.getField(billing, "purchaseListener"))
                .onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(7).build(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void bannerForUnpaidUserReloadsOnPremiumState() {
        MainActivity activity = launch();
        FrameLayout ads = activity.findViewById(R.id.ad_container);
        // For an unpaid user the ad container is visible and holds one banner view.
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(1, ads.getChildCount());
        AppDelegate.setPurchase(activity, new ProductInfo(true, "quanolin.month", System.currentTimeMillis() + 86_400_000L));
        // After the purchase is stored, the local "premium_state" broadcast makes the activity
        // hide the container and remove the banner.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("premium_state"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
    }
}
