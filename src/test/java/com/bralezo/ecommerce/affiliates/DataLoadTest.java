/*
 * Tests loading the course: every section of a good course reaches UserData, a broken course with
 * no network shows a toast and keeps retrying until the course loads, and a course announcing a
 * newer app version blocks the app with a dialog that cannot be dismissed.
 */
package com.bralezo.ecommerce.affiliates;

import backend.Backend;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.backend.AppVersion;
import com.bralezo.ecommerce.affiliates.model.UserData;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Timer;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DataLoadTest extends HostTestBase {

    @After
    public void stopPolling() throws Exception {
        // The lessons timer on the UserData singleton is cancelled so no retry left from one test
        // keeps running in the next.
        java.lang.reflect.Field f = UserData.class.getDeclaredField("retrieveLessonsTimer");
        f.setAccessible(true);
        Timer t = (Timer) f.get(UserData.Instance());
        if (t != null) t.cancel();
        Backend.reset();
        // alertShown is reset so the version alert can show again in a later test.
        setStatic(AppVersion.class, "alertShown", false);
    }

    @Test
    public void courseLoadsAllSections() throws Exception {
        notFirstSession();
        startMain(null);
        UserData d = UserData.Instance();
        // The served course holds ten lessons; the third has the id checked below.
        assertEquals(10, d.GetLessons().size());
        assertEquals("fotoIntro01", d.GetLessons().get(2).getId());
        assertEquals("premium", d.GetConfigOptionString(UserData.JSON_OPTIONS, "appMode"));
        assertEquals("¿Con qué haces tus fotos?", d.GetConfigOptionString(UserData.JSON_PROFILE, "question"));
        assertTrue(d.GetConfigOptionString(UserData.JSON_WEBINAPP, "webinarPush1").contains("15 minutos"));
        assertEquals("EMPEZAR", d.GetConfigOptionString(UserData.JSON_MAIN_MENU, "buttonBegin"));
        assertEquals(3, d.GetOffers().Count());
    }

    @Test
    public void noNetworkToastsAndRetries() throws Exception {
        notFirstSession();
        Backend.serve("{not json");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo net = cm.getActiveNetworkInfo();
        // Removing the active network makes MainActivity report no internet; the original info is
        // kept for the restore below.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ShadowToast.getTextOfLatestToast() != null; }
        }, 5000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(UserData.Instance().RetrieveLessonsCompleted());
        // At least two requests for the course config while offline show that loading is retried,
        // not given up.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return Backend.records("/shopbucket/hotmart/verticals/fotografia/config_v1.json").size() >= 2; }
        }, 5000);
        // With a good course and the network back, a retry completes the load.
        Backend.serve(null);
        shadowOf(cm).setActiveNetworkInfo(net);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return UserData.Instance().RetrieveLessonsCompleted(); }
        }, 5000);
        assertEquals(10, UserData.Instance().GetLessons().size());
    }

    @Test
    public void newerVersionBlocks() throws Exception {
        notFirstSession();
        // Raising the version code in the course from 1 to 2 makes the app see a newer version.
        Backend.serve(Backend.course().replace("\"code\": 1", "\"code\": 2"));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ShadowDialog.getLatestDialog() != null; }
        }, 5000);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        TextView msg = dlg.findViewById(android.R.id.message);
        assertTrue(msg.getText().toString().startsWith("Hay una nueva versión"));
        // The alert stays showing after dismiss, is not cancelable, and the lessons never finish
        // loading while it is up.
        dlg.dismiss();
        idle(100);
        assertTrue(dlg.isShowing());
        assertFalse(shadowOf(dlg).isCancelable());
        idle(2500);
        assertFalse(UserData.Instance().RetrieveLessonsCompleted());
    }
}
