/*
 * Shows a dialog with one checkbox per permission type, a cancel button and a sample image loaded
 * through Glide, and reports which permission the user asks for. Construct it with a listener,
 * then call show; the constructor looks up the views and registers this object as their click and
 * check listener. When the user checks a box, the listener gets the matching type, and the caller
 * reports the result back through applyState, which checks the box and locks it.
 */
package app.permission;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;

import in.callelin.quanolin.R;

import app.quanolin.DialogUtils;

public class PermissionDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private CheckBox storageBox, audioBox, overlayBox, notificationBox;
    private ImageButton cancelButton;
    private Dialog dialog;
    /**
     * Receives only user-initiated checks, never unchecks.
     */
    private Listener callback;

    public interface Listener {
        void onSelected(PermissionType type);
    }

    public enum PermissionType {
        STORAGE,
        AUDIO,
        NOTIFICATION,
        OVERLAY
    }

    public PermissionDialog(Activity context, Listener listener) {
        callback = listener;
        dialog = DialogUtils.getInstance().createDialog(context, false, R.layout.dialog_permission);
        ImageView centerImage = dialog.findViewById(R.id.imageView);
        com.bumptech.glide.Glide.with(context)
                .load(AppCompatResources.getDrawable(context, R.drawable.permission_sample)).into(centerImage);
        storageBox = dialog.findViewById(R.id.storageCheckBox);
        audioBox = dialog.findViewById(R.id.audioCheckBox);
        notificationBox = dialog.findViewById(R.id.notificationCheckBox);
        overlayBox = dialog.findViewById(R.id.overlayCheckBox);
        cancelButton = dialog.findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);
        storageBox.setOnCheckedChangeListener(this);
        audioBox.setOnCheckedChangeListener(this);
        notificationBox.setOnCheckedChangeListener(this);
        overlayBox.setOnCheckedChangeListener(this);
    }

    /**
     * A granted permission (state true) leaves its box checked and disabled, so it cannot be
     * unchecked or requested again, while false clears it and enables it again. Calling setChecked
     * here also fires onCheckedChanged, but isPressed filters that out, so syncing state never
     * calls the listener.
     */
    public void applyState(PermissionType type, boolean state) {
        switch (type) {
            case STORAGE:
                storageBox.setChecked(state);
                storageBox.setEnabled(!state);
                break;
            case AUDIO:
                audioBox.setChecked(state);
                audioBox.setEnabled(!state);
                break;
            case NOTIFICATION:
                notificationBox.setChecked(state);
                notificationBox.setEnabled(!state);
                break;
            case OVERLAY:
                overlayBox.setChecked(state);
                overlayBox.setEnabled(!state);
        }
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Only touch-driven changes pass, so programmatic updates such as those from applyState do
        // not loop back into the listener.
        if (!button.isPressed()) return;
        // Boxes are matched by view id, and only a change to checked is reported; when the user
        // unchecks a box, nothing happens.
        if (button.getId() == storageBox.getId() && isChecked) {
            callback.onSelected(PermissionType.STORAGE);
        } else if (button.getId() == audioBox.getId() && isChecked) {
            callback.onSelected(PermissionType.AUDIO);
        } else if (button.getId() == notificationBox.getId() && isChecked) {
            callback.onSelected(PermissionType.NOTIFICATION);
        } else if (button.getId() == overlayBox.getId() && isChecked) {
            callback.onSelected(PermissionType.OVERLAY);
        }
    }

    /**
     * Any other clicked view is ignored; only the cancel button dismisses the dialog.
     */
    @Override public void onClick(View view) {
        if (view.getId() == cancelButton.getId()) dialog.dismiss();
    }
}
