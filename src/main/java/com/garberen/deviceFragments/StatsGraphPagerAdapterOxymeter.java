/*
 * Pages a list of BasicRecord entries by day, week, month or year for a view pager, using each
 * record's timeMillis. refreshPagerValues sets the page count from the first and last records.
 * getItem turns a position into a span through getTimeSpanFromPagerPosition and builds a graph
 * fragment or a stats fragment over that span. The pressure, scales and footpod adapters inherit
 * the span and count logic and override only getItem.
 */
package com.garberen.deviceFragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Pair;

import com.garberen.Helper;
import com.garberen.data.BasicRecord;

import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.Years;

/** Stats and Graphs view pager adapter class */
public class StatsGraphPagerAdapterOxymeter extends StatsGraphPagerAdapter
{

    public StatsGraphPagerAdapterOxymeter(ArrayList recs,
			FragmentManager fm) {
		super(recs, fm);
	}

	public Fragment getItem(int position) 
    {
		Fragment f;
		Pair <Long, Long> timeSpan = getTimeSpanFromPagerPosition(position);
		// When the check is false, a PulseStatsFragmentOxymeter is created and then given the
		// whole record list and the span bounds.
		if (Helper.isStatsGraph(mStatsState))
		{
	    	f = GraphFragmentOxymeter.newInstance(mStatsState, mRecords, timeSpan.first, timeSpan.second);
		}
		else
		{
			PulseStatsFragmentOxymeter sf = PulseStatsFragmentOxymeter.newInstance();
			sf.setDataAndTimeSpan(mRecords, timeSpan.first, timeSpan.second);
			f = sf;
		}
        return f;
    }
    
	/**
	 * Position 0 is the day, Monday-based week, month or year that holds the first record, in the
	 * default time zone. timeMillis is used as is, already in milliseconds. mRecords must be
	 * non-empty, and other states return (0, 0).
	 */
	@Override
	public Pair <Long, Long> getTimeSpanFromPagerPosition(int position) 
	{
		Calendar calend = Calendar.getInstance();
		BasicRecord r0 = (BasicRecord) mRecords.get(0);
		BasicRecord re = (BasicRecord) mRecords.get(mRecords.size()-1);		
		long beginMillis = 0, endMillis = 0;	
		
		if (mStatsState == AbstractDeviceFragment.STATS_STATE.STATS_DAY || mStatsState == AbstractDeviceFragment.STATS_STATE.GRAPH_DAY)
		{				
			calend.setTimeInMillis(r0.timeMillis);
			calend.set(Calendar.MILLISECOND, 0);
			calend.set(Calendar.SECOND, 0);
			calend.set(Calendar.MINUTE, 0);
			calend.set(Calendar.HOUR_OF_DAY, 0);
			// Example: with a first record at 18:00 on the 5th, position 3 gives the 8th from
			// 00:00:00 to 23:59:59.
			calend.add(Calendar.DAY_OF_YEAR, position);
			
			beginMillis = calend.getTimeInMillis();
				
			calend.add(Calendar.DAY_OF_YEAR, 1);
			calend.add(Calendar.SECOND, -1);
			
			endMillis = calend.getTimeInMillis();
			
		}		
		else
		if (mStatsState == AbstractDeviceFragment.STATS_STATE.STATS_WEEK || mStatsState == AbstractDeviceFragment.STATS_STATE.GRAPH_WEEK)
		{				
			calend.setTimeInMillis(r0.timeMillis);
			calend.set(Calendar.MILLISECOND, 0);
			calend.set(Calendar.SECOND, 0);
			calend.set(Calendar.MINUTE, 0);
			calend.set(Calendar.HOUR_OF_DAY, 0);
			// Weeks start on Monday whatever the locale's first day of week, as the page count.
			// The span ends one second before the next one.
			calend.setFirstDayOfWeek(Calendar.MONDAY);
			calend.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			calend.add(Calendar.WEEK_OF_YEAR, position);
			
			beginMillis = calend.getTimeInMillis();
				
			calend.add(Calendar.WEEK_OF_YEAR, 1);
			calend.add(Calendar.SECOND, -1);
			
			endMillis = calend.getTimeInMillis();
		}
		else
		if (mStatsState == AbstractDeviceFragment.STATS_STATE.STATS_MONTH || mStatsState == AbstractDeviceFragment.STATS_STATE.GRAPH_MONTH)
		{							
			calend.setTimeInMillis(r0.timeMillis);
			calend.set(Calendar.MILLISECOND, 0);
			calend.set(Calendar.SECOND, 0);
			calend.set(Calendar.MINUTE, 0);
			calend.set(Calendar.HOUR_OF_DAY, 0);
			// Day 1 is set before months are added, so a first record on the 31st still steps one
			// calendar month per position.
			calend.set(Calendar.DATE, 1);
			calend.add(Calendar.MONTH, position);
			
			beginMillis = calend.getTimeInMillis();
				
			calend.add(Calendar.MONTH, 1);
			calend.add(Calendar.SECOND, -1);
			
			endMillis = calend.getTimeInMillis();
			
		}
		else
		if (mStatsState == AbstractDeviceFragment.STATS_STATE.STATS_YEAR || mStatsState == AbstractDeviceFragment.STATS_STATE.GRAPH_YEAR)
		{							
			calend.setTimeInMillis(r0.timeMillis);
			calend.set(Calendar.MILLISECOND, 0);
			calend.set(Calendar.SECOND, 0);
			calend.set(Calendar.MINUTE, 0);
			calend.set(Calendar.HOUR_OF_DAY, 0);
			// Example: with a first record in any month of year Y, position 1 gives 1 January to
			// 31 December 23:59:59 of Y+1.
			calend.set(Calendar.DAY_OF_YEAR, 1);
			calend.add(Calendar.YEAR, position);
			
			beginMillis = calend.getTimeInMillis();
				
			calend.add(Calendar.YEAR, 1);
			calend.add(Calendar.SECOND, -1);
			
			endMillis = calend.getTimeInMillis();
		}

	    return new Pair <Long, Long> (beginMillis, endMillis);
	}

