/*
 * Tests the in-app interstitials shown by Utils.ShowInterstitial. With offers in the course it
 * shows the offers screen, whose countdowns run and whose active offer opens the buy page; without
 * offers an unforced call shows the go screen only once enough time has passed since the last
 * interstitial, and a repeat call adds nothing.
 */
package com.bralezo.ecommerce.affiliates;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.ui.FragmentDisplayAndAction;
import com.bralezo.ecommerce.affiliates.ui.HotmartBuyFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class InterstitialTest extends HostTestBase {
    MainActivity main;
    JSONObject options;

    @Before
    public void second() throws Exception {
        notFirstSession();
        options = new JSONObject(backend.Backend.course()).getJSONObject("options");
    }

    void start() throws Exception {
        main = startMain(null);
        // Closes the profile prompt so the container holds the home screen.
        main.onBackPressed();
        idle(100);
    }

    Fragment show(boolean force) throws Exception {
        // Shows an interstitial, forced or not, and returns whatever fragment the container then
        // holds.
        Utils.ShowInterstitial(main, force);
        idle(100);
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void offersCountDownAndOfferOpensCheckout() throws Exception {
        start();
        Fragment f = show(true);
        assertTrue(f instanceof FragmentDisplayAndAction);
        assertSame(f, main.getSupportFragmentManager().findFragmentByTag(Constants.INTERSTITIAL_OFFERS));
        View v = f.getView();
        // Offer 1 is active and offer 2 is only announced as next, so its active view stays gone.
        assertEquals(View.VISIBLE, v.findViewById(R.id.offer_active_1).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.offer_next_2).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.offer_active_2).getVisibility());
        assertEquals("-30%", text(f, R.id.discount_next_3));
        String time = text(f, R.id.timer_1);
        // The first timer counts down from just under 24 hours.
        assertTrue(time, time.matches("23:59:\\d\\d"));
        // Sleeping a real second and moving the looper a second forward must change the timer
        // text.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNotEquals(time, text(f, R.id.timer_1));

        // The first active offer opens the buy page at the url of the course's first offer.
        click(v, R.id.offer_active_1);
        idle(100);
        Fragment buy = main.getSupportFragmentManager().findFragmentByTag(Constants.HOTMART_BUY_FRAGMENT);
        assertTrue(buy instanceof HotmartBuyFragment);
        assertEquals(options.getJSONArray("offers").getJSONObject(0).getString("url"), buy.getArguments().getString("URL"));
    }

    @Test
    public void goInterstitialWithoutOffersOnlyAfterTheWait() throws Exception {
        JSONObject course = new JSONObject(backend.Backend.course());
        course.getJSONObject("options").remove("offers");
        backend.Backend.serve(course.toString());
        start();
        FragmentManager fm = main.getSupportFragmentManager();
        assertFalse(show(false) instanceof FragmentDisplayAndAction);
        // Back-dating the last display by 121 s lets the next unforced call show the go screen.
        UserData.Instance().lastInterstitialDisplayed -= 121000;
        Fragment f = show(false);
        assertSame(f, fm.findFragmentByTag(Constants.INTERSTITIAL_GO));
        int entries = fm.getBackStackEntryCount();
        // A second call right after adds no back stack entry.
        show(false);
        assertEquals(entries, fm.getBackStackEntryCount());

        click(f.getView(), R.id.offer_active_1);
        idle(100);
        Fragment buy = fm.findFragmentByTag(Constants.HOTMART_BUY_FRAGMENT);
        // Without offers the go screen buys through the course's HOTMART_BUY_URL.
        assertEquals(options.getString(Constants.HOTMART_BUY_URL), buy.getArguments().getString("URL"));
    }
}
