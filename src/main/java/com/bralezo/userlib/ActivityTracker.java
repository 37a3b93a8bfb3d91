/*
 * Tracks how long the app has an activity in the foreground and when a new session begins, through
 * Android activity lifecycle callbacks that UserInfo.Init registers. Resume records a start time
 * and may start a session. Pause adds the elapsed seconds and saves the pause time. All state is
 * static, so every activity in the process shares it.
 */
package com.bralezo.userlib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Set on resume and cleared only when that same activity pauses, so it is non-null exactly
     * while a tracked activity is in front.
     */
    private static Activity currentActivity = null;
    private final static String PREF_PAUSETIME = "pauseTime";
    private final static int SESSION_SECONDS = 60 * 60;
    private static long resumeTime = 0;
    private static int activeSeconds = 0;

    static boolean IsActive() {
        return (currentActivity != null);
    }
    /**
     * Adds the time since resumeTime only while active, then moves resumeTime to now so a later
     * pause doesn't count those seconds twice; e.g. resume at 1000, call at 1030 gives 30, pause
     * at 1050 adds 20 for 50.
     */
    static int GetActiveSeconds() {
        long timeSeconds = System.currentTimeMillis() / 1000;
        int addSeconds = (int)(timeSeconds - resumeTime);
        if (addSeconds > 0 && IsActive())
            activeSeconds += addSeconds;
        resumeTime = timeSeconds; // Move resume forward to now
        return activeSeconds;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Log.Debug("Created: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.Debug("Started: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) { // Occurs at startup and after backgrounding app
        Log.Debug("Resumed: " + activity.getLocalClassName());
        currentActivity = activity;
        long timeSeconds = System.currentTimeMillis() / 1000;
        long pauseTime = UserInfo.localPrefs.getLong(PREF_PAUSETIME, 0);
        int idleSeconds = (int)(timeSeconds - pauseTime);
        // Example: paused at 5000, resumed at 9000 gives 4000 idle seconds, over 3600, so a new
        // session is counted.
        if (pauseTime == 0 || idleSeconds > SESSION_SECONDS)
            UserInfo.NewSession();
        resumeTime = timeSeconds;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.Debug("Paused: " + activity.getLocalClassName());
        // An activity that pauses after another has already resumed must not clear the newer one
        // or add its time.
        if (currentActivity == activity) {
            currentActivity = null;
            long timeSeconds = System.currentTimeMillis() / 1000;
            int addSeconds = (int)(timeSeconds - resumeTime);
            if (addSeconds > 0)
                activeSeconds += addSeconds;
            UserInfo.localPrefs.edit().putLong(PREF_PAUSETIME, timeSeconds).commit(); // Update pause time
            Log.Debug("Active Seconds: " + activeSeconds);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.Debug("Stopped: " + activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // Ignore
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Ignore
    }
}
