/*
 * Drives the course's test screen under Robolectric: each test builds a TestActivity, answers it
 * by clicking answer buttons by index, then checks the result texts, the posts the backend
 * recorded, what UserData saved and which activity the result button starts. Every MainActivity
 * goes through open so the @After step can clear its fragments. The started-activity queue is
 * emptied before the clicks under test, so the intent read afterwards is the one those clicks
 * started.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.*;

import com.bralezo.ecommerce.affiliates.*;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.model.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.*;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class TestActivityTest extends HostTestBase {
    /**
     * Answer buttons by position: a pick p in the helpers below clicks ANSWERS[p], so picks run 0
     * to 5, and a larger one throws ArrayIndexOutOfBoundsException.
     */
    static final int[] ANSWERS = {R.id.answer_1, R.id.answer_2, R.id.answer_3, R.id.answer_4, R.id.answer_5, R.id.answer_6};
    MainActivity main;
    /**
     * Holds every MainActivity opened through open, the one from loadCourse included, so
     * closePages can reach each of them.
     */
    List<MainActivity> mains = new ArrayList<>();

    @Before
    public void loadCourse() throws Exception {
        notFirstSession();
        main = open(null);
    }

    // Lesson pages refresh on timers; closing them keeps later tests' UserData safe.
    @After
    public void closePages() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry of each activity.
        for (MainActivity m : mains)
            m.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Use this rather than startMain directly, or closePages will not see the activity.
     */
    MainActivity open(Intent intent) throws Exception {
        MainActivity m = startMain(intent);
        mains.add(m);
        return m;
    }

    static TestActivity run(Intent intent, int... picks) {
        // setup() takes the activity through create, start and resume before any pick is clicked,
        // so the first question is already laid out.
        return answer(Robolectric.buildActivity(TestActivity.class, intent).setup().get(), picks);
    }

    static TestActivity answer(TestActivity a, int... picks) {
        // Each pick answers one question: it clicks the answer, then next_question; the tests read
        // the result right after the last pick.
        for (int p : picks) {
            a.findViewById(ANSWERS[p]).performClick();
            a.findViewById(R.id.next_question).performClick();
        }
        return a;
    }

    static TestActivity run(int lesson, int... picks) {
        // lessonIndex chooses the lesson whose questions the activity shows; these tests use 5 and
        // 8.
        return run(new Intent(RuntimeEnvironment.getApplication(), TestActivity.class).putExtra("lessonIndex", lesson), picks);
    }

    static String text(TestActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so looping until null empties the
        // queue and the next call gives only what later clicks started; null means nothing was
        // started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Map<String, String> waitPost(final String path, final String part) throws Exception {
        // A one-element array, because the anonymous Callable can only capture final locals; it
        // carries the match out of the polling loop.
        final Map<String, String>[] hit = new Map[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Map<String, String> r : backend.Backend.records(path))
                    if (r.get("content").contains(part)) hit[0] = r;
                return hit[0] != null;
            }
        }, 5000);
        return hit[0];
    }

    @Test
    public void detailsStartPointsTestPostsAndGoNowShowsProfile() throws Exception {
        Utils.ShowAndPlayLesson(main, 7);
        idle(200);
        // Among the viewer's child fragments, only a TestDetails whose menu is visible is taken,
        // and the last such one if there are several.
        Fragment viewer = main.getSupportFragmentManager().findFragmentByTag(Constants.LESSON_VIEWER_FRAGMENT);
        TestDetails details = null;
        for (Fragment f : viewer.getChildFragmentManager().getFragments())
            if (f instanceof TestDetails && f.isMenuVisible()) details = (TestDetails) f;
        while (nextStarted() != null) ;
        click(details.getView(), R.id.start_test);
        // The queue was emptied just before the click, so this intent comes from start_test.
        Intent started = nextStarted();
        assertEquals(TestActivity.class.getName(), started.getComponent().getClassName());

        TestActivity a = run(started);
        assertEquals("¿En qué modo disparas?", text(a, R.id.question_statement));
        answer(a, 4, 2, 0, 1);
        // The score appears twice: in the points sentence and as the bare number on the progress
        // bar.
        assertEquals("Has obtenido 60 puntos", text(a, R.id.test_result_points));
        assertEquals("60", text(a, R.id.test_progressbar_text));
        // The /sd post carries each question and answer as HTML in its content. Backend unzips the
        // gzipped content before recording it, so plain text can be matched.
        Map<String, String> post = waitPost("/sd", "<b>¿Disparas en RAW?</b><br>Siempre<br>");
        assertEquals("Resultado del Test de la App fotografia", post.get("subject"));
        // This kind of test saves no result in the profile.
        assertNull(UserData.Instance().getProfile().GetTestResult());

        click(a.getWindow().getDecorView(), R.id.go_now_button);
        assertTrue(a.isFinishing());
        // Leaving with go_now_button finishes the activity and marks the lesson completed, and the
        // intent it starts asks MainActivity for the profile.
        assertTrue(UserData.Instance().LessonCompleted("fotoTestNiv"));
        Intent next = nextStarted();
        assertEquals("ShowProfile", next.getAction());
        MainActivity shown = open(next);
        assertTrue(shown.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentProfile);
    }

    @Test
    public void solutionScoresPercentAndKeepsLockedLessonUncompleted() throws Exception {
        TestActivity a = run(5);
        // A next click without choosing an answer; after it, the statement asserted below is on
        // screen.
        a.findViewById(R.id.next_question).performClick();
        assertEquals("¿Qué controla la apertura del diafragma?", text(a, R.id.question_statement));
        answer(a, 0, 1);
        assertEquals(View.GONE, a.findViewById(ANSWERS[3]).getVisibility());
        answer(a, 0, 2);
        // Four marks follow: three checks and one wrong. 3 of 4 gives the 75% on the progress bar.
        // This kind of test shows a percent and per-question marks instead of points.
        assertEquals("75%", text(a, R.id.test_progressbar_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.test_result_solution_container).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.test_result_points).getVisibility());
        int[] marks = {R.drawable.ic_check_24dp, R.drawable.ic_wrong_24dp, R.drawable.ic_check_24dp, R.drawable.ic_check_24dp};
        for (int i = 0; i < 4; i++) {
            // The mark views are looked up by name, resultQuestion_1 to resultQuestion_4, through
            // getIdentifier. getCreatedFromResId tells which drawable each ImageView was given.
            ImageView img = a.findViewById(a.getResources().getIdentifier("resultQuestion_" + (i + 1), "id", a.getPackageName()));
            assertEquals(marks[i], shadowOf(img.getDrawable()).getCreatedFromResId());
        }
        assertEquals("SEGUIR CON EL CURSO", text(a, R.id.go_now_button));
        while (nextStarted() != null) ;
        click(a.getWindow().getDecorView(), R.id.go_now_button);
        // As the test name says, fotoTestExp is a locked lesson, so finishing its test leaves it
        // uncompleted.
        assertFalse(UserData.Instance().LessonCompleted("fotoTestExp"));
        assertEquals("ShowProfile", nextStarted().getAction());
    }

    @Test
    public void repeatSavesMostPickedValueAndSendTestResultPostsIt() throws Exception {
        UserProfile profile = UserData.Instance().getProfile();
        // Name, mail and consent are set first; the /sd post checked below includes the mail.
        profile.setProperty(UserProfile.NAME, "Ana");
        profile.setProperty(UserProfile.MAIL, "ana@fotos.example");
        profile.setProperty(UserProfile.ACCEPT_CONTACT_CONDITIONS, true);
        // With picks 0, 1, 0, the answer picked twice decides the saved value, retrato, stored
        // under the lesson's key fotoTestEst.
        TestActivity a = run(8, 0, 1, 0);
        // This kind of test shows neither a progress bar nor a score, only a thank-you text.
        assertEquals(View.GONE, a.findViewById(R.id.test_results_progressbar).getVisibility());
        assertTrue(text(a, R.id.test_result_points).startsWith("¡Gracias!"));
        assertEquals("retrato", profile.GetTestResult().optString("fotoTestEst"));
        waitPost("/sd", "<b>Email:</b> ana@fotos.example<br>");

        // A second run replaces the saved value. With picks 2, 1, 0 no answer is picked more than
        // once, and the test expects calle.
        a = run(8, 2, 1, 0);
        assertEquals("calle", profile.GetTestResult().optString("fotoTestEst"));
        while (nextStarted() != null) ;
        click(a.getWindow().getDecorView(), R.id.go_now_button);
        assertTrue(UserData.Instance().LessonCompleted("fotoTestEst"));
        Intent next = nextStarted();
        // A lesson with a saved result leaves with action SendTestResult and lessonId 9 instead of
        // ShowProfile.
        assertEquals("SendTestResult", next.getAction());
        assertEquals(9, next.getIntExtra("lessonId", -1));

        MainActivity shown = open(next);
        // MainActivity handles SendTestResult by loading a form page named after the key and value
        // into webViewForLeads. It then empties the saved results and shows the lesson viewer at
        // index 8.
        assertTrue(shadowOf((android.webkit.WebView) shown.findViewById(R.id.webViewForLeads)).getLastLoadedUrl()
                .endsWith("/testform_fotoTestEst_calle.html"));
        assertEquals(0, profile.GetTestResult().length());
        Fragment viewer = shown.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(8, viewer.getArguments().getInt("index"));
    }
}
