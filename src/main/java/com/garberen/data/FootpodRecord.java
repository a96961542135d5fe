/*
 * Stores footpod readings (a step count and a jump count for one profile at one timestamp) in an
 * SQLite table and reads them back. A record starts with -1 in every field, is filled in and is
 * then saved by writeToDB, which first deletes rows of the same profile with the identical
 * timeMillis, so a profile keeps one row per timestamp. The loaders query the table, turn each row
 * into a record through fromCursor and skip rows missing a column. writeToDB calls the load and
 * delete helpers, which open and close database handles of their own, before it opens one for the
 * insert.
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

public class FootpodRecord extends BasicRecord {

    private static final String TAG = FootpodRecord.class.getSimpleName();

    /**
     * Table name used by every query, insert and delete in this class.
     */
    public static String TABLE_NAME = "FootpodRecord";

	/**
	 * -1 means unset, and writeToDB refuses to save while it is -1.
	 */
	public int steps;
    /**
     * -1 means unset, and writeToDB refuses to save while it is -1, as with steps.
     */
    public int jump;

    /**
     * Every field starts at -1, the marker writeToDB checks. An unsaved record must keep id and
     * profileId at -1 to pass its first guard.
     */
    public FootpodRecord()
    {
        this.id = -1;
        this.profileId = -1;
        this.timeMillis = -1;
        this.steps = -1;
        this.jump = -1;
    }

    /**
     * Writes 31 random readings for profile 1, one per day of the current month.
     */
    public void fillWithData() {
        Random rand = new Random();
        Calendar c = Calendar.getInstance();

        for (long i = 1; i <= 31; i++) {
            // nextInt(18) yields 0..17, so the hour is 6..23.
            c.set(Calendar.HOUR_OF_DAY, rand.nextInt(18) + 6);
            c.set(Calendar.DAY_OF_MONTH, (int) i);
            long millis = c.getTimeInMillis();
            // Adds i seconds, so day 5 gets 5000 ms on top of its calendar time.
            this.timeMillis = millis + i*1000;

            this.steps = rand.nextInt(1000);
            this.jump = rand.nextInt(50);
            // writeToDB sets profileId to 1 on each save, and its first guard rejects a profileId
            // other than -1, so it is reset before every pass. The id field is never set by
            // writeToDB, so it stays -1.
            this.profileId = -1;
            this.writeToDB(1);
        }
    }

    /**
     * Both bounds are inclusive: a record at exactly startMillis or endMillis counts as inside the
     * span.
     */
    public boolean hasValuesForTimeSpan(long startMillis, long endMillis)
    {
        if(timeMillis >= startMillis && timeMillis <= endMillis)
            return true;
        else
            return false;
    }

    /**
     * Returns the new row id from SQLite, or -1 when a guard fails or the insert fails. The checks
     * run in order, and the first failing one logs and stops.
     */
    public long writeToDB(long profileId)
    {
        long id = 0;

        // Return if this record has a value already
        if(this.id != -1 || this.profileId != -1) {
            Log.e(TAG, "writeToDB(): Won't save to DB. Already have an ID!");
            return -1;
        }
        // Return if there is no timeMillis value
        if(this.timeMillis == -1) {
            Log.e(TAG, "writeToDB(): Won't save to DB. timeMillis not set!");
            return -1;
        }
        // Return if there is no steps value
        if(this.steps == -1) {
            Log.e(TAG, "writeToDB(): Won't save to DB. No value!");
            return -1;
        }
        // Return if there is no jump value
        if(this.jump == -1) {
            Log.e(TAG, "writeToDB(): Won't save to DB. No value!");
            return -1;
        }

        // Set before the lookup so that the old rows are searched under the profile being written.
        this.profileId = profileId;

        // Delete existing entries for this profile with the same timeMillis before inserting.
        ArrayList<FootpodRecord> oldRecords = loadAllForProfileAndDay(profileId,this.timeMillis);

        // The lookup matches the exact timeMillis, not a calendar day, so only rows with an
        // identical timestamp are replaced.
        if(oldRecords.size() != 0) {
            Log.i(TAG, "writeToDB(): found old value for same day. Deleting old value.");
            int deletedItems = deleteRecords(oldRecords);
            // A mismatch is only logged; the insert still goes ahead.
            if(deletedItems != oldRecords.size())
            {
                Log.e(TAG,"writeToDB(): deleted " + deletedItems + " old items, but found " + oldRecords.size() +"previously!");
            }
        }

        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        Log.i(TAG,"profileId: " +this.profileId + ", timeMillis: " + this.timeMillis + ", steps: " + this.steps + ", jump: " + this.jump);
        ContentValues values = new ContentValues();
        values.put("profileId", this.profileId);
        values.put("timeMillis", this.timeMillis);
        values.put("steps", this.steps);
        values.put("jump", this.jump);

        // SQLiteDatabase.insert returns -1 on failure, which is passed on to the caller.
        id = db.insert(TABLE_NAME, null, values);
        if (id == -1)
        {
            Log.e(TAG, "writeToDB(): Error inserting into DB!");
            return -1;
        }
        db.close();
        return id;
    }

    /**
     * Deletes each record by its id and returns the total number of rows removed, which writeToDB
     * compares against the list size.
     */
    private int deleteRecords(ArrayList<FootpodRecord> oldRecords)
    {
        SQLiteDatabase db = Database.getInstance().getWritableDatabase();

        int deletedItems = 0;
        for(BasicRecord r: oldRecords)
        {
            // Convert id from long to string
            deletedItems += db.delete(TABLE_NAME, "id=" + r.id, null);
        }
        db.close();

        return deletedItems;
    }

    /**
     * Returns null as soon as any of the five columns is absent, so a cursor from a projection
     * that leaves out a column gives no record.
     */
    public static FootpodRecord fromCursor(Cursor cur, SQLiteDatabase db)
    {
        FootpodRecord p = new FootpodRecord();

        int column = cur.getColumnIndex("id");
        if (column == -1)
            return null;
        p.id = cur.getLong(column);

        column = cur.getColumnIndex("profileId");
        if (column == -1)
            return null;
        p.profileId = cur.getLong(column);

        column = cur.getColumnIndex("timeMillis");
        if (column == -1)
            return null;
        p.timeMillis = cur.getLong(column);

        column = cur.getColumnIndex("steps");
        if (column == -1)
            return null;
        p.steps = cur.getInt(column);

        column = cur.getColumnIndex("jump");
        if (column == -1)
            return null;
        p.jump = cur.getInt(column);


        return p;
    }


    /**
     * Returns every record of the profile, oldest first. Rows that fail to parse are logged and
     * left out, so an empty list means no rows or no parsable rows.
     */
    public static ArrayList<FootpodRecord> loadAllForProfile(long profileId)
    {
        ArrayList<FootpodRecord> array = new ArrayList<FootpodRecord>();

        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        Cursor cur = db.query(TABLE_NAME, null, "profileId=" + profileId, null, null, null, "timeMillis ASC", null);

        if (cur.moveToFirst())
        {
            do {
                FootpodRecord p = fromCursor(cur,db);
                if (p == null)
                    Log.e(TAG,"loadAllForProfile(): Error while parsing PulseRecord from Cursor!");
                else
                    array.add(p);

            } while (cur.moveToNext());
        }
        cur.close();
        db.close();
        return array;
    }

    /**
     * Filters by the active profile from ARApplication, not by a passed id, and applies the time
     * bound in Java: records with timeMillis >= millis are kept. The query has no ORDER BY, so the
     * list follows the row order SQLite returns.
     */
    public static ArrayList<FootpodRecord> loadAllAfter(long millis)
    {
        ArrayList<FootpodRecord> array = new ArrayList<FootpodRecord>();

        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        Cursor cur = db.query(TABLE_NAME, null, "profileId=" + ARApplication.mActiveProfile.id, null, null, null, null, null);

        if (cur.moveToFirst())
        {
            do {
                FootpodRecord p = fromCursor(cur,db);
                if (p == null)
                    Log.e(TAG,"loadAllForProfile(): Error while parsing PulseRecord from Cursor!");
                else if(p.timeMillis >= millis)
                    array.add(p);

            } while (cur.moveToNext());
        }
        cur.close();
        db.close();
        return array;
    }

    /**
     * Return regardless of timeMillis
     */
    public static FootpodRecord loadLastEntryForProfile(long profileId)
    {
        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        // Sorting by timeMillis ascending and moving to the last row yields the record with the
        // largest timestamp. An empty table or an unparsable last row gives null.
        Cursor cur = db.query(TABLE_NAME, null, "profileId=" + profileId, null, null, null, "timeMillis ASC", null);

        if (cur.moveToLast())
        {
            FootpodRecord p = fromCursor(cur,db);
            if (p == null){
                cur.close();
                db.close();
                return null;
            }
            else{
                cur.close();
                db.close();
                return p;
            }
        }

        cur.close();
        db.close();
        return null;
    }

    /**
     * Return all entries of the profile with exactly the given timeMillis
     */
    public static ArrayList<FootpodRecord> loadAllForProfileAndDay(long profileId,long timeMillis)
    {
        ArrayList<FootpodRecord> array = new ArrayList<FootpodRecord>();

        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        // Both values are longs concatenated into the WHERE clause, so the match is numeric
        // equality on profile and timestamp.
        Cursor cur = db.query(TABLE_NAME, null, "profileId="+profileId+" AND timeMillis="+timeMillis, null, null, null, null, null);

        if (cur.moveToFirst())
        {
            do {
                FootpodRecord p = fromCursor(cur,db);
                if (p == null)
                    Log.e(TAG,"loadAllForProfile(): Error while parsing PulseRecord from Cursor!");
                else
                    array.add(p);

            } while (cur.moveToNext());
        }
        cur.close();
        db.close();
        return array;
    }

}
