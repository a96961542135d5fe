/*
 * Plays the profile flow as a user does: typing into the profile form, picking a birthday in a
 * DatePickerDialog and pressing create, then checking what Profile.loadProfilesFromDB,
 * ARApplication.mActiveProfile and Settings hold and what the home pager shows. Invalid forms must
 * mark the fields and store nothing. Restart tests clear the active profile and start a new
 * activity, so the profile shown afterwards must come from the stored last active id.
 */
package com.garberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garberen.data.Profile;
import com.garberen.data.Settings;

import de.zalterix.arival.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the first profile, home, editing, a second profile and switching, as a user does it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileStartTest extends AppTest {

    /**
     * Linear search over every stored profile by exact name; the first match wins, and null means
     * none was saved.
     */
    static Profile savedProfile(String name) {
        for (Profile p : Profile.loadProfilesFromDB()) if (p.name.equals(name)) return p;
        return null;
    }

    @Test
    public void firstStartCreatesProfileThroughFormAndShowsEmptyHome() {
        MainActivity activity = start();
        assertNotNull("profile form on a new install", activity.findViewById(R.id.edit_profile_input_name));
        // Cancel stays disabled on the first form; for a second profile it is enabled.
        assertFalse("cancel disabled for the first profile", activity.findViewById(R.id.edit_profile_btn_cancel).isEnabled());

        type(activity, R.id.edit_profile_input_name, "Anna");
        type(activity, R.id.edit_profile_input_weight, "61.5");
        type(activity, R.id.edit_profile_input_height, "168");
        type(activity, R.id.edit_profile_input_step_walk, "68");
        type(activity, R.id.edit_profile_input_step_run, "105");
        click(activity, R.id.edit_profile_input_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, so MAY is 4; after the positive button and a looper idle
        // the field shows the date as dd.MM.yyyy.
        picker.updateDate(1990, Calendar.MAY, 17);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("17.05.1990", text(activity, R.id.edit_profile_input_birthday));
        click(activity, R.id.edit_profile_btn_create);

        Profile saved = savedProfile("Anna");
        assertNotNull(saved);
        assertEquals(61.5f, saved.weight, 0.01f);
        assertEquals(168f, saved.height, 0.01f);
        assertEquals(68f, saved.stepWalk, 0.01f);
        assertEquals(105f, saved.stepRun, 0.01f);
        Calendar birthday = Calendar.getInstance();
        birthday.setTimeInMillis(saved.birthDateMillis);
        assertEquals(1990, birthday.get(Calendar.YEAR));
        // Creating sets the new profile both as the active one in memory and as
        // lastActiveProfileID in Settings.
        assertEquals(saved.id, ARApplication.mActiveProfile.id);
        assertEquals(saved.id, Settings.getInstance().lastActiveProfileID);

        assertNull("form closed", activity.findViewById(R.id.edit_profile_input_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_home_pager).getVisibility());
        // With no readings yet, every home subtext shows a dash.
        for (int id : new int[] {R.id.home_subtext_scale, R.id.home_subtext_pulse, R.id.home_subtext_pressure_wrist, R.id.home_subtext_pressure_arm})
            assertEquals("-", text(activity, id));
    }

    @Test
    public void createWithEmptyNameMarksFieldShowsDialogAndSavesNothing() {
        MainActivity activity = start();
        type(activity, R.id.edit_profile_input_weight, "70");
        type(activity, R.id.edit_profile_input_height, "175");
        click(activity, R.id.edit_profile_btn_create);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.missing_fields_profile),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        EditText name = (EditText) activity.findViewById(R.id.edit_profile_input_name);
        // The empty name field is marked through its hint colour, as there is no text to colour.
        assertEquals(activity.getResources().getColor(R.color.very_light_red), name.getCurrentHintTextColor());
        assertEquals(0, Profile.countProfilesInDB());
        assertNull(ARApplication.mActiveProfile);
    }

    @Test
    public void missingHeightWeightOrStepsAreRefusedToo() {
        MainActivity activity = start();
        type(activity, R.id.edit_profile_input_name, "Ben");
        // A walking step length of 0 counts as missing, like the empty weight and height; fields
        // with text are marked through their text colour.
        type(activity, R.id.edit_profile_input_step_walk, "0");
        click(activity, R.id.edit_profile_btn_create);
        int red = activity.getResources().getColor(R.color.very_light_red);
        assertEquals(red, ((EditText) activity.findViewById(R.id.edit_profile_input_weight)).getCurrentTextColor());
        assertEquals(red, ((EditText) activity.findViewById(R.id.edit_profile_input_height)).getCurrentTextColor());
        assertEquals(red, ((EditText) activity.findViewById(R.id.edit_profile_input_step_walk)).getCurrentTextColor());
        assertEquals(0, Profile.countProfilesInDB());

        // a lone decimal point is no number: marked as missing
        type(activity, R.id.edit_profile_input_weight, ".");
        type(activity, R.id.edit_profile_input_height, "180");
        click(activity, R.id.edit_profile_btn_create);
        // Height is now valid, but weight stays marked and still nothing is stored.
        assertEquals(red, ((EditText) activity.findViewById(R.id.edit_profile_input_weight)).getCurrentTextColor());
        assertEquals(0, Profile.countProfilesInDB());
    }

    @Test
    public void restartOpensHomeOfLastActiveProfileWithItsWeight() {
        createFirstProfile("Carl");
        saveWeight(savedProfile("Carl").id, 80.25f);

        // Clearing the active profile before start makes the new activity load it itself; no form
        // appears because a profile is stored.
        ARApplication.mActiveProfile = null;
        MainActivity again = start();
        assertNull(again.findViewById(R.id.edit_profile_input_name));
        assertEquals("Carl", ARApplication.mActiveProfile.name);
        // Only the prefix is compared, so whatever follows the one-decimal weight does not matter.
        assertTrue(text(again, R.id.home_subtext_scale).startsWith(String.format("%.1f", 80.25f)));
    }

    @Test
    public void editSecondProfileAndSwitchingShowEachOwnDataAndSurviveRestart() {
        MainActivity activity = createFirstProfile("Dora");
        long dora = savedProfile("Dora").id;

        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity);
        // Options item 1 edits the active profile and opens the form filled with its stored
        // values; create then overwrites the weight.
        assertTrue(shadow.clickMenuItem(1)); // edit profile
        assertEquals("72.5", text(activity, R.id.edit_profile_input_weight));
        type(activity, R.id.edit_profile_input_weight, "70");
        click(activity, R.id.edit_profile_btn_create);
        assertEquals(70f, Profile.loadProfileFromDB(dora).weight, 0.01f);

        // Item 2 opens an empty form for a further profile, and creating it makes that profile
        // active.
        assertTrue(shadow.clickMenuItem(2)); // new profile
        assertTrue(activity.findViewById(R.id.edit_profile_btn_cancel).isEnabled());
        type(activity, R.id.edit_profile_input_name, "Emil");
        type(activity, R.id.edit_profile_input_weight, "90");
        type(activity, R.id.edit_profile_input_height, "190");
        click(activity, R.id.edit_profile_btn_create);
        long emil = savedProfile("Emil").id;
        assertEquals(emil, ARApplication.mActiveProfile.id);

        saveWeight(emil, 91f);
        // Items from 100 up switch profiles, Dora at 100 and Emil at 101 in creation order;
        // switching also stores the id as last active. Dora shows a dash because the 91 kg reading
        // was saved only for Emil.
        assertTrue(shadow.clickMenuItem(100)); // Dora
        assertEquals(dora, Settings.getInstance().lastActiveProfileID);
        assertEquals("-", text(activity, R.id.home_subtext_scale));
        assertTrue(shadow.clickMenuItem(101)); // Emil
        assertTrue(text(activity, R.id.home_subtext_scale).startsWith(String.format("%.1f", 91f)));

        // Rereading settings from the database before start makes the restart rely on the stored
        // last active id, which the switch back to Emil set.
        ARApplication.mActiveProfile = null;
        Settings.getInstance().readSettingsFromDB();
        start();
        assertEquals(emil, ARApplication.mActiveProfile.id);
    }
}
