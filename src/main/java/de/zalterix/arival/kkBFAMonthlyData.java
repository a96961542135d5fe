/*
 * Wraps one month's query rows together with its year and zero-based month. It builds per-day JS
 * arrays for that month through the base class.
 */
package de.zalterix.arival;

import java.util.Calendar;
import java.util.List;

public class kkBFAMonthlyData extends kkBFABaseData {
	private int mYear = -1;
	public int getYear() { return mYear; }
	private int mMonth = -1;
	public int getMonth() { return mMonth; }
	
	public kkBFAMonthlyData(List<kkBFADataCollection> data, int year, int month) {
		super(data);
		
		mYear = year;
		mMonth = month;
	}
	
	public String getDailyDataAsJSArray(String field, kkBFAEnums.unitType unitType) {
	    Calendar cal = Calendar.getInstance();
	    // Sets day 1 of the zero-based month; month 1 of a leap year yields 29 days.
	    cal.set(getYear(), getMonth(), 1, 0, 0 , 0);
	    int numDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        return getDailyDataAsJSArray(field, cal, numDays, unitType);
	}

}
