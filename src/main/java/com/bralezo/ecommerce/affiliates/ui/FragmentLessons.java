/*
 * Screen listing the lessons for one UI mode passed as an argument. Each time its view is built,
 * it shows the toolbar, unlocks the drawer and attaches a fresh LessonsListAdapter to a
 * RecyclerView.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralezo.ecommerce.affiliates.Constants;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.ui.Adapters.LessonsListAdapter;

/**
 * Lessons list of one UI mode; its openers replace it, so it is rebuilt on return with the marks
 * as they are then.
 */
public class FragmentLessons extends Fragment {

    private static final String UI_MODE = "uiMode";
    /**
     * Stays 0 when the fragment was created without arguments.
     */
    private int uiMode;

    public static FragmentLessons newInstance(int uiMode) {
        FragmentLessons fragment = new FragmentLessons();
        Bundle args = new Bundle();
        args.putInt(UI_MODE, uiMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            uiMode = getArguments().getInt(UI_MODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Constants.LAYOUT_LESSONS, container, false);

        // These activity views are set on every view build, including a return from the back
        // stack, so the toolbar and drawer are reset here whatever state another screen left them
        // in.
        getActivity().findViewById(R.id.toolbar2).setVisibility(View.VISIBLE);
        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        RecyclerView list = view.findViewById(R.id.lessons_list);
        // LinearLayoutManager defaults to a vertical list.
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new LessonsListAdapter(getContext(), uiMode));
        return view;
    }
}
