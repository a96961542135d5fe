/*
 * Reuses the Oxymeter adapter's span and page-count logic through the Pressure adapter and
 * replaces getItem. A GraphFragmentFootpod is built when Helper.isStatsGraph(mStatsState) holds;
 * otherwise a StatsFragmentFootpod is given all records and the position's span.
 */
package com.garberen.deviceFragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Pair;

import com.garberen.Helper;

import java.util.ArrayList;

/** Stats and Graphs view pager adapter class */
public class StatsGraphPagerAdapterFootpod extends StatsGraphPagerAdapterPressure
{

    public StatsGraphPagerAdapterFootpod(ArrayList recs,
			FragmentManager fm) {
		super(recs, fm);
	}

	public Fragment getItem(int position) 
    {
		Fragment f;
		Pair <Long, Long> timeSpan = getTimeSpanFromPagerPosition(position);
		// Both branches use the same span bounds.
		if (Helper.isStatsGraph(mStatsState))
		{
	    	f = GraphFragmentFootpod.newInstance(mStatsState, mRecords, timeSpan.first, timeSpan.second);
		}
		else
		{
			StatsFragmentFootpod sf = StatsFragmentFootpod.newInstance();
			sf.setDataAndTimeSpan(mRecords, timeSpan.first, timeSpan.second);
			f = sf;
		}
        return f;
    }

}
