/*
 * Supplies a PendingIntent immutability flag chosen by platform version and computed once at class
 * load. Also wraps PendingIntent.getActivity, passing flags through unchanged.
 */
package app.ipc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public abstract class PendingIntentCompat {

    public static final int immutableFlag;

    // PendingIntent.FLAG_IMMUTABLE on API 31 and later and on API 30 previews with codenames S to Z, else 0.
    static {
        int flag = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // API 30 release builds report the codename "REL", which has more than one letter, so
            // they keep 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.VERSION.CODENAME.length() == 1) {
                char code = Build.VERSION.CODENAME.charAt(0);
                if (code >= 'S' && code <= 'Z') {
                    flag = PendingIntent.FLAG_IMMUTABLE;
                }
            }
        } else {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }
        immutableFlag = flag;
    }

    public static PendingIntent getActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        // immutableFlag is not added here; callers must OR it into flags themselves.
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
