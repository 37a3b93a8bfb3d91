/*
 * Receives a broadcast carrying a string map in the "table" extra. Only when the map's
 * contextPackage entry equals this app's package name does it log and pass the whole map to
 * UserData for referrer processing.
 */
package com.bralezo.ecommerce.affiliates;

import android.Manifest.permission;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.RequiresPermission;

import com.bralezo.ecommerce.affiliates.model.UserData;

import java.util.HashMap;

public class ReferrerReceiver extends BroadcastReceiver {

    public ReferrerReceiver() {
    }

    @RequiresPermission(allOf = {permission.INTERNET, permission.ACCESS_NETWORK_STATE, permission.WAKE_LOCK})
    @Override
    public void onReceive(Context context, Intent intent) {
        HashMap<String,String> table = (HashMap<String,String>) intent.getSerializableExtra("table");
        String ctxpackage = table.get("contextPackage");

        // A missing contextPackage entry or another app's package name makes the broadcast a no-op
        // here.
        if(ctxpackage!=null && ctxpackage.equals(context.getPackageName()))
        {
            Log.Debug("Referrer Received");
            Log.Debug("Referrer Package: " + context.getPackageName());
            UserData.Instance().ProcessReferrerMap(table);
        }
    }
}
