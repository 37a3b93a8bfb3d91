/*
 * Abstract base for interstitial ads, adding a forced or unforced reload and an expiry check to
 * BaseAd.
 */
package com.bralezo.adlib;

import android.content.Context;

abstract class InterstitialBase extends BaseAd {

    protected InterstitialBase(String name, Network network, String configParameter, Context context) {
        super(name, network, configParameter, context);
    }

    protected abstract void requestNew(boolean force);
    protected abstract boolean hasExpired();

}
