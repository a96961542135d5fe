/*
 * Supplies the pages of a stats pager, one for each day, week, month or year spanned by the record
 * list. Each page is either a graph fragment or a stats fragment for that period's time span. The
 * record list sits in a static field, so every adapter instance and the static accessors share it,
 * and the constructor replaces it. setStatsState stores the period, recounts pages with
 * refreshPagerValues and then notifies the pager. getItem maps a position to a begin/end span
 * counted from the first record's period, treating index 0 as the earliest record and the last
 * index as the latest.
 */
package com.garberen.deviceFragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Pair;

import com.garberen.Helper;
import com.garberen.data.PulseRecord;

import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.Years;

public class StatsGraphPagerAdapter extends FragmentStatePagerAdapter{

    /**
     * The field is static and raw-typed: all instances share it, and its elements are cast to
     * PulseRecord when read.
     */
    public static ArrayList mRecords;

    public static ArrayList getRecords() {
        return mRecords;
    }

    public static void setRecords(ArrayList new_records_) {
        mRecords = new_records_;
    }

    /**
     * Selects the period length and, through Helper.isStatsGraph in getItem, which fragment type
     * is built.
     */
    public AbstractDeviceFragment.STATS_STATE mStatsState = AbstractDeviceFragment.STATS_STATE.STATS_DAY;
    /**
     * Stays 0 until refreshPagerValues runs, so getCount reports no pages until setStatsState or
     * refreshPagerValues is called.
     */
    public int mCountPages = 0;

    /**
     * These hold the period-aligned first and last dates from the last refreshPagerValues call.
     * They are not updated when the list is empty.
     */
    public DateTime mCurrentFirstDate;
    public DateTime mCurrentLastDate;

    /**
     * Overwrites the shared static list, which also changes what any other adapter instance sees.
     */
    public StatsGraphPagerAdapter(ArrayList records, FragmentManager fm) {
        super(fm);
        mRecords = records;
    }

    @Override
    public Fragment getItem(int position) {
        // Both fragment kinds receive the same span and the shared record list.
        Pair<Long, Long> timeSpan = getTimeSpanFromPagerPosition(position);

        Fragment f;
        if (Helper.isStatsGraph(mStatsState)){
            f = GraphFragment.newInstance(mStatsState, mRecords, timeSpan.first, timeSpan.second);
        } else {
            PulseStatsFragment sf = PulseStatsFragment.newInstance();
            sf.setDataAndTimeSpan(mRecords, timeSpan.first, timeSpan.second);
            f = sf;
        }

        return f;
    }

