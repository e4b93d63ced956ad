/*
 * Checks the daily reminder: NotificationHelper schedules an alarm two days ahead, firing it
 * delivers a broadcast whose receiver posts the notification, on the Reminder channel with the
 * stored text, and schedules the next, the text follows the language picked in the app, and a boot
 * broadcast puts a pending alarm back.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mobile.bizo.fiszki.es.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The daily reminder: its alarm reaches NotificationAlarm (manifest receiver), which shows it; a reboot restores it. */
@RunWith(RobolectricTestRunner.class)
public class ReminderNotificationTest {
	/**
	 * One day in milliseconds.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Read at construction, so every test sees the same application's alarms.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void firedAlarmShowsReminderOnItsChannelAndSchedulesTheNext() {
		// The text is stored under user 3, whose id also becomes the notification's id.
		NotificationHelper.setNotificationText(context, 3, "Time to learn");
		NotificationHelper.scheduleDefaultNotification(context, 3);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Compared with a one-minute tolerance, since the alarm's time was taken a little earlier.
		assertEquals(System.currentTimeMillis() + 2 * DAY, alarm.triggerAtTime, 60000);
		assertNull(shadowOf(notifications).getNotification(3));

		alarms.fireAlarm(alarm);
		// Idling the main looper delivers the fired broadcast to the receiver.
		shadowOf(Looper.getMainLooper()).idle();

		Notification reminder = shadowOf(notifications).getNotification(3);
		assertEquals("Reminder", reminder.getChannelId());
		assertNotNull(notifications.getNotificationChannel("Reminder"));
		assertEquals(context.getString(R.string.app_name), String.valueOf(reminder.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Time to learn", String.valueOf(reminder.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertNotNull(reminder.contentIntent);
		// Showing a reminder schedules the next one, again two days out.
		assertEquals(System.currentTimeMillis() + 2 * DAY, alarms.peekNextScheduledAlarm().triggerAtTime, 60000);
	}

	@Test
	public void reminderSpeaksTheLanguageTheUserChose() {
		AppDriver app = new AppDriver();
		// Choosing the language makes the app schedule a reminder for the current user.
		app.press("polski");
		TestScreen.run(500);

		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();

		Notification reminder = shadowOf(notifications).getNotification(app.activity().getCurrentUserID());
		assertEquals("Czas na hiszpańskie słówka!", String.valueOf(reminder.extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	@Test
	public void rebootRestoresThePendingReminder() {
		NotificationHelper.scheduleDefaultNotification(context, 5);
		// getNextScheduledAlarm removes the alarm it returns, so peek then finds none.
		long triggerTime = alarms.getNextScheduledAlarm().triggerAtTime;
		assertNull(alarms.peekNextScheduledAlarm());

		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		// The boot broadcast restores the alarm at its earlier time, within a second.
		assertEquals(triggerTime, alarms.peekNextScheduledAlarm().triggerAtTime, 1000);
	}
}
