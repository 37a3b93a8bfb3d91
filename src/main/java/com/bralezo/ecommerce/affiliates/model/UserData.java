/*
 * Holds the app's shared state in one lazily created instance: server configuration, the lesson
 * list, and per-user progress kept in preferences. Init loads saved progress and starts a timer
 * that polls the back end every two seconds. Each poll stores the config sections, appends parsed
 * lessons and reports success or failure to every registered callback, and polling stops once
 * lessons and options have arrived. Completions, favorites, first-view dates and webinar data are
 * saved through Utils on each change. The first-view dates drive both the lesson-unlock checks and
 * the alarms that CreateNotifications schedules, and most methods rely on Init having set the
 * activity and the JSON stores.
 */
package com.bralezo.ecommerce.affiliates.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.bralezo.ecommerce.affiliates.Log;
import com.bralezo.ecommerce.affiliates.Notification;
import com.bralezo.ecommerce.affiliates.NotificationReceiver;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.ReferrerReceiver;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.attachmentviewer.model.MediaAttachment;
import com.bralezo.ecommerce.affiliates.backend.AppVersion;
import com.bralezo.ecommerce.affiliates.backend.BackEndApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

// A singleton class that controls all the app data by user storage and retrieves

public class UserData {
    /**
     * Section names accepted by the GetConfigOption methods; each maps to one JSON object stored
     * from the back-end response.
     */
    public static final String JSON_PROFILE = "PROFILE";
    public static final String JSON_OPTIONS = "OPTIONS";
    public static final String JSON_MAIN_MENU = "MAINMENU";
    public static final String JSON_WEBINAPP  = "WEBINAPP";

    /**
     * Called from the polling thread after each retrieval attempt, with false when an update block
     * stops the app or when lessons or options are still missing.
     */
    public interface Callback {
        void RetrieveDataCompleted(boolean success);
    }

    /**
     * Selectors for GetLessonsByUIMode; any other value yields a null list.
     */
    public static class UIMode {
        public final static int ALL = 0;
        public final static int EXTRA = 1;
    }

    /**
     * Compared against the lowercased appMode option; of these, only CONTENIDO is checked here,
     * and it drops webinar lessons while parsing.
     */
    public static class AppMode {
        public final static String PREMIUM = "premium";
        public final static String CONTENIDO = "contenido";
        public final static String WEBINAPP = "webinapp";
    }

    // User data
    private static final String   COMPLETED_LESSONS  = "completedLessons";
    /**
     * These names are the preference keys the progress data is saved and read under;
     * WEBINAR_TIMESTAMP, WEBINAR_URL and REPLAY_URL are prefixes with the webinar id appended, so
     * id 42 is read from webinar_url42.
     */
    private static final String   COMPLETED_TUTORIALS  = "completedTutorials";
    private static final String   FAVORITE_LESSONS  = "favoriteLessons";
    private static final String   LESSON_VIDEO_DATES  = "videoDates";
    private static final String   FIRST_SESSION = "firstSession";
    private static final String   WEBINAR_TIMESTAMP = "webinar_timestamp";
    private static final String   WEBINAR_URL = "webinar_url";
    private static final String   REPLAY_URL = "replay_url";
    private static final String   NUM_NOTIFICATIONS = "num_notifications";

    /**
     * Set to the current time on the first Init.
     */
    public long lastInterstitialDisplayed;

    /**
     * Created by Instance on first use; every later call returns the same object.
     */
    private static UserData  instance = null;
    /**
     * The activity passed to the latest Init call; preference access, toasts and update checks all
     * go through it.
     */
    private Activity activity;

    private UserProfile profile;
    private UserOffers offers;

    /**
     * Index 0 of both lists holds a Lesson built with the no-argument constructor, added by Init,
     * so a size above one means the back end has delivered lessons.
     */
    private ArrayList<Lesson> lessons = null;
    private ArrayList<Lesson> extra = null;
    /**
     * Loaded from preferences in Init and written back whole after each change.
     */
    private JSONArray completedLessons;
    private JSONArray completedTutorials;
    private JSONArray favoriteLessons;
    /**
     * Maps a lesson id to the millisecond time it was first recorded; unlock timers measure from
     * this value.
     */
    private JSONObject lessonsViewDate;

