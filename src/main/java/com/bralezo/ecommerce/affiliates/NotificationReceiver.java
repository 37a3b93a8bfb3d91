/*
 * Receives the alarm broadcasts built by Notification.setAlarm and posts the lesson or webinar
 * notification named by the type extra.
 */
package com.bralezo.ecommerce.affiliates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int requestcode = intent.getIntExtra(Notification.REQUEST_CODE_INTENT_PARAM, -1);
		// An intent without the request code or type extra is dropped, as is any type other than
		// lesson or webinar.
		if (requestcode == -1) return;

		String pushType = intent.getStringExtra(Notification.TYPE_PUSH_INTENT_PARAM);
		if (pushType == null) return;

		if (pushType.equals(Notification.TYPE_VALUE_LESSON)) {
			Notification.sendUnlockLessonNotification(context, intent);
		} else if (pushType.equals(Notification.TYPE_VALUE_WEBINAR)) {
			Notification.sendWebinarNotification(context, intent);
		}
	}
}
