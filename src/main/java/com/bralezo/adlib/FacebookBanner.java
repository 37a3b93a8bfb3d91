/*
 * Shows a Facebook Audience Network banner either inside a given LinearLayout or in a popup window
 * over an activity, with the placement read from config on each request. Each show first tears
 * down the previous banner, then builds a new AdView and starts its load. The listener reports
 * load and error results to the base class and opens the popup only in activity mode.
 */
package com.bralezo.adlib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.bralezo.userlib.Log;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;

import java.util.Date;

public class FacebookBanner extends BannerBase {

    AdView mBannerAd;
    Date lastLoadedDate = null;

    public FacebookBanner(String name, String configParameter, Context context) {
        super(name, Network.FACEBOOK, configParameter, context);
    }

    @Override
    protected void requestNew(AdSize adSize) {

        updatePlacement();

        // The "000000" placement is reported as an error and no view is created, so the show
        // methods attach nothing.
        if(getPlacement().equals("000000")) {
            onBaseAdError(FacebookBanner.this);
        } else {
            mBannerAd = new AdView(context, getPlacement() , adSize.GetFacebookAdSize());

            // Transparent background, so the banner area shows nothing of its own until the ad
            // draws.
            mBannerAd.setBackgroundColor(0x0);
            mBannerAd.setAdListener(new FABannerListener(this));
            mBannerAd.loadAd();
        }

    }

    @Override
    public void cancelLoad() {

    }

    private class FABannerListener implements AdListener {
        IAd ad;
        FABannerListener(IAd ad) { this.ad = ad; }

        @Override
        public void onError(Ad ad, AdError adError) {
            Log.Info("Facebook Banner Error");
            onBaseAdError(this.ad);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            FacebookBanner.this.onBaseAdDisplayed(this.ad);
            mBannerAd.setVisibility(View.VISIBLE);

            // The popup opens only for the activity form of showBanner and only if it is not
            // already showing; layout mode leaves mActivity null.
            if(mActivity != null && !mPopUpWindow.isShowing()) {
                int gravity = AdsUtils.GetLayoutGravityForCustomPosition(mBannerPosition);
                View parent = mActivity.getWindow().getDecorView().getRootView();
                mPopUpWindow.showAtLocation(parent, gravity, 0, 0);
            }

            onBaseAdLoaded(this.ad);
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    }

    @Override
    public void showBanner(LinearLayout linearLayout, AdSize adSize) {
        hideBanner();

        // Cleared after hideBanner, which still dismisses an earlier popup, so the load listener
        // opens no popup for a banner placed in the layout.
        mActivity = null;

        mBannerSize = adSize;

        requestNew(mBannerSize);
        if(mBannerAd != null) {
            linearLayout.addView(mBannerAd);
        }
    }

    @Override
    public void showBanner(Activity activity, AdSize adSize, int position) {
        // Set before hideBanner, so the teardown also dismisses the popup as well as removing the
        // old view.
        mActivity = activity;

        hideBanner();

        mBannerPosition = position;
        mBannerSize = adSize;

        requestNew(mBannerSize);
        if(mBannerAd != null) {
            CratePopupWindow(mBannerAd);
        }
    }

    @Override
    public void hideBanner() {
        if(mBannerAd != null) {
            ViewParent parentView = mBannerAd.getParent();
            if ( parentView != null && parentView instanceof ViewGroup)
            {
                ((ViewGroup) parentView).removeView(mBannerAd);
            }
            // The view is detached, destroyed and dropped, so the next request always builds a new
            // AdView.
            mBannerAd.destroy();
            mBannerAd.setVisibility(View.GONE);
            mBannerAd = null;

            if(mActivity != null) {
                mPopUpWindow.dismiss();
            }
        }
    }

    @Override
    public void showInterstitial() {
        // FacebookBanners don't show interstitials
        onBaseAdError(FacebookBanner.this);
    }

}