    /**
     * Start as empty objects in Init and are replaced by the matching sections of a response that
     * has an options key.
     */
    private JSONObject configOptions;
    private JSONObject configProfile;
    private JSONObject configWebinapp;
    private JSONObject configMainMenu;

    /**
     * Counts completions seen in this process only: it grows as received lessons match saved ids
     * and as lessons are marked, and it is not read from storage.
     */
    private int completedLessonsCount = 0;

    private ArrayList<Callback> callbacks = null;

    /**
     * Polls from its own thread until RetrieveData succeeds and cancels it.
     */
    private Timer retrieveLessonsTimer;
    private BroadcastReceiver referrerReceiver, notificationReceiver;
    /**
     * Base for the displayed online count, picked again on each Init.
     */
    private int usersOnline;

    /**
     * Private so that instances come only from Instance.
     */
    private UserData() {
        lessons = new ArrayList<>();
        extra = new ArrayList<>();
        callbacks = new ArrayList<>();
        offers = new UserOffers();
    }

    /**
     * The setup block runs only on the first call, while the lessons list is still empty; its
     * placeholder keeps the list non-empty afterwards, so later calls only replace the activity
     * and re-pick the online count, and their callback is not added (AddCallback does that).
     */
    public void Init(Callback callback, Activity a) {

        // On API 26 and later, these broadcasts use a receiver registered at runtime, once. It is
        // registered on the application context, so it is not tied to this activity.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && referrerReceiver == null)
        {
            BroadcastReceiver br = referrerReceiver = new ReferrerReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("ReferrerFinished");
            a.getApplicationContext().registerReceiver(br, filter);
        }

        activity = a;
        if(lessons.size() == 0) {
            lastInterstitialDisplayed = System.currentTimeMillis();
            profile = new UserProfile(activity);

            // Add callback
            callbacks.add(callback);

            // Placeholders go in before the timer starts, so retrieved lessons begin at index 1.
            lessons.add(new Lesson());
            extra.add(new Lesson());

            configOptions = new JSONObject();
            configProfile = new JSONObject();
            configWebinapp = new JSONObject();
            configMainMenu = new JSONObject();
            lessonsViewDate = new JSONObject();

            // Saved progress is loaded before polling starts because each polling run counts
            // completions against completedLessons.
            completedLessons = Utils.RetrieveSavedData(COMPLETED_LESSONS, activity);
            favoriteLessons = Utils.RetrieveSavedData(FAVORITE_LESSONS, activity);
            completedTutorials = Utils.RetrieveSavedData(COMPLETED_TUTORIALS, activity);
            lessonsViewDate = Utils.RetrieveSavedDataObject(LESSON_VIDEO_DATES, activity);

            retrieveLessonsTimer = new Timer("lessonDataTimer");
            // First run is immediate (delay 0), then one every 2000 ms.
            retrieveLessonsTimer.schedule(new LessonDataTimer(), 0, 2000);
        }

        Random r = new Random();
        // nextInt(300) gives 0 to 299, so the base lies between 600 and 899.
        usersOnline = r.nextInt(300) + 600;
    }

    /**
     * Runs on the Timer's background thread, so RetrieveData and the callbacks it invokes run off
     * the UI thread.
     */
    class LessonDataTimer extends TimerTask {
        public LessonDataTimer() { }
        public void run() {
            RetrieveData();
        }
    }

    /**
     * Linear scan over the full list, stopping at the first id match.
     */
    public boolean LessonExists(String lessonId) {
        boolean result = false;

        for(int i = 0; i < lessons.size(); ++i) {
            Lesson l = lessons.get(i);

            if(l.getId().equals(lessonId)) {
                result =  true;
                break;
            }
        }

        return result;
    }

    /**
     * Same scan as LessonExists but returns the lesson itself, or null when no id matches.
     */
    public Lesson GetLesson(String lessonId) {
        Lesson result = null;

        for(int i = 0; i < lessons.size(); ++i) {
            Lesson l = lessons.get(i);

            if(l.getId().equals(lessonId)) {
                result =  l;
                break;
            }
        }

        return result;
    }

    /**
     * Added callbacks stay registered and are called on every later polling run.
     */
    public void AddCallback(Callback callback) {
        callbacks.add(callback);
    }

    /**
     * Returns the live list, placeholder included, so changes made by callers affect the shared
     * state.
     */
    public ArrayList<Lesson> GetLessons() {
        return lessons;
    }

