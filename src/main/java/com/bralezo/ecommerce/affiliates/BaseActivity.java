/*
 * Host activity for all screens. It builds the toolbar and navigation drawer, starts analytics,
 * opens the main menu on a fresh start and routes the back key. Every screen is swapped into one
 * container through Utils, so the back stack count decides whether back pops a screen or finishes.
 * Notifications are created on pause and deleted on resume through the shared UserData instance.
 */
package com.bralezo.ecommerce.affiliates;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.ui.FragmentMainMenu;

/**
 * Main layout, analytics, action bar with the drawer toggle, and the main menu as the one
 * back-stack entry under every other screen.
 */
public class BaseActivity extends AppCompatActivity {
    protected NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Constants.LAYOUT_MAIN_ACTIVITY);
        Analytics.Init(this);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();

        // On recreation the fragment manager restores the back stack itself, so adding the menu
        // again would stack a second copy.
        if (savedInstanceState == null)
            Utils.OpenFragmentWithTag(getSupportFragmentManager(), new FragmentMainMenu(), Constants.MAIN_MENU_FRAGMENT);
    }

    /**
     * Leaves a full-screen video, then closes the drawer, then pops a screen; on the main menu it
     * finishes.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The main menu is itself a back stack entry. A count of 1 means only the menu is left, so
        // back finishes instead of emptying the container.
        FragmentManager fm = getSupportFragmentManager();
        if (VideoPlayer.IsFullScreen())
            VideoPlayer.ExitFullScreen();
        else if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else if (fm.getBackStackEntryCount() > 1)
            fm.popBackStack();
        else
            finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UserData.Instance().CreateNotifications(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserData.Instance().DeleteAllNotifications(this);
    }
}
