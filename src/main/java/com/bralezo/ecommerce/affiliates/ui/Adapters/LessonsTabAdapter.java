/*
 * Feeds a ViewPager one detail fragment per lesson for a UI mode and picks the fragment class from
 * each lesson's category. Pager positions are mapped to lesson indexes through UserData, and the
 * same index is passed to the fragment's newInstance.
 */
package com.bralezo.ecommerce.affiliates.ui.Adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bralezo.ecommerce.affiliates.model.Lesson;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.ui.FragmentWebinar;
import com.bralezo.ecommerce.affiliates.ui.LessonDetails;
import com.bralezo.ecommerce.affiliates.ui.TestDetails;
import com.bralezo.ecommerce.affiliates.ui.TextDetails;

import java.util.List;

public class LessonsTabAdapter extends FragmentPagerAdapter {

    int uiMode;

    public LessonsTabAdapter(FragmentManager fm, int uiMode) {
        super(fm);
        this.uiMode = uiMode;
    }

    @Override
    public Fragment getItem(int position) {
        // The position is mapped with the second argument false, while the list rows pass true;
        // the resulting index both selects the lesson from this mode's list and becomes the
        // fragment's argument.
        int index = UserData.Instance().GetLessonIndexByUIPosition(position, false);
        List<Lesson> lessons = UserData.Instance().GetLessonsByUIMode(uiMode);
        Lesson currentItem = lessons.get(index);
        String category = currentItem.getCategory();

        Fragment fragment = null;
        switch (category) {
            case "video":
            case "videoButton":
            case "slideshow":
                // Video, videoButton and slideshow lessons share the same details fragment.
                fragment = LessonDetails.newInstance(index);
                break;
            case "text":
                fragment = TextDetails.newInstance(index);
                break;
            case "test":
                fragment = TestDetails.newInstance(index);
                break;
            case "webinar":
                fragment = FragmentWebinar.newInstance(index);
                break;
        }
        // Categories not matched above, such as "header", return null.
        return fragment;
    }
    @Override
    public int getCount() {

        List<Lesson> lessons = UserData.Instance().GetLessonsByUIMode(uiMode);

        // Reports one page fewer than the mode's lesson list holds; for example, 10 lessons give 9
        // pages.
        return lessons.size() - 1;
    }
}