    @Override
    public int getItemPosition(Object item) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mCountPages;
    }

    /**
     * The page count is recomputed before notifyDataSetChanged because the pager reads getCount
     * during the notification.
     */
    public void setStatsState(AbstractDeviceFragment.STATS_STATE newState) {
        mStatsState = newState;

        refreshPagerValues();
        notifyDataSetChanged();
    }

    /**
     * Returns the span for a page as epoch millis in the default time zone. The span starts at the
     * first record's period start moved forward by position periods and ends one second before the
     * next period begins. Example in a day state: a first record at 14:30 and position 2 give
     * midnight two days later through 23:59:59 that day. The list must be non-empty, and a state
     * outside the eight handled ones returns (0, 0).
     */
    public Pair<Long, Long> getTimeSpanFromPagerPosition(int position){
        Calendar c = Calendar.getInstance();

        PulseRecord firstEntry = (PulseRecord) mRecords.get(0);
        PulseRecord record = (PulseRecord) mRecords.get(mRecords.size()-1);

        long beginMillis = 0;
        long endMillis = 0;

        if (mStatsState == AbstractDeviceFragment.STATS_STATE.STATS_DAY || mStatsState == AbstractDeviceFragment.STATS_STATE.GRAPH_DAY){

            c.setTimeInMillis(firstEntry.beginMillis);
            // Truncates to midnight before adding days, so each span covers whole calendar days
            // whatever the first record's time.
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.add(Calendar.DAY_OF_YEAR, position);

            beginMillis = c.getTimeInMillis();

            c.add(Calendar.DAY_OF_YEAR, 1);
            // With milliseconds zeroed, the end lands on 23:59:59.000 of the period's last day.
            c.add(Calendar.SECOND, -1);

            endMillis = c.getTimeInMillis();

        } else if (mStatsState == AbstractDeviceFragment.STATS_STATE.STATS_WEEK || mStatsState == AbstractDeviceFragment.STATS_STATE.GRAPH_WEEK){

            c.setTimeInMillis(firstEntry.beginMillis);
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            // Weeks start on Monday whatever the locale's first day of week, as the page count.
            c.setFirstDayOfWeek(Calendar.MONDAY);
            // Moves to the Monday of the week that contains the first record, then steps whole
            // weeks.
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            c.add(Calendar.WEEK_OF_YEAR, position);

            beginMillis = c.getTimeInMillis();

            c.add(Calendar.WEEK_OF_YEAR, 1);
            c.add(Calendar.SECOND, -1);

            endMillis = c.getTimeInMillis();

        } else if (mStatsState == AbstractDeviceFragment.STATS_STATE.STATS_MONTH || mStatsState == AbstractDeviceFragment.STATS_STATE.GRAPH_MONTH){

            c.setTimeInMillis(firstEntry.beginMillis);
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            // Starts from day 1 of the first record's month, so adding months never hits a day
            // that a shorter month lacks.
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, position);

            beginMillis = c.getTimeInMillis();

            c.add(Calendar.MONTH, 1);
            c.add(Calendar.SECOND, -1);

            endMillis = c.getTimeInMillis();

        } else if (mStatsState == AbstractDeviceFragment.STATS_STATE.STATS_YEAR || mStatsState == AbstractDeviceFragment.STATS_STATE.GRAPH_YEAR ){

            c.setTimeInMillis(firstEntry.beginMillis);
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            // Starts from January 1 of the first record's year.
            c.set(Calendar.DAY_OF_YEAR, 1);
            c.add(Calendar.YEAR, position);

            beginMillis = c.getTimeInMillis();

            c.add(Calendar.YEAR, 1);
            c.add(Calendar.SECOND, -1);

            endMillis = c.getTimeInMillis();
        }

        return new Pair<Long, Long>(beginMillis, endMillis);
    }


    /**
     * Recounts pages from the first and last records' dates using Joda-Time. Each STATS_* state
     * ends with one page, because its count is set to 0 and then incremented. Each GRAPH_* state
     * counts whole periods between the aligned dates and adds one, so both end periods get a page.
     */
    public void refreshPagerValues(){
        if (mRecords.size() == 0){
            mCountPages = 0;
        }

        else {
            PulseRecord firstEntry = (PulseRecord) mRecords.get(0);
            PulseRecord lastEntry = (PulseRecord) mRecords.get(mRecords.size() - 1);
            DateTime firstDate = new DateTime();
            // The first date is set to midnight and the last to 0.999 s past its midnight. Only
            // calendar days matter to the between counts: records on three consecutive days give
            // daysBetween = 2, so 3 pages.
            firstDate = firstDate.withMillis(firstEntry.beginMillis).withMillisOfDay(0);
            DateTime lastDate = new DateTime();
            lastDate = lastDate.withMillis(lastEntry.beginMillis).withMillisOfDay(999);

            switch (mStatsState) {
                case STATS_DAY:
                    mCountPages = 0;

                    break;
                case GRAPH_DAY:
                    mCountPages = Days.daysBetween(firstDate, lastDate).getDays();
                    break;
                case STATS_WEEK:
                    // Widens the range to Monday of the first week and Sunday of the last. A
                    // Wednesday start and a Tuesday end in the next week give 13 days, which is 1
                    // whole week, so 2 pages.
                    firstDate = firstDate.withDayOfWeek(DateTimeConstants.MONDAY);
                    lastDate = lastDate.withDayOfWeek(DateTimeConstants.SUNDAY);

                    mCountPages = 0;
                    break;
                case GRAPH_WEEK:
                    firstDate = firstDate.withDayOfWeek(DateTimeConstants.MONDAY);
                    lastDate = lastDate.withDayOfWeek(DateTimeConstants.SUNDAY);

                    mCountPages = Weeks.weeksBetween(firstDate, lastDate).getWeeks();

                    break;
                case STATS_MONTH:
                    // The minimum day of month is always 1, so firstDate becomes the first of its
                    // month and lastDate the last day of its own month. Records from the 15th of
                    // one month to the 3rd of the next give monthsBetween = 1, so 2 pages.
                    firstDate = firstDate.withDayOfMonth(lastDate.dayOfMonth().withMinimumValue().getDayOfMonth());
                    lastDate = lastDate.withDayOfMonth(lastDate.dayOfMonth().withMaximumValue().getDayOfMonth());
                    mCountPages = 0;
                    break;
                case GRAPH_MONTH:
                    firstDate = firstDate.withDayOfMonth(lastDate.dayOfMonth().withMinimumValue().getDayOfMonth());
                    lastDate = lastDate.withDayOfMonth(lastDate.dayOfMonth().withMaximumValue().getDayOfMonth());

                    mCountPages = Months.monthsBetween(firstDate, lastDate).getMonths();

                    break;
                case STATS_YEAR:
                    // Widens the range by year in the same way, to January 1 of the first year and
                    // the last day of the last date's year. Records within one year give 0 + 1 = 1
                    // page.
                    firstDate = firstDate.withDayOfYear(lastDate.dayOfYear().withMinimumValue().getDayOfYear());
                    lastDate = lastDate.withDayOfYear(lastDate.dayOfYear().withMaximumValue().getDayOfYear());

                    mCountPages = 0;
                    break;
                case GRAPH_YEAR:
                    firstDate = firstDate.withDayOfYear(lastDate.dayOfYear().withMinimumValue().getDayOfYear());
                    lastDate = lastDate.withDayOfYear(lastDate.dayOfYear().withMaximumValue().getDayOfYear());

                    mCountPages = Years.yearsBetween(firstDate, lastDate).getYears();

                    break;
            }

            // Stored for STATS_* states too, already widened to whole weeks, months or years.
            mCurrentFirstDate = firstDate;
            mCurrentLastDate = lastDate;

            // Turns the count of whole periods between the two ends into a page count that
            // includes both ends.
            mCountPages++;
        }
    }



}
