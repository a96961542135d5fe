/*
 * Reuses the Oxymeter adapter's span and page-count logic and replaces getItem. A
 * GraphFragmentPressure is built when Helper.isStatsGraph(mStatsState) holds; otherwise a
 * StatsFragmentPressure is given all records and the position's span.
 */
package com.garberen.deviceFragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Pair;

import com.garberen.Helper;

import java.util.ArrayList;

/** Stats and Graphs view pager adapter class */
public class StatsGraphPagerAdapterPressure extends StatsGraphPagerAdapterOxymeter
{

    public StatsGraphPagerAdapterPressure(ArrayList recs,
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
	    	f = GraphFragmentPressure.newInstance(mStatsState, mRecords, timeSpan.first, timeSpan.second);
		}
		else
		{
			StatsFragmentPressure sf = StatsFragmentPressure.newInstance();
			sf.setDataAndTimeSpan(mRecords, timeSpan.first, timeSpan.second);
			f = sf;
		}
        return f;
    }

}
