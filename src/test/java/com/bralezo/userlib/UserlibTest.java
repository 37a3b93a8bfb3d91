/*
 * Checks userlib's session counting, running seconds and install-quality check across activity
 * lifecycles under Robolectric. ActivityTracker's static fields are reset by reflection before
 * each test, so each test starts with no current activity and no counted time. Rather than
 * waiting, the tests move ActivityTracker's resumeTime or the stored pauseTime into the past, so
 * time passes without sleeping.
 */
package com.bralezo.userlib;

import android.app.Activity;

import com.bralezo.adlib.Loading;
import com.bralezo.ecommerce.affiliates.HostTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

public class UserlibTest extends HostTestBase {

    @Before
    public void freshTracker() throws Exception {
        setStatic(ActivityTracker.class, "currentActivity", null);
        setStatic(ActivityTracker.class, "resumeTime", 0L);
        setStatic(ActivityTracker.class, "activeSeconds", 0);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * pauseTime is kept in seconds, like now(), so this makes the last pause look that many
     * seconds ago.
     */
    private static void pausedAgo(long seconds) {
        UserInfo.localPrefs.edit().putLong("pauseTime", now() - seconds).commit();
    }

    /**
     * Runs one quality check synchronously and reports whether it logged a quality of 100 under
     * the TARKIN-USERLIB tag. The log is cleared first so an earlier check cannot count.
     */
    private static boolean qualitySet() throws Exception {
        ShadowLog.clear();
        new UserInfo.InstallQualityCheckTimer().run();
        idle(50);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TARKIN-USERLIB"))
            if (item.msg.endsWith("New Install Quality: 100")) return true;
        return false;
    }

    @Test
    public void splashStartsSessionTracking() throws Exception {
        assertEquals(0, UserInfo.GetSessionCount());
        ActivityController<Loading> splash = Robolectric.buildActivity(Loading.class).setup();
        // Setting up the splash alone starts the first session, and resuming after a short pause
        // adds none.
        assertEquals(1, UserInfo.GetSessionCount());
        assertTrue(UserInfo.IsAppRunning());
        splash.pause();
        assertFalse(UserInfo.IsAppRunning());
        splash.resume();
        assertEquals(1, UserInfo.GetSessionCount());
    }

    @Test
    public void sessionsActiveSecondsAndQuality() throws Exception {
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).create();
        UserInfo.Init(a.get());
        a.start().resume();
        assertEquals(1, UserInfo.GetSessionCount());
        setStatic(ActivityTracker.class, "resumeTime", now() - 50);
        assertFalse(qualitySet());
        int seconds = UserInfo.GetRunningSeconds();
        // Allows one second of slack for the clock ticking between setting resumeTime and reading
        // the seconds.
        assertTrue("" + seconds, seconds >= 50 && seconds <= 51);
        assertTrue(UserInfo.GetRunningSeconds() - seconds <= 1);

        setStatic(ActivityTracker.class, "resumeTime", now() - 20);
        a.pause();
        // A gap of 3500 s keeps session 1, while the 3700 s gap below starts session 2.
        pausedAgo(3500);
        a.resume();
        assertEquals(1, UserInfo.GetSessionCount());
        seconds = UserInfo.GetRunningSeconds();
        // The 20 seconds counted at the pause are added to the 50 already seen.
        assertTrue("" + seconds, seconds >= 70 && seconds <= 72);
        a.pause();
        pausedAgo(3700);
        a.resume();
        assertEquals(2, UserInfo.GetSessionCount());
        // The check sets quality 100 in session 2. It does not set it with only 10 active seconds,
        // nor in session 1 above.
        assertTrue(qualitySet());
        setStatic(ActivityTracker.class, "activeSeconds", 10);
        assertFalse(qualitySet());

        ActivityController<Activity> b = Robolectric.buildActivity(Activity.class).setup();
        a.pause();
        // The app stays running while any tracked activity is resumed, and b still is.
        assertTrue(UserInfo.IsAppRunning());
        b.pause();
        assertFalse(UserInfo.IsAppRunning());
        seconds = UserInfo.GetRunningSeconds();
        setStatic(ActivityTracker.class, "resumeTime", now() - 30); // time away counts for nothing
        assertEquals(seconds, UserInfo.GetRunningSeconds());
    }
}
