/*
 * Wraps a Google Mobile Ads size so that a banner size chosen once can be read in pixels, as the
 * Google size, or as a Facebook size.
 */
package com.bralezo.adlib;

import android.content.Context;

public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize SMART_BANNER = new AdSize();

	private com.google.android.gms.ads.AdSize adSize;

    AdSize(int width, int height)
    {
        adSize = new com.google.android.gms.ads.AdSize(width, height);
    }

	private AdSize()
    {
		adSize = com.google.android.gms.ads.AdSize.SMART_BANNER;
    }

	public int getWidthInPixels(Context context)
	{
        return adSize.getWidthInPixels(context);
	}

	public int getHeightInPixels(Context context)
	{
        return adSize.getHeightInPixels(context);
	}

	public com.google.android.gms.ads.AdSize GetAdmobAdSize()
	{
		return adSize;
	}

	/**
	 * Builds a new 320x50 Facebook size whatever this instance wraps, so SMART_BANNER also maps to
	 * 320x50 here.
	 */
	public com.facebook.ads.AdSize GetFacebookAdSize()
	{
		return  new com.facebook.ads.AdSize(320, 50);
	}
}
