/*
 * Tests the navigation drawer: items open the profile, buy page and home screens, rate opens the
 * store page, share starts a chooser with the course's share text, and options left empty in the
 * course hide an item or stop sharing. Expected values come from the options of the served course.
 */
package com.bralezo.ecommerce.affiliates;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.bralezo.ecommerce.affiliates.ui.FragmentMainMenu;
import com.bralezo.ecommerce.affiliates.ui.FragmentProfile;
import com.bralezo.ecommerce.affiliates.ui.HotmartBuyFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends HostTestBase {
    MainActivity main;
    JSONObject options;

    @Before
    public void second() throws Exception {
        notFirstSession();
        options = new JSONObject(backend.Backend.course()).getJSONObject("options");
    }

    Menu menu() {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Drains the started-activity queue first, so started() afterwards returns only the intent
     * this pick caused.
     */
    Fragment pick(int id) throws Exception {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        menu().performIdentifierAction(id, 0);
        idle(100);
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void drawerOpensScreensLinksRateAndShare() throws Exception {
        main = startMain(null);
        // Closes the profile prompt shown at start.
        main.onBackPressed();
        assertTrue(menu().findItem(R.id.menu_extra3).isVisible());
        assertTrue(pick(R.id.user_profile_settings) instanceof FragmentProfile);
        Fragment buy = pick(R.id.menu_extra2);
        assertTrue(buy instanceof HotmartBuyFragment);
        // The buy screen gets the course's MENU_EXTRA2 link as its URL argument.
        assertEquals(options.getString(Constants.MENU_EXTRA2), buy.getArguments().getString("URL"));
        assertTrue(pick(R.id.home) instanceof FragmentMainMenu);
        // Going home leaves one back stack entry, not one per screen opened.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        pick(R.id.rate_us);
        Intent rate = started();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.bralezo.ecommerce.affiliates", rate.getDataString());
        pick(R.id.share);
        // Share wraps its ACTION_SEND intent in a chooser, read back from EXTRA_INTENT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(options.getString(Constants.APP_SHARE_TEXT), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emptyLinkHiddenAndEmptyShareTextSharesNothing() throws Exception {
        JSONObject course = new JSONObject(backend.Backend.course());
        course.getJSONObject("options").put(Constants.MENU_EXTRA2, "").remove(Constants.APP_SHARE_TEXT);
        backend.Backend.serve(course.toString());
        main = startMain(null);
        assertTrue(menu().findItem(R.id.menu_extra1).isVisible());
        // An empty MENU_EXTRA2 hides its menu item while menu_extra1 stays visible.
        assertFalse(menu().findItem(R.id.menu_extra2).isVisible());
        pick(R.id.share);
        // With no share text in the course, share starts no activity at all.
        assertNull(started());
    }
}
