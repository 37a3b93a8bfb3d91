/*
 * Builds and posts lesson and webinar notifications, and schedules them for later with exact
 * wake-up alarms. setAlarm packs the title, content, lesson id, type and request code into a
 * broadcast for NotificationReceiver. The receiver hands it back to sendUnlockLessonNotification
 * or sendWebinarNotification, which rebuild the tap targets and call sendNotification. One request
 * code serves as the alarm's PendingIntent code, the notification's PendingIntent code and the
 * notification id, so reusing a code replaces the earlier alarm or notification. cancelAlarms
 * relies on codes running from 1 upward.
 */
package com.bralezo.ecommerce.affiliates;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.util.Calendar;

/**
 * Extending NotificationCompat makes its nested Action type usable unqualified below; every member
 * here is static.
 */
public class Notification extends NotificationCompat {
    /**
     * Alarm broadcast action. cancelAlarms rebuilds an intent with this action and the receiver
     * class to match alarms set by setAlarm, since extras play no part in PendingIntent matching.
     */
    public static final String INTENT_ACTION_NAME = "notification_alarm";
    /**
     * Extra keys shared by setAlarm, NotificationReceiver and the send methods; the value of the
     * type extra picks lesson or webinar.
     */
    public static final String TYPE_PUSH_INTENT_PARAM = "type";
    public static final String TYPE_VALUE_LESSON = "lesson";
    public static final String TYPE_VALUE_WEBINAR = "webinar";
    public static final String REQUEST_CODE_INTENT_PARAM = "requestcode";
    public static final String TITLE_PUSH_INTENT_PARAM = "title";
    public static final String CONTENT_PUSH_INTENT_PARAM = "content";
    public static final String LESSON_ID_PUSH_INTENT_PARAM = "lessonId";
    public static final String SHOULD_SHOW_WEBINAR_ACTION = "webinarAction";
    public static final String CHANNEL_ID = "notification";

    public static void sendFirebaseNotification() {
    }

    public static void sendUnlockLessonNotification(Context context, Intent intent) {
        String title = intent.getStringExtra(TITLE_PUSH_INTENT_PARAM);
        String content = intent.getStringExtra(CONTENT_PUSH_INTENT_PARAM);
        // -1 is the default when the extra is absent; NotificationReceiver drops intents without a
        // request code before calling here.
        int requestcode =  intent.getIntExtra(REQUEST_CODE_INTENT_PARAM, -1);
        int lessonId = intent.getIntExtra(LESSON_ID_PUSH_INTENT_PARAM, -1);

        android.content.Intent itShowNow = new android.content.Intent(context, MainActivity.class);
        itShowNow.setAction("ShowAndPlayLesson");
        itShowNow.putExtra("lessonId", lessonId);
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing matching PendingIntent, so the
        // button opens the lesson id of the latest notification for this request code.
        PendingIntent piShowNow = PendingIntent.getActivity(context, requestcode, itShowNow, PendingIntent.FLAG_UPDATE_CURRENT);
        Action actionShowNow = new Action(R.drawable.icon_push_video, "Ver ahora Leccion " + lessonId, piShowNow);

        // Tapping the notification body starts the app's launch intent, not a particular lesson;
        // only the action button goes to the lesson.
        Intent openApp = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent intentOpenApp = PendingIntent.getActivity(context, requestcode, openApp, 0);
        sendNotification(context, intentOpenApp, requestcode, title, content, actionShowNow);
    }

