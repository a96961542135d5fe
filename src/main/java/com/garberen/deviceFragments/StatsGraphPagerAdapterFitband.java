/*
 * Pages the Fitband record list by day, week, month or year for a view pager, giving every page a
 * graph fragment over one calendar span. refreshPagerValues must run first: it sets the page count
 * from the date_recorded seconds of the first and last records and rebuilds a table with one null
 * slot per page. getItem gets a position's span from getTimeSpanFromPagerPosition, builds the
 * fragment with the current category and graph selections, and stores it in that table so
 * getCurrentGraphFragment can return it by position.
 */
package com.garberen.deviceFragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Pair;

import de.zalterix.arival.kkBFADataCollection;

import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.Years;

public class StatsGraphPagerAdapterFitband extends StatsGraphPagerAdapter
{
	/**
	 * The category and the two selections below are copied into each fragment when getItem builds
	 * it, so the setters only reach fragments built afterwards.
	 */
	FitbandFragment.FITBAND_INFO_CATEGORY current_category = FitbandFragment.FITBAND_INFO_CATEGORY.ACTIVITY;
	int current_activity_graph_selection = 0;
	int current_exercise_graph_selection = 2;
	
	/**
	 * Holds the fragments by pager position, with null until getItem builds that page.
	 */
	ArrayList <Fragment> current_framents = new ArrayList <Fragment>();
	
	public StatsGraphPagerAdapterFitband(ArrayList recs,
			FragmentManager fm) 
	{
		super(recs, fm);
	}
	
	public void setCategory(FitbandFragment.FITBAND_INFO_CATEGORY cat_)
	{
		current_category = cat_;
	}
	
	public void setActivityGraphSelection(int new_activity_graph_selection)
	{
		current_activity_graph_selection = new_activity_graph_selection;
	}
	
	public void setExerciseGraphSelection(int new_exercise_graph_selection)	
	{
		current_exercise_graph_selection = new_exercise_graph_selection;		
	}

	/**
	 * Builds a graph fragment in every state, stats or graph, over the local-time millisecond
	 * bounds of the position's span.
	 */
	public Fragment getItem(int position) 
	{
		Pair <Long, Long> timeSpan = getTimeSpanFromPagerPosition(position);
		GraphFragmentFitband f = GraphFragmentFitband.newInstance(mStatsState, mRecords, timeSpan.first, timeSpan.second);
    	f.setCategory(current_category);
    	f.setActivityGraphSelection(current_activity_graph_selection);
    	f.setExerciseGraphSelection(current_exercise_graph_selection);
    	
    	//Update table
    	if (current_framents != null && position < current_framents.size())
    	{
    		// Positions past the table, for instance before refreshPagerValues has sized it, are
    		// returned but not stored; a later build of the same position overwrites the slot.
    		current_framents.set(position, f);
    	}

		return f;		
	}
	
	public Fragment getCurrentGraphFragment(int pos) 
	{
		// Null comes back for a negative or out-of-range position, or for a page not built since
		// the last refresh.
		return (current_framents != null && pos >= 0 && pos < current_framents.size()) ? current_framents.get(pos) : null;
	}	
		
