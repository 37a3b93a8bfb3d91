/*
 * Shows the detail page of one test lesson, chosen by its position in the singleton's lesson list,
 * and either starts the test or explains why it is locked. newInstance packs the index into the
 * arguments, onCreate reads it back, and onCreateView binds the views, wires the start button and
 * runs UpdateUI once. A one-second Timer then re-runs UpdateUI on the main thread so that a lock
 * countdown ticks down. UpdateUI cancels the timer once the lesson is unlocked, and the destroy
 * and detach callbacks cancel it too. setMenuVisibility refreshes the lock state whenever the page
 * is shown.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.model.Lesson;
import com.bralezo.ecommerce.affiliates.model.UserData;

import java.util.Timer;
import java.util.TimerTask;

public class TestDetails extends Fragment{
    private static final String LESSON_INDEX = "lessonIndex";
    /**
     * Stays -1 until onCreate parses the argument; every lesson lookup indexes UserData's lesson
     * list with it.
     */
    private int lessonIndex = -1;

    private ImageView action_btn = null;
    private LinearLayout action_container = null;
    private boolean visible = false;

    private TextView description;
    private TextView locked_text;
    private TextView percent = null;
    private TextView timerUI = null;

    private View startTestButton;

    private Context context = null;

    /**
     * Created anew by each onCreateView. A Timer ignores a cancel after the first, so the several
     * cancel calls below do not conflict.
     */
    Timer timer;

    private Handler handler = null;
    private Runnable updateRunnable = null;
    public TestDetails() {
    }

    /**
     * Stores the index as a decimal string, which onCreate turns back into an int with
     * Integer.parseInt.
     */
    public static TestDetails newInstance(int lessonIndex) {
        TestDetails fragment = new TestDetails();
        Bundle args = new Bundle();
        args.putString(LESSON_INDEX,""+lessonIndex);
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
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_test_lesson, container, false);

        // Read once for the click handler; UpdateUI fetches the lesson again on every tick.
        final Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);

        // The toolbar belongs to the host activity, so it is looked up there and not in the
        // inflated layout; the tutorial screen hides it again.
        getActivity().findViewById(R.id.toolbar2).setVisibility(View.VISIBLE);

        ImageView image = view.findViewById(R.id.LessonDetailsImage);
        Picasso.with(getContext()).load(lesson.getPosterUrl()).placeholder(R.drawable.placeholder_video).into(image);

        TextView lessonNumber = view.findViewById(R.id.LessonDetailsNumber);
        lessonNumber.setText(lesson.getNumber());
        lessonNumber.setVisibility(View.GONE);

        TextView title = view.findViewById(R.id.LessonDetailsTitle);
        title.setText(lesson.getTitle());

        description = view.findViewById(R.id.LessonDetailsDescription);
        // The description is stored as HTML markup and is rendered as styled text.
        description.setText(Html.fromHtml(lesson.getDescription()));

        action_btn = view.findViewById(R.id.action_btn);
        action_container = view.findViewById(R.id.action_container);
        locked_text = view.findViewById(R.id.locked_text);

        startTestButton = view.findViewById(R.id.start_test);
        startTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The lock is checked at click time rather than taken from the last UpdateUI, so a
                // lock that expired since the last tick lets the test start.
                if(UserData.Instance().IsLessonLocked(lessonIndex, UserData.UIMode.ALL)){

                    String lockedBy = lesson.getLockedReason();

                    // A profile lock sends the user to the profile screen instead of showing a
                    // dialog.
                    if(lockedBy.equals("profile")){
                        Utils.OpenFragmentWithTag(getActivity().getSupportFragmentManager(), new FragmentProfile(), "PROFILE");
                    }
                    else{
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(R.string.lesson_locked);

                        String content = "";

                        if(lockedBy.equals("date")){
                            content = String.format(getString(R.string.lesson_locked_date), lesson.getLockedDate());
                        }
                        else{

                            // Any reason other than profile or date is treated as a lock by an
                            // earlier lesson, and that lesson's number fills the message.
                            String lockedLessonNumber = UserData.Instance().GetLessonLockedNumberByLessonIndex(lessonIndex, UserData.UIMode.ALL);

                            content = String.format(getString(R.string.lesson_locked_reason), lockedLessonNumber);
                        }
                        // The button only dismisses the dialog.
                        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });

                        // While a countdown is still running, its message replaces the date or
                        // lesson text chosen above.
                        if(UserData.Instance().GetRemainingLockTimeMillis(lessonIndex, UserData.UIMode.ALL) > 0){
                            content = getString(R.string.lesson_locked_timer_dialog);
                        }

                        dialog.setMessage(content);
                        dialog.show();
                    }
                }
                else {
                    // The lesson's date is saved before the test activity launches. The activity
                    // receives the list index as an int extra, not the lesson id.
                    UserData.Instance().SaveLessonDate(lesson.getId());
                    Intent intent = new Intent(getContext(), TestActivity.class);
                    intent.putExtra("lessonIndex", lessonIndex);
                    getContext().startActivity(intent);
                }
            }
        });

        UpdateUI();

        // Fires at once and then every 1000 ms on the timer's own thread. Each tick therefore
        // posts UpdateUI to the main looper, because views may only be touched from the UI thread.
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
        }, 0,1000);

        return view;
    }



    /**
     * Each teardown step cancels the timer so that no further tick posts UpdateUI. The isAdded
     * check in UpdateUI stops a tick that was already queued.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(timer != null){
            timer.cancel();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(timer != null){
            timer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(timer != null){
            timer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs when the page is shown or hidden. Showing it refreshes the lock state at once instead
     * of waiting up to a second for the next tick.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        visible = menuVisible;
        if(menuVisible == true){
            UpdateUI();
        }
    }

    private void UpdateUI(){
        // action_container is set only in onCreateView, and isAdded is false once the fragment is
        // detached. A call that comes before the view exists or after teardown therefore does
        // nothing.
        if(action_container != null && isAdded()) {


            Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);

            if(UserData.Instance().IsLessonLocked(lessonIndex, UserData.UIMode.ALL)){

                action_btn.setImageResource(R.drawable.icon_blocked);
                locked_text.setVisibility(View.VISIBLE);

                // The on-screen text uses UserData's lock reason, while the click handler reads
                // the reason stored on the lesson itself.
                final String lockedBy = UserData.Instance().GetLockedReason(lessonIndex, UserData.UIMode.ALL);
                if(lockedBy.equals("profile")){
                    locked_text.setText(R.string.lesson_locked_profile);
                }
                else if(lockedBy.equals("date")){

                    String content = String.format(getString(R.string.lesson_locked_date), lesson.getLockedDate());
                    locked_text.setText(content);

                }
                else if(lockedBy.equals("lesson")){

                    // If the lesson is not locked by another lesson, locked_text keeps whatever it
                    // showed before.
                    if(UserData.Instance().IsLessonLockedByOtherLesson(lessonIndex, UserData.UIMode.ALL)){

                        String content = "";
                        long remainMillis = UserData.Instance().GetRemainingLockTimeMillis(lessonIndex, UserData.UIMode.ALL);
                        if(remainMillis > 0) {
                            // Example: 3,725,000 ms is 3725 s, which gives seconds 5, minutes 62 %
                            // 60 = 2 and hours 1, shown as 01:02:05. Hours do not wrap, so
                            // 90,000,000 ms shows 25:00:00.
                            int seconds = (int) (remainMillis / 1000) % 60;
                            int minutes = (int) ((remainMillis / (1000 * 60)) % 60);
                            int hours = (int) (remainMillis / (1000 * 60 * 60));

                            String timerContent = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                            content = String.format(getString(R.string.lesson_locked_timer), timerContent);
                        }
                        else{

                            // Once the countdown reaches zero, the text falls back to naming the
                            // lesson that still has to be done.
                            String lockedLessonNumber = UserData.Instance().GetLessonLockedNumberByLessonIndex(lessonIndex, UserData.UIMode.ALL);
                            content = String.format(getString(R.string.lesson_locked_reason), lockedLessonNumber);
                        }

                        locked_text.setText(content);
                    }
                }
            }
            else{
                locked_text.setVisibility(View.GONE);
                // An unlocked lesson hides the lock icon and text and stops the timer, since its
                // state no longer changes on this page.
                action_btn.setVisibility(View.GONE);

                if(timer != null) {
                    timer.cancel();
                }
            }

            action_container.setVisibility(View.VISIBLE);
        }
    }

}
