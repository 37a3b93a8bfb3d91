/*
 * Exercises the ad library under Robolectric: AdsConfig loading its config from a bundled asset
 * and from a Firebase Remote Config value, the back-off between remote fetches, value lookups,
 * banners and interstitials of each Network, and the Facebook interstitial's placement fallback.
 * AdsConfig and the remote-config instance keep their state in statics and private fields, so
 * fresh and reset rewrite them by reflection around every test, and a fetch timer from one test
 * cannot fire into the next. remote() hands values to the library through a JSON file named by the
 * remoteconfig.file system property.
 */
package com.bralezo.adlib;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;

import com.bralezo.ecommerce.affiliates.HostTestBase;
import com.bralezo.ecommerce.affiliates.MainActivity;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimerTask;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AdlibTest extends HostTestBase {
    private Application app;
    /**
     * Counts runs of the Runnable given to AdsConfig.Init; the back-off test expects one run for
     * the first load and one more per parseable fetch, none for a broken or failing one.
     */
    private int callbacks;

    @Before
    public void fresh() throws Exception {
        reset();
        app = RuntimeEnvironment.getApplication(); // not started through Loading: no Analytics.Init
    }

    @After
    public void reset() throws Exception {
        System.clearProperty("remoteconfig.file");
        AdsConfig.ClearFetchCallback();
        // A pending fetch task is cancelled before its field is cleared, since only nulling the
        // field would leave the timer free to run it later.
        TimerTask t = (TimerTask) get(null, AdsConfig.class, "fetchTask");
        if (t != null) t.cancel();
        setStatic(AdsConfig.class, "fetchTask", null);
        // Restores the first back-off delay of 3000 ms, from which the back-off test traces the
        // tripling.
        setStatic(AdsConfig.class, "nextFetchTime", 3000L);
        setStatic(AdsConfig.class, "cache", new HashMap<String, JSONObject>());
        // The remote-config singleton's defaults, active and fetched values and last fetch time
        // are emptied through its private fields, so each test starts with nothing fetched.
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        set(rc, "defaults", new HashMap<String, String>());
        set(rc, "active", new HashMap<String, String>());
        set(rc, "fetched", null);
        set(rc, "lastFetchTime", 0L);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Object o, Class<?> c, String name) throws Exception {
        return field(c, name).get(o);
    }

    /**
     * Writes through o.getClass(), so the field must be declared on the object's runtime class,
     * not on a superclass.
     */
    private static void set(Object o, String name, Object v) throws Exception {
        field(o.getClass(), name).set(o, v);
    }

    /** Serves the remote ads_config3 value (null: a failing fetch) and runs AdsConfig.Init. */
    private void remote(String value) throws Exception {
        File f = File.createTempFile("remote", ".json");
        f.deleteOnExit();
        if (value != null) Files.write(f.toPath(), new JSONObject().put("ads_config3", value).toString().getBytes("UTF-8"));
        // The served value is a JSON string nested under ads_config3. With a null value the file
        // stays empty and the path gets a .none suffix, naming a file that does not exist, so the
        // fetch fails.
        System.setProperty("remoteconfig.file", value == null ? f.getPath() + ".none" : f.getPath());
        set(FirebaseRemoteConfig.getInstance(), "lastFetchTime", 0L);
        AdsConfig.Init(app, new Runnable() { public void run() { callbacks++; } });
        idle(100);
    }

    private static long nextFetchIn() throws Exception {
        TimerTask t = (TimerTask) get(null, AdsConfig.class, "fetchTask");
        return t.scheduledExecutionTime() - System.currentTimeMillis();
    }

    private static long nextFetchTime() throws Exception {
        return (Long) get(null, AdsConfig.class, "nextFetchTime");
    }

    @Test
    public void splashOpensNextActivityWithExtras() throws Exception {
        Intent in = new Intent(app, Loading.class).putExtra("lessonId", 3);
        long start = System.currentTimeMillis();
        Robolectric.buildActivity(Loading.class, in).setup();
        Intent next;
        // getNextStartedActivity removes the intent it returns, so polling every 20 ms for up to 3
        // s catches the splash's start once.
        while ((next = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() - start < 3000)
            idle(20);
        assertNotNull("nothing started within 3 s", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("lessonId", 0));
    }

    @Test
    public void configFromAssetOrRemoteWithBackOff() throws Exception {
        AdsConfig.Init(app, new Runnable() { public void run() { callbacks++; } });
        assertEquals("app-1", AdsConfig.getConfigValue("configVersion"));
        idle(100);
        assertEquals(1, callbacks);
        // The first fetch was scheduled with the 3000 ms start delay, and the stored delay has
        // tripled to 9000 ms for the one after.
        assertEquals(9000, nextFetchTime());
        assertTrue(nextFetchIn() > 2000 && nextFetchIn() <= 3000);

        // A good remote value replaces the asset's, runs the callback again and triples the delay
        // once more, 9000 to 27000 ms.
        remote("{\"configVersion\":\"r-2\"}");
        assertEquals("r-2", AdsConfig.getConfigValue("configVersion"));
        assertEquals(2, callbacks);
        assertEquals(27000, nextFetchTime());

        // An unparseable value keeps the old value, runs no callback and does not raise the delay,
        // and the next fetch is still more than 9 s away.
        remote("{broken");
        assertEquals("r-2", AdsConfig.getConfigValue("configVersion"));
        assertEquals(2, callbacks);
        assertEquals(27000, nextFetchTime());
        assertTrue(nextFetchIn() > 9000);
        // Rebuilding the cache right after the broken fetch yields the asset's value, while the
        // same rebuild after the good r-3 fetch below yields the remote one.
        setStatic(AdsConfig.class, "cache", new HashMap<String, JSONObject>());
        AdsConfig.Init("tarkin-adlib.json", "ads_config3", app);
        assertEquals("app-1", AdsConfig.getConfigValue("configVersion"));

        remote(null);
        assertEquals(2, callbacks);
        assertTrue(nextFetchIn() > 9000);

        // Tripling 2187000 ms would give 6561000; the test expects the delay capped at 3600000 ms,
        // one hour.
        setStatic(AdsConfig.class, "nextFetchTime", 2187000L);
        remote("{\"configVersion\":\"r-3\"}");
        assertEquals(3600000, nextFetchTime());
        setStatic(AdsConfig.class, "cache", new HashMap<String, JSONObject>());
        AdsConfig.Init("tarkin-adlib.json", "ads_config3", app);
        assertEquals("r-3", AdsConfig.getConfigValue("configVersion"));
    }

    @Test
    public void configArrayValues() throws Exception {
        remote("{\"networks\":[\"admob\",\"facebook\"],\"n\":5,\"none\":[],\"one\":\"x\"}");
        HashSet<String> picked = new HashSet<String>();
        // getConfigValue on an array returns one element per call; 100 calls are expected to
        // return both members and nothing else.
        for (int i = 0; i < 100; i++) picked.add(AdsConfig.getConfigValue("networks"));
        assertEquals(new HashSet<String>(Arrays.asList("admob", "facebook")), picked);
        // Numbers come back as strings, and an empty array, a missing key or a config name with no
        // data all give the empty string.
        assertEquals("5", AdsConfig.getConfigValue("n"));
        assertEquals("", AdsConfig.getConfigValue("none"));
        assertEquals("", AdsConfig.getConfigValue("missing"));
        assertEquals("", AdsConfig.getConfigValue("other_config", "n"));
        // getStringArrayValue keeps array order, gives an empty array for a value that is not an
        // array, and null for a missing key or unknown config.
        assertArrayEquals(new String[] {"admob", "facebook"}, AdsConfig.getStringArrayValue("networks"));
        assertEquals(0, AdsConfig.getStringArrayValue("one").length);
        assertNull(AdsConfig.getStringArrayValue("missing"));
        assertNull(AdsConfig.getStringArrayValue("other_config", "networks"));
    }

    @Test
    public void bannersInLayoutAndPopup() throws Exception {
        assertNull(Network.fromString("other"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsConfig.Init(activity);
        for (String name : new String[] {"admob", "facebook"}) {
            Network network = Network.fromString(name);
            assertEquals(name, network.prefix());
            LinearLayout layout = new LinearLayout(activity);
            activity.setContentView(layout);
            BannerBase banner = network.getBanner(name + "Banner", "ads_config3", activity);
            banner.showBanner(layout, AdSize.BANNER);
            idle(50);
            assertEquals(name, 1, layout.getChildCount());
            // The popup form first removes the banner from the layout; the popup itself opens only
            // after the main looper runs, and hideBanner closes it.
            banner.showBanner(activity, AdSize.BANNER, 1);
            assertEquals(name, 0, layout.getChildCount());
            assertFalse(banner.mPopUpWindow.isShowing());
            idle(50);
            assertTrue(name, banner.mPopUpWindow.isShowing());
            banner.hideBanner();
            assertFalse(name, banner.mPopUpWindow.isShowing());
        }
    }

    private static Date ago(long minutes, long seconds) {
        return new Date(System.currentTimeMillis() - (minutes * 60 + seconds) * 1000);
    }

    /**
     * Passing the last dismissed dialog as before lets a test tell a newly shown dialog from the
     * old one.
     */
    private static Dialog shownNow(Dialog before) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != before && d != null && d.isShowing() ? d : null;
    }

    @Test
    public void interstitialsReloadWhenExpired() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsConfig.Init(activity);
        for (Network network : Network.values()) {
            network.init(activity);
            InterstitialBase ad = network.getInterstitial("int", "ads_config3", activity);
            ad.showInterstitial();
            assertNull(shownNow(null));
            idle(50);
            Dialog d = shownNow(null);
            assertNotNull(network.name(), d);
            d.dismiss();
            idle(50); // the next ad preloads, unshown
            assertNull(shownNow(d));

            set(ad, "lastLoadedDate", ago(29, 50));
            // Loaded 29 min 50 s ago, the ad still counts as fresh and shows at once.
            ad.showInterstitial();
            d = shownNow(d);
            assertNotNull(network.name(), d);
            d.dismiss();
            idle(50);

            set(ad, "lastLoadedDate", ago(30, 0));
            // At 30 min it counts as expired: nothing shows now, a fresh load starts and the
            // reloaded ad shows once the looper runs, so the limit lies between these two ages.
            ad.showInterstitial();
            assertNull(network.name(), shownNow(d));
            idle(50);
            assertNotNull(network.name(), shownNow(d));
            shownNow(d).dismiss();
            idle(50);
        }
    }

    @Test
    public void facebookFallsBackOnBlockedPlacement() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Analytics.Init(activity); // as Loading does: a blocked placement is tracked
        AdsConfig.Init(activity);
        FacebookInterstitial ad = (FacebookInterstitial) Network.fromString("facebook").getInterstitial("int", "ads_config3", activity);
        String primary = "000000000000000_000000000000001", fallback = "000000000000000_000000000000002";
        assertEquals(primary, ad.getPlacement());

        error(ad, 1001, "No fill");
        idle(50);
        assertEquals(primary, ad.getPlacement());
        assertNull(ShadowDialog.getLatestDialog());

        error(ad, 2000, "Invalid placement"); // on a preload: the fallback loads, unshown
        assertEquals(fallback, ad.getPlacement());
        idle(50);
        assertNull(ShadowDialog.getLatestDialog());
        // The ad object now in use requests the fallback id, and the next show displays it without
        // a new load.
        assertEquals(fallback, ad.mInterstitialAd.getPlacementId());
        ad.showInterstitial();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        d.dismiss();
        idle(50);

        com.facebook.ads.InterstitialAd current = ad.mInterstitialAd;
        // Error 1203 replaces neither the ad object nor the placement, and no new dialog opens.
        error(ad, 1203, "");
        idle(50);
        assertSame(current, ad.mInterstitialAd);
        assertEquals(fallback, ad.getPlacement());
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    private static void error(FacebookInterstitial ad, int code, String message) throws Exception {
        // Reads the listener the app gave the SDK ad from its private field and calls onError on
        // it directly, as the SDK would on a failed load.
        InterstitialAdListener l = (InterstitialAdListener) get(ad.mInterstitialAd, com.facebook.ads.InterstitialAd.class, "listener");
        l.onError(ad.mInterstitialAd, new AdError(code, message));
    }
}