    public ArrayList<Lesson> GetExtra() {
        return extra;
    }

    public UserOffers GetOffers() {
        return offers;
    }

    public ArrayList<Lesson> GetLessonsByUIMode(int uiMode) {
        ArrayList<Lesson> result = null;

        switch(uiMode) {
            case UIMode.ALL:
                result = GetLessons();
                break;

            case UIMode.EXTRA:
                result = GetExtra();
                break;
        }

        return result;
    }

    public int GetLessonIndexByUIPosition(int index, boolean hasHeader) {
        return hasHeader ? index - 1 : index + 1;
    }

    public boolean TutorialCompleted(String tutorialId) {
        return Utils.JSONArrayHasEntry(completedTutorials, tutorialId);
    }

    /**
     * Appends the id and saves the whole array as a string under the tutorials key.
     */
    public void SaveTutorialCompleted(String videoId) {
        completedTutorials.put(videoId);
        Utils.SaveUserData(COMPLETED_TUTORIALS, completedTutorials.toString(), activity);
    }

    public boolean LessonCompleted(String videoId) {
        return Utils.JSONArrayHasEntry(completedLessons, videoId);
    }

    /**
     * Marking complete also records the first-view date through SaveLessonDate, which feeds the
     * unlock timers; unmarking removes the entry at the index Utils finds and lowers the in-memory
     * count. Either way the full array is saved afterwards.
     */
    public void SaveLessonCompleted(String videoId, Boolean completed) {

        if(completed) {
            completedLessons.put(videoId);
            completedLessonsCount++;
            SaveLessonDate(videoId);
        }
        else {
            int index = Utils.GetIndexFromJSONArrayEntry(completedLessons, videoId);
            completedLessons.remove(index);
            completedLessonsCount--;
        }


        Utils.SaveUserData(COMPLETED_LESSONS, completedLessons.toString(), activity);
    }

    public boolean isFavorite(String videoId) {
        return Utils.JSONArrayHasEntry(favoriteLessons, videoId);
    }

    /**
     * Same add-or-remove pattern as SaveLessonCompleted, saved after each change.
     */
    public void SaveFavoriteLessonPref(String videoId, boolean isFavorite) {

        if(isFavorite) {
            favoriteLessons.put(videoId);
        }
        else {
            int index = Utils.GetIndexFromJSONArrayEntry(favoriteLessons, videoId);
            favoriteLessons.remove(index);
        }

        Utils.SaveUserData(FAVORITE_LESSONS, favoriteLessons.toString(), activity);
    }

    /**
     * Webinar and replay URLs are stored and read per webinar id under the prefixed keys.
     */
    public void SaveWebinarUrl(String webinarId, String url) {
        Utils.SaveUserData(WEBINAR_URL + webinarId, url, activity);
    }

    public String GetWebinarUrl(String webinarId) {
        return Utils.ReadPreferences(WEBINAR_URL + webinarId, activity);
    }

    public void SaveReplayUrl(String webinarId, String url) {
        Utils.SaveUserData(REPLAY_URL + webinarId, url, activity);
    }

    public String GetReplayUrl(String webinarId) {
        return Utils.ReadPreferences(REPLAY_URL + webinarId, activity);
    }

    public void SaveWebinarTimestamp(String webinarId, long timestamp) {
        Utils.SaveUserData(WEBINAR_TIMESTAMP + webinarId, String.valueOf(timestamp), activity);
    }

    /**
     * Returns 0 when the stored value is missing or cannot be parsed as a long;
     * CreateNotifications treats 0 as no scheduled webinar.
     */
    public long GetWebinarTimestamp(String webinarId) {
        long timestamp = 0;

        try {
            String t = Utils.ReadPreferences(WEBINAR_TIMESTAMP + webinarId, activity);
            timestamp = Long.parseLong(t);
        }
        catch (Exception e) {
            // Do nothing
        }

        return timestamp;
    }

