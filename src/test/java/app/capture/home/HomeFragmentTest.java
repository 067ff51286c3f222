/*
 * Drives the home list of MainActivity through taps on its rows, answers the permission, consent
 * and ad dialogs, and checks which capture service is started or stopped. A local server rule runs
 * for every test. The helpers lay the RecyclerView out at a fixed size so that every row exists,
 * click a row's card and then drain the main looper. The start and stop broadcasts act as the
 * services reporting their state, and the rows reflect that state.
 */
package app.capture.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.quanolin.LocalServerRule;
import app.quanolin.ProductInfo;
import in.callelin.quanolin.AppDelegate;
import in.callelin.quanolin.MainActivity;
import in.callelin.quanolin.MainActivityTest;
import in.callelin.quanolin.R;
import in.callelin.quanolin.services.ScreenRecord;
import in.callelin.quanolin.services.ScreenShot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Starts the local server for each test and points the app at it through a system property.
     */
    @Rule
    public final LocalServerRule server = new LocalServerRule();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays out all five rows and returns the one at position. */
    private static View row(RecyclerView rows, int position) {
        // With an exact 800 by 3000 pixel size the list can bind every row at once, and because
        // nothing is scrolled, child index equals adapter position.
        rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 800, 3000);
        return rows.getChildAt(position);
    }

    private static void tap(RecyclerView rows, int position) {
        // The click goes to the row's cardView child. The idle afterwards lets any dialog, toast
        // or activity start that the click posted happen before the caller checks.
        row(rows, position).findViewById(R.id.cardView).performClick();
        idle();
    }

    private static void grant() {
        // With these permissions and the overlay permission granted, a tap goes past the
        // permission dialog to the screen-capture consent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static RecyclerView rows(MainActivity activity) {
        // Looks for the recycler inside the pager view.
        return ((ViewGroup) activity.findViewById(R.id.pager)).findViewById(R.id.recycler);
    }

    /** Taps the row and answers the screen-capture consent it asks for. */
    private static void consent(MainActivity activity, int position, int resultCode) {
        tap(rows(activity), position);
        // The tap must have asked for an activity result, or this is null. Sending the result back
        // with an empty intent answers the consent.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, resultCode, new Intent());
        idle();
    }

    // On a turned phone, too.
    @Config(qualifiers = "w640dp-h360dp-land")
    @Test
    public void tapStartsAndStopsModeThroughConsentAndBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = MainActivityTest.launch();
        RecyclerView rows = rows(activity);

        // Without the permissions a tap shows the permission dialog.
        tap(rows, 0);
        // Finding the overlay checkbox in the newest dialog shows that the permission dialog is
        // the one that opened.
        assertTrue(MainActivityTest.reachable(ShadowDialog.getLatestDialog().findViewById(R.id.overlayCheckBox)));

        grant();
        // Row 0 with an accepted consent leads to the ScreenShot service.
        consent(activity, 0, Activity.RESULT_OK);
        // An unpaid user meets the decision ad; closing it starts the capture.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        // The service is started with the foreground action, not just by component.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScreenShot.class.getName(), started.getComponent().getClassName());
        assertEquals("in.callelin.quanolin.action.startforeground", started.getAction());

        // Acts as the ScreenShot service reporting that it started, which switches row 0 to its
        // tap-to-stop text.
        app.sendBroadcast(new Intent("startBroadcast").putExtra("type", CaptureMode.SHOT));
        idle();
        // Lays the rows out again so the text read back is the freshly bound one.
        assertEquals(activity.getString(R.string.tap_to_stop),
                ((TextView) row(rows, 0).findViewById(R.id.tapText)).getText().toString());

        // Tapping a mode that is running stops its service instead of asking for consent again.
        tap(rows, 0);
        assertEquals(ScreenShot.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Audio for an unpaid user meets the upgrade dialog.
        app.sendBroadcast(new Intent("stopBroadcast").putExtra("type", CaptureMode.SHOT));
        idle();
        tap(rows, 4);
        // The newest dialog is an AlertDialog whose positive button carries the upgrade label.
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        assertEquals(activity.getString(R.string.upgrade_dialog_upgrade), upgrade.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void subscriberSkipsTheAdAndRefusalsStartNothing() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = MainActivityTest.launch();
        grant();
        // The subscription expires 86,400,000 ms, one day, from now, so the user counts as paid
        // for the whole test.
        AppDelegate.setPurchase(activity, new ProductInfo(true, "quanolin.month", System.currentTimeMillis() + 86_400_000L));

        // A refused consent gives the please_grant toast and starts no service.
        consent(activity, 1, Activity.RESULT_CANCELED);
        assertEquals(activity.getString(R.string.please_grant), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // For a subscriber, accepted consent on row 1 starts ScreenRecord at once, with no ad
        // dialog to dismiss.
        consent(activity, 1, Activity.RESULT_OK);
        assertEquals(ScreenRecord.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Only one mode runs at a time.
        app.sendBroadcast(new Intent("startBroadcast").putExtra("type", CaptureMode.RECORD));
        idle();
        // With RECORD reported as running, a tap on row 0 gives a toast and asks for no consent.
        tap(rows(activity), 0);
        assertEquals(activity.getString(R.string.please_stop_screenshot), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
