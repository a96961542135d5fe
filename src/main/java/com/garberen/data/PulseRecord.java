package com.garberen.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garberen.ARApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * A single pulse measurement session with its recorded values and the derived min, max and average.
 */
public class PulseRecord extends BasicRecord {
	private static final String TAG = PulseRecord.class.getSimpleName();
	public static String TABLE_NAME = "PulseRecord";

	public long id = -1; // key. must be unique. will be assigned automatically upon writing to the database
	public long profileId = -1;	// must correspond with the Profile.id.  will be assigned within writeToDB()
	public long beginMillis = -1; // begin of measurement
	public long endMillis = -1; // end of measurement
	public int average = -1; // a pulse average  in [bpm]
	/**
	 * Both sentinels mean "no value yet"; writeToDB() refuses to save while either is still in
	 * place.
	 */
	public int max = Integer.MIN_VALUE; // highest recorded value in [bpm]
	public int min = Integer.MAX_VALUE; // lowest recorded value in [bpm]
	
	protected ArrayList<PulseRecordValue> mValues; // all recorded pulse values
	
	
	/**
	 * Sets {@link PulseRecord#beginMillis} on the first call of addValue()
	 * 
	 * Updates {@link PulseRecord#endMillis}, {@link PulseRecord#min}, {@link PulseRecord#max} and {@link PulseRecord#average} accordingly.
	 * 
	 * @param millis	unix time in [millis]
	 * @param valueArg	the recorded value in [bpm]
	 */
	public void addValue(long millis, int valueArg){
		
		// Created on the first addValue(), so getValues() returns null until a value has been
		// added.
		if(mValues == null){
			mValues = new ArrayList<PulseRecordValue>();
		}
		PulseRecordValue p = new PulseRecordValue(millis, valueArg);
		mValues.add(p);
		
		// beginMillis keeps the time of the first value added, even if a later value carries an
		// earlier time; endMillis always keeps the largest time seen.
		if(beginMillis == -1){
			beginMillis = millis;
		}
		if(endMillis < millis){
			endMillis = millis;
		}
		// These are two separate checks, so the first value sets both min and max.
		if(valueArg < min){
			min = valueArg;
		}
		if(valueArg > max){
			max = valueArg;
		}
		
		// recalculate average
		calculateAverage();
	}
	
	public ArrayList<PulseRecordValue> getValues(){
		return mValues;
	}
	
	/**
	 * Only called after an add, so the list holds at least one value and the division cannot be by
	 * zero. Integer division truncates: values 70 and 71 give 141 / 2 = 70.
	 */
	private void calculateAverage(){
		int sum = 0;
		for(PulseRecordValue p : mValues){
			sum = sum + p.value;
		}
		average = sum/mValues.size();
	}
	
	@SuppressWarnings("unused")
	private void calculateMinMax(){
		min = Integer.MAX_VALUE;
		max = Integer.MIN_VALUE;
		for(PulseRecordValue p : mValues){
			if(p.value < min){
				min = p.value;
			}else if(p.value > max){
				max = p.value;
			}
		}
	}
	
	/**
	 * Both bounds are inclusive, and only the record's begin and end are tested. A record from 100
	 * to 200 checked against the span 150 to 160 gives false.
	 */
	public boolean hasValuesForTimeSpan(long beginTime, long endTime){
		return (beginMillis >= beginTime && beginMillis <= endTime) || (endMillis >= beginTime && endMillis <= endTime);
	}
	
	/**
	 * Writes a random header row for profile 1. It gives min 50..79, max 70..179, average
	 * 100..129, and an end up to 999 ms after begin.
	 */
	public void fillWithData(){
		Random rand = new Random();
		Calendar c = Calendar.getInstance();
		timeMillis = c.getTimeInMillis();
		beginMillis = timeMillis + 1000;
		endMillis = beginMillis + rand.nextInt(1000);
		min = rand.nextInt(30) + 50;
		max = rand.nextInt(110) + 70;
		average = rand.nextInt(30) + 100;
		// This must stay -1, or the guard in writeToDB() refuses the write.
		profileId = -1;
		this.writeToDB(1L);
	}
	
