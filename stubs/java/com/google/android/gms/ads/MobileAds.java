// Stand-in for Google Mobile Ads (AdMob) MobileAds, com.google.android.gms.ads: SDK start.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context) {
        Log.i("Ads", "Mobile Ads stand-in initialized for " + context.getPackageName());
    }
}
