/*
 * Main menu screen that shows lesson progress, the number of users online and texts taken from the
 * config held by the UserData singleton. It shows the toolbar and unlocks the drawer. If lesson
 * data has not been retrieved yet, the fragment registers itself as a UserData callback and
 * renders when RetrieveDataCompleted reports success; otherwise it renders at once, and it renders
 * again on every resume. UpdateUI posts its work to the UI thread, so it can be called from the
 * callback as well as from lifecycle methods. The Begin button opens the lessons screen at index
 * 0.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.model.UserData;

public class FragmentMainMenu extends Fragment implements UserData.Callback {

    Handler handler = null;
    Runnable updateRunnable = null;
    Context context = null;

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_main_menu, container, false);
        context = getActivity();

        // Undoes the hidden toolbar and locked drawer that the interstitial screen leaves behind.
        getActivity().findViewById(R.id.toolbar2).setVisibility(View.VISIBLE);
        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // While RetrieveLessonsCompleted() is false, rendering waits for the callback; the
        // controls filled in by UpdateUI keep their layout state until then.
        if (!UserData.Instance().RetrieveLessonsCompleted()) {
            UserData.Instance().AddCallback(this);
        }
        else
            UpdateUI();

        //Begin button
        View btnBegin = view.findViewById(R.id.mainmenu_button_begin);
        btnBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Index 0 opens the lessons screen at the first lesson.
                Utils.OpenFragment(fragmentManager, FragmentLessons.newInstance(0));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rendering again on resume refreshes the progress after the user returns from the
        // lessons.
        if (UserData.Instance().RetrieveLessonsCompleted())
            UpdateUI();
    }

    @Override
    public void RetrieveDataCompleted(boolean result) {
        // Renders only on success and only while the fragment has an activity, because UpdateUI
        // needs that activity to post to the UI thread.
        if (result && getActivity() != null)
            UpdateUI();
    }

    private void UpdateUI()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // getView() is null once the view has been destroyed or before it exists, so a
                // late post does nothing.
                View view = getView();
                if (view != null) {
                    //Render fragment
                    int maxLessons = UserData.Instance().GetLessonsCount();
                    int completedLessons = UserData.Instance().GetCompletedLessonsCount();

                    // Title
                    view.findViewById(R.id.mainmenu_title).setVisibility(View.VISIBLE);

                    //Lessons progress bar
                    ProgressBar progressBar = view.findViewById(R.id.mainmenu_progressbar_bar);
                    // The bar's maximum is the total number of lessons and its progress is the
                    // number completed; for 3 of 10, the bar is 30% full and the text reads
                    // "3/10".
                    progressBar.setMax(maxLessons);
                    progressBar.setProgress(completedLessons);
                    progressBar.setVisibility(View.VISIBLE);

                    TextView progressBarText = view.findViewById(R.id.mainmenu_progressbar_text);
                    progressBarText.setText(completedLessons + "/" + maxLessons);
                    progressBarText.setVisibility(View.VISIBLE);

                    //Count of numbers of people online
                    TextView onlineCount = view.findViewById(R.id.mainmenu_online_value);
                    // Concatenating with "" turns the value into a string, so it is shown as text.
                    onlineCount.setText(UserData.Instance().GetNumberOfUsersOnline() + "");

                    view.findViewById(R.id.mainmenu_progressbar_description).setVisibility(View.VISIBLE);

                    TextView mainmenu_message = view.findViewById(R.id.mainmenu_message);
                    // The message and the button label both come from the "MAINMENU" config
                    // section, so this text can change without a layout change.
                    String message = UserData.Instance().GetConfigOptionString("MAINMENU", "message");
                    mainmenu_message.setText(message);
                    mainmenu_message.setVisibility(View.VISIBLE);


                    //Begin button
                    Button btnBegin = view.findViewById(R.id.mainmenu_button_begin);
                    btnBegin.setText(UserData.Instance().GetConfigOptionString("MAINMENU", "buttonBegin"));
                    btnBegin.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending updateRunnable when a handler has been set.
        if (handler != null) {
            handler.removeCallbacks(updateRunnable);
        }
    }


}
