// Stand-in for Facebook Audience Network's AudienceNetworkAds (com.facebook.ads): SDK start.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
        Log.i("Ads", "Audience Network stand-in initialized for " + context.getPackageName());
    }
}
