/*
 * Exercises adlib and userlib from outside the app. Once the splash has initialized the libraries,
 * it takes each network named in the config, shows a banner in a fresh layout and then an
 * interstitial. It prints the session count, the config values and what appeared on screen.
 */
package com.bralezo.start;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;

import com.bralezo.adlib.AdSize;
import com.bralezo.adlib.AdsConfig;
import com.bralezo.adlib.BannerBase;
import com.bralezo.adlib.IAd;
import com.bralezo.adlib.Loading;
import com.bralezo.adlib.Network;
import com.bralezo.userlib.UserInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The libraries' example: adlib's and userlib's public calls, run by the start with "libraries". */
class LibrariesExample {

    static void run() throws Exception {
        // Loading starts adlib Analytics, UserInfo and AdsConfig, as an app's splash does.
        Robolectric.buildActivity(Loading.class).setup().pause().stop();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsConfig.Init(activity);
        System.out.println("Sessions: " + UserInfo.GetSessionCount());
        System.out.println("Config version: " + AdsConfig.getConfigValue("configVersion"));

        // Networks come from the config's networks array; prefix() names the config key that holds
        // that network's placement.
        for (String name : AdsConfig.getStringArrayValue("networks")) {
            Network network = Network.fromString(name);
            network.init(activity);
            System.out.println("Network " + name + ", placement " + AdsConfig.getConfigValue(network.prefix()));

            // Each network gets a new layout as the content view, so the child count printed
            // covers only that network's banner.
            LinearLayout layout = new LinearLayout(activity);
            activity.setContentView(layout);
            BannerBase banner = network.getBanner(name + "Banner", "ads_config3", activity);
            banner.showBanner(layout, AdSize.BANNER);
            // Start.idle runs the main looper and sleeps in 20 ms steps until the time is up, so
            // the ad's callbacks get to run.
            Start.idle(300);
            System.out.println("  banner in layout: " + layout.getChildCount() + " view(s)");

            IAd interstitial = network.getInterstitial(name + "Interstitial", "ads_config3", activity);
            Start.idle(300);
            interstitial.showInterstitial();
            Start.idle(300);
            // getLatestDialog can return an earlier network's dialog. Each one is dismissed, so an
            // old dialog then reads as not showing.
            Dialog shown = ShadowDialog.getLatestDialog();
            System.out.println("  interstitial shown: " + (shown != null && shown.isShowing()));
            if (shown != null) shown.dismiss();
        }
    }
}