	/**
	 * Anchors position 0 at the span holding the first record, converting date_recorded from
	 * seconds, and steps forward by position spans in the default time zone. Each span ends one
	 * second before the next one starts. mRecords must hold at least one record, and a state
	 * outside the four pairs returns (0, 0).
	 */
	@Override
	public Pair <Long, Long> getTimeSpanFromPagerPosition(int position)
	{
		Calendar calend = Calendar.getInstance();
		kkBFADataCollection r0 = (kkBFADataCollection) mRecords.get(0);
		kkBFADataCollection re = (kkBFADataCollection) mRecords.get(mRecords.size()-1);		
		long beginMillis = 0, endMillis = 0;	
		
		if (mStatsState == AbstractDeviceFragment.STATS_STATE.STATS_DAY || mStatsState == AbstractDeviceFragment.STATS_STATE.GRAPH_DAY)
		{				
			calend.setTimeInMillis(r0.getData("date_recorded").getLongData() * 1000);
			calend.set(Calendar.MILLISECOND, 0);
			calend.set(Calendar.SECOND, 0);
			calend.set(Calendar.MINUTE, 0);
			calend.set(Calendar.HOUR_OF_DAY, 0);
			// Example: with a first record at 10:30 on the 5th, position 2 gives the 7th from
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
			calend.setTimeInMillis(r0.getData("date_recorded").getLongData() * 1000);
			calend.set(Calendar.MILLISECOND, 0);
			calend.set(Calendar.SECOND, 0);
			calend.set(Calendar.MINUTE, 0);
			calend.set(Calendar.HOUR_OF_DAY, 0);
			// Weeks start on Monday whatever the locale's first day of week, as the page count.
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
			calend.setTimeInMillis(r0.getData("date_recorded").getLongData() * 1000);
			calend.set(Calendar.MILLISECOND, 0);
			calend.set(Calendar.SECOND, 0);
			calend.set(Calendar.MINUTE, 0);
			calend.set(Calendar.HOUR_OF_DAY, 0);
			calend.set(Calendar.DATE, 1);
			// Setting day 1 before adding months means a first record on the 31st still steps one
			// calendar month per position. Example: a record on the 15th with position 1 gives the
			// whole next month.
			calend.add(Calendar.MONTH, position);
			
			beginMillis = calend.getTimeInMillis();
				
			calend.add(Calendar.MONTH, 1);
			calend.add(Calendar.SECOND, -1);
			
			endMillis = calend.getTimeInMillis();
			
		}
		else
		if (mStatsState == AbstractDeviceFragment.STATS_STATE.STATS_YEAR || mStatsState == AbstractDeviceFragment.STATS_STATE.GRAPH_YEAR)
		{							
			calend.setTimeInMillis(r0.getData("date_recorded").getLongData() * 1000);
			calend.set(Calendar.MILLISECOND, 0);
			calend.set(Calendar.SECOND, 0);
			calend.set(Calendar.MINUTE, 0);
			calend.set(Calendar.HOUR_OF_DAY, 0);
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
	 * Rounds the first record down to its midnight and sets the last to 999 ms into its day. For
	 * the week, month and year states it widens both to whole spans. It then counts whole spans
	 * between them and adds one.
	 */
	public void refreshPagerValues()
	{
		DateTime firstDate;
		DateTime lastDate;
		
		// With no records the count is zero, and the fragment table and the stored dates keep
		// their old values.
		if (mRecords == null || mRecords.size() == 0)
		{
			mCountPages = 0;
			return;
		}
		else
		{
			kkBFADataCollection r0 = (kkBFADataCollection) mRecords.get(0);
			kkBFADataCollection re = (kkBFADataCollection) mRecords.get(mRecords.size() - 1);
				
			firstDate = new DateTime(r0.getData("date_recorded").getLongData() * 1000).withMillisOfDay(0);
			lastDate = new DateTime(re.getData("date_recorded").getLongData() * 1000).withMillisOfDay(999);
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
			// Example: records from a Wednesday to the Tuesday two weeks later widen to the Monday
			// through the Sunday 20 days on, which is 2 weeks and 3 pages.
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
			// The minimum day of month is 1. Records on the 10th of one month and the 5th two
			// months later widen to the 1st and that later month's last day, which is 2 months and
			// 3 pages.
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
			// This widens to 1 January of the first year and 31 December of the last, so records
			// in years Y and Y+2 give 3 pages.
			firstDate = firstDate.withDayOfYear(lastDate.dayOfYear().withMinimumValue().getDayOfYear());
			lastDate = lastDate.withDayOfYear(lastDate.dayOfYear().withMaximumValue().getDayOfYear());
		  
			mCountPages = Years.yearsBetween(firstDate, lastDate).getYears();
		break;
		}
		
		mCurrentFirstDate = firstDate;
		mCurrentLastDate = lastDate;
			
	    // The increment counts the span holding the last record, and leaves the STATS states with
	    // one page.
	    mCountPages++;
	    
	    //Clear and fill fragment table with null Fragments.
	    current_framents = new ArrayList <Fragment>();
	    // The table is sized to mCountPages so getItem can store each position it builds.
	    while (current_framents.size() < mCountPages)
	    {
	    	current_framents.add(null);
	    }
	}
}
