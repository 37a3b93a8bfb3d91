// Stand-in for Google Mobile Ads (AdMob) AdView, com.google.android.gms.ads: a load fills later on the
// main thread with a plain solid placeholder of the ad size.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import stubs.AdPlaceholder;

public class AdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            public void run() {
                removeAllViews();
                addView(AdPlaceholder.banner(getContext(), adUnitId), new LayoutParams(adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext())));
                listener.onAdLoaded();
            }
        });
    }

    public void resume() {
    }

    // Drops a pending fill and the placeholder.
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
