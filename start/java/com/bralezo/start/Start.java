package com.bralezo.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralezo.adlib.Loading;
import com.bralezo.ecommerce.affiliates.MainActivity;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric standing for Android. Starts the backend
 * stand-in, does the host's part (the init providers Android creates before the app), launches the
 * manifest's launcher activity, follows it to MainActivity, lets the course load and prints the
 * screen. With the argument "libraries" it runs the adlib/userlib example instead.
 */
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.mode", args.length > 0 ? args[0] : "app");
        Result result = JUnitCore.runClasses(Host.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            backend.Backend.start();
            // On a device the window is up before the network answers: no course until then.
            backend.Backend.serve("{}");
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.bralezo.ecommerce.affiliates.firebaseinitprovider");
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.bralezo.ecommerce.affiliates.FacebookInitProvider");
            if ("libraries".equals(System.getProperty("start.mode"))) {
                LibrariesExample.run();
                return;
            }
            ActivityController<Loading> loading = Robolectric.buildActivity(Loading.class).setup();
            Intent next = waitForStartedActivity(15000);
            System.out.println("Loading started " + next.getComponent().getClassName());
            loading.pause().stop().destroy(); // the launch clears the task
            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            backend.Backend.serve(null);
            long end = System.currentTimeMillis() + 20000;
            while (UserData.Instance().GetLessons().size() <= 1 && System.currentTimeMillis() < end) idle(100);
            idle(500);
            System.out.println("Lessons loaded: " + (UserData.Instance().GetLessons().size() - 1));
            System.out.println("--- screen ---");
            print(main.getWindow().getDecorView());
            // The first session opens the welcome page over the home: its button leaves it.
            View ok = main.findViewById(com.bralezo.ecommerce.affiliates.R.id.button_ok);
            if (ok != null && ok.isShown()) {
                System.out.println("--- [" + ((TextView) ok).getText() + "] pressed ---");
                ok.performClick();
                idle(500);
                print(main.getWindow().getDecorView());
            }
        }
    }

    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    static Intent waitForStartedActivity(long millis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) idle(100);
        return next;
    }

    /** Prints the visible texts (TextViews, Buttons) of a view tree, one a line. */
    static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0)
                System.out.println((v instanceof android.widget.Button ? "[" + t + "]" : t.toString().trim()));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
