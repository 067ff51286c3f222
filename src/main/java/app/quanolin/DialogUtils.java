package app.quanolin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.Locale;

import in.callelin.quanolin.AppDelegate;
import in.callelin.quanolin.R;

/**
 * Dialogs shared by the screens (layout dialogs, loading and progress dialogs, the upgrade offer)
 * and the helpers that turn the naming and button-position settings into a date pattern and a
 * gravity.
 */
public class DialogUtils {

    /** The choices of the upgrade dialog. */
    public interface UpgradeListener {
        void onUpgrade();

        void onWatchAd();
    }

    private static DialogUtils instance;

    private static final String[] DATE_PATTERNS = {"dd-MM-yyyy", "MM-dd-yyyy", "yyyy-MM-dd"};
    private static final int[] GRAVITIES = {
            Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT, Gravity.CENTER,
            Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT
    };

    public static DialogUtils getInstance() {
        if (instance == null) {
            instance = new DialogUtils();
        }
        return instance;
    }

    /** Switches the app between day and night themes, dialogs included. */
    public void setNightModeEnabled(boolean enabled) {
        AppCompatDelegate.setDefaultNightMode(enabled ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** A plain dialog without a title that shows the given layout; the caller finds its views and shows it. */
    public Dialog createDialog(Context context, boolean cancelable, int layoutRes) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRes);
        dialog.setCancelable(cancelable);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    /** A small spinner with a message, which the user cannot dismiss. */
    public Dialog createLoadingDialog(Context context, String message) {
        return createWaitDialog(context, message, new ProgressBar(context));
    }

    /** A horizontal, indeterminate progress bar with a message, which the user cannot dismiss. */
    public Dialog createProgressDialog(Activity activity, String message) {
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        return createWaitDialog(activity, message, bar);
    }

    private Dialog createWaitDialog(Context context, String message, ProgressBar bar) {
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(bar);
        TextView text = new TextView(context);
        text.setText(message);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        return dialog;
    }

    /** Offers the shop and, where offerAd is true, an ad instead; each choice goes to the listener. */
    public void showUpgradeDialog(Activity activity, boolean offerAd, final UpgradeListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.upgrade_dialog_title)
                .setMessage(offerAd ? R.string.upgrade_dialog_message_ad : R.string.upgrade_dialog_message)
                .setPositiveButton(R.string.upgrade_dialog_upgrade, (dialog, which) -> listener.onUpgrade())
                .setNegativeButton(R.string.upgrade_dialog_cancel, null);
        if (offerAd) {
            builder.setNeutralButton(R.string.upgrade_dialog_watch_ad, (dialog, which) -> listener.onWatchAd());
        }
        builder.show();
    }

    /** The date part of file names, after the naming setting (0 day first, 1 month first, 2 year first). */
    public String getDateFormatPattern() {
        return DATE_PATTERNS[AppDelegate.getNameConvention()] + "_HH-mm-ss";
    }

    /** Where the floating button starts, after the button-position setting (0 to 4, see MainActivity). */
    public int getGravity() {
        return GRAVITIES[AppDelegate.getBtnPos()];
    }

    /** Closes the notification shade; from Android 12 the platform refuses this broadcast and closes it itself. */
    public void closeSystemDialogs(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    public static String humanReadableByteCount(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }
}
