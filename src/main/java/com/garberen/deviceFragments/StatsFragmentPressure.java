/*
 * Shows blood pressure and pulse statistics. onCreateView inflates the pressure layout, binds the
 * inherited stat views and calls refresh. refresh shows three targets from the stored profile:
 * left pressure, right pressure and pulse. It then resets the average, minimum and maximum columns
 * to dashes and, when mRelevantRecords has entries, fills them from two helpers. In each row,
 * column one holds systolic values, column two diastolic values and column three heart rate, all
 * shown as whole numbers.
 */
package com.garberen.deviceFragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garberen.data.PressureRecord;
import com.garberen.data.Profile;
import com.garberen.data.Settings;

import de.zalterix.arival.R;

import java.util.ArrayList;

public class StatsFragmentPressure extends PulseStatsFragmentScales {

    /**
     * No arguments Bundle is set; the records come from the inherited mRelevantRecords when
     * refresh runs.
     */
    public static StatsFragmentPressure newInstance() {

            StatsFragmentPressure fragment = new StatsFragmentPressure();
            return fragment;
        }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        mFragmentView = inflater.inflate(R.layout.fragment_pressure_stats, container, false);

        mTVStatsMax = (TextView) mFragmentView.findViewById(R.id.tv_stats_max);
        mTVStatsMin = (TextView) mFragmentView.findViewById(R.id.tv_stats_min);
        mTVStatsAverage = (TextView) mFragmentView.findViewById(R.id.tv_stats_average);
        mTVStatsTarget = (TextView) mFragmentView.findViewById(R.id.tv_stats_target);

        // This is only a placeholder. refresh, called right after, replaces it with the profile's
        // left pressure target.
        setStatsTarget("-");

        refresh();

