/*
 * Helpers for ad code. One turns a custom position number into view gravity flags, and the other
 * reports an unusable placement to analytics as an event.
 */
package com.bralezo.adlib;

import android.os.Bundle;
import android.view.Gravity;

class AdsUtils {
    // Position numbers: 0 top, 1 bottom, 2 top left, 3 top right, 4 bottom left, 5 bottom right, 6 center.
    private static final int[] GRAVITIES = {
            Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
            Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
            Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER };

    /**
     * Plain array lookup with no range check. A pos of 3 gives TOP|RIGHT, while a value below 0 or
     * above 6 throws ArrayIndexOutOfBoundsException.
     */
    static int GetLayoutGravityForCustomPosition(int pos) {
        return GRAVITIES[pos];
    }

    static void SendInvalidPlacement(String packageName, String adName, String placement) {
        Bundle params = new Bundle();
        params.putString("package", packageName);
        params.putString("name", adName);
        params.putString("placement", placement);
        Analytics.TrackEvent("InvalidPlacement", params);
    }
}
