/*
 * Has no onAdFailedToLoad, unlike Google Mobile Ads' AdLoadCallback.
 */
package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdLoadCallback: the load of a full-screen ad. */
public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }
}
