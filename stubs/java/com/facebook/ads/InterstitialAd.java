// Stand-in for Facebook Audience Network's InterstitialAd (com.facebook.ads): a load fills later on
// the main thread; show opens a plain full-screen dialog (needs an Activity context).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import stubs.AdPlaceholder;

public class InterstitialAd implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            public void run() {
                loaded = true;
                listener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    // A loaded ad is shown once; closing the dialog reports it dismissed.
    public boolean show() {
        if (!loaded)
            return false;
        loaded = false;
        AdPlaceholder.showInterstitial(context, placementId, new Runnable() {
            public void run() {
                listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        listener.onInterstitialDisplayed(InterstitialAd.this);
        listener.onLoggingImpression(InterstitialAd.this);
        return true;
    }
}