    /**
     * Schedules local alarms for date- or lesson-locked lessons that will unlock later and for
     * upcoming webinars, giving each alarm a running number 1, 2, 3 and saving the final total for
     * DeleteAllNotifications. Lessons locked by profile, and lessons with any other locked reason,
     * get no alarm.
     */
    public void CreateNotifications(Activity activity) {

        // Registered on the first call on API 26 and later, through the application context.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationReceiver == null)
        {
            BroadcastReceiver br = notificationReceiver = new NotificationReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("notification_alarm");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            activity.getApplicationContext().registerReceiver(br, filter);
        }

        // Incremented only when an alarm is actually set, so the saved total equals the number of
        // alarms scheduled in this run.
        int numNotifications = 0;

        for(int i = 0; i < lessons.size(); ++i) {
            Lesson lesson = lessons.get(i);

            if(!lesson.getCategory().equals("webinar")) {

                String lockedReason = lesson.getLockedReason();

                if(lockedReason.equals("profile")) {
                    continue;
                }
                else if(lockedReason.equals("date")) {

                    Calendar today = Calendar.getInstance();
                    Calendar date = Calendar.getInstance();

                    // Locked dates are day/month/year with a 1-12 hour and an AM/PM marker.
                    // English locale keeps the marker parse independent of the device language. An
                    // unparsable date skips the lesson without an alarm.
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH);

                    try {
                        date.setTime(format.parse(lesson.getLockedDate()));
                        // Only future dates get an alarm; the delay is the time left until the
                        // unlock date.
                        long timeDiffMilliseconds = date.getTimeInMillis() - today.getTimeInMillis();
                        if(timeDiffMilliseconds > 0) {
                            numNotifications++;
                            Notification.setAlarm(activity, timeDiffMilliseconds, "lesson", numNotifications, "Nueva lección Desbloqueada", lesson.getPushContent(), i, true);
                        }
                    }
                    catch (Exception e) {
                    }

                }
                else if(lockedReason.equals("lesson")) {
                    // Needs the locking lesson's first-view date; without it the unlock time is
                    // unknown and no alarm is set.
                    String otherLessonId = lesson.getLessonLockId();
                    if(otherLessonId.isEmpty() || !lessonsViewDate.has(otherLessonId))
                        continue;

                    Long otherViewDate = GetVideoDateTime(otherLessonId);
                    if(otherViewDate == -1)
                        continue;

                    long timerTime = lesson.getLessonLockTime();
                    Date nowDate = new Date();
                    long diff = nowDate.getTime() - otherViewDate;

                    // Example: a lock time of 86,400,000 ms (24 h) with the other lesson first
                    // viewed 10 h ago gives an alarm in 14 h; once 24 h have passed the value is
                    // no longer positive and the lesson is skipped.
                    long remainingTime = timerTime - diff;
                    if(remainingTime > 0) {
                        numNotifications++;
                        Notification.setAlarm(activity, remainingTime, "lesson", numNotifications, "Nueva lección Desbloqueada", lesson.getPushContent(), i, true);
                    }
                }
            }
            else {
                String lessonId = lesson.getId();

                long timestamp = GetWebinarTimestamp(lessonId);

                // 0 means there is no stored or parsable timestamp.
                if(timestamp == 0)
                    continue;

                Calendar today = Calendar.getInstance();
                Calendar webinarDate = Calendar.getInstance();
                webinarDate.setTimeInMillis(timestamp);

                if(today.getTimeInMillis() < webinarDate.getTimeInMillis()) {

                    // Notify when the webinar starts
                    long timeDiffMilliseconds = webinarDate.getTimeInMillis() - today.getTimeInMillis();
                    numNotifications++;
                    // Push texts come from the webinapp config section: webinarPush2 for the
                    // start, webinarPush1 for 15 minutes before and webinarPush0 for one hour
                    // before.
                    Notification.setAlarm(activity, timeDiffMilliseconds, "webinar", numNotifications, "Webinar en vivo!", instance.GetConfigOptionString(UserData.JSON_WEBINAPP, "webinarPush2"), i, true);

                    // Moves the date back 15 minutes, and the later -45 puts it 60 minutes before
                    // the start. Example: a webinar 30 minutes away gets the start alarm in 30 min
                    // and the 15-minute alarm in 15 min, while the one-hour offset is negative and
                    // skipped.
                    webinarDate.add(Calendar.MINUTE, -15);
                    timeDiffMilliseconds = webinarDate.getTimeInMillis() - today.getTimeInMillis();
                    if(timeDiffMilliseconds > 0) {
                        numNotifications++;
                        Notification.setAlarm(activity, timeDiffMilliseconds, "webinar", numNotifications, "Faltan 15 minutos!", instance.GetConfigOptionString(UserData.JSON_WEBINAPP, "webinarPush1"), i, false);
                    }

                    webinarDate.add(Calendar.MINUTE, -45);
                    timeDiffMilliseconds = webinarDate.getTimeInMillis() - today.getTimeInMillis();
                    if(timeDiffMilliseconds > 0) {
                        numNotifications++;
                        Notification.setAlarm(activity, timeDiffMilliseconds, "webinar", numNotifications, "Falta una hora!", instance.GetConfigOptionString(UserData.JSON_WEBINAPP, "webinarPush0"), i, false);
                    }
                }
            }
        }

