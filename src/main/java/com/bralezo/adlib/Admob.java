/*
 * Audience Network adapter for Google Mobile Ads. init starts the SDK, and the two factories build
 * this network's banner and interstitial for a given name and config key.
 */
package com.bralezo.adlib;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

class Admob implements INetwork {
    public void init(Context context) {
        MobileAds.initialize(context);
    }

    public String getPrefix() {
        return "admob";
    }

    public BannerBase getBanner(String name, String configParameter, Context context) {
        return new AdmobBanner(name, configParameter, context);
    }

    public InterstitialBase getInterstitial(String name, String configParameter, Context context) {
        return new AdmobInterstitial(name, configParameter, context);
    }
}
