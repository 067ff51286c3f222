/*
 * This class has only the dismissal callback, while the SDK's class also reports showing, show
 * failure, impression and click.
 */
package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' FullScreenContentCallback: the close of a full-screen ad. */
public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }
}
