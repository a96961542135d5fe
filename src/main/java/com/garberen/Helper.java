/*
 * Holds static helpers that sort STATS_STATE values into groups and compute an age from a birth
 * timestamp. The singleton instance carries no state.
 */
package com.garberen;

import com.garberen.deviceFragments.AbstractDeviceFragment.STATS_STATE;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Helper {

    private static Helper ourInstance = new Helper();

    public static Helper getInstance() {
        return ourInstance;
    }

    private Helper() {
    }

    /**
     * Every state except INVALID counts as valid.
     */
    public static boolean isStatsValid(STATS_STATE state) {
        return state != STATS_STATE.INVALID;
    }

    /**
     * Graph states and stats states form two separate sets, each covering the same four periods:
     * day, week, month and year.
     */
    public static boolean isStatsGraph(STATS_STATE state) {
        return state == STATS_STATE.GRAPH_DAY ||
                state == STATS_STATE.GRAPH_MONTH ||
                state == STATS_STATE.GRAPH_WEEK ||
                state == STATS_STATE.GRAPH_YEAR;
    }

    public static boolean isStatsStats(STATS_STATE state) {
        return state == STATS_STATE.STATS_DAY ||
                state == STATS_STATE.STATS_WEEK ||
                state == STATS_STATE.STATS_MONTH ||
                state == STATS_STATE.STATS_YEAR;
    }

    /**
     * Takes the milliseconds elapsed since birthdate, reads them as a date counted from the 1970
     * epoch and uses that date's year offset as the age in whole years. For example, a span of
     * about 30 years and 7 months lands in the year 2000 with month field 7. That gives 30 +
     * 7/12.0 ≈ 30.58, which the int cast truncates to 30. MONTH is at most 11, so the month term
     * never adds a full year.
     */
    public static int calcAge(long birthdate) {
        // Get todays date
        Date currentDate = new Date();

        Calendar dob = new GregorianCalendar();

        dob.set(Calendar.HOUR_OF_DAY, 0);
        dob.set(Calendar.MINUTE, 0);
        dob.set(Calendar.SECOND, 0);
        dob.set(Calendar.MILLISECOND, 0);

        long timeBetween = currentDate.getTime() - birthdate; // gives difference in milliseconds
        dob.setTimeInMillis(timeBetween);

        // The elapsed time as a date counts from 1970
        int age = (int) ((dob.get(Calendar.YEAR) - 1970) + (dob.get(Calendar.MONTH) / 12.0F));

        return age;
    }
}
