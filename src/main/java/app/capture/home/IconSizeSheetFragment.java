/*
 * Shows a bottom sheet that previews and edits the icon size and shape stored through AppDelegate.
 * applyCurrentSize loads the saved size and square flag into the seek bar, pixel label, chips and
 * a preview card. Dragging the seek bar resizes the preview live, but the size is saved only when
 * the drag ends. Picking a chip saves the shape at once and updates the card's corner radius.
 * Square uses a radius of one tenth of the size, and round uses half, which turns the card into a
 * circle.
 */
package app.capture.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import in.callelin.quanolin.AppDelegate;
import in.callelin.quanolin.R;

public class IconSizeSheetFragment extends BottomSheetDialogFragment implements ChipGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    private RelativeLayout relativeLayout;
    private CardView resizeCard;

    private ChipGroup chipGroup;
    private Chip squareChip, roundChip;

    private SeekBar seekBar;
    private TextView pixelText;

    public static IconSizeSheetFragment newInstance() {
        return new IconSizeSheetFragment();
    }

    private void applyCurrentSize() {
        // Max is set before progress so a stored size above the default max of 100 is not clamped.
        // Sizes above 1000 are still clamped on the bar, while the label and card use the full
        // value.
        seekBar.setMax(1000);
        seekBar.setProgress(AppDelegate.getIconSize());
        pixelText.setText(AppDelegate.getIconSize() + "px");

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppDelegate.getIconSize(), AppDelegate.getIconSize());
        if (!AppDelegate.isSquare()) {
            // The chip group listener is already attached, so checking a chip here can fire
            // onCheckedChanged, which writes the same shape back.
            roundChip.setChecked(true);
            // Example: size 200 gives radius 100 here (a circle) and 20 in the square branch.
            resizeCard.setRadius(AppDelegate.getIconSize() / 2f);
        } else {
            squareChip.setChecked(true);
            resizeCard.setRadius(AppDelegate.getIconSize() * 0.1f);
        }
        resizeCard.setLayoutParams(params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.MenuBottomStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_icon_size, container, false);

        this.relativeLayout = view.findViewById(R.id.relativeLayout);
        this.resizeCard = view.findViewById(R.id.resizeCard);

        this.chipGroup = view.findViewById(R.id.chipGroup);
        this.squareChip = view.findViewById(R.id.squareChip);
        this.roundChip = view.findViewById(R.id.roundChip);

        this.seekBar = view.findViewById(R.id.seekBar);
        this.pixelText = view.findViewById(R.id.pixelText);

        this.chipGroup.setOnCheckedChangeListener(this);
        this.seekBar.setOnSeekBarChangeListener(this);

        applyCurrentSize();

        return view;
    }

    @Override
    public void onCheckedChanged(ChipGroup group, int checkedId) {
        if (group.getId() != this.chipGroup.getId()) {
            return;
        }

        // This reads the group's checked chip rather than checkedId. If no chip is checked,
        // neither branch runs and the stored shape is left unchanged.
        if (this.chipGroup.getCheckedChipId() == this.squareChip.getId()) {
            AppDelegate.setSquare(getActivity(), true);
            this.resizeCard.setRadius(AppDelegate.getIconSize() * 0.1f);
        } else if (this.chipGroup.getCheckedChipId() == this.roundChip.getId()) {
            AppDelegate.setSquare(getActivity(), false);
            this.resizeCard.setRadius(AppDelegate.getIconSize() / 2f);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                FrameLayout sheet = dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for every progress change, from the user or from code. The card is sized to
        // progress by progress pixels, and the shape comes from the saved setting; nothing is
        // saved here.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(progress, progress);
        this.resizeCard.setLayoutParams(params);
        this.pixelText.setText(progress + "px");

        if (AppDelegate.isSquare()) {
            this.resizeCard.setRadius(progress * 0.1f);
        } else {
            this.resizeCard.setRadius(progress / 2f);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saving only when the touch ends gives one write per drag instead of one per progress
        // step.
        AppDelegate.setIconSize(getActivity(), seekBar.getProgress());

        Toast toast = Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
