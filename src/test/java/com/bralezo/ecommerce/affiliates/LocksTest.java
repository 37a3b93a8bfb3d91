/*
 * Robolectric tests of lesson locks: a lock by another lesson with a countdown, locks by date and
 * by profile, page timers, and how UserData reads lock settings from the course config. Most tests
 * either replace the served course with Backend.serve or start from the default one. They then
 * call open(lesson) to show a lesson in the viewer and go() to move the pager. lockText() and
 * dialogText() read what the currently shown page reports. Lessons are numbered from 1, and lesson
 * n sits on pager item n - 1.
 */
package com.bralezo.ecommerce.affiliates;

import backend.Backend;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.model.Lesson;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.model.UserProfile;
import com.bralezo.ecommerce.affiliates.ui.FragmentProfile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.*;

public class LocksTest extends HostTestBase {

    MainActivity main;

    @After
    public void closeViewer() {
        // Empties the back stack including its first entry, so the viewer does not carry over into
        // the next test.
        if (main != null) main.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    MainActivity open(int lesson) throws Exception {
        notFirstSession();
        main = startMain(null);
        main.onBackPressed();
        // Shows the viewer on the given one-based lesson; the long idle lets the viewer and its
        // page settle.
        Utils.ShowAndPlayLesson(main, lesson);
        idle(300);
        return main;
    }

    View page() {
        // Pages are child fragments of the viewer, and only the current one is menu-visible;
        // returns null when none is.
        Fragment v = main.getSupportFragmentManager().findFragmentByTag(Constants.LESSON_VIEWER_FRAGMENT);
        for (Fragment f : v.getChildFragmentManager().getFragments())
            if (f.isMenuVisible()) return f.getView();
        return null;
    }

    void go(int lesson) throws Exception {
        ((ViewPager) main.findViewById(R.id.lessons_pager)).setCurrentItem(lesson - 1, false);
        // Waits long enough for the page's lock timer to refresh its text, which the assertions
        // that follow rely on.
        idle(1200);
    }

    String lockText() {
        TextView t = page().findViewById(R.id.locked_text);
        // null means the lock text is hidden, which the tests take as unlocked.
        return t.isShown() ? t.getText().toString() : null;
    }

    String dialogText(int button) {
        click(page(), button);
        // Reads the message of the dialog that the click on a locked page opened.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void lessonLockCountsDownAfterTheOtherIsViewed() throws Exception {
        open(6);
        // Lesson 6 is locked until the lesson at list index 2 has been viewed.
        String other = UserData.Instance().GetLessons().get(2).getNumber();
        assertEquals("Completa antes la lección " + other, lockText());
        assertEquals("Completa antes la lección " + other, dialogText(R.id.action_container));
        go(2);
        // Using lesson 2 saves its view date, which starts the countdown for lesson 6.
        click(page(), R.id.action_container);
        go(6);
        // The wait has just started, so up to about ten seconds may already be gone: 00:30:00 down
        // to 00:29:50.
        assertTrue(lockText(), lockText().matches("Disponible en 00:(29:5\\d|30:00)"));
        assertEquals(main.getString(R.string.lesson_locked_timer_dialog), dialogText(R.id.action_container));
        // Moves the stored view date 31 minutes back through reflection; at the next timer tick
        // the lock has ended, the text hides and the favourite control appears.
        Field f = UserData.class.getDeclaredField("lessonsViewDate");
        f.setAccessible(true);
        ((JSONObject) f.get(UserData.Instance())).put("fotoIntro01", System.currentTimeMillis() - 31 * 60000);
        idle(1200);
        assertNull(lockText());
        assertTrue(page().findViewById(R.id.fav_container).isShown());
    }

    @Test
    public void dateAndProfileLocks() throws Exception {
        open(9);
        Lesson dated = UserData.Instance().GetLessons().get(9);
        assertEquals("Disponible el " + dated.getLockedDate(), lockText());
        assertEquals("Disponible el " + dated.getLockedDate(), dialogText(R.id.action_container));
        go(8);
        // Lesson 8 is locked by the profile.
        assertEquals(main.getString(R.string.lesson_locked_profile), lockText());
        UserProfile p = UserData.Instance().getProfile();
        p.setProperty(UserProfile.NAME, "Ana");
        p.setProperty(UserProfile.MAIL, "ana@mail.example");
        // Name and mail alone do not unlock it; pressing start opens the profile screen instead.
        click(page(), R.id.start_test);
        idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentProfile);
        p.setProperty(UserProfile.ACCEPT_CONTACT_CONDITIONS, true);
        // Accepting the conditions completes the profile: fotoTestEst opens, while fotoRetrato
        // stays locked by its date.
        assertFalse(UserData.Instance().IsLessonLocked("fotoTestEst"));
        assertTrue(UserData.Instance().IsLessonLocked("fotoRetrato"));
    }

