/*
 * Swipeable lesson pages for one UI mode. The mode and start page arrive as arguments,
 * LessonsTabAdapter builds the pages, and the pager opens on the given index. The drawer is
 * unlocked each time the view is built.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralezo.ecommerce.affiliates.Constants;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.ui.Adapters.LessonsTabAdapter;

/**
 * Lesson pages of one UI mode, swiped through, opened at a given page.
 */
public class FragmentLessonsViewer extends Fragment {

    private static final String INDEX = "index";
    private static final String UI_MODE = "uiMode";

    public static FragmentLessonsViewer newInstance(int index, int uiMode) {
        FragmentLessonsViewer fragment = new FragmentLessonsViewer();
        Bundle args = new Bundle();
        args.putInt(INDEX, index);
        args.putInt(UI_MODE, uiMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Constants.LAYOUT_LESSONS_VIEWER, container, false);
        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        ViewPager pager = view.findViewById(R.id.lessons_pager);
        // The child fragment manager keeps the page fragments nested in this fragment, so they are
        // removed with it when Utils replaces the container.
        pager.setAdapter(new LessonsTabAdapter(getChildFragmentManager(), getArguments().getInt(UI_MODE)));
        // Set after the adapter so the index has pages to refer to. It is a pager page, not a raw
        // lesson index.
        pager.setCurrentItem(getArguments().getInt(INDEX));
        return view;
    }
}
