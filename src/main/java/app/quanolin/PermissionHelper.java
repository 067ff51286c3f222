package app.quanolin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests the four permissions the capture modes need. STORAGE, AUDIO and NOTIFICATION
 * are runtime permissions, requested through a RequestPermission launcher; OVERLAY is a settings
 * screen, opened through a StartActivityForResult launcher.
 */
public class PermissionHelper {

    public enum PermissionType {
        STORAGE, AUDIO, NOTIFICATION, OVERLAY
    }

    private final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /** The runtime permission behind a type, or null where the platform grants it without asking. */
    private static String permissionOf(PermissionType type) {
        switch (type) {
            case STORAGE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return Manifest.permission.READ_MEDIA_IMAGES;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return Manifest.permission.READ_EXTERNAL_STORAGE;
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            case AUDIO:
                return Manifest.permission.RECORD_AUDIO;
            case NOTIFICATION:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.POST_NOTIFICATIONS : null;
            default:
                return null;
        }
    }

    public boolean hasPermission(PermissionType type) {
        if (type == PermissionType.OVERLAY) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
        }
        String permission = permissionOf(type);
        return permission == null
                || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("unchecked")
    public void requestPermission(ActivityResultLauncher launcher, PermissionType type) {
        if (type == PermissionType.OVERLAY) {
            launcher.launch(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        String permission = permissionOf(type);
        if (permission != null) {
            launcher.launch(permission);
        }
    }
}
