/*
 * Turns each incoming Firebase Cloud Messaging message into a local notification. Entries in the
 * data payload become extras on the app's launch intent, and the notification payload supplies the
 * title and body. Notification.sendNotification then posts the notification with a pending intent
 * that reopens the app carrying those extras.
 */
package com.bralezo.ecommerce.affiliates.PushNotifications;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bralezo.ecommerce.affiliates.Log;
import com.bralezo.ecommerce.affiliates.Notification;

public class PushNotificationService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // This value is the PendingIntent request code, and it never changes. With
        // FLAG_UPDATE_CURRENT, a later push therefore overwrites the extras of the earlier pending
        // intent instead of creating a second one.
        int notId = 17;
        String content = "";
        String title = "";
        Intent intent = null;

        // The launch intent is built only when the message has a data payload. A message with only
        // a notification part leaves intent null, so nothing is posted below.
        if (remoteMessage.getData().size() > 0) {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());

            for(String key: remoteMessage.getData().keySet()) {
                Log.Debug("Key: " + key + " Value: " + remoteMessage.getData().get(key));
                intent.putExtra(key, remoteMessage.getData().get(key));
            }
        }

        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            content = remoteMessage.getNotification().getBody();
        }

        if (intent != null) {
            PendingIntent contentIntent = PendingIntent.getActivity(this, notId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Log.Debug("Lanzamos la Push de Firebase");

            Notification.sendNotification(this, contentIntent, notId, title, content, null);
        }
    }
}