    @Test
    public void dateLockAtTwelveOClockPassed() throws Exception {
        Calendar c = Calendar.getInstance(); // the last noon or midnight: "12:00 PM" or "12:00 AM"
        c.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY) < 12 ? 0 : 12);
        c.set(Calendar.MINUTE, 0);
        // Formats with a 12-hour clock and an English AM/PM marker, so the moment just passed
        // reads as 12:00.
        String date = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH).format(c.getTime());
        // Puts that date into every lock_date of the course.
        Backend.serve(Backend.course().replaceAll("(\"lock_date\": \")[^\"]+", "$1" + date));
        notFirstSession();
        startMain(null);
        assertFalse(date, UserData.Instance().IsLessonLocked("fotoRetrato"));
    }

    static int timers() {
        int n = 0;
        // Counts the live threads that the page and main menu timers run under, so a test can
        // check they do not pile up.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && (t.getName().equals("lessonDetailsUI") || t.getName().equals("fragmentMainMenuTimer"))) n++;
        return n;
    }

    @Test
    public void longWaitShowsAllHoursAndPagesOutOfViewStopTheirTimers() throws Exception {
        // The text lesson locked too, and a wait of 25.5 hours after the first lesson.
        Backend.serve(Backend.course().replace("\"category\": \"text\",", "\"category\": \"text\", \"locked\": \"true\", "
                + "\"lessonLockSettings\": {\"lockedBy\": [\"profile\"]},").replace("\"lock_time\": \"30\"", "\"lock_time\": \"1530\""));
        open(2);
        click(page(), R.id.action_container);
        // Lesson 5 is at item 4; showing it creates the adjacent pages too, and each of them is
        // locked.
        go(5); // the text, test and video pages, each locked
        int n = timers();
        // Leaving and coming back must not start new timer threads, so pages that go out of view
        // stop theirs.
        go(1);
        go(5);
        assertEquals(n, timers());
        go(6);
        // A lock_time of 1530 minutes is 25 h 30 min, so the hours field goes past 24.
        assertTrue(lockText(), lockText().matches("Disponible en 25:(29:5\\d|30:00)"));
    }

    /**
     * Builds a video lesson; the locked and lessonLockSettings keys are left out when their
     * argument is null.
     */
    static String lesson(String id, String locked, String settings) {
        return "{\"id\":\"" + id + "\",\"category\":\"video\"" + (locked == null ? "" : ",\"locked\":\"" + locked + "\"")
                + (settings == null ? "" : ",\"lessonLockSettings\":" + settings) + "}";
    }

    @Test
    public void lockDataFromTheConfig() throws Exception {
        // Copies the lock_date of the default course, which the test uses as a future date for
        // lesson f.
        String future = Backend.course().replaceAll("(?s).*\"lock_date\": \"([^\"]+)\".*", "$1");
        Backend.serve("{\"options\":{\"appMode\":\"Contenido\"},\"profile\":{},\"webinapp\":{},\"mainMenu\":{},\"lessons\":["
                + lesson("a", null, null) + ","
                + lesson("b", "TRUE", "{\"lockedBy\":[\"date\"],\"lock_date\":\"01/01/2000 10:00 AM\"}") + ","
                + lesson("c", "true", null) + ","
                + lesson("d", "true", "{\"lockedBy\":[\"lesson\"],\"lock_lesson\":\"\"}") + ","
                + lesson("e", "true", "{\"lockedBy\":[\"lesson\"],\"lock_lesson\":\"zzz\"}") + ","
                + lesson("f", "true", "{\"lockedBy\":[\"profile\",\"date\"],\"lock_date\":\"" + future + "\"}") + ","
                + lesson("g", "yes", "{\"lockedBy\":[\"profile\"]}") + ","
                + lesson("h", "true", "{\"lockedBy\":[\"date\"],\"lock_date\":\"soon\"}") + ","
                + lesson("i", "true", "{\"lockedBy\":\"date\",\"lock_date\":\"01/01/2000 10:00 AM\"}") + ","
                + lesson("k", "true", "{\"lockedBy\":[\"lesson\",\"time\"],\"lock_lesson\":\"a\",\"lock_time\":\"90\"}") + ","
                + "{\"id\":\"s\",\"category\":\"slideshow\",\"numSlides\":\"x\"},{\"id\":\"w\",\"category\":\"webinar\"}]}");
        notFirstSession();
        startMain(null);
        UserData d = UserData.Instance();
        ArrayList<Lesson> ls = d.GetLessons();
        StringBuilder ids = new StringBuilder();
        for (int i = 1; i < ls.size(); i++) ids.append(ls.get(i).getId());
        // The ids from index 1 show that c, i and s are not loaded there.
        assertEquals("abdefghk", ids.toString());
        // A locked value of "TRUE" counts as a config lock, while d and g, at indexes 3 and 6, do
        // not.
        assertTrue(ls.get(2).isLockedByConfig());
        assertFalse(ls.get(3).isLockedByConfig() || ls.get(6).isLockedByConfig());
        // Lessons 1 to 7 are open except f: b's date is in 2000, d names an empty lesson, e names
        // an unknown one and h's date cannot be read.
        for (int i = 1; i <= 7; i++) if (i != 5) assertFalse(ls.get(i).getId(), d.IsLessonLocked(i, UserData.UIMode.ALL));
        // A lock on an unknown lesson reports the number #0.
        assertEquals("#0", d.GetLessonLockedNumberByLessonIndex(4, UserData.UIMode.ALL));
        // f reports profile while the profile is incomplete, and date once it is complete.
        assertEquals("profile", d.GetLockedReason(5, UserData.UIMode.ALL));
        UserProfile p = d.getProfile();
        p.setProperty(UserProfile.NAME, "Ana");
        p.setProperty(UserProfile.MAIL, "ana@mail.example");
        p.setProperty(UserProfile.ACCEPT_CONTACT_CONDITIONS, true);
        assertEquals("date", d.GetLockedReason(5, UserData.UIMode.ALL));
        assertEquals("lesson", d.GetLockedReason(8, UserData.UIMode.ALL));
        // -1 means k's waiting time has not started, because a has not been viewed yet.
        assertEquals(-1, d.GetRemainingLockTimeMillis(8, UserData.UIMode.ALL));
        d.SaveLessonDate("a");
        assertTrue(d.IsLessonLockedByOtherLesson(8, UserData.UIMode.ALL));
        long left = d.GetRemainingLockTimeMillis(8, UserData.UIMode.ALL);
        // After a is viewed, k waits 90 minutes, that is 5,400,000 ms, and the test allows up to
        // ten seconds to have passed.
        assertTrue("" + left, left > 5390000 && left <= 5400000);
    }
}
