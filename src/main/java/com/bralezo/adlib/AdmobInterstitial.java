/*
 * Keeps one Google interstitial for the current placement, loads it ahead of time and shows it on
 * demand. showInterstitial shows a loaded, unexpired ad at once. Otherwise it sets
 * showInterstitialAfterLoad and forces requestNew unless a load is running, and the listener shows
 * the ad when that load completes. Closing an ad starts the next non-forced load, and banner calls
 * are answered with an error.
 */
package com.bralezo.adlib;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.bralezo.userlib.Log;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;

public class AdmobInterstitial extends InterstitialBase
{
    private class AMInterstitialListener extends com.google.android.gms.ads.AdListener
    {
        IAd ad;
        AMInterstitialListener(IAd ad)
        {
            this.ad = ad;
        }

        public void onAdClosed()
        {
            onBaseAdClosed(ad);
            // Not forced, so a load starts only if an interstitial exists and is not loaded.
            requestNew(false);
        }

        public void onAdFailedToLoad(int errorCode)
        {
            super.onAdFailedToLoad(errorCode);
            isLoading = false;
            showInterstitialAfterLoad = false;
            onBaseAdError(ad);
        }

        public void onAdLoaded()
        {
            super.onAdLoaded();
            isLoading = false;
            lastLoadedDate = new Date();
            // A show asked for during loading happens here, and the flag is cleared so the next
            // preload does not show by itself.
            if(showInterstitialAfterLoad) {
                mInterstitialAd.show();
                showInterstitialAfterLoad = false;
            }
            onBaseAdLoaded(ad);
        }

        public void onAdOpened()
        {
            onBaseAdDisplayed(ad);
        }

    }

    InterstitialAd mInterstitialAd;
    boolean isLoading;
    boolean showInterstitialAfterLoad;
    static final int CACHE_MINUTES = 30;
    Date lastLoadedDate;

    public Date getLastLoadedDate()
    {
        return  lastLoadedDate;
    }

    public AdmobInterstitial(String id, String group, Context context)
    {
        super(id, Network.ADMOB, group, context);
        CreateInterstitial();
    }

    protected void requestNew (boolean forced)
    {
        // Without force, nothing happens when no interstitial exists (for example after a "000000"
        // placement in the constructor) or when one is already loaded.
        if(forced || (mInterstitialAd!=null && !mInterstitialAd.isLoaded())) {
            updatePlacement();
            if (getPlacement().equals("000000")) {
                onBaseAdError(this);
                return;
            }

            String id = "";
            if(mInterstitialAd!=null) {
                id = mInterstitialAd.getAdUnitId();
            }

            // Rebuilds the interstitial when the placement differs from its ad unit; with none
            // yet, id stays empty, so any non-empty placement creates one.
            if(!id.equals(getPlacement()) && !getPlacement().isEmpty()){
                CreateInterstitialWithPlacementId(getPlacement());
            }

            if(mInterstitialAd !=null) {

                AdRequest.Builder builder = new AdRequest.Builder();
                mInterstitialAd.loadAd(builder.build());
                isLoading = true;
            }
        }
    }

    @Override
    protected boolean hasExpired()
    {
        Date date = new Date();
        Long minutes = 0l;
        if(lastLoadedDate != null)
        {
            // Whole minutes by integer division: 45 minutes gives 2,700,000 / 60,000 = 45, which
            // reaches CACHE_MINUTES and is expired, while 29 min 59 s gives 29 and is not. A null
            // lastLoadedDate leaves minutes at 0, so an ad never loaded is not expired.
            Long milis = date.getTime()-lastLoadedDate.getTime();
            Long oneMinuteMilis = 1000l*60l;
            minutes = milis/oneMinuteMilis;
        }

        if(minutes < CACHE_MINUTES) {
            Log.Debug("HasExpired => FALSE");

            return false;
        }
        Log.Debug("HasExpired => TRUE");
        return true;
    }

    @Override
    public void cancelLoad() {
        // Only drops the pending show; a running load still completes and its ad stays for a later
        // call.
        showInterstitialAfterLoad = false;
    }

    @Override
    public void showBanner(LinearLayout layout, AdSize bannerSize)
    {
        onBaseAdError(this);
    }

    @Override
    public void showBanner(Activity activity, AdSize bannerSize, int pos)
    {
        onBaseAdError(this);
    }

    @Override
    public void hideBanner()
    {
        onBaseAdError(this);
    }

    @Override
    public void showInterstitial()
    {
        if(!hasExpired() &&(mInterstitialAd!=null && mInterstitialAd.isLoaded()))
            mInterstitialAd.show();
        else {
            showInterstitialAfterLoad = true;
            // The isLoading check keeps a second request from restarting a running load; the flag
            // set above makes that load show the ad.
            if(!isLoading)
                requestNew(true);
        }
    }

    void CreateInterstitial()
    {
        updatePlacement();
        if(getPlacement().equals("000000")) {
            onBaseAdError(this);
            return;
        }

        CreateInterstitialWithPlacementId(getPlacement());
    }

    void CreateInterstitialWithPlacementId(String id)
    {
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(id);
        mInterstitialAd.setAdListener(new AMInterstitialListener(this));
    }

}
