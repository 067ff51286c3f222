// Stand-in for Meta's Audience Network SDK entry point (not served by any registry here).
// There is no network SDK to start, so initialisation is only logged and the app's ad paths run on.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {

    public static void initialize(Context context) {
        Log.i("AudienceNetworkAds", "initialized for " + context.getPackageName());
    }
}
