/*
 * Shows step statistics for footpod records. onCreateView inflates the layout, binds the four stat
 * views inherited from PulseStatsFragmentScales and calls refresh. refresh fills the target,
 * minimum, maximum and average columns. Each column shows a step count, the distance and speed
 * that Profile derives from it using the profile's stepRun, and a jump value. Every field is first
 * set to "-" and is overwritten only when both helpers return results for mRelevantRecords, so a
 * null or empty record list leaves dashes on screen.
 */
package com.garberen.deviceFragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garberen.ARApplication;
import com.garberen.data.FootpodRecord;
import com.garberen.data.Profile;
import com.garberen.data.Settings;

import de.zalterix.arival.R;

import java.util.ArrayList;

public class StatsFragmentFootpod extends PulseStatsFragmentScales {

    /**
     * No arguments Bundle is set here; refresh reads its records from the inherited
     * mRelevantRecords.
     */
    public static StatsFragmentFootpod newInstance() {
            StatsFragmentFootpod fragment = new StatsFragmentFootpod();
            return fragment;
        }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        mFragmentView = inflater.inflate(R.layout.fragment_footpod_stats, container, false);
        mTVStatsMax = (TextView) mFragmentView.findViewById(R.id.tv_stats_max);
        mTVStatsMin = (TextView) mFragmentView.findViewById(R.id.tv_stats_min);
        mTVStatsAverage = (TextView) mFragmentView.findViewById(R.id.tv_stats_average);
        mTVStatsTarget = (TextView) mFragmentView.findViewById(R.id.tv_stats_target);

        // This is only a placeholder target. refresh, called right after, replaces it with the
        // active profile's step target.
        setStatsTarget(getString(R.string.pulse_target_value));

        // refresh looks up more views inside mFragmentView, so it must run after the inflate above
        // has assigned that field.
        refresh();

