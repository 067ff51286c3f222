/*
 * Robolectric tests for SettingActivity's list of setting rows. A checkbox writes to the
 * "UserInfo" preferences and to a static flag, and one row opens a bottom sheet. Two toggles are
 * refused while a Leaf_finalshotrecord service exists, and the tutorial row shows a toast when its
 * intent finds no activity. A rescan that outlives the screen must not keep the screen alive. Rows
 * are reached by adapter position, so every test depends on the list's order.
 */
package in.callelin.quanolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingActivityTest {

    /**
     * Returns the laid-out item view of the row at an adapter position; this works only for rows
     * that are currently bound.
     */
    private static View row(SettingActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void persistsAToggleAndOpensTheResizeSheet() {
        // Cleared first so that a true value read below can only come from the click, whatever an
        // earlier test left in the static field.
        Leaf_main.isEnabled = false;
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        ((CheckBox) row(activity, 7).findViewById(R.id.checkBox)).performClick();
        // Mode 0 is MODE_PRIVATE. The toggle must reach the stored preference as well as the
        // in-memory flag.
        assertTrue(activity.getSharedPreferences("UserInfo", 0).getBoolean("isEnabled", false));
        assertTrue(Leaf_main.isEnabled);

        // This row is expected to open a BottomSheetDialog that holds the resize seek bar.
        row(activity, 2).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        assertNotNull(sheet.findViewById(R.id.seekBar2));
    }

    @Test
    public void muteAndHideAreRefusedWhileEitherRecorderRuns() {
        // The service is created but not started, so it exists while both checkboxes are clicked.
        ServiceController<Leaf_finalshotrecord> recorder = Robolectric.buildService(Leaf_finalshotrecord.class).create();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        ((CheckBox) row(activity, 9).findViewById(R.id.checkBox)).performClick();
        ((CheckBox) row(activity, 8).findViewById(R.id.checkBox)).performClick();
        recorder.destroy();
        // The latest toast must be the refusal, and neither preference may have been written.
        assertEquals(activity.getString(R.string.please_stop_screenrecord), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getSharedPreferences("UserInfo", 0).getBoolean("isMutted", false));
        assertFalse(activity.getSharedPreferences("UserInfo", 0).getBoolean("isStopped", false));
    }

    @Test
    public void tutorialWithoutTheVideoAppSaysSo() {
        // With activity checking on, Robolectric's startActivity throws for an intent that no
        // registered activity resolves, which is the case the toast reports.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        row(activity, 15).performClick();
        assertEquals("Please install youtube app", ShadowToast.getTextOfLatestToast());
    }

    /** Taps rescan twice and leaves the screen; returns the activity, held weakly as the scans hold it. */
    private static WeakReference<SettingActivity> rescanTwiceAndLeave() {
        // Kept in its own method so that the controller and every strong reference to the activity
        // are gone once it returns; only the weak reference leaves.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        row(controller.get(), 3).performClick();
        row(controller.get(), 3).performClick();
        controller.pause().stop().destroy();
        return new WeakReference<>(controller.get());
    }

    @Test
    public void anEarlierRescanEndsQuietlyAfterTheScreenIsGone() throws Exception {
        WeakReference<SettingActivity> left = rescanTwiceAndLeave();
        // Gives the collector up to 50 tries, about one second of sleeps, to clear the activity.
        for (int i = 0; i < 50 && left.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        // A cleared reference means nothing still holds the activity strongly, including the
        // pending scans.
        assertNull(left.get());
        // Runs the scans' queued main-thread work after the activity is gone; the test fails if
        // any of that work throws.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