    public static void sendWebinarNotification(Context context, Intent intent) {
        String title = intent.getStringExtra(TITLE_PUSH_INTENT_PARAM);
        String content = intent.getStringExtra(CONTENT_PUSH_INTENT_PARAM);
        int lessonId = intent.getIntExtra(LESSON_ID_PUSH_INTENT_PARAM, -1);
        int requestcode = intent.getIntExtra(REQUEST_CODE_INTENT_PARAM, -1);
        boolean shouldShowWebinarAction = intent.getBooleanExtra(SHOULD_SHOW_WEBINAR_ACTION, false);

        android.content.Intent itShowNow = new android.content.Intent(context, MainActivity.class);
        itShowNow.setAction("ShowWebinar");
        itShowNow.putExtra("lessonId", lessonId);
        PendingIntent piShowNow = PendingIntent.getActivity(context, requestcode, itShowNow, PendingIntent.FLAG_UPDATE_CURRENT);

        // Unless the webinarAction extra is true, the notification has no button, because
        // sendNotification skips a null action.
        Action actionShowNow = null;
        if (shouldShowWebinarAction) actionShowNow = new Action(R.drawable.icon_push_video, "Ver ahora Webinar", piShowNow);

        Intent openApp = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent intentOpenApp = PendingIntent.getActivity(context, requestcode, openApp, 0);
        sendNotification(context, intentOpenApp, requestcode, title, content, actionShowNow);
    }

    public static void sendNotification(Context context, PendingIntent pendingIntent, int notificationRequestCode, String title, String content, Action action) {
        // BigTextStyle lets long content expand beyond the single line set by setContentText;
        // auto-cancel removes the notification when tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.noti_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                        .setContentText(content)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (action != null) mBuilder.addAction(action);

        // From Android O a notification is shown only on a channel, so the channel is created
        // first; creating one whose id already exists adds no second channel. There the channel's
        // HIGH importance governs, while setPriority applies only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
            // Notifying with the id of an earlier notification replaces it instead of adding
            // another.
            mNotificationManager.notify(notificationRequestCode, mBuilder.build());
        } else {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(notificationRequestCode, mBuilder.build());
        }
    }

    public static void setAlarm(Context context, long delayMillis, String pushType, int requestcode, String title, String content, int lessonId, boolean showWebinarAction) {
        // A zero or negative delay schedules nothing.
        if(delayMillis > 0) {
            android.content.Intent itAlarm = new android.content.Intent(INTENT_ACTION_NAME);
            itAlarm.setClass(context, NotificationReceiver.class);
            itAlarm.putExtra(TYPE_PUSH_INTENT_PARAM, pushType);
            itAlarm.putExtra(REQUEST_CODE_INTENT_PARAM, requestcode);
            itAlarm.putExtra(TITLE_PUSH_INTENT_PARAM, title);
            itAlarm.putExtra(CONTENT_PUSH_INTENT_PARAM, content);
            itAlarm.putExtra(LESSON_ID_PUSH_INTENT_PARAM, lessonId);
            itAlarm.putExtra(SHOULD_SHOW_WEBINAR_ACTION, showWebinarAction);
            // The request code together with the action and class identifies this alarm. Reusing a
            // code replaces the stored extras, and setExact then replaces the earlier alarm for
            // it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestcode, itAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

            // Trigger time is wall-clock now plus the delay, e.g. 3600000 fires one hour after
            // this call; RTC_WAKEUP wakes the device to deliver it.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.setTimeInMillis(cal.getTimeInMillis() + delayMillis);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Removes every notification this app has posted; pending alarms are untouched, see
     * cancelAlarms.
     */
    public static void cancelNotifications(Context context) {
        NotificationManagerCompat.from(context).cancelAll();

    }

    public static void cancelAlarms(Context context, int alarmCount) {
        // Cancel possible previously set lesson alarms
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Checks codes 1 to alarmCount inclusive, so alarms set with other codes stay, and a count
        // below 1 cancels nothing. FLAG_NO_CREATE returns null rather than creating a
        // PendingIntent, so only alarms that exist are cancelled.
        for (int i = 1; i <= alarmCount; i++) {
            Intent intent = new Intent(Notification.INTENT_ACTION_NAME);
            intent.setClass(context, NotificationReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) alarmManager.cancel(pendingIntent);
        }
    }
}
