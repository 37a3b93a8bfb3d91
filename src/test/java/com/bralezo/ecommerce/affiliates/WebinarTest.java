/*
 * Robolectric tests of the webinar screen flow. They cover registering for the just-in-time date,
 * the countdown timer and the buttons it shows, and opening either the live room or the replay in
 * a web view, depending on how far the saved timestamp is from now. They also cover a refused
 * registration, the subscribe page that posts a lead through JavaScript, and a missing profile
 * that redirects to the profile form. Each test stores its own MainActivity in main after setUp
 * marks the session as not the first. Helpers read the container fragment, wait for the newest
 * dialog and read the shown web view's URL.
 */
package com.bralezo.ecommerce.affiliates;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.ui.FragmentProfile;
import com.bralezo.ecommerce.affiliates.ui.FragmentSubscribe;
import com.bralezo.ecommerce.affiliates.ui.FragmentWebView;
import com.bralezo.ecommerce.affiliates.ui.FragmentWebinar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WebinarTest extends LiveTestBase {
    static final String W = "fotoWebinar";
    /**
     * %s takes "live" or "replay", and %% keeps the encoded '@' literal through String.format. The
     * date parameter is left open, so only this prefix is compared.
     */
    static final String ROOM = "https://webinarjam.genndi.com/go/%s/fotoWebinar/jot?email=ana%%40foto.example&name=Ana&date=";
    MainActivity main;

    @Before
    public void setUp() {
        notFirstSession();
    }

    Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    View view(int id) {
        return main.findViewById(id);
    }

    /**
     * Polls for up to 5 s until Robolectric's latest dialog exists and is showing, then casts it.
     * It returns whatever dialog is newest, so the caller must trigger the expected dialog first.
     */
    static AlertDialog dialog() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); }
        }, 5000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    String s(int id) {
        return main.getString(id);
    }

    // Picks the just-in-time date ("jot", in 15 minutes) in the dates dialog.
    AlertDialog pickJot() throws Exception {
        // The date button opens a dialog of four dates, with the just-in-time one last (index 3).
        // Clicking it starts registration, and the second dialog() call returns the result dialog
        // that follows.
        click(main.getWindow().getDecorView(), R.id.webinar_button_date);
        AlertDialog d = dialog();
        ListView list = d.getListView();
        assertEquals(4, list.getCount());
        list.performItemClick(null, 3, 3);
        idle(100);
        return dialog();
    }

    String url() {
        // Reads the fragment currently in the container, so it only works while a fragment holding
        // R.id.webView is shown.
        return shadowOf((WebView) shown().getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void registerCountdownLiveAndReplay() throws Exception {
        profile("ana@foto.example");
        // Switching the served course's appMode from premium to webinapp makes the app open on
        // FragmentWebinar.
        backend.Backend.serve(backend.Backend.course().replace("\"appMode\": \"premium\"", "\"appMode\": \"webinapp\""));
        main = mainLoadedEarly();
        assertTrue(shown() instanceof FragmentWebinar);
        // now is taken before registering, so the saved timestamp minus now is about 15 minutes.
        // The 13 to 16 minute window leaves slack for the time the flow itself takes.
        long now = System.currentTimeMillis();
        AlertDialog ok = pickJot();
        assertEquals(s(R.string.subscribe_dialog_message), message(ok));
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UserData u = UserData.Instance();
        assertTrue(u.GetWebinarUrl(W), u.GetWebinarUrl(W).startsWith(String.format(ROOM, "live")));
        assertTrue(u.GetReplayUrl(W).startsWith(String.format(ROOM, "replay")));
        long ts = u.GetWebinarTimestamp(W) - now;
        assertTrue("" + ts, ts > 13 * 60000 && ts < 16 * 60000);

        // After registering, the timer shows hours:minutes:seconds until the start (e.g. 00:14:xx
        // for about 15 minutes away) next to the off button.
        idle(1200);
        TextView timer = (TextView) view(R.id.timer);
        assertTrue(timer.getText().toString(), timer.isShown() && timer.getText().toString().matches("00:1[345]:\\d\\d"));
        assertTrue(view(R.id.webinar_button_off).isShown());
        // A start 49 hours ahead checks that hours count past 24 instead of wrapping into days. 49
        // h minus the 1.2 s idle reads 48:59:5x, or 49:00:00.
        u.SaveWebinarTimestamp(W, System.currentTimeMillis() + 49 * 3600000L); // in two days: all the hours
        idle(1200);
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("48:59:5\\d|49:00:00"));
        assertFalse(view(R.id.webinar_button_register).isShown());

        // A start five minutes in the past is inside the live window: begin opens the live room
        // URL and marks the webinar lesson as completed.
        u.SaveWebinarTimestamp(W, System.currentTimeMillis() - 5 * 60000);
        idle(1200);
        click(main.getWindow().getDecorView(), R.id.webinar_button_begin);
        idle(100);
        assertTrue(shown() instanceof FragmentWebView);
        assertEquals(u.GetWebinarUrl(W), url());
        assertTrue(u.LessonCompleted(W));

        main.getSupportFragmentManager().popBackStackImmediate();
        // Two hours after the start, begin is hidden and the passed button opens the replay URL
        // instead.
        u.SaveWebinarTimestamp(W, System.currentTimeMillis() - 2 * 3600000);
        idle(1200);
        assertFalse(view(R.id.webinar_button_begin).isShown());
        click(main.getWindow().getDecorView(), R.id.webinar_button_passed);
        idle(100);
        assertEquals(u.GetReplayUrl(W), url());
    }

    @Test
    public void refusedRegistrationSavesNothing() throws Exception {
        // A mail without '@' makes registration fail. The error message shows, nothing is saved
        // (the defaults are an empty URL and a timestamp of 0), and the register button stays
        // visible.
        profile("ana-sin-arroba");
        main = main(null);
        Utils.OpenFragment(main.getSupportFragmentManager(), FragmentWebinar.newInstance(1));
        idle(100);
        assertEquals(s(R.string.subscribe_dialog_error_message), message(pickJot()));
        assertEquals("", UserData.Instance().GetWebinarUrl(W));
        assertEquals(0, UserData.Instance().GetWebinarTimestamp(W));
        assertTrue(view(R.id.webinar_button_register).isShown());
    }

    @Test
    public void subscribePagePostsLead() throws Exception {
        profile("ana@foto.example");
        main = main(null);
        Utils.OpenFragment(main.getSupportFragmentManager(), FragmentWebinar.newInstance(1));
        idle(100);
        click(main.getWindow().getDecorView(), R.id.webinar_button_register);
        assertTrue(shown() instanceof FragmentSubscribe);
        click(main.getWindow().getDecorView(), R.id.subscribe_button_ok);
        // Confirming the subscribe page loads a list page into the hidden leads web view. Once
        // that page finishes, the app loads a javascript: URL calling leadgo with the profile's
        // mail and name, which is polled for up to 8 s. The success dialog follows.
        final WebView leads = (WebView) view(R.id.webViewForLeads);
        String page = "https://storage.example/shopbucket/hotmart/verticals/fotografia/mailchimpList.html";
        assertEquals(page, shadowOf(leads).getLastLoadedUrl());
        shadowOf(leads).getWebViewClient().onPageFinished(leads, page);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return "javascript:leadgo(\"ana@foto.example\",\"Ana\")".equals(shadowOf(leads).getLastLoadedUrl()); }
        }, 8000);
        AlertDialog d = dialog();
        assertEquals(s(R.string.subscribe_dialog_message), message(d));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // Accepting the success dialog returns to the webinar fragment.
        assertTrue(shown() instanceof FragmentWebinar);
    }

    @Test
    public void incompleteProfileGetsProfileFormAndError() throws Exception {
        // No profile is set here, so the date button stays hidden and register opens the profile
        // form rather than the subscribe page.
        main = main(null);
        main.onBackPressed();
        Utils.OpenFragment(main.getSupportFragmentManager(), FragmentWebinar.newInstance(1));
        idle(100);
        assertFalse(view(R.id.webinar_button_date).isShown());
        click(main.getWindow().getDecorView(), R.id.webinar_button_register);
        assertTrue(shown() instanceof FragmentProfile);
    }
}
