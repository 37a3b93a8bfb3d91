/*
 * Holds the user profile as one JSON object in the default SharedPreferences under "user_profile",
 * reading it once at construction and writing the whole object back on every setter. Reads go
 * through opt lookups, so absent keys give "", false or 0 instead of errors. When the profile is
 * complete (name, mail and accepted contact conditions) but not yet marked posted, construction
 * sends it to the backend on a background thread, retrying until it succeeds.
 */
package com.bralezo.ecommerce.affiliates.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bralezo.ecommerce.affiliates.backend.BackEndApi;

import org.json.JSONObject;

public class UserProfile {

    private static final String USER_PROFILE = "user_profile";

    public static final String NAME = "name";
    public static final String MAIL = "mail";

    public static final String BIRTH_YEAR = "birth_year";
    public static final String GENDER = "gender";
    public static final String MALE = "male";
    public static final String FEMALE = "female";
    public static final String CAMPAIGN = "campaign";
    public static final String COMPLETED_WEBINAR_PROFILE = "completed_webinar_profile";
    public static final String COMPLETED_PROFILE = "completed_profile";
    public static final String PROFILE_POSTED = "posted";
    public static final String ACCEPT_CONTACT_CONDITIONS = "conditions";
    public static final String ACCEPT_COMMERCIAL_CONDITIONS = "comercial_conditions";
    public static final String SELECTED_SCHEDULE = "selected_schedule";
    public static final String CHECKOUT_MAIL_POSTED = "checkout_posted";
    public static final String CHECKOUT_COMPLETE = "checkout_complete";
    public static final String OPTION_SELECTED = "option_selected";
    public static final String TEST_RESULT = "test_result";
    public static final String REFFERRER_NO_FOLLOW = "no_follow";
    public static final String JOIN_WEBINAR = "join_webinar";
    public static final String WEBINAR_DATE = "webinar_date";
    Context context;

    JSONObject userProfile;

    UserProfile(Context context)
    {
        this.context = context;

        LoadUserProfile();
        // Loading must come first because both checks read the stored object; this resends a
        // complete profile whose earlier post never finished.
        if ( Completed() && !getBoolProperty(PROFILE_POSTED) )
            PostUserProfile();
    }

    private void LoadUserProfile() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String profileData = sharedPref.getString(USER_PROFILE, "");
        if ( !profileData.isEmpty() ) {
            try {
                userProfile = new JSONObject(profileData);
            } catch (Exception e){}
        }
        else // Default profile
        {
            userProfile = new JSONObject();
        }
    }
    private void SaveUserProfile()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(USER_PROFILE, userProfile.toString());

        // commit writes synchronously, so the data is stored before the setter returns.
        editor.commit();
    }

    public boolean Completed() {
        // Absent keys count as empty or false, so a new profile is never complete.
        return !getProperty(NAME).isEmpty() && !getProperty(MAIL).isEmpty() && AcceptedContactConditions();
    }
    public String getUserProfileString() { return userProfile.toString();}
    public String getProperty(String property){return userProfile.optString(property, "");}
    public boolean getBoolProperty(String property){return userProfile.optBoolean(property, false);}
    /**
     * Missing or non-numeric values read as 0.
     */
    public int getIntProperty(String property){return userProfile.optInt(property);}
    public long getLongProperty(String property) {return userProfile.optLong(property);}
    public JSONObject getJSONProperty(String property) {return userProfile.optJSONObject(property);}
    public boolean AcceptedContactConditions() {return getBoolProperty(ACCEPT_CONTACT_CONDITIONS);}
    public boolean AcceptedCommercialConditions() {return getBoolProperty(ACCEPT_COMMERCIAL_CONDITIONS);}

    public void setProperty(String property, String value)
    { try {
        userProfile.put(property, value);
        SaveUserProfile();
    }
    catch (Exception e) {};}

    public void setProperty(String property, Boolean value)
    { try {
        userProfile.put(property, value);
        SaveUserProfile();
    }
    catch (Exception e) {};}
    public void SetProperty(String property, JSONObject data)
    {
        try {
            userProfile.put(property, data);
            SaveUserProfile();
        }
        catch (Exception e) {};
    }
    public void PostUserProfile()
    {
        // Clearing the flag first means that if the app stops before the post succeeds, the next
        // construction finds a complete, unposted profile and posts again.
        setProperty(PROFILE_POSTED, false);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                int second = 5;
                // Sends the current profile on each attempt and waits 5, 10, 20 seconds and so on,
                // doubling after each failure, with no retry limit.
                while (!BackEndApi.PostUserProfile(userProfile.toString())) {
                    // Trying backOff time
                    try {
                        Thread.sleep(second * 1000);
                        second *= 2;
                    } catch (Exception e) {
                    }
                }

                // Set only after a successful post, which keeps the constructor from posting
                // again.
                setProperty(PROFILE_POSTED, true);
            }
        });
    }

    /**
     * Results live in one nested object keyed by test name, created on first use; adding an
     * existing name overwrites its result.
     */
    public void AddTestResult(String testName, String result)
    {
        JSONObject results = getJSONProperty(TEST_RESULT);
        if ( results == null)
            results = new JSONObject();
        try {
            results.put(testName, result);
            userProfile.put(TEST_RESULT, results);
            SaveUserProfile();
        } catch (Exception e) {};
    }

    public void RemoveTestResult(String testName)
    {
        JSONObject results = getJSONProperty(TEST_RESULT);
        // Nothing to remove when no result was ever stored.
        if ( results == null)
            return;
        try {
            results.remove(testName);
            userProfile.put(TEST_RESULT, results);
            SaveUserProfile();
        } catch (Exception e) {};
    }

    public JSONObject GetTestResult()
    {
        return getJSONProperty(TEST_RESULT);
    }
}
