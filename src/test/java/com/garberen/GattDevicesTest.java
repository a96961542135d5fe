/*
 * Drives the pulse strap, oximeter and footpod screens end to end against BlePeer fakes, checking
 * what each screen shows and what lands in the database. Each test builds a peer with its
 * services, then uses pick to open a home tile, choose the advertised peer from the device list
 * and connect it. After that, send pushes notification bytes that the app parses, and lastWritten
 * shows the app's reply. Some later tests skip the device and call open on stored records, then
 * reach into fragments by reflection through field to check graph sizes.
 */
package com.garberen;

import static com.garberen.BlePeer.bytes;
import static com.garberen.BlePeer.sig;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garberen.data.FootpodRecord;
import com.garberen.data.OxygenRecord;
import com.garberen.data.PulseRecord;
import com.garberen.deviceFragments.PulseStatsFragmentOxymeter;

import de.zalterix.arival.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Pulse strap, pulse oximeter and footpod, each played through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class GattDevicesTest extends AppTest {
    /**
     * The strap test sends this characteristic's heart rate payloads, and the wrong-strap test
     * leaves it out.
     */
    static final UUID HEART_RATE = sig(0x2A37);
    /**
     * 16-bit ids written into the standard Bluetooth base UUID; the oximeter service and its five
     * characteristics share this form.
     */
    static final UUID OXIMETER = UUID.fromString("0000cd00-0000-1000-8000-00805f9b34fb");
    static final UUID CD01 = UUID.fromString("0000cd01-0000-1000-8000-00805f9b34fb");
    static final UUID FOOTPOD_NOTIFY = sig(0x2A53);
    static final UUID FOOTPOD_WRITE = sig(0x2A55);

    /**
     * The addresses differ per device kind, so a screen that reconnects to its latest device can
     * tell them apart.
     */
    static BlePeer strap() {
        return new BlePeer("00:22:33:44:55:01").service(sig(0x180D), HEART_RATE);
    }

    static BlePeer oximeter() {
        // The peer offers all five cd-characteristics; missingCharacteristicsSaveNothing shows
        // that offering only cd01 is refused.
        BlePeer peer = new BlePeer("00:22:33:44:55:02");
        String[] ids = {"cd01", "cd02", "cd03", "cd04", "cd20"};
        UUID[] charas = new UUID[ids.length];
        for (int i = 0; i < ids.length; i++) charas[i] = UUID.fromString("0000" + ids[i] + "-0000-1000-8000-00805f9b34fb");
        return peer.service(OXIMETER, charas);
    }

    static BlePeer footpod() {
        return new BlePeer("00:22:33:44:55:03").service(sig(0x1814), FOOTPOD_NOTIFY, FOOTPOD_WRITE);
    }

    /** Opens the tile's screen, and picks the device from the list. */
    static MainActivity pick(MainActivity activity, int page, int tile, BlePeer device, String name) {
        // Runs before the tile is tapped, so the device screen finds an adapter when it opens.
        BlePeer.adapter();
        tapTile(activity, page, tile);
        // The advertised peer must be the first list row, because the click below always takes
        // position 0.
        device.advertise(name, 0x180D);
        ((ListView) activity.findViewById(R.id.device_list_list)).performItemClick(null, 0, 0);
        // Drains the click's posted work, such as starting the connection, before the peer reports
        // itself connected.
        ShadowLooper.idleMainLooper();
        device.connect();
        return activity;
    }

    /**
     * Packs SpO2 as tenths in a little-endian 16-bit value followed by the pulse byte: 98.2 gives
     * 982, sent as 0xD6, 0x03, then 64.
     */
    static byte[] oxygen(double spo2, int pulse) {
        int raw = (int) Math.round(spo2 * 10);
        return bytes(raw & 0xFF, raw >> 8, pulse);
    }

    /**
     * Two little-endian 16-bit counts: 5000 steps are sent as 0x88, 0x13.
     */
    static byte[] day(int steps, int jumps) {
        return bytes(steps & 0xFF, steps >> 8, jumps & 0xFF, jumps >> 8);
    }

    static void back(MainActivity activity) {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pulseStrapShowsLiveRateAndRecordsASession() {
        BlePeer strap = strap();
        MainActivity activity = pick(createFirstProfile("Anna"), 0, R.id.imageButton2, strap, "Strap");
        assertEquals(activity.getString(R.string.device_connected), text(activity, R.id.device_tv_connection_state));
        // First byte 0x00 marks an 8-bit rate; with 0x01 the next two bytes form a little-endian
        // 16-bit rate, so 0x2C, 0x01 reads as 300.
        strap.send(HEART_RATE, bytes(0x00, 72));
        assertEquals("72 " + activity.getString(R.string.pulse_metrics), text(activity, R.id.pulse_tv_value));
        strap.send(HEART_RATE, bytes(0x01, 0x2C, 0x01));
        assertEquals("300 " + activity.getString(R.string.pulse_metrics), text(activity, R.id.pulse_tv_value));

        // The record button toggles a session: the first click starts it and the second ends and
        // saves it, so only the 70 and 80 samples count, giving average 75.
        click(activity, R.id.device_btn_record);
        strap.send(HEART_RATE, bytes(0x00, 70));
        strap.send(HEART_RATE, bytes(0x00, 80));
        click(activity, R.id.device_btn_record);
        List<PulseRecord> records = PulseRecord.loadAllForProfile(ARApplication.mActiveProfile.id);
        assertEquals(1, records.size());
        assertEquals(75, records.get(0).average);
        assertEquals(70, records.get(0).min);
        assertEquals(80, records.get(0).max);
        assertEquals(1, PulseRecord.loadAllAfter(records.get(0).beginMillis).size());

        click(activity, R.id.device_btn_record);
        strap.send(HEART_RATE, bytes(0x00, 90));
        // A disconnect during a running session still saves it, so the profile now has two
        // sessions.
        strap.disconnect(0);
        assertEquals(2, PulseRecord.loadAllForProfile(ARApplication.mActiveProfile.id).size());
        assertEquals(activity.getString(R.string.device_disconnected), text(activity, R.id.device_tv_connection_state));

        back(activity);
        assertEquals("90", text(activity, R.id.home_subtext_pulse));
    }

    @Test
    public void oximeterReadingsAreSavedWithADecimalPointInAnyLocale() {
        // German formatting uses a decimal comma, and the expected strings below are built with
        // String.format in the same default locale, so a stored value is only right if it was
        // parsed from the bytes and not from formatted text.
        Locale.setDefault(Locale.GERMANY);
        try {
            BlePeer oximeter = oximeter();
            MainActivity activity = pick(createFirstProfile("Ben"), 1, R.id.imageButton1, oximeter, "Oxi");
            assertArrayEquals(bytes(0x01), oximeter.lastWritten());
            oximeter.send(CD01, oxygen(98.2, 64));
            oximeter.send(CD01, oxygen(93.4, 70));
            List<OxygenRecord> records = OxygenRecord.loadAllForProfile(ARApplication.mActiveProfile.id);
            assertEquals(2, records.size());
            assertEquals(98.2f, records.get(0).value, 0.01f);
            assertEquals(64f, records.get(0).heartbeat, 0.01f);
            assertEquals(93.4f, records.get(1).value, 0.01f);
            click(activity, R.id.device_btn_toogle_stats);
            PulseStatsFragmentOxymeter stats = ScalesTest.visible(activity, PulseStatsFragmentOxymeter.class);
            // The stats average covers both readings: (98.2 + 93.4) / 2 = 95.8.
            assertEquals(String.format("%.1f%%", 95.8f), ((TextView) stats.getView().findViewById(R.id.tv_stats_average)).getText().toString());
            back(activity);
            ((android.support.v4.view.ViewPager) activity.findViewById(R.id.main_home_pager)).setCurrentItem(1, false);
            ShadowLooper.idleMainLooper();
            // The home tile shows the latest reading together with its pulse, as SpO2 and then
            // "/70".
            assertEquals(String.format("%.1f%%", 93.4f) + "/70", text(activity, R.id.home_subtext_oxygen));
        } finally {
            // Restores the default locale even when an assertion fails, so later tests do not run
            // under German formatting.
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void footpodReadsSevenDaysAndCalibrates() {
        BlePeer footpod = footpod();
        MainActivity activity = pick(createFirstProfile("Carl"), 1, R.id.imageButton2, footpod, "Pod");
        // On connect the app writes 0x01; the footpod's 0x01 notify makes it answer 0x02, and the
        // seven day packets follow.
        assertArrayEquals(bytes(0x01), footpod.lastWritten());
        footpod.send(FOOTPOD_NOTIFY, bytes(0x01));
        assertArrayEquals(bytes(0x02), footpod.lastWritten());
        // Packet i stands for the day i days before today; the days with all zeros are not stored,
        // which leaves 3 records.
        int[][] days = {{5000, 12}, {0, 0}, {3000, 4}, {0, 0}, {0, 0}, {0, 0}, {900, 0}};
        for (int[] d : days) footpod.send(FOOTPOD_NOTIFY, day(d[0], d[1]));

        List<FootpodRecord> records = FootpodRecord.loadAllForProfile(ARApplication.mActiveProfile.id);
        assertEquals(3, records.size());
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Records come back oldest first, so index 2 is today's packet, stamped at local midnight.
        assertEquals(midnight.getTimeInMillis(), records.get(2).timeMillis);
        assertEquals(5000, records.get(2).steps);
        // Index 1 is the third packet, dated two midnights back.
        midnight.add(Calendar.DAY_OF_YEAR, -2);
        assertEquals(midnight.getTimeInMillis(), records.get(1).timeMillis);
        assertEquals(activity.getString(R.string.device_download_success), text(activity, R.id.device_tv_connection_state));
        assertEquals("5000 " + activity.getString(R.string.footpod_metric_steps), text(activity, R.id.footpod_tv_steps));
        assertEquals("12 " + activity.getString(R.string.footpod_metric_jumps), text(activity, R.id.footpod_tv_jumps));
        // 5000 steps of the profile's 110 cm running step: 5.5 km, over the 10 weekly hours 0.55 km/h
        assertEquals(String.format("%.1f", 5.5f) + " km", text(activity, R.id.footpod_tv_distance));
        assertTrue(text(activity, R.id.footpod_tv_speed).startsWith(String.format("%.1f", 0.55f)));

        // Calibration is a chain of dialogs: a positive answer to the first writes 0x10, while a
        // negative one opens another dialog whose positive answer writes 0x11, and the next
        // positive answer writes 0x12.
        click(activity, R.id.device_btn_calibrate);
        AlertDialog where = (AlertDialog) ShadowDialog.getLatestDialog();
        where.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(bytes(0x10), footpod.lastWritten());
        click(activity, R.id.device_btn_calibrate);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(bytes(0x11), footpod.lastWritten());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(bytes(0x12), footpod.lastWritten());
        back(activity);
        assertEquals("today's steps", "5000", text(activity, R.id.home_subtext_footpod));

        // Counts the GATT connections made so far, so the check below can see that reopening the
        // tile makes exactly one more.
        int connections = footpod.gatts().size();
        tapTile(activity, 1, R.id.imageButton2);
        assertNull("no pulse strap list over the footpod", activity.findViewById(R.id.device_list_list));
        assertEquals(connections + 1, footpod.gatts().size());
    }

    @Test
    public void footpodDisconnectMidDownloadFailsAndKeepsReadDays() {
        BlePeer footpod = footpod();
        MainActivity activity = pick(createFirstProfile("Dora"), 1, R.id.imageButton2, footpod, "Pod");
        footpod.send(FOOTPOD_NOTIFY, bytes(0x01));
        footpod.send(FOOTPOD_NOTIFY, day(4000, 2));
        // The status passed here is not 0, unlike the strap's clean disconnect, and the screen
        // reports a failed download.
        footpod.disconnect(8);
        assertEquals(activity.getString(R.string.device_download_fail), text(activity, R.id.device_tv_connection_state));
        // The day read before the disconnect stays saved.
        assertEquals(1, FootpodRecord.loadAllForProfile(ARApplication.mActiveProfile.id).size());
    }

    @Test
    public void missingCharacteristicsSaveNothing() {
        // The service carries 0x2A38 instead of the heart rate characteristic 0x2A37.
        BlePeer wrongStrap = new BlePeer("00:22:33:44:55:01").service(sig(0x180D), sig(0x2A38));
        MainActivity activity = pick(createFirstProfile("Emil"), 0, R.id.imageButton2, wrongStrap, "Strap");
        assertEquals(activity.getString(R.string.device_characteristics_not_found), text(activity, R.id.device_tv_connection_state));
        back(activity);

        BlePeer wrongOximeter = new BlePeer("00:22:33:44:55:02").service(OXIMETER, CD01);
        pick(activity, 1, R.id.imageButton1, wrongOximeter, "Oxi");
        assertEquals(activity.getString(R.string.device_characteristics_not_found), text(activity, R.id.device_tv_connection_state));
        // Data arriving on the one characteristic the peer has is ignored once the screen has
        // reported characteristics as not found.
        wrongOximeter.send(CD01, oxygen(97.0, 60));
        assertTrue(OxygenRecord.loadAllForProfile(ARApplication.mActiveProfile.id).isEmpty());
        back(activity);

        // The footpod lacks its write characteristic, so no download can start.
        BlePeer wrongPod = new BlePeer("00:22:33:44:55:03").service(sig(0x1814), FOOTPOD_NOTIFY);
        pick(activity, 1, R.id.imageButton2, wrongPod, "Pod");
        assertEquals(activity.getString(R.string.device_characteristics_not_found), text(activity, R.id.device_tv_connection_state));
        assertTrue(FootpodRecord.loadAllForProfile(ARApplication.mActiveProfile.id).isEmpty());
    }

    /** Opens the tile's screen with no device, its list closed. */
    static void open(MainActivity activity, int page, int tile) {
        BlePeer.adapter();
        tapTile(activity, page, tile);
        // Closes the device list so the screen shows its records without a peer being picked.
        activity.showDeviceListView(false);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Writes a reading straight into the active profile, bypassing the device.
     */
    static void saveOxygen(float spo2, float pulse, long time) {
        OxygenRecord oxygen = new OxygenRecord();
        oxygen.value = spo2;
        oxygen.heartbeat = pulse;
        oxygen.timeMillis = time;
        oxygen.writeToDB(ARApplication.mActiveProfile.id);
    }

    static String statsAverage(MainActivity activity) {
        // ScalesTest.visible is given the general PulseStatsFragment class, so both the pulse and
        // the oximeter screens can be read with this helper.
        android.support.v4.app.Fragment stats = ScalesTest.visible(activity, com.garberen.deviceFragments.PulseStatsFragment.class);
        return ((TextView) stats.getView().findViewById(R.id.tv_stats_average)).getText().toString();
    }

    @Test
    public void weekPagesStartOnMondayInASundayFirstLocale() {
        MainActivity activity = createFirstProfile("Gina");
        Calendar sunday = Calendar.getInstance();
        // Going back seven days and then to a Sunday puts the records in an earlier week than the
        // current one, whichever day a week starts on.
        sunday.add(Calendar.DAY_OF_YEAR, -7);
        while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) sunday.add(Calendar.DAY_OF_YEAR, -1);
        // At 10:00 the one-minute session stays well inside that Sunday.
        sunday.set(Calendar.HOUR_OF_DAY, 10);
        PulseRecord pulse = new PulseRecord();
        pulse.addValue(sunday.getTimeInMillis(), 70);
        pulse.addValue(sunday.getTimeInMillis() + 60000, 80);
        pulse.writeToDB(ARApplication.mActiveProfile.id);
        // A pulse of 0 tests a span that has readings but no usable pulse values.
        saveOxygen(97, 0, sunday.getTimeInMillis());

        open(activity, 0, R.id.imageButton2);
        click(activity, R.id.device_btn_week);
        click(activity, R.id.device_btn_toogle_stats);
        // The two session samples 70 and 80 average to 75.
        assertEquals("75", statsAverage(activity));
        back(activity);

        // a span whose pulses are all 0 has no lowest and highest pulse record to miss
        open(activity, 1, R.id.imageButton1);
        click(activity, R.id.device_btn_week);
        click(activity, R.id.device_btn_toogle_stats);
        assertEquals(String.format("%.1f%%", 97f), statsAverage(activity));
    }

    @Test
    public void graphsComeBackWithTheirRecords() {
        MainActivity activity = createFirstProfile("Hugo");
        saveOxygen(97, 60, System.currentTimeMillis());
        open(activity, 1, R.id.imageButton1);
        // back from another screen, the day graph again
        MenuTest.menu(activity, R.id.menu_settings);
        back(activity);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.log_viewPager);
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(ScalesTest.visible(activity, com.garberen.deviceFragments.GraphFragmentOxymeter.class) != null);
        // the graph drawn again in a recreated activity
        activity.recreate();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches the class and then each superclass, returning the first declared field with the
     * name, so a subclass field hides a parent field of the same name.
     */
    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (!f.getName().equals(name)) continue;
                f.setAccessible(true);
                return f.get(o);
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Test
    public void footpodBarsFitTheirMonthAndYear() throws Exception {
        MainActivity activity = createFirstProfile("Ida");
        Calendar day = Calendar.getInstance();
        // The do-while steps back at least one month and stops at the first month that has 30
        // days, so the month graph has 30 slots.
        do day.add(Calendar.MONTH, -1); while (day.getActualMaximum(Calendar.DAY_OF_MONTH) != 30);
        day.set(Calendar.HOUR_OF_DAY, 12);
        for (int d = 14; d <= 16; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            FootpodRecord record = new FootpodRecord();
            record.steps = 4000;
            record.jump = 0;
            record.timeMillis = day.getTimeInMillis();
            record.writeToDB(ARApplication.mActiveProfile.id);
        }
        open(activity, 1, R.id.imageButton2);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.log_viewPager);

        // the year bar sums the month's three days
        click(activity, R.id.device_btn_year);
        pager.setCurrentItem(0);
        Object year = ScalesTest.visible(activity, com.garberen.deviceFragments.GraphFragmentFootpod.class);
        // The year view's highest bar is the month total, 3 × 4000 = 12000.
        assertEquals(12000, field(year, "maxSteps"));

        // the 15th at noon lies in the 15th of 30 day slots
        click(activity, R.id.device_btn_month);
        pager.setCurrentItem(0);
        Object month = ScalesTest.visible(activity, com.garberen.deviceFragments.GraphFragmentFootpod.class);
        java.lang.reflect.Method rect = month.getClass().getDeclaredMethod("getRectForTime", long.class, int.class, int.class);
        rect.setAccessible(true);
        day.set(Calendar.DAY_OF_MONTH, 15);
        int width = (Integer) field(month, "mCanvasWidth") - 2 * (Integer) field(month, "mCanvasMarginHorizontal");
        // Each slot is width / 30 pixels, rounded down, and the 15th is slot index 14: with a
        // width of 300 its left edge is 140.
        assertEquals(14 * (width / 30), ((android.graphics.Rect) rect.invoke(month, day.getTimeInMillis(), 0, width)).left);
    }

    @Test
    public void reopenedScreensReconnectToTheirLatestDevice() {
        BlePeer strap = strap();
        MainActivity activity = pick(createFirstProfile("Finn"), 0, R.id.imageButton2, strap, "Strap");
        back(activity);
        BlePeer oximeter = oximeter();
        pick(activity, 1, R.id.imageButton1, oximeter, "Oxi");
        back(activity);
        // Both counts are taken after the first connections, so each reopen below should add
        // exactly one.
        int strapConnections = strap.gatts().size(), oximeterConnections = oximeter.gatts().size();

        tapTile(activity, 0, R.id.imageButton2);
        // With a remembered device the tile opens with no device list and connects straight away.
        assertNull(activity.findViewById(R.id.device_list_list));
        assertEquals(strapConnections + 1, strap.gatts().size());
        // The new connection is only reported as established here, and after that the readings
        // reach the screen.
        strap.connect();
        strap.send(HEART_RATE, bytes(0x00, 66));
        assertEquals("66 " + activity.getString(R.string.pulse_metrics), text(activity, R.id.pulse_tv_value));
        back(activity);

        tapTile(activity, 1, R.id.imageButton1);
        assertNull(activity.findViewById(R.id.device_list_list));
        assertEquals(oximeterConnections + 1, oximeter.gatts().size());
        // The oximeter screen also reconnects, and it shows its connection state.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_tv_connection_state).getVisibility());
    }
}
