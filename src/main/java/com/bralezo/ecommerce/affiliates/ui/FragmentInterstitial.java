/*
 * Shows a full-screen offers page whose layout is picked at random from several variants, and
 * refreshes each offer's card once a second from the offers held by the UserData singleton. While
 * it is shown, the activity's toolbar is hidden and the drawer is locked closed. A Handler loop
 * calls UpdateOffers and reposts itself only while the fragment is attached, and onDestroy removes
 * the pending tick. UpdateOffers finds its views by name with a 1-based offer suffix, so every
 * layout variant must define those ids for each offer index.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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

import java.util.Random;

public class FragmentInterstitial extends Fragment {

    /**
     * Number of interstitial layout variants; the random pick yields a suffix from 1 to this
     * value.
     */
    private final int NUM_INTERSTITIAL = 3;
    private final String INTERSTITIAL_LAYOUT_PREFIX = "fragment_interstitial_";
    /**
     * The inflated root is kept so that each timer tick can look up the offer views again.
     */
    private View view;
    private Handler handler = null;
    private Runnable updateRunnable = null;

    public FragmentInterstitial() {
        // Required empty public constructor
    }

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        //Inflate layout
        int layout_id = getContext().getResources().getIdentifier(INTERSTITIAL_LAYOUT_PREFIX + (new Random().nextInt(NUM_INTERSTITIAL) + 1), "layout", getContext().getPackageName());
        // nextInt(3) gives 0 to 2, and adding 1 gives 1 to 3, so a draw of 1 loads the layout
        // named "fragment_interstitial_2", resolved by name in the app's package.
        view = inflater.inflate(layout_id, container, false);

        // Hides the toolbar and locks the drawer for the interstitial; the main menu and profile
        // screens make the toolbar visible and unlock the drawer again.
        getActivity().findViewById(R.id.toolbar2).setVisibility(View.GONE);
        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        View btnClose = view.findViewById(R.id.interstitial_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Closing pops the top back-stack entry, which returns to the screen beneath the
                // interstitial.
                fragmentManager.popBackStack();
                Analytics.CloseInterstitial();
            }
        });

        // Fills the cards at once, so they are not left in their layout defaults until the first
        // tick one second later.
        UpdateOffers();

        // Start timer Loop
        handler = new Handler();
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends by simply not reposting once the fragment is detached, so no view
                // lookups run against a fragment without a context.
                if (isAdded()) {
                    UpdateOffers();
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.postDelayed(updateRunnable, 1000);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops the tick that is still queued, so the Runnable does not fire after
            // destruction.
            handler.removeCallbacks(updateRunnable);
        }
    }

    /**
     * For each offer index, exactly one of three cards is shown: expired, active or upcoming.
     * Expiry is tested first, so an offer that is both expired and active is shown as expired. Ids
     * are built with the suffix i+1; for example i = 0 looks up "offer_active_1",
     * "offer_expired_1" and "offer_next_1".
     */
    private void UpdateOffers() {
        final UserOffers offers = UserData.Instance().GetOffers();
        for (int i = 0; i < offers.Count(); i++) {
            View offerActive = view.findViewById(GetIdentifier("offer_active_" + (i+1)));
            View offerExpired = view.findViewById(GetIdentifier("offer_expired_" + (i+1)));
            View offerNext = view.findViewById(GetIdentifier("offer_next_" + (i+1)));

            if (offers.HasExpired(i)) {
                offerExpired.setVisibility(View.VISIBLE);
                TextView discount = offerExpired.findViewById(GetIdentifier("discount_expired_" + (i+1)));
                discount.setText(offers.GetDiscount(i));
                offerActive.setVisibility(View.GONE);
                offerNext.setVisibility(View.GONE);
            }
            else if (offers.IsActive(i)) {
                offerExpired.setVisibility(View.GONE);
                offerActive.setVisibility(View.VISIBLE);

                TextView priceBefore = offerActive.findViewById(GetIdentifier("textPriceBefore_" + (i+1)));
                priceBefore.setText(offers.GetOldPrice(i));

                TextView priceAfter = offerActive.findViewById(GetIdentifier("textPriceAfter_" + (i+1)));
                priceAfter.setText(offers.GetPrice(i));

                TextView discount = offerActive.findViewById(GetIdentifier("discount_active_" + (i+1)));
                discount.setText(offers.GetDiscount(i));

                final String url = offers.GetUrl(i);
                // These are captured as finals for the click listener; the offer number passed on
                // is 1-based, matching the view suffixes.
                final int offerNumber = i + 1;
                // The listener is replaced on every tick and always carries the current URL for
                // this index.
                offerActive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens HotmartBuyFragment for this offer's URL and number under the tag
                        // "HOTMART_BUY", then records the click.
                        Utils.OpenFragmentWithTag(getActivity().getSupportFragmentManager(), HotmartBuyFragment.newInstance(url, offerNumber), "HOTMART_BUY");
                        Analytics.ClickBuyApp();
                    }
                });

                TextView timer = offerActive.findViewById(GetIdentifier("timer_" + (i+1)));
                String timeRemaining = offers.GetTimeRemaining(i);
                // An empty remaining time makes the timer INVISIBLE rather than GONE, so it keeps
                // its space and the card layout does not shift.
                if (timeRemaining.isEmpty())
                    timer.setVisibility(View.INVISIBLE);
                else {
                    timer.setVisibility(View.VISIBLE);
                    timer.setText(timeRemaining);
                }
                offerNext.setVisibility(View.GONE);
            }
            else {
                offerExpired.setVisibility(View.GONE);
                offerActive.setVisibility(View.GONE);
                offerNext.setVisibility(View.VISIBLE);

                TextView discount = offerNext.findViewById(GetIdentifier("discount_next_" + (i+1)));
                discount.setText(offers.GetDiscount(i));
            }

        }
    }

    /**
     * Resolves a view id by name in the app's package; Resources.getIdentifier returns 0 when no
     * id has that name.
     */
    private int GetIdentifier(String name) {
        return getResources().getIdentifier(name, "id", getContext().getPackageName());
    }

}
