package com.bralezo.ecommerce.affiliates;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Destroys the activities a test started, so their fragments' timers stop before the next test. */
public abstract class LiveTestBase extends HostTestBase {
    private final List<ActivityController<?>> live = new ArrayList<>();

    protected <T extends Activity> ActivityController<T> launch(Class<T> c, Intent intent) {
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), c);
        ActivityController<T> ac = Robolectric.buildActivity(c, intent).setup();
        live.add(ac);
        return ac;
    }

    /** The last MainActivity started by main(). */
    protected ActivityController<MainActivity> mainCtl;

    protected MainActivity main(Intent intent) throws Exception {
        mainCtl = launch(MainActivity.class, intent);
        waitForCourse();
        return mainCtl.get();
    }

    /** Starts MainActivity with the course landing during the launch, before its window is up. */
    protected MainActivity mainLoadedEarly() throws Exception {
        mainCtl = Robolectric.buildActivity(MainActivity.class).create();
        live.add(mainCtl);
        mainCtl.get().getSupportFragmentManager().executePendingTransactions(); // its first screen
        waitForCourse();
        return mainCtl.start().postCreate(null).resume().visible().get();
    }

    /** A complete profile with this mail, stored before the app reads it. */
    protected static void profile(String mail) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("user_profile",
                "{\"name\":\"Ana\",\"mail\":\"" + mail + "\",\"conditions\":true,\"posted\":true}").commit();
    }

    @After
    public void finishAll() {
        for (ActivityController<?> ac : live) ac.pause().stop().destroy();
    }
}
