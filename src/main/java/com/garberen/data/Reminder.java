package com.garberen.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * A named alarm time for one profile, optionally repeated daily, stored one row per reminder.
 */
public class Reminder {
	private static final String TAG = Reminder.class.getSimpleName();
	public static String TABLE_NAME = "Reminder";

	public long id = -1; // key. must be unique. will be assigned automatically upon writing to the database
	public long profileId = -1;	// must correspond with Profile.id.  will be assigned within writeToDB()
	/**
	 * Must be non-empty before writeToDB() will save.
	 */
	public String name="";
	public String comment="";
	public long timeMillis = -1; // alarm time in [unix millis] format
	public boolean repeatDaily=false;
	
	
	public long writeToDB(long profileIdArg){
		long recordId = -1;
		
		// id is never set by writeToDB(), so after a successful save the profileId check is what
		// stops a second insert.
		if(id != -1 || profileId != -1){	// check if we already have an id, which would be a sign for already bein in the DB
			Log.e(TAG,"writeToDB(): Won't save to DB. Already have an ID!");
			return recordId;
		}
		if(timeMillis == -1){
			Log.e(TAG,"writeToDB(): Won't save to DB. timeMillis not set!");
			return recordId;
		}
		
		if(name.equals("")){
			Log.e(TAG,"writeToDB(): Won't save to DB. No name!");
			return recordId;
		}
		
		// Set only after validation, so a rejected call leaves profileId at -1.
		profileId = profileIdArg;	// update our internal profile id
		
		// define and open database
		SQLiteDatabase db = Database.getInstance().getWritableDatabase();
		
		// make new values set, convert data types
		ContentValues values = new ContentValues();
		values.put("profileId", profileId);
		values.put("timeMillis", timeMillis);
		values.put("name", name);
		values.put("comment", comment);
		// fromCursor() treats any non-zero stored value as true.
		values.put("repeatDaily", repeatDaily);
		
		// insert new entry !!
		recordId = db.insert(TABLE_NAME, null, values);
		
		if(recordId == -1){
			
			Log.e(TAG,"writeToDB(): Error inserting into DB!");
			
		}else{ // successfully inserted into DB
		
			// db open via getWriteableDatabase(); above
			db.close();
		}
	
		return recordId;
	}
	
