/*
 * Stores and queries sleep records in the sleep table. addSleepEntryToDb inserts a record unless
 * one already exists with the same start timestamp and user. The two query methods build SQL that
 * selects the resultFilter columns, add the user clause from kkBFADataCollection, and run the
 * query through queryDataWithSQL with the shared helper, whose getUnitType marks the array column.
 * The rows are then wrapped as monthly or weekly data.
 */
package de.zalterix.arival;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class kkBFASleepDataHelper extends kkBFADataHelper {
	public static final String DB_TABLE_NAME = "sleep";
	
	/**
	 * This column list is shared by both queries, so every result row has the same columns in this
	 * order.
	 */
	public static final String resultFilter = "date_recorded,date_recorded_end,"+DB_FIELDS.deepsleep.name()+","+DB_FIELDS.lightsleep.name()+"," +
											  DB_FIELDS.duration.name()+","+DB_FIELDS.sleeptarget.name()+","+
											  DB_FIELDS.sleepdata_array.name()+","+DB_FIELDS.wakeup.name();
	
	public enum DB_FIELDS {
		duration,
		deepsleep,
		lightsleep,
		sleeptarget,
		sleepdata_array,
		wakeup
	};
	
	private static kkBFASleepDataHelper sInstance = null;
	
	public static synchronized kkBFASleepDataHelper getInstance()
	{
		if (sInstance == null) sInstance = new kkBFASleepDataHelper();
		return sInstance;
	}
	
	@Override
	public kkBFAEnums.unitType getUnitType(String field)
	{
		// The match is exact and case-sensitive. Only the sleepdata_array column is typed as an
		// integer array; every other field gets NONE.
		if (field.compareTo(DB_FIELDS.sleepdata_array.name()) == 0) return kkBFAEnums.unitType.ARRAY_INT;
		else return kkBFAEnums.unitType.NONE;
	}
	
	public static kkBFAMonthlyData queryMonthlyData(int year, int month, Context context)
	{
		// month is zero-based, so month 0 is formatted as 01. The "%04d %02d" pattern must match
		// the '%Y %m' output of strftime, which reads date_recorded as Unix seconds in UTC.
		String date = String.format("%04d %02d", year, month+1);
		String queryString = "SELECT "+resultFilter+
				" FROM "+kkBFASleepDataHelper.DB_TABLE_NAME+
				" WHERE strftime('%Y %m', datetime(date_recorded, 'unixepoch')) = '"+date+"'";
		
		queryString += kkBFADataCollection.getWhereLastUserId();
		
		return new kkBFAMonthlyData(kkBFADataCollection.queryDataWithSQL(queryString, context, kkBFASleepDataHelper.getInstance()),
									year, month);
	}
	
	public static kkBFAWeeklyData queryData(long timestampStart, long timestampEnd, Context context)
	{
		// Both bounds are inclusive and are compared directly with date_recorded, so they must use
		// the same Unix-second scale.
		String queryString = "SELECT "+resultFilter+
				" FROM "+kkBFASleepDataHelper.DB_TABLE_NAME+
				" WHERE date_recorded>="+String.valueOf(timestampStart)+
				" AND date_recorded<="+String.valueOf(timestampEnd);
		
		queryString += kkBFADataCollection.getWhereLastUserId();
		
		return new kkBFAWeeklyData(kkBFADataCollection.queryDataWithSQL(queryString, context, kkBFASleepDataHelper.getInstance()));
	}
	
	public static boolean addSleepEntryToDb(SQLiteDatabase db,
			long timestamp, long timestampEnd, boolean sent_to_cloud, long duration, long deepsleep, 
			long lightsleep, long wakeup, long sleeptarget,
			String sleepdata_array, long userID) {
		
		String sql;
		String userIdWhere;
		// A userID of -1 means no user. The duplicate check then matches rows whose userId IS
		// NULL, and the insert below leaves userId unset so that it matches later checks.
		if (userID == -1) userIdWhere = " IS NULL"; else userIdWhere = "='" + userID + "'";
		sql = "SELECT COUNT(*) FROM "+DB_TABLE_NAME+" WHERE date_recorded="+timestamp+" AND userId"+userIdWhere;
		SQLiteStatement statement = db.compileStatement(sql);
		// A record with the same start timestamp for the same user counts as a duplicate, and
		// false is returned without inserting.
		if (statement.simpleQueryForLong() > 0)	return false;
		
		ContentValues values = new ContentValues(); 
		values.put("date_recorded", timestamp);
		values.put("date_recorded_end", timestampEnd);
		values.put("sent_to_cloud", sent_to_cloud?1:0);
		if (userID != -1) values.put("userId", userID);
		values.put(DB_FIELDS.duration.name(), duration);
		values.put(DB_FIELDS.deepsleep.name(), deepsleep);
		values.put(DB_FIELDS.lightsleep.name(), lightsleep);
		values.put(DB_FIELDS.sleeptarget.name(), sleeptarget);
		values.put(DB_FIELDS.sleepdata_array.name(), sleepdata_array);
		values.put(DB_FIELDS.wakeup.name(), wakeup);
	
		// insert returns -1 on failure, so false means either a duplicate or a failed insert.
		long lresult = db.insert(DB_TABLE_NAME, null, values);
		return (lresult != -1);
	}
	
}
