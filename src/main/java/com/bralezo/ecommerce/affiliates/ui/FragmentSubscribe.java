/*
 * Shows a subscribe screen whose poster image, loaded with Picasso, gives way to a video when its
 * overlay is tapped, plus a confirm button. When the profile is complete, confirming calls
 * LeadUtil.PostLead, records an analytics event and shows a dialog whose Ok pops this fragment. An
 * incomplete profile gets an error dialog that leaves the screen in place. The subscribed flag set
 * on success is read in onDestroy, which records a cancel event only if no subscription happened
 * in this instance.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.bralezo.ecommerce.affiliates.Analytics;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.VideoPlayer;
import com.bralezo.ecommerce.affiliates.backend.LeadUtil;
import com.bralezo.ecommerce.affiliates.model.UserData;

public class FragmentSubscribe extends Fragment {

    /**
     * Overlay that starts the video. It is hidden on the first tap so the player takes its place.
     */
    private LinearLayout action_container = null;
    private VideoPlayer videoPlayer;
    /**
     * Becomes true only after a successful confirm. It is not saved in savedInstanceState, so a
     * recreated fragment starts at false again.
     */
    private boolean subscribed = false;

    public FragmentSubscribe() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_subscribe, container, false);

        videoPlayer = view.findViewById(R.id.tarkin_player);
        ImageView img = view.findViewById(R.id.LessonDetailsImage);
        String url = Utils.GetSubscribePosterURL();

        // The poster loads asynchronously, and the placeholder drawable shows until it arrives or
        // if it fails.
        Picasso.with(getContext())
                .load(url)
                .placeholder(R.drawable.placeholder_video)
                .into(img);

        // Both the poster view and the child fragment manager are handed to the player here,
        // before the tap that calls ShowVideo can happen.
        videoPlayer.SetBounds(img);
        videoPlayer.SetFragmentManager(getChildFragmentManager());

        // Read once per view creation. The click listener uses this captured value, so a later
        // config change is seen only when the view is recreated.
        final String videoId = UserData.Instance().GetConfigOptionString("OPTIONS", "subscribeVideoId");
        action_container = view.findViewById(R.id.action_container);
        action_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action_container.setVisibility(View.GONE);
                videoPlayer.ShowVideo(videoId);
            }
        });
        // Built now but shown only on a successful confirm. Because it is not cancelable, the user
        // must press Ok to leave.
        AlertDialog.Builder dialogSuscribed = new AlertDialog.Builder(getActivity());
        dialogSuscribed.setTitle(R.string.subscribe_dialog_title);
        dialogSuscribed.setMessage(R.string.subscribe_dialog_message);
        dialogSuscribed.setCancelable(false);
        dialogSuscribed.setPositiveButton(
                "Ok",
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // This is the manager that holds this fragment, so popping its back stack
                        // returns to the screen that opened it.
                        FragmentManager fragmentManager = getFragmentManager();
                        fragmentManager.popBackStack();
                    }
                });

        AlertDialog.Builder dialogError = new AlertDialog.Builder(getActivity());
        dialogError.setTitle(R.string.subscribe_dialog_error_title);
        dialogError.setMessage(R.string.subscribe_dialog_error_message);
        dialogError.setCancelable(false);
        dialogError.setPositiveButton(
                "Ok",
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface di, int i) {
                        //Stay in the same screen
                    }
                });

        // If the layout has no such view, the screen has no confirm action, subscribed never
        // becomes true, and onDestroy always records a cancel.
        View button_ok = view.findViewById(R.id.subscribe_button_ok);

        if (button_ok != null) {
            button_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Profile completeness is the only gate: a complete profile takes the success
                    // path, anything else shows the error dialog.
                    if (UserData.Instance().getProfile().Completed()) {
                        LeadUtil.PostLead(getActivity());
                        // Set before the dialog is shown, so the onDestroy that follows the Ok pop
                        // already sees true.
                        subscribed = true;
                        Analytics.WebinarSubscribePageOK();
                        dialogSuscribed.show();
                    } else
                        dialogError.show();
                }

            });
        }

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs for any exit without a subscription, including the back key, so the cancel event is
        // recorded at most once per instance.
        if (!subscribed)
            Analytics.WebinarSubscribePageCancel();
    }

}//FragmentSubscribe class
