/*
 * Audience Network adapter for Facebook. init starts its SDK, getPrefix names it "facebook", and
 * the factories build its banner and interstitial for a given name and config key.
 */
package com.bralezo.adlib;

import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;

class Facebook implements INetwork {
    public void init(Context context) {
        AudienceNetworkAds.initialize(context);
    }

    public String getPrefix() {
        return "facebook";
    }

    public BannerBase getBanner(String name, String configParameter, Context context) {
        return new FacebookBanner(name, configParameter, context);
    }

    public InterstitialBase getInterstitial(String name, String configParameter, Context context) {
        return new FacebookInterstitial(name, configParameter, context);
    }
}
