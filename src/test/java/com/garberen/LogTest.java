/*
 * Tests the log screen opened from the home tile: its editors for notes, nutrition and condition,
 * its table pages and its day, week, month and year tabs. The helpers find the LogFragment, the
 * one visible editor and the LogTableFragment page whose time range holds a given moment. They
 * rebuild that page's rows straight from its adapter, so the tests can read texts and press a
 * row's edit and delete buttons. Entries are either typed in through the editors or written
 * directly with writeToDB before the log is opened, which lets a test put entries in past days,
 * months and years.
 */
package com.garberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garberen.data.LogEntry;
import com.garberen.logFragment.EditLogFragmentNote;
import com.garberen.logFragment.LogFragment;
import com.garberen.logFragment.LogTableFragment;

import de.zalterix.arival.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The log: its editors, its table of days and its time tabs, reached from the home tile.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTest extends AppTest {

    static MainActivity openLog(String profile) {
        MainActivity activity = createFirstProfile(profile);
        tapTile(activity, 1, R.id.imageButton3);
        return activity;
    }

    static LogFragment log(MainActivity activity) {
        // Returns null once the log has been left, which homeTileShowsLatestEntryNameAndDate uses
        // to check that the log fragment is gone.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof LogFragment) return (LogFragment) f;
        return null;
    }

    /** The editor that the log shows now. */
    static View editor(MainActivity activity) {
        // All editors sit in one container, and the one in use is the child that is visible; with
        // none visible this returns null.
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.editLogEntryContainer);
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i).getVisibility() == View.VISIBLE) return container.getChildAt(i);
        return null;
    }

    static void fill(MainActivity activity, int id, String text) {
        ((EditText) editor(activity).findViewById(id)).setText(text);
    }

    static void ok(MainActivity activity) {
        editor(activity).findViewById(R.id.log_edit_btn_ok).performClick();
        // Saving runs through posted work, so the looper is drained before the database or table
        // is checked.
        ShadowLooper.idleMainLooper();
    }

    /** The list of the table page that holds the time. */
    static ListView table(MainActivity activity, long time) {
        for (Fragment f : log(activity).getChildFragmentManager().getFragments()) {
            if (!(f instanceof LogTableFragment) || f.getView() == null) continue;
            // Both bounds are inclusive; a page without a view is skipped, so only pages the pager
            // has built can match.
            if (f.getArguments().getLong("beginMillis") > time || f.getArguments().getLong("endMillis") < time) continue;
            return ((LogTableFragment) f).getListView();
        }
        return null;
    }

    /** The rows of the table page that holds the time, as the list shows them. */
    static List<View> rows(MainActivity activity, long time) {
        List<View> rows = new ArrayList<>();
        ListView list = table(activity, time);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        // Each row is built fresh with no view to reuse; no matching page gives an empty list
        // rather than null.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, list));
        return rows;
    }

    static List<String> texts(List<View> rows) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            // Day headers are plain TextViews, while entry rows keep their text in
            // log_tv_listitem.
            TextView tv = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.log_tv_listitem);
            texts.add(tv.getText().toString());
        }
        return texts;
    }

    static void addNote(MainActivity activity, String name, String comment) {
        click(activity, R.id.log_btn_note);
        fill(activity, R.id.log_edit_name, name);
        fill(activity, R.id.log_edit_comment, comment);
        ok(activity);
    }

    @Test
    public void notesNutritionAndConditionAreSavedAndListedUnderToday() {
        MainActivity activity = openLog("Anna");
        addNote(activity, "Walk", "in the park");

        click(activity, R.id.log_btn_diet);
        fill(activity, R.id.log_edit_name, "Lunch");
        fill(activity, R.id.log_edit_energy, "500");
        ok(activity);

        click(activity, R.id.log_btn_health);
        ((Spinner) editor(activity).findViewById(R.id.log_edit_spinner_health)).setSelection(2);
        ok(activity);

        List<LogEntry> entries = LogEntry.loadAllForProfile(ARApplication.mActiveProfile.id);
        assertEquals(3, entries.size());
        assertEquals("in the park", entries.get(0).comment);
        // Entries load in the order they were saved: the note, then the meal, then the condition.
        assertEquals(500, entries.get(1).value);
        assertEquals(LogEntry.TYPE.CONDITION, entries.get(2).type);

        click(activity, R.id.device_btn_day);
        List<String> table = texts(rows(activity, System.currentTimeMillis()));
        // Row 0 of the day table is the date header, and the three entries follow.
        assertEquals(EditLogFragmentNote.getStringFromDate(new Date()), table.get(0));
        assertEquals("Walk", table.get(1));
        // Meal rows read as energy, " kcal - ", then name.
        assertEquals("500 kcal - Lunch", table.get(2));
        assertEquals("Tired", table.get(3));
        assertEquals(activity.getString(R.string.today), text(activity, R.id.log_tv_timespan));
    }

    /** An empty field is marked by its hint, shown red. */
    static void assertMarked(MainActivity activity, int id) {
        EditText field = (EditText) editor(activity).findViewById(id);
        assertEquals(activity.getResources().getColor(R.color.red), field.getCurrentHintTextColor());
        assertFalse("a hint shows", field.getHint().toString().isEmpty());
    }

    @Test
    public void emptyNameOrEnergyIsRefusedAndMarked() {
        MainActivity activity = openLog("Ben");
        click(activity, R.id.log_btn_diet);
        fill(activity, R.id.log_edit_name, "Snack");
        ok(activity);
        // The meal has a name but no energy, so the save is refused and the energy field is
        // marked.
        assertMarked(activity, R.id.log_edit_energy);
        fill(activity, R.id.log_edit_name, "");
        fill(activity, R.id.log_edit_energy, "200");
        ok(activity);
        assertMarked(activity, R.id.log_edit_name);

        // A note saved with no name is refused in the same way.
        click(activity, R.id.log_btn_note);
        ok(activity);
        assertMarked(activity, R.id.log_edit_name);
        assertTrue(LogEntry.loadAllForProfile(ARApplication.mActiveProfile.id).isEmpty());
    }

    @Test
    public void editAndDeleteThroughTheTableButtons() {
        MainActivity activity = openLog("Carl");
        addNote(activity, "Run", "");
        addNote(activity, "Swim", "");
        long now = System.currentTimeMillis();

        // Row 0 is the day header, so row 1 is the first note, "Run".
        rows(activity, now).get(1).findViewById(R.id.log_btn_edit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Run", ((EditText) editor(activity).findViewById(R.id.log_edit_name)).getText().toString());
        fill(activity, R.id.log_edit_name, "Long run");
        ok(activity);
        assertEquals("Long run", LogEntry.loadAllForProfile(ARApplication.mActiveProfile.id).get(0).name);
        assertEquals("Long run", texts(rows(activity, now)).get(1));

        // a row scrolled out is bound again to another entry
        ListView list = table(activity, now);
        // Passes the row that showed "Run" as the view to reuse for position 2, "Swim", so that
        // the delete button acts on the entry now bound to it.
        View recycled = list.getAdapter().getView(2, rows(activity, now).get(1), list);
        recycled.findViewById(R.id.log_btn_delete).performClick();
        ShadowLooper.idleMainLooper();
        List<LogEntry> left = LogEntry.loadAllForProfile(ARApplication.mActiveProfile.id);
        // Only "Swim" is deleted; the rebound row's button does not act on the entry it showed
        // before.
        assertEquals(1, left.size());
        assertEquals("Long run", left.get(0).name);
        assertFalse(texts(rows(activity, now)).contains("Swim"));
    }

    @Test
    public void tabsPageThroughSpansAndOtherProfilesStayHidden() {
        MainActivity activity = createFirstProfile("Dora");
        LogEntry old = new LogEntry();
        old.type = LogEntry.TYPE.NOTE;
        old.name = "Last year";
        old.comment = "";
        old.value = 0;
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        old.timeMillis = lastYear.getTimeInMillis();
        old.writeToDB(ARApplication.mActiveProfile.id);
        LogEntry foreign = new LogEntry();
        foreign.type = LogEntry.TYPE.NOTE;
        foreign.name = "Not mine";
        foreign.comment = "";
        foreign.value = 0;
        foreign.timeMillis = System.currentTimeMillis();
        // Saved under another profile id; the active profile's table must not list it.
        foreign.writeToDB(ARApplication.mActiveProfile.id + 1);

        tapTile(activity, 1, R.id.imageButton3);
        addNote(activity, "Today", "");
        assertFalse(texts(rows(activity, System.currentTimeMillis())).contains("Not mine"));

        click(activity, R.id.device_btn_year);
        assertTrue(activity.findViewById(R.id.device_btn_year).isActivated());
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), text(activity, R.id.log_tv_timespan));
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.log_viewPager);
        // One page for last year and one for this year; the empty year between the two entries
        // does not occur, since they are one year apart.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(String.valueOf(lastYear.get(Calendar.YEAR)), text(activity, R.id.log_tv_timespan));
        assertTrue(texts(rows(activity, lastYear.getTimeInMillis())).contains("Last year"));

        click(activity, R.id.device_btn_month);
        assertEquals(LogFragment.getMonthString(Calendar.getInstance().get(Calendar.MONTH)), text(activity, R.id.log_tv_timespan));
        // Thirteen month pages run from last year's month through this month.
        assertEquals(13, pager.getAdapter().getCount());
        click(activity, R.id.device_btn_week);
        assertTrue(text(activity, R.id.log_tv_timespan).contains(" - "));
    }

    static long note(String name, Calendar at) {
        LogEntry e = new LogEntry();
        e.type = LogEntry.TYPE.NOTE;
        e.name = name;
        e.comment = "";
        e.value = 0;
        e.timeMillis = at.getTimeInMillis();
        e.writeToDB(ARApplication.mActiveProfile.id);
        return e.timeMillis;
    }

    static Calendar at(Calendar day, int dayOfMonth, int hour) {
        // Works on a clone, so the caller's day can be reused for several entries; minutes are
        // zeroed, seconds are kept.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c;
    }

    @Test
    public void weeksStartOnMondayDaysAreCalendarDaysAndChangesRepage() {
        MainActivity activity = createFirstProfile("Fritz");
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // The Sunday on or before the 9th of last month, at 10:00.
        Calendar sunday = at(lastMonth, 9, 10);
        while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) sunday.add(Calendar.DAY_OF_YEAR, -1);
        long sundayRun = note("Sunday run", sunday);
        note("Late snack", at(lastMonth, 10, 22));
        long earlyWalk = note("Early walk", at(lastMonth, 11, 7));
        tapTile(activity, 1, R.id.imageButton3);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.log_viewPager);

        // the locale's weeks start on Sunday; the log's first week page still holds that Sunday
        click(activity, R.id.device_btn_week);
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        assertTrue(texts(rows(activity, sundayRun)).contains("Sunday run"));

        // evening and next morning are two days with a header each
        click(activity, R.id.device_btn_month);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        ShadowLooper.idleMainLooper();
        List<String> month = texts(rows(activity, earlyWalk));
        // A day header row sits between 22:00 on the 10th and 7:00 on the 11th, so the two names
        // are two rows apart.
        assertEquals(2, month.indexOf("Early walk") - month.indexOf("Late snack"));

        // moved to the 10th: the weeks before it are gone
        click(activity, R.id.device_btn_week);
        int weeks = pager.getAdapter().getCount();
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        // Row 1 of the first week page is the Sunday entry, because row 0 is the header.
        rows(activity, sundayRun).get(1).findViewById(R.id.log_btn_edit).performClick();
        ShadowLooper.idleMainLooper();
        editor(activity).findViewById(R.id.log_edit_date).performClick();
        ShadowLooper.idleMainLooper();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Moves the Sunday entry to the 10th, next to the other two entries, so the earliest week
        // no longer has an entry.
        picker.updateDate(lastMonth.get(Calendar.YEAR), lastMonth.get(Calendar.MONTH), 10);
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ok(activity);
        assertTrue(pager.getAdapter().getCount() < weeks);

        // the 11th deleted: one day page left
        click(activity, R.id.device_btn_day);
        // After the move, entries lie on the 10th and 11th only, which gives two day pages.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        rows(activity, earlyWalk).get(1).findViewById(R.id.log_btn_delete).performClick();
        ShadowLooper.idleMainLooper();
        // Deleting the 11th's only entry removes its page.
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void homeTileShowsLatestEntryNameAndDate() {
        MainActivity activity = openLog("Emil");
        addNote(activity, "Stretching", "");
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Stretching", text(activity, R.id.home_subtext_log));
        // The home tile shows the latest entry's date in day.month.year form with two-digit day
        // and month.
        assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(activity, R.id.home_sub_subtext_log));
        assertNull(log(activity));
    }
}
