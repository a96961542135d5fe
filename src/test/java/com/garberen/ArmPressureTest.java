/*
 * Each test builds a cuff peer, creates a profile, opens the arm tile and lets the cuff advertise
 * and connect, then presses record and plays readings from the cuff. measure sends an intermediate
 * cuff pressure and then a final measurement; the tests check what the cuff received, what was
 * stored for the active profile and what the screen, the stats view and home show.
 */
package com.garberen;

import static com.garberen.BlePeer.bytes;
import static com.garberen.BlePeer.sig;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garberen.data.PressureRecord;
import com.garberen.deviceFragments.StatsFragmentPressure;

import de.zalterix.arival.R;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The arm pressure screen with the cuff played through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ArmPressureTest extends AppTest {
    static final UUID CUFF_PRESSURE = sig(0x2A36);
    static final UUID MEASUREMENT = sig(0x2A35);

    static BlePeer cuff() {
        // Offers the SIG Blood Pressure service (0x1810) with the cuff pressure, the measurement
        // and one more characteristic.
        return new BlePeer("00:33:44:55:66:77").service(sig(0x1810), CUFF_PRESSURE, MEASUREMENT, sig(0xFFF1));
    }

    /** Opens the arm tile; the cuff advertises and the screen connects to it. */
    static MainActivity openConnected(String profile, BlePeer cuff) {
        MainActivity activity = createFirstProfile(profile);
        BlePeer.adapter();
        tapTile(activity, 0, R.id.imageButton4);
        // Advertised only after the tile is tapped, so the screen is already open when the
        // advertisement arrives.
        cuff.advertise("Cuff", 0x1810);
        cuff.connect();
        return activity;
    }

    static void measure(BlePeer cuff, int systolic, int diastolic, int pulse) {
        // An intermediate reading of 90 comes before the result.
        cuff.send(CUFF_PRESSURE, bytes(0x00, 90, 0, 0, 0, 0, 0));
        // Blood Pressure Measurement layout: flags 0x04 set the pulse-present bit with mmHg units,
        // then systolic, diastolic, mean pressure and pulse as two-byte values, low byte first
        // with the high byte 0, so each value here must stay below 256.
        cuff.send(MEASUREMENT, bytes(0x04, systolic, 0, diastolic, 0, 0, 0, pulse, 0));
    }

    @Test
    public void screenScansAndConnectsToTheCuff() {
        MainActivity activity = openConnected("Anna", cuff());
        assertEquals(activity.getString(R.string.device_connected), text(activity, R.id.device_tv_connection_state));
    }

    @Test
    public void measurementsAreSavedShownAndCounted() {
        BlePeer cuff = cuff();
        MainActivity activity = openConnected("Ben", cuff);
        click(activity, R.id.device_btn_record);
        // Pressing record writes 0x01; a second press during a measurement writes 0x00, as the
        // stop test shows.
        assertArrayEquals(bytes(0x01), cuff.lastWritten());
        measure(cuff, 128, 84, 71);
        List<PressureRecord> records = PressureRecord.loadAllForProfile(ARApplication.mActiveProfile.id);
        // One record although two notifications came: the intermediate reading is not stored.
        assertEquals(1, records.size());
        assertEquals(128f, records.get(0).systolic, 0.01f);
        assertEquals(84f, records.get(0).diastolic, 0.01f);
        assertEquals(71f, records.get(0).heartrate, 0.01f);
        assertEquals("128", text(activity, R.id.pressure_tv_pressure));
        assertEquals("84", text(activity, R.id.pressure_tv_pressure_2));
        assertEquals("71", text(activity, R.id.pressure_tv_heartrate));
        assertEquals(activity.getString(R.string.device_download_success), text(activity, R.id.device_tv_connection_state));

        click(activity, R.id.device_btn_record);
        measure(cuff, 122, 80, 66);
        assertEquals(2, PressureRecord.loadAllForProfile(ARApplication.mActiveProfile.id).size());

        click(activity, R.id.device_btn_toogle_stats);
        // The stats range over systolic values: the two readings give a minimum of 122 and a
        // maximum of 128.
        StatsFragmentPressure stats = ScalesTest.visible(activity, StatsFragmentPressure.class);
        assertEquals("122", ((android.widget.TextView) stats.getView().findViewById(R.id.tv_stats_min)).getText().toString().trim());
        assertEquals("128", ((android.widget.TextView) stats.getView().findViewById(R.id.tv_stats_max)).getText().toString().trim());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Home shows the latest reading as systolic/diastolic/pulse.
        assertEquals("122/80/66", text(activity, R.id.home_subtext_pressure_arm));
    }

    @Test
    public void stoppingBeforeTheResultFailsAndSavesNothing() {
        BlePeer cuff = cuff();
        MainActivity activity = openConnected("Carl", cuff);
        click(activity, R.id.device_btn_record);
        // Only an intermediate reading arrives before the second press, so the measurement has no
        // result.
        cuff.send(CUFF_PRESSURE, bytes(0x00, 60, 0, 0, 0, 0, 0));
        click(activity, R.id.device_btn_record);
        assertArrayEquals(bytes(0x00), cuff.lastWritten());
        assertEquals(activity.getString(R.string.device_download_fail), text(activity, R.id.device_tv_connection_state));
        assertTrue(PressureRecord.loadAllForProfile(ARApplication.mActiveProfile.id).isEmpty());
    }

    @Test
    public void leavingStopsTheMeasurementAndClosesTheConnection() {
        BlePeer cuff = cuff();
        MainActivity activity = openConnected("Dora", cuff);
        click(activity, R.id.device_btn_record);
        // Looked up by its tag before leaving, because the last call needs the instance after the
        // screen is left.
        com.garberen.deviceFragments.ArmPressureFragment arm = (com.garberen.deviceFragments.ArmPressureFragment)
                activity.getSupportFragmentManager().findFragmentByTag("screen");
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Leaving writes 0x00 to the cuff and closes the first GATT connection the peer saw.
        assertArrayEquals(bytes(0x00), cuff.lastWritten());
        assertTrue(org.robolectric.Shadows.shadowOf(cuff.gatts().get(0)).isClosed());
        // a connection reported late reaches a screen already left
        arm.onMumuConnectionState(com.garberen.ble.ConnectionStatus.CONNECTED);
    }
}
