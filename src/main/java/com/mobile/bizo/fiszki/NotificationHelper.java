/*
 * Stores per-user reminder settings in a private SharedPreferences file: an enabled flag, a delay
 * in days and a text. It also drives a one-shot AlarmManager alarm that broadcasts to
 * NotificationAlarm with the user id. scheduleNotification sets the alarm and records its trigger
 * time under an alarm_ key. disableNotification cancels the alarm, removes that key and clears any
 * posted reminder, and restoreAllNotificationAlarms re-arms every recorded alarm from its stored
 * time. Every key is a prefix followed by the user id, and the user id is also each user's
 * PendingIntent request code and notification id.
 */
package com.mobile.bizo.fiszki;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.mobile.bizo.fiszki.es.R;

import java.util.Calendar;
import java.util.Map;

public class NotificationHelper extends Notification {

	/**
	 * Unit used by scheduleDefaultNotification, so the stored days value is added as calendar
	 * days.
	 */
	private final static int TIME_UNIT = Calendar.DATE;

	public static final String	NOTIFICATION_PREFERENCES_NAME	= "notifications_prefs";
	public static final String	NOTIFICATION_ENABLED_PREFIX		= "enabled_";
	public static final String	NOTIFICATION_DAYS_PREFIX		= "days_";
	private static final String	NOTIFICATION_TEXT_PREFIX		= "text_";
	private static final String	NOTIFICATION_CHANNEL_ID			= "Reminder";

	private static final String	DEFAULT_NOTIFICATION_TEXT		= "Play and learn English!";
	private static final boolean	DEFAULT_ENABLED					= true;
	private static final int		DEFAULT_DAYS_VALUE				= 2;