        // Save num of notifications
        Utils.SaveUserData(NUM_NOTIFICATIONS, "" + numNotifications, activity);
    }

    /**
     * An empty stored value means no count was ever saved, so nothing is cancelled; otherwise the
     * numbered alarms are cancelled and the count is reset to 0.
     */
    public void DeleteAllNotifications(Activity activity) {
        String numN = Utils.ReadPreferences(NUM_NOTIFICATIONS, activity);

        if(!numN.isEmpty()) {
            int numNotifications = Integer.parseInt(numN);
            Notification.cancelAlarms(activity, numNotifications);
            Utils.SaveUserData(NUM_NOTIFICATIONS, "0", activity);
        }
    }

    /**
     * Keeps only the first recorded time, so repeat completions do not restart unlock timers; the
     * object is still saved on every call.
     */
    public void SaveLessonDate(String videoId) {
        if(!lessonsViewDate.has(videoId)) {
            try {
                lessonsViewDate.put(videoId, new Date().getTime());
            }
            catch(Exception e) {}
        }
        Utils.SaveUserData(LESSON_VIDEO_DATES, lessonsViewDate.toString(), activity);
    }

    /**
     * Values are stored as longs; reading through optString and parsing gives -1 when the id is
     * missing or the value is not numeric.
     */
    public Long GetVideoDateTime(String lessonId) {

        Long result = -1L;
        if(lessonsViewDate.has(lessonId)) {
            try {
                result = Long.parseLong(lessonsViewDate.optString(lessonId));
            }
            catch (Exception e) {}
        }

        return result;
    }

    /**
     * Searches the full lessons list whatever the UI mode, returning -1 when nothing matches.
     */
    private int GetLessonIndexById(String videoId) {
        int index = -1;
        for(int i = 0; i < lessons.size(); ++i) {
            Lesson l = lessons.get(i);
            if(l.getId().equals(videoId)) {
                index = i;
                break;
            }
        }

        return index;
    }

    public int GetCompletedLessonsCount() {
        return completedLessonsCount;
    }

    /**
     * With one placeholder in each list and 10 received lessons, this gives 11 - 1 = 10.
     */
    public int GetLessonsCount() {
        return lessons.size() - extra.size();
    }

    /**
     * nextInt(14) - 7 gives an offset of -7 to 6, so the count varies slightly between calls.
     */
    public int GetNumberOfUsersOnline() {
        Random r = new Random();
        int offset = r.nextInt(14) - 7;
        return usersOnline + offset;
    }

    /**
     * True once any lesson beyond the placeholder has been appended.
     */
    public boolean RetrieveLessonsCompleted() {
        return lessons.size() > 1;
    }

    public UserProfile getProfile() {
        return profile;
    }

    /**
     * Maps numeric category ids to names; id 3 and any other unlisted id log an error and return
     * an empty string.
     */
    public String GetCategoryFromId(int id) {

        String result = "";
        switch(id) {
            case 0:
                result = "header";
                break;
            case 7:
                result = "webinar";
                break;
            case 1:
                result = "video";
                break;
            case 2:
                result = "slideshow";
                break;
            case 6:
                result = "test";
                break;
            case 5:
                result = "videoButton";
                break;
            case 4:
                result = "text";
                break;
            default: {
                Log.Error("Invalid category [GetCategoryFromId]");
            }
        }

        return result;

    }

    /**
     * Inverse of GetCategoryFromId; unknown names log an error and return -1.
     */
    public int GetIdFromCategory(String category) {
        int result = -1;

        switch(category) {
            case "header":
                result = 0;
                break;
            case "webinar":
                result = 7;
                break;
            case "video":
                result = 1;
                break;
            case "slideshow":
                result = 2;
                break;
            case "test":
                result = 6;
                break;
            case "videoButton":
                result = 5;
                break;
            case "text":
                result = 4;
                break;
            default: {
                Log.Error("Invalid category [GetIdFromCategory]");
            }
        }

        return result;
    }

    /**
     * One polling step: fetch, check the app version, store config, append lessons, notify
     * callbacks. The version check comes first so a blocked app reports false before anything else
     * is stored, and options are stored before ParseDataToLessons because it reads appMode from
     * them.
     */
    private void RetrieveData() {
        ArrayList<Lesson> receivedLessons = null;
        boolean result = false;

        // Retrieve options
        JSONObject jso = BackEndApi.GetData();

        // Check version
        if(jso != null) {
            JSONObject appVersion  = null;

            try {
                appVersion = jso.getJSONObject("appVersion");
            }
            catch (Exception e) {
                Log.Error("Error reading App Version data");
            }

            if(appVersion != null) {
                int code = appVersion.optInt("code");
                String message = appVersion.optString("message");

                // When the installed version needs an update, the app is blocked and every
                // callback gets false before anything from this response is stored.
                if(AppVersion.IsUpdateNeeded(activity, code)) {
                    AppVersion.BlockForUpdate(activity, message);

                    for(int i = 0; i < callbacks.size(); ++i)
                        callbacks.get(i).RetrieveDataCompleted(false);

                    return;
                }
            }
        }

        // All four sections are read in one try; if one is missing the error is logged, and
        // sections already read keep their new values while the rest keep their previous ones.
        if(jso != null && jso.has("options")) {
            try {
                configOptions = jso.getJSONObject("options");
                configProfile = jso.getJSONObject("profile");
                configWebinapp = jso.getJSONObject("webinapp");
                configMainMenu = jso.getJSONObject("mainMenu");

                // Retrieve (if exists) the lists of offers
                if(configOptions.has("offers")) {
                    offers.Init(activity, configOptions.getJSONArray("offers"));
                }

            } catch (Exception e) {
                Log.Error("Error trying to parse Options");
            }
        }

        // Retrieve and parse lessons
        if(jso != null)
            receivedLessons = ParseDataToLessons(jso);

        // Each successful parse appends to the list instead of replacing it, and completions are
        // counted only for these new lessons.
        if(receivedLessons != null && receivedLessons.size() > 0) {
            lessons.addAll(receivedLessons);

            // Parse wether lesson is completed or not
            for(int i = 0; i < receivedLessons.size(); ++i) {
                Lesson lesson = receivedLessons.get(i);
                if(Utils.JSONArrayHasEntry(completedLessons, lesson.getId()))
                    completedLessonsCount++;
            }
        }

        // Success means at least one lesson beyond the placeholder and a non-null options object.
        result = lessons.size() > 1 && configOptions != null;

        for(int i = 0; i < callbacks.size(); ++i)
            callbacks.get(i).RetrieveDataCompleted(result);

        // If something went wrong, tell user about it
        if(!result) {
            // The toast must be shown on the UI thread, so it is posted through the activity; it
            // appears only when the failure coincides with no network, and polling carries on.
            if(!Utils.isOnline(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getResources().getText(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        else
            retrieveLessonsTimer.cancel();
    }

    /**
     * Returns null when the response has no lessons key or when appMode is missing from the
     * options, because getString throws and the error is logged. An entry whose Lesson constructor
     * throws is skipped and the rest are kept. In contenido mode webinars are dropped, so 5
     * lessons including 1 webinar yield 4.
     */
    private ArrayList<Lesson> ParseDataToLessons(JSONObject jso) {
        ArrayList<Lesson>  result = null;

        try{
            boolean isContentApp = configOptions.getString("appMode").toLowerCase().equals(UserData.AppMode.CONTENIDO);

            if(jso.has("lessons")) {
                JSONArray jsa = jso.getJSONArray("lessons");
                result = new ArrayList<>();
                for (int i = 0; i < jsa.length(); ++i) {
                    JSONObject json = jsa.getJSONObject(i);

                    // Create lesson and check validity
                    try {
                        Lesson lesson = new Lesson(json);

                        if(!isContentApp || (isContentApp && !lesson.category.equals("webinar"))) {
                            result.add(lesson);
                        }
                    }
                    catch (Exception e) {

                    }
                }
            }
        }
        catch (Exception e) {
            Log.Error("ParseDataToLessons Error: " + e.getMessage());
        }

        return result;
    }

    /**
     * Returns true only on the very first call ever: the flag defaults to true and is set to false
     * before returning, and commit writes it synchronously.
     */
    public boolean FirstSession() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean result = sharedPref.getBoolean(FIRST_SESSION, true);

        // Save not first app
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(FIRST_SESSION, false);
        editor.commit();

        return result;
    }

    /**
     * Finds the position in the full list and delegates; an unknown id gives index -1, which the
     * private overload reports as unlocked.
     */
    public boolean IsLessonLocked(String videoId) {
        int lessonIndex = -1;

        ArrayList<Lesson> list = GetLessonsByUIMode(UIMode.ALL);
        for(int i = 0; i < list.size(); ++i) {
            Lesson l = list.get(i);
            if(l.getId().equals(videoId)) {
                lessonIndex = i;
                break;
            }
        }

        return IsLessonLocked(lessonIndex, UIMode.ALL);
    }

    // Based on the index
    public boolean IsLessonLocked(int listIndex, int uiMode) {
        return IsLessonLocked(GetLessonsByUIMode(uiMode), listIndex);
    }

    /**
     * A lesson counts as locked only when its config enables locking and the lesson itself reports
     * locked; a null list or a negative index means unlocked.
     */
    private boolean IsLessonLocked(ArrayList<Lesson> list, int listIndex) {
        boolean locked = false;

        if(list != null && listIndex >= 0) {
            Lesson lesson = list.get(listIndex);

            if(lesson.isLockedByConfig()) {
                locked = lesson.isLocked();
            }
        }

        return locked;
    }

    public boolean IsLessonLockedByOtherLesson(int listIndex, int uiMode) {
        return IsLessonLockedByOtherLesson(GetLessonsByUIMode(uiMode), listIndex);
    }

    /**
     * Unlocked when the locking lesson is not in the list, locked until that lesson has a
     * first-view date, then locked until its timer runs out.
     */
    private boolean IsLessonLockedByOtherLesson(ArrayList<Lesson> list, int listIndex) {
        boolean locked = false;

        Lesson lesson = list.get(listIndex);
        String lockVideoId = lesson.getLessonLockId();
        int lockLessonIndex = GetLessonIndexById(lockVideoId);

        if(lockLessonIndex == -1)
            return locked;

        if(!lessonsViewDate.has(lockVideoId))
            locked = true;
        else
            locked = CheckTimerLocked(lockVideoId, lesson.getLessonLockTime());

        return locked;
    }

    public String GetLockedReason(int listIndex, int uiMode) {
        return GetLockedReason(GetLessonsByUIMode(uiMode), listIndex);
    }

    private String GetLockedReason(ArrayList<Lesson> list, int listIndex) {
        Lesson lesson = list.get(listIndex);

        return lesson.getLockedReason();
    }

    /**
     * Locked while the time since first view is below the lock time, and a missing or unreadable
     * date (-1) leaves it unlocked. Example: a lock time of 3,600,000 ms with a first view 20
     * minutes ago gives diff 1,200,000, so it is still locked.
     */
    private boolean CheckTimerLocked(String lockVideoId, long timerLockTime) {
        boolean locked = false;
        // Check if enough time has passed to display the lesson
        Long firstViewTime = GetVideoDateTime(lockVideoId);
        if(firstViewTime != -1) {
            Date lastViewTime = new Date();
            long diff = lastViewTime.getTime() - firstViewTime;

            if(diff < timerLockTime)
                locked = true;
        }

        return locked;
    }

    /**
     * Returns -1 when the locking lesson has no first-view date; otherwise it returns the lock
     * time minus the elapsed time, which turns negative once the lock has expired.
     */
    public long GetRemainingLockTimeMillis(int listIndex, int uiMode) {
        ArrayList<Lesson> list = GetLessonsByUIMode(uiMode);
        Lesson lesson = list.get(listIndex);
        Long firstViewTime = GetVideoDateTime(lesson.getLessonLockId());
        long timerLockTime = lesson.getLessonLockTime();

        // Check if enough time has passed to display the lesson
        if(firstViewTime == -1)
            return firstViewTime;

        Date lastViewTime = new Date();
        long diff = lastViewTime.getTime() - firstViewTime;

        return timerLockTime - diff;
    }

    /**
     * Builds one image attachment per wallpaper, numbered from 1 up to the wallpapercount option;
     * a missing option reads as 0 and gives an empty list.
     */
    public ArrayList<MediaAttachment> GetWallpapers() {
        ArrayList<MediaAttachment> slides = new ArrayList<>();

        int wallpapercount = GetConfigOptionInt(UserData.JSON_OPTIONS, "wallpapercount");

        for(int i = 1; i <= wallpapercount; ++i) {
            String url = "http://assets.example/verticals/fotografia/images/wallpaper_" + i + ".jpg";
            MediaAttachment ma = new MediaAttachment(url, MediaAttachment.MIME_PATTERN_IMAGE, null, "");
            slides.add(ma);
        }

        return slides;
    }

    /**
     * Unknown section names return null.
     */
    private JSONObject GetJSONConfigFromName(String name) {
        JSONObject json = null;

        switch(name) {
            case UserData.JSON_PROFILE: json = configProfile; break;
            case UserData.JSON_OPTIONS: json = configOptions; break;
            case UserData.JSON_WEBINAPP: json = configWebinapp; break;
            case UserData.JSON_MAIN_MENU: json = configMainMenu; break;
            default: break;
        }

        return json;
    }

    /**
     * Returns null when the section name is unknown or the key is absent.
     */
    public Object GetConfigOption(String name, String optionName) {
        return GetConfigOption(GetJSONConfigFromName(name), optionName);
    }

    public String GetConfigOptionString(String name, String optionName) {
        return GetConfigOptionString(GetJSONConfigFromName(name), optionName);
    }

    public Long GetConfigOptionLong(String name, String optionName) {
        return GetConfigOptionLong(GetJSONConfigFromName(name), optionName);
    }

    public int GetConfigOptionInt(String name, String optionName) {
        return GetConfigOptionInt(GetJSONConfigFromName(name), optionName);
    }

    public boolean GetConfigOptionBool(String name, String optionName) {
        return GetConfigOptionBool(GetJSONConfigFromName(name), optionName);
    }

    private Object GetConfigOption(JSONObject json, String configName) {
        Object result = null;

        if(json != null && json.has(configName)) {
            try {
                result = json.get(configName);
            }
            catch (Exception e) {
                Log.Error("Error trying to get " + configName);
            }
        }

        return result;
    }

    /**
     * optString, optLong, optInt and optBoolean fall back to an empty string, 0, 0 and false when
     * the key is missing.
     */
    private String GetConfigOptionString(JSONObject json, String configName) {
        return json.optString(configName, "");
    }

    private Long GetConfigOptionLong(JSONObject json, String configName) {
        return json.optLong(configName, 0);
    }

    private int GetConfigOptionInt(JSONObject json, String configName) {
        return json.optInt(configName, 0);
    }

    private boolean GetConfigOptionBool(JSONObject json, String configName) {
        return json.optBoolean(configName, false);
    }

    public Context GetUserContext() {
        return activity;
    }


    /**
     * Created on the first call; every caller shares this one object.
     */
    public static UserData Instance() {

        if(instance == null)
            instance = new UserData();

        return instance;
    }

    /**
     * Returns the locking lesson's number, or #0 when the lock id matches no lesson.
     */
    public String GetLessonLockedNumberByLessonIndex(int listIndex, int uiMode) {
        String result = "";

        ArrayList<Lesson> list = GetLessonsByUIMode(uiMode);
        Lesson lesson = list.get(listIndex);

        int lockLessonIndex = GetLessonIndexById(lesson.getLessonLockId());
        result = (lockLessonIndex == -1) ? "#0" : list.get(lockLessonIndex).getNumber();

        return result;
    }

    /**
     * Any value containing the character 1, such as 1 or 10, sets the profile's no_follow
     * property; a missing key leaves the profile unchanged.
     */
    public void ProcessReferrerMap(HashMap<String, String> referrerMap) {
        String noFollow = referrerMap.get("nofollow");
        if(noFollow != null && noFollow.contains("1"))
            profile.setProperty("no_follow", true);
    }
}
