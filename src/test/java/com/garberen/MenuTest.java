/*
 * Drives the side menu of a running MainActivity under Robolectric and checks what each entry
 * leads to. The helpers open the menu through the activity shadow, idle the main looper and click
 * an entry, then read the fragment kept under the tag "screen" or the intents the activity
 * started. One test walks every screen entry, one saves settings and reads them back after a fresh
 * start, one checks the about page, and one exports the stored data as CSV files and reads those
 * files from disk.
 */
package com.garberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.widget.Spinner;

import com.garberen.data.PulseRecord;
import com.garberen.data.Settings;
import com.garberen.deviceFragments.ArmPressureFragment;
import com.garberen.deviceFragments.FitbandFragment;
import com.garberen.deviceFragments.FootpodFragment;
import com.garberen.deviceFragments.OxygenFragment;
import com.garberen.deviceFragments.PressureFragment;
import com.garberen.deviceFragments.PulseFragment;
import com.garberen.deviceFragments.ScalesFragment;

import de.zalterix.arival.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The side menu, settings, about, and sending the data as CSV.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTest {

    /**
     * Clicks options item 3, which must report itself handled or the assertion fails, then idles
     * the main looper so the menu's views exist before the entry with the given view id is
     * clicked.
     */
    static void menu(MainActivity activity, int entry) {
        assertTrue(shadowOf(activity).clickMenuItem(3));
        ShadowLooper.idleMainLooper();
        click(activity, entry);
    }

    /**
     * The fragment added under the tag "screen", or null when there is none; the settings test
     * relies on that null to see that saving closed the screen.
     */
    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("screen");
    }

    /**
     * Idling after the back press lets posted work run, so the next lookup already sees the screen
     * gone.
     */
    static void back(MainActivity activity) {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each pair holds a menu view id and the fragment class it must open; after each check the
     * screen is left, so the next entry starts from home.
     */
    @Test
    public void eachMenuEntryOpensItsScreenAndClosesTheMenu() {
        MainActivity activity = createFirstProfile("Anna");
        BlePeer.adapter();
        Object[][] entries = {{R.id.menu_scales, ScalesFragment.class}, {R.id.menu_pulse, PulseFragment.class},
                {R.id.menu_pressure, PressureFragment.class}, {R.id.menu_armpressure, ArmPressureFragment.class},
                {R.id.menu_oxygen, OxygenFragment.class}, {R.id.menu_footpod, FootpodFragment.class},
                {R.id.menu_fitband, FitbandFragment.class}, {R.id.menu_settings, SettingsFragment.class},
                {R.id.menu_about, AboutFragment.class}};
        for (Object[] entry : entries) {
            menu(activity, (Integer) entry[0]);
            assertEquals(entry[1], screen(activity).getClass());
            // The about entry's view being absent is taken as the sign that the menu closed.
            assertNull("menu closed", activity.findViewById(R.id.menu_about));
            // The device list is hidden first because, as ScalesTest shows, a back press with the
            // list open only closes the list and the screen would stay.
            activity.showDeviceListView(false);
            back(activity);
        }
    }

    @Test
    public void settingsAreSavedSurviveARestartAndCancelKeepsThem() {
        MainActivity activity = createFirstProfile("Ben");
        menu(activity, R.id.menu_settings);
        ((Spinner) activity.findViewById(R.id.spinner_units)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spinner_dateformat)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spinner_timeformat)).setSelection(1);
        click(activity, R.id.settings_save);
        assertNull(screen(activity));

        // Clearing the active profile and forcing unitsMetric to true means the false read back
        // below can only come from the stored settings.
        ARApplication.mActiveProfile = null;
        Settings.getInstance().unitsMetric = true;
        Settings.getInstance().readSettingsFromDB();
        MainActivity again = start();
        assertEquals(false, Settings.getInstance().unitsMetric);
        menu(again, R.id.menu_settings);
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner_units)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner_dateformat)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner_timeformat)).getSelectedItemPosition());
        ((Spinner) again.findViewById(R.id.spinner_units)).setSelection(0);
        // Units was moved to position 0 just above; cancel must drop that change, so unitsMetric
        // stays false.
        click(again, R.id.settings_cancel);
        assertEquals(false, Settings.getInstance().unitsMetric);

        saveWeight(ARApplication.mActiveProfile.id, 70);
        BlePeer.adapter();
        menu(again, R.id.menu_scales);
        again.showDeviceListView(false);
        // With imperial units the 70 kg weight shows in pounds: 70 × 2.20462 = 154.32, formatted
        // with one decimal as "154.3 lb" in the default locale.
        assertEquals(String.format("%.1f ", 70 * 2.20462f) + "lb", text(again, R.id.scales_tv_weight));
        back(again);

        tapTile(again, 1, R.id.imageButton3);
        click(again, R.id.log_btn_note);
        // With date format position 1 chosen, the note's date field puts the month first, as
        // MM.dd.yyyy.
        assertEquals(new java.text.SimpleDateFormat("MM.dd.yyyy").format(new java.util.Date()), text(again, R.id.log_edit_date));
    }

    @Test
    public void aboutShowsVersionVisitsAndShowsInfo() {
        MainActivity activity = createFirstProfile("Carl");
        menu(activity, R.id.menu_about);
        // The text is the about string, a space and the version 1.0; visit must start an
        // ACTION_VIEW for the configured address, and info opens the help image.
        assertEquals(activity.getString(R.string.about_text) + " 1.0", text(activity, R.id.about_textview));
        click(activity, R.id.about_btn_visit);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.about_visit_URI)), browser.getData());
        click(activity, R.id.about_btn_info);
        assertNotNull(activity.findViewById(R.id.helpimg));
    }

    /**
     * Each stream extra is a Uri whose path names a local file, so the file is read straight from
     * disk, one list element per line.
     */
    static List<String> lines(Parcelable uri) throws Exception {
        return Files.readAllLines(new File(((Uri) uri).getPath()).toPath());
    }

    @Test
    public void sendDataWritesTheLastMonthAsEightCsvFiles() throws Exception {
        MainActivity activity = createFirstProfile("Dora");
        // Seeds two weights, one pulse record with two values a minute apart, and a band sync that
        // supplies the activity, sleep and exercise rows.
        long profile = ARApplication.mActiveProfile.id;
        saveWeight(profile, 70);
        saveWeight(profile, 70.5f);
        PulseRecord pulse = new PulseRecord();
        pulse.addValue(System.currentTimeMillis() - 60000, 70);
        pulse.addValue(System.currentTimeMillis(), 80);
        pulse.writeToDB(profile);
        BlePeer band = FitbandTest.band();
        FitbandTest.sync(activity, band);
        back(activity);

        menu(activity, R.id.menu_send_data);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Parcelable> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The files come in the fixed order of kinds; each holds one header line plus its records,
        // so weight with 2 records has 3 lines. The pulse record counts once though it holds two
        // values.
        assertEquals(8, files.size());
        String[] kinds = {"oxygen", "pulse", "blood_pressure", "weight", "run", "activity", "sleep", "exercise"};
        int[] records = {0, 1, 0, 2, 0, 2, 1, 1};
        for (int i = 0; i < kinds.length; i++) {
            assertTrue(((Uri) files.get(i)).getPath().endsWith("_" + kinds[i] + "_data.csv"));
            assertEquals(kinds[i], records[i] + 1, lines(files.get(i)).size());
        }
        assertTrue(lines(files.get(0)).get(0).startsWith("\"measureDate\""));
        // the daily active time of 2 h 30 min, and the training's 4 km at 8 km/h
        assertTrue(lines(files.get(5)).get(1).endsWith(";\"2h 30m 0s\";\"8h 0m 0s\""));
        // band days are stored at midnight: hour 0 of their own date
        String yesterday = new java.text.SimpleDateFormat("d/M/yy").format(FitbandTest.daysAgo(1).getTime());
        // Hours and minutes are written without zero padding, so midnight reads " 0:0".
        assertTrue(lines(files.get(5)).get(1).startsWith("\"" + yesterday + " 0:0\";"));
        assertTrue(lines(files.get(7)).get(1).contains(String.format(";%.2f;250;\"0h 30m 0s\";\"0h 0m 0s\";%.2f;", 4.0, 8.0)));

        // a file that cannot be written is left out, the others still go
        File pulseFile = new File(((Uri) files.get(1)).getPath());
        // A directory under the exported pulse file's name makes the next export fail for that
        // kind; the second export writes to the same paths, which is why this blocks it.
        pulseFile.delete();
        pulseFile.mkdir();
        menu(activity, R.id.menu_send_data);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(7, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}
