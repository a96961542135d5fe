package com.garberen.deviceFragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garberen.data.BasicRecord;
import com.garberen.data.OxygenRecord;
import com.garberen.data.Profile;
import com.garberen.data.Settings;

import de.zalterix.arival.R;

import java.util.ArrayList;

/**
 * class PulseStatsFragmentOxymeter
 */
public class PulseStatsFragmentOxymeter extends PulseStatsFragment
{

    public static PulseStatsFragmentOxymeter newInstance()
    {
        PulseStatsFragmentOxymeter fragment = new PulseStatsFragmentOxymeter();

        return fragment;
    }


    public PulseStatsFragmentOxymeter()
    {
        super();
    }


    /**
     * Uses the same view ids as the parent class, but inflates the oxygen layout, which also holds
     * the *_2 pulse views that refresh() looks up.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // get the view inflated
        mFragmentView = inflater.inflate(R.layout.fragment_oxygen_stats, container, false);

        // link a few UI elements
        mTVStatsMax = (TextView) mFragmentView.findViewById(R.id.tv_stats_max);
        mTVStatsMin = (TextView) mFragmentView.findViewById(R.id.tv_stats_min);
        mTVStatsAverage = (TextView) mFragmentView.findViewById(R.id.tv_stats_average);
        mTVStatsTarget = (TextView) mFragmentView.findViewById(R.id.tv_stats_target);


        // This text is temporary: refresh() below sets the target to "95%" at once.
        setStatsTarget(getString(R.string.pulse_target_value));

        refresh();

        return mFragmentView;
    }


    @Override
    protected
    ArrayList getRecordsForTimespan( ArrayList records, long beginMillis, long endMillis )
    {
        // Filters on timeMillis instead of beginMillis. Every entry must be a BasicRecord, or the
        // cast throws. Both bounds are inclusive.
        ArrayList relevantRecords = new ArrayList<BasicRecord>();

        for ( int i = 0; i < records.size(); i++ )
        {
            BasicRecord r = (BasicRecord) records.get(i);

            if ( (r.timeMillis >= beginMillis) && (r.timeMillis <= endMillis) )
            {
                relevantRecords.add(r);
            }
        }

        return relevantRecords;
    }


    /**
     * refresh()
     * <p/>
     * calc the new stats (from the given list of records only!) and show them in the views
     */
    @Override
    protected
    void refresh()
    {
        // set the targets: oxygen target and the profile's target pulse
        setStatsTarget("95%");
        TextView mTVStatsTarget2 = (TextView) mFragmentView.findViewById(R.id.tv_stats_target_2);

        // The target pulse comes from the profile stored under Settings.lastActiveProfileID,
        // loaded from the DB on every refresh.
        Profile profile = Profile.loadProfileFromDB(Settings.getInstance().lastActiveProfileID);
        mTVStatsTarget2.setText(""+profile.target_pulse);

        // reset all values; the *_2 TextViews exist only in this layout, not in the super class
        setStatsMin("-");
        setStatsMax("-");
        setStatsAverage("-");

        TextView mTVStatsMin2 = (TextView) mFragmentView.findViewById(R.id.tv_stats_min_2);
        mTVStatsMin2.setText("-");

        TextView mTVStatsMax2 = (TextView) mFragmentView.findViewById(R.id.tv_stats_max_2);
        mTVStatsMax2.setText("-");

        TextView mTVStatsAverage2 = (TextView) mFragmentView.findViewById(R.id.tv_stats_average_2);
        mTVStatsAverage2.setText("-");


        // Both helpers return null for exactly the same input (null or empty), so either both
        // values are set or neither is.
        Pair<Float, Pair<Float, Float>> stats = getStatsFromOxymeterRecords(mRelevantRecords);
        Pair<Pair<Float, Float>, Pair<OxygenRecord, OxygenRecord>> pulse_stats = getPulseStatsFromOxygenRecords(mRelevantRecords);

        if ( (stats != null) && (pulse_stats != null) )
        {
            Pair<Float, Float> minMax = stats.second;

            Pair<Float,Float> pulse_avg = pulse_stats.first;
            Pair<OxygenRecord,OxygenRecord> pulse_minMax = pulse_stats.second;

            // %.1f rounds to one decimal using the default locale, so 96.44 shows as "96.4%".
            setStatsAverage(String.format("%.1f", stats.first)+"%");
            // intValue() drops the fraction, so an average pulse of 72.5 shows as 72.
            mTVStatsAverage2.setText("" + pulse_avg.second.intValue());

            setStatsMin(    String.format("%.1f", minMax.first)+"%");
            // The min and max pulse come from the records themselves, so the shown value is that
            // record's own heartbeat.
            mTVStatsMin2.setText(   "" + (int) pulse_minMax.first.heartbeat);

            setStatsMax(    String.format("%.1f", minMax.second)+"%");
            mTVStatsMax2.setText(   "" + (int)pulse_minMax.second.heartbeat);
        }
    }


