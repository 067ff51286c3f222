/*
 * Shows a full-screen dialog holding one empty view; any dismissal of it, by a tap or by Back,
 * runs onClosed.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * Part of the ad stand-ins (no such class in either ad SDK): the full-screen ad that the
 * stand-in interstitials and rewarded ads show, a blank screen that a tap or Back closes.
 */
public final class BlankAdScreen {

    private BlankAdScreen() {
    }

    /** Shows the blank ad over the context's window; onClosed runs when it is closed. */
    public static void show(Context context, Runnable onClosed) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View blank = new View(context);
        blank.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(blank);
        dialog.setOnDismissListener(d -> onClosed.run());
        dialog.show();
    }
}
