/*
 * Shows one lesson's webinar, chosen by its index in the lesson list, and switches among locked,
 * registration, countdown, join and replay layouts. The choice depends on lock state, whether a
 * webinar URL exists, and how the current time compares with the scheduled timestamp. onCreateView
 * fills every view field, wires the buttons, renders once, then starts a one-second Timer whose
 * thread posts UpdateUI to the main looper so the countdown keeps moving. As a UserData.Callback,
 * RetrieveDataCompleted also re-renders when its success is true. The timer is cancelled in
 * onDestroyView, onDestroy and onDetach.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.Analytics;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.backend.WebinarApi;
import com.bralezo.ecommerce.affiliates.model.Lesson;
import com.bralezo.ecommerce.affiliates.model.UserData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentWebinar extends Fragment implements UserData.Callback {

    /**
     * Argument key. The index travels as a string and is parsed back in onCreate.
     */
    private static final String LESSON_INDEX = "lessonIndex";
    /**
     * Length of the window after the start time during which the join button shows: 60 minutes,
     * which is 3,600,000 ms in the comparison.
     */
    private static final int WEBINAR_DEADLINE_MINUTES = 60;
    /**
     * Position in UserData's lesson list. It stays 0 when the fragment has no arguments.
     */
    private int lessonIndex;

    private String webinarId;
    /**
     * Replaced on every timer tick with a new Handler on the main looper. It stays null until the
     * first tick, and onDestroy uses the latest one.
     */
    private Handler handler = null;
    private Runnable r = null;
    private Context context = null;
    /**
     * The Timer runs its tasks on its own background thread, so each tick only posts work to the
     * main thread and never touches views directly.
     */
    private Timer timer = null;
    private TextView messageView = null;
    private TextView timerView = null;
    private View buttonRegister = null;
    private View buttonOff = null;
    private View buttonBegin = null;
    private View buttonPassed = null;
    private Button buttonDate = null;

    private View locked_image = null;
    private TextView locked_text = null;

    /**
     * Keeps a second date picker from opening while one is pending. It is set on open and cleared
     * after a successful registration or by the picker's second runnable.
     */
    private boolean processing = false;

    public FragmentWebinar() {
        // Required empty public constructor
    }

    /**
     * The index is stored as a string, and onCreate parses it back with Integer.parseInt.
     */
    public static FragmentWebinar newInstance(int lessonIndex) {
        FragmentWebinar fragment = new FragmentWebinar();
        Bundle args = new Bundle();
        args.putString(LESSON_INDEX, "" + lessonIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String strIndex = getArguments().getString(LESSON_INDEX);
            // Any number written by newInstance parses cleanly. A non-numeric value would throw
            // NumberFormatException here.
            lessonIndex = Integer.parseInt(strIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_webinar, container, false);

        // Cached so the dialogs opened from the picker callbacks have a context.
        context = getActivity();
        messageView = view.findViewById(R.id.webinar_message);
        timerView = view.findViewById(R.id.timer);
        buttonRegister = view.findViewById(R.id.webinar_button_register);
        buttonOff = view.findViewById(R.id.webinar_button_off);
        buttonBegin = view.findViewById(R.id.webinar_button_begin);
        buttonPassed = view.findViewById(R.id.webinar_button_passed);
        buttonDate = view.findViewById(R.id.webinar_button_date);

        locked_image = view.findViewById(R.id.webinar_locked_image);
        locked_text = view.findViewById(R.id.webinar_locked_text);

        // get throws if lessonIndex is past the end of the list. Only the id is kept, and UpdateUI
        // looks the lesson up again by id on each refresh.
        Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);

        webinarId = lesson.getId();

        // A complete profile goes straight to the subscribe screen. Otherwise the profile screen
        // opens under the "PROFILE" tag so its data can be filled in first.
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open user register data fragment
                if (UserData.Instance().getProfile().Completed())
                    Utils.OpenFragment(getActivity().getSupportFragmentManager(), new FragmentSubscribe());
                else
                    Utils.OpenFragmentWithTag(getActivity().getSupportFragmentManager(), new FragmentProfile(), "PROFILE");
            }
        });

        buttonBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Completion is written only the first time, with the value true since !completed
                // is true there. The lesson date is saved on every click.
                boolean completed = UserData.Instance().LessonCompleted(webinarId);
                if (!completed) {
                    UserData.Instance().SaveLessonCompleted(webinarId, !completed);
                }
                UserData.Instance().SaveLessonDate(webinarId);
                Analytics.WebinarVisualization();
                String url = UserData.Instance().GetWebinarUrl(webinarId);
                Utils.OpenFragment(getActivity().getSupportFragmentManager(), FragmentWebView.newInstance(url));
            }
        });

        buttonPassed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same bookkeeping as the begin button. Only the analytics event and the replay
                // URL source differ.
                boolean completed = UserData.Instance().LessonCompleted(webinarId);
                if (!completed) {
                    UserData.Instance().SaveLessonCompleted(webinarId, !completed);
                }
                UserData.Instance().SaveLessonDate(webinarId);
                Analytics.ReplayVisualization();
                String url = UserData.Instance().GetReplayUrl(webinarId);
                Utils.OpenFragment(getActivity().getSupportFragmentManager(), FragmentWebView.newInstance(url));
            }
        });

        buttonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps while a picker is open fall through and do nothing.
                if (!processing) {
                    processing = true;

                    Utils.ShowWebinarDatesDialog(context, webinarId, new Utils.IDialogPickerListener() {
                        @Override
                        public void onSelected(Integer option, String value) {
                            //Register selected date
                            boolean success = WebinarApi.RegisterWebinar(webinarId,
                                    WebinarApi.GetScheduleFromIndex(webinarId, option));
                            // On success the button shows the label the user picked, and analytics
                            // records the chosen option index. On failure the button text stays
                            // unchanged and the error dialog is shown.
                            if (success) {
                                buttonDate.setText(value);
                                processing = false;

                                Analytics.WebinarRegisterOK();
                                Analytics.WebinarScheduleSelected(option);
                                Utils.ShowAlertDialog(context,
                                        R.string.subscribe_dialog_title,
                                        R.string.subscribe_dialog_message,
                                        false,
                                        new Runnable() {
                                            // Closing the confirmation dialog needs no further
                                            // action.
                                            @Override
                                            public void run() {
                                            }
                                        },
                                        null);
                            } else {
                                Utils.ShowAlertDialog(context,
                                        R.string.subscribe_dialog_error_title,
                                        R.string.subscribe_dialog_error_message,
                                        false,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        }, null);
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // Clears the guard so the date button can open the picker again.
                            processing = false;
                        }
                    });
                }
            }
        });

        // HotmartBuyFragment hides this toolbar and locks the drawer closed, so this screen shows
        // the toolbar and unlocks the drawer whenever its view is created.
        getActivity().findViewById(R.id.toolbar2).setVisibility(View.VISIBLE);
        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // First render. On the main thread runOnUiThread runs the block at once, and getView() is
        // still null inside onCreateView, so the trailing handler step is skipped on this call.
        UpdateUI();

        //Update UI timer every second
        timer = new Timer("fragmentMainMenuTimer");
        // A delay of 0 with a period of 1000 gives a first tick right away and then one about
        // every second, for the countdown's seconds field.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each tick needs a main-thread handler because views may only be changed on the
                // UI thread.
                handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        UpdateUI();
                    }
                });
            }
        }, 0, 1000);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //Update UI when request ends
    @Override
    public void RetrieveDataCompleted(boolean success) {

        // A failed load or a detached fragment leaves the current layout as it is.
        if (success && getActivity() != null) {
            UpdateUI();
        }
    }

    private void UpdateUI() {
        // getActivity() is null once detached, so a late tick or callback changes nothing.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Lesson lesson = UserData.Instance().GetLesson(webinarId);
                    String descriptionText;
                    // The mode is compared in lower case, so any capitalization of "premium" shows
                    // the lesson's own description. Every other mode shows the configured message.
                    if (UserData.Instance().GetConfigOptionString("OPTIONS", "appMode").toLowerCase().equals("premium")) {
                        descriptionText = lesson.getDescription();
                    } else {
                        descriptionText = UserData.Instance().GetConfigOptionString("WEBINAPP", "webinarMessage0");
                    }

                    String locked_reason = UserData.Instance().GetLockedReason(lessonIndex, UserData.UIMode.ALL);
                    // A lesson locked only for "profile" reasons skips this branch and gets the
                    // normal layouts, where the register button leads to the profile screen.
                    if (UserData.Instance().IsLessonLocked(lessonIndex, UserData.UIMode.ALL) && !locked_reason.equals("profile")) {
                        //Locked by block
                        locked_image.setVisibility(View.VISIBLE);
                        locked_text.setVisibility(View.VISIBLE);

                        //Show only the register button
                        messageView.setText(Html.fromHtml(descriptionText));
                        timerView.setVisibility(View.INVISIBLE);
                        buttonRegister.setVisibility(View.VISIBLE);
                        buttonOff.setVisibility(View.GONE);
                        buttonBegin.setVisibility(View.GONE);
                        buttonPassed.setVisibility(View.GONE);
                        buttonDate.setVisibility(View.GONE);

                        // For a date lock, the lesson's lock date is inserted into the
                        // lesson_locked_date text. A reason other than "date" or "lesson" leaves
                        // locked_text with whatever it held before.
                        if (locked_reason.equals("date")) {
                            String locked_message = String.format(getString(R.string.lesson_locked_date), lesson.getLockedDate());
                            locked_text.setText(locked_message);
                        } else if (locked_reason.equals("lesson") && UserData.Instance().IsLessonLockedByOtherLesson(lessonIndex, UserData.UIMode.ALL)) {
                            long time_ms = UserData.Instance().GetRemainingLockTimeMillis(lessonIndex, UserData.UIMode.ALL);
                            String locked_message;
                            if (time_ms > 0) {
                                // Example: a time_ms of 3,725,000 gives 5 seconds, 2 minutes and 1
                                // hour, which renders as "01:02:05". Hours do not wrap at 24, so
                                // 90 hours shows as "90:00:00".
                                int secondsDiff = (int) (time_ms / 1000) % 60;
                                int minutesDiff = (int) (time_ms / 60000 % 60);
                                int hoursDiff = (int) (time_ms / 3600000);
                                String strDiff = String.format("%02d:%02d:%02d", hoursDiff, minutesDiff, secondsDiff);
                                locked_message = String.format(getString(R.string.lesson_locked_timer), strDiff);
                            } else {
                                // Once no wait time remains, the text instead names the number
                                // returned by GetLessonLockedNumberByLessonIndex.
                                locked_message = String.format(getString(R.string.lesson_locked_reason),
                                        UserData.Instance().GetLessonLockedNumberByLessonIndex(lessonIndex, UserData.UIMode.ALL));
                            }
                            locked_text.setText(locked_message);

                        }
                    } else {
                        locked_image.setVisibility(View.GONE);
                        locked_text.setVisibility(View.GONE);

                        // A non-empty webinar URL selects the schedule-driven layouts. A null or
                        // empty URL falls through to the registration layout below.
                        String url = UserData.Instance().GetWebinarUrl(webinarId);
                        if (url != null && !url.isEmpty()) {

                            long timestamp = UserData.Instance().GetWebinarTimestamp(webinarId);
                            // With a timestamp of 0, none of the views change and the previous
                            // layout remains.
                            if (timestamp != 0) {

                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(timestamp);
                                // The pattern gives the full weekday, the day, the short month,
                                // and 12-hour time with AM/PM, all in the device's default locale
                                // and time zone.
                                SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMM hh:mm a");
                                String strdate = sdf.format(cal.getTime());
                                buttonDate.setText(strdate);

                                Calendar now = Calendar.getInstance();
                                long now_millis = now.getTimeInMillis();
                                // Example with a start time T: at T minus 10 s the countdown
                                // shows. At T plus 59 minutes the difference is 3,540,000, which
                                // is under 3,600,000, so the join button shows. From T plus 60
                                // minutes the replay button shows.
                                if (now_millis < timestamp) {
                                    //Show beginning message
                                    String message = UserData.Instance().GetConfigOptionString("WEBINAPP", "webinarMessage1");
                                    messageView.setText(Html.fromHtml(message));
                                    timerView.setVisibility(View.VISIBLE);

                                    // Example: a start 90 seconds away gives millis of 90,000,
                                    // which renders as "00:01:30".
                                    long millis = timestamp - now_millis;
                                    int secondsDiff = (int) (millis / 1000) % 60;
                                    int minutesDiff = (int) (millis / 60000 % 60);
                                    int hoursDiff = (int) (millis / 3600000);
                                    String strDiff = String.format("%02d:%02d:%02d", hoursDiff, minutesDiff, secondsDiff);
                                    timerView.setText(strDiff);

                                    buttonRegister.setVisibility(View.GONE);
                                    buttonOff.setVisibility(View.VISIBLE);
                                    buttonBegin.setVisibility(View.GONE);
                                    buttonPassed.setVisibility(View.GONE);
                                } else if (now_millis - timestamp < WEBINAR_DEADLINE_MINUTES * 60 * 1000) {
                                    //Show beginning button
                                    String message = UserData.Instance().GetConfigOptionString("WEBINAPP", "webinarMessage2");
                                    messageView.setText(Html.fromHtml(message));
                                    timerView.setVisibility(View.INVISIBLE);

                                    buttonRegister.setVisibility(View.GONE);
                                    buttonOff.setVisibility(View.GONE);
                                    buttonBegin.setVisibility(View.VISIBLE);
                                    buttonPassed.setVisibility(View.GONE);
                                } else {
                                    //Show replay button
                                    String message = UserData.Instance().GetConfigOptionString("WEBINAPP", "webinarMessage3");
                                    messageView.setText(Html.fromHtml(message));
                                    timerView.setVisibility(View.INVISIBLE);

                                    buttonRegister.setVisibility(View.GONE);
                                    buttonOff.setVisibility(View.GONE);
                                    buttonBegin.setVisibility(View.GONE);
                                    buttonPassed.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            //Show registration button
                            messageView.setText(Html.fromHtml(descriptionText));
                            timerView.setVisibility(View.INVISIBLE);

                            buttonRegister.setVisibility(View.VISIBLE);
                            buttonOff.setVisibility(View.GONE);
                            buttonBegin.setVisibility(View.GONE);
                            buttonPassed.setVisibility(View.GONE);

                            // The date picker is offered only to users whose profile is complete.
                            int date_visibility = UserData.Instance().getProfile().Completed() ? View.VISIBLE : View.GONE;
                            buttonDate.setVisibility(date_visibility);
                        }

                    /* Update UI properties*/
                        View view = getView();
                        // getView() is null during onCreateView and after the view is destroyed,
                        // so this step runs only while the view exists.
                        if (view != null) {
                            view.findViewById(R.id.webinar_message).setVisibility(View.VISIBLE);
                            handler.postDelayed(r, 1000);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the timer here keeps ticks from writing into views that are being discarded.
        // onCreateView makes a new timer if the view is rebuilt.
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes r from the handler of the latest tick, if any tick happened.
        if (handler != null) {
            handler.removeCallbacks(r);
        }
        if (timer != null)
            timer.cancel();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling a Timer again has no effect, so the repeated cancels in these three callbacks
        // are harmless.
        if (timer != null)
            timer.cancel();
    }
}//FragmentWebinar class
