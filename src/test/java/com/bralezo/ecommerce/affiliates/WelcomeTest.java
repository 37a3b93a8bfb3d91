/*
 * Robolectric tests of the first screen. On a first session, a configured welcome is shown under
 * the CV_FRAGMENT tag, and the profile prompt is held back until the welcome is dismissed.
 * Dismissing it brings up the main menu and clears the first-session flag. When the course options
 * have no welcome entry, the profile prompt opens directly.
 */
package com.bralezo.ecommerce.affiliates;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.ui.FragmentMainMenu;
import com.bralezo.ecommerce.affiliates.ui.FragmentProfile;
import com.bralezo.ecommerce.affiliates.ui.WelcomeFragment;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

public class WelcomeTest extends LiveTestBase {

    @Test
    public void firstSessionShowsWelcomeAndProfilePromptWaits() throws Exception {
        MainActivity main = mainLoadedEarly();
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.container);
        assertTrue(f instanceof WelcomeFragment && f.isVisible());
        assertSame(f, fm.findFragmentByTag(Constants.CV_FRAGMENT));
        assertEquals("¡Hola, fotógrafo!", ((TextView) f.getView().findViewById(R.id.LessonDetailsTitle)).getText().toString());
        // While the welcome is showing, no profile fragment has been added yet.
        assertNull(fm.findFragmentByTag(Constants.PROFILE_FRAGMENT));
        click(f.getView(), R.id.button_ok);
        idle(100);
        assertTrue(fm.findFragmentById(R.id.container) instanceof FragmentMainMenu);
        assertFalse(UserData.Instance().FirstSession());
    }

    @Test
    public void noWelcomeConfiguredOpensProfilePrompt() throws Exception {
        JSONObject course = new JSONObject(backend.Backend.course());
        // Removing options.welcome is the only change to the served course, so the different start
        // screen comes from that key alone.
        course.getJSONObject("options").remove("welcome");
        backend.Backend.serve(course.toString());
        MainActivity main = startMain(null);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentProfile);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(Constants.CV_FRAGMENT));
    }
}
