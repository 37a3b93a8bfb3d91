/*
 * Shows the detail page of one text lesson from the singleton's lesson list, with a buy button, a
 * favourite toggle and a lock message. onCreateView binds the views and starts a one-second Timer
 * that posts UpdateUI to the main thread until the lesson is unlocked. onResume syncs the
 * favourite icon and logs a lesson view. setMenuVisibility runs when the page is shown: it marks
 * an unlocked lesson as completed, sets up the buy button again on the kept root view and
 * refreshes the lock state. The timer is cancelled on unlock and in each teardown callback.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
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
import com.bralezo.ecommerce.affiliates.model.Lesson;
import com.bralezo.ecommerce.affiliates.model.UserData;

import java.util.Timer;
import java.util.TimerTask;

public class TextDetails extends Fragment{



    private static final String LESSON_INDEX = "lessonIndex";
    /**
     * -1 means the index is not yet parsed; setMenuVisibility parses it itself when it runs before
     * onCreate.
     */
    private int lessonIndex = -1;

    private ImageView action_btn = null;
    private ImageView btnFav;
    private LinearLayout fav_container = null;
    private LinearLayout action_container = null;

    private TextView description;
    private TextView locked_text;

    Timer timer;
    public TextDetails() {
    }

    /**
     * The index travels as a decimal string and is parsed back in onCreate or setMenuVisibility.
     */
    public static TextDetails newInstance(int lessonIndex) {
        TextDetails fragment = new TextDetails();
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


    /**
     * Kept so that setMenuVisibility can set up the buy button again after the view exists; it is
     * null before the first onCreateView.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_text_details, container, false);

        rootView = view;
        final Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);

        getActivity().findViewById(R.id.toolbar2).setVisibility(View.VISIBLE);

        ImageView image = view.findViewById(R.id.LessonDetailsImage);

        Picasso.with(getContext()).load(lesson.getPosterUrl()).placeholder(R.drawable.placeholder_video).into(image);


        TextView lessonNumber = view.findViewById(R.id.LessonDetailsNumber);
        lessonNumber.setText(lesson.getNumber());

        TextView title = view.findViewById(R.id.LessonDetailsTitle);
        title.setText(lesson.getTitle());

        description = view.findViewById(R.id.LessonDetailsDescription);
        description.setText(Html.fromHtml(lesson.getDescription()));

        action_btn = view.findViewById(R.id.action_btn);
        action_container = view.findViewById(R.id.action_container);
        locked_text = view.findViewById(R.id.locked_text);
        fav_container = view.findViewById(R.id.fav_container);
        btnFav = view.findViewById(R.id.button_fav);
        // The buy button is set up here and again in setMenuVisibility each time the page is shown
        // while the lesson is unlocked.
        Utils.SetUpBuyButtonLesson(getActivity(),view,lesson);
        btnFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The new state is the opposite of the stored one, so each tap flips the
                // favourite, and the icon follows the value just saved.
                boolean enabled = UserData.Instance().isFavorite(lesson.getId()) == false;
                UserData.Instance().SaveFavoriteLessonPref(lesson.getId(), enabled);

                if(enabled) {
                    btnFav.setImageResource(R.drawable.button_fav_on);
                }
                else{
                    btnFav.setImageResource(R.drawable.button_fav_off);
                }
            }
        });

        UpdateUI();
        // Fires at once and then every 1000 ms on the timer thread; posting to the main looper
        // keeps all view updates on the UI thread.
        timer = new Timer("lessonDetailsUI");
        timer.schedule(new TimerTask()
                       {
                           @Override
                           public void run()
                           {
                               Handler handler = new Handler( Looper.getMainLooper() );
                               handler.post(new Runnable() {

                                   @Override
                                   public void run() {
                                       UpdateUI();
                                   }
                               });
                           }
                       },0,1000);

        return view;
    }

    /**
     * The timer is cancelled at each teardown step. A Timer ignores repeated cancels, and isAdded
     * in UpdateUI stops a tick that was already posted.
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

    /**
     * Re-reads the favourite flag each time the page resumes, so a change made elsewhere shows
     * here, then logs a view for the lesson id.
     */
    @Override
    public void onResume() {
        super.onResume();
        Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);
        if(UserData.Instance().isFavorite(lesson.getId())){
            btnFav.setImageResource(R.drawable.button_fav_on);
        }
        else{
            btnFav.setImageResource(R.drawable.button_fav_off);
        }

        Analytics.LessonView(UserData.Instance().GetLessons().get(lessonIndex).getId());
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // setMenuVisibility can run before onCreate, so the index is parsed here too while it is
        // still -1.
        if(lessonIndex == -1 && getArguments() != null) {
            String strIndex = getArguments().getString(LESSON_INDEX);
            lessonIndex = Integer.parseInt(strIndex);
        }

        // Nothing happens while the page is hidden or while there is no index.
        if(menuVisible == true && lessonIndex != -1){
            if(UserData.Instance().IsLessonLocked(lessonIndex, UserData.UIMode.ALL) == false) {
                Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);

                // Showing an unlocked lesson counts as completing it. SaveLessonCompleted receives
                // true, and only when the lesson was not already completed.
                boolean completed = UserData.Instance().LessonCompleted(lesson.getId());
                if (completed == false) {
                    UserData.Instance().SaveLessonCompleted(lesson.getId(), completed == false);
                }

                // rootView is null until onCreateView, which then sets up the button itself.
                if(rootView != null) {
                    Utils.SetUpBuyButtonLesson(getActivity(), rootView, lesson);
                }
            }
            // Runs for locked lessons too, so the lock text is refreshed at once.
            UpdateUI();
        }
    }

    private void UpdateUI(){
        // Does nothing before the views are bound or after the fragment is detached.
        if(action_container != null && isAdded()) {

            Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);
            if(UserData.Instance().IsLessonLocked(lessonIndex, UserData.UIMode.ALL)){
                action_btn.setImageResource(R.drawable.icon_blocked);
                // A locked lesson hides the favourite toggle and shows the lock icon and text.
                fav_container.setVisibility(View.GONE);
                locked_text.setVisibility(View.VISIBLE);

                final String lockedBy = UserData.Instance().GetLockedReason(lessonIndex, UserData.UIMode.ALL);
                if(lockedBy.equals("profile")){
                    locked_text.setText(R.string.lesson_locked_profile);
                }
                else if(lockedBy.equals("date")){

                    String content = String.format(getString(R.string.lesson_locked_date), lesson.getLockedDate());
                    locked_text.setText(content);

                }
                else if(lockedBy.equals("lesson")){

                    // When the lesson is not locked by another lesson, locked_text keeps its
                    // previous text.
                    if(UserData.Instance().IsLessonLockedByOtherLesson(lessonIndex, UserData.UIMode.ALL)){

                        String content = "";
                        long remainMillis = UserData.Instance().GetRemainingLockTimeMillis(lessonIndex, UserData.UIMode.ALL);
                        if(remainMillis > 0) {
                            // Example: 59,000 ms gives seconds 59, minutes 0 and hours 0, shown as
                            // 00:00:59; hours are not capped at 24.
                            int seconds = (int) (remainMillis / 1000) % 60;
                            int minutes = (int) ((remainMillis / (1000 * 60)) % 60);
                            int hours = (int) (remainMillis / (1000 * 60 * 60));

                            String timerContent = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                            content = String.format(getString(R.string.lesson_locked_timer), timerContent);
                        }
                        else{

                            // With no time left, the message names the lesson that still blocks
                            // this one.
                            String lockedLessonNumber = UserData.Instance().GetLessonLockedNumberByLessonIndex(lessonIndex, UserData.UIMode.ALL);
                            content = String.format(getString(R.string.lesson_locked_reason), lockedLessonNumber);
                        }

                        locked_text.setText(content);
                    }
                }
            }
            else{
                // An unlocked lesson shows the favourite toggle and description, hides the lock
                // icon and text, and stops the timer because its state no longer changes.
                fav_container.setVisibility(View.VISIBLE);
                locked_text.setVisibility(View.GONE);
                action_btn.setVisibility(View.GONE);
                description.setVisibility(View.VISIBLE);

                if(timer != null) {
                    timer.cancel();
                }
            }

            action_container.setVisibility(View.VISIBLE);
        }
    }

}