        return mFragmentView;
    }
    @Override
    protected void refresh(){
        // The profile is reloaded from the database on every refresh by the last active profile
        // ID. The targets therefore follow the stored values.
        Profile profile = Profile.loadProfileFromDB(Settings.getInstance().lastActiveProfileID);
        setStatsTarget("" + profile.target_pressure_left);
        TextView mTVStatsTarget2 = (TextView) mFragmentView.findViewById(R.id.tv_stats_target_2);
        mTVStatsTarget2.setText("" + profile.target_pressure_right);
        TextView mTVStatsTarget3 = (TextView) mFragmentView.findViewById(R.id.tv_stats_target_3);
        mTVStatsTarget3.setText("" + profile.target_pulse);

        // Dashes come first, so a refresh with no records clears figures left from an earlier
        // refresh.
        setStatsAverage("-");
        TextView mTVStatsAverage2 = (TextView) mFragmentView.findViewById(R.id.tv_stats_average_2);
        mTVStatsAverage2.setText("-");
        TextView mTVStatsAverage3 = (TextView) mFragmentView.findViewById(R.id.tv_stats_average_3);
        mTVStatsAverage3.setText("-");

        setStatsMin("-");
        TextView mTVStatsMin2 = (TextView) mFragmentView.findViewById(R.id.tv_stats_min_2);
        mTVStatsMin2.setText("-");
        TextView mTVStatsMin3 = (TextView) mFragmentView.findViewById(R.id.tv_stats_min_3);
        mTVStatsMin3.setText("-");

        setStatsMax("-");
        TextView mTVStatsMax2 = (TextView) mFragmentView.findViewById(R.id.tv_stats_max_2);
        mTVStatsMax2.setText("-");
        TextView mTVStatsMax3 = (TextView) mFragmentView.findViewById(R.id.tv_stats_max_3);
        mTVStatsMax3.setText("-");

        Pair<Pair<Float, Float>, Pair<PressureRecord, PressureRecord>> stats = getStatsFromPressureRecords(mRelevantRecords);
        Pair<Pair<Float, Float>, Pair<PressureRecord, PressureRecord>> pulse_stats = getPulseStatsFromPressureRecords(mRelevantRecords);

        if(stats != null && pulse_stats != null) {
            Pair<Float, Float> avg = stats.first;
            Pair<Float, Float> pulse_avg = pulse_stats.first;
            Pair<PressureRecord, PressureRecord> minMax = stats.second;
            Pair<PressureRecord, PressureRecord> pulse_minMax = pulse_stats.second;

            // intValue truncates toward zero, so an average of 120.7 shows as 120.
            setStatsAverage("" + avg.first.intValue());
            mTVStatsAverage2.setText("" + avg.second.intValue());
            mTVStatsAverage3.setText("" + pulse_avg.second.intValue());

            // The min row shows systolic and diastolic from the single record with the lowest
            // diastolic value. The max row uses the single record with the highest systolic value.
            // So the min systolic shown is not necessarily the lowest systolic in the list.
            setStatsMin("" + (int) minMax.first.systolic);
            mTVStatsMin2.setText("" + (int) minMax.first.diastolic);
            // Heart rate min and max come from the pulse helper's own records, which can differ
            // from the pressure min and max records.
            mTVStatsMin3.setText("" + (int) pulse_minMax.first.heartrate);

            setStatsMax("" + (int) minMax.second.systolic);
            mTVStatsMax2.setText("" + (int) minMax.second.diastolic);
            mTVStatsMax3.setText("" + (int) pulse_minMax.second.heartrate);
        }
    }

    /**
     * Returns ((average systolic, average diastolic), (minRecord, maxRecord)) or null for a null
     * or empty list. max starts at -Float.MAX_VALUE, the most negative float, so any finite first
     * record sets both records. Strict comparisons keep the earliest record on ties. Example:
     * 120/80 and 130/85 give averages 125 and 82.5, with the first as minRecord and the second as
     * maxRecord.
     */
    private static Pair<Pair<Float, Float>, Pair<PressureRecord, PressureRecord>> getStatsFromPressureRecords(ArrayList<PressureRecord> relevantRecords) {
        if(relevantRecords == null || relevantRecords.size() == 0)
            return null;

        float sumSystolic = 0f;
        float sumDiastolic = 0f;
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;

        PressureRecord minRecord = null;
        PressureRecord maxRecord = null;

        for (PressureRecord p: relevantRecords) {
            sumSystolic += p.systolic;
            sumDiastolic += p.diastolic;
            if (p.diastolic < min){
                min = p.diastolic;
                minRecord = p;
            }
            if (p.systolic > max){
                max = p.systolic;
                maxRecord = p;
            }
        }
        float averageSystolic = 0f;
        float averageDiastolic = 0f;

        int num = relevantRecords.size();
        if(num != 0){
            averageSystolic = sumSystolic / num;
            averageDiastolic = sumDiastolic / num;
        }

        Pair<Float, Float> avg = new Pair<Float, Float>(averageSystolic, averageDiastolic);
        Pair<PressureRecord, PressureRecord> minMax = new Pair<PressureRecord, PressureRecord>(minRecord, maxRecord);
        Pair<Pair<Float, Float>, Pair<PressureRecord, PressureRecord>> result = new Pair<Pair<Float, Float>, Pair<PressureRecord, PressureRecord>>(avg, minMax);

        return result;
    }

    /**
     * Applies the same pattern to heartrate. It returns ((average, average), (lowest-pulse record,
     * highest-pulse record)) or null for a null or empty list. refresh reads the second copy of
     * the average. On ties the earliest record wins: pulses 70, 60 and 60 make the second record
     * the minimum.
     */
    private static Pair<Pair<Float, Float>, Pair<PressureRecord, PressureRecord>> getPulseStatsFromPressureRecords(ArrayList<PressureRecord> relevantRecords) {
        if(relevantRecords == null || relevantRecords.size() == 0)
            return null;

        float sumPulse = 0f;
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;

        PressureRecord minRecord = null;
        PressureRecord maxRecord = null;

        for (PressureRecord p: relevantRecords) {
            sumPulse += p.heartrate;

            if (p.heartrate < min){
                min = p.heartrate;
                minRecord = p;
            }
            if (p.heartrate > max){
                max = p.heartrate;
                maxRecord = p;
            }
        }
        float averagePulse = 0f;

        int num = relevantRecords.size();
        if(num != 0){
            averagePulse = sumPulse / num;
        }

        Pair<Float, Float> avg = new Pair<Float, Float>(averagePulse, averagePulse);
        Pair<PressureRecord, PressureRecord> minMax = new Pair<PressureRecord, PressureRecord>(minRecord, maxRecord);
        Pair<Pair<Float, Float>, Pair<PressureRecord, PressureRecord>> result = new Pair<Pair<Float, Float>, Pair<PressureRecord, PressureRecord>>(avg, minMax);

        return result;
    }
}
