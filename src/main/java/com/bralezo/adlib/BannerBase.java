package com.bralezo.adlib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A banner shown in a layout (mActivity null) or in a popup over mActivity at mBannerPosition.
 */
public abstract class BannerBase extends BaseAd {
    protected Activity mActivity;
    protected PopupWindow mPopUpWindow = new PopupWindow();
    protected int mBannerPosition;
    protected AdSize mBannerSize;

    protected BannerBase(String name, Network network, String configParameter, Context context) {
        super(name, network, configParameter, context);
    }

    // One popup per banner, so hideBanner can dismiss it in either mode; the listener shows it once loaded.
    protected void CratePopupWindow(View adView) {
        mPopUpWindow.setContentView(adView);
        mPopUpWindow.setWidth(mBannerSize.getWidthInPixels(mActivity));
        mPopUpWindow.setHeight(mBannerSize.getHeightInPixels(mActivity));
    }

    protected abstract void requestNew(AdSize bannerSize);
}
