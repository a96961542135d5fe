/*
 * Exercises reminders through the form opened from home page 2: creating one-time and daily
 * reminders, editing, cancelling and deleting them, and checking what Reminder stores against the
 * alarms the ShadowAlarmManager holds. Times are built with tomorrowAt so they lie in the future
 * and carry no seconds, which lets stored millis, alarm trigger times and formatted dates be
 * compared exactly. Fired alarms are replayed by sending each scheduled PendingIntent, and the
 * posted notifications' content intents are followed back into MainActivity, both as a fresh
 * launch and as a new intent to a running activity.
 */
package com.garberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garberen.data.Reminder;

import de.zalterix.arival.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Reminders: the form, the list, the alarms and the notification, reached from the home tile.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends AppTest {

    /**
     * Creates a profile, then taps the first tile button on home page 2, which leads to the
     * reminder screen.
     */
    static MainActivity openReminders(String profile) {
        MainActivity activity = createFirstProfile(profile);
        tapTile(activity, 2, R.id.imageButton1);
        return activity;
    }

    /**
     * Adds one day before setting the time, so the result is tomorrow at hour:minute with zero
     * seconds and milliseconds; at 23:50 today, tomorrowAt(7, 0) is 07:00:00.000 of the next day.
     */
    static Calendar tomorrowAt(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Opens the time dialog from the time field, sets the time, confirms with the positive button
     * and idles so the field is updated.
     */
    static void pickTime(MainActivity activity, int hour, int minute) {
        click(activity, R.id.reminder_edit_time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A one-time reminder takes its date from the date dialog; a daily one only selects the daily
     * radio button, so the date part of at is not entered.
     */
    static void create(MainActivity activity, String name, boolean daily, Calendar at) {
        click(activity, R.id.reminder_btn_new);
        type(activity, R.id.reminder_input_name, name);
        if (daily) {
            click(activity, R.id.reminder_radio_daily);
        } else {
            click(activity, R.id.reminder_edit_date);
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        pickTime(activity, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        click(activity, R.id.reminder_btn_ok);
    }

    static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Trigger times of all alarms the shadow holds, in the shadow's order; callers use contains or
     * a single-element list, so the order does not matter.
     */
    static List<Long> alarmTimes(Context context) {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(context).getScheduledAlarms()) times.add(alarm.getTriggerAtMs());
        return times;
    }

    /**
     * Builds each row fresh through the adapter with no recycled view and joins its title and note
     * as "title / note", the format asserted below.
     */
    static List<String> rowTexts(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.reminder_listView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((android.widget.TextView) row.findViewById(R.id.reminder_tv_listitem)).getText() + " / "
                    + ((android.widget.TextView) row.findViewById(R.id.reminder_tv_listitem_note)).getText());
        }
        return texts;
    }

    @Test
    public void onceAndDailyRemindersAreListedSavedAndScheduled() {
        MainActivity activity = openReminders("Anna");
        Calendar once = tomorrowAt(9, 15);
        Calendar daily = tomorrowAt(7, 0);
        create(activity, "Pills", false, once);
        create(activity, "Measure", true, daily);

        List<Reminder> saved = Reminder.loadAllForProfile(ARApplication.mActiveProfile.id);
        assertEquals(2, saved.size());
        // The stored list has the daily reminder at index 0 and the one-time reminder at index 1,
        // and the one-time time equals the picked date and time to the millisecond.
        assertEquals(once.getTimeInMillis(), saved.get(1).timeMillis);
        assertTrue(saved.get(0).repeatDaily);
        List<String> rows = rowTexts(activity);
        // One-time rows show their date as d.M.yyyy, daily rows the word daily.
        assertTrue(rows.contains("Pills / " + new java.text.SimpleDateFormat("d.M.yyyy").format(once.getTime())));
        assertTrue(rows.contains("Measure / daily"));
        List<Long> times = alarmTimes(activity);
        assertEquals(2, times.size());
        assertTrue(times.contains(once.getTimeInMillis()));
        assertTrue(times.contains(daily.getTimeInMillis()));
    }

    /**
     * A daily reminder that started two days back at 07:00 must be rescheduled ahead: after now
     * and no later than tomorrow 07:00. If it is 10:00 now, the next trigger is tomorrow 07:00; if
     * it is 06:00, it is today 07:00.
     */
    @Test
    public void aDailyReminderStartedInThePastIsScheduledForItsNextDay() {
        MainActivity activity = openReminders("Fritz");
        Reminder daily = new Reminder();
        daily.name = "Weigh";
        daily.comment = "";
        daily.repeatDaily = true;
        Calendar start = tomorrowAt(7, 0);
        start.add(Calendar.DAY_OF_YEAR, -3);
        daily.timeMillis = start.getTimeInMillis();
        daily.writeToDB(ARApplication.mActiveProfile.id);
        // The reminder was written straight to the database, so setAlarms is called directly
        // instead of through the form.
        com.garberen.reminder.AlarmManagerHelper.setAlarms(activity);
        long next = alarmTimes(activity).get(0);
        assertTrue(next > System.currentTimeMillis());
        assertTrue(next <= tomorrowAt(7, 0).getTimeInMillis());
    }

    @Test
    public void emptyNameIsRefusedAndMarked() {
        MainActivity activity = openReminders("Ben");
        click(activity, R.id.reminder_btn_new);
        click(activity, R.id.reminder_btn_ok);
        EditText name = (EditText) activity.findViewById(R.id.reminder_input_name);
        // The empty name is refused: its hint turns red and shows text, nothing is stored and no
        // alarm is scheduled.
        assertEquals(activity.getResources().getColor(R.color.red), name.getCurrentHintTextColor());
        assertTrue("a hint shows", name.getHint().length() > 0);
        assertTrue(Reminder.loadAll().isEmpty());
        assertTrue(alarms(activity).getScheduledAlarms().isEmpty());
    }

    @Test
    public void editingMovesTheAlarmAndDeletingRemovesIt() {
        MainActivity activity = openReminders("Carl");
        create(activity, "Walk", false, tomorrowAt(10, 0));
        create(activity, "Eat", false, tomorrowAt(12, 0));
        ListView list = (ListView) activity.findViewById(R.id.reminder_listView);

        // Row 0 holds Walk; its edit button opens the form filled with that reminder.
        list.getAdapter().getView(0, null, list).findViewById(R.id.reminder_btn_edit).performClick();
        ShadowLooper.idleMainLooper();
        pickTime(activity, 13, 0);
        // Cancel discards the 13:00 change, so reopening the edit still shows 10:00 and the name
        // Walk.
        click(activity, R.id.reminder_btn_cancel);
        list.getAdapter().getView(0, null, list).findViewById(R.id.reminder_btn_edit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("a cancelled edit is gone", "10:00", text(activity, R.id.reminder_edit_time));
        assertEquals("Walk", ((EditText) activity.findViewById(R.id.reminder_input_name)).getText().toString());
        pickTime(activity, 11, 30);
        click(activity, R.id.reminder_btn_ok);
        // Saving the edit replaces the 10:00 alarm with one at 11:30 rather than adding a second.
        assertTrue(alarmTimes(activity).contains(tomorrowAt(11, 30).getTimeInMillis()));
        assertTrue(!alarmTimes(activity).contains(tomorrowAt(10, 0).getTimeInMillis()));

        // Deleting row 1, the Eat reminder, removes both its record and its alarm, leaving only
        // the moved Walk alarm.
        list.getAdapter().getView(1, null, list).findViewById(R.id.reminder_btn_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Reminder.loadAll().size());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(java.util.Collections.singletonList(tomorrowAt(11, 30).getTimeInMillis()), alarmTimes(activity));
    }

    @Test
    public void firedAlarmsPostNotificationsWhoseTapsOpenEachItsReminder() throws Exception {
        MainActivity activity = openReminders("Dora");
        create(activity, "Stretch", false, tomorrowAt(8, 0));
        create(activity, "Take vitamins", false, tomorrowAt(9, 0));

        // Each scheduled alarm is fired by sending its PendingIntent; idling then lets the
        // resulting notifications post.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(activity).getScheduledAlarms()) alarm.operation.send();
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(2, posted.size());
        for (Notification each : posted) {
            // Tapping a notification starts MainActivity with the reminder id under
            // ALARM_REMINDER_MESSAGE; -1 is only the default when the extra is missing, and the
            // loaded reminder's name must equal the notification text.
            each.contentIntent.send();
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            long id = started.getLongExtra(MainActivity.ALARM_REMINDER_MESSAGE, -1);
            assertEquals(Reminder.load(id).name, each.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        // The notifications are not assumed to be in creation order, so the Stretch one is picked
        // by its text.
        Notification n = posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals("Stretch") ? posted.get(0) : posted.get(1);
        assertEquals(activity.getString(R.string.reminder_notification_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // A cold start from the tap intent must open the reminder form for Stretch.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Stretch", ((EditText) opened.findViewById(R.id.reminder_input_name)).getText().toString());

        org.robolectric.android.controller.ActivityController<MainActivity> running =
                Robolectric.buildActivity(MainActivity.class).setup();
        // The same intent delivered to an already running activity must also show a screen with
        // the Stretch reminder.
        running.newIntent(tap);
        ShadowLooper.idleMainLooper();
        assertNotNull(running.get().getSupportFragmentManager().findFragmentByTag("screen"));
        assertEquals("Stretch", ((EditText) running.get().findViewById(R.id.reminder_input_name)).getText().toString());
    }

    @Test
    public void homeTileShowsReminderWithItsDate() {
        MainActivity activity = openReminders("Emil");
        Calendar at = tomorrowAt(18, 45);
        create(activity, "Yoga", false, at);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.main_home_pager)).setCurrentItem(2, false);
        // Page 2 of the home pager holds the reminder tile, which shows the reminder's name and
        // its date as dd.MM.yyyy.
        ShadowLooper.idleMainLooper();
        assertEquals("Yoga", text(activity, R.id.home_subtext_reminder));
        assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy").format(at.getTime()), text(activity, R.id.home_sub_subtext_reminder));
    }
}
