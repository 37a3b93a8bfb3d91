package com.bralezo.ecommerce.affiliates;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bralezo.ecommerce.affiliates.model.UserData;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for every test: the backend stand-in, the init providers Android creates before
 * the app, and the app's static singletons cleared (Robolectric keeps statics between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    @Before
    public void startHost() throws Exception {
        backend.Backend.start();
        backend.Backend.reset();
        setStatic(UserData.class, "instance", null);
        setStatic(com.bralezo.userlib.UserInfo.class, "isInit", false);
        setStatic(Analytics.class, "mFirebaseAnalytics", null);
        setStatic(com.bralezo.adlib.Analytics.class, "mFirebaseAnalytics", null);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.bralezo.ecommerce.affiliates.firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.bralezo.ecommerce.affiliates.FacebookInitProvider");
    }

    /** Starts MainActivity with the intent (null: a plain launch) and waits for the course. */
    protected MainActivity startMain(Intent intent) throws Exception {
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitForCourse();
        return main;
    }

    protected static void waitForCourse() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return UserData.Instance().RetrieveLessonsCompleted(); }
        }, 20000);
        idle(300);
    }

    /** Marks the first session as gone, so no welcome page opens. */
    protected static void notFirstSession() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("firstSession", false).commit();
    }

    /** Runs the main looper for about millis, so posts from other threads get done. */
    protected static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    protected static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
        }
    }

    protected static void click(View root, int id) {
        View v = root.findViewById(id);
        assertTrue("not shown: " + root.getResources().getResourceEntryName(id), v != null && v.isShown());
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
