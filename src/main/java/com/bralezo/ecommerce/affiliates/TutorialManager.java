/*
 * Opens a tutorial screen by wrapping a layout id such as LESSON_TUTORIAL in a TutorialFragment
 * and showing it through Utils.OpenFragment.
 */
package com.bralezo.ecommerce.affiliates;

import android.support.v4.app.FragmentManager;

import com.bralezo.ecommerce.affiliates.ui.TutorialFragment;

public class TutorialManager {
	static public final int LESSON_TUTORIAL = R.layout.lesson_tutorial;

	static public void Open(FragmentManager fragmentManager, int tutorialid)
	{
		TutorialFragment tf = TutorialFragment.newInstance(tutorialid);
		Utils.OpenFragment(fragmentManager, tf);
	}
}
