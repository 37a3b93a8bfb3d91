/*
 * Keeps ad settings as parsed JSON objects per config parameter name, filled first from Firebase
 * Remote Config or a bundled asset file and then refreshed from Remote Config on a timer. Init
 * loads the defaults once per parameter, and the context-only forms also start the fetch loop.
 * Each successful fetch re-parses the default parameter, schedules the next fetch, tells Loading
 * the config is ready and runs the optional callback. getConfigValue and getStringArrayValue read
 * only the cache, so they give empty or null results until Init has cached the parameter; all
 * state is static and shared.
 */
package com.bralezo.adlib;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import com.bralezo.userlib.Log;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsConfig {
    protected static final String ADS_JSONFILE = "tarkin-adlib.json";
    protected static final String ADS_PARAMETER = "ads_config3";
    private static final String CONFIG_VERSION = "configVersion";

    /**
     * Cap on the success delay: from firstFetchTime it triples through 3000, 9000, 27000, 81000,
     * 243000, 729000 and 2187000 ms, then min(6561000, 3600000) holds it at one hour.
     */
    private static final long fetchTimeMax = 60*60*1000;  // 1 hour in case of success
    /**
     * Delay before retrying after a failed fetch or an empty or unparsable fetched value; these
     * retries leave nextFetchTime unchanged.
     */
    private static final long fetchRetryTime = 10*1000;
    private static final long firstFetchTime = 3000;

    // Cache map of parsed json objects
    private static HashMap<String, JSONObject> cache = new HashMap<String, JSONObject>();

    private static FirebaseRemoteConfig firebaseConfig = FirebaseRemoteConfig.getInstance();
    private static FirebaseAnalytics firebaseAnalytics = null;
    private static Runnable fetchCallback = null;

    private static FetchTask fetchTask = null;
    private static Timer fetchTimer = null;
    private static long nextFetchTime = firstFetchTime;

    /**
     * Set when the fetch timer is first created, so the FetchTime event measures from the first
     * Fetch call to the first successful, parsable fetch.
     */
    private static long fetchStartTime = 0;
    private static boolean bFetchEventSent = false;

    @RequiresPermission(allOf = { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK" } )
    public static void Init(Context context) {
        Init(ADS_JSONFILE, ADS_PARAMETER, context); // Use default parameters
        // Only the context forms of Init start fetching; the filename and parameter forms just
        // cache defaults.
        Fetch();
    }

    @RequiresPermission(allOf = { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK" } )
    public static void Init(Context context, Runnable callback) {
        SetFetchCallback(callback);
        Init(ADS_JSONFILE, ADS_PARAMETER, context);
        Fetch();
    }

    @RequiresPermission(allOf = { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK" } )
    public static void Init(String filename, String paramenter, Context context) {
        Log.Info("AdsConfig Init");

        if(firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }

        if(cache == null) {
            cache = new HashMap<String, JSONObject>();
        }

        // Defaults are read only once per parameter; a parameter already cached, by an earlier
        // Init or a fetch, keeps its current value.
        if(!cache.containsKey(paramenter)) {
            ReadDefaults(filename, paramenter, context);
        }
    }

    @RequiresPermission(allOf = { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK" } )
    public static void Init(String filename, String parameter, Context context, Runnable callback) {
        SetFetchCallback(callback);
        Init(filename, parameter, context);
    }

    public static void SetFetchCallback(Runnable callback) {
        fetchCallback = callback;
    }

    public static void ClearFetchCallback() {
        fetchCallback = null;
    }

    /**
     * A Remote Config value already activated wins over the asset; the asset is read, cached and
     * registered as the Remote Config default only when that value is empty or fails to parse.
     */
    private static void ReadDefaults(String filename, String parameter, Context context) {
        // Check if something is saved in firebase config
        if(!TryGetAdsConfigString(parameter)) {
            // If no key in firebase, read from local file
            try {
                InputStream is = context.getAssets().open(filename);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String text = new String(buffer, "UTF-8");
                cache.put(parameter, new JSONObject(text));

                firebaseAnalytics.setUserProperty(CONFIG_VERSION, "app");

                // Save project's config as default if it's not saved in firebase
                HashMap<String, Object> defaults = new HashMap<String, Object>();
                defaults.put(parameter, text);
                // Registering the asset text as the default makes getString return it for this
                // parameter until a fetched value is activated.
                firebaseConfig.setDefaults(defaults);
            } catch (Exception ex) {
                // Any failure here, such as a missing asset or invalid JSON, leaves the parameter
                // uncached, so later reads log that it is not initialized.
                Log.Error("Error loading " + filename + " file: " + ex.getMessage());
            }
        }
    }

    /**
     * Returns true only when Remote Config holds a non-empty value for the parameter that parses
     * as a JSON object; parsing runs before the put, so a bad value leaves the previously cached
     * object in place.
     */
    private static boolean TryGetAdsConfigString(String parameter) {
        boolean success = false;
        String text;

        text = firebaseConfig.getString(parameter);

        if(text != null && !text.equals("")) {
            try {
                cache.put(parameter, new JSONObject(text));

                if(parameter.equals("ads_config3")) {
                    if (cache.get(parameter).has(CONFIG_VERSION)) {
                        firebaseAnalytics.setUserProperty(CONFIG_VERSION, cache.get(parameter).optString(CONFIG_VERSION, ""));
                    }
                }

                Log.Debug("Config cached for " + parameter + ". Version: " + cache.get(parameter).optString(CONFIG_VERSION,"(not set)"));

                success = true;
            } catch (Exception ex) {
                Log.Error("Error decoding ads config json string: " + ex.getMessage());
            }
        }

        return success;
    }

    private static void Fetch() {

        if(fetchTimer == null) {
            fetchStartTime = System.currentTimeMillis();
            fetchTimer = new java.util.Timer("RemoteConfigFetcher");
        }

        // Cancels any pending scheduled fetch, so this immediate fetch takes its place.
        if(fetchTask != null) {
            fetchTask.cancel();
            fetchTask = null;
        }

        // The argument is the cache expiration in seconds, so values fetched less than 2 seconds
        // ago may be reused without a request. Listeners added without an executor run on the main
        // thread, where Loading.ConfigFetched and the callback then run.
        firebaseConfig.fetch(2).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values reach getString only after activation; only ADS_PARAMETER is
                    // re-parsed here, so other parameters keep the objects cached at Init.
                    firebaseConfig.activateFetched();

                    if(TryGetAdsConfigString(ADS_PARAMETER)) {
                        // Schedule next config fetch
                        fetchTask = new FetchTask();
                        fetchTimer.schedule(fetchTask,nextFetchTime);
                        // Example: the first success schedules the next fetch after 3000 ms and
                        // leaves 9000 ms for the one after.
                        nextFetchTime = Math.min(nextFetchTime*3, fetchTimeMax);

                        // Loading ignores this after its first ConfigFetched, so later refreshes
                        // do not relaunch the next activity.
                        Loading.ConfigFetched();

                        if(!bFetchEventSent) {
                            bFetchEventSent = true;
                            Long ms = System.currentTimeMillis() - fetchStartTime;

                            if(firebaseAnalytics != null) {
                                Bundle bundle = new Bundle();
                                bundle.putLong("ms", ms);
                                firebaseAnalytics.logEvent("FetchTime", bundle);
                            }

                            Log.Info("Config First Fetch (ms): " + ms.toString());
                        }


                        if(fetchCallback != null) {
                            fetchCallback.run();
                        }

                        Log.Info("Config fetched ok");
                    } else {
                        // Schedule next config fetch
                        fetchTask = new FetchTask();
                        // A fetched value that is empty or not valid JSON is retried after 10
                        // seconds instead of the growing delay.
                        fetchTimer.schedule(fetchTask,fetchRetryTime);
                    }
                }  else {
                    Log.Error("Could not fetch Firebase Config", task.getException());

                    // Schedule next config fetch
                    fetchTask = new FetchTask();
                    fetchTimer.schedule(fetchTask,fetchRetryTime);
                }
            }
        });
    }

    /**
     * Runs on the timer thread; clearing fetchTask first keeps Fetch from cancelling the task that
     * is running it.
     */
    private static class FetchTask extends TimerTask {
        public void run() {
            fetchTask = null;
            Fetch();
        }
    }

    public static String getConfigValue(String key) {
        return getConfigValue(AdsConfig.ADS_PARAMETER, key);
    }

    /**
     * Returns "" when the parameter is not cached, the key is missing or its array is empty. An
     * array value yields one random element per call, so ["a","b"] returns either string with
     * equal chance; any other value is returned in its string form.
     */
    public static String getConfigValue(String parameter, String key) {
        String configValue = "";

        if(!cache.containsKey(parameter)) {
            Log.Error(parameter + " is not initialized. Did you add the corresponding file to your project?");
        } else {
            JSONObject myConfig = cache.get(parameter);

            if(!myConfig.has(key)) {
                Log.Error("No config value for " + key);
            } else {

                JSONArray values = myConfig.optJSONArray(key);

                if (values != null) {
                    // An empty array leaves the value empty
                    if (values.length() > 0) {
                        Random r = new Random();
                        int randomIndex = r.nextInt(values.length());
                        configValue = values.optString(randomIndex, "");
                    }
                } else {
                    configValue = myConfig.optString(key, "");
                }
            }
        }

        return configValue;
    }

    public static String[] getStringArrayValue(String key) {
        return getStringArrayValue(AdsConfig.ADS_PARAMETER, key);
    }

    /**
     * Returns null when the parameter is not cached or the key is missing, an empty array when the
     * value is not a JSON array, and otherwise each element's toString, so [1,"x"] gives
     * {"1","x"}.
     */
    public static String[] getStringArrayValue(String parameter, String key) {
        String[] strings = null;

        if(!cache.containsKey(parameter)) {
            Log.Error(parameter + " is not initialized. Did you add the corresponding file to your project?");
        } else {
            JSONObject myConfig = cache.get(parameter);

            if(!myConfig.has(key)) {
                Log.Error("No config value for " + key + " in " + parameter);
            } else {

                JSONArray values = myConfig.optJSONArray(key);
                if(values != null){
                    try {
                        strings = new String[values.length()];

                        for (int i = 0; i < values.length(); i++) {
                            strings[i] = values.get(i).toString();
                        }
                    } catch (Exception ex) {
                        Log.Error("Exception when getting the networks from " + key + " in " + parameter);
                    }
                } else {
                    strings = new String[] {};
                }
            }
        }

        return strings;
    }
    
}
