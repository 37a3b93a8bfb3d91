/*
 * Tests of the model classes on top of default SharedPreferences. They cover UserData's completed
 * and favourite lesson lists and category ids, Test JSON parsing and its defaults, the UserOffers
 * chain where a later offer starts as an earlier one ends or its lesson is completed, and
 * UserProfile completion, posting and test results. prefs is fetched before each test, which also
 * marks the session as not the first. Tests seed preferences before startMain so the singleton
 * loads them.
 */
package com.bralezo.ecommerce.affiliates.model;

import backend.Backend;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bralezo.ecommerce.affiliates.HostTestBase;
import com.bralezo.ecommerce.affiliates.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

public class ModelTest extends HostTestBase {

    SharedPreferences prefs;

    @Before
    public void prefs() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        notFirstSession();
    }

    @org.junit.Test
    public void progressFavouritesAndCategories() throws Exception {
        // Seeded before startMain so UserData reads them on load. "gone" is not a course lesson,
        // so only fotoIntro01 counts, giving 1 of 9.
        prefs.edit().putString("completedLessons", "[\"fotoIntro01\",\"gone\"]").putString("favoriteLessons", "[\"fotoTercios\"]").commit();
        startMain(null);
        UserData d = UserData.Instance();
        assertEquals(1, d.GetCompletedLessonsCount());
        assertEquals(9, d.GetLessonsCount());
        d.SaveLessonCompleted("fotoTercios", true);
        assertEquals(2, d.GetCompletedLessonsCount());
        // Completing a lesson also records a video date time, where -1 means none.
        assertNotEquals(-1L, (long) d.GetVideoDateTime("fotoTercios"));
        d.SaveLessonCompleted("fotoIntro01", false);
        assertEquals(1, d.GetCompletedLessonsCount());
        assertFalse(d.LessonCompleted("fotoIntro01"));
        // Unknown ids stay in the stored array and order is kept: fotoIntro01 is dropped, "gone"
        // stays first and fotoTercios is appended.
        assertEquals("[\"gone\",\"fotoTercios\"]", prefs.getString("completedLessons", ""));
        assertTrue(d.isFavorite("fotoTercios"));
        d.SaveFavoriteLessonPref("fotoExpoTxt", true);
        d.SaveFavoriteLessonPref("fotoTercios", false);
        assertFalse(d.isFavorite("fotoTercios"));
        assertEquals("[\"fotoExpoTxt\"]", prefs.getString("favoriteLessons", ""));
        // ALL and EXTRA return the same list objects as GetLessons and GetExtra; any other mode,
        // such as 2, gives null.
        assertSame(d.GetLessons(), d.GetLessonsByUIMode(UserData.UIMode.ALL));
        assertSame(d.GetExtra(), d.GetLessonsByUIMode(UserData.UIMode.EXTRA));
        assertNull(d.GetLessonsByUIMode(2));
        // Every known category survives the name-to-id round trip. An unknown name maps to -1, and
        // an unused id such as 3 maps to "".
        for (String c : Arrays.asList("header", "webinar", "video", "slideshow", "test", "videoButton", "text"))
            assertEquals(c, d.GetCategoryFromId(d.GetIdFromCategory(c)));
        assertEquals(-1, d.GetIdFromCategory("audio"));
        assertEquals("", d.GetCategoryFromId(3));
    }

    @org.junit.Test
    public void testParsing() throws Exception {
        // Missing question fields get defaults sized to the answers. q1 gives three answers and no
        // repeat values, so it gets "", "", "", but its two given points are kept as they are. q2
        // has no points, giving 0, 0, and no solution, giving -1.
        Test t = new Test(new JSONObject(
                "{\"type\":\"points\",\"message\":\"m\",\"sendFeedback\":true,\"completeBtnText\":\"GO\",\"repeatValuesData\":[\"r1\",\"r2\"],"
                + "\"questionsData\":[{\"question\":\"q1\",\"answers\":[\"a\",\"b\",\"c\"],\"points\":[1,2],\"solution\":1},"
                + "{\"question\":\"q2\",\"answers\":[\"x\",\"y\"],\"repeatValues\":[\"v\",\"w\"]}]}"));
        assertTrue(t.GetType().equals("points") && t.SendFeedback() && t.GetCompleteBtnText().equals("GO"));
        assertEquals(Arrays.asList("r1", "r2"), t.GetRepeatValues());
        Test.Question q1 = t.GetQuestions().get(0), q2 = t.GetQuestions().get(1);
        assertEquals(Arrays.asList("a", "b", "c"), q1.GetAnswers());
        assertEquals(Arrays.asList(1, 2), q1.GetPoints());
        assertEquals(1, q1.GetCorrectAnswer());
        assertEquals(Arrays.asList("", "", ""), q1.GetRepeatValues());
        assertEquals(Arrays.asList(0, 0), q2.GetPoints());
        assertEquals(-1, q2.GetCorrectAnswer());
        assertEquals(Arrays.asList("v", "w"), q2.GetRepeatValues());

        t = new Test(new JSONObject("{\"type\":\"repeat\",\"repeatValuesData\":[\"v\"],"
                + "\"questionsData\":[{\"question\":\"q\",\"answers\":[\"a\"]},{\"question\":\"no answers\"},{\"question\":\"z\",\"answers\":[\"z\"]}]}"));
        // A question without answers gets an empty list and parsing continues past it. With no
        // questionsData at all, GetQuestions is null and SendFeedback defaults to false.
        assertEquals(3, t.GetQuestions().size());
        assertEquals(0, t.GetQuestions().get(1).GetAnswers().size());
        assertEquals(Arrays.asList("z"), t.GetQuestions().get(2).GetAnswers());
        assertEquals(Arrays.asList("v"), t.GetRepeatValues());
        t = new Test(new JSONObject("{\"message\":\"only\"}"));
        assertNull(t.GetQuestions());
        assertEquals("only", t.GetMessage());
        assertFalse(t.SendFeedback());
    }

    @org.junit.Test
    public void offersChainAndTimeTexts() throws Exception {
        MainActivity main = startMain(null);
        JSONArray offers = new JSONObject(Backend.course()).getJSONObject("options").getJSONArray("offers");
        // Offer_1 started 25 hours ago and its 24-hour span is over. Init therefore activates
        // Offer_2 and saves its start as Offer_1's start plus 24 h, which is an hour ago.
        long start = System.currentTimeMillis() - 25 * 3600000L;
        prefs.edit().putString("user_offers", "{\"Offer_1\":" + start + "}").commit();
        UserOffers o = new UserOffers();
        o.Init(main, offers);
        assertFalse(o.IsActive(0));
        assertTrue(o.IsActive(1));
        assertFalse(o.IsActive(2));
        JSONObject saved = new JSONObject(prefs.getString("user_offers", ""));
        assertEquals(start + 24 * 3600000L, saved.getLong("Offer_2"));
        assertEquals("", o.GetTimeRemaining(1));
        // Completing fotoLuzNat1 ends Offer_2 and activates Offer_3, which is saved with the value
        // asserted; its remaining time reads in days.
        UserData.Instance().SaveLessonCompleted("fotoLuzNat1", true);
        assertFalse(o.IsActive(1));
        assertTrue(o.IsActive(2));
        assertEquals(start + 23 * 3600000L, new JSONObject(prefs.getString("user_offers", "")).getLong("Offer_3"));
        assertEquals("2 dias", o.GetTimeRemaining(2));

        // Offer_1 has 3,725,900 ms left of its 24 hours, which is 1 h 2 min 5.9 s, shown truncated
        // as 01:02:05.
        prefs.edit().putString("user_offers", "{\"Offer_1\":" + (System.currentTimeMillis() - 24 * 3600000L + 3725900) + "}").commit();
        o = new UserOffers();
        o.Init(main, offers);
        assertEquals("01:02:05", o.GetTimeRemaining(0));

        prefs.edit().remove("user_offers").commit();
        o = new UserOffers();
        // With an entry holding only a duration in the middle, Count reports 1 and the first offer
        // starts fresh.
        o.Init(main, new JSONArray().put(offers.get(0)).put(new JSONObject("{\"duration\":5}")).put(offers.get(2)));
        assertEquals(1, o.Count());
        assertTrue(o.IsActive(0));
        Thread.sleep(5); // a full 24 h left, read in the start's own millisecond, is "2 dias"
        // After the sleep, 24 h minus a few milliseconds truncates to 23:59:59.
        assertEquals("23:59:59", o.GetTimeRemaining(0));
    }

    @org.junit.Test
    public void profileCompletionPostAndTestResults() throws Exception {
        // The stored name, mail and accepted conditions make the profile complete. startMain then
        // posts it once to /profile and sets PROFILE_POSTED, which is polled for up to 5 s.
        prefs.edit().putString("user_profile", "{\"name\":\"Ana\",\"mail\":\"ana@mail.example\",\"conditions\":true}").commit();
        startMain(null);
        final UserProfile p = UserData.Instance().getProfile();
        assertTrue(p.Completed());
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return p.getBoolProperty(UserProfile.PROFILE_POSTED); }
        }, 5000);
        List<Map<String, String>> posts = Backend.records("/profile");
        assertEquals(1, posts.size());
        assertEquals("ana@mail.example", new JSONObject(posts.get(0).get("content")).getString("mail"));
        // Turning off contact conditions makes the profile incomplete, even with commercial
        // conditions accepted.
        p.setProperty(UserProfile.ACCEPT_CONTACT_CONDITIONS, false);
        p.setProperty(UserProfile.ACCEPT_COMMERCIAL_CONDITIONS, true);
        assertFalse(p.Completed());

        // Removing from an empty set leaves GetTestResult null. A second result under the same key
        // replaces the first, and results persist, as a fresh UserProfile read from preferences
        // shows.
        p.RemoveTestResult("none");
        assertNull(p.GetTestResult());
        p.AddTestResult("estilo", "retrato");
        p.AddTestResult("estilo", "calle");
        p.AddTestResult("nivel", "40");
        p.RemoveTestResult("nivel");
        assertEquals("{\"estilo\":\"calle\"}", p.GetTestResult().toString());
        assertEquals("calle", new UserProfile(RuntimeEnvironment.getApplication()).GetTestResult().getString("estilo"));
    }
}
