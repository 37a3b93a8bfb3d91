/*
 * Compares the installed app's version code with a required minimum. When the app is too old, it
 * shows a dialog that cannot be cancelled and reopens itself whenever dismissed; its button calls
 * Utils.RateApp with the package name. Callers use IsUpdateNeeded to decide, then call
 * BlockForUpdate with an Activity. A static flag limits the dialog to one setup per process.
 */
package com.bralezo.ecommerce.affiliates.backend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.bralezo.ecommerce.affiliates.Utils;

public class AppVersion {
    // Makes sure the blocking update dialog is only set up once.
    static boolean alertShown = false;

    /**
     * Returns true only when minVersion is strictly greater than the installed versionCode. For
     * example, versionCode 12 with minVersion 12 gives false, while minVersion 13 gives true.
     */
    public static boolean IsUpdateNeeded(Context context, int minVersion) {
        int versionCode = 0;
        boolean updateNeeded = false;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (minVersion > versionCode) {
            updateNeeded = true;
        } else {
            updateNeeded = false;
        }

        return updateNeeded;
    }

    public static void BlockForUpdate(final Activity activity, final String message) {
        if(!alertShown) {
            // The flag is set before the work is posted to the UI thread. A second call arriving
            // before the runnable runs is therefore still ignored.
            alertShown = true;

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The dialog's only button is the negative one. Clicking it calls RateApp, and
                    // the dismissal that follows the click fires the reopen listener below.
                    final AlertDialog alert = new AlertDialog.Builder(activity).setTitle("Nueva versión disponible").setMessage(message).setNegativeButton("Actualizar", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.RateApp(activity,activity.getPackageName());
                        }
                    }).create();
                    // Reopen the dialog whenever it gets dismissed so the app stays blocked.
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                                   @Override
                                                   public void onDismiss(DialogInterface dialog) {
                                                       alert.show();
                                                   }
                                               }
                    );
                    // The back key and outside touches cannot close the dialog. The only dismissal
                    // left is the button click, which the listener above undoes.
                    alert.setCancelable(false);
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                }
            });
        }


    }

}
