// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), whose served version lacks
// activateFetched. Defaults, fetched and active values; fetch reads the "server" values from the
// JSON object file named by the system property "remoteconfig.file" (none: an empty fetch).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private Map<String, String> defaults = new HashMap<String, String>();
    private Map<String, String> fetched = null;
    private Map<String, String> active = new HashMap<String, String>();
    private long lastFetchTime = 0;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public synchronized void setDefaults(Map<String, Object> values) {
        defaults = new HashMap<String, String>();
        for (Map.Entry<String, Object> e : values.entrySet())
            defaults.put(e.getKey(), String.valueOf(e.getValue()));
    }

    // Values fetched less than cacheExpirationSeconds ago are kept without reading the file again.
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        long now = System.currentTimeMillis();
        if (lastFetchTime != 0 && now - lastFetchTime < cacheExpirationSeconds * 1000)
            return Tasks.forResult(null);
        Map<String, String> values = new HashMap<String, String>();
        String file = System.getProperty("remoteconfig.file");
        try {
            if (file != null) {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, json.optString(key));
                }
            }
        } catch (Exception ex) {
            return Tasks.forException(ex);
        }
        fetched = values;
        lastFetchTime = now;
        return Tasks.forResult(null);
    }

    // True when there were fetched values not yet active.
    public synchronized boolean activateFetched() {
        if (fetched == null)
            return false;
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key))
            return active.get(key);
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }
}
