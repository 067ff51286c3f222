package in.callelin.quanolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingActivityTest {

    private static View row(SettingActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void persistsAToggleAndOpensTheResizeSheet() {
        Leaf_main.isEnabled = false;
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        ((CheckBox) row(activity, 7).findViewById(R.id.checkBox)).performClick();
        assertTrue(activity.getSharedPreferences("UserInfo", 0).getBoolean("isEnabled", false));
        assertTrue(Leaf_main.isEnabled);

        row(activity, 2).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        assertNotNull(sheet.findViewById(R.id.seekBar2));
    }

    @Test
    public void muteIsRefusedWhileEitherRecorderRuns() {
        ServiceController<Leaf_finalshotrecord> recorder = Robolectric.buildService(Leaf_finalshotrecord.class).create();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        ((CheckBox) row(activity, 9).findViewById(R.id.checkBox)).performClick();
        recorder.destroy();
        assertEquals(activity.getString(R.string.please_stop_screenrecord), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getSharedPreferences("UserInfo", 0).getBoolean("isMutted", false));
    }
}