	public static Reminder fromCursor(Cursor cur, SQLiteDatabase db){
		
		Reminder p = new Reminder();
		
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

				ci = cur.getColumnIndex("timeMillis");
				if(ci == -1){
					p = null;
				}else{
					p.timeMillis = cur.getLong(ci);
					
					ci = cur.getColumnIndex("repeatDaily");
					if(ci == -1){
						p = null;
					}else{
						p.repeatDaily = (cur.getInt(ci) != 0);

						ci = cur.getColumnIndex("name");
						if(ci == -1){
							p = null;
						}else{
							p.name = cur.getString(ci);

							ci = cur.getColumnIndex("comment");
							if(ci == -1){
								p = null;
							}else{
								p.comment = cur.getString(ci);

							}

						}

					}
					
				}
				
			}

		}
		
		return p;
	}
	
	/**
	 * id is unique, so the timeMillis ordering has no effect here. Returns null when no row
	 * matches.
	 */
	public static Reminder load(long idArg){
		Reminder p = null;
		// define and open database
		SQLiteDatabase db = Database.getInstance().getWritableDatabase();
		
		// get a cursor-access to the database
		Cursor cur = db.query(TABLE_NAME, null, "id=" + idArg, null, null, null, "timeMillis ASC", null);
		
		// move the cursor to the first row, if there are no rows - its already done! -> because id is unique, theres just 1 row max.
		if(cur.moveToFirst()){
		
				p = Reminder.fromCursor(cur, db); // parse reminder from cursor/db row
				
				if(p == null){ // this is reached, if there was an error while parsing
					Log.e(TAG,"loadAllForProfile(): Error while parsing from Cursor!");
					cur.close();
					db.close();
					return null;
				}
		
		}
		
		// close database
		cur.close();
		db.close();
		
		return p;
		
	}
	
	/**
	 * idArg is a profile id. With ascending timeMillis order, the last row is the latest alarm
	 * time, not the most recently inserted row.
	 */
	public static Reminder loadLastEntryForProfile(long idArg){
		Reminder p = null;
		// define and open database
		SQLiteDatabase db = Database.getInstance().getWritableDatabase();
		
		// get a cursor-access to the database
		Cursor cur = db.query(TABLE_NAME, null, "profileId=" + idArg, null, null, null, "timeMillis ASC", null);
		
		if(cur.moveToLast()){ // move the cursor to the last row, if time is sorted ASC, the latest entry will be returned!
				
				p = Reminder.fromCursor(cur, db);
		
		}
		
		// close database
		cur.close();
		db.close();
		
		return p;
		
	}
	
	public static ArrayList<Reminder> loadAllForProfile(long profileIdArg){
		
		ArrayList<Reminder> array = new ArrayList<Reminder>();
		
		// define and open database
		SQLiteDatabase db = Database.getInstance().getWritableDatabase();
		
		// get a cursor-access to the database
		Cursor cur = db.query(TABLE_NAME, null, "profileId=" + profileIdArg, null, null, null, "timeMillis ASC", null);
		
		// move the cursor to the first row, if there are no rows - its already done!
		if(cur.moveToFirst()){
			
			do{ // this is reached, if there are >0 rows
				
			Reminder p = Reminder.fromCursor(cur, db); // parse reminder from cursor/db row
				
				if(p == null){ // this is reached, if there was an error while parsing
					Log.e(TAG,"loadAllForProfile(): Error while parsing from Cursor!");
				}else{ // everything fine here, parsing successful
					array.add(p); // add new reminder to current resultset
				}
				
			}while(cur.moveToNext()); // fetching the next row in the cursor & checking, if end was already reached
		
		}
		
		// close database
		cur.close();
		db.close();
		
		return array;
		
	}
	
	public static ArrayList<Reminder> loadAll(){ // loads all the reminders for all profiles.
		
		ArrayList<Reminder> array = new ArrayList<Reminder>();
		
		// define and open database
		SQLiteDatabase db = Database.getInstance().getReadableDatabase();
		
		// get a cursor-access to the database
		Cursor cur = db.query(TABLE_NAME, null, null, null, null, null, "timeMillis ASC", null);
		
		// move the cursor to the first row, if there are no rows - its already done!
		if(cur.moveToFirst()){
			
			do{ // this is reached, if there are >0 rows
				
				Reminder p = Reminder.fromCursor(cur, db); // parse reminder from cursor/db row
				
				if(p == null){ // this is reached, if there was an error while parsing
					Log.e(TAG,"loadAll(): Error while parsing from Cursor!");
				}else{ // everything fine here, parsing successful
					array.add(p); // add new reminder to current resultset
				}
				
			}while(cur.moveToNext()); // fetching the next row in the cursor & checking, if end was already reached
		
		}
		
		// close database
		cur.close();
		db.close();
		
		return array;
		
	}
	
/**
 * Matches by id only; profileId is not checked. The local id stays set afterwards.
 */
public boolean deleteFromDB(){

		boolean deleted = false;
		
		if(id == -1){
			Log.e(TAG,"trying to delete a LogEntry with id = -1");
		}else{
			// gets the data repository in read mode
			SQLiteDatabase db = Database.getInstance().getReadableDatabase();
			
			// delete the row that matches the "id" = id (the unique id of the current reminder)!
			int result = db.delete(TABLE_NAME, "id="+ id, null);
			db.close();
			
			if(result == 0){
				Log.e(TAG,"could not delete reminder with id = " + id + ". Not found in DB");
			}else{
				deleted = true;
			}
		}
	
		return deleted;
	
	}
	
	/**
	 * profileId is part of the match and is not itself updated. Returns true only when exactly one
	 * row changed.
	 */
	public boolean updateInDB(){
		boolean updated = false;
		
		if(id == -1 || profileId == -1){
			Log.e(TAG,"updateInDB(): could not update reminder with id = " + id);
		}else{
			// make new values set, convert data types
			ContentValues values = new ContentValues();
			values.put("timeMillis", timeMillis);
			values.put("repeatDaily", repeatDaily);
			values.put("name", name);
			values.put("comment", comment);
			
			// gets the data repository in read mode
			SQLiteDatabase db = Database.getInstance().getReadableDatabase();
			
			// update the row that matches the "id" = id && profileID == profileId (the unique id of the current reminder)!
			
			String[] selectionArgs = {""+id, ""+profileId};
			// SQLite column names are case-insensitive, so profileID matches the profileId column.
			int result = db.update(TABLE_NAME, values, "id=? AND profileID=?", selectionArgs);
			
			if(result != 1){
				Log.e(TAG,"updateInDB(): updating resulted in " + result + " changed rows");
			}else{
				updated = true;
			}
		}
	
		return updated;
	}
	
}
