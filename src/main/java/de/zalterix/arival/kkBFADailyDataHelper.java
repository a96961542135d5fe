package de.zalterix.arival;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Writes rows of the daily table, one per day a band reported.
 */
public class kkBFADailyDataHelper extends kkBFADataHelper {
	public static final String DB_TABLE_NAME = "daily";

	/**
	 * The constant names are the daily table's columns.
	 */
	public enum DB_FIELDS {
		steps,
		calories,
		distance,
		active_time,
		inactive_time,
		step_array,
		calories_array,
		distance_array,
	}

	/**
	 * Returns false if a row with the same date and user already exists, or if the insert fails.
	 */
	public static boolean addDailyEntryToDb(SQLiteDatabase db, kkBFADataCollection data, long userId, boolean sentToCloud) {
		String usernameWhere = userId == -1 ? " IS NULL" : "=" + userId;
		Long date_created = data.getData(kkBFADataCollection.DB_FIELD_DATE_RECORD_START).getLongData();
		String queryExistSQL = "SELECT COUNT(*) FROM " + DB_TABLE_NAME + " WHERE date_recorded=" + date_created + " AND " + kkBFADataCollection.DB_FIELD_USERID + usernameWhere;
		SQLiteStatement statement = db.compileStatement(queryExistSQL);
		if (statement.simpleQueryForLong() > 0) {
			return false;
		}

		ContentValues values = new ContentValues();
		values.put(kkBFADataCollection.DB_FIELD_DATE_RECORD_START, date_created);
		values.put(kkBFADataCollection.DB_FIELD_SENT_TO_CLOUD, sentToCloud ? 1 : 0);
		if (userId != -1)
			values.put(kkBFADataCollection.DB_FIELD_USERID, userId);
		for (DB_FIELDS field : DB_FIELDS.values()) {
			kkBFADataObject value = data.getData(field.name());
			if (value == null) continue;
			if (value.getType() == kkBFADataObject.dataType.STRING)
				values.put(field.name(), value.getStringData().toString());
			else if (value.getType() == kkBFADataObject.dataType.DOUBLE)
				values.put(field.name(), value.getDoubleData());
			else
				values.put(field.name(), value.getLongData());
		}
		long insertedId = db.insert(DB_TABLE_NAME, null, values);
		return insertedId != -1;
	}
}
