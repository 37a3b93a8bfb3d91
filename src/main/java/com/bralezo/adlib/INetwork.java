/*
 * Contract for one ad network: SDK start-up, a prefix naming it, and banner and interstitial
 * factories.
 */
package com.bralezo.adlib;

import android.content.Context;

interface INetwork {
    void init(Context context);
    String getPrefix();
    BannerBase getBanner(String name, String configParameter, Context context);
    InterstitialBase getInterstitial(String name, String configParameter, Context context);
}
