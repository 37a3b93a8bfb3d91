/*
 * Robolectric tests of the lessons list, the paged lesson viewer, the tutorial overlay, favourites
 * and progress, all driven through MainActivity. A test first seeds default SharedPreferences with
 * pref(). It then calls openList() to go from launch to the list, and reaches views through row(),
 * openViewer() and page(). Assertions check text, drawable resource ids and visibility. Clicks and
 * page changes commit fragment transactions and post work to the main looper, so steps are
 * separated by idle() or frame(). closeScreens empties the back stack and clears VideoPlayer's
 * static fields after each test, so player state from one test does not carry into the next.
 */
package com.bralezo.ecommerce.affiliates;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.attachmentviewer.model.MediaAttachment;
import com.bralezo.ecommerce.affiliates.attachmentviewer.ui.AttachmentActivity;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.ui.*;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LessonsTest extends HostTestBase {

    /**
     * Set by openList() or by a test itself; stays null in tests that never start MainActivity,
     * which closeScreens checks for.
     */
    MainActivity main;

    @After
    public void closeScreens() throws Exception {
        if (main != null) {
            // Popping only schedules the back-stack changes; executePendingTransactions applies
            // them before the next test starts.
            Utils.PopBackAllFragments(main.getSupportFragmentManager());
            main.getSupportFragmentManager().executePendingTransactions();
        }
        // These VideoPlayer statics outlive the activity, so each of the four is reset to null by
        // reflection.
        setStatic(VideoPlayer.class, "oldVideoPlayer", null);
        setStatic(VideoPlayer.class, "oldPlayer", null);
        setStatic(VideoPlayer.class, "youtubePlayerSupportFragment", null);
        setStatic(VideoPlayer.class, "oldFragmentManager", null);
    }

    /**
     * commit() writes synchronously, so the value is already stored when the app reads it during
     * startup.
     */
    static void pref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    /**
     * Returns "" when the key was never written.
     */
    static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
    }

    /**
     * Marks the run as not the first session, starts MainActivity, then uses the back press and
     * the begin-button click to reach the lessons list; each step is followed by an idle so its
     * transaction has finished.
     */
    RecyclerView openList() throws Exception {
        notFirstSession();
        main = startMain(null);
        main.onBackPressed();
        idle(100);
        click(main.getWindow().getDecorView(), R.id.mainmenu_button_begin);
        idle(100);
        return (RecyclerView) main.findViewById(R.id.lessons_list);
    }

    /**
     * Advances the main looper's clock by 50 ms and runs whatever was posted for that window, such
     * as the layout that follows a scroll or a page change.
     */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * findViewHolderForAdapterPosition only finds rows that are laid out, so the row is scrolled
     * to and a frame is run first; a row that is still not bound gives a NullPointerException
     * here.
     */
    static View row(RecyclerView rv, int pos) {
        rv.scrollToPosition(pos);
        frame();
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The resource id Robolectric recorded when the ImageView's drawable was created, so it can be
     * compared directly with R.drawable or R.mipmap constants.
     */
    static int res(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Whatever fragment currently occupies the main container, for example the tutorial, the
     * interstitial or the lessons list.
     */
    Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the viewer by a click on the list row at pos; the first time the tutorial opens on top and is closed. */
    ViewPager openViewer(int pos) throws Exception {
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.lessons_list);
        row(rv, pos).performClick();
        idle(100);
        // Only the first opening in a test shows the tutorial; later calls skip this branch.
        if (top() instanceof TutorialFragment) {
            click(top().getView(), R.id.close);
            idle(100);
        }
        // Lets the ViewPager lay out before it is returned.
        frame();
        return (ViewPager) main.findViewById(R.id.lessons_pager);
    }

    Fragment page(ViewPager pager, int item) throws Exception {
        // false means no smooth scroll, so the item changes at once; frame() and idle() then let
        // the adapter attach the page.
        pager.setCurrentItem(item, false);
        frame();
        idle(50);
        Fragment viewer = main.getSupportFragmentManager().findFragmentByTag(Constants.LESSON_VIEWER_FRAGMENT);
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<item id>", with the
        // position used here as the item id; returns null if the page was never created.
        return viewer.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.lessons_pager + ":" + item);
    }

    @Test
    public void listShowsRowsAndMarks() throws Exception {
        // Seeds state before launch: fotoIntro01 completed, fotoTercios favourite, and a view date
        // of now for fotoTercios.
        pref("completedLessons", "[\"fotoIntro01\"]");
        pref("favoriteLessons", "[\"fotoTercios\"]");
        pref("videoDates", "{\"fotoTercios\":" + System.currentTimeMillis() + "}");
        RecyclerView rv = openList();
        // Ten rows: the header at 0, the webinar at 1 and the lesson rows after it.
        assertEquals(10, rv.getAdapter().getItemCount());
        assertTrue(text(row(rv, 0), R.id.headerMessage).startsWith("¡Bienvenido al curso de fotografía!"));
        View web = row(rv, 1);
        assertEquals("Clase en vivo: retrato con luz natural", text(web, R.id.row_webinar_title));
        assertEquals(View.GONE, web.findViewById(R.id.row_webinar_locked).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.row_webinar_button_date).getVisibility());

        View video = row(rv, 2);
        assertEquals("Introducción: tu cámara y tú", text(video, R.id.title));
        assertEquals(R.drawable.icon_play, res(video, R.id.action_btn));
        assertEquals(R.mipmap.watched_on, res(video, R.id.lesson_watched));
        assertEquals(R.mipmap.fav_off, res(video, R.id.lesson_fav));
        assertEquals(View.VISIBLE, video.findViewById(R.id.row_new).getVisibility());
        // Rebinding this holder to position 6 checks that the adapter hides row_new again when a
        // row is reused, instead of keeping the VISIBLE set for position 2.
        RecyclerView.ViewHolder reused = rv.findViewHolderForAdapterPosition(2);
        rv.getAdapter().onBindViewHolder(reused, 6); // as when the row is reused for locked #6
        assertEquals(View.GONE, video.findViewById(R.id.row_new).getVisibility());

        View slides = row(rv, 3);
        assertEquals(R.drawable.icon_play, res(slides, R.id.action_btn));
        assertEquals(R.mipmap.watched_off, res(slides, R.id.lesson_watched));
        assertEquals(R.mipmap.fav_on, res(slides, R.id.lesson_fav));
        assertEquals(View.GONE, slides.findViewById(R.id.row_new).getVisibility());

        // From here the rows cover the lesson kinds in course order: some have no action button at
        // all, and locked ones show icon_blocked.
        assertEquals(View.GONE, row(rv, 4).findViewById(R.id.action_btn).getVisibility());
        View test = row(rv, 5);
        assertEquals(View.VISIBLE, test.findViewById(R.id.action_btn).getVisibility());
        assertEquals(R.drawable.icon_blocked, res(test, R.id.action_btn));
        assertEquals(View.GONE, test.findViewById(R.id.row_new).getVisibility());
        assertEquals(R.drawable.icon_blocked, res(row(rv, 6), R.id.action_btn));
        View points = row(rv, 7);
        assertEquals(View.GONE, points.findViewById(R.id.action_btn).getVisibility());
        assertEquals(View.VISIBLE, points.findViewById(R.id.row_new).getVisibility());
        assertEquals(R.drawable.icon_blocked, res(row(rv, 8), R.id.action_btn));
        assertEquals(R.drawable.icon_blocked, res(row(rv, 9), R.id.action_btn));
    }

    /**
     * Reads the lesson title from a viewer page's own view.
     */
    static String title(Fragment page) {
        return text(page.getView(), R.id.LessonDetailsTitle);
    }

    @Test
    public void rowClickOpensViewerTutorialOnceAndInterstitial() throws Exception {
        RecyclerView rv = openList();
        FragmentManager fm = main.getSupportFragmentManager();
        // List row n opens pager item n - 1, because the header row has no page; row 3 therefore
        // opens item 2.
        row(rv, 3).performClick();
        idle(100);
        assertTrue(top() instanceof TutorialFragment);
        // The first opening shows the tutorial but no interstitial.
        assertNull(fm.findFragmentByTag(Constants.INTERSTITIAL_OFFERS));
        click(top().getView(), R.id.close);
        idle(100);
        ViewPager pager = (ViewPager) main.findViewById(R.id.lessons_pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("La regla de los tercios en 5 fotos", title(page(pager, 2)));

        main.onBackPressed();
        idle(100);
        assertTrue(top() instanceof FragmentLessons);
        // Clearing the last display time makes the interstitial due on the next opening; the test
        // then expects it on top of the viewer.
        UserData.Instance().lastInterstitialDisplayed = 0;
        row((RecyclerView) main.findViewById(R.id.lessons_list), 4).performClick();
        idle(100);
        assertSame(fm.findFragmentByTag(Constants.INTERSTITIAL_OFFERS), top());
        // Closing the interstitial reveals the viewer, which is already on item 3 for row 4.
        main.onBackPressed();
        idle(100);
        pager = (ViewPager) main.findViewById(R.id.lessons_pager);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("El triángulo de exposición", title(page(pager, 3)));
        // The tutorial is not shown a second time.
        for (Fragment f : fm.getFragments())
            assertFalse(f instanceof TutorialFragment);
        // The tutorial locks the drawer while it is shown (see tutorialCyclesFramesUntilClosed);
        // once it is closed the drawer must be unlocked again.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void viewerPagesShowEachLessonKind() throws Exception {
        // Inserts a videoButton lesson just before fotoExpoTxt, which pushes every later lesson
        // one page further; the viewer therefore has 10 pages instead of 9.
        backend.Backend.serve(backend.Backend.course().replace("    {\n      \"id\": \"fotoExpoTxt\"",
                "    {\"id\":\"fotoBoton\",\"category\":\"videoButton\",\"title\":\"Vídeo: enfoque manual\"},\n    {\n      \"id\": \"fotoExpoTxt\""));
        openList();
        // Row 4 opens item 3, the inserted button lesson.
        ViewPager pager = openViewer(4);
        assertEquals(10, pager.getAdapter().getCount());
        Fragment button = page(pager, 3);
        assertEquals(R.drawable.icon_play, res(button.getView(), R.id.action_btn));
        click(button.getView(), R.id.action_container);
        idle(100);
        // The player is a child fragment in the page's player_host; the test expects its view to
        // be a TextView naming the lesson id.
        Fragment yt = button.getChildFragmentManager().findFragmentById(R.id.player_host);
        assertEquals("YouTube: fotoBoton", ((TextView) yt.getView()).getText().toString());
        assertTrue(page(pager, 0) instanceof FragmentWebinar);

        Fragment video = page(pager, 1);
        assertTrue(video instanceof LessonDetails);
        click(video.getView(), R.id.action_container);
        idle(100);
        yt = video.getChildFragmentManager().findFragmentById(R.id.player_host);
        assertTrue(yt instanceof YouTubePlayerSupportFragment);
        assertEquals("YouTube: fotoIntro01", ((TextView) yt.getView()).getText().toString());
        // Starting a video marks its lesson as completed.
        assertTrue(UserData.Instance().LessonCompleted("fotoIntro01"));

        click(page(pager, 2).getView(), R.id.action_container);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AttachmentActivity.class.getName(), next.getComponent().getClassName());
        // The slideshow page starts AttachmentActivity and passes its five slides as a
        // serializable list.
        assertEquals(5, ((ArrayList<?>) next.getSerializableExtra("attachments")).size());

        // A text lesson counts as completed as soon as its page is shown, with no click needed.
        assertFalse(UserData.Instance().LessonCompleted("fotoExpoTxt"));
        assertTrue(page(pager, 4) instanceof TextDetails);
        assertTrue(UserData.Instance().LessonCompleted("fotoExpoTxt"));

        Fragment test = page(pager, 5);
        assertTrue(test instanceof TestDetails);
        click(test.getView(), R.id.start_test);
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), next.getComponent().getClassName());
        // lessonIndex is one-based: page 5 is sent as 6.
        assertEquals(6, next.getIntExtra("lessonIndex", -1));

        // Page 9 is the last page, because the inserted lesson makes 10 pages.
        assertEquals("Retrato profesional en casa", title(page(pager, 9)));
    }

    @Test
    public void favouriteToggleIsSavedAndShownInList() throws Exception {
        openList();
        ViewPager pager = openViewer(2);
        // With the default course, page 1 is fotoIntro01 and page 3 is fotoExpoTxt.
        View video = page(pager, 1).getView();
        click(video, R.id.button_fav);
        assertEquals(R.drawable.button_fav_on, res(video, R.id.button_fav));
        View text = page(pager, 3).getView();
        click(text, R.id.button_fav);
        assertEquals(R.drawable.button_fav_on, res(text, R.id.button_fav));
        // Favourites are stored as a JSON array in the order they were switched on.
        assertEquals("[\"fotoIntro01\",\"fotoExpoTxt\"]", pref("favoriteLessons"));
        // The page is fetched again to check that the favourite state still shows on the page's
        // current view.
        video = page(pager, 1).getView();
        assertEquals(R.drawable.button_fav_on, res(video, R.id.button_fav));
        click(video, R.id.button_fav);
        assertEquals(R.drawable.button_fav_off, res(video, R.id.button_fav));
        // Switching a favourite off removes only that id from the array.
        assertEquals("[\"fotoExpoTxt\"]", pref("favoriteLessons"));

        main.onBackPressed();
        idle(100);
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.lessons_list);
        // List rows 2 and 4 match pager pages 1 and 3.
        assertEquals(R.mipmap.fav_off, res(row(rv, 2), R.id.lesson_fav));
        assertEquals(R.mipmap.fav_on, res(row(rv, 4), R.id.lesson_fav));
    }

    @Test
    public void attachmentViewerShowsOneImagePerPage() throws Exception {
        openList();
        click(page(openViewer(3), 2).getView(), R.id.action_container);
        Intent intent = shadowOf(main).getNextStartedActivity();
        AttachmentActivity a = Robolectric.buildActivity(AttachmentActivity.class, intent).setup().get();
        frame();
        ViewPager pager = (ViewPager) a.findViewById(R.id.attachment_pager);
        assertEquals(5, pager.getAdapter().getCount());
        android.widget.LinearLayout gallery = (android.widget.LinearLayout) a.findViewById(R.id.attachment_gallery);
        assertEquals(5, gallery.getChildCount());
        // Tapping thumbnail 3 must move the pager to the same index and show that slide's url.
        gallery.getChildAt(3).performClick();
        frame();
        assertEquals(3, pager.getCurrentItem());
        ArrayList<?> slides = (ArrayList<?>) intent.getSerializableExtra("attachments");
        assertEquals(((MediaAttachment) slides.get(3)).getUrl(), shown(a));
    }

    /** The url of the page on show. */
    static String shown(AttachmentActivity a) {
        // FragmentPagerAdapter makes only the current page menu-visible, so the first menu-visible
        // fragment is the page on show; returns null when there is none.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.isMenuVisible()) {
                assertNotNull(f.getView().findViewById(R.id.attachment_image));
                return ((MediaAttachment) f.getArguments().getSerializable("attachment")).getUrl();
            }
        return null;
    }

    static int tutorialFrame(ImageView img) {
        // Finds the name of the resource the drawable came from, for example tutorial_12.
        String name = img.getResources().getResourceEntryName(shadowOf(img.getDrawable()).getCreatedFromResId());
        assertTrue(name, name.startsWith("tutorial_"));
        // Skips the nine characters of "tutorial_" and parses the rest, so tutorial_12 gives 12.
        return Integer.parseInt(name.substring(9));
    }

    @Test
    public void tutorialCyclesFramesUntilClosed() throws Exception {
        // Clears the static runnable so none is left over from an earlier test to advance the
        // frames.
        setStatic(TutorialFragment.class, "tutorialRunnable", null);
        notFirstSession();
        main = startMain(null);
        main.onBackPressed();
        idle(100);
        TutorialManager.Open(main.getSupportFragmentManager(), TutorialManager.LESSON_TUTORIAL);
        idle(100);
        Fragment tf = top();
        assertTrue(tf instanceof TutorialFragment);
        assertEquals(View.GONE, main.findViewById(R.id.toolbar2).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
        // Opening the tutorial already marks it as completed under this key.
        assertTrue(UserData.Instance().TutorialCompleted("2130968652"));
        ImageView img = (ImageView) tf.getView().findViewById(R.id.tutorial_image);
        int n = tutorialFrame(img);
        // Over 30 steps, with the first wait at 1000 ms and then 40 ms each, every step must
        // advance exactly one frame, wrapping from 24 back to 1.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 1000 : 40));
            int m = tutorialFrame(img);
            assertEquals(n + 1 == 25 ? 1 : n + 1, m);
            n = m;
        }
        click(tf.getView(), R.id.close);
        idle(100);
        assertFalse(top() instanceof TutorialFragment);
        // After the tutorial is closed, 200 ms more must leave the frame unchanged, so the cycling
        // has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(n, tutorialFrame(img));
    }

    @Test
    public void textShownCountsOnceInProgress() throws Exception {
        pref("completedLessons", "[\"fotoIntro01\"]");
        openList();
        assertEquals(1, UserData.Instance().GetCompletedLessonsCount());
        // Row 4 opens item 3, the text lesson, and showing it raises the completed count from 1 to
        // 2.
        ViewPager pager = openViewer(4);
        assertEquals(2, UserData.Instance().GetCompletedLessonsCount());
        page(pager, 4);
        // Showing the text page again must not count it a second time.
        page(pager, 3);
        assertEquals(2, UserData.Instance().GetCompletedLessonsCount());
        main.onBackPressed();
        main.onBackPressed();
        idle(200);
        // Two back presses return to the main menu, which shows 2 completed out of 9 lessons.
        assertEquals("2/9", text(main.getWindow().getDecorView(), R.id.mainmenu_progressbar_text));
    }

    @Test
    public void buyButtonShowsOnceCompletedAndOpensCheckout() throws Exception {
        pref("completedLessons", "[\"fotoIntro01\"]");
        // A view date 31 minutes back is past the 30-minute lock_time of the course, so page 5
        // (lesson 6) is already open.
        pref("videoDates", "{\"fotoIntro01\":" + (System.currentTimeMillis() - 31 * 60000L) + "}");
        openList();
        ViewPager pager = openViewer(2);
        assertEquals(View.GONE, page(pager, 1).getView().findViewById(R.id.buy_button).getVisibility());
        View luz = page(pager, 5).getView();
        assertEquals(View.GONE, luz.findViewById(R.id.buy_button).getVisibility());
        // The buy button stays hidden until the lesson's action has been used.
        click(luz, R.id.action_container);
        idle(100);
        click(luz, R.id.buy_button);
        idle(100);
        assertSame(main.getSupportFragmentManager().findFragmentByTag(Constants.HOTMART_BUY_FRAGMENT), top());
        assertTrue(top() instanceof HotmartBuyFragment);
    }
}
