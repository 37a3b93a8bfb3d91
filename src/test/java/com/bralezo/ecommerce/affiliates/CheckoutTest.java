/*
 * Drives the checkout flow: HotmartBuyFragment and WebLinkActivity load a buy page in a WebView,
 * page() makes that page finish at a chosen address, and the assertions read the posts the backend
 * recorded per path. A thanks page marks the purchase and posts the profile and a support mail;
 * leaving the page unbought posts the user to a mailing list, retried until accepted and sent only
 * once. refuseListKey serves a course with a different list key, so list posts fail until
 * serve(null) restores the default course.
 */
package com.bralezo.ecommerce.affiliates;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.model.UserProfile;
import com.bralezo.ecommerce.affiliates.ui.HotmartBuyFragment;
import com.bralezo.ecommerce.affiliates.ui.WebLinkActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.Callable;

import static backend.Backend.records;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CheckoutTest extends LiveTestBase {
    /**
     * BUY is the page every buy flow loads, LIST the path of the list posts, and KEY the list key
     * the default course carries and the accepted post must send.
     */
    static final String BUY = "https://pay.hotmart.example/fotografia/curso-completo";
    static final String LIST = "/3.0/lists/fotografia/members";
    static final String KEY = "7d2f4a9c1e8b3f6a0c5d9e2b4a7f1c3e-us20";
    MainActivity main;

    @Before
    public void setUp() {
        notFirstSession();
    }

    WebView buy() {
        // The fragment gets BUY and 2; executing the pending transaction at once puts its WebView
        // in place for the lookup below.
        Utils.OpenFragmentWithTag(main.getSupportFragmentManager(), HotmartBuyFragment.newInstance(BUY, 2), Constants.HOTMART_BUY_FRAGMENT);
        main.getSupportFragmentManager().executePendingTransactions();
        WebView w = main.findViewById(R.id.webView);
        assertEquals(BUY, shadowOf(w).getLastLoadedUrl());
        return w;
    }

    static void page(WebView w, String url) {
        // Calls the WebView's client as if the page had finished loading url, so the app reacts to
        // url as to a real page.
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
    }

    /**
     * Polls for up to 15 s until the backend holds at least n records for path.
     */
    static void waitRecords(final String path, final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return records(path).size() >= n; }
        }, 15000);
    }

    static void waitMailPosted(long ms) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return UserData.Instance().getProfile().getBoolProperty(UserProfile.CHECKOUT_MAIL_POSTED); }
        }, ms);
    }

    Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    // The list refuses the app's key until the course with the right key is served again.
    void refuseListKey() throws Exception {
        profile("ana@foto.example");
        main = main(null);
        backend.Backend.serve(backend.Backend.course().replace(KEY, "otra-us20"));
    }

    static void acceptListKeyThenOneMorePost() throws Exception {
        backend.Backend.serve(null);
        waitMailPosted(15000);
        // The extra second lets any duplicate retry loop post again; exactly two records, one
        // refused and one accepted, show there is none.
        idle(1000);
        assertEquals(2, records(LIST).size());
    }

    @Test
    public void thanksPageMarksPurchase() throws Exception {
        profile("ana@foto.example");
        main = main(null);
        page(buy(), "https://pay.hotmart.example/fotografia/thanks?order=1");
        // The thanks address sets CHECKOUT_COMPLETE at once, before the profile and support-mail
        // posts arrive.
        assertTrue(UserData.Instance().getProfile().getBoolProperty(UserProfile.CHECKOUT_COMPLETE));
        waitRecords("/profile", 1);
        assertTrue(records("/profile").get(0).get("content").contains("\"checkout_complete\":true"));
        waitRecords("/sm", 1);
        assertTrue(records("/sm").get(0).get("content").contains("Nueva compra desde la app fotografia"));
        click(main.getWindow().getDecorView(), R.id.interstitial_close);
        assertFalse(shown() instanceof HotmartBuyFragment);

        // A webinar thank-you page sets JOIN_WEBINAR and closes the buy screen by itself.
        page(buy(), "https://webinarjam.genndi.com/registration/thankyou/fotoWebinar");
        idle(100);
        assertTrue(UserData.Instance().getProfile().getBoolProperty(UserProfile.JOIN_WEBINAR));
        assertFalse(shown() instanceof HotmartBuyFragment);
        waitRecords("/profile", 2);
        idle(300);
        assertEquals(0, records(LIST).size()); // bought: no abandoned-cart mail
    }

    @Test
    public void leavingPostsAbandonedCartMailWithRetry() throws Exception {
        refuseListKey();
        buy();
        // Leaving unbought posts the list member; the first post is refused, and after serve(null)
        // the retry is accepted with the user's email and the course key.
        click(main.getWindow().getDecorView(), R.id.interstitial_close);
        waitRecords(LIST, 1);
        backend.Backend.serve(null);
        waitRecords(LIST, 2);
        Map<String, String> r = records(LIST).get(1);
        assertEquals("ana@foto.example", r.get("email_address"));
        assertEquals("fotografia:" + KEY, r.get("auth"));
        // Once the mail flag is set, leaving the buy page again posts nothing more.
        waitMailPosted(2000);
        buy();
        click(main.getWindow().getDecorView(), R.id.interstitial_close);
        idle(300);
        assertEquals(2, records(LIST).size());
    }

    @Test
    public void cartMailRetriesInOneLoopBesideOtherPosts() throws Exception {
        refuseListKey();
        buy();
        click(main.getWindow().getDecorView(), R.id.interstitial_close);
        waitRecords(LIST, 1);
        buy();
        click(main.getWindow().getDecorView(), R.id.interstitial_close); // stopped again while the mail retries
        page(buy(), "https://pay.hotmart.example/fotografia/thanks?order=3");
        waitRecords("/sm", 1); // the support mail does not wait for the retries
        acceptListKeyThenOneMorePost();
    }

    @Test
    public void deepLinkStoppedTwicePostsCartMailOnce() throws Exception {
        refuseListKey();
        String link = "https://backend.example/app?l=" + Uri.encode(BUY);
        Bundle al = new Bundle();
        al.putString("target_url", link);
        // The deep link carries the buy page in its l parameter, both as intent data and as the
        // app-link target_url.
        ActivityController<WebLinkActivity> a = launch(WebLinkActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                WebLinkActivity.class).putExtra("al_applink_data", al).setData(Uri.parse(link)));
        // Stopping the activity counts as leaving the page unbought.
        a.pause().stop();
        waitRecords(LIST, 1);
        a.restart().resume().pause().stop(); // stopped again while the mail retries: no second loop
        idle(500);
        assertEquals(1, records(LIST).size());
        acceptListKeyThenOneMorePost();
    }

    @Test
    public void deepLinkSetsCampaignAndOpensPage() throws Exception {
        String link = "https://backend.example/app?l=" + Uri.encode(BUY + "?src=ad");
        Bundle al = new Bundle();
        al.putString("target_url", link);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebLinkActivity.class).putExtra("al_applink_data", al);
        ActivityController<WebLinkActivity> cold = launch(WebLinkActivity.class, i.setData(Uri.parse(link)));
        WebLinkActivity a = cold.get();
        // The l parameter is decoded and loaded as given, query included.
        assertEquals(BUY + "?src=ad", shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
        ((WebView) a.findViewById(R.id.webView)).loadUrl(BUY + "?paso=2"); // the user goes on in the page
        // Restarting keeps the page the user reached instead of loading the link again.
        cold.pause().stop().restart().resume();
        assertEquals(BUY + "?paso=2", shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
        // Cold start with no adset: the purchase is still recorded, and no campaign is set.
        page((WebView) a.findViewById(R.id.webView), "https://pay.hotmart.example/fotografia/thanks?order=2");
        waitRecords("/profile", 1);
        assertTrue(records("/profile").get(0).get("content").contains("\"checkout_complete\":true"));
        waitRecords("/sm", 1);
        assertEquals("", UserData.Instance().getProfile().getProperty(UserProfile.CAMPAIGN));
        click(a.getWindow().getDecorView(), R.id.interstitial_close);
        // On this screen closing finishes the activity rather than popping a fragment.
        assertTrue(a.isFinishing());
        cold.pause().stop();

        link = "https://backend.example/app?adset=otono&l=" + Uri.encode(BUY);
        al.putString("target_url", link);
        launch(WebLinkActivity.class, i.putExtra("al_applink_data", al).setData(Uri.parse(link)));
        // An adset parameter on the link sets the profile's CAMPAIGN.
        assertEquals("otono", UserData.Instance().getProfile().getProperty(UserProfile.CAMPAIGN));

        link = "https://backend.example/app?l=" + Uri.encode("https://www.example.org/");
        al.putString("target_url", link);
        a = launch(WebLinkActivity.class, i.putExtra("al_applink_data", al).setData(Uri.parse(link))).get();
        assertNull(shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl()); // not one of the app's pages
    }
}
