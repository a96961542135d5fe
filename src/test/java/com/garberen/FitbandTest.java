/*
 * Drives the fitness band screen end to end against a simulated band. band() builds a BlePeer
 * whose write responder is answer(), so each request the app writes comes back as notification
 * packets on the notify characteristic; they are posted to the main looper and reach the app only
 * if it subscribed. sync() follows the user's path: open the screen, pick the advertised band from
 * the list, connect. Each test then checks what landed in the database, on screen, on the graph
 * canvas or in the band's write log. The packet helpers build 20-byte frames whose byte 18 numbers
 * the packets of one record and whose byte 19 holds the record kind; the tests share the app's
 * static state and put back the flag and time zones they change.
 */
package com.garberen;

import static com.garberen.BlePeer.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;

import com.garberen.data.Database;
import com.garberen.deviceFragments.FitbandFragment;

import de.zalterix.arival.R;
import de.zalterix.arival.kkBFAFitbandBLE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The fitness band screen with the band played through Robolectric's Bluetooth shadows: it
 * answers the packets kkBFAFitbandBLE sends with the packets it parses.
 */
@RunWith(RobolectricTestRunner.class)
public class FitbandTest extends AppTest {
    /**
     * The three record kinds answer() sends, placed in byte 19 of every packet of that record.
     */
    static final int DAILY = 0xFA, SLEEP = 0xFC, RUN = 0xFB;
    static final byte[] DONE = new byte[20];
    static {
        // new byte[20] starts as zeros, so the fill is what makes this the twenty-0xFF packet that
        // closes each record list in answer().
        Arrays.fill(DONE, (byte) 0xFF);
    }

    /**
     * CONFIGURE_ON_CONNECT is static and outlives each test in the same JVM, so it is set back to
     * true after every test, whatever a test left in it.
     */
    @After
    public void firstSyncAgain() {
        FitbandFragment.CONFIGURE_ON_CONNECT = true;
    }

    /** A 20-byte packet: the given leading bytes, then byte 18 and 19. */
    static byte[] packet(int b18, int b19, int... lead) {
        // Bytes covered neither by lead nor by the two tail bytes stay zero; a lead longer than 18
        // is overwritten at 18 and 19, and one longer than 20 throws. Example: packet(1, DAILY, 5)
        // gives 5, sixteen zeros, 1, 0xFA.
        byte[] p = new byte[20];
        for (int i = 0; i < lead.length; i++) p[i] = (byte) lead[i];
        p[18] = (byte) b18;
        p[19] = (byte) b19;
        return p;
    }

    static Calendar daysAgo(int days) {
        // Only the date moves back and the time of day stays, so daysAgo(0) is now and daysAgo(1)
        // is this time yesterday.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -days);
        return c;
    }