        return mFragmentView;
    }
    @Override
    protected void refresh(){
        // The step target comes from the in-memory active profile, while stepRun comes from the
        // profile reloaded from the database by its last active ID. The two values are read from
        // different sources.
        int steps = ARApplication.mActiveProfile.target_steps;
        setStatsTarget("" + steps);

        TextView tv_target_distance = (TextView) mFragmentView.findViewById(R.id.tv_stats_target_distance);
        Profile profile = Profile.loadProfileFromDB(Settings.getInstance().lastActiveProfileID);
        // String.format without a Locale uses the default locale, so the decimal separator may be
        // a comma.
        tv_target_distance.setText("" + String.format("%.1f", Profile.calculateDistanceBySteps(steps, profile.stepRun)));

        // Every value starts as a dash so that, when there are no records, no figures from an
        // earlier refresh stay on screen.
        setStatsMin("-");
        TextView tv_min_distance = (TextView) mFragmentView.findViewById(R.id.tv_stats_min_distance);
        tv_min_distance.setText("-");
        TextView tv_min_jump = (TextView) mFragmentView.findViewById(R.id.tv_stats_min_jump);
        tv_min_jump.setText("-");
        TextView tv_min_speed = (TextView) mFragmentView.findViewById(R.id.tv_stats_min_speed);
        tv_min_speed.setText("-");

        setStatsMax("-");
        TextView tv_max_distance = (TextView) mFragmentView.findViewById(R.id.tv_stats_max_distance);
        tv_max_distance.setText("-");
        TextView tv_max_jump = (TextView) mFragmentView.findViewById(R.id.tv_stats_max_jump);
        tv_max_jump.setText("-");
        TextView tv_max_speed = (TextView) mFragmentView.findViewById(R.id.tv_stats_max_speed);
        tv_max_speed.setText("-");

        setStatsAverage("-");
        TextView tv_average_distance = (TextView) mFragmentView.findViewById(R.id.tv_stats_average_distance);
        tv_average_distance.setText("-");
        TextView tv_average_jump = (TextView) mFragmentView.findViewById(R.id.tv_stats_average_jump);
        tv_average_jump.setText("-");
        TextView tv_average_speed = (TextView) mFragmentView.findViewById(R.id.tv_stats_average_speed);
        tv_average_speed.setText("-");

        // Both helpers return null for a null or empty list, and the views are filled only when
        // both return a result. Both scan the same list, so they are null together or set
        // together.
        Pair<Integer, Pair<Integer, Integer>> stats = getFootpodStatsFromRecords(mRelevantRecords);
        Pair<Integer, Pair<Integer, Integer>> jump_stats = getFootpodJumpStatsFromRecords(mRelevantRecords);

        if(stats != null && jump_stats != null) {
            Pair<Integer, Integer> minMax = stats.second;
            Pair<Integer, Integer> jump_minMax = jump_stats.second;

            // Average, min and max step counts are each shown raw and also converted to distance
            // and speed with stepRun. The jump column comes from the separate jump statistics, so
            // its min and max can belong to different records than the step values.
            setStatsAverage("" + stats.first);
            tv_average_distance.setText("" + String.format("%.1f", Profile.calculateDistanceBySteps(stats.first, profile.stepRun)));
            tv_average_speed.setText("" + String.format("%.1f", Profile.calculateSpeedBySteps(stats.first, profile.stepRun)));
            tv_average_jump.setText("" + jump_stats.first);

            setStatsMin("" + minMax.first);
            tv_min_distance.setText("" + String.format("%.1f", Profile.calculateDistanceBySteps(minMax.first, profile.stepRun)));
            tv_min_speed.setText("" + String.format("%.1f", Profile.calculateSpeedBySteps(minMax.first, profile.stepRun)));
            tv_min_jump.setText("" + jump_minMax.first);

            setStatsMax("" + minMax.second);
            tv_max_distance.setText("" + String.format("%.1f", Profile.calculateDistanceBySteps(minMax.second, profile.stepRun)));
            tv_max_speed.setText("" + String.format("%.1f", Profile.calculateSpeedBySteps(minMax.second, profile.stepRun)));
            tv_max_jump.setText("" + jump_minMax.second);
        }
    }

    /**
     * Returns (average, (min, max)) of the steps field in one pass, or null when the list is null
     * or empty. The average uses integer division and truncates: steps 10 and 11 give a sum of 21
     * and an average of 10. The first record replaces both seed values, so a single record of 7
     * yields (7, (7, 7)).
     */
    private static Pair<Integer, Pair<Integer, Integer>> getFootpodStatsFromRecords(ArrayList<FootpodRecord> relevantRecords) {
        if (relevantRecords == null || relevantRecords.size() == 0)
            return null;

        int sum = 0;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (FootpodRecord p : relevantRecords) {
            sum += p.steps;
            if (p.steps < min)
                min = p.steps;
            if (p.steps > max)
                max = p.steps;
        }
        int average = 0;
        int num = relevantRecords.size();
        if (num != 0) {
            average = sum / num;
        }
        Pair<Integer, Integer> minMax = new Pair<Integer, Integer>(min, max);
        Pair<Integer, Pair<Integer, Integer>> result = new Pair<Integer, Pair<Integer, Integer>>(average, minMax);
        return result;
    }

    /**
     * Does the same computation over the jump field. It returns (average, (min, max)) or null for
     * a null or empty list, and the average is truncated: jumps 3, 4 and 4 give 11 / 3 = 3.
     */
    private static Pair<Integer, Pair<Integer, Integer>> getFootpodJumpStatsFromRecords(ArrayList<FootpodRecord> relevantRecords) {
        if (relevantRecords == null || relevantRecords.size() == 0)
            return null;

        int sum_jump = 0;
        int jump_min = Integer.MAX_VALUE;
        int jump_max = Integer.MIN_VALUE;
        for (FootpodRecord p : relevantRecords) {
            sum_jump += p.jump;
            if (p.jump < jump_min)
                jump_min = p.jump;
            if (p.jump > jump_max)
                jump_max = p.jump;
        }
        int average_jump = 0;
        int num = relevantRecords.size();
        if (num != 0) {
            average_jump = sum_jump / num;
        }
        Pair<Integer, Integer> minMax = new Pair<Integer, Integer>(jump_min, jump_max);
        Pair<Integer, Pair<Integer, Integer>> result = new Pair<Integer, Pair<Integer, Integer>>(average_jump, minMax);
        return result;
    }
}
