package com.bralezo.adlib;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ad operations; a banner reports an error on showInterstitial and an interstitial on the banner calls.
 */
public interface IAd {
    void cancelLoad();
    void showBanner(LinearLayout layout, AdSize bannerSize);
    void showBanner(Activity activity, AdSize bannerSize, int pos);
    void hideBanner();
    void showInterstitial();
}