    /**
     * static getStatsFromOxymeterRecords
     *
     * calc all stats for the provided list of stats data points and return it in an easy to use structure
     */
    protected
    static Pair<Float, Pair<Float, Float>> getStatsFromOxymeterRecords(ArrayList<OxygenRecord> relevantRecords )
    {
        Pair<Float, Pair<Float, Float>> pair = null;

        // A null or empty list returns null. refresh() then keeps the "-" placeholders.
        if ((relevantRecords != null) && (relevantRecords.size() != 0))
        {
            int num = relevantRecords.size();
            float min = Float.MAX_VALUE;
            float max = Float.MIN_VALUE;
            float average = 0;
            float sum = 0;

            // sum up the values to eventually divide by the number of members
            // search the minimum and maximum values
            for ( OxygenRecord p : relevantRecords )
            {
                sum += p.value;

                if ( p.value < min )
                {
                    min = p.value;
                }
                if ( p.value > max )
                {
                    max = p.value;
                }
            }

            if (num != 0)
            {
                average = sum / num;
            }

            Pair<Float, Float> minMax = new Pair(min, max);
            pair = new Pair(average, minMax);
        }

        return pair;
    }


    /**
     * Returns ((average, average), (record with lowest pulse, record with highest pulse)). Because
     * the comparisons are strict, a tie keeps the earliest record.
     */
    private static
    Pair<Pair<Float,Float>, Pair<OxygenRecord,OxygenRecord>> getPulseStatsFromOxygenRecords( ArrayList<OxygenRecord> relevantRecords )
    {
        Pair<Pair<Float,Float>, Pair<OxygenRecord,OxygenRecord>> pair = null;

        if ((relevantRecords != null) && (relevantRecords.size() != 0))
        {
            float min = Float.MAX_VALUE;
            OxygenRecord min_record = null;

            float max = -Float.MAX_VALUE;
            OxygenRecord max_record = null;

            float average = 0;
            float sumPulse = 0;

            // sum up the pulse values to eventually divide by the number of members
            // search the records with the minimum and maximum pulse
            for (OxygenRecord p : relevantRecords)
            {
                // The sum is a float, so the average keeps its fraction: pulses 70 and 75 give
                // 72.5.
                sumPulse += p.heartbeat;

                if (p.heartbeat < min)
                {
                    min = p.heartbeat;
                    min_record = p;
                }
                if (p.heartbeat > max)
                {
                    max = p.heartbeat;
                    max_record = p;
                }
            }

            int num = relevantRecords.size();
            if (num != 0)
            {
                average = sumPulse / num;
            }

            // fill the return value
            Pair<Float, Float> pair_a = new Pair(average, average); // both hold the average pulse; refresh() uses the second one
            Pair<OxygenRecord, OxygenRecord> pair_b = new Pair(min_record, max_record);
            pair = new Pair(pair_a, pair_b);
        }

        return pair;
    }
}
