/*
 * Shows pulse statistics (average, minimum, maximum and the profile's target) for the records
 * whose begin time lies in a given span. setDataAndTimeSpan filters the full list and stores the
 * result. refresh computes the figures with getStatsFromRecords and writes them to the text views.
 * onCreateView links those views before calling refresh, so the filtered list must be set first,
 * or refresh must be called again once the view exists. Subclasses replace the filtering and the
 * display by overriding getRecordsForTimespan and refresh.
 */
package com.garberen.deviceFragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garberen.ARApplication;
import com.garberen.data.PulseRecord;

import de.zalterix.arival.R;

import java.util.ArrayList;

/**
 * class PulseStatsFragment
 */
public class PulseStatsFragment extends Fragment
{

    /**
     * Root of the inflated layout; subclasses look up their extra views through it.
     */
    View            mFragmentView;

    // the text fields
    TextView mTVStatsAverage;
    TextView mTVStatsMin;
    TextView mTVStatsMax;
    TextView mTVStatsTarget;

    // records we need to operate on
    ArrayList mRelevantRecords;


    public static PulseStatsFragment newInstance()
    {
        PulseStatsFragment fragment = new PulseStatsFragment();
        return fragment;
    }


    public PulseStatsFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {

        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // get the view inflated
        mFragmentView = inflater.inflate(R.layout.fragment_pulse_stats, container, false);

        // link a few UI elements
        mTVStatsMax = (TextView) mFragmentView.findViewById(R.id.tv_stats_max);
        mTVStatsMin = (TextView) mFragmentView.findViewById(R.id.tv_stats_min);
        mTVStatsAverage = (TextView) mFragmentView.findViewById(R.id.tv_stats_average);
        mTVStatsTarget = (TextView) mFragmentView.findViewById(R.id.tv_stats_target);


        // The %d conversion needs an integral target_pulse; any other type would throw
        // IllegalFormatConversionException.
        setStatsTarget(String.format("%d", ARApplication.mActiveProfile.target_pulse) );

        refresh();

        return mFragmentView;
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }


    public void setStatsMax(String value)
    {
        mTVStatsMax.setText(value);
    }

    public void setStatsMin(String value)
    {
        mTVStatsMin.setText(value);
    }

    public void setStatsAverage(String value)
    {
        mTVStatsAverage.setText(value);
    }

    public void setStatsTarget(String value)
    {
        mTVStatsTarget.setText(value);
    }


    public
    void setDataAndTimeSpan( ArrayList records, long beginMillis, long endMillis )
    {
        // Only stores the filtered list; the views change when refresh is called.
        mRelevantRecords = getRecordsForTimespan( records, beginMillis, endMillis );
    }


    protected
    ArrayList getRecordsForTimespan( ArrayList records, long beginMillis, long endMillis )
    {
        ArrayList relevantRecords = new ArrayList<PulseRecord>();

        for ( int i = 0; i < records.size(); i++ )
        {
            // Every element must be a PulseRecord, or the cast throws ClassCastException.
            PulseRecord r = (PulseRecord) records.get(i);

            // Both bounds are inclusive: for a span of 0 to 1000, a record beginning at exactly
            // 1000 is kept.
            if ( (r.beginMillis >= beginMillis) && (r.beginMillis <= endMillis) )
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
    protected
    void refresh()
    {
        // A null or empty list yields null stats, so the text views keep their previous contents.
        Pair<Integer, Pair<Integer, Integer>> stats = getStatsFromRecords(mRelevantRecords);

        if (stats != null)
        {
            Integer average = stats.first;
            Pair<Integer, Integer> minMax = stats.second;

            setStatsAverage("" + String.valueOf(average));
            setStatsMin(    "" + String.valueOf(minMax.first));
            setStatsMax(    "" + String.valueOf(minMax.second));
        }
    }


    /**
     * static getStatsFromRecords()
     * <p/>
     * calc all stats for the provided list of stats data points and return it in an easy to use structure
     */
    protected static
    Pair<Integer, Pair<Integer, Integer>> getStatsFromRecords( ArrayList<PulseRecord> relevantRecords )
    {
        Pair<Integer, Pair<Integer, Integer>> pair = null;

        // Returns null for a null or empty list, so callers must check before unpacking.
        if ((relevantRecords != null) && (relevantRecords.size() != 0))
        {
            int num = relevantRecords.size();
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            int average = 0;
            int sum = 0;

            // sum up the average values to eventually divide by the number of members
            // search the minimum and maximum values
            for ( PulseRecord p : relevantRecords )
            {
                // The result averages the per-record averages, unweighted by record length. Worked
                // example: (avg, min, max) of (70, 60, 80) and (75, 65, 95) give sum 145, average
                // 145/2 = 72 by integer division, minimum 60 and maximum 95.
                sum += p.average;

                if ( p.min < min )
                {
                    min = p.min;
                }
                if ( p.max > max )
                {
                    max = p.max;
                }
            }

            if (num != 0)
            {
                average = sum / num;
            }

            // The Pair is raw, so the boxed Integer values go in without a compile-time type
            // check.
            Pair<Integer, Integer> minMax = new Pair(min, max);
            pair = new Pair(average, minMax);
        }

        return pair;
    }
}
