/*
 * Shows a full-screen layout chosen by the caller, hiding the activity's second toolbar and
 * locking the drawer closed. The close button pops the back stack. For the offers interstitial,
 * every offer slot is drawn at once and then redrawn each second from a Handler, with UserOffers
 * deciding whether each offer is expired, active or upcoming; any other layout gets one action
 * button that opens the given url. The repeating update stops once the fragment is no longer added
 * or is destroyed.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.Analytics;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.model.UserOffers;

public class FragmentDisplayAndAction extends Fragment {

    private static final String LAYOUT = "layout";
    private static final String URL = "urlAction";

    private int layout;
    private String url;


    /**
     * Kept so UpdateOffers can find the offer views on each timer tick.
     */
    View view;

    /**
     * Both stay null for non-offer layouts, which lets onDestroy skip removing callbacks.
     */
    private Handler handler = null;
    private Runnable updateRunnable = null;

    public FragmentDisplayAndAction() {
        // Required empty public constructor
    }

    public static FragmentDisplayAndAction newInstance(int layout, String url) {
        FragmentDisplayAndAction fragment = new FragmentDisplayAndAction();
        Bundle args = new Bundle();
        // The layout id travels as a string and is parsed back with Integer.parseInt in onCreate.
        args.putString(LAYOUT, "" + layout);
        args.putString(URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String strLayout = getArguments().getString(LAYOUT);
            url = getArguments().getString(URL);
            layout = Integer.parseInt(strLayout);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(layout, container, false);

        getActivity().findViewById(R.id.toolbar2).setVisibility(View.GONE);
        // Get the DrawerLayout object
        DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        // Disable opening by gestures
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        view.findViewById(R.id.interstitial_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the fragment below this one, then reports the close to analytics.
                getActivity().getSupportFragmentManager().popBackStack();

                Analytics.CloseInterstitial();
            }
        });

        if ( layout == R.layout.fragment_interstitial_offers) {

            // The first draw happens at once so the slots are filled before the first one-second
            // tick.
            UpdateOffers();

            handler = new Handler();
            updateRunnable = new Runnable() {
                public void run() {
                    // isAdded ends the loop once the fragment is detached, because UpdateOffers
                    // needs resources and the view.
                    if ( isAdded() )
                    {
                        UpdateOffers();
                        handler.postDelayed(this, 1000);
                    }
                }
            };
            handler.postDelayed(updateRunnable, 1000);

        }
        else
        {
            view.findViewById(R.id.offer_active_1).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Urls containing "facebook" open outside the app through an ACTION_VIEW
                    // intent; all others open in the in-app buy fragment with offer number -1.
                    if ( !url.contains("facebook"))
                        Utils.OpenFragmentWithTag(getActivity().getSupportFragmentManager(), HotmartBuyFragment.newInstance(url, -1), "HOTMART_BUY");
                    else {
                        Uri link = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, link);
                        startActivity(intent);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Removing the pending runnable keeps a tick from firing after destruction.
        if ( handler != null)
            handler.removeCallbacks(updateRunnable);

    }

    /**
     * View ids are looked up by name with a one-based suffix, so offer index 0 uses
     * offer_active_1, offer_expired_1 and offer_next_1, and the layout must contain these for
     * every offer.
     */
    private void UpdateOffers()
    {
        UserOffers offers = UserData.Instance().GetOffers();
        for ( int i =0; i<offers.Count(); i++ )
        {
            View layoutActive = view.findViewById(GetIdentifier("offer_active_" + (i + 1)));
            View layoutExpired = view.findViewById(GetIdentifier("offer_expired_" + (i + 1)));
            View layoutNext = view.findViewById(GetIdentifier("offer_next_" + (i + 1)));

            // HasExpired is checked first because it starts the next offer; e.g. when offer 1
            // ends, the same pass then finds offer 2 started and shows it as active.
            if ( offers.HasExpired(i) )
            {
                layoutExpired.setVisibility(View.VISIBLE);
                TextView textView = layoutExpired.findViewById(GetIdentifier("discount_expired_" + (i + 1)));
                textView.setText(offers.GetDiscount(i));

                TextView textDescription = layoutExpired.findViewById(GetIdentifier("description_expired_" + (i + 1)));
                textDescription.setVisibility(View.VISIBLE);
                textDescription.setText(offers.GetDescription(i));

                layoutActive.setVisibility(View.GONE);
                layoutNext.setVisibility(View.GONE);
            }
            else if ( offers.IsActive(i) )
            {
                layoutExpired.setVisibility(View.GONE);
                layoutActive.setVisibility(View.VISIBLE);

                TextView textView = layoutActive.findViewById(GetIdentifier("textPriceBefore_" + (i + 1)));
                textView.setText(offers.GetOldPrice(i));

                textView = layoutActive.findViewById(GetIdentifier("textPriceAfter_" + (i + 1)));
                textView.setText(offers.GetPrice(i));

                textView = layoutActive.findViewById(GetIdentifier("discount_active_" + (i + 1)));
                textView.setText(offers.GetDiscount(i));

                TextView textDescription = layoutActive.findViewById(GetIdentifier("description_active_" + (i + 1)));
                textDescription.setVisibility(View.VISIBLE);
                textDescription.setText(offers.GetDescription(i));

                final String url = offers.GetUrl(i);
                final int offerNumber = i + 1;

                // Set again on every tick; passes the one-based offer number to the buy fragment.
                layoutActive.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.OpenFragmentWithTag(getActivity().getSupportFragmentManager(), HotmartBuyFragment.newInstance(url, offerNumber), "HOTMART_BUY");
                        Analytics.ClickBuyApp();
                    }
                });

                TextView textTimer = layoutActive.findViewById(GetIdentifier("timer_" + (i + 1)));

                String time = offers.GetTimeRemaining(i);
                // INVISIBLE hides an empty timer while keeping its space in the layout.
                if ( time.isEmpty() )
                    textTimer.setVisibility(View.INVISIBLE);
                else {
                    textTimer.setVisibility(View.VISIBLE);
                    textTimer.setText(time);
                }

                layoutNext.setVisibility(View.GONE);

            }
            else {
                // Neither expired nor started: shown as the upcoming offer with its discount and
                // description.
                layoutExpired.setVisibility(View.GONE);
                layoutActive.setVisibility(View.GONE);

                layoutNext.setVisibility(View.VISIBLE);

                TextView textView = layoutNext.findViewById(GetIdentifier("discount_next_" + (i + 1)));
                textView.setText(offers.GetDiscount(i));
                TextView textDescription = layoutNext.findViewById(GetIdentifier("description_next_" + (i + 1)));
                textDescription.setVisibility(View.VISIBLE);
                textDescription.setText(offers.GetDescription(i));
            }
        }
    }

    /**
     * Resolves a view id by its resource name in this app's package; getIdentifier returns 0 when
     * no such id exists.
     */
    private int GetIdentifier(String name)
    {
        return getResources().getIdentifier( name, "id", getContext().getPackageName() );
    }
}
