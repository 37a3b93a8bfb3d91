/*
 * Checks the home screen of a returning user: once the profile prompt is closed, FragmentMainMenu
 * is visible with a progress of 0/9, and its begin button opens FragmentLessons.
 */
package com.bralezo.ecommerce.affiliates;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.ui.FragmentLessons;
import com.bralezo.ecommerce.affiliates.ui.FragmentMainMenu;

import org.junit.Test;

import static org.junit.Assert.*;

public class HomeTest extends HostTestBase {

    @Test
    public void homeShowsProgressAndBeginOpensLessons() throws Exception {
        notFirstSession();
        MainActivity main = startMain(null);
        main.onBackPressed(); // the profile prompt of an incomplete profile
        idle(100);
        Fragment home = main.getSupportFragmentManager().findFragmentByTag(Constants.MAIN_MENU_FRAGMENT);
        assertTrue(home instanceof FragmentMainMenu && home.isVisible());
        TextView progress = main.findViewById(R.id.mainmenu_progressbar_text);
        // Progress counts done lessons over nine, with none done yet.
        assertEquals("0/9", progress.getText().toString());
        click(main.getWindow().getDecorView(), R.id.mainmenu_button_begin);
        idle(100);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentLessons);
    }
}
