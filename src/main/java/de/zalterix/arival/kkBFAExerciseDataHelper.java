/*
 * Reads and writes the exercise table. queryMonthlyData and queryData select the resultFilter
 * columns for a calendar month or a time range, filter by the active user and wrap the rows in
 * monthly or weekly containers. addExerciseEntryToDb inserts one collection unless a row with the
 * same start time and user already exists. Rows are parsed through the shared singleton, whose
 * getUnitType tags distance and avg_speed as kilometres.
 */
package de.zalterix.arival;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class kkBFAExerciseDataHelper extends kkBFADataHelper {
	public static final String DB_TABLE_NAME = "exercise";
	
	/**
	 * Every query selects these columns. A column read from a row must be listed here;
	 * rest_duration and avg_pace are not selected.
	 */
	public static final String resultFilter = kkBFADataCollection.DB_FIELD_DATE_RECORD_START + ","
			+ kkBFADataCollection.DB_FIELD_DATE_RECORD_END + ","
			+ DB_FIELDS.calories.name() + ","
			+ DB_FIELDS.steps.name() + ","
			+ DB_FIELDS.duration.name() + ","
			+ DB_FIELDS.avg_speed.name() + ","
			+ DB_FIELDS.avg_speed_array.name() + ","
			+ DB_FIELDS.distance.name();

	public enum DB_FIELDS {
		calories,
		steps,
		duration,
		rest_duration,
		avg_speed,
		avg_speed_array,
		avg_pace,
		distance,
	}
	
	@Override
	public kkBFAEnums.unitType getUnitType(String filed) {
		kkBFAEnums.unitType unitType = super.getUnitType(filed);
		// compareTo returning 0 means an exact, case-sensitive name match.
		if (filed.compareTo(DB_FIELDS.distance.name()) == 0
			|| filed.compareTo(DB_FIELDS.avg_speed.name()) == 0) {
			unitType = kkBFAEnums.unitType.LENGTH_KM;
		}
		return unitType;
	}

	
	private static kkBFAExerciseDataHelper sInstance = null;
	/**
	 * Synchronized, so concurrent first calls still share one instance.
	 */
	public static synchronized kkBFAExerciseDataHelper getInstance() {
		if (sInstance == null)
			sInstance = new kkBFAExerciseDataHelper();
		
		return sInstance;
	}
	
	public kkBFAExerciseDataHelper() {
		super();
	}


	/**
	 * month is zero-based: month 0 is formatted as "01" after the four-digit year. date_recorded
	 * is read as Unix seconds and rendered in UTC by SQLite's datetime before the comparison.
	 */
	public static kkBFAMonthlyData queryMonthlyData(int year, int month, Context context) {
		final String monthString = String.format("%04d %02d", year, month + 1);
		String queryString = "SELECT " + resultFilter + " FROM "
				+ DB_TABLE_NAME
				+ " WHERE strftime('%Y %m', datetime(" + kkBFADataCollection.DB_FIELD_DATE_RECORD_START + ", 'unixepoch')) = '"
				+ monthString + "'";

		queryString += kkBFADataCollection.getWhereLastUserId();

		return new kkBFAMonthlyData(kkBFADataCollection.queryDataWithSQL(queryString, context, kkBFAExerciseDataHelper.getInstance()), year, month);
	}
	
	/**
	 * Both bounds are inclusive. They are compared directly with date_recorded, so they must use
	 * the same units it is stored in.
	 */
	public static kkBFAWeeklyData queryData(long timeStart, long timeEnd, Context context) {
		String queryString = "SELECT " + resultFilter
			+ " FROM exercise WHERE "
			+ "date_recorded" + ">=" + String.valueOf(timeStart) + " AND "
			+ "date_recorded" + "<=" + String.valueOf(timeEnd);

		queryString += kkBFADataCollection.getWhereLastUserId();
		
		return new kkBFAWeeklyData(kkBFADataCollection.queryDataWithSQL(queryString, context, kkBFAExerciseDataHelper.getInstance()));
	}

    /**
     * Returns false both for a duplicate and for a failed insert. data must contain every key read
     * below. The end time is stored as given, not derived from duration.
     */
    public static boolean addExerciseEntryToDb(SQLiteDatabase db, kkBFADataCollection data, long userId, boolean sentToCloud) {
        // A userId of -1 means no user, and the check then matches rows whose userId is NULL.
        String usernameWhere = userId == -1 ? " IS NULL" : "=" + userId;
        
        Long date_created = data.getData(kkBFADataCollection.DB_FIELD_DATE_RECORD_START).getLongData();
        
        // check for duplicate entries of the same start time and user
        String queryExistSQL = "SELECT COUNT(*) FROM " + DB_TABLE_NAME + " WHERE " + "date_recorded" + "=" + date_created + " AND " + kkBFADataCollection.DB_FIELD_USERID + usernameWhere;
        SQLiteStatement statement = db.compileStatement(queryExistSQL);
        long existing = statement.simpleQueryForLong();
        statement.close();
        if (existing > 0) {
            return false;
        }
        
        Long date_end = data.getData(kkBFADataCollection.DB_FIELD_DATE_RECORD_END).getLongData();
        Long steps = data.getData(DB_FIELDS.steps.name()).getLongData();
        Long calories = data.getData(DB_FIELDS.calories.name()).getLongData();
        double distance = data.getData(DB_FIELDS.distance.name()).getDoubleData();
        double avgSpeed = data.getData(DB_FIELDS.avg_speed.name()).getDoubleData();
        String avgSpeedArray = data.getData(DB_FIELDS.avg_speed_array.name()).getStringData().toString();
        Long duration = data.getData(DB_FIELDS.duration.name()).getLongData();
        
        ContentValues values = new ContentValues();            
        values.put(kkBFADataCollection.DB_FIELD_DATE_RECORD_START, date_created);
        values.put(kkBFADataCollection.DB_FIELD_DATE_RECORD_END, date_end);
        
        values.put(kkBFADataCollection.DB_FIELD_SENT_TO_CLOUD, sentToCloud ? 1 : 0);
        // The duplicate check treats -1 as IS NULL, so -1 is never written as a number.
        if (userId != -1)
            values.put(kkBFADataCollection.DB_FIELD_USERID, userId);
        values.put(DB_FIELDS.calories.name(), calories);
        values.put(DB_FIELDS.steps.name(), steps);
        values.put(DB_FIELDS.distance.name(), distance);
        values.put(DB_FIELDS.avg_speed.name(), avgSpeed);
        values.put(DB_FIELDS.avg_speed_array.name(), avgSpeedArray);
        values.put(DB_FIELDS.duration.name(), duration);
        
        long insertedId = db.insert(DB_TABLE_NAME, null, values);
                    
        // SQLiteDatabase.insert returns -1 on failure and the new row id otherwise.
        return insertedId != -1;
    }
}
