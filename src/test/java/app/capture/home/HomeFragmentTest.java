package app.capture.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import in.callelin.quanolin.MainActivity;
import in.callelin.quanolin.R;
import in.callelin.quanolin.services.ScreenShot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Rule
    public final LocalServerRule server = new LocalServerRule();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays out all five rows and returns the one at position. */
    private static View row(RecyclerView rows, int position) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 800, 3000);
        return rows.getChildAt(position);
    }

    private static void tap(RecyclerView rows, int position) {
        row(rows, position).findViewById(R.id.cardView).performClick();
        idle();
    }

    @Test
    public void tapStartsAndStopsModeThroughConsentAndBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        idle();
        RecyclerView rows = ((ViewGroup) activity.findViewById(R.id.pager)).findViewById(R.id.recycler);

        // Without the permissions a tap shows the permission dialog.
        tap(rows, 0);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.overlayCheckBox));

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        tap(rows, 0);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(consent);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        idle();
        // An unpaid user meets the decision ad; closing it starts the capture.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScreenShot.class.getName(), started.getComponent().getClassName());
        assertEquals("in.callelin.quanolin.action.startforeground", started.getAction());

        app.sendBroadcast(new Intent("startBroadcast").putExtra("type", CaptureMode.SHOT));
        idle();
        assertEquals(activity.getString(R.string.tap_to_stop),
                ((TextView) row(rows, 0).findViewById(R.id.tapText)).getText().toString());

        tap(rows, 0);
        assertEquals(ScreenShot.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Audio for an unpaid user meets the upgrade dialog.
        app.sendBroadcast(new Intent("stopBroadcast").putExtra("type", CaptureMode.SHOT));
        idle();
        tap(rows, 4);
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        assertEquals(activity.getString(R.string.upgrade_dialog_upgrade), upgrade.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
