/*
 * Shows a number picker preset to the stored SnapBurst interval. Save stores the picked value
 * through AppDelegate, confirms with a toast and closes the sheet. Cancel closes it without
 * saving.
 */
package home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import in.callelin.quanolin.AppDelegate;
import in.callelin.quanolin.R;

/**
 * Bottom sheet that sets the SnapBurst interval, 1 to 60 seconds, saved through AppDelegate.
 */
public class TimerSheet extends BottomSheetDialogFragment {

    private NumberPicker numberPicker;

    public static TimerSheet newInstance() {
        return new TimerSheet();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built, for it to take effect.
        setStyle(STYLE_NO_FRAME, R.style.MenuBottomStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_timer, container, false);
        numberPicker = view.findViewById(R.id.numberPicker);
        // The picker's range limits the saved value to 1 to 60 seconds.
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(60);
        numberPicker.setValue(AppDelegate.getBurstTime());
        view.findViewById(R.id.cancelBtn).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.saveBtn).setOnClickListener(v -> {
            // The value is saved only when Save is pressed. Scrolling the picker alone stores
            // nothing.
            AppDelegate.setBurstTime(getActivity(), numberPicker.getValue());
            Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
            dismiss();
        });
        return view;
    }
}
