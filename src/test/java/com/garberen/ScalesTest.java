/*
 * Pairs simulated Bluetooth LE scales and wrist blood pressure monitors with the device screens
 * and checks what gets stored and shown. Each BlePeer gets its services, advertises a name, is
 * picked from the device list and connected. The helpers below then build measurement packets byte
 * by byte, low byte first, and send them to a characteristic, and disconnecting ends the download.
 * Readings land under the active profile or, under profile id -1, in the memory list, from which
 * they can be moved to the profile. Later tests cover the stats and graph pagers, the help
 * overlay, the order in which back closes things, and pixel checks on a rendered pressure graph.
 */
package com.garberen;

import static com.garberen.BlePeer.bytes;
import static com.garberen.BlePeer.sig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garberen.data.LSPairing;
import com.garberen.data.PressureRecord;
import com.garberen.data.WeightRecord;
import com.garberen.deviceFragments.GraphFragment;

import de.zalterix.arival.R;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The scales and wrist pressure screens with the devices played through Robolectric's Bluetooth
 * shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ScalesTest extends AppTest {
    /**
     * Two distinct addresses, so a scale and a monitor are separate peers; the refused pairing
     * test reuses the scale address for a peer with other services.
     */
    static final String SCALE = "00:11:22:33:44:55";
    static final String MONITOR = "00:11:22:33:44:66";

    /**
     * The scale offers two services with one characteristic each; weight packets go to sig(0x2A9D)
     * and composition packets to sig(0x2A9C).
     */
    static BlePeer scale() {
        return new BlePeer(SCALE).service(sig(0x181D), sig(0x2A9D)).service(sig(0x181B), sig(0x2A9C));
    }

    static BlePeer monitor() {
        return new BlePeer(MONITOR).service(sig(0x1810), sig(0x2A35));
    }

    /** Weight Measurement in kg, no time stamp. */
    static byte[] weight(double kg) {
        // Weight counts in steps of 0.005 kg, low byte first after the flags byte: 72.0 kg gives
        // 14400 = 0x3840, sent as 0x40, 0x38. The high byte is not masked, so two bytes suffice
        // only below 327.68 kg.
        int raw = (int) Math.round(kg / 0.005);
        return bytes(0x00, raw & 0xFF, raw >> 8);
    }

    /** Weight Measurement in kg with the scale's time stamp. */
    static byte[] weight(double kg, Calendar at) {
        // Flags 0x02 add the time stamp: year low byte first, month + 1 because Calendar months
        // start at 0, then day, hour, minute and second, ten bytes in all.
        int raw = (int) Math.round(kg / 0.005);
        int year = at.get(Calendar.YEAR);
        return bytes(0x02, raw & 0xFF, raw >> 8, year & 0xFF, year >> 8, at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH),
                at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND));
    }

    /** Body Composition: fat %, muscle %, fat free mass, soft lean mass, water mass. */
    static byte[] composition(double fat, double muscle, double fatFree, double softLean, double water) {
        // The flags combine to 0x01D0, sent low byte first as 0xD0, 0x01. Percentages go in tenths
        // and masses in 0.005 kg steps: 21.5 % gives 215, and 56.0 kg gives 11200.
        int flags = 0x10 | 0x40 | 0x80 | 0x100;
        int f = (int) Math.round(fat * 10), m = (int) Math.round(muscle * 10);
        int ff = (int) Math.round(fatFree / 0.005), sl = (int) Math.round(softLean / 0.005), w = (int) Math.round(water / 0.005);
        return bytes(flags & 0xFF, flags >> 8, f & 0xFF, f >> 8, m & 0xFF, m >> 8, ff & 0xFF, ff >> 8, sl & 0xFF, sl >> 8, w & 0xFF, w >> 8);
    }

    /** Blood Pressure Measurement: mmHg as SFLOAT with exponent 0, time stamp, pulse rate. */
    static byte[] pressure(int systolic, int diastolic, int pulse, Calendar at) {
        // Each pressure value is one byte with a zero high byte, so only 0 to 255 mmHg fit; the
        // third value is sent as zero, and the pulse follows the time stamp.
        int year = at.get(Calendar.YEAR);
        return bytes(0x06, systolic, 0, diastolic, 0, 0, 0, year & 0xFF, year >> 8, at.get(Calendar.MONTH) + 1,
                at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND), pulse, 0);
    }

    /**
     * Calls BlePeer.adapter() and then taps the given tile on home page 0 to open that device's
     * screen with its device list.
     */
    static MainActivity open(MainActivity activity, int tile) {
        BlePeer.adapter();
        tapTile(activity, 0, tile);
        return activity;
    }

    /** The device is picked in the list, paired and connected for its download. */
    static void pickAndPair(MainActivity activity, BlePeer device, String name, int service) {
        device.advertise(name, service);
        ListView list = (ListView) activity.findViewById(R.id.device_list_list);
        // Clicking position 0 picks the first advertised device; idling lets the screen handle the
        // click and close the list before the peer connects.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        device.connect();
        device.connect();
    }

    /**
     * Each reading is sent as a composition packet followed by its weight packet; a single
     * disconnect after the last reading ends the download.
     */
    static void sendWeights(BlePeer scale, double... kgs) {
        for (double kg : kgs) {
            scale.send(sig(0x2A9C), composition(21.5, 38.0, 56.0, 53.0, 40.0));
            scale.send(sig(0x2A9D), weight(kg));
        }
        scale.disconnect(0);
    }

    static void back(MainActivity activity) {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scalePairedFromTheListSendsTwoReadings() {
        MainActivity activity = open(createFirstProfile("Anna"), R.id.imageButton1);
        BlePeer scale = scale();
        pickAndPair(activity, scale, "LS202-A1B2C3D4", 0x181D);
        assertNull("list closed", activity.findViewById(R.id.device_list_list));
        // The broadcast id stored for pairing is the part of the advertised name after "LS202-".
        assertTrue(LSPairing.getInstance().hasPairedBroadcastId("A1B2C3D4"));
        sendWeights(scale, 72.0, 72.4);

        List<WeightRecord> records = WeightRecord.loadAllForProfile(ARApplication.mActiveProfile.id);
        assertEquals(2, records.size());
        WeightRecord first = records.get(0);
        assertEquals(72.0f, first.weightkg, 0.01f);
        assertEquals(21.5f, first.fat, 0.01f);
        // The expected composition fits the packet: 40 kg of water in 72 kg is 55.6 %, and bones
        // at 3.0 kg is fat free mass 56 minus soft lean mass 53.
        assertEquals(55.6f, first.water, 0.1f);
        assertEquals(38.0f, first.muscle, 0.01f);
        assertEquals(3.0f, first.bones, 0.01f);
        // The screen shows the latest reading, 72.4, while the first stored record is 72.0.
        assertTrue(text(activity, R.id.scales_tv_weight).startsWith(String.format("%.1f", 72.4)));
        assertEquals(String.format("%.1f", 21.5f) + "%", text(activity, R.id.scales_tv_fat));
        assertEquals(activity.getString(R.string.device_download_success), text(activity, R.id.device_tv_connection_state));

        back(activity);
        assertTrue(text(activity, R.id.home_subtext_scale).startsWith(String.format("%.1f", 72.4)));
    }

    @Test
    public void reopenedScreenReconnectsToThePairedScaleWithoutTheList() {
        MainActivity activity = open(createFirstProfile("Ben"), R.id.imageButton1);
        BlePeer scale = scale();
        pickAndPair(activity, scale, "LS202-B1B2C3D4", 0x181D);
        sendWeights(scale, 80.0);
        back(activity);

        open(activity, R.id.imageButton1);
        // With the scale paired, reopening the screen skips the list, and one connect is enough
        // for the next download.
        assertNull(activity.findViewById(R.id.device_list_list));
        scale.connect();
        sendWeights(scale, 80.6);
        assertEquals(2, WeightRecord.loadAllForProfile(ARApplication.mActiveProfile.id).size());
    }

    @Test
    public void outlierGoesToTheMemoryListAndCanBeMovedToTheProfile() {
        MainActivity activity = open(createFirstProfile("Carl"), R.id.imageButton1);
        BlePeer scale = scale();
        pickAndPair(activity, scale, "LS202-C1B2C3D4", 0x181D);
        // Two readings carry the scale's time, two days ago at 08:00 and 08:05, and the third has
        // no time stamp; composition is sent only before the 75.0 kg reading.
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DAY_OF_YEAR, -2);
        twoDaysAgo.set(Calendar.HOUR_OF_DAY, 8);
        twoDaysAgo.set(Calendar.MINUTE, 0);
        scale.send(sig(0x2A9D), weight(70.0, twoDaysAgo));
        twoDaysAgo.add(Calendar.MINUTE, 5);
        scale.send(sig(0x2A9C), composition(21.5, 38.0, 56.0, 53.0, 40.0));
        scale.send(sig(0x2A9D), weight(75.0, twoDaysAgo));
        scale.send(sig(0x2A9D), weight(70.5));
        scale.disconnect(0);
        long profile = ARApplication.mActiveProfile.id;
        assertEquals(2, WeightRecord.loadAllForProfile(profile).size());
        // Profile id -1 holds the memory list: two readings went to the profile and one went
        // there.
        assertEquals(1, WeightRecord.loadAllForProfile(-1).size());
        // The newest entry is the 70.5 kg reading, which came without composition, so its fat
        // stays 0.
        assertEquals("a weight-only reading has no composition", 0f, WeightRecord.loadLastEntryForProfile(profile).fat, 0.01f);

        click(activity, R.id.device_btn_memory);
        ListView memory = (ListView) activity.findViewById(R.id.manual_list_list);
        assertEquals(1, memory.getAdapter().getCount());
        // Tapping an item's value selects it; fetching the row again without a recycled view
        // checks that the selection is kept in the adapter, not only in the old view.
        memory.getAdapter().getView(0, null, memory).findViewById(R.id.manual_item_value).performClick();
        TextView rebound = (TextView) memory.getAdapter().getView(0, null, memory).findViewById(R.id.manual_item_value);
        assertEquals("still selected", activity.getResources().getColor(R.color.brightred), rebound.getCurrentTextColor());
        click(activity, R.id.manual_list_btn_save);
        assertNull(activity.findViewById(R.id.manual_list_list));
        // Saving moves the selected reading to the profile, empties the memory list and closes it.
        assertEquals(3, WeightRecord.loadAllForProfile(profile).size());
        assertTrue(WeightRecord.loadAllForProfile(-1).isEmpty());
        // The log pager has one page per day from two days ago to today, three in all.
        assertEquals("two days ago to today", 3, ((ViewPager) activity.findViewById(R.id.log_viewPager)).getAdapter().getCount());
        back(activity);
        assertTrue(text(activity, R.id.home_subtext_scale).startsWith(String.format("%.1f", 70.5)));
    }

    @Test
    public void wristMonitorKeepsDeviceTimeAndOldReadingsGoToMemory() {
        MainActivity activity = open(createFirstProfile("Dora"), R.id.imageButton3);
        BlePeer monitor = monitor();
        pickAndPair(activity, monitor, "LS805-D1B2C3D4", 0x1810);
        Calendar now = Calendar.getInstance();
        // Milliseconds are cleared because the packet carries only whole seconds, so the stored
        // time can equal now exactly.
        now.set(Calendar.MILLISECOND, 0);
        Calendar hourAgo = (Calendar) now.clone();
        hourAgo.add(Calendar.HOUR_OF_DAY, -1);
        monitor.send(sig(0x2A35), pressure(131, 85, 70, hourAgo));
        monitor.send(sig(0x2A35), pressure(128, 84, 71, now));
        monitor.disconnect(0);

        List<PressureRecord> mine = PressureRecord.loadAllForProfile(ARApplication.mActiveProfile.id);
        // The reading from an hour ago goes to memory and the current one to the profile, each
        // keeping the monitor's time.
        assertEquals(1, mine.size());
        assertEquals(128f, mine.get(0).systolic, 0.01f);
        assertEquals(now.getTimeInMillis(), mine.get(0).timeMillis);
        List<PressureRecord> memory = PressureRecord.loadAllForProfile(-1);
        assertEquals(1, memory.size());
        assertEquals(hourAgo.getTimeInMillis(), memory.get(0).timeMillis);
        assertEquals("128", text(activity, R.id.pressure_tv_pressure));
        assertEquals("84", text(activity, R.id.pressure_tv_pressure_2));
        assertEquals("71", text(activity, R.id.pressure_tv_heartrate));
    }

    @Test
    public void refusedPairingAndUnreadableReadings() {
        MainActivity activity = open(createFirstProfile("Emil"), R.id.imageButton1);
        // Same address, but only a sig(0x180A) service without the scale's characteristics:
        // pairing is refused and the state shows disconnected.
        BlePeer wrong = new BlePeer(SCALE).service(sig(0x180A), sig(0x2A29));
        pickAndPair(activity, wrong, "LS202-E1B2C3D4", 0x181D);
        assertFalse(LSPairing.getInstance().hasPairedBroadcastId("E1B2C3D4"));
        assertEquals(activity.getString(R.string.device_disconnected), text(activity, R.id.device_tv_connection_state));

        click(activity, R.id.device_btn_scan);
        BlePeer scale = scale();
        pickAndPair(activity, scale, "LS202-E1B2C3D4", 0x181D);
        // Two bytes are one short of a weight packet without a time stamp, so the reading can't be
        // read: an error toast appears, the download fails and nothing is stored.
        scale.send(sig(0x2A9D), bytes(0x00, 0x10));
        assertEquals(activity.getString(R.string.pressure_error_reading_data), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.device_download_fail), text(activity, R.id.device_tv_connection_state));
        assertTrue(WeightRecord.loadAllForProfile(ARApplication.mActiveProfile.id).isEmpty());
    }

    @Test
    public void tabsAndToggleShowStatsAndGraphs() {
        MainActivity activity = open(createFirstProfile("Finn"), R.id.imageButton1);
        // Cancelling the list returns to the screen with the day tab active and, with no data, the
        // no_data text.
        click(activity, R.id.device_list_btn_cancel);
        assertNull(activity.findViewById(R.id.device_list_list));
        assertTrue("back on the screen", activity.findViewById(R.id.device_btn_day).isActivated());
        assertEquals(activity.getString(R.string.no_data), text(activity, R.id.log_tv_timespan));

        click(activity, R.id.device_btn_scan);
        BlePeer scale = scale();
        pickAndPair(activity, scale, "LS202-F1B2C3D4", 0x181D);
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DAY_OF_YEAR, -2);
        // One reading two days ago and two today, 70.0 and 71.5, so the day pages differ in
        // content.
        scale.send(sig(0x2A9D), weight(70.5, twoDaysAgo));
        sendWeights(scale, 70.0, 71.5);

        click(activity, R.id.device_btn_toogle_stats);
        assertTrue(activity.findViewById(R.id.device_btn_day).isActivated());
        // The stats fragment is found only if it is the current pager page while a screen is
        // shown.
        Fragment stats = visible(activity, com.garberen.deviceFragments.PulseStatsFragmentScales.class);
        assertNotNull(stats);
        // the day stats page is the first reading's day
        assertTrue(((android.widget.TextView) stats.getView().findViewById(R.id.tv_stats_min)).getText().toString().startsWith(String.format("%.1f", 70.5)));
        assertTrue(((android.widget.TextView) stats.getView().findViewById(R.id.tv_stats_max)).getText().toString().startsWith(String.format("%.1f", 70.5)));
        assertTrue(((android.widget.TextView) stats.getView().findViewById(R.id.tv_stats_target)).getText().toString().startsWith(String.format("%.1f", 80.0)));
        click(activity, R.id.device_btn_year);
        assertTrue(activity.findViewById(R.id.device_btn_year).isActivated());

        click(activity, R.id.device_btn_toogle_stats);
        click(activity, R.id.device_btn_day);
        // Back on graphs with the day tab, the current page has today's readings and hides the no
        // data view; after moving to page 1, the yesterday page shows it.
        GraphFragment graph = visible(activity, GraphFragment.class);
        assertEquals("today has readings", View.GONE, graph.getView().findViewById(R.id.graph_no_data).getVisibility());
        ((ViewPager) activity.findViewById(R.id.log_viewPager)).setCurrentItem(1, false);
        graph = visible(activity, GraphFragment.class);
        assertEquals("yesterday has none", View.VISIBLE, graph.getView().findViewById(R.id.graph_no_data).getVisibility());
    }

    @Test
    public void helpOverlayHidesOnTapAndBackClosesEachOverlayFirst() {
        MainActivity activity = open(createFirstProfile("Gina"), R.id.imageButton3);
        // The first back press closes only the device list and leaves the screen with its day tab
        // active.
        back(activity);
        assertNull(activity.findViewById(R.id.device_list_list));
        assertTrue("back on the screen", activity.findViewById(R.id.device_btn_day).isActivated());
        // On this screen the help image comes from help_pressure; tapping the overlay's parent
        // view removes it.
        click(activity, R.id.device_btn_help);
        View help = activity.findViewById(R.id.helpimg);
        assertNotNull(help);
        assertEquals(R.drawable.help_pressure, org.robolectric.Shadows.shadowOf(((android.widget.ImageView) help).getDrawable()).getCreatedFromResId());
        ((View) help.getParent()).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.findViewById(R.id.helpimg));

        click(activity, R.id.device_btn_help);
        // Back closes the open overlay first, the help image and then the memory list, and only a
        // further back press leaves the screen for home.
        back(activity);
        assertNull(activity.findViewById(R.id.helpimg));
        click(activity, R.id.device_btn_memory);
        back(activity);
        assertNull(activity.findViewById(R.id.manual_list_list));
        assertNotNull(activity.findViewById(R.id.device_btn_memory));
        back(activity);
        assertNull("home", activity.findViewById(R.id.device_btn_memory));
    }

    /** The page of the stats pager that shows now. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void thePulseLineRunsFlatFromTheLeftEdgeToTheFirstReading() throws Exception {
        // Two pressure readings from yesterday, at 12:00 with pulse 60 and at 18:00 with pulse
        // 140, are written straight to the database; the pressure graph is then rendered with
        // native graphics and its bitmap is read.
        MainActivity activity = createFirstProfile("Nora");
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_YEAR, -1);
        int[][] readings = {{12, 60}, {18, 140}};
        for (int[] reading : readings) {
            at.set(Calendar.HOUR_OF_DAY, reading[0]);
            at.set(Calendar.MINUTE, 0);
            PressureRecord record = new PressureRecord();
            record.systolic = 120;
            record.diastolic = 80;
            record.heartrate = reading[1];
            record.timeMillis = at.getTimeInMillis();
            record.writeToDB(ARApplication.mActiveProfile.id);
        }
        GattDevicesTest.open(activity, 0, R.id.imageButton3);
        Fragment graph = visible(activity, com.garberen.deviceFragments.GraphFragmentPressure.class);
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView)
                graph.getView().findViewById(R.id.graph_imageView)).getDrawable()).getBitmap();
        // The horizontal canvas margin is a private field, read by reflection through
        // GattDevicesTest.field.
        int margin = (Integer) GattDevicesTest.field(graph, "mCanvasMarginHorizontal");
        int pulseLine = activity.getResources().getColor(R.color.bfa_light_blue), rows = 0;
        // Counts pixel rows that hold the pulse colour between the margin and the middle of the
        // bitmap, 2 pixels in from each side; the first reading sits at noon, so this span covers
        // only the line before it.
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = margin + 2; x < bitmap.getWidth() / 2 - 2; x++) {
                if (bitmap.getPixel(x, y) == pulseLine) {
                    rows++;
                    break;
                }
            }
        }
        // A flat line touches only a few rows, 1 to 4 here, while a line sloping toward a reading
        // would cross many more.
        assertTrue("flat until noon", rows > 0 && rows <= 4);
    }

    /**
     * Returns the pager's current page as the given type, or null if it is another type or no
     * screen fragment is shown. instantiateItem returns the fragment for that position and creates
     * it if needed, and finishUpdate plus idling commit any resulting transaction.
     */
    static <T extends Fragment> T visible(MainActivity activity, Class<T> type) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.log_viewPager);
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag("screen");
        Object page = pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        ShadowLooper.idleMainLooper();
        return type.isInstance(page) && screen != null ? type.cast(page) : null;
    }
}
