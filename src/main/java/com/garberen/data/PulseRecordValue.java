package com.garberen.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * 
 * @see PulseRecord
 *
 */
public class PulseRecordValue {
	private static final String TAG = PulseRecordValue.class.getSimpleName();
	public static String TABLE_NAME = "PulseRecordValue";
	
	public long id = -1; // key. must be unique. will be assigned automatically upon writing to the database
	public long timeMillis; // time in unix [millis] format
	public int value; // a pulse value in [bpm]
	public long recordId; // reference to a parent PulseRecord entry

	/**
	 * id stays -1 and recordId stays 0 until writeToDB() of the parent record sets recordId.
	 */
	public PulseRecordValue(long millisArg, int valueArg){
		this.timeMillis = millisArg;
		this.value = valueArg;
	}
	
	/**
	 * db is borrowed from the caller and is not closed here. Rows that fail to parse are skipped,
	 * so the list may be shorter than the row count.
	 */
	public static ArrayList<PulseRecordValue> loadAllForRecordId(long recordIdArg, SQLiteDatabase db){
		
		Cursor cur = db.query(TABLE_NAME, null, "recordId=" + recordIdArg, null, null, null, null, null);
		ArrayList<PulseRecordValue> array = new ArrayList<PulseRecordValue>();
		
		// move the cursor to the first row, if there are no rows - its already done!
		if(cur.moveToFirst()){
		
			do{ // this is reached, if there are >0 rows
				
				PulseRecordValue p = PulseRecordValue.fromCursor(cur); // parse record value from cursor/db row
				
				if(p == null){ // this is reached, if there was an error while parsing
					Log.e(TAG,"loadAllForProfile(): Error while parsing PulseRecordValue from Cursor!");
				}else{ // everything fine here, parsing successful
					array.add(p); // add new PulseRecordValue to current resultset
				}
				
			}while(cur.moveToNext()); // fetching the next row in the cursor & checking, if end was already reached
		
		}
		
		cur.close();
		return array;
	}
	
	/**
	 * First call moveToFirst() or moveToNext() on the Cursor to make it point onto a <b>valid row</b>, then call this method.
	 * 
	 * @return the parsed value, or null if a column is missing
	 */
	private static PulseRecordValue fromCursor(Cursor cur){
		
		/** if a cursor is pointing on a valid row, 'id' cant be null or -1,
		 * - it may fail to return a valid column index tho
		 */
		
		PulseRecordValue p = new PulseRecordValue(-1L, -1);
		
		int ci;
		
		// The -1 placeholders above are overwritten from the row. A missing column makes the whole
		// result null instead.
		ci = cur.getColumnIndex("id");
		if(ci == -1){
			p = null;
		}else{
			p.id = cur.getLong(ci);
			
			ci = cur.getColumnIndex("recordId");
			if(ci == -1){
				p = null;
			}else{
				p.recordId = cur.getLong(ci);
				
				ci = cur.getColumnIndex("timeMillis");
				if(ci == -1){
					p = null;
				}else{
					p.timeMillis = cur.getLong(ci);
					
					ci = cur.getColumnIndex("value");
					if(ci == -1){
						p = null;
					}else{
						p.value = cur.getInt(ci);
					}
				}
			}
		}
		
		return p;
	}
	
}