	/**
	 * Rounds the first record down to its midnight and puts the last at 999 ms into its day, then
	 * widens both to whole weeks, months or years for those states. It counts whole spans between
	 * them and adds one, and stores the results in mCountPages, mCurrentFirstDate and
	 * mCurrentLastDate.
	 */
	public void refreshPagerValues()
	{
		DateTime firstDate;
		DateTime lastDate;

		// An empty list gives no pages and leaves the stored dates unchanged.
		if (mRecords.size() == 0)
		{
			mCountPages = 0;
			return;
		}
		else
		{
			BasicRecord r0 = (BasicRecord) mRecords.get(0);
			BasicRecord re = (BasicRecord) mRecords.get(mRecords.size() - 1);			
	  	
			firstDate = new DateTime();
			// withMillis keeps the default zone of the new DateTime, so day boundaries are local,
			// as in getTimeSpanFromPagerPosition.
			firstDate = firstDate.withMillis(r0.timeMillis).withMillisOfDay(0);
			  	
			lastDate = new DateTime();
			lastDate = lastDate.withMillis(re.timeMillis).withMillisOfDay(999);
		}
	  	
		switch (mStatsState) 
		{
		case STATS_DAY:
			mCountPages = 0;
		break;
		case GRAPH_DAY:
			// Example: records on the 1st and the 4th give 3 days, and so 4 pages.
			mCountPages = Days.daysBetween(firstDate, lastDate).getDays();
		break;
		case STATS_WEEK:
			firstDate = firstDate.withDayOfWeek(DateTimeConstants.MONDAY);
			lastDate = lastDate.withDayOfWeek(DateTimeConstants.SUNDAY);
			
			mCountPages = 0;
		break;
		case GRAPH_WEEK:
			// Example: a Wednesday to the Tuesday two weeks later widens to the Monday through the
			// Sunday 20 days on, which is 2 weeks and 3 pages.
			firstDate = firstDate.withDayOfWeek(DateTimeConstants.MONDAY);
			lastDate = lastDate.withDayOfWeek(DateTimeConstants.SUNDAY);
		  	  
			mCountPages = Weeks.weeksBetween(firstDate, lastDate).getWeeks();
		break;
		case STATS_MONTH:
			firstDate = firstDate.withDayOfMonth(lastDate.dayOfMonth().withMinimumValue().getDayOfMonth());
			lastDate = lastDate.withDayOfMonth(lastDate.dayOfMonth().withMaximumValue().getDayOfMonth());
			
			mCountPages = 0;
		break;
		case GRAPH_MONTH:
			// The minimum day of month is 1, so records on the 10th of one month and the 5th two
			// months later widen to 2 months and 3 pages.
			firstDate = firstDate.withDayOfMonth(lastDate.dayOfMonth().withMinimumValue().getDayOfMonth());
			lastDate = lastDate.withDayOfMonth(lastDate.dayOfMonth().withMaximumValue().getDayOfMonth());
		  	  
			mCountPages = Months.monthsBetween(firstDate, lastDate).getMonths();
		break;
		case STATS_YEAR:
			firstDate = firstDate.withDayOfYear(lastDate.dayOfYear().withMinimumValue().getDayOfYear());
			lastDate = lastDate.withDayOfYear(lastDate.dayOfYear().withMaximumValue().getDayOfYear());
			
			mCountPages = 0;
		break;
		case GRAPH_YEAR:
			// This widens to 1 January and 31 December, so records in years Y and Y+2 give 3
			// pages.
			firstDate = firstDate.withDayOfYear(lastDate.dayOfYear().withMinimumValue().getDayOfYear());
			lastDate = lastDate.withDayOfYear(lastDate.dayOfYear().withMaximumValue().getDayOfYear());
		  
			mCountPages = Years.yearsBetween(firstDate, lastDate).getYears();
		break;
		}
		
		mCurrentFirstDate = firstDate;
		mCurrentLastDate = lastDate;
			
	    // Adds the span holding the last record, which leaves the STATS states with one page.
	    mCountPages++;
	}

}
