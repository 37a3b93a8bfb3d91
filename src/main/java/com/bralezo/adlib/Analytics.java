/*
 * Wraps one Firebase Analytics instance used for the package's event logging.
 */
package com.bralezo.adlib;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.RequiresPermission;

import com.bralezo.userlib.Log;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
    private static FirebaseAnalytics mFirebaseAnalytics = null;

    @RequiresPermission(allOf = { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK" } )
    public static void Init(Context context) {
        // Repeated Init calls keep the first instance.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
    }

    protected static void TrackEvent(String eventName) {
        TrackEvent(eventName, null);
    }

    /**
     * Init must run first: until then mFirebaseAnalytics is null and logging throws a
     * NullPointerException. A null bundle logs the event without parameters.
     */
    protected static void TrackEvent(String eventName, Bundle params) {
        Log.Info("TrackEvent => " + eventName);
        mFirebaseAnalytics.logEvent(eventName, params);
    }
}
