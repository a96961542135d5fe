/*
 * Turns SQLite query rows into keyed maps of typed values. queryDataWithSQL runs raw SQL and
 * builds one kkBFADataCollection per cursor row. The row constructor reads every column into a
 * kkBFADataObject and tags it with the unit type that the given kkBFADataHelper assigns.
 * getWhereLastUserId supplies the user filter that callers append to their queries.
 */
package de.zalterix.arival;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.garberen.ARApplication;
import com.garberen.data.Database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class kkBFADataCollection {
    public static final String DB_FIELD_SENT_TO_CLOUD = "sent_to_cloud";
    public static final String DB_FIELD_DATE_RECORD_START = "date_recorded";
    public static final String DB_FIELD_DATE_RECORD_END = "date_recorded_end";
    public static final String DB_FIELD_USERID = "userId";

	/**
	 * Maps each column name to its value; a later setData with the same key replaces the earlier
	 * value.
	 */
	private Map<String, kkBFADataObject> mData = new HashMap<String, kkBFADataObject>();
	
	public kkBFADataCollection() {}
	/**
	 * Reads only the cursor's current row, so the caller must have positioned it. A NULL column is
	 * stored as an empty STRING object, so its getLongData and getDoubleData give the -1 defaults.
	 * Any other unhandled type only shows a toast and leaves that column out of the map.
	 */
	public kkBFADataCollection(Context context, Cursor cur, kkBFADataHelper dataHelper) {		
		int count = cur.getColumnCount();
		
		for (int i=0; i < count; i++) {
			int type = cur.getType(i);
            String colName = cur.getColumnName(i);
			switch (type) {
			case Cursor.FIELD_TYPE_NULL:
				setData(colName, "", dataHelper.getUnitType(colName));
				break;
			
			case Cursor.FIELD_TYPE_INTEGER:
				setData(colName, cur.getLong(i), dataHelper.getUnitType(colName));
				break;
			
			case Cursor.FIELD_TYPE_FLOAT:
				setData(colName, cur.getDouble(i), dataHelper.getUnitType(colName));
				break;
			
			case Cursor.FIELD_TYPE_STRING:
				setData(cur.getColumnName(i), cur.getString(i), dataHelper.getUnitType(colName));
				break;
				
			default:
				Toast.makeText(context, "unhandled field type", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	
    /**
     * The result starts with " AND", so it must follow an existing WHERE condition. An active
     * profile id of -1 selects rows with no user; an id of 7 gives " AND userId=7".
     */
    public static String getWhereLastUserId() {
        long userId = ARApplication.mActiveProfile.id;
        return userId == -1 ? " AND userId IS NULL" : " AND userId=" + userId;
    }
	
	/**
	 * The SQL runs with no bound arguments, so sql must already be complete. A null database
	 * yields an empty list. The cursor is closed in finally, even if building an entry throws.
	 */
	public static List<kkBFADataCollection> queryDataWithSQL(String sql, Context context, kkBFADataHelper dataHelper) {
		SQLiteDatabase db = Database.getInstance().getReadableDatabase();
		final ArrayList<kkBFADataCollection> result = new ArrayList<kkBFADataCollection> ();
		if (db != null) {
            Cursor cur = db.rawQuery(sql, null);
            try {
                if (cur.moveToFirst()) {
                    do { 
                        kkBFADataCollection newEntry = new kkBFADataCollection(context, cur, dataHelper);			        
                        result.add(newEntry); 
                    } while (cur.moveToNext()); 
                }
            } finally {
                cur.close();
            }
        }
		return result;
	}

	public void setData(String key, String data, kkBFAEnums.unitType unitType) {
		mData.put(key, new kkBFADataObject(data, unitType));
	}
	public void setData(String key, StringBuilder data, kkBFAEnums.unitType unitType) {
		mData.put(key, new kkBFADataObject(data, unitType));
	}
	public void setData(String key, long data, kkBFAEnums.unitType unitType) {
		mData.put(key, new kkBFADataObject(data, unitType));
	}	
	public void setData(String key, double data, kkBFAEnums.unitType unitType) {
		mData.put(key, new kkBFADataObject(data, unitType));
	}	
	
	public kkBFADataObject getData(String key) {
		return mData.get(key);
	}

	public Set<String> getKeys() {
		return mData.keySet();
	}
}
