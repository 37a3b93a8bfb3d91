/*
 * Loads and shows a Facebook Audience Network interstitial whose placement comes from config.
 * showInterstitial shows a loaded ad younger than 30 minutes, otherwise it marks a pending show
 * and starts a forced load that the listener shows on completion. Dismissal preloads the next ad,
 * and a blocked-placement error switches once to a fallback placement read from config. Banner
 * calls are reported as errors.
 */
package com.bralezo.adlib;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.bralezo.userlib.Log;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.Date;

public class FacebookInterstitial extends InterstitialBase {

    InterstitialAd mInterstitialAd;
    /**
     * Pending show request: set by showInterstitial when no usable ad is ready, cleared by
     * onAdLoaded, onError or cancelLoad.
     */
    boolean showInterstitialAfterLoad;
    Date lastLoadedDate;
    static final int CACHE_MINUTES = 30;
    static final String fallbackSufix = "Fallback";
    /**
     * Once set it stays set for this object, so every later placement comes from the fallback
     * config key.
     */
    boolean fallback;
    /**
     * True between loadAd and its load or error callback; showInterstitial uses it to avoid
     * starting a second load.
     */
    boolean isLoading;

    public FacebookInterstitial(String name, String configParameter, Context context){
        super(name, Network.FACEBOOK, configParameter, context);

        CreateInterstitial();
    }

    public Date getLastLoadedDate() {
        return lastLoadedDate;
    }

    @Override
    protected void requestNew(boolean force) {
        if (force || mInterstitialAd == null || !mInterstitialAd.isAdLoaded()) {
            String interstitialUnitId = GetInterstitialPlacement();
            if(interstitialUnitId.equals("000000")) {
                onBaseAdError(FacebookInterstitial.this);
            } else {
                String currentPlacementId = "";
                if (mInterstitialAd != null) {
                    currentPlacementId = mInterstitialAd.getPlacementId();
                }

                // The ad object is rebuilt only when the config placement differs from the current
                // one and is not empty; a config change between loads replaces the ad, while an
                // empty value keeps loading the old placement.
                if (!currentPlacementId.equals(interstitialUnitId) && !interstitialUnitId.isEmpty()) {
                    CreateInterstitialWithPlacementId(interstitialUnitId);
                }
                if (mInterstitialAd != null) {
                    mInterstitialAd.loadAd();
                    isLoading = true;
                }
            }
        }
    }

    /**
     * Counts whole minutes since the last load by integer division, so 29 min 59 s counts as 29
     * and is not expired while 30 min is; with no load yet the count is 0 and this returns false.
     */
    protected boolean  hasExpired() {
        boolean expired = false;

        Date now = new Date();
        Long elapsedMinutes = 0L;
        if(lastLoadedDate != null) {
            Long different = now.getTime() - lastLoadedDate.getTime();
            Long minutesInMilli = 1000L * 60L;
            elapsedMinutes = different / minutesInMilli;
        }

        if(elapsedMinutes < CACHE_MINUTES) {
            expired = false;
            Log.Debug("HasExpired => FALSE");
        } else {
            expired = true;
            Log.Debug("HasExpired => TRUE");
        }
        return expired;
    }

    @Override
    public void cancelLoad() {
        // Only cancels the pending show; a load in progress still completes and keeps its ad for a
        // later show.
        showInterstitialAfterLoad = false;
    }

    @Override
    public void showBanner(LinearLayout linearLayout, AdSize adSize) {
        onBaseAdError(FacebookInterstitial.this);
    }

    @Override
    public void showBanner(Activity activity, AdSize adSize, int position) {
        onBaseAdError(FacebookInterstitial.this);
    }

    @Override
    public void hideBanner() {
        onBaseAdError(FacebookInterstitial.this);
    }

    @Override
    public void showInterstitial() {
        // An expired or missing ad triggers a forced load; if a load is already running, the
        // pending flag alone makes onAdLoaded show it.
        if (hasExpired() || mInterstitialAd == null || !mInterstitialAd.isAdLoaded()) {
            showInterstitialAfterLoad = true;
            if(!isLoading) {
                requestNew(true);
            }
        } else {
            mInterstitialAd.show();
        }
    }

    void CreateInterstitial() {
        String interstitialPlacementId = GetInterstitialPlacement();
        if(interstitialPlacementId.equals("000000")) {
            onBaseAdError(FacebookInterstitial.this);
        } else {
            CreateInterstitialWithPlacementId(interstitialPlacementId);
        }
    }

    void CreateInterstitialWithPlacementId(String interstitialPlacementId){
        context.getPackageName();
        mInterstitialAd = new InterstitialAd(context, interstitialPlacementId);
        // Set listeners for the Interstitial Ad
        mInterstitialAd.setAdListener(new FAInterstitialListener(this));
    }

    String GetInterstitialPlacement() {

        if(fallback) {
            // The fallback placement is read from the key made of the network prefix followed by
            // "Fallback", and stored as the current placement.
            setPlacement(AdsConfig.getConfigValue(configParameter, getNetwork().prefix() + fallbackSufix));
        } else {
            updatePlacement();
        }

        return getPlacement();
    }

    private class FAInterstitialListener implements InterstitialAdListener {
        IAd ad;
        FAInterstitialListener(IAd ad) { this.ad = ad; }

        public void onInterstitialDisplayed(Ad ad) {
            onBaseAdDisplayed(this.ad);
        }

        public void onInterstitialDismissed(Ad ad) {
            // Requests the next ad before reporting the close.
            requestNew(false);

            onBaseAdClosed(this.ad);
        }

        public void onError(Ad ad, AdError adError) {
            // Clearing isLoading lets a later showInterstitial start a new load after any error.
            boolean showAfterLoad = showInterstitialAfterLoad;
            isLoading = false;
            showInterstitialAfterLoad = false;

            Log.Info("Facebook interstitial error: " + adError.getErrorMessage());

            // The first blocked error switches to the fallback placement. A second one is reported
            // as an error. Nulling the ad forces requestNew to create a new one, and a show that
            // was asked for stays asked for, so a background preload stays hidden.
            if(IsBlockedPlacementError(adError)) {
                if(!fallback) {
                    // FALLBACK
                    fallback = true;
                    AdsUtils.SendInvalidPlacement(context.getPackageName(), FacebookInterstitial.this.getName(), getPlacement());
                    Analytics.TrackEvent("FBinvalidInterstitialAd");
                    // Recreate the interstitial with the fallback placement
                    mInterstitialAd = null;
                    showInterstitialAfterLoad = showAfterLoad;
                    requestNew(true);
                } else {
                    onBaseAdError(this.ad);
                }
            } else {
                onBaseAdError(this.ad);
            }
        }

        public void onAdLoaded(Ad ad) {
            isLoading = false;

            lastLoadedDate = new Date();

            if(showInterstitialAfterLoad) {
                mInterstitialAd.show();
                showInterstitialAfterLoad = false;
            }

            onBaseAdLoaded(this.ad);
        }

        public void onAdClicked(Ad ad) {}

        @Override
        public void onLoggingImpression(Ad ad) {}
    }

    /**
     * Treats error code 1203, or a message containing "block" or "invalid" in any letter case, as
     * a blocked placement; for example "Placement is Invalid" lowercases to contain "invalid".
     */
    private boolean IsBlockedPlacementError(AdError adError) {
        boolean isBlocked = false;
        String desc = adError.getErrorMessage();
        desc = desc.toLowerCase();
        if(adError.getErrorCode() == 1203 || desc.contains("block") || desc.contains("invalid")) {
            isBlocked = true;
        }
        return isBlocked;
    }
}
