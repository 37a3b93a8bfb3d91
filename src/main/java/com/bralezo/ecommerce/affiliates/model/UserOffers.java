/*
 * Builds an ordered chain of time-limited offers from a JSON array, taking prices from Firebase
 * Remote Config and each offer's start time from saved user data stored under "user_offers". Init
 * fills the list only once and ignores later calls while the list exists. Offers run one after
 * another: the first starts on first load, and when HasExpired finds an offer over, it starts the
 * next unstarted one at the moment the previous ended and saves that time through Active. Callers
 * address offers by zero-based index.
 */
package com.bralezo.ecommerce.affiliates.model;

import android.app.Activity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.bralezo.ecommerce.affiliates.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserOffers {

    private static final String USER_OFFERS = "user_offers";

    /**
     * Stays null until Init runs; Count treats that as zero offers and Init uses it as its
     * run-once guard.
     */
    private ArrayList<Offer> offers = null;
    /**
     * Maps offer ids such as "Offer_1" to start times in milliseconds; every Offer shares it, and
     * each activation writes the whole object back to storage.
     */
    JSONObject userOffers;

    private Activity activity;

    public void Init(Activity activity, JSONArray offersData)
    {
        this.activity = activity;
        if ( offers == null ) {
            offers = new ArrayList<Offer>();
            userOffers = Utils.RetrieveSavedDataObject(USER_OFFERS, activity);

            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            String oldPrice = mFirebaseRemoteConfig.getString("PriceBefore");

            // A failure on any entry, such as a missing url or duration, ends parsing and keeps
            // only the offers added before it.
            try {
                for (int i = 0; i < offersData.length(); i++) {

                    Offer offer = new Offer();

                    JSONObject offerJSON = offersData.getJSONObject(i);
                    // Ids are one-based, so index 0 becomes "Offer_1"; the same id keys the saved
                    // start time and the remote price key "PriceOffer_1".
                    offer.id = "Offer_" + (i+1);
                    offer.url = offerJSON.getString("url");
                    // Converts hours to milliseconds, e.g. 24 becomes 86,400,000; a negative value
                    // makes expiry depend on lesson completion instead of time.
                    offer.duration = offerJSON.getLong("duration") * 60 * 60 * 1000; //In hours

                    offer.reason = offerJSON.optString("reason");
                    offer.reasonID = offerJSON.optString("reasonID");
                    offer.discount = offerJSON.optString("discount");
                    offer.state = offerJSON.optString("state");
                    offer.description = offerJSON.optString("description");

                    String currentPrice = mFirebaseRemoteConfig.getString("Price" + offer.id);

                    offer.startTime = userOffers.optLong(offer.id, -1);

                    // A start time of -1 means never started; only the first offer is started
                    // here, and later ones start when their predecessor expires.
                    if ( i == 0 && offer.startTime == -1)
                        offer.Active(Calendar.getInstance().getTimeInMillis());

                    if ( oldPrice != null && !oldPrice.equals("") )
                        offer.oldPrice = oldPrice;

                    if ( currentPrice != null && !currentPrice.equals("") )
                        offer.currentPrice = currentPrice;

                    offers.add(offer);
                }
            }
            catch (Exception e){};
        }
    }

    public int Count()
    {
        return offers==null?0:offers.size();
    }

    /**
     * If offer id is over and the next offer has never started, starts it at this offer's start
     * plus duration, so the schedule keeps its timing even when the app was closed at the
     * changeover.
     */
    public boolean HasExpired(int id)
    {
        boolean hasExpired = offers.get(id).HasExpired();
        if ( hasExpired )
        {
            int next = id + 1;
            if ( next < offers.size() )
            {
                if ( offers.get(next).StartedAt() == -1)
                    offers.get(next).Active(offers.get(id).StartedAt() + offers.get(id).Duration());
            }
            else
            {
                // The last offer is reported as not expired even after its end, so it stays
                // active.
                hasExpired = false;
            }
        }

        return hasExpired;
    }

    public boolean IsActive(int id)
    {
        if ( offers.get(id).StartedAt() != -1 )
            return !HasExpired(id);
        return false;
    }

    public String GetOldPrice(int id)
    {
        return offers.get(id).GetOldPrice();
    }

    public String GetPrice(int id)
    {
        return offers.get(id).GetPrice();
    }

    public String GetUrl(int id)
    {
        return offers.get(id).GetUrl();
    }

    /**
     * A day or more gives whole days plus one, e.g. 129,600,000 ms (1.5 days) gives "2 dias";
     * under a day gives hh:mm:ss, e.g. 3,725,000 ms gives "01:02:05".
     */
    public String GetTimeRemaining(int id)
    {
        long remainigTime = offers.get(id).GetTimeRemaining();
        long remainingDays = TimeUnit.MILLISECONDS.toDays(remainigTime);

        if ( remainingDays >= 1)
            return (remainingDays + 1) + " dias";
        else if (remainigTime >= 0)
            return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(remainigTime),
                TimeUnit.MILLISECONDS.toMinutes(remainigTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainigTime)),
                TimeUnit.MILLISECONDS.toSeconds(remainigTime)  - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainigTime)));
        // Negative remaining time, as for a negative duration, yields an empty string.
        return "";
    }

    public String GetDiscount(int id)
    {
        return offers.get(id).discount;
    }

    public String GetState(int id)
    {
        return offers.get(id).state;
    }

    public String GetDescription(int id)
    {
        return offers.get(id).description;
    }

    class Offer
    {
        String id;
        String oldPrice = "100";
        String currentPrice = "50";
        String url;
        long duration;
        String reason;
        String reasonID;
        String discount = "";
        String state;
        long startTime = -1;
        String description = "";

        public boolean HasExpired()
        {
            boolean hasExpired = false;
            if ( startTime != -1 ) {
                // A negative duration means no timer: a "video" offer ends when the lesson named
                // by reasonID is completed, and any other reason never ends.
                if ( duration < 0)
                    hasExpired = reason.equals("video")?UserData.Instance().LessonCompleted(reasonID):false;
                else
                    if (Calendar.getInstance().getTimeInMillis() >= startTime + duration)
                        hasExpired = true;
            }
            return hasExpired;
        }

        /**
         * Records the start time and saves the whole user offers object so the schedule survives
         * restarts; save failures are ignored.
         */
        public void Active(long time)
        {
            startTime = time;
            try {
                userOffers.put(id, startTime);
                Utils.SaveUserData(USER_OFFERS, userOffers.toString(), activity);
            }
            catch (Exception e){};
        }

        public String GetOldPrice() { return oldPrice; }
        public String GetPrice() { return currentPrice; }
        public long StartedAt() { return startTime; }
        public long Duration() { return duration; }
        public String GetUrl() { return url; }
        public long GetTimeRemaining() { return startTime + duration - Calendar.getInstance().getTimeInMillis(); }
        public String GetState() { return state; }
    }
}
