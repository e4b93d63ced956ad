/*
 * Serves two kinds of broadcast. A boot-completed action restores every stored alarm. Any other
 * intent that carries a userID extra shows and reschedules that user's reminder. An intent with
 * neither is ignored.
 */
package com.mobile.bizo.fiszki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the reminder alarms set by NotificationHelper. When one fires it shows that user's
 * reminder and schedules the next, which also replaces the stored alarm time; after a reboot it
 * restores the stored alarms.
 */
public class NotificationAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			NotificationHelper.restoreAllNotificationAlarms(context);
		} else if (intent.hasExtra("userID")) {
			// The default of 0 is never used, because the extra was checked just above.
			int userId = intent.getIntExtra("userID", 0);
			NotificationHelper.notify(context, userId);
			NotificationHelper.scheduleDefaultNotification(context, userId);
		}
	}
}
