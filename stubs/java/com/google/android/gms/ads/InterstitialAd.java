// Stand-in for Google Mobile Ads (AdMob) InterstitialAd, com.google.android.gms.ads: a load fills
// later on the main thread; show opens a plain full-screen dialog (needs an Activity context).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import stubs.AdPlaceholder;

public final class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            public void run() {
                loaded = true;
                listener.onAdLoaded();
            }
        });
    }

    // A loaded ad is shown once; closing the dialog reports the ad closed.
    public void show() {
        if (!loaded)
            return;
        loaded = false;
        AdPlaceholder.showInterstitial(context, adUnitId, new Runnable() {
            public void run() {
                listener.onAdClosed();
            }
        });
        listener.onAdOpened();
    }
}
