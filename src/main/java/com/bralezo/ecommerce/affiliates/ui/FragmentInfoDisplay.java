/*
 * Shows the content of a push message: a title, a description and one action button. newInstance
 * copies the message's extras into fragment arguments, onCreate reads them into fields, and a
 * click is routed by message type to the in-app buy screen, a WhatsApp link, or a Twitter profile
 * or post. Types or Twitter actions not listed do nothing on click.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.model.TKIntent;

public class FragmentInfoDisplay extends Fragment {

    private static String TYPE = "type";
    private static String TITLE = "title";
    private static String DESCRIPTION = "description";
    private static String ACTION = "action";
    private static String BUTTON_TEXT = "buttonText";
    private static String DATA = "data";

    /**
     * Empty until onCreate copies the arguments over them; an extra that was absent becomes null
     * at that point.
     */
    private String actionType = "";
    private String title = "";
    private String description = "";
    private String action = "";
    private String buttonText = "";
    /**
     * The payload the action works on: a url for offers and WhatsApp, a screen name for a Twitter
     * profile, or the text of a tweet.
     */
    private String data = "";

    public FragmentInfoDisplay() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment from the extras of the given intent.
     *
     * @return A new instance of fragment FragmentInfoDisplay.
     */
    public static FragmentInfoDisplay newInstance(TKIntent intent) {
        FragmentInfoDisplay fragment = new FragmentInfoDisplay();

        // "push_type" selects the prefix for every other extra, e.g. type "twitter" reads
        // "twitter_title", "twitter_data", "twitter_action" and "twitter_button".
        String type = (String)intent.getExtras().get("push_type");

        Bundle args = new Bundle();
        args.putString(TYPE, type);
        args.putString(TITLE, (String)intent.getExtras().get(type + "_title"));
        args.putString(DESCRIPTION, (String)intent.getExtras().get(type + "_description"));
        args.putString(DATA, (String)intent.getExtras().get(type + "_data"));
        args.putString(ACTION, (String)intent.getExtras().get(type + "_action"));
        args.putString(BUTTON_TEXT, (String)intent.getExtras().get(type + "_button"));

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the fragment was built without newInstance; the empty
        // defaults then stay.
        if (getArguments() != null) {
            actionType = getArguments().getString(TYPE);
            title = getArguments().getString(TITLE);
            description = getArguments().getString(DESCRIPTION);
            action = getArguments().getString(ACTION);
            buttonText = getArguments().getString(BUTTON_TEXT);
            data = getArguments().getString(DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_info_display, container, false);

        TextView titleText = view.findViewById(R.id.DetailsTitle);
        TextView descriptionText = view.findViewById(R.id.DetailsDescription);

        Button urlButton = view.findViewById(R.id.button_action);

        titleText.setText(title);
        descriptionText.setText(description);
        urlButton.setText(buttonText);

        urlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickAction();
            }
        });

        return view;
    }

    private void ClickAction()
    {
        // Offers open the buy fragment with data as the url and -1 as the offer number, as the
        // non-interstitial path in FragmentDisplayAndAction does.
        switch ( actionType ) {
            case "offer":
                Utils.OpenFragmentWithTag(getActivity().getSupportFragmentManager(), HotmartBuyFragment.newInstance(data, -1), "HOTMART_BUY");
                break;
            case "whatsapp":
                WhatsAppAction();
                break;
            case "twitter":
                TwitterAction();
                break;
        }
    }

    private void WhatsAppAction()
    {
        try {
            // getPackageInfo throws when the package is not installed, so this serves as an
            // install check; any failure, including a failed start, shows the toast.
            getActivity().getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            Intent whatsappIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
            whatsappIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(whatsappIntent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "WhatsApp no esta instalado", Toast.LENGTH_SHORT).show();
        }
    }

    private void TwitterAction() {
        switch (action) {
            case "showProfile":
                TwitterShowProfile();
                break;
            case "post":
                TwitterPostTweet();
                break;
        }
    }

    private void TwitterShowProfile() {
        Intent intent = null;
        try {
            // get the Twitter app if possible
            getActivity().getPackageManager().getPackageInfo("com.twitter.android", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + data));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            // no Twitter app, revert to browser
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + data));
        }
        startActivity(intent);

    }

    private void TwitterPostTweet() {
        try {
            // Only checks that the app is installed; the ACTION_SEND intent is not addressed to
            // it, so the system may offer any app that accepts plain text.
            getActivity().getPackageManager().getPackageInfo("com.twitter.android", 0);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, data);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(sendIntent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "Twitter no esta instalado", Toast.LENGTH_SHORT).show();
        }
    }
}
