/*
 * Builds a welcome screen from the "welcome" object in the OPTIONS config: a poster image, a
 * title, two optional descriptions, a tap area that plays the welcome video, and an OK button that
 * pops the back stack to leave.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.bralezo.ecommerce.affiliates.Analytics;
import com.bralezo.ecommerce.affiliates.Constants;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.VideoPlayer;
import com.bralezo.ecommerce.affiliates.model.UserData;

import org.json.JSONObject;

public class WelcomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        final LinearLayout action_container = view.findViewById(R.id.action_container);

        JSONObject config = (JSONObject) UserData.Instance().GetConfigOption("OPTIONS", "welcome");
        // Missing keys fall back to empty strings, so an absent description is simply hidden
        // further down.
        final String videoId = config.optString("videoId", "");
        final String description1 = config.optString("description1", "");
        final String description2 = config.optString("description2", "");

        ImageView image = view.findViewById(R.id.LessonDetailsImage);
        // The poster URL is a fixed storage prefix followed by the videoId, a "_poster." suffix
        // and Constants.IMAGE_FILE_FORMAT.
        String posterUrl = "http://storage.googleapis.com/example-bucket/media/images/" + videoId + "_poster." + Constants.IMAGE_FILE_FORMAT;
        Picasso.with(getContext()).load(posterUrl).placeholder(R.drawable.placeholder_video).into(image);

        View okBtt = view.findViewById(R.id.button_ok);
        okBtt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                // OK removes this screen by popping the fragment back stack.
                fragmentManager.popBackStack();
            }
        });

        final VideoPlayer videoPlayer = view.findViewById(R.id.tarkin_player);
        final View img = view.findViewById(R.id.LessonDetailsImage);
        // The player is bounded by the poster image view and uses this fragment's child fragment
        // manager.
        videoPlayer.SetBounds(img);
        videoPlayer.SetFragmentManager(getChildFragmentManager());
        action_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap hides the tap area, logs the play event for videoId, then starts the
                // video.
                action_container.setVisibility(View.GONE);
                Analytics.PlayVideo(videoId);
                videoPlayer.ShowVideo(videoId);
            }
        });

        TextView title = view.findViewById(R.id.LessonDetailsTitle);
        title.setText(config.optString("title", ""));

        TextView description1UI = view.findViewById(R.id.LessonDetailsDescription1);
        TextView description2UI = view.findViewById(R.id.LessonDetailsDescription2);

        // Visibility is set in both directions, so each description is hidden when its string is
        // empty and shown otherwise.
        description1UI.setVisibility(description1.isEmpty() ? View.GONE : View.VISIBLE);
        description1UI.setText(description1);
        description2UI.setVisibility(description2.isEmpty() ? View.GONE : View.VISIBLE);
        description2UI.setText(description2);

        return view;
    }
}
