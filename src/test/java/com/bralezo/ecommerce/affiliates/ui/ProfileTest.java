/*
 * Robolectric tests of the profile form. They cover validation toasts, saving and posting the
 * profile with its quiz answer and lead page, reopening with saved values, the gender and
 * birth-year variant, skipping, and posting a stored but unposted profile at start. Helpers reach
 * the FragmentProfile in the container (asserting it is there), type into fields, and press OK
 * after an optional click while capturing the toast. setUp marks the session as not the first
 * before each test builds main.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.bralezo.ecommerce.affiliates.*;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.model.UserProfile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends HostTestBase {
    MainActivity main;

    @Before
    public void second() {
        notFirstSession();
    }

    View form() {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(f instanceof FragmentProfile);
        return f.getView();
    }

    void set(int id, String text) {
        ((TextView) form().findViewById(id)).setText(text);
    }

    /**
     * ShadowToast is reset first so an older toast is not taken for this press's. An id of 0 means
     * no extra click before OK.
     */
    String ok(int id) {
        ShadowToast.reset();
        if (id != 0) click(form(), id);
        click(form(), R.id.profile_button_ok);
        return ShadowToast.getTextOfLatestToast();
    }

    String lastPage() {
        return shadowOf((WebView) main.findViewById(R.id.webViewForLeads)).getLastLoadedUrl();
    }

    static boolean checked(View v, int id) {
        return ((CompoundButton) v.findViewById(id)).isChecked();
    }

    static void waitPosted() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return UserData.Instance().getProfile().getBoolProperty(UserProfile.PROFILE_POSTED); }
        }, 5000);
    }

    @Test
    public void promptSavesPostsProfileLeadAndTestResults() throws Exception {
        main = startMain(null);
        UserProfile p = UserData.Instance().getProfile();
        set(R.id.profile_name, "Ana 3");
        // The name field ends up empty after "Ana 3" is typed, so that text is refused.
        assertEquals("", ((TextView) form().findViewById(R.id.profile_name)).getText().toString());
        set(R.id.profile_name, "Ana");
        set(R.id.profile_mail, "Ana@Fotos.example");
        // answer2 is stored as option "2", and the mail is kept with its capitals as typed.
        click(form(), R.id.profile_answer2);
        click(form(), R.id.contact_terms_radio);
        ok(R.id.comercial_terms_radio);
        idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentMainMenu);
        assertTrue(p.Completed());
        assertEquals("Ana@Fotos.example", p.getProperty(UserProfile.MAIL));
        assertEquals("2", p.getProperty(UserProfile.OPTION_SELECTED));
        // Once posted, the profile JSON has gone to /profile and the quiz answer to /sd as an HTML
        // question-and-answer line. The leads web view ends on the list page.
        waitPosted();
        String sent = backend.Backend.records("/profile").get(0).get("content");
        assertEquals("Ana", new JSONObject(sent).getString("name"));
        Map<String, String> answer = TestActivityTest.waitPost("/sd", "<b>¿Con qué haces tus fotos?</b><br>Con una cámara compacta<br>");
        assertEquals("Resultado del Profile de la App fotografia", answer.get("subject"));
        assertTrue(lastPage().endsWith("/mailchimpList.html"));

        // Reopening the form restores the saved mail, the chosen answer and both terms checks.
        Utils.OpenProfile(main);
        idle(100);
        View v = form();
        assertEquals("Ana@Fotos.example", ((TextView) v.findViewById(R.id.profile_mail)).getText().toString());
        assertTrue(checked(v, R.id.profile_answer2) && checked(v, R.id.contact_terms_radio) && checked(v, R.id.comercial_terms_radio));
        // With a test result stored, OK loads a test-form page named from the test id and value
        // (fotoTestEst, paisaje), and the result set is emptied afterwards.
        p.AddTestResult("fotoTestEst", "paisaje");
        ok(0);
        assertTrue(lastPage().endsWith("/testform_fotoTestEst_paisaje.html"));
        assertEquals(0, p.GetTestResult().length());
    }

    @Test
    public void validationMessagesKeepFormAndSkipSavesNothing() throws Exception {
        main = startMain(null);
        // The toasts show the order of the checks. Mail format comes first, whether empty or
        // "ana@". A missing name or answer comes next. The terms come last, and they need both
        // boxes, so answer3 plus contact alone still gives the terms message.
        String badMail = main.getString(R.string.profile_mail_incorrect);
        String missing = main.getString(R.string.profile_missing_data);
        String terms = main.getString(R.string.profile_terms_not_accepted);
        assertEquals(badMail, ok(0));
        set(R.id.profile_mail, "ana@");
        assertEquals(badMail, ok(0));
        set(R.id.profile_mail, "ana@fotos.example");
        assertEquals(missing, ok(0));
        set(R.id.profile_name, "Ana");
        assertEquals(missing, ok(0));
        assertEquals(terms, ok(R.id.profile_answer3));
        assertEquals(terms, ok(R.id.contact_terms_radio));
        assertFalse(UserData.Instance().getProfile().Completed());
        // Skip leaves for the main menu without completing or posting anything.
        click(form(), R.id.profile_button_skip);
        idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentMainMenu);
        assertFalse(UserData.Instance().getProfile().Completed());
        assertTrue(backend.Backend.records("/profile").isEmpty());
    }

    @Test
    public void genderFormAsksGenderAndBirthYear() throws Exception {
        JSONObject course = new JSONObject(backend.Backend.course());
        // Setting profile.gender in the course hides the question block and shows the gender
        // block. No option is chosen, so OPTION_SELECTED is stored as "-1".
        course.getJSONObject("profile").put("gender", true);
        backend.Backend.serve(course.toString());
        main = startMain(null);
        assertEquals(View.GONE, form().findViewById(R.id.profile_question_container).getVisibility());
        assertEquals(View.VISIBLE, form().findViewById(R.id.profile_sex_container).getVisibility());
        set(R.id.profile_name, "Ana");
        set(R.id.profile_mail, "ana@fotos.example");
        click(form(), R.id.contact_terms_radio);
        click(form(), R.id.comercial_terms_radio);
        String missing = main.getString(R.string.profile_missing_data);
        // Gender and birth year are both required: the missing-data message appears before woman
        // is chosen, and again before a year is picked.
        assertEquals(missing, ok(0));
        assertEquals(missing, ok(R.id.profile_woman));
        click(form(), R.id.profile_birthyearContainer);
        // Accepting the picker unchanged gives its default year, the current year minus 18.
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        ok(0);
        UserProfile p = UserData.Instance().getProfile();
        assertTrue(p.Completed());
        assertEquals("female", p.getProperty(UserProfile.GENDER));
        assertEquals("" + (Calendar.getInstance().get(Calendar.YEAR) - 18), p.getProperty(UserProfile.BIRTH_YEAR));
        assertEquals("-1", p.getProperty(UserProfile.OPTION_SELECTED));
    }

    @Test
    public void completeUnpostedProfileIsPostedAtStart() throws Exception {
        // A complete profile stored with posted false is sent to /profile during startup, and the
        // main menu opens with no prompt.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("user_profile",
                "{\"name\":\"Ana\",\"mail\":\"ana@fotos.example\",\"conditions\":true,\"posted\":false}").commit();
        main = startMain(null);
        waitPosted();
        assertTrue(backend.Backend.records("/profile").get(0).get("content").contains("ana@fotos.example"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentMainMenu);
    }
}
