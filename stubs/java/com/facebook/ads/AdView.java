// Stand-in for Facebook Audience Network's AdView (com.facebook.ads): a load fills later on the main
// thread with a plain solid placeholder of the ad size.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import stubs.AdPlaceholder;

public class AdView extends FrameLayout implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final AdSize adSize;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            public void run() {
                removeAllViews();
                float density = getResources().getDisplayMetrics().density;
                addView(AdPlaceholder.banner(getContext(), placementId), new LayoutParams(Math.round(adSize.width * density), Math.round(adSize.height * density)));
                listener.onAdLoaded(AdView.this);
            }
        });
    }

    // Drops a pending fill and the placeholder.
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
