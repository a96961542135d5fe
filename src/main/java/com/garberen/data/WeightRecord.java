/*
 * Stores and reads body-composition measurements (weight, fat, water, muscle, bones) for a profile
 * in the SQLite table WeightRecord, using -1 as the "not set" marker on every measurement field.
 * Instances are filled by the caller or by fromCursor, then saved once with writeToDB or deleted
 * by id with removeFromDB. The static loaders each open the shared Database, query by profile,
 * turn each row into an object through fromCursor and close the cursor. getAvgWeightForProfile
 * builds on loadAllForProfile, and fillWithData drives writeToDB in a loop to produce test rows.
 */
package com.garberen.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garberen.ARApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class WeightRecord extends BasicRecord {
	private static final String TAG = WeightRecord.class.getSimpleName();
	public static String TABLE_NAME = "WeightRecord";
	
	/**
	 * Each measurement starts at -1.0f; writeToDB rejects the record while any of them still holds
	 * that value.
	 */
	public float weightkg = -1.0f;
	public float fat = -1.0f;
	public float water = -1.0f;
	public float muscle = -1.0f;
	public float bones = -1.0f;
	
	public WeightRecord() {
		super();
	}
	
	
	
	
	// Writes random test records for days 1..31 of the current month to profile 1.
	public void fillWithData() {
		Random rand = new Random();
    	
    	Calendar c = Calendar.getInstance();
    	
    	for (long i = 1; i <= 31; i++) {
    		// nextInt(18) yields 0..17, so the hour falls between 6 and 23.
    		c.set(Calendar.HOUR_OF_DAY, 6 + rand.nextInt(18));
    		// Calendar is lenient by default, so in a shorter month day 31 rolls over into the
    		// next month rather than throwing.
    		c.set(Calendar.DAY_OF_MONTH, (int)i);
    		
    		// Adding i seconds keeps timestamps apart even if two days got the same hour; for
    		// example, day 3 gets its random hour plus 3000 ms.
    		timeMillis = c.getTimeInMillis() + (i * 1000L);
    		
    		weightkg = 80 + rand.nextInt(3);
    		fat = 15 + rand.nextInt(5);
    		water = 50 + rand.nextInt(5);
    		muscle = 45 + rand.nextInt(5);
    		bones = 7 + rand.nextInt(3);
    		
    		// writeToDB sets profileId on success, and its guard only saves when profileId is -1,
    		// so it is reset before each write to let the next insert through.
    		profileId = -1;
    		
    		writeToDB(1);
    	}
	}

	
	public long writeToDB(long profileIdToUse) {
		// Saving only happens when both id and profileId are -1; the insert's row id is returned
		// but not stored in id.
		if (id == -1 && profileId == -1) {
			if (timeMillis == -1) {
				Log.e(TAG, "writeToDB(): Won't save to DB. timeMillis not set!");
				return -1;
			} else if (weightkg == -1.0f) {
				Log.e(TAG, "writeToDB(): Won't save to DB. No weightkg value!");
				return -1;
			} else if (fat == -1.0f) {
				Log.e(TAG, "writeToDB(): Won't save to DB. No fat value!");
				return -1;
			} else if (water == -1.0f) {
				Log.e(TAG, "writeToDB(): Won't save to DB. No water value!");
				return -1;
			} else if (muscle == -1.0f) {
				Log.e(TAG, "writeToDB(): Won't save to DB. No muscle value!");
				return -1;
			} else if (bones == -1.0f) {
				Log.e(TAG, "writeToDB(): Won't save to DB. No bones value!");
				return -1;
			}
			
			// The profile passed in is stored on the object before the insert, so the same
			// instance is refused on a second call.
			profileId = profileIdToUse;
			
			SQLiteDatabase db = Database.getInstance().getWritableDatabase();
			
			ContentValues cv = new ContentValues();
			cv.put("profileId", profileId);
			cv.put("timeMillis", timeMillis);
			cv.put("weightkg", weightkg);
			cv.put("fat", fat);
			cv.put("water", water);
			cv.put("muscle", muscle);
			cv.put("bones", bones);
			
			// SQLiteDatabase.insert returns -1 on failure, which this method passes on unchanged,
			// matching its other refusal results.
			long newDBRow = db.insert(TABLE_NAME, null, cv);
			
			if (newDBRow == -1) {
				Log.e(TAG, "writeToDB(): Error inserting into DB!");
			} else {
				db.close();
			}
			
			return newDBRow;
		} else {
			Log.e(TAG, "writeToDB(): Won't save to DB. Already have an ID!");
		}
		return -1;
	}
	
	
	public void removeFromDB() {
		SQLiteDatabase db = Database.getInstance().getWritableDatabase();
		
		db.delete(TABLE_NAME, "id=" + id, null);
		
		db.close();
	}
	
	
	/**
	 * Reads the eight columns by name and returns null if any of them is absent from the cursor.
	 * Values are copied from the cursor's current row, so the caller must position the cursor
	 * first.
	 */
	public static WeightRecord fromCursor(Cursor cur, SQLiteDatabase db) {
		WeightRecord weightRecord = new WeightRecord();
		boolean allClear = true;
		
		int tmp = cur.getColumnIndex("id");
		if (tmp == -1) {
			allClear = false;
		} else {
			weightRecord.id = cur.getLong(tmp);
		}
		
		tmp = cur.getColumnIndex("profileId");
		if (tmp == -1) {
			allClear = false;
		} else {
			weightRecord.profileId = cur.getLong(tmp);
		}
		
		tmp = cur.getColumnIndex("timeMillis");
		if (tmp == -1) {
			allClear = false;
		} else {
			weightRecord.timeMillis = cur.getLong(tmp);
		}
		
		tmp = cur.getColumnIndex("weightkg");
		if (tmp == -1) {
			allClear = false;
		} else {
			weightRecord.weightkg = cur.getFloat(tmp);
		}

		tmp = cur.getColumnIndex("fat");
		if (tmp == -1) {
			allClear = false;
		} else {
			weightRecord.fat = cur.getFloat(tmp);
		}

		tmp = cur.getColumnIndex("water");
		if (tmp == -1) {
			allClear = false;
		} else {
			weightRecord.water = cur.getFloat(tmp);
		}

		tmp = cur.getColumnIndex("muscle");
		if (tmp == -1) {
			allClear = false;
		} else {
			weightRecord.muscle = cur.getFloat(tmp);
		}

		tmp = cur.getColumnIndex("bones");
		if (tmp == -1) {
			allClear = false;
		} else {
			weightRecord.bones = cur.getFloat(tmp);
		}

		if (allClear) {
			return weightRecord;
		} else {
			return null;
		}
	}
	
	
	public static ArrayList<WeightRecord> loadAllForProfile(long profileId) {
		ArrayList<WeightRecord> resultList = new ArrayList<WeightRecord>();
		
		SQLiteDatabase db = Database.getInstance().getWritableDatabase();
		
		Cursor cur = db.query(TABLE_NAME, null, "profileId=" + profileId, null, null, null, "timeMillis ASC", null);		
		if (cur.moveToFirst()) {
			do {
				WeightRecord tmpRec = fromCursor(cur, db);
				// Rows that fromCursor cannot map are logged and skipped, so the list may be
				// shorter than the row count.
				if (tmpRec == null) {
					Log.e(TAG, "loadAllForProfile(): Error while parsing PulseRecord from Cursor!");
				} else {
					resultList.add(tmpRec);
				}
			} while (cur.moveToNext());
		}
		
		cur.close();
		db.close();
		
		return resultList;
	}
	
	public static float getAvgWeightForProfile(long profileId) {
		ArrayList<WeightRecord> list = loadAllForProfile(profileId);
		
		float avgWeight = 0;
		int count = 0;
		for (WeightRecord rec : list) {
			// Only positive weights count; with rows of 80, -1 and 82 the result is 162 / 2 = 81,
			// and with no positive weights it returns 0.
			if (rec.weightkg > 0) {
				avgWeight += rec.weightkg;
				count++;
			}
		}
		
		if (count > 0) {
			avgWeight /= count;
		}
		
		return avgWeight;
	}
	
	public static ArrayList<WeightRecord> loadAllAfter(long timeMillis) {
		ArrayList<WeightRecord> resultList = new ArrayList<WeightRecord>();
		
		SQLiteDatabase db = Database.getInstance().getWritableDatabase();
		
		// Rows come from ARApplication.mActiveProfile rather than a parameter and have no sort
		// order. The time filter is applied in Java below and is inclusive, so a row exactly at
		// timeMillis is kept.
		Cursor cur = db.query(TABLE_NAME, null, "profileId=" + ARApplication.mActiveProfile.id, null, null, null, null, null);		
		if (cur.moveToFirst()) {
			do {
				WeightRecord tmpRec = fromCursor(cur, db);
				if (tmpRec == null) {
					Log.e(TAG, "loadAllForProfile(): Error while parsing PulseRecord from Cursor!");
				} else if (tmpRec.timeMillis >= timeMillis) {
					resultList.add(tmpRec);
				}
			} while (cur.moveToNext());
		}
		
		cur.close();
		db.close();
		
		return resultList;
	}



	/**
	 * Takes the last row in time order. Returns null when there are
	 * no rows or the row cannot be parsed.
	 */
	public static WeightRecord loadLastEntryForProfile(long profileId) {
		WeightRecord resultRecord = null;
		
		SQLiteDatabase db = Database.getInstance().getWritableDatabase();
		
		Cursor cur = db.query(TABLE_NAME, null, "profileId=" + profileId, null, null, null, "timeMillis ASC", null);
		if (cur.moveToLast()) {
			resultRecord = fromCursor(cur, db);
			if (resultRecord == null) {
				db.close();
			} else {
				db.close();
			}
		}
		cur.close();
		
		return resultRecord;
	}
}
