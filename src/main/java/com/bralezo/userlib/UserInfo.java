/*
 * Public entry point. Init, called once with any activity, hooks up the lifecycle tracker, opens
 * Firebase Analytics and private preferences, and schedules a one-off install quality check. Each
 * getter checks initialization first; before Init it logs an error and returns 0, false or null.
 */
package com.bralezo.userlib;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresPermission;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Timer;
import java.util.TimerTask;

public class UserInfo {
  static final String PREFERENCESFILE = "TT17992023";
  static final String SESSIONPREFKEY = "sessionCount";

  static FirebaseAnalytics firebase = null;
  static Application application = null;
  static SharedPreferences localPrefs = null;
  static boolean isInit = false;

  @RequiresPermission(allOf = { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK})
  public static void Init(Activity context) {
    // Later calls are ignored, so only one tracker is registered and one timer scheduled.
    if (isInit)
      return;
    isInit = true;
    application = context.getApplication();

    // Track app state
    application.registerActivityLifecycleCallbacks(new ActivityTracker());

    firebase = FirebaseAnalytics.getInstance(context);
    localPrefs = context.getSharedPreferences(PREFERENCESFILE, Context.MODE_PRIVATE);

    // 90000 ms is 90 seconds; the Timer runs the task on its own background thread.
    new Timer().schedule(new InstallQualityCheckTimer(), 90000); // Wait 1.5 minutes before checking install quality
  }
  public static int GetSessionCount() {
    return (InitCheck()) ? localPrefs.getInt(SESSIONPREFKEY, 0) : 0;
  }
  public static boolean IsAppRunning() {
    return (InitCheck()) ? ActivityTracker.IsActive() : false;
  }
  public static int GetRunningSeconds() {
    return (InitCheck()) ? ActivityTracker.GetActiveSeconds() : 0;
  }
  public static FirebaseAnalytics GetFirebase() { return (InitCheck()) ? firebase : null; }
  public static void SetUserQuality(int ranking)
  {
    if (!InitCheck())
      return;
    Log.Debug( "New Install Quality: " + ranking);
    firebase.setUserProperty("installQuality", Integer.toString(ranking));
  }

  static boolean InitCheck() {
    if (!isInit)
      Log.Error( "UserLib is not initialized");
    return isInit;
  }
  /**
   * Called by the tracker on each resume that starts a session; the commit persists the count, so
   * it keeps growing across launches.
   */
  static void NewSession() {
    int sessionCount = localPrefs.getInt(SESSIONPREFKEY, 0);
    ++sessionCount;
    localPrefs.edit().putInt(SESSIONPREFKEY, sessionCount).commit();
    Log.Info( "New Session: " + sessionCount);
  }

  static class InstallQualityCheckTimer extends TimerTask {
    @Override
    public void run() {
      // Post the check to the main thread
      Handler handler = new Handler(Looper.getMainLooper());
      // Hands the check to the main looper, the thread on which the lifecycle callbacks update the
      // tracker's static counts.
      handler.post(new Runnable() {
        @Override
        public void run() {
          Log.Debug( "Checking Install Quality...");
          // Ranks the user 100 only from the second session on and after more than 45 foreground
          // seconds; otherwise no property is set.
          if (GetSessionCount() > 1 && GetRunningSeconds() > 45)
            SetUserQuality(100);
        }
      });
    }
  }
}
