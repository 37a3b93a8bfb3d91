/*
 * Shows the lessons for one UI mode as a RecyclerView list of header, lesson, test and webinar
 * rows. The rows are read from the UserData singleton on every call, not from a list the adapter
 * holds. getItemViewType turns a lesson's category into an integer id, and onCreateViewHolder
 * turns it back into a category to pick the layout and holder class, so both depend on the same
 * UserData mapping. Binding sets the lock, watched, favourite and new-badge state. Each holder
 * keeps its adapter position so a tap can be mapped back to a lesson index that opens
 * FragmentLessonsViewer, and webinar rows can also register for a date through WebinarApi.
 */
package com.bralezo.ecommerce.affiliates.ui.Adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.bralezo.ecommerce.affiliates.Analytics;
import com.bralezo.ecommerce.affiliates.Log;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.TutorialManager;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.backend.WebinarApi;
import com.bralezo.ecommerce.affiliates.model.Lesson;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.ui.FragmentLessonsViewer;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LessonsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * UI mode passed to UserData to select which lesson list is shown; the inner holders also pass
     * it to FragmentLessonsViewer when a row is opened.
     */
    int uiMode;
    private LayoutInflater inflater = null;

    public LessonsListAdapter(Context context, int uiMode) {
        // The row click handlers later cast this context to AppCompatActivity, so the adapter must
        // be built with such an activity or those casts throw ClassCastException.
        this.context = context;
        this.uiMode = uiMode;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getItemViewType(int position) {
        // The list is fetched again from UserData, so position must lie within its current size;
        // getItemCount reads the same per-mode list.
        Lesson currentItem = UserData.Instance().GetLessonsByUIMode(uiMode).get(position);
        String category = currentItem.getCategory();
        // The category string becomes an integer view type here, and onCreateViewHolder reverses
        // it with GetCategoryFromId.
        return UserData.Instance().GetIdFromCategory(category);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder builtHolder = null;

        String category = UserData.Instance().GetCategoryFromId(viewType);
        // The four plain lesson categories share the row_lesson layout, while test uses its own
        // layout with the same holder class; an unknown category only logs an error and leaves the
        // returned holder null.
        switch (category) {
            case "header":
                builtHolder = new LessonsListAdapter.HeaderViewHolder(inflater.inflate(R.layout.listview_header, null));
                break;
            case "video":
            case "slideshow":
            case "text":
            case "videoButton":
                builtHolder = new LessonsListAdapter.RowLessonHolder(inflater.inflate(R.layout.listview_row_lesson, null), context);
                break;
            case "test":
                builtHolder = new LessonsListAdapter.RowLessonHolder(inflater.inflate(R.layout.listview_row_test, null), context);
                break;
            case "webinar":
                builtHolder = new LessonsListAdapter.RowWebinarHolder(inflater.inflate(R.layout.listview_row_webinar, null), context);
                break;
            default:
                Log.Error("Invalid Category");
                break;
        }

        return builtHolder;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Lesson lesson = UserData.Instance().GetLessonsByUIMode(uiMode).get(position);

        // The category comes from the holder's view type rather than from the lesson, so each cast
        // below matches the holder class onCreateViewHolder chose for that type.
        String category = UserData.Instance().GetCategoryFromId(holder.getItemViewType());
        switch (category) {
            case "header":
                LessonsListAdapter.HeaderViewHolder header = (LessonsListAdapter.HeaderViewHolder) holder;
                TextView text = header.itemView.findViewById(R.id.headerMessage);

                // The header row has no lesson data of its own; its text comes from the
                // "headerMessage" option in the OPTIONS config.
                text.setText(UserData.Instance().GetConfigOptionString("OPTIONS", "headerMessage"));
                break;

            case "videoButton":
                RowLessonHolder videolesson = (RowLessonHolder) holder;
                ImageView video_action_btn = videolesson.itemView.findViewById(R.id.action_btn);
                // Video-like rows always show an icon: blocked when the lesson at this position is
                // locked in the current mode, play otherwise.
                if (UserData.Instance().IsLessonLocked(position, uiMode)) {
                    video_action_btn.setImageResource(R.drawable.icon_blocked);
                }
                else {
                    video_action_btn.setImageResource(R.drawable.icon_play);
                }
                SetupRowLesson(holder, lesson, position);
                break;

            case "video":
                RowLessonHolder vtl = (RowLessonHolder) holder;
                ImageView video_action_btn_old = vtl.itemView.findViewById(R.id.action_btn);
                // Same lock-icon rule as the videoButton case.
                if (UserData.Instance().IsLessonLocked(position, uiMode)) {
                    video_action_btn_old.setImageResource(R.drawable.icon_blocked);
                }
                else {
                    video_action_btn_old.setImageResource(R.drawable.icon_play);
                }
                SetupRowLesson(holder, lesson, position);
                break;

            case "slideshow":
                RowLessonHolder rtl = (RowLessonHolder) holder;
                ImageView slide_action_btn = rtl.itemView.findViewById(R.id.action_btn);
                // Same lock-icon rule as the videoButton case.
                if (UserData.Instance().IsLessonLocked(position, uiMode)) {
                    slide_action_btn.setImageResource(R.drawable.icon_blocked);
                }
                else {
                    slide_action_btn.setImageResource(R.drawable.icon_play);
                }
                SetupRowLesson(holder, lesson, position);
                break;

            case "text":
                RowLessonHolder textlesson = (RowLessonHolder) holder;
                ImageView text_action_btn = textlesson.itemView.findViewById(R.id.action_btn);
                // Rows are recycled, so the icon is made visible again before the check; text rows
                // show only the blocked icon and hide it entirely when unlocked.
                text_action_btn.setVisibility(View.VISIBLE);
                if (UserData.Instance().IsLessonLocked(position, uiMode)) {
                    text_action_btn.setImageResource(R.drawable.icon_blocked);
                }
                else {
                    text_action_btn.setVisibility(View.GONE);
                }
                SetupRowLesson(holder, lesson, position);
                break;

            case "test":
                RowLessonHolder testlesson = (RowLessonHolder) holder;
                ImageView test_action_btn = testlesson.itemView.findViewById(R.id.action_btn);
                // Same rule as text rows: visible with the blocked icon when locked, gone
                // otherwise.
                test_action_btn.setVisibility(View.VISIBLE);
                if (UserData.Instance().IsLessonLocked(position, uiMode)) {
                    test_action_btn.setImageResource(R.drawable.icon_blocked);
                }
                else {
                    test_action_btn.setVisibility(View.GONE);
                }
                SetupRowLesson(holder, lesson, position);
                break;

            case "webinar":
                RowWebinarHolder webinarlesson = (RowWebinarHolder) holder;
                View locked = webinarlesson.itemView.findViewById(R.id.row_webinar_locked);
                Button date = webinarlesson.itemView.findViewById(R.id.row_webinar_button_date);

                String reason = UserData.Instance().GetLockedReason(position, UserData.UIMode.ALL); //for webinars user profile is not needed
                // A lesson locked only for the "profile" reason is shown as unlocked; for example,
                // with reason "profile" the lock overlay is hidden and the date button depends on
                // the profile check, while any other lock reason hides the date button.
                if (UserData.Instance().IsLessonLocked(position, UserData.UIMode.ALL) && !reason.equals("profile")) {
                    locked.setVisibility(View.VISIBLE);
                    date.setVisibility(View.GONE);
                }
                else {
                    locked.setVisibility(View.GONE);
                    // Even with no lock shown, picking a webinar date requires a completed
                    // profile.
                    if (UserData.Instance().getProfile().Completed()) {
                        date.setVisibility(View.VISIBLE);
                    }
                    else {
                        date.setVisibility(View.GONE);
                    }
                }
                SetupRowWebinar(holder, lesson, position);
                break;

            default:
                break;
        }
    }
    @Override
    public final int getItemCount() {

        // Counts the same per-mode list that getItemViewType and onBindViewHolder index into, so
        // all three must see the same UserData state.
        return UserData.Instance().GetLessonsByUIMode(uiMode).size();
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View v) {
            super(v);
        }
    }

    static ImageView headerImg;
    static int maxImages = 18;
    static int imageId = 1;
    final Handler handlerHeader = new Handler();
    static Runnable r = null;

    private void SetupRowLesson(RecyclerView.ViewHolder holder, Lesson lesson, int position) {
        RowLessonHolder rtl = (RowLessonHolder) holder;
        // The adapter position is stored so onClick can map it to a lesson index when the row is
        // tapped.
        rtl.position = position;

        TextView text = rtl.itemView.findViewById(R.id.title);
        text.setText(lesson.getTitle());
        text = rtl.itemView.findViewById(R.id.LessonDetailsNumber);
        text.setText(lesson.getNumber());

        ImageView thumb = rtl.itemView.findViewById(R.id.thumbnail);
        // Picasso shows the placeholder until the thumbnail finishes loading into this recycled
        // ImageView.
        Picasso.with(context).load(lesson.getThumbUrl()).placeholder(R.drawable.placeholder_video_thumbnail).into(thumb);

        ImageView watched = rtl.itemView.findViewById(R.id.lesson_watched);
        // Watched and favourite icons are set in both branches, so a reused row never keeps the
        // state of the lesson it showed before.
        if (UserData.Instance().LessonCompleted(lesson.getId())) {
            watched.setImageResource(R.mipmap.watched_on);
        }
        else {
            watched.setImageResource(R.mipmap.watched_off);
        }

        ImageView fav = rtl.itemView.findViewById(R.id.lesson_fav);
        if (UserData.Instance().isFavorite(lesson.getId())) {
            fav.setImageResource(R.mipmap.fav_on);
        }
        else {
            fav.setImageResource(R.mipmap.fav_off);
        }

        rtl.itemView.findViewById(R.id.row_new).setVisibility(View.GONE);
        // This lock check goes by lesson id, while the icon checks in onBindViewHolder go by
        // position and UI mode.
        if (!UserData.Instance().IsLessonLocked(lesson.getId())) {
            // Only unlocked lessons can show the "new" badge; it is hidden first for reused rows.
            if (UserData.Instance().GetVideoDateTime(lesson.getId()) == -1) { //handle new video
                rtl.itemView.findViewById(R.id.row_new).setVisibility(View.VISIBLE);
            }
        }
    }

    private void SetupRowWebinar(RecyclerView.ViewHolder holder, Lesson lesson, int position) {
        RowWebinarHolder rwh = (RowWebinarHolder) holder;
        // Position and webinar id are stored on the holder for its access and date click handlers.
        rwh.position = position;

        String webinarId = lesson.getId();
        rwh.webinarId = webinarId;
        Button date = rwh.itemView.findViewById(R.id.row_webinar_button_date);

        long webinarTimestamp = UserData.Instance().GetWebinarTimestamp(webinarId);
        // A timestamp of 0 leaves the date button's text as it is.
        if (webinarTimestamp != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(webinarTimestamp);
            // Uses the default locale. hh is the hour 1–12, so a 12:30 pm webinar reads like
            // "Monday 05 Mar 12:30 PM".
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMM hh:mm a");
            String dateStr = sdf.format(calendar.getTime());

            date.setText(dateStr);
        }

        TextView title = rwh.itemView.findViewById(R.id.row_webinar_title);
        title.setText(lesson.getTitle());
    }

    /**
     * The whole row is clickable; position is set by SetupRowLesson on each bind.
     */
    private class RowLessonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Context context = null;
        public int position = 0;
        public RowLessonHolder(View v, Context context) {
            super(v);
            this.context = context;

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Maps the stored adapter position to a lesson index with the second argument true,
            // and that index goes to FragmentLessonsViewer along with the adapter's mode.
            int index = UserData.Instance().GetLessonIndexByUIPosition(position, true);

            FragmentManager fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager();
            // The viewer replaces the container content and is added to the back stack, so Back
            // returns to the list.
            fragmentManager.beginTransaction()
                    .replace(R.id.container,FragmentLessonsViewer.newInstance(index, uiMode),"LESSONS_VIEWER")
                    .addToBackStack(null)
                    .commit();
            // Runs the transaction at once so the viewer is attached before the tutorial and
            // interstitial are opened on the same activity.
            fragmentManager.executePendingTransactions();

            // The tutorial opens on every tap until UserData records this tutorial key as
            // completed.
            if (!UserData.Instance().TutorialCompleted("2130968652")) {
                TutorialManager.Open(fragmentManager, R.layout.lesson_tutorial);
            }

            Utils.ShowInterstitial((AppCompatActivity)context, false);
        }
    }

    /**
     * Handles a tap exactly like RowLessonHolder: it maps position to an index, opens the viewer,
     * then shows the tutorial and the interstitial.
     */
    private class RowExtraHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Context context = null;
        public int position = 0;
        public RowExtraHolder(View v, Context context) {
            super(v);
            this.context = context;

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int index = UserData.Instance().GetLessonIndexByUIPosition(position, true);

            FragmentManager fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container,FragmentLessonsViewer.newInstance(index, uiMode),"LESSONS_VIEWER")
                    .addToBackStack(null)
                    .commit();
            fragmentManager.executePendingTransactions();

            if (!UserData.Instance().TutorialCompleted("2130968652")) {
                TutorialManager.Open(fragmentManager, R.layout.lesson_tutorial);
            }

            Utils.ShowInterstitial((AppCompatActivity)context, false);
        }
    }

    /**
     * Wires two buttons per row: access opens the viewer, and date opens a picker for
     * registration; position and webinarId are refreshed by SetupRowWebinar on each bind.
     */
    private class RowWebinarHolder extends RecyclerView.ViewHolder {
        Context context = null;
        public int position = 0;
        public String webinarId = "";

        /**
         * Blocks a second date dialog while one is open or a registration is under way.
         */
        private boolean processing = false;

        public RowWebinarHolder(View v, Context context) {
            super(v);
            this.context = context;

            Button access = v.findViewById(R.id.row_webinar_button_access);
            access.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAccessClicked();
                }
            });

            // The button is final so the listener can hand it to onDateClicked, which writes the
            // chosen date into it.
            final Button date = v.findViewById(R.id.row_webinar_button_date);
            date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDateClicked(date);
                }
            });
        }

        private void onDateClicked(final Button btt) {
            if (!processing) {
                processing = true;

                // Gets a selection listener and a second Runnable; processing is cleared by that
                // Runnable or after a successful registration.
                Utils.ShowWebinarDatesDialog(context, webinarId, new Utils.IDialogPickerListener() {
                    @Override
                    public void onSelected(Integer option, String value) {

                        // The picked option index is turned into this webinar's schedule, and the
                        // boolean result of RegisterWebinar decides which dialog follows.
                        boolean success = WebinarApi.RegisterWebinar(webinarId, WebinarApi.GetScheduleFromIndex(webinarId, option));

                        if (success) {
                            // The chosen date is shown only once registered.
                            btt.setText(value);
                            processing = false;
                            Analytics.WebinarRegisterOK();
                            Analytics.WebinarScheduleSelected(option);

                            // After success, the confirmation dialog's Runnable opens the webinar
                            // through onAccessClicked.
                            Utils.ShowAlertDialog(
                                    context,
                                    R.string.subscribe_dialog_title,
                                    R.string.subscribe_dialog_message,
                                    false,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            onAccessClicked();
                                        }
                                    },
                                    null);

                        } else {
                            // On failure, an error dialog is shown whose Runnable does nothing,
                            // and the button text stays as it was.
                            Utils.ShowAlertDialog(
                                    context,
                                    R.string.subscribe_dialog_error_title,
                                    R.string.subscribe_dialog_error_message,
                                    false,
                                    new Runnable() {
                                        @Override
                                        public void run() {

                                        }
                                    },
                                    null);
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        processing = false;
                    }
                });
            }
        }

        private void onAccessClicked() {
            // Same navigation as RowLessonHolder.onClick, using the position stored by
            // SetupRowWebinar.
            int index = UserData.Instance().GetLessonIndexByUIPosition(position, true);

            FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, FragmentLessonsViewer.newInstance(index, uiMode), "LESSONS_VIEWER")
                    .addToBackStack(null)
                    .commit();
            fragmentManager.executePendingTransactions();

            if (!UserData.Instance().TutorialCompleted("2130968652")) {
                TutorialManager.Open(fragmentManager, R.layout.lesson_tutorial);
            }

            Utils.ShowInterstitial((AppCompatActivity) context, false);
        }
    }
}