	/**
	 * Inserts this entry and a batch of all {@link PulseRecord#mValues} into the database.
	 * 
	 * Entries that already have an id or a profile id are not saved again.
	 * 
	 * @param profileIdArg	the profile id to assign to this entry.
	 * @return				the row id of the newly inserted row, or -1 on error.
	 */
	public long writeToDB(long profileIdArg){
		long recordId = -1;
		
		// id is never set by this method, so once profileId is assigned below, a second call on
		// the same object is refused here.
		if(id != -1 || profileId != -1){	// check if we already have an id, which would be a sign for already bein in the DB
			Log.e(TAG,"writeToDB(): Won't save to DB. Already have an ID!");
			return recordId;
		}
		if(beginMillis == -1 || endMillis == -1){
			Log.e(TAG,"writeToDB(): Won't save to DB. beginMillis or endMillis not set!");
			return recordId;
		}
		if(average == -1){
			Log.e(TAG,"writeToDB(): Won't save to DB. No average value!");
			return recordId;
		}
		if(min == Integer.MAX_VALUE || max == Integer.MIN_VALUE){
			Log.e(TAG,"writeToDB(): Won't save to DB. No min/max!");
			return recordId;
		}
		
		// Assigned only after every check has passed, so a rejected call leaves profileId at -1
		// and can be retried.
		profileId = profileIdArg;	// update our internal profile id
		
		// define and open database
		SQLiteDatabase db = Database.getInstance().getWritableDatabase();
		
		// make new values set, convert data types
		ContentValues values = new ContentValues();
		values.put("profileId", profileId);
		values.put("beginMillis", beginMillis);
		values.put("endMillis", endMillis);
		values.put("average", average);
		values.put("min", min);
		values.put("max", max);
		
		// insert new entry !!
		recordId = db.insert(TABLE_NAME, null, values);
		
		if(recordId == -1){
			
			Log.e(TAG,"writeToDB(): Error inserting into DB!");
			
		}else{ // successfully inserted into DB
			
			// Insert all values, in a batch.
			try{
				// The header row inserted above is outside this transaction. Ending without
				// setTransactionSuccessful() rolls back only the value rows.
				db.beginTransaction();
				for(int i=0; mValues != null && i < mValues.size(); i++){
					PulseRecordValue p = mValues.get(i);
					
					// register this value with the recordId of this entry
					p.recordId = recordId;
					
					// insert into database
					ContentValues c = new ContentValues();
					c.put("timeMillis", p.timeMillis);
					c.put("value", p.value);
					c.put("recordId", p.recordId);
					// insert() reports a failed row by returning -1 rather than throwing, so such
					// a row is only logged and the batch continues.
					long prvId = db.insert(PulseRecordValue.TABLE_NAME, null, c);
					
					Log.d(TAG, "writeToDB(): inserted value " + p.value + " for id " + prvId);
				}
				db.setTransactionSuccessful();
			}catch(Exception e){
				// error while inserting values batch. don't return a valid id.
				Log.e(TAG,"writeToDB(): Error batch-inserting values into DB: " + e);
				recordId = -1;
			}finally{
				// Commits only if setTransactionSuccessful() was reached; otherwise the value rows
				// are discarded.
				db.endTransaction();
			}
			
			// close database
			db.close();
		}

		return recordId;
	}
	
