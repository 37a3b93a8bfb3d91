/*
 * Loads a Google banner into an AdView and shows it either inside a caller's LinearLayout or,
 * through the base class popup, at a gravity position over an activity. Each showBanner call first
 * tears down any earlier view with hideBanner. requestNew then builds and starts loading a fresh
 * AdView. The listener reports display, load and error through the base class callbacks and shows
 * the popup once the ad has loaded. Interstitial calls are answered with an error.
 */
package com.bralezo.adlib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.bralezo.userlib.Log;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdmobBanner extends BannerBase
{
    AdView mBannerAd;

    private class AMBannerListener extends com.google.android.gms.ads.AdListener
    {
        IAd ad;
        AMBannerListener(IAd ad)
        {
            this.ad = ad;
        }
        public void onAdLoaded()
        {
            Log.Debug(" ADMOB BANNER => onAdLoaded");
            onBaseAdDisplayed(ad);
            mBannerAd.setVisibility(View.VISIBLE);
            // The popup is shown only in activity mode and only if it is not already up, so a
            // later load for the same view does not show it twice; the gravity comes from the
            // position saved by showBanner.
            if(mActivity!=null && !mPopUpWindow.isShowing()) {
                int gravity = AdsUtils.GetLayoutGravityForCustomPosition(mBannerPosition);
                View view = mActivity.getWindow().getDecorView().getRootView();
                mPopUpWindow.showAtLocation(view, gravity,0,0);
            }
            mBannerAd.resume();
            onBaseAdLoaded(ad);
        }
        public void onAdFailedToLoad(int errorCode)
        {
            Log.Debug("Admob Banner Error");
            Log.Info("ADMOB BANNER => onAdFailedToLoad " + errorCode);
            onBaseAdError(ad);
        }

        public void onAdOpened()
        {
            Log.Debug("ADMOB BANNER => onAdOpened");
        }
        public void onAdLeftApplication()
        {
            Log.Debug("BANNER => onAdLeftApplication");
        }
        public void onAdClosed()
        {
            Log.Debug("BANNER => onAdClosed");
        }
    }

    public AdmobBanner(String id, String group, Context context)
    {
        super(id, Network.ADMOB, group, context);
    }

    @Override
    public void cancelLoad() {

    }

    protected  void requestNew (final AdSize bannerSize)
    {
        updatePlacement();
        // A placement of "000000" is reported as an error and no AdView is made, so mBannerAd
        // stays null after hideBanner and both showBanner variants return early.
        if(getPlacement().equals("000000")) {
            onBaseAdError(this);
            return;
        }

        mBannerAd = new AdView(context);
		// Alpha 0, so the view is transparent until the ad draws into it.
		mBannerAd.setBackgroundColor(0x00000000);
        mBannerAd.setAdUnitId(getPlacement());
        mBannerAd.setAdSize(bannerSize.GetAdmobAdSize());

        mBannerAd.setAdListener(new AMBannerListener(this));

        AdRequest.Builder builder = new AdRequest.Builder();
        mBannerAd.loadAd(builder.build());
    }


    @Override
    public void showBanner(LinearLayout layout, AdSize bannerSize)
    {
        // Cleared after hideBanner, so a popup from an earlier show is dismissed and none is shown
        // later; the view goes into the layout instead.
        hideBanner();
        mActivity = null;
        mBannerSize = bannerSize;
        requestNew(bannerSize);
        if(mBannerAd == null)
            return;
        layout.addView(mBannerAd);
    }

    @Override
    public void showBanner(Activity activity, AdSize bannerSize, int pos)
    {
        // Set before hideBanner, so hideBanner also dismisses the popup whenever an older view
        // still exists.
        mActivity = activity;
        hideBanner();
        mBannerPosition = pos;
        mBannerSize = bannerSize;
        requestNew(bannerSize);
        if(mBannerAd == null)
            return;
        CratePopupWindow(mBannerAd);
    }

    @Override
    public void hideBanner()
    {
        if (mBannerAd != null) {
            ViewParent viewParent = mBannerAd.getParent();
            if (viewParent != null) {
                if (viewParent instanceof ViewGroup) {
                    ((ViewGroup) viewParent).removeView(mBannerAd);
                }
            }
            mBannerAd.destroy();
            mBannerAd.setVisibility(View.GONE);
            mBannerAd = null;
            // Only activity mode uses the popup; the view itself was already removed from its
            // parent and destroyed above.
            if (mActivity != null)
                mPopUpWindow.dismiss();
        }
    }

    @Override
    public void showInterstitial()
    {
        onBaseAdError(this);
    }

}