    /** Day header: date, steps, distance and kcal (3 bytes each), active and inactive time. */
    static byte[] dayHeader(Calendar day, int steps, int meters, int kcal) {
        // Counts go little-endian over three bytes: 8000 steps is 0x001F40, sent as 0x40, 0x1F,
        // 0x00. The month is turned from Calendar's 0-based value to 1-based, and the year goes as
        // its offset from 2000.
        return packet(0, DAILY, day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR) - 2000,
                steps & 0xFF, (steps >> 8) & 0xFF, steps >> 16, meters & 0xFF, (meters >> 8) & 0xFF, meters >> 16,
                kcal & 0xFF, (kcal >> 8) & 0xFF, kcal >> 16, 0, 30, 2, 0, 8);
    }

    /** Two hours of a day from the hour on: steps of each. */
    static byte[] hours(int hour, int steps1, int steps2) {
        // The hour sits at lead index 8 between the two samples, and each step count goes as two
        // little-endian bytes, so counts above 65535 lose their top bits. The first test expects
        // hours(9, 300, 400) to fill hours 9 and 10 of the day.
        return packet(1, DAILY, steps1 & 0xFF, steps1 >> 8, 100, 0, 0, 0, 20, 0, hour, steps2 & 0xFF, steps2 >> 8, 120, 0, 0, 0, 25, 0);
    }

    /** The band's answer to each request of the app. */
    static List<byte[]> answer(byte[] w) {
        // A write that matches no branch returns this empty list, so BlePeer notifies nothing
        // back.
        List<byte[]> out = new ArrayList<>();
        Calendar night = daysAgo(1);
        // The first branches look at the leading bytes and the later ones at bytes 18 and 19, so a
        // write that gets that far has to be at least 20 bytes long.
        if ((w[0] & 0xFF) == 0xEE && (w[2] & 0xFF) == 0xB0) {
            // Five replies, each with its index i in byte 2.
            for (int i = 0; i < 5; i++) out.add(packet(0, 0, 0xEE, 0xEE, i));
        } else if (w[0] == 'R' && w[1] == 'E' && w[2] == 'G') {
            out.add(packet(0, 0, 'R', 'E', 'G', 'U', 0, 0, 68, 105));
        } else if ((w[18] & 0xFF) == 0xEE) {
            out.add(packet(0xEE, 0xEE, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2));
        } else if (w[0] == 'D' && w[1] == 'A') {
            // Yesterday and today, each a header followed by its hours packet; today's 4000 steps,
            // 3000 m and 500 kcal are the sums the screen tests assert.
            out.add(dayHeader(daysAgo(1), 8000, 6000, 300));
            out.add(hours(8, 500, 700));
            out.add(dayHeader(daysAgo(0), 4000, 3000, 500));
            out.add(hours(9, 300, 400));
            out.add(DONE);
        } else if (w[0] == 'S' && w[1] == 'L') {
            // The header carries yesterday's date and then today's; packets 2 and 3 hold the
            // samples. Read as 30-minute samples up to the run of 26s: 1,1 gives 60; 2,2,2 gives
            // 90; packet 2's 3 plus packet 3's leading 3 gives 60; 1 gives 30. That is the
            // [[1,60],[2,90],[3,60],[1,30]] the first test expects.
            out.add(packet(0, SLEEP, 0, 23, night.get(Calendar.DAY_OF_MONTH), night.get(Calendar.MONTH) + 1, night.get(Calendar.YEAR) - 2000,
                    0, 7, daysAgo(0).get(Calendar.DAY_OF_MONTH), daysAgo(0).get(Calendar.MONTH) + 1, daysAgo(0).get(Calendar.YEAR) - 2000, 0, 16, 0, 30));
            out.add(packet(1, SLEEP, 0, 8, 30, 3, 0, 4, 30, 0, 0, 8));
            out.add(packet(2, SLEEP, 1, 1, 2, 2, 2, 3, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26));
            out.add(packet(3, SLEEP, 3, 1, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26));
            out.add(DONE);
        } else if (w[0] == 'R' && w[1] == 'U') {
            Calendar run = daysAgo(0);
            // Training record dated today. In packet 1, 0xB8, 0x0B is 3000 little-endian, the
            // exercise steps asserted later, and packet 2's 250 is the asserted calories.
            out.add(packet(0, RUN, 0, 0, 7, run.get(Calendar.DAY_OF_MONTH), run.get(Calendar.MONTH) + 1, run.get(Calendar.YEAR) - 2000,
                    0, 30, 7, run.get(Calendar.DAY_OF_MONTH), run.get(Calendar.MONTH) + 1, run.get(Calendar.YEAR) - 2000));
            out.add(packet(1, RUN, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0xB8, 0x0B, 0, 0, 0xA0, 0x0F, 0, 0));
            out.add(packet(2, RUN, 250, 0, 0, 0, 80, 0, 0, 0, 2, 1));
            // Packets 3 and 4 hold the speed samples; counted run by run, sixteen 5s, one 6 and
            // fifteen 7s give the expected [[5,16],[6,1],[7,15]].
            out.add(packet(3, RUN, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5));
            out.add(packet(4, RUN, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7));
            out.add(DONE);
        } else if ((w[19] & 0xFF) == 0xFD) {
            // A write with 0xFD in byte 19, the one deleteSent() looks for, is echoed back
            // unchanged.
            out.add(w);
        }
        return out;
    }

    static BlePeer band() {
        // Replies go out on the notify characteristic, so the app sees them only after it enables
        // notifications through that characteristic's client configuration descriptor.
        return new BlePeer("00:44:55:66:77:88")
                .service(kkBFAFitbandBLE.SERVICE_DATA, kkBFAFitbandBLE.CHARA_DATA_NOTIFY, kkBFAFitbandBLE.CHARA_DATA_WRITE)
                .answer(kkBFAFitbandBLE.CHARA_DATA_NOTIFY, FitbandTest::answer);
    }

    static MainActivity sync(MainActivity activity, BlePeer band) {
        // Enables the shadow adapter before the screen opens, so Bluetooth is on when the app
        // starts scanning.
        BlePeer.adapter();
        tapTile(activity, 1, R.id.imageButton4);
        // Has to follow the tile tap: BlePeer hands the result only to the scan callbacks
        // registered at that moment, and it becomes item 0 of the device list.
        band.advertise("Band", 0x1500);
        ((ListView) activity.findViewById(R.id.device_list_list)).performItemClick(null, 0, 0);
        // connect() notifies only GATT connections that already exist and are not closed, so the
        // item click must first run through the looper.
        ShadowLooper.idleMainLooper();
        band.connect();
        return activity;
    }

    static int rows(String table, long profile) {
        // COUNT(*) always yields exactly one row, so moveToFirst always lands on it;
        // try-with-resources closes the cursor.
        try (Cursor c = Database.getInstance().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE userId=?", new String[] {"" + profile})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void pickedBandSyncsDailySleepAndTraining() {
        MainActivity activity = sync(createFirstProfile("Anna"), band());
        long profile = ARApplication.mActiveProfile.id;
        // One daily row for each of the two days in the "DA" reply, one sleep record and one
        // training record.
        assertEquals(2, rows("daily", profile));
        assertEquals(1, rows("sleep", profile));
        assertEquals(1, rows("exercise", profile));
        try (Cursor c = Database.getInstance().getReadableDatabase().rawQuery(
                "SELECT steps, calories, step_array FROM daily WHERE userId=? ORDER BY date_recorded", new String[] {"" + profile})) {
            // Ordered by date_recorded, the last row is today's.
            c.moveToLast();
            assertEquals(4000, c.getInt(0));
            assertEquals(500, c.getInt(1));
            // hours(9, 300, 400) puts 300 at index 9 and 400 at index 10, after nine zero hours.
            assertTrue(c.getString(2).startsWith("[0,0,0,0,0,0,0,0,0,300,400"));
        }
        assertEquals("500", text(activity, R.id.fitband_tv_kcal));
        // 500 kcal against a new profile's default target of 2000 kcal: 500 / 2000 = 25%.
        assertEquals("25%", text(activity, R.id.fitband_tv_percentage));
        // a later packet's first sample counts too
        try (Cursor c = Database.getInstance().getReadableDatabase().rawQuery(
                "SELECT s.sleepdata_array, e.avg_speed_array FROM sleep s, exercise e WHERE s.userId=? AND e.userId=s.userId", new String[] {"" + profile})) {
            c.moveToFirst();
            assertEquals("[[1,60],[2,90],[3,60],[1,30]]", c.getString(0));
            assertEquals("[[5,16],[6,1],[7,15]]", c.getString(1));
        }

        // Back on the home pager, page 1 holds the band tile, which has to show the same
        // percentage.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.main_home_pager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        assertEquals("25%", text(activity, R.id.home_subtext_fitband));
    }

    static void idleFrames() {
        // Advances the main looper clock by 100 ms and runs what falls due, so tasks posted with a
        // short delay have run before the asserts.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    @Test
    public void tabsAndGraphButtonsShowEachKindWithItsSums() {
        MainActivity activity = sync(createFirstProfile("Ben"), band());
        click(activity, R.id.tab_activity);
        click(activity, R.id.device_btn_day);
        idleFrames();
        // The day view shows today's header: 4000 steps, 500 kcal and 3000 m, which reads as 3 km.
        // DecimalFormat builds the expected text in the default locale's style.
        assertEquals("4000", text(activity, R.id.fitband_activity_steps));
        assertEquals("500", text(activity, R.id.fitband_activity_calories));
        assertEquals(new java.text.DecimalFormat().format(3) + " km", text(activity, R.id.fitband_activity_distance));
        click(activity, R.id.fitband_activity_steps_button);
        // The picked graph button is marked by a red ColorDrawable background.
        assertEquals(activity.getResources().getColor(R.color.red),
                ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.fitband_activity_steps_button).getBackground()).getColor());

        click(activity, R.id.tab_sleep);
        idleFrames();
        // The sleep tab swaps the stats layouts. In its sums, deep 3h 30min plus light 4h 0min
        // makes the 7h 30min of sleep, and awake time is counted apart.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.fitband_stats_layout_sleep).getVisibility());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.fitband_stats_layout_activity).getVisibility());
        assertEquals("3h 30min", text(activity, R.id.fitband_sleep_deep));
        assertEquals("4h 0min", text(activity, R.id.fitband_sleep_light));
        assertEquals("0h 30min", text(activity, R.id.fitband_sleep_awake));
        assertEquals("7h 30min", text(activity, R.id.fitband_sleep_sleep));

        click(activity, R.id.tab_training);
        click(activity, R.id.device_btn_week);
        idleFrames();
        // The week view over training shows the band's run: 3000 steps and 250 kcal, and 8 km/h
        // gives 60 / 8 = 7.5 min per km.
        assertEquals("3000", text(activity, R.id.fitband_exercise_steps));
        assertEquals("250", text(activity, R.id.fitband_exercise_calories));
        assertEquals("8 km/h: 7.5 min a km", "7.5 min/km", text(activity, R.id.fitband_exercise_avg_pace));
        // The duration's format is not pinned down, only that some text is shown.
        assertFalse(text(activity, R.id.fitband_exercise_duration).isEmpty());
    }

    @Test
    public void aSundayBandDayIsOnTheFirstWeekPage() {
        MainActivity activity = createFirstProfile("Fritz");
        // Starts at least a week back and steps to the Sunday on or before it; only the hour is
        // zeroed, while minutes and seconds keep the current time.
        Calendar sunday = daysAgo(7);
        while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) sunday.add(Calendar.DAY_OF_YEAR, -1);
        sunday.set(Calendar.HOUR_OF_DAY, 0);
        // The 23 NUL characters each become ",0", so with the leading "[0" the array holds 24
        // zeros, one per hour.
        String hours = "[0" + new String(new char[23]).replace("\0", ",0") + "]";
        android.content.ContentValues day = new android.content.ContentValues();
        // date_recorded is stored in seconds, the Calendar's millis divided by 1000.
        day.put("date_recorded", sunday.getTimeInMillis() / 1000);
        day.put("userId", ARApplication.mActiveProfile.id);
        day.put("steps", 6000);
        day.put("calories", 200);
        day.put("distance", 4000);
        day.put("active_time", 0);
        day.put("inactive_time", 0);
        day.put("step_array", hours);
        day.put("calories_array", hours);
        day.put("distance_array", hours);
        Database.getInstance().getWritableDatabase().insert("daily", null, day);
        // No sync here: the screen can show only the row inserted straight into the database.
        GattDevicesTest.open(activity, 1, R.id.imageButton4);
        click(activity, R.id.tab_activity);
        click(activity, R.id.device_btn_week);
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.log_viewPager)).setCurrentItem(0);
        idleFrames();
        assertEquals("6000", text(activity, R.id.fitband_activity_steps));
    }

    @Test
    public void theTrainingTimeScaleIsWholeHoursInAnyZone() throws Exception {
        // Default zones are global to the JVM. Both the java.util and the Joda defaults are set
        // here, and both are restored in the finally block so later tests run in the original
        // zone.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
        org.joda.time.DateTimeZone.setDefault(org.joda.time.DateTimeZone.forID("Europe/Berlin"));
        try {
            MainActivity activity = sync(createFirstProfile("Gert"), band());
            click(activity, R.id.tab_training);
            click(activity, R.id.device_btn_week);
            click(activity, R.id.fitband_exercise_time_button);
            idleFrames();
            Object graph = ScalesTest.visible(activity, com.garberen.deviceFragments.GraphFragmentFitband.class);
            // max_exercise is read by reflection from the visible graph fragment and must be 3600
            // seconds, one whole hour.
            assertEquals("30 min on a 1 h scale", 3600, GattDevicesTest.field(graph, "max_exercise"));
        } finally {
            java.util.TimeZone.setDefault(zone);
            org.joda.time.DateTimeZone.setDefault(org.joda.time.DateTimeZone.forTimeZone(zone));
        }
    }

    /** The texts drawn on the graph page shown. */
    static List<String> graphTexts(MainActivity activity) throws Exception {
        // The graph keeps its canvas in mCanvas; Robolectric's ShadowCanvas records every drawn
        // text, so its history gives the labels in drawing order.
        Object graph = ScalesTest.visible(activity, com.garberen.deviceFragments.GraphFragmentFitband.class);
        org.robolectric.shadows.ShadowCanvas canvas = org.robolectric.Shadows.shadowOf((android.graphics.Canvas) GattDevicesTest.field(graph, "mCanvas"));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.add(canvas.getDrawnTextEvent(i).text);
        return texts;
    }

    @Test
    public void trainingLabelsFollowTheirBars() throws Exception {
        MainActivity activity = sync(createFirstProfile("Hans"), band());
        // A 30-minute walk at 20:00 today, added through the app's exercise helper beside the
        // band's morning run; its end is 1800 s after its start.
        Calendar late = daysAgo(0);
        late.set(Calendar.HOUR_OF_DAY, 20);
        late.set(Calendar.MINUTE, 0);
        late.set(Calendar.SECOND, 0);
        de.zalterix.arival.kkBFADataCollection walk = new de.zalterix.arival.kkBFADataCollection();
        walk.setData("date_recorded", late.getTimeInMillis() / 1000, de.zalterix.arival.kkBFAEnums.unitType.NONE);
        walk.setData("date_recorded_end", late.getTimeInMillis() / 1000 + 1800, de.zalterix.arival.kkBFAEnums.unitType.NONE);
        for (String field : new String[] {"steps", "calories", "duration"}) walk.setData(field, 100, de.zalterix.arival.kkBFAEnums.unitType.NONE);
        walk.setData("distance", 1.0, de.zalterix.arival.kkBFAEnums.unitType.LENGTH_KM);
        // The walk's 8.0 average speed is the top speed of the week, and the week check below
        // expects the pace labels 6, 4 and 2 on that scale.
        walk.setData("avg_speed", 8.0, de.zalterix.arival.kkBFAEnums.unitType.NONE);
        walk.setData("avg_speed_array", "[]", de.zalterix.arival.kkBFAEnums.unitType.NONE);
        de.zalterix.arival.kkBFAExerciseDataHelper.addExerciseEntryToDb(Database.getInstance().getWritableDatabase(), walk, ARApplication.mActiveProfile.id, false);
        // Leaving the screen and opening it again makes it read the database once more, now with
        // the walk in it.
        GattDevicesTest.back(activity);
        GattDevicesTest.open(activity, 1, R.id.imageButton4);
        click(activity, R.id.tab_training);

        // 8 km/h at most: the pace bars reach 8 min, and so do the labels
        click(activity, R.id.device_btn_week);
        idleFrames();
        assertTrue(graphTexts(activity).containsAll(Arrays.asList("6", "4", "2")));

        // the day's labels run from the first workout's start, the band's at 7:00, shown as the graph shows times
        click(activity, R.id.device_btn_day);
        idleFrames();
        late.set(Calendar.HOUR_OF_DAY, 7);
        long run = late.getTimeInMillis();
        // Subtracting the zone's offset before formatting in the default zone matches how the
        // graph shows times: in a zone at UTC+1, 7:00 becomes the label "06:00".
        String first = new java.text.SimpleDateFormat("HH:mm").format(run - java.util.TimeZone.getDefault().getOffset(run));
        assertTrue(graphTexts(activity).contains(first));
    }

    /** A second sync in the same run: the band is picked again and read, and the delete question follows. */
    static void syncAgain(MainActivity activity, BlePeer band) {
        // The first click drops the current link, which the silent-band test shows closes the
        // connection; the second starts a new scan for the advertisement below.
        click(activity, R.id.device_btn_scan);
        click(activity, R.id.device_btn_scan);
        band.advertise("Band", 0x1500);
        ((ListView) activity.findViewById(R.id.device_list_list)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        band.connect();
    }

    static boolean deleteSent(BlePeer band) {
        // Any write with 0xFD in byte 19 counts, wherever it sits in the log.
        for (byte[] w : band.written) if ((w[19] & 0xFF) == 0xFD) return true;
        return false;
    }

    @Test
    public void deleteAfterTransferAsksAlwaysDeletesOrNever() throws InterruptedException {
        BlePeer band = band();
        MainActivity activity = sync(createFirstProfile("Carl"), band);
        Thread.sleep(1100); // the band's days come again a moment later
        syncAgain(activity, band);
        long profile = ARApplication.mActiveProfile.id;
        // The second sync receives the same two days again, and they must not become new rows.
        assertEquals("the second sync adds no duplicate days", 2, rows("daily", profile));
        // The delete question is the latest dialog, and no delete write may reach the band until
        // its positive button is pressed.
        android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        assertFalse(deleteSent(band));
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(deleteSent(band));

        // Setting the active profile's field directly switches the mode without the settings
        // screen; clearing the log leaves only this sync's writes to check.
        ARApplication.mActiveProfile.fitband_delete_after_transfer = "always";
        band.written.clear();
        syncAgain(activity, band);
        // With "always" the delete goes out without any dialog click.
        assertTrue(deleteSent(band));

        ARApplication.mActiveProfile.fitband_delete_after_transfer = "never";
        band.written.clear();
        syncAgain(activity, band);
        assertFalse(deleteSent(band));
    }

    @Test
    public void settingsAreSavedAndWrittenToTheBand() {
        BlePeer band = band();
        MainActivity activity = sync(createFirstProfile("Dora"), band);
        // Drops the sync's writes, so settingsPacket finds only the packets of this save.
        band.written.clear();
        click(activity, R.id.device_btn_settings);
        ((android.widget.Spinner) activity.findViewById(R.id.edit_profile_spinner_fitband_vibration)).setSelection(1);
        ((android.widget.Spinner) activity.findViewById(R.id.edit_profile_spinner_fitband_movetime_enabled)).setSelection(1);
        // The move-time reminder is entered as 1 hour and 15 minutes. The profile stores 1 × 60 +
        // 15 = 75 minutes, while the packet carries 1 and 15 apart, at bytes 16 and 17.
        type(activity, R.id.edit_profile_input_fitband_movetime, "1");
        type(activity, R.id.edit_profile_input_fitband_movetime2, "15");
        type(activity, R.id.edit_profile_input_fitband_window, "10");
        click(activity, R.id.edit_profile_input_fitband_wake_up);
        // The wake-up field opens a TimePickerDialog; confirming 6:45 sends hour and minute
        // separately, at bytes 6 and 7 of the second packet.
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.updateTime(6, 45);
        picker.getButton(android.app.TimePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        click(activity, R.id.edit_fitband_btn_update);

        com.garberen.data.Profile saved = com.garberen.data.Profile.loadProfileFromDB(ARApplication.mActiveProfile.id);
        // Spinner position 1 turns vibration off and the move-time reminder on.
        assertFalse(saved.fitband_vibration);
        assertTrue(saved.fitband_movetime_enabled);
        assertEquals(75, saved.fitband_movetime);
        assertEquals(6, saved.fitband_wake_up_hour);
        assertEquals(45, saved.fitband_wake_up_minute);
        assertEquals(10, saved.fitband_window);

        byte[] first = settingsPacket(band, 0), second = settingsPacket(band, 1);
        assertNotNull(first);
        assertNotNull(second);
        // The two SET packets are told apart by byte 18 being 0 or 1. Only bit 0x20 of the second
        // packet's byte 3 is checked, whatever its other bits hold.
        assertEquals(1, first[17]);
        assertEquals(0x20, second[3] & 0x20);
        assertEquals(6, second[6]);
        assertEquals(45, second[7]);
        assertEquals(10, second[8]);
        assertEquals(1, second[16]);
        assertEquals(15, second[17]);
        // The state label reads connected again only once the writes have finished.
        assertEquals("the write's end", activity.getString(R.string.device_connected), text(activity, R.id.device_tv_connection_state));

        band.written.clear();
        click(activity, R.id.device_btn_settings);
        type(activity, R.id.edit_profile_input_fitband_window, "25");
        click(activity, R.id.edit_fitband_btn_update);
        // A window of 25 is both sent and stored as 20.
        assertEquals("a second save writes again, at most 20", 20, settingsPacket(band, 1)[8]);
        assertEquals(20, com.garberen.data.Profile.loadProfileFromDB(ARApplication.mActiveProfile.id).fitband_window);
    }

    static byte[] settingsPacket(BlePeer band, int index) {
        // Scans the whole log and keeps the last SET packet with that index, so a resent packet
        // wins; the result is null when none was written.
        byte[] packet = null;
        for (byte[] w : band.written) if (w[0] == 'S' && w[1] == 'E' && w[2] == 'T' && w[18] == index) packet = w;
        return packet;
    }

    static String bandTile(MainActivity activity) {
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.main_home_pager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        return text(activity, R.id.home_subtext_fitband);
    }

    @Test
    public void eachProfileBringsItsOwnBandTargetsOnSwitchAndStart() throws Exception {
        // With no profile yet, start() lands on the profile form.
        MainActivity activity = start();
        type(activity, R.id.edit_profile_input_name, "Mara");
        type(activity, R.id.edit_profile_input_weight, "60");
        type(activity, R.id.edit_profile_input_height, "170");
        // Mara gets her own target of 1000 kcal, while Tom below keeps the default.
        type(activity, R.id.edit_profile_input_target_calories, "1000");
        click(activity, R.id.edit_profile_btn_create);
        sync(activity, band());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity);
        assertTrue(shadow.clickMenuItem(2)); // new profile, with 2000 kcal
        type(activity, R.id.edit_profile_input_name, "Tom");
        type(activity, R.id.edit_profile_input_weight, "80");
        type(activity, R.id.edit_profile_input_height, "185");
        click(activity, R.id.edit_profile_btn_create);
        assertEquals("Tom", ARApplication.mActiveProfile.name);
        assertTrue(shadow.clickMenuItem(100)); // Mara

        // Switching back to Mara brings her target with her: 500 / 1000 = 50%.
        assertEquals("500 of Mara's 1000 kcal", "50%", bandTile(activity));

        // Dropping the singletons and starting afresh checks that the active profile and its
        // target come back from storage.
        dropSingletons();
        assertEquals("50%", bandTile(start()));
    }

    @Test
    public void silentBandIsRetriedAndTheScanButtonCancels() {
        BlePeer band = band();
        MainActivity activity = sync(createFirstProfile("Emil"), band);
        click(activity, R.id.device_btn_scan);
        assertEquals(activity.getString(R.string.device_disconnected), text(activity, R.id.device_tv_connection_state));
        // A scan click while connected shows disconnected and closes the first connection.
        assertTrue(org.robolectric.Shadows.shadowOf(band.gatts().get(0)).isClosed());

        click(activity, R.id.device_btn_scan);
        band.advertise("Band", 0x1500);
        ((ListView) activity.findViewById(R.id.device_list_list)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // Counted before the drops, so the check below sees only the connections that retries
        // opened.
        int connections = band.gatts().size();
        // One more drop than the allowed tries. Each 2-second idle lets a retry's delay pass; each
        // of the first MAX_RECONNECT_TRIES drops opens one new connection, and the last opens
        // none.
        for (int i = 0; i < FitbandFragment.MAX_RECONNECT_TRIES + 1; i++) {
            band.disconnect(133);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        }
        assertEquals(connections + FitbandFragment.MAX_RECONNECT_TRIES, band.gatts().size());
        assertEquals(activity.getString(R.string.device_disconnected), text(activity, R.id.device_tv_connection_state));
        // Every connection, the first one and each retry, has to end closed.
        for (android.bluetooth.BluetoothGatt dropped : band.gatts())
            assertTrue("a dropped link does not reconnect on its own", org.robolectric.Shadows.shadowOf(dropped).isClosed());
    }
}
