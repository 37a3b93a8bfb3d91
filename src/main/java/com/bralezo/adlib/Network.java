/*
 * Maps each supported ad network to its own INetwork implementation and forwards prefix, banner
 * and interstitial requests to it. Each constant creates its implementation lazily, either when
 * fromString scans the constants or when init is called. So prefix, getBanner and getInterstitial
 * are usable only after one of those has run for that constant.
 */
package com.bralezo.adlib;

import android.content.Context;

public enum Network {
    ADMOB,
    FACEBOOK;

    /**
     * Declared per constant, not static, so each constant allocates its own array sized to all
     * constants but fills only the slot at its own ordinal.
     */
    private INetwork[] instances = null;

    private void buildInstance() {
        if (instances == null) {
            instances = new INetwork[Network.values().length];
        }

        // Creates the implementation only once; later calls reuse the stored one.
        if (instances[ordinal() ] == null) {
            switch (this) {
                case ADMOB:
                    instances[ordinal()] = new Admob();
                    break;
                case FACEBOOK:
                    instances[ordinal()] = new Facebook();
                    break;
            }
        }
    }

    /**
     * Scans constants in declaration order, building each one's implementation so its prefix can
     * be read. It stops at the first prefix equal to value, and returns null when no prefix
     * matches.
     */
    public static Network fromString(String value) {
        Network retValue = null;
        final int N = Network.values().length;

        for (int i = 0; (i < N) && (retValue == null); i++) {
            Network n = Network.values()[i];

            n.buildInstance();

            if (n.prefix().equals(value)) {
                retValue = n;
            }
        }

        return retValue;
    }

    public void init(Context context) {
        buildInstance();
        instances[ordinal()].init(context);
    }

    public String prefix() {
        return instances[ordinal()].getPrefix();
    }

    public BannerBase getBanner(String bannerId, String configParameter, Context context) {
        return instances[ordinal()].getBanner(bannerId, configParameter, context);
    }

    public InterstitialBase getInterstitial(String intId, String configParameter, Context context) {
        return instances[ordinal()].getInterstitial(intId, configParameter, context);
    }
}
