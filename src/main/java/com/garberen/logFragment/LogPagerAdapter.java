/*
 * Supplies a ViewPager with one page per day, Monday-start week, month or year, spanning from the
 * first to the last entry of the shared entry list. refreshPagerValues counts those periods,
 * getTimeSpanFromPagerPosition turns a page index into the start and end millis of its period, and
 * getItem hands that span to a new LogTableFragment. setStatsState recounts the pages, and
 * getItemPosition returns POSITION_NONE, so every page is rebuilt.
 */
package com.garberen.logFragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Pair;

import com.garberen.data.LogEntry;
import com.garberen.deviceFragments.AbstractDeviceFragment;

import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.Years;

public class LogPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Static, so it is shared by every adapter and read elsewhere through getLogEntries; each new
     * adapter replaces it. Index 0 and the last index are taken as the oldest and newest entries.
     */
    public static ArrayList<LogEntry> mLogEntries;

    public AbstractDeviceFragment.STATS_STATE mStatsState = AbstractDeviceFragment.STATS_STATE.STATS_DAY;
    /**
     * The constructor does not compute this, so getCount reports 0 until refreshPagerValues or
     * setStatsState runs.
     */
    public int mCountPages = 0;
    public DateTime mCurrentFirstDate;
    public DateTime mCurrentLastDate;

    public LogPagerAdapter(ArrayList<LogEntry> logEntries, FragmentManager fm) {
        super(fm);

        // load stats
        mLogEntries = logEntries;
    }

    public static ArrayList<LogEntry> getLogEntries() {
        return mLogEntries;
    }

    /**
     * Page 0 is the period that holds the first entry, and each later page is one period further
     * on.
     */
    @Override
    public Fragment getItem(int position)  {
        // get begin and end for position
        Pair<Long, Long> timeSpan = getTimeSpanFromPagerPosition(position);
        long beginMillis = timeSpan.first;
        long endMillis = timeSpan.second;

        // get fragment and return
        Fragment f = LogTableFragment.newInstance(beginMillis, endMillis);
        return f;
    }

    /**
     * Sets the period type shown per page and recomputes the page count.
     * @param newState
     */
    public void setStatsState(AbstractDeviceFragment.STATS_STATE newState) {
        mStatsState = newState;
        // The count must be recomputed before notifyDataSetChanged so the pager reads the new
        // getCount.
        refreshPagerValues();
        notifyDataSetChanged();
    }

    /**
     * Needs a non-empty list, since index 0 is read unconditionally. Each branch truncates the
     * first entry's local time to midnight, snaps to its period start, adds position periods, and
     * ends one second before the next period starts. Example in day mode: a first entry on the 3rd
     * at 14:20 with position 2 gives the 5th from 00:00:00 to 23:59:59. Any other state returns
     * (0, 0).
     */
    public Pair<Long, Long> getTimeSpanFromPagerPosition(int position) {
        Calendar c = Calendar.getInstance();
        LogEntry firstEntry = mLogEntries.get(0);
        LogEntry entry = mLogEntries.get(mLogEntries.size()-1);
        //calculate day
        long beginMillis = 0;
        long endMillis = 0;

        if (mStatsState == AbstractDeviceFragment.STATS_STATE.STATS_DAY) {
            c.setTimeInMillis(firstEntry.timeMillis);
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.add(Calendar.DAY_OF_YEAR, position);
            beginMillis = c.getTimeInMillis();
            c.add(Calendar.DAY_OF_YEAR, 1);
            c.add(Calendar.SECOND, -1);
            endMillis = c.getTimeInMillis();
        } else if (mStatsState == AbstractDeviceFragment.STATS_STATE.STATS_WEEK) {
            c.setTimeInMillis(firstEntry.timeMillis);
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            // start week on monday, whatever week the locale starts with:
            c.setFirstDayOfWeek(Calendar.MONDAY);
            // With Monday as the first day, this moves back within the same week, so a Sunday
            // entry maps to the Monday six days earlier.
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            c.add(Calendar.WEEK_OF_YEAR, position);
            beginMillis = c.getTimeInMillis();
            c.add(Calendar.WEEK_OF_YEAR, 1);
            c.add(Calendar.SECOND, -1);
            endMillis = c.getTimeInMillis();
        } else if (mStatsState == AbstractDeviceFragment.STATS_STATE.STATS_MONTH) {
            c.setTimeInMillis(firstEntry.timeMillis);
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, position);
            beginMillis = c.getTimeInMillis();
            c.add(Calendar.MONTH, 1);
            c.add(Calendar.SECOND, -1);
            endMillis = c.getTimeInMillis();
        } else if (mStatsState == AbstractDeviceFragment.STATS_STATE.STATS_YEAR) {
            c.setTimeInMillis(firstEntry.timeMillis);
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.DAY_OF_YEAR, 1);
            c.add(Calendar.YEAR, position);
            beginMillis = c.getTimeInMillis();
            c.add(Calendar.YEAR, 1);
            c.add(Calendar.SECOND, -1);
            endMillis = c.getTimeInMillis();
        }

        return new Pair<Long, Long>(beginMillis, endMillis);
    }

    public void refreshPagerValues() {
        // reset vars
        if (mLogEntries.size() == 0) {
            mCountPages = 0;
        } else {
            LogEntry firstEntry = mLogEntries.get(0);
            LogEntry lastEntry = mLogEntries.get(mLogEntries.size() - 1);
            DateTime firstDate = new DateTime();
            // The first entry is truncated to local midnight and the last to 999 ms past midnight,
            // so the counts below measure only whole periods between the two days.
            firstDate = firstDate.withMillis(firstEntry.timeMillis).withMillisOfDay(0);
            DateTime lastDate = new DateTime();
            lastDate = lastDate.withMillis(lastEntry.timeMillis).withMillisOfDay(999);

            // recompute amount of pages
            switch (mStatsState) {
                case STATS_DAY:
                    // Example: the first entry on the 3rd and the last on the 5th give 2 days
                    // between them, so 3 pages after the final increment.
                    mCountPages = Days.daysBetween(firstDate, lastDate).getDays();
                    break;
                case STATS_WEEK:
                    // round before
                    firstDate = firstDate.withDayOfWeek(DateTimeConstants.MONDAY);
                    lastDate = lastDate.withDayOfWeek(DateTimeConstants.SUNDAY);
                    mCountPages = Weeks.weeksBetween(firstDate, lastDate).getWeeks();
                    break;
                case STATS_MONTH:
                    // The minimum day of a month is always 1. Example: the 20th of one month and
                    // the 3rd of two months later widen to 2 whole months, so 3 pages.
                    firstDate = firstDate.withDayOfMonth(lastDate.dayOfMonth().withMinimumValue().getDayOfMonth());
                    lastDate = lastDate.withDayOfMonth(lastDate.dayOfMonth().withMaximumValue().getDayOfMonth());
                    mCountPages = Months.monthsBetween(firstDate, lastDate).getMonths();
                    break;
                case STATS_YEAR:
                    firstDate = firstDate.withDayOfYear(lastDate.dayOfYear().withMinimumValue().getDayOfYear());
                    lastDate = lastDate.withDayOfYear(lastDate.dayOfYear().withMaximumValue().getDayOfYear());
                    mCountPages = Years.yearsBetween(firstDate, lastDate).getYears();
                    break;
            }
            // then just add 1 so we can see the current one
            mCurrentFirstDate = firstDate;
            mCurrentLastDate = lastDate;
            // The extra page holds the period that contains the last entry, which the
            // between-counts leave out.
            mCountPages += 1;
        }
    }

    @Override
    public int getCount() {
        return mCountPages;
    }

    /**
     * Forces notifyDataSetChanged to recreate every page, because after a state change each
     * position maps to a different span.
     */
    public int getItemPosition(Object item) {
        return POSITION_NONE;
    }
}
