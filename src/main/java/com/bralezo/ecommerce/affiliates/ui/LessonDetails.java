/*
 * Shows one lesson from the shared UserData lesson list and lets the user open it or learn why it
 * is locked. onCreate parses the lesson index from the fragment arguments. onCreateView fills the
 * poster and texts, then wires two handlers: the action overlay either explains a lock or marks
 * the lesson completed and opens its video or slides, and the favourite button flips the stored
 * favourite flag. UpdateUI switches the overlay between its locked and unlocked looks, and a
 * one-second Timer reposts it to the main thread so a countdown stays current. Each lifecycle end
 * cancels that timer.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.bralezo.ecommerce.affiliates.Analytics;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.VideoPlayer;
import com.bralezo.ecommerce.affiliates.attachmentviewer.model.MediaAttachment;
import com.bralezo.ecommerce.affiliates.attachmentviewer.ui.AttachmentActivity;
import com.bralezo.ecommerce.affiliates.model.Lesson;
import com.bralezo.ecommerce.affiliates.model.UserData;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LessonDetails extends Fragment {

    /**
     * Stays -1 until onCreate parses the argument; onCreateView, onResume and UpdateUI all use it
     * as a list index, so the fragment must be built through newInstance.
     */
    private int lessonIndex = -1;
    private static final String LESSON_INDEX = "lessonIndex";
    private ImageView action_btn = null;
    private ImageView btnFav;
    private LinearLayout fav_container = null;
    private LinearLayout action_container = null;
    private TextView locked_text;
    private Handler handler = null;
    private Runnable r = null;
    private VideoPlayer videoPlayer;

    /**
     * The index travels as a decimal string, for example 7 becomes "7", and onCreate parses it
     * back to 7.
     */
    public static LessonDetails newInstance(int lessonIndex) {
        LessonDetails fragment = new LessonDetails();
        Bundle args = new Bundle();
        args.putString(LESSON_INDEX, lessonIndex + "");
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String strIndex = getArguments().getString(LESSON_INDEX);
            lessonIndex = Integer.parseInt(strIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_lesson_details, container, false);

        // The same index is also passed to UserData lock queries with UIMode.ALL, so both must
        // refer to the same lesson order.
        final Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);
        // The host activity's layout must contain toolbar2, because this line reads that view
        // straight from the activity.
        getActivity().findViewById(R.id.toolbar2).setVisibility(View.VISIBLE);
        ImageView image = view.findViewById(R.id.LessonDetailsImage);
        Picasso.with(getContext())
                .load(lesson.getPosterUrl())
                .placeholder(R.drawable.placeholder_video)
                .into(image);

        TextView lessonNumber = view.findViewById(R.id.LessonDetailsNumber);
        lessonNumber.setText(lesson.getNumber());

        TextView title = view.findViewById(R.id.LessonDetailsTitle);
        title.setText(lesson.getTitle());

        TextView description = view.findViewById(R.id.LessonDetailsDescription);
        description.setText(lesson.getDescription());

        action_btn = view.findViewById(R.id.action_btn);
        action_container = view.findViewById(R.id.action_container);
        locked_text = view.findViewById(R.id.locked_text);
        videoPlayer = view.findViewById(R.id.tarkin_player);
        View img = view.findViewById(R.id.LessonDetailsImage);
        // The player gets the poster view and the child fragment manager here, before any click
        // can reach ShowVideo.
        videoPlayer.SetBounds(img);

        videoPlayer.SetFragmentManager(getChildFragmentManager());

        final String videoId = lesson.getId();

        // It is called again in the click handler after the lesson is marked completed and dated,
        // so the button reflects the updated state.
        Utils.SetUpBuyButtonLesson(getActivity(), view, lesson);

        action_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock is checked anew on each click rather than read from the icon UpdateUI
                // last set, which may be up to a second old.
                if (UserData.Instance().IsLessonLocked(lessonIndex, UserData.UIMode.ALL)) {
                    // This reason comes from the lesson itself, while UpdateUI asks
                    // UserData.GetLockedReason for the label text.
                    String reason = lesson.getLockedReason();
                    // A "profile" lock opens the profile screen instead of a dialog.
                    if (reason.equals("profile")) {
                        Utils.OpenFragmentWithTag(getActivity().getSupportFragmentManager(), new FragmentProfile(), "PROFILE");
                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(R.string.lesson_locked);
                        String message = "";
                        if (reason.equals("date")) {
                            message = String.format(getString(R.string.lesson_locked_date), lesson.getLockedDate());
                        } else {
                            // Any reason other than "date" formats the value of
                            // GetLessonLockedNumberByLessonIndex into the locked-reason string.
                            message = String.format(getString(R.string.lesson_locked_reason), UserData.Instance().GetLessonLockedNumberByLessonIndex(lessonIndex, UserData.UIMode.ALL));
                        }

                        // The Ok handler is empty; pressing an AlertDialog button already
                        // dismisses it.
                        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        // This runs after the message is chosen. Any remaining time above 0, as on
                        // the screen's label, replaces that message with the timer text.
                        if (UserData.Instance().GetRemainingLockTimeMillis(lessonIndex, UserData.UIMode.ALL) > 0)
                            message = getString(R.string.lesson_locked_timer_dialog);
                        dialog.setMessage(message);
                        dialog.show();
                    }
                } else {
                    // Hiding the overlay uncovers the player; a later UpdateUI call, such as from
                    // setMenuVisibility, makes it visible again.
                    action_container.setVisibility(View.GONE);
                    Analytics.PlayVideo(videoId);

                    boolean completed = UserData.Instance().LessonCompleted(lesson.getId());
                    // Completion is written only the first time; at this point !completed is
                    // always true, so the saved value is true.
                    if (!completed) UserData.Instance().SaveLessonCompleted(lesson.getId(), !completed);
                    // The lesson date is saved on every play, not only the first.
                    UserData.Instance().SaveLessonDate(videoId);

                    Utils.SetUpBuyButtonLesson(getActivity(), view, lesson);

                    // Categories other than "video", "videoButton" and "slideshow" open nothing, and
                    // the overlay stays hidden.
                    switch (lesson.getCategory()) {
                        case "video":
                        case "videoButton":
                            videoPlayer.ShowVideo(videoId);
                            break;
                        case "slideshow":
                            ArrayList<MediaAttachment> list = lesson.getSlides();
                            AttachmentActivity.startActivity(getContext(), list);
                            break;
                    }
                    }
            }
        });

        fav_container = view.findViewById(R.id.fav_container);
        btnFav = view.findViewById(R.id.button_fav);
        // The new state is taken from the stored flag, not from the icon, so a stale icon cannot
        // invert the toggle.
        btnFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean fav = false;
                if (!UserData.Instance().isFavorite(lesson.getId())) {
                    fav = true;
                }
                UserData.Instance().SaveFavoriteLessonPref(lesson.getId(), fav);
                if (fav)
                    btnFav.setImageResource(R.drawable.button_fav_on);
                else
                    btnFav.setImageResource(R.drawable.button_fav_off);
            }
        });
        // The first run is synchronous, so the view shows the right state before the first timer
        // tick.
        UpdateUI();

        // Ticks start at once and repeat every 1000 ms on the Timer's own thread. Each tick posts
        // UpdateUI to the main looper, because views may only be changed there.
        timer = new Timer("lessonDetailsUI");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UpdateUI();
                    }
                });
            }
        }, 0, 1000);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view's timer stops with it; a new view makes a new one.
        if(timer != null) timer.cancel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling again is harmless, because Timer.cancel has no effect on a timer already
        // cancelled.
        if(timer != null) timer.cancel();
    }

    /**
     * The favourite icon is refreshed on each resume, so a change made elsewhere shows here. A
     * lesson view is logged on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);
        if (UserData.Instance().isFavorite(lesson.getId()))
            btnFav.setImageResource(R.drawable.button_fav_on);
        else
            btnFav.setImageResource(R.drawable.button_fav_off);

        Analytics.LessonView(UserData.Instance().GetLessons().get(lessonIndex).getId());
    }

    /**
     * Null until the first onCreateView, which is why every cancel checks it first.
     */
    Timer timer;

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(timer != null) timer.cancel();
        if(handler != null) handler.removeCallbacks(r);
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        if(visible)
        {
            UpdateUI();
        }
    }

    private void UpdateUI(){
        // Ticks can arrive before the view exists or after the fragment is detached; both cases
        // are skipped here.
        if(action_container != null && isAdded())
        {
            Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);
            if (UserData.Instance().IsLessonLocked(lessonIndex, UserData.UIMode.ALL)) {
                action_btn.setImageResource(R.drawable.icon_blocked);
                fav_container.setVisibility(View.GONE);
                locked_text.setVisibility(View.VISIBLE);
                String reason = UserData.Instance().GetLockedReason(lessonIndex, UserData.UIMode.ALL);

                if (reason.equals("profile")) {
                    locked_text.setText(R.string.lesson_locked_profile);
                } else if (reason.equals("date")) {
                    String message = String.format(getString(R.string.lesson_locked_date), lesson.getLockedDate());
                    locked_text.setText(message);
                } else if (reason.equals("lesson")) {
                     // Example: 3,723,000 ms shows as 01:02:03. Hours do not wrap, so 25 h shows as
                     // 25:00:00.
                     if(UserData.Instance().IsLessonLockedByOtherLesson(lessonIndex, UserData.UIMode.ALL)) {
                         // A remaining time of 0 or less falls back to the lesson-number message.
                         // If the lesson is not locked by another lesson, the label keeps its
                         // previous text.
                         long remainingMillis = UserData.Instance().GetRemainingLockTimeMillis(lessonIndex, UserData.UIMode.ALL);
                         String lockedMessage = "";
                         if (remainingMillis > 0) {
                             int seconds = (int) (remainingMillis / 1000) % 60;
                             int minutes = (int) ((remainingMillis / (1000 * 60)) % 60);
                             int hours = (int) (remainingMillis / (1000 * 60 * 60));
                             lockedMessage = String.format(getString(R.string.lesson_locked_timer), String.format("%02d:%02d:%02d", hours, minutes, seconds));
                         } else {
                             lockedMessage = String.format(getString(R.string.lesson_locked_reason), UserData.Instance().GetLessonLockedNumberByLessonIndex(lessonIndex, UserData.UIMode.ALL));
                         }
                        locked_text.setText(lockedMessage);
                    }
                }
            } else {
                fav_container.setVisibility(View.VISIBLE);
                locked_text.setVisibility(View.GONE);
                // Other categories leave the button icon as it was.
                switch (lesson.getCategory()) {
                    case "video":
                    case "videoButton":
                        action_btn.setImageResource(R.drawable.icon_play);
                        break;
                    case "slideshow":
                        action_btn.setImageResource(R.drawable.icon_slideshow);
                        break;
                }
                // Once the lesson shows as unlocked, the ticks stop. A cancelled Timer cannot be
                // rescheduled, so later refreshes come only from setMenuVisibility or a new view.
                if(timer != null) timer.cancel();
            }
            // This runs in both states, undoing the GONE set when a lesson was played.
            action_container.setVisibility(View.VISIBLE);
        }
    }
}
