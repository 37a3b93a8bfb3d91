/*
 * Tests of local reminders and push notifications. The reminders are alarms that MainActivity
 * schedules through AlarmManager on pause and cancels on resume; when they fire, they post
 * notifications. The tests also check what a tap on such a notification opens, and how
 * PushNotificationService turns push messages into screens. The system services are inspected
 * through Robolectric shadows. Activities are started with main() from LiveTestBase, which
 * destroys them after each test.
 */
package com.bralezo.ecommerce.affiliates;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.PushNotifications.PushNotificationService;
import com.bralezo.ecommerce.affiliates.model.TKIntent;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.ui.FragmentInfoDisplay;
import com.bralezo.ecommerce.affiliates.ui.FragmentLessonsViewer;
import com.bralezo.ecommerce.affiliates.ui.HotmartBuyFragment;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NotifyTest extends LiveTestBase {
    Application app;

    @Before
    public void setUp() {
        notFirstSession();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The alarms currently held by the shadow AlarmManager; a cancelled alarm is no longer listed.
     */
    List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    android.app.Notification note(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * The Intent that a PendingIntent was built from, read through its shadow.
     */
    static Intent saved(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent();
    }

    Fragment shown(MainActivity m) {
        return m.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void remindersSetFiredAndCancelled() throws Exception {
        profile("ana@foto.example");
        main(null);
        ActivityController<MainActivity> c = mainCtl;
        // The pause and resume place earlier alarms under the same request codes; the alarms
        // checked below must be the ones set afterwards.
        c.pause().resume(); // reminders set once before, with other texts under the same codes
        UserData u = UserData.Instance();
        long now = System.currentTimeMillis();
        u.SaveWebinarTimestamp("fotoWebinar", now + 2 * 3600000);
        u.SaveLessonDate("fotoIntro01");
        c.pause();
        List<ScheduledAlarm> set = new ArrayList<>(alarms());
        // webinar start, 15 and 60 min before; lesson #6 30 min after #2 was seen; lesson #9 in 3 days
        long[] at = {120, 105, 60, 30, 3 * 24 * 60};
        int[] lesson = {1, 1, 1, 6, 9};
        assertEquals(at.length, set.size());
        for (ScheduledAlarm a : set) {
            Intent it = saved(a.operation);
            // Request codes run from 1 to 5, so code - 1 indexes the at and lesson arrays.
            int i = it.getIntExtra(Notification.REQUEST_CODE_INTENT_PARAM, 0) - 1;
            assertEquals(lesson[i], it.getIntExtra(Notification.LESSON_ID_PUSH_INTENT_PARAM, 0));
            // Each alarm must be due within 90 seconds of its expected time.
            assertTrue(i + ": " + (a.triggerAtTime - now), Math.abs(a.triggerAtTime - now - at[i] * 60000) < 90000);
        }
        c.resume();
        // Resuming cancels every reminder.
        assertEquals(0, alarms().size());

        // Firing the saved operations posts the notifications, whose ids match the request codes.
        for (ScheduledAlarm a : set) a.operation.send();
        idle(100);
        assertEquals("Webinar en vivo!", note(1).extras.getString("android.title"));
        assertEquals("ShowWebinar", saved(note(1).actions[0].actionIntent).getAction());
        assertNull(note(2).actions);
        android.app.Notification n = note(5);
        assertEquals("Nueva lección Desbloqueada", n.extras.getString("android.title"));
        Intent tap = saved(n.actions[0].actionIntent);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Clears the UserData singleton so that the app loads again as on a fresh start.
        setStatic(UserData.class, "instance", null); // the app is started again by the tap
        MainActivity m = main(tap);
        assertTrue(shown(m) instanceof FragmentLessonsViewer);
        // Lesson 9 opens on item 8.
        assertEquals(8, ((ViewPager) m.findViewById(R.id.lessons_pager)).getCurrentItem());
        assertTrue(shown(main(tap)) instanceof FragmentLessonsViewer); // tapped while the app runs
        // Opening the app from a notification removes all notifications.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void remindersAMonthAhead() throws Exception {
        // A month here is 30 days in milliseconds.
        long now = System.currentTimeMillis(), month = 30 * 86400000L;
        String date = new java.text.SimpleDateFormat("dd/MM/yyyy hh:mm a", java.util.Locale.ENGLISH).format(now + month);
        backend.Backend.serve(backend.Backend.course().replaceAll("(\"lock_date\": \")[^\"]+", "$1" + date)
                .replace("\"lock_time\": \"30\"", "\"lock_time\": \"43200\"")); // 30 days
        profile("ana@foto.example");
        main(null);
        UserData u = UserData.Instance();
        u.SaveWebinarTimestamp("fotoWebinar", now + month);
        u.SaveLessonDate("fotoIntro01");
        assertTrue(u.IsLessonLockedByOtherLesson(6, UserData.UIMode.ALL));
        mainCtl.pause();
        assertEquals(5, alarms().size());
        // The earliest reminder, one hour before the webinar, must still be about a month away;
        // the test allows 90 seconds.
        for (ScheduledAlarm a : alarms()) assertTrue("" + (a.triggerAtTime - now), a.triggerAtTime - now > month - 3600000 - 90000);
    }

    @Test
    public void pushOfferOpensInfoThenCheckout() throws Exception {
        String offer = "https://pay.hotmart.example/fotografia/curso-completo?off=push";
        PushNotificationService s = Robolectric.setupService(PushNotificationService.class);
        // Both pushes use notification id 17, so the second replaces the first.
        for (String title : new String[] {"Ayer", "Oferta"}) // the second push replaces the first
            s.onMessageReceived(new RemoteMessage.Builder("fotografia@gcm.googleapis.com").addData("push_type", "offer")
                    .addData("offer_title", title).addData("offer_description", "Solo hoy").addData("offer_button", "Comprar")
                    .addData("offer_data", offer).build());
        Intent tap = saved(note(17).contentIntent);
        // The launcher (Loading) passes its extras on to MainActivity.
        MainActivity m = main(new Intent(app, MainActivity.class).putExtras(tap));
        assertTrue(shown(m) instanceof FragmentInfoDisplay);
        assertEquals("Oferta", ((TextView) m.findViewById(R.id.DetailsTitle)).getText().toString());
        assertEquals("Comprar", ((TextView) m.findViewById(R.id.button_action)).getText().toString());
        click(m.getWindow().getDecorView(), R.id.button_action);
        assertTrue(shown(m) instanceof HotmartBuyFragment);
        assertEquals(offer, shadowOf((android.webkit.WebView) m.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    // Opens the info screen of a push of this type and presses its button.
    Intent act(MainActivity m, String type, String action, String data) {
        // The extra keys are built from the push type; "" + action turns a null action into the
        // string "null".
        Intent i = new Intent().putExtra("push_type", type).putExtra(type + "_action", "" + action).putExtra(type + "_data", data);
        // Shows the info screen for this push and applies the transaction at once, so its button
        // can be clicked.
        Utils.OpenFragment(m.getSupportFragmentManager(), FragmentInfoDisplay.newInstance(new TKIntent(i)));
        m.getSupportFragmentManager().executePendingTransactions();
        click(m.getWindow().getDecorView(), R.id.button_action);
        // Returns the activity the button started, or null if none was started.
        return shadowOf(m).getNextStartedActivity();
    }

    @Test
    public void pushActionsWhatsappTwitter() throws Exception {
        MainActivity m = main(null);
        String wa = "https://wa.me/34600000000?text=hola";
        // With the apps not installed, the messaging push starts nothing and shows a toast
        // instead.
        assertNull(act(m, "whatsapp", null, wa));
        assertEquals("WhatsApp no esta instalado", ShadowToast.getTextOfLatestToast());
        // The profile action still opens a web address when the app is missing.
        assertEquals("https://twitter.com/fotografia", act(m, "twitter", "showProfile", "fotografia").getDataString());
        assertNull(act(m, "twitter", "post", "Aprendo fotos"));
        assertEquals("Twitter no esta instalado", ShadowToast.getTextOfLatestToast());

        // Registers both packages with the shadow PackageManager so that the app-specific links
        // are used.
        for (String p : new String[]{"com.whatsapp", "com.twitter.android"}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = p;
            shadowOf(app.getPackageManager()).installPackage(pi);
        }
        assertEquals(wa, act(m, "whatsapp", null, wa).getDataString());
        assertEquals("twitter://user?screen_name=fotografia", act(m, "twitter", "showProfile", "fotografia").getDataString());
        // An Intent whose push_type is null is not treated as coming from a push.
        assertFalse(new TKIntent(new Intent().putExtra("push_type", (String) null)).isFromFirebase());
        Intent tweet = act(m, "twitter", "post", "Aprendo fotos");
        // Posting becomes a share Intent that carries the text as EXTRA_TEXT.
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("Aprendo fotos", tweet.getStringExtra(Intent.EXTRA_TEXT));
    }
}
