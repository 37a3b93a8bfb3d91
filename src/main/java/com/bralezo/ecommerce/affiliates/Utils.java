/*
 * Shared static helpers for the app's screens. They cover fragment navigation into the main
 * container, the timed offers screen, preference-backed JSON storage, small device and input
 * utilities, profile and test result posts, and alert and date picker dialogs. Screen helpers read
 * config and progress from the UserData singleton. Every screen opener goes through
 * OpenFragmentWithTag, so each one adds a back stack entry. Methods that take a Context for
 * fragment work cast it to FragmentActivity.
 */
package com.bralezo.ecommerce.affiliates;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.bralezo.ecommerce.affiliates.backend.ResultTestUtil;
import com.bralezo.ecommerce.affiliates.backend.WebinarApi;
import com.bralezo.ecommerce.affiliates.model.Lesson;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.model.UserProfile;
import com.bralezo.ecommerce.affiliates.ui.FragmentDisplayAndAction;
import com.bralezo.ecommerce.affiliates.ui.FragmentLessonsViewer;
import com.bralezo.ecommerce.affiliates.ui.FragmentProfile;
import com.bralezo.ecommerce.affiliates.ui.HotmartBuyFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Utils {

    /**
     * Receives the picked row's index in the shown list and that row's label.
     */
    public interface IDialogPickerListener {
        void onSelected(Integer option, String value);
    }

    // Fragments

    public static void OpenFragment(FragmentManager fm, Fragment fragment) {
        OpenFragmentWithTag(fm, fragment, null);
    }

    /**
     * Replaces whatever is in R.id.container and records the step under tag, so back returns to
     * the previous screen. commitAllowingStateLoss does not throw when called after the activity
     * saved its state, but such a commit can be lost if the activity is later restored.
     */
    public static void OpenFragmentWithTag(FragmentManager fm, Fragment fragment, String tag) {
        fm.beginTransaction()
                .replace(R.id.container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    public static void PopBackAllFragments(FragmentManager fm) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, including the main menu, so
        // the container returns to its state before the first transaction.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * lessonIndex is an index into GetLessons(); the viewer pages skip its placeholder entry.
     */
    public static void ShowAndPlayLesson(Context context, int lessonIndex) {
        // Always opens the viewer in UIMode.ALL. The context must be a FragmentActivity or the
        // cast throws ClassCastException.
        int page = UserData.Instance().GetLessonIndexByUIPosition(lessonIndex, true);
        OpenFragmentWithTag(((FragmentActivity) context).getSupportFragmentManager(),
                FragmentLessonsViewer.newInstance(page, UserData.UIMode.ALL), Constants.LESSON_VIEWER_FRAGMENT);
    }

    public static void OpenProfile(Context context) {
        OpenFragmentWithTag(((FragmentActivity) context).getSupportFragmentManager(), new FragmentProfile(), Constants.PROFILE_FRAGMENT);
    }

    /**
     * Shows the offers screen (or the "go" screen without offers) when forced or when
     * timeBetweenInterstitial seconds have passed since the last one.
     */
    public static void ShowInterstitial(AppCompatActivity activity, boolean force) {
        UserData data = UserData.Instance();
        long now = System.currentTimeMillis();
        // The option is in seconds and is converted to milliseconds. For example, 120 gives
        // 120000, so a call 90000 ms after the last display returns early unless forced.
        long wait = data.GetConfigOptionLong(UserData.JSON_OPTIONS, Constants.TIME_BETWEEN_INTERSTITIAL) * 1000;
        if (!force && now - data.lastInterstitialDisplayed < wait)
            return;

        String url = data.GetConfigOptionString(UserData.JSON_OPTIONS, Constants.HOTMART_BUY_URL);
        FragmentManager fm = activity.getSupportFragmentManager();
        // Only the layout changes: with at least one offer it is the offers layout, otherwise the
        // go layout, and both get the same buy url.
        if (data.GetOffers().Count() > 0)
            OpenFragmentWithTag(fm, FragmentDisplayAndAction.newInstance(Constants.LAYOUT_INTERSTITIAL_OFFERS, url), Constants.INTERSTITIAL_OFFERS);
        else
            OpenFragmentWithTag(fm, FragmentDisplayAndAction.newInstance(Constants.LAYOUT_INTERSTITIAL_GO, url), Constants.INTERSTITIAL_GO);

        // Stamped only after a screen opened, so skipped calls do not push back the next allowed
        // time.
        data.lastInterstitialDisplayed = now;
        Analytics.InterstitialDisplayed();
    }

    /**
     * The details' buy button shows once the lesson has a buy url and is completed.
     */
    public static void SetUpBuyButtonLesson(final FragmentActivity activity, View view, Lesson lesson) {
        final String url = lesson.getBuyButtonAction();
        View button = view.findViewById(R.id.buy_button);
        // Hidden when the lesson has no buy url or is not completed yet; the click listener is set
        // either way.
        boolean show = !url.isEmpty() && UserData.Instance().LessonCompleted(lesson.getId());
        button.setVisibility(show ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenFragmentWithTag(activity.getSupportFragmentManager(), HotmartBuyFragment.newInstance(url, -1), Constants.HOTMART_BUY_FRAGMENT);
                Analytics.ClickBuyApp();
            }
        });
    }

    // Storage (default SharedPreferences)

    public static void SaveUserData(String key, String value, Context context) {
        // commit writes synchronously on the calling thread and returns only once stored, unlike
        // apply.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static String ReadPreferences(String key, Context context) {
        // Missing keys read as the empty string.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static JSONArray RetrieveSavedData(String key, Context context) {
        // A missing key gives "", which is not valid JSON, so parsing throws and the catch returns
        // an empty array. Corrupt stored text is handled the same way.
        try {
            return new JSONArray(ReadPreferences(key, context));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static JSONObject RetrieveSavedDataObject(String key, Context context) {
        // Same fallback as RetrieveSavedData: anything unparsable yields an empty object.
        try {
            return new JSONObject(ReadPreferences(key, context));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static boolean JSONArrayHasEntry(JSONArray array, String entry) {
        return GetIndexFromJSONArrayEntry(array, entry) != -1;
    }

    /**
     * Linear scan comparing each element's optString form. It returns the first matching index, so
     * later duplicates are never reported, and it returns -1 when the entry is absent.
     */
    public static int GetIndexFromJSONArrayEntry(JSONArray array, String entry) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(entry))
                return i;
        }
        return -1;
    }

    // Misc

    public static byte[] S2B(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static boolean IsShippingBuild() {
        // True only for the build flavor named "shipping".
        return BuildConfig.FLAVOR.equals("shipping");
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void EnableCookies(WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // setAcceptThirdPartyCookies exists only from API 21, so older devices just accept
        // first-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cookieManager.setAcceptThirdPartyCookies(webView, true);
    }

    public static boolean CheckEmail(String mail) {
        // The whole string must match the platform email pattern; merely containing an address is
        // not enough.
        return Patterns.EMAIL_ADDRESS.matcher(mail).matches();
    }

    /**
     * Rejects typed or pasted text holding anything other than letters and spaces.
     */
    public static void ApplyLetterOnlyFilter(EditText editText) {
        // setFilters replaces any filters already on the field, such as a length limit.
        editText.setFilters(new InputFilter[] { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    // Returning "" drops the whole inserted chunk, not just the bad characters, so
                    // pasting "Ana 2" inserts nothing. Returning null keeps the input as typed.
                    if (!Character.isLetter(c) && !Character.isSpaceChar(c))
                        return "";
                }
                return null;
            }
        }});
    }

    public static void HideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Opens the store page of the package.
     */
    public static void RateApp(Context context, String packageName) {
        // The market scheme opens the store app's details page for packageName.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static void ShareContent(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // createChooser shows the system chooser each time instead of a remembered default app;
        // the title is null.
        context.startActivity(Intent.createChooser(intent, null));
    }

    // Profile and tests

    /**
     * HTML head of the test and profile posts: name, mail and the PROFILE question with the
     * chosen answer (option_selected is 1-based).
     */
    public static String GetMailAndProfileAnswer() {
        UserProfile profile = UserData.Instance().getProfile();
        String html = "<b>Nombre:</b> " + profile.getProperty(UserProfile.NAME) + "<br>"
                + "<b>Email:</b> " + profile.getProperty(UserProfile.MAIL) + "<br>";

        String question = UserData.Instance().GetConfigOptionString(UserData.JSON_PROFILE, "question");
        // With no profile question configured, only the name and mail lines are returned.
        if (!question.isEmpty()) {
            JSONArray answers = (JSONArray) UserData.Instance().GetConfigOption(UserData.JSON_PROFILE, "answers");
            String answer = "";
            try {
                // An option_selected of "2" picks answers[1]. A non-numeric value, an index out of
                // range or a null answers array leaves answer empty, because the exception is
                // swallowed.
                answer = answers.getString(Integer.parseInt(profile.getProperty(UserProfile.OPTION_SELECTED)) - 1);
            } catch (Exception e) {}
            html += "<b>" + question + "</b><br>" + answer + "<br>";
        }
        return html;
    }

    /**
     * With a completed profile, posts each stored test result and removes it.
     */
    public static void PostTestsResults(Activity activity) {
        UserProfile profile = UserData.Instance().getProfile();
        JSONObject results = profile.GetTestResult();
        // names() is null for an empty object. Results are kept until the profile is completed.
        if (results == null || results.names() == null || !profile.Completed())
            return;

        // The key list is taken once before the loop, and each key's result is removed right after
        // its post call returns.
        JSONArray names = results.names();
        for (int i = 0; i < names.length(); i++) {
            String testName = names.optString(i);
            ResultTestUtil.PostResult(activity, testName, results.optString(testName));
            profile.RemoveTestResult(testName);
        }
    }

    // Dialogs

    /**
     * onCancel null: no cancel button.
     */
    public static void ShowAlertDialog(Context context, int title, int message, boolean cancelable,
                                       final Runnable onOk, final Runnable onCancel) {
        // title and message are string resource ids. The OK button is always added, and a null
        // onOk just lets it close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onOk != null)
                            onOk.run();
                    }
                });
        if (onCancel != null) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCancel.run();
                }
            });
        }
        builder.show();
    }

    /**
     * Fetches the webinar dates off the UI thread, then lists them in API order; the picked index
     * goes to the listener (see WebinarApi.GetScheduleFromIndex). onClose runs when the list (or
     * the error alert when there are no dates) closes.
     */
    public static void ShowWebinarDatesDialog(final Context context, final String webinarId,
                                              final IDialogPickerListener listener, final Runnable onClose) {
        // The API fetch runs on AsyncTask's background executor so the network call stays off the
        // main thread. The dialog work is posted back to the main looper because dialogs must be
        // built there.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final Calendar[] dates = WebinarApi.GetWebinarDatesFromAPI(webinarId);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty result shows an error alert that cannot be cancelled;
                        // its OK runs onClose, so onClose still runs on this path.
                        if (dates == null || dates.length == 0) {
                            ShowAlertDialog(context, R.string.subscribe_dialog_error_title,
                                    R.string.subscribe_dialog_error_message, false, onClose, null);
                            return;
                        }

                        // Formats with the device default locale. A null date shows as an empty
                        // row but keeps its index, so picks still line up with the API order.
                        SimpleDateFormat format = new SimpleDateFormat(WebinarApi.FULL_DATE_FORMAT);
                        final String[] labels = new String[dates.length];
                        for (int i = 0; i < dates.length; i++)
                            labels[i] = dates[i] == null ? "" : format.format(dates[i].getTime());

                        new AlertDialog.Builder(context)
                                .setItems(labels, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the row position, equal to the index in dates.
                                        listener.onSelected(which, labels[which]);
                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // An item click also dismisses the list, so onClose runs
                                        // after onSelected as well as on back or outside touch.
                                        if (onClose != null)
                                            onClose.run();
                                    }
                                })
                                .show();
                    }
                });
            }
        });
    }

    public static String GetSubscribePosterURL() {
        String id = UserData.Instance().GetConfigOptionString(UserData.JSON_OPTIONS, Constants.SUBSCRIBE_VIDEO_ID);
        // For id "abc" the result is CLOUD_STORAGE_URL/IMAGES_FOLDER/abc_poster.IMAGE_FILE_FORMAT,
        // with the constants' values in place.
        return Constants.CLOUD_STORAGE_URL + "/" + Constants.IMAGES_FOLDER + "/" + id + "_poster." + Constants.IMAGE_FILE_FORMAT;
    }
}