	private static final String	NOTIFICATION_ALARM_PREFIX		= "alarm_";

	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(NOTIFICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isNotificationEnabled(Context context, int userId) {
		// With no saved value a user counts as enabled, so reminders are on by default.
		return getSharedPreferences(context).getBoolean(NOTIFICATION_ENABLED_PREFIX + userId, DEFAULT_ENABLED);
	}

	public static void setNotificationEnabled(Context context, int userId, boolean enabled) {
		getSharedPreferences(context).edit().putBoolean(NOTIFICATION_ENABLED_PREFIX + userId, enabled).commit();
	}

	public static int getNotificationDays(Context context, int userId) {
		return getSharedPreferences(context).getInt(NOTIFICATION_DAYS_PREFIX + userId, DEFAULT_DAYS_VALUE);
	}

	public static void setNotificationDays(Context context, int userId, int days) {
		getSharedPreferences(context).edit().putInt(NOTIFICATION_DAYS_PREFIX + userId, days).commit();
	}

	public static String getNotificationText(Context context, int userId) {
		return getSharedPreferences(context).getString(NOTIFICATION_TEXT_PREFIX + userId, DEFAULT_NOTIFICATION_TEXT);
	}

	public static void setNotificationText(Context context, int userId, String text) {
		getSharedPreferences(context).edit().putString(NOTIFICATION_TEXT_PREFIX + userId, text).commit();
	}

	/**
	 * Extras do not take part in PendingIntent matching, so the request code set to userId is what
	 * gives each user a separate alarm. FLAG_UPDATE_CURRENT refreshes the extras of an existing
	 * match, so a later set replaces that user's alarm and cancel finds it.
	 */
	private static PendingIntent getAlarmPendingIntent(Context context, int userId) {
		Intent alarmIntent = new Intent(context.getApplicationContext(), NotificationAlarm.class);
		alarmIntent.putExtra("userID", userId);
		return PendingIntent.getBroadcast(context.getApplicationContext(), userId, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The trigger is now plus timeValue units of timeType. For example, Calendar.DATE with 2 gives
	 * the same clock time two days later. Setting the same PendingIntent again replaces the
	 * earlier alarm, and RTC_WAKEUP wakes the device.
	 */
	public static void scheduleNotification(Context context, int userId, int timeType, int timeValue) {
		Calendar triggerTime = Calendar.getInstance();
		triggerTime.setTimeInMillis(System.currentTimeMillis());
		triggerTime.add(timeType, timeValue);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime.getTimeInMillis(),
				getAlarmPendingIntent(context, userId));

		SharedPreferences.Editor prefEdit = getSharedPreferences(context).edit();
		// The saved trigger time is what restoreNotificationAlarm re-arms from. Rescheduling
		// overwrites it.
		prefEdit.putLong(NOTIFICATION_ALARM_PREFIX + userId, triggerTime.getTimeInMillis());
		prefEdit.commit();
	}

	public static void scheduleDefaultNotification(Context context, int userId) {
		// When the user's flag is off, nothing is scheduled and any alarm already set is left as
		// it is.
		if (isNotificationEnabled(context, userId)) {
			scheduleNotification(context, userId, TIME_UNIT, getNotificationDays(context, userId));
		}
	}

	public static void disableNotification(Context context, int userId) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(getAlarmPendingIntent(context, userId));

		SharedPreferences.Editor prefEdit = getSharedPreferences(context).edit();
		prefEdit.remove(NOTIFICATION_ALARM_PREFIX + userId);
		prefEdit.commit();

		// Also removes a reminder for this user that is already on screen.
		cancelNotification(context, userId);
	}

	/**
	 * The user id is parsed from the key suffix, so "alarm_7" gives 7. Other prefixes in the same
	 * file are skipped.
	 */
	public static void restoreAllNotificationAlarms(Context context) {
		SharedPreferences pref = getSharedPreferences(context);
		Map<String, ?> allPrefs = pref.getAll();
		for (String key : allPrefs.keySet()) {
			if (key.startsWith(NOTIFICATION_ALARM_PREFIX)) {
				int userId = Integer.parseInt(key.substring(NOTIFICATION_ALARM_PREFIX.length()));
				restoreNotificationAlarm(context, userId);
			}
		}
	}

	private static void restoreNotificationAlarm(Context context, int userId) {
		long triggerTime = getSharedPreferences(context).getLong(NOTIFICATION_ALARM_PREFIX + userId, -1L);
		// -1 means no alarm is recorded. A time 60 s ahead is re-armed for 60000 ms, and one
		// already 10 s past is clamped to 5000 ms.
		if (triggerTime > 0) {
			// remaining time in milliseconds, at least 5 seconds from now
			scheduleNotification(context, userId, Calendar.MILLISECOND, (int) Math.max(5000L,
					triggerTime - System.currentTimeMillis()));
		}
	}

	/* notification handling */

	private static Notification getNotification(Context context, String text) {
		// Every user shares request code 0, so all reminders reuse one tap PendingIntent that is
		// updated in place.
		int requestCode = 0;

		// ACTION_MAIN with CATEGORY_LAUNCHER mirrors the launcher's intent for MainActivity.
		final Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		final PendingIntent pi = PendingIntent.getActivity(context,
				requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Before Lollipop the app icon is the small icon. From Lollipop on, a dedicated small icon
		// is used and the app icon becomes the large icon.
		int iconId = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon : R.drawable.notification_icon;
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setContentTitle(context.getString(R.string.app_name))
		.setContentText(text)
		.setSmallIcon(iconId)
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
		.setOnlyAlertOnce(true)
		.setContentIntent(pi)
		;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
		}
		

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O a notification needs a channel. Creating a channel that already exists
		// with this id does not make a second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
			builder.setChannelId(NOTIFICATION_CHANNEL_ID);
			manager.createNotificationChannel(channel);
		}

		return builder.build();
	}

	public static void notify(Context context, int userId) {
		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under userId replaces that user's earlier reminder and lets cancelNotification
		// remove it.
		mgr.notify(userId, getNotification(context, getNotificationText(context, userId)));
	}

	public static void cancelNotification(Context context, int userId) {
		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(userId);
	}

}
