/*
 * Schedules and receives the reminder alarms and turns each firing into a notification. setAlarms
 * and cancelAlarms read every stored reminder and build, for each one, a broadcast PendingIntent
 * aimed back at this receiver and keyed by the reminder id. The system later delivers it to
 * onReceive, which reloads the reminder by that id and posts the notification. Both scheduling
 * methods rebuild the intents the same way, so cancelAlarms only clears alarms for reminders still
 * in storage. Callers therefore cancel before deleting and reschedule after any change.
 */
package com.garberen.reminder;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.garberen.MainActivity;
import com.garberen.data.Reminder;

import de.zalterix.arival.R;

import java.util.Calendar;
import java.util.List;

public class AlarmManagerHelper extends BroadcastReceiver {
	private static final String TAG = AlarmManagerHelper.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the id extra is read; the reminder is reloaded so the notification shows its
		// current stored name and comment, and -1 marks an intent without an id.
		long id = intent.getLongExtra("id", -1);
		if (id == -1) {
			Log.e(TAG, "received alarm broadcast, but could not read reminder from intent");
			return;
		}
		Reminder reminder = Reminder.load(id);
		if (reminder == null) {
			Log.e(TAG, "received alarm broadcast, but could not find reminder with id " + id);
			return;
		}
		postNotification(reminder, context);
	}
	
	public static void setAlarms(Context context) {
		// Alarms are set for every stored reminder, not just the active profile's; a null list
		// schedules nothing.
		List<Reminder> alarms = Reminder.loadAll(); 
		if (alarms != null) {
			for (Reminder alarm : alarms) {
				PendingIntent pIntent = createPendingIntent(context, alarm);
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(alarm.timeMillis);
				setAlarm(context, c, pIntent, alarm.repeatDaily);
			}
		}
	}
	
	public static void cancelAlarms(Context context) {
		List<Reminder> alarms = Reminder.loadAll();
		if (alarms != null) {
			PendingIntent pIntent = null;
			for (Reminder alarm : alarms) {
				// The rebuilt intent matches the scheduled one by request code and target
				// component, not by extras, so cancel finds it even after the reminder's fields
				// changed.
				pIntent = createPendingIntent(context, alarm);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pIntent);
			}
		}
		
		// cancelall pending intents will not remove shown notifications
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
	
	private static PendingIntent createPendingIntent(Context context, Reminder model) {
		Intent intent = new Intent(context, AlarmManagerHelper.class);
		intent.putExtra("id", model.id);
		intent.putExtra("name", model.name);
		intent.putExtra("comment", model.comment);
		intent.putExtra("timeMillis", model.timeMillis);
		intent.putExtra("profileId", model.profileId);
		// The id, cut to int, is the request code, so each reminder owns one PendingIntent slot;
		// FLAG_CANCEL_CURRENT drops any earlier intent in that slot before the new one is
		// returned.
		return PendingIntent.getBroadcast(context, (int) model.id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	private static void setAlarm(Context context, Calendar calendar, PendingIntent pIntent, boolean repeatDaily) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (!repeatDaily) {
			// One-off reminders fire once at the stored time and wake the device; a time already
			// past fires promptly.
			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
		} else {
			// Daily alarms are inexact and may drift from the stored time. The first one is due at
			// the stored time's next daily occurrence.
			while (calendar.getTimeInMillis() < System.currentTimeMillis()) {
				// Example: a stored time of 08:00 three days ago, with now at 10:00, adds four
				// days and gives 08:00 tomorrow.
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
		}
	}
	
	private void postNotification(Reminder reminder, Context context) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.ic_launcher)
			.setAutoCancel(true);
		
		mBuilder.setContentTitle(context.getString(R.string.reminder_notification_title)).setContentText(reminder.name);
		
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(alarmSound);
		
		// The expanded style, with the comment as its body, is used only for a non-empty comment;
		// otherwise the name alone is shown.
		if (reminder.comment != null && reminder.comment.length() != 0) {
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(reminder.comment);
		    bigTextStyle.setBigContentTitle(reminder.name);
		    mBuilder.setStyle(bigTextStyle);
		}
		
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(context, MainActivity.class);
		resultIntent.putExtra(MainActivity.ALARM_REMINDER_MESSAGE, reminder.id);
	
		// The same int id is the request code, so a later notification for the same reminder
		// replaces the earlier tap intent instead of adding one.
		PendingIntent resultPendingIntent = PendingIntent.getActivity( context.getApplicationContext(), (int) reminder.id, resultIntent,
		        PendingIntent.FLAG_CANCEL_CURRENT
			);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// the reminder id is used as notification id
		mNotificationManager.notify((int) reminder.id, mBuilder.build());
	}
}