	/**
	 * First call moveToFirst() or moveToNext() on the Cursor to make it point onto a row, then call this method.
	 * 
	 * @return the parsed entry, or null if a column is missing
	 */
	public static PulseRecord fromCursor(Cursor cur, SQLiteDatabase db){
		
		// Each column is read only if the previous one was found. The first missing column makes
		// the result null.
		PulseRecord p = new PulseRecord();
		
		int ci;
		
		/**
		 * "id" cant be 'null' within a SQL DB, it's PRIMARY KEY AUTOINCREMENT,
		 * so if the cursor is pointing on a valid row, id cant be null or -1,
		 * - it may fail to return a valid column index tho
		 */
		ci = cur.getColumnIndex("id");
		if(ci == -1){
			p = null;
		}else{
			p.id = cur.getLong(ci);
			
			ci = cur.getColumnIndex("profileId");
			if(ci == -1){
				p = null;
			}else{
				p.profileId = cur.getLong(ci);

				ci = cur.getColumnIndex("beginMillis");
				if(ci == -1){
					p = null;
				}else{
					p.beginMillis = cur.getLong(ci);

					ci = cur.getColumnIndex("endMillis");
					if(ci == -1){
						p = null;
					}else{
						p.endMillis = cur.getLong(ci);

						ci = cur.getColumnIndex("average");
						if(ci == -1){
							p = null;
						}else{
							p.average = cur.getInt(ci);

							ci = cur.getColumnIndex("min");
							if(ci == -1){
								p = null;
							}else{
								p.min = cur.getInt(ci);
								
								ci = cur.getColumnIndex("max");
								if(ci == -1){
									p = null;
								}else{
									p.max = cur.getInt(ci);

									// load ArrayList of child PulseRecordValues for this PulseRecord
									p.mValues = PulseRecordValue.loadAllForRecordId(p.id, db);
								}
							}
						}
					}
				}
			}
		}
		return p;
	}
	
	public static ArrayList<PulseRecord> loadAllForProfile(long profileIdArg){
		
		ArrayList<PulseRecord> array = new ArrayList<PulseRecord>();
		
		// define and open database
		SQLiteDatabase db = Database.getInstance().getWritableDatabase();
		
		// get a cursor-access to the database
		Cursor cur = db.query(TABLE_NAME, null, "profileId=" + profileIdArg, null, null, null, null, null);
		
		if(cur.moveToFirst()){ // move the cursor to the first row, if there are no rows - its already done!
			
			do{ // this is reached, if there are >0 rows
				
				PulseRecord p = PulseRecord.fromCursor(cur, db);
				
				if(p == null){
					Log.e(TAG,"loadAllForProfile(): Error while parsing PulseRecord from Cursor!");
				}else{
					array.add(p);
				}
				
			}while(cur.moveToNext()); // fetching the next row in the cursor & checking, if end was already reached
		
		}
		
		// close database
		cur.close();
		db.close();
		
		return array;
		
	}

	public static ArrayList<PulseRecord> loadAllAfter(final long start) {
		ArrayList<PulseRecord> array = new ArrayList<PulseRecord>();

		// define and open database
		SQLiteDatabase db = Database.getInstance().getWritableDatabase();

		// get a cursor-access to the database
		Cursor cur = db.query(TABLE_NAME, null, "profileId=" + ARApplication.mActiveProfile.id, null, null, null, null, null);

		if (cur.moveToFirst()) { // move the cursor to the first row, if there are no rows - its already done!

			do { // this is reached, if there are >0 rows

				PulseRecord p = PulseRecord.fromCursor(cur, db);

				if (p == null) {
					Log.e(TAG, "loadAllForProfile(): Error while parsing PulseRecord from Cursor!");
				} else {
					// start is inclusive; a session counts from its begin.
					if(p.beginMillis >= start) {
						array.add(p);
					}
				}

			} while (cur.moveToNext()); // fetching the next row in the cursor & checking, if end was already reached

		}

		// close database
		cur.close();
		db.close();

		return array;
	}
	
	/**
	 * Returns null when the profile has no rows or the row cannot be parsed. No orderBy is given,
	 * so "last" is the last row in the order SQLite returns.
	 */
	public static PulseRecord loadLastEntryForProfile(long profileIdArg){
		PulseRecord p = null;
		// define and open database
		SQLiteDatabase db = Database.getInstance().getWritableDatabase();
		
		// get a cursor-access to the database
		Cursor cur = db.query(TABLE_NAME, null, "profileId=" + profileIdArg, null, null, null, null, null);
		
		if(cur.moveToLast()){ // move the cursor to the last row
				
				p = PulseRecord.fromCursor(cur, db);
		
		}
		
		// close database
		cur.close();
		db.close();
		
		return p;
	}
	
}
