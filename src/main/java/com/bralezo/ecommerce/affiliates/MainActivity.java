/*
 * Hosts the navigation drawer and routes launch intents and drawer selections to fragments.
 * onCreate registers the activity with UserData, acts on the intent's action or Firebase origin,
 * and clears notifications. When config loading ends, RetrieveDataCompleted picks the home screen
 * from the OPTIONS appMode value, then plays a lesson, shows the welcome screen or opens the
 * profile. UpdateUI shows the drawer entries, revealing the three extra links only when their
 * configured URLs are non-empty.
 */
package com.bralezo.ecommerce.affiliates;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import com.bralezo.ecommerce.affiliates.model.TKIntent;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.ui.FragmentInfoDisplay;
import com.bralezo.ecommerce.affiliates.ui.FragmentMainMenu;
import com.bralezo.ecommerce.affiliates.ui.FragmentProfile;
import com.bralezo.ecommerce.affiliates.ui.FragmentWebinar;
import com.bralezo.ecommerce.affiliates.ui.HotmartBuyFragment;
import com.bralezo.ecommerce.affiliates.ui.WelcomeFragment;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, UserData.Callback {
    /**
     * Set to this activity in onCreate and read from the UI-thread runnables.
     */
    Context context = null;
    /**
     * Set only for a local push; RetrieveDataCompleted plays lessonPosition when displayLesson is
     * true and the position is not -1.
     */
    boolean displayLesson = false;
    int lessonPosition = 0;
    /**
     * True for a Firebase launch; RetrieveDataCompleted then skips lesson, welcome and profile
     * handling, so the message fragment stays on screen.
     */
    boolean pushIntent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes this activity as the UserData.Callback, so RetrieveDataCompleted is invoked when
        // loading ends.
        UserData.Instance().Init(this, this);
        super.onCreate(savedInstanceState);
        context = this;

        // Components initialization
        navigationView = findViewById(R.id.nav_view);
        navigationView.inflateMenu(Constants.LAYOUT_ACTIVITY_MAIN_MENU);
        navigationView.setNavigationItemSelectedListener(this);

        // Branches are tried in order and the first match wins, so an intent with a known action
        // is never treated as a Firebase message.
        TKIntent intent = new TKIntent(getIntent());
        pushIntent = false;
        // A local push plays the lesson at once when data has already loaded; otherwise it records
        // it for RetrieveDataCompleted. A missing extra leaves -1, which plays nothing.
        if (intent.getAction().equals(Constants.INTENT_LOCAL_PUSH)) {
            displayLesson = true;
            lessonPosition = getIntent().getIntExtra("lessonId", -1);
            if (UserData.Instance().RetrieveLessonsCompleted() && lessonPosition != -1)
                Utils.ShowAndPlayLesson(this, lessonPosition);
        }
        else if (intent.getAction().equals(Constants.INTENT_ACTION_SHOW)) {
            // A missing extra gives -1, and then nothing is played.
            int position = getIntent().getIntExtra(Constants.INTENT_EXTRA_LESSON_IDX, -1);
            if (position != -1)
                Utils.ShowAndPlayLesson(this, position);
        }
        else if (intent.getAction().equals(Constants.INTENT_WEBINAR_SHOW)) {
            if (UserData.Instance().GetConfigOptionString("OPTIONS", Constants.APP_MODE).toLowerCase().equals("webinapp")==false) {
                int position = getIntent().getIntExtra(Constants.INTENT_EXTRA_LESSON_IDX, -1);
                if (position != -1)
                    Utils.ShowAndPlayLesson(this, position);
            }
        }
        else if (intent.isFromFirebase()) {
            // Flags the Firebase path for RetrieveDataCompleted.
            pushIntent = true;

            // Intercepts an message
            Fragment fr = FragmentInfoDisplay.newInstance(intent);
            Utils.OpenFragment(getSupportFragmentManager(), fr);
        }
        else if (intent.getAction().equals("ShowProfile")) {
            Fragment fr = new FragmentProfile();
            Utils.OpenFragmentWithTag(getSupportFragmentManager(), fr, Constants.PROFILE_FRAGMENT);
        }
        else if (intent.getAction().equals("SendTestResult")) {
            // Results are posted and a lesson is played only when the profile holds a non-empty
            // test_result.
            String result = UserData.Instance().getProfile().getProperty("test_result");
            if (result != null && !result.isEmpty()) {
                Utils.PostTestsResults(this);

                // The extra is turned into text and parsed, so an int 5 or a string "5" both give
                // 5; a missing extra becomes "null" and parseInt throws NumberFormatException.
                int lessonId = Integer.parseInt("" + intent.getExtras().get("lessonId"));

                Utils.ShowAndPlayLesson(this, lessonId);
            }
        }

        // Runs for every launch, whichever branch matched.
        com.bralezo.ecommerce.affiliates.Notification.cancelNotifications(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        FragmentManager fm = getSupportFragmentManager();
        switch (id) {
            // Empties the back stack first, so the home fragment becomes the only screen.
            case R.id.home:
                // replace with HOME fragment
                Utils.PopBackAllFragments(fm);

                // Uses the same appMode test as RetrieveDataCompleted, so home matches what
                // loading chose.
                if (UserData.Instance().GetConfigOptionString("OPTIONS", Constants.APP_MODE).toLowerCase().equals("webinapp")) {
                    // Display webinars
                    Fragment fragment = FragmentWebinar.newInstance(1);
                    Utils.OpenFragment(fm, fragment);
                }
                else {
                    // Display main menu
                    Fragment fragment = new FragmentMainMenu();
                    Utils.OpenFragmentWithTag(fm, fragment, Constants.MAIN_MENU_FRAGMENT);
                }
                break;

            case R.id.user_profile_settings:
                // replace with profile fragment
                Fragment profile = new FragmentProfile();
                Utils.OpenFragmentWithTag(fm, profile, Constants.PROFILE_FRAGMENT);
                break;

            // Each extra entry opens its configured URL under the shared HOTMART_BUY tag; UpdateUI
            // hides entries whose URL is empty.
            case R.id.menu_extra1:
                String url1 = UserData.Instance().GetConfigOptionString("OPTIONS", Constants.MENU_EXTRA1);
                Fragment buyFragment1 = HotmartBuyFragment.newInstance(url1, -1);
                Utils.OpenFragmentWithTag(getSupportFragmentManager(), buyFragment1, Constants.HOTMART_BUY_FRAGMENT);
                break;

            case R.id.menu_extra2:
                String url2 = UserData.Instance().GetConfigOptionString("OPTIONS", Constants.MENU_EXTRA2);
                Fragment buyFragment2 = HotmartBuyFragment.newInstance(url2, -1);
                Utils.OpenFragmentWithTag(getSupportFragmentManager(), buyFragment2, Constants.HOTMART_BUY_FRAGMENT);
                break;

            case R.id.menu_extra3:
                String url3 = UserData.Instance().GetConfigOptionString("OPTIONS", Constants.MENU_EXTRA3);
                Fragment buyFragment3 = HotmartBuyFragment.newInstance(url3, -1);
                Utils.OpenFragmentWithTag(getSupportFragmentManager(), buyFragment3, Constants.HOTMART_BUY_FRAGMENT);
                break;

            case R.id.rate_us:
                Utils.RateApp(this, this.getPackageName());
                break;

            case R.id.share:
                String text = UserData.Instance().GetConfigOptionString("OPTIONS", Constants.APP_SHARE_TEXT);
                // An empty share text makes this entry do nothing, but the drawer still closes
                // below.
                if (!text.isEmpty())
                    Utils.ShareContent(this, text);
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Unchecks the item after handling it; returning true tells NavigationView the selection
        // was consumed.
        item.setChecked(false);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before loading ends the drawer refresh is left to RetrieveDataCompleted.
        if (UserData.Instance().RetrieveLessonsCompleted())
            UpdateUI();
    }

    @Override
    public void RetrieveDataCompleted(boolean bSuccess) {
        if (bSuccess == true) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Select menu fragment
                    final FragmentManager fragmentManager = getSupportFragmentManager();

                    if (UserData.Instance().GetConfigOptionString("OPTIONS", Constants.APP_MODE).toLowerCase().equals("webinapp")) {
                        // If the main menu is already showing, it is replaced with webinars
                        // immediately; otherwise the listener below waits for the back stack.
                        FragmentMainMenu fmm = (FragmentMainMenu) fragmentManager.findFragmentByTag(Constants.MAIN_MENU_FRAGMENT);
                        if (fmm != null && fmm.isAdded()) {
                            fragmentManager.beginTransaction()
                                    .replace(R.id.container, FragmentWebinar.newInstance(1))
                                    .commitAllowingStateLoss();
                        }
                        else {
                            // Swap in the webinars once the back stack is down to one entry
                            fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                                @Override
                                public void onBackStackChanged() {
                                    // Runs on each back stack change; it replaces the container
                                    // only when exactly one entry remains, then unregisters itself
                                    // so the swap happens only once.
                                    if (fragmentManager.getBackStackEntryCount() == 1) {
                                        fragmentManager.beginTransaction()
                                                .replace(R.id.container, FragmentWebinar.newInstance(1))
                                                .commitAllowingStateLoss();
                                        fragmentManager.removeOnBackStackChangedListener(this);
                                    }
                                }
                            });
                        }
                    }

                    // Firebase launches skip everything below, so the message fragment is not
                    // covered.
                    if (pushIntent == false) {
                        if (displayLesson && lessonPosition != -1)
                            Utils.ShowAndPlayLesson(MainActivity.this.context, lessonPosition);
                        else {
                            // The welcome screen appears only on the first session and only if the
                            // config has a welcome option; executePendingTransactions lets the
                            // next lookup find it by tag.
                            if (UserData.Instance().FirstSession() && UserData.Instance().GetConfigOption("OPTIONS", "welcome") != null) {
                                Utils.OpenFragmentWithTag(fragmentManager, new WelcomeFragment(), Constants.CV_FRAGMENT);
                                fragmentManager.executePendingTransactions();
                            }
                            final WelcomeFragment cv = (WelcomeFragment) getSupportFragmentManager().findFragmentByTag(Constants.CV_FRAGMENT);

                            // With no welcome fragment on screen, an incomplete profile sends the
                            // user to the profile screen; while welcome is showing, the profile
                            // check is skipped.
                            if (cv == null || cv.isAdded() == false) {
                                if (!UserData.Instance().getProfile().Completed())
                                    Utils.OpenProfile(context);
                            }
                        }
                    }
                }
            });

            // UpdateUI also goes through runOnUiThread from this same thread, so the menu refresh
            // runs after the fragment work above.
            UpdateUI();
        }
    }

    private void UpdateUI() {
        // Refresh UI elements
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Home and profile entries are always shown; the extra links depend on loaded
                // config.
                navigationView.getMenu().findItem(R.id.home).setVisible(true);
                navigationView.getMenu().findItem(R.id.user_profile_settings).setVisible(true);

                // Until lessons load, the extra links keep their current visibility; afterwards
                // each one is visible only when its URL is non-empty.
                if (UserData.Instance().RetrieveLessonsCompleted()) {
                    String url1 = UserData.Instance().GetConfigOptionString("OPTIONS", Constants.MENU_EXTRA1);
                    navigationView.getMenu().findItem(R.id.menu_extra1).setVisible(!url1.isEmpty());

                    String url2 = UserData.Instance().GetConfigOptionString("OPTIONS", Constants.MENU_EXTRA2);
                    navigationView.getMenu().findItem(R.id.menu_extra2).setVisible(!url2.isEmpty());

                    String url3 = UserData.Instance().GetConfigOptionString("OPTIONS", Constants.MENU_EXTRA3);
                    navigationView.getMenu().findItem(R.id.menu_extra3).setVisible(!url3.isEmpty());
                }
            }
        });
    }
}
