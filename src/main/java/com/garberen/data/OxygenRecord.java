/*
 * Persists timed readings of a float value and a heartbeat for a profile in the OxygenRecord
 * table, using the id, profileId and timeMillis fields of BasicRecord. writeToDB inserts a record
 * after checking its "unset" markers. fromCursor rebuilds one record per cursor row for the three
 * loaders, which close the cursor and database before returning. fillWithData inserts a burst of
 * random sample readings through the same writeToDB path.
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

public class OxygenRecord extends BasicRecord {

    private static final String TAG = OxygenRecord.class.getSimpleName();
    public static String TABLE_NAME = "OxygenRecord";

    /**
     * Both start at -1 as "unset". writeToDB rejects any negative value, but refuses a heartbeat
     * only when it is exactly -1.
     */
    public float value;
    public float heartbeat;

    public OxygenRecord() {
        value = -1.0f;
        heartbeat = -1;
    }

    /**
     * Both ends are inclusive. With begin 1000 and end 2000, a record at timeMillis 2000 returns
     * true.
     */
    public boolean hasValueForTimeSpan(long begin, long end) {
        return (timeMillis >= begin && timeMillis <= end);
    }

    /**
     * Writes 25 rows for profile 1 (i from 0 to 24), each stamped at the current time plus i
     * seconds. nextInt(n) yields 0 to n-1, so value falls in 90 to 99 and heartbeat in 60 to 79.
     */
    public void fillWithData() {
        Random r = new Random();
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i <= 24; i++) {

            timeMillis = cal.getTimeInMillis() + 1000 * i;

            value = 90 + r.nextInt(10);
            heartbeat = 60 + r.nextInt(20);

            // writeToDB sets profileId on each pass and would reject the next write, so it is
            // reset here. id is never assigned by writeToDB and stays -1.
            profileId = -1;
            this.writeToDB(1);
        }
    }

    /**
     * Returns the new row id, or -1 when a guard fails or the insert fails. id is not filled in,
     * so the caller keeps the returned value.
     */
    public long writeToDB(long profileId) {
        //saves itself to DB
        //id and profileId must still be unset (-1)
        if (id != -1 || this.profileId != -1) {
            Log.e(TAG, "writeToDB(): Won't save to DB. Already have an ID!");
            return -1;
        } else if (timeMillis == -1) {
            Log.e(TAG, "writeToDB(): Won't save to DB. timeMillis not set!");
            return -1;
        } else if (value < 0) {
            Log.e(TAG, "writeToDB(): Won't save to DB. No value!");
            return -1;
        } else if (heartbeat == -1) {
            Log.e(TAG, "writeToDB(): Won't save to DB. No heartbeat!");
            return -1;
        }

        this.profileId = profileId;

        SQLiteDatabase db = Database.getInstance().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("profileId", this.profileId);
        values.put("timeMillis", timeMillis);
        values.put("value", value);
        values.put("heartbeat", heartbeat);
        long res = db.insert(TABLE_NAME, null, values);
        if (res == -1) {
            Log.e(TAG, "writeToDB(): Error inserting into DB!");
            db.close();
            return -1;
        }
        db.close();
        return res;
    }

    /**
     * Reads only the current cursor row. It returns null as soon as any of the five columns is
     * missing.
     */
    public static OxygenRecord fromCursor(Cursor c, SQLiteDatabase db) { //parses OxygenRecord from Cursor, returns null on fail
        OxygenRecord tmp = new OxygenRecord();
        int idx;

        idx = c.getColumnIndex("id");
        if (idx == -1) {
            return null;
        }
        tmp.id = c.getLong(idx);

        idx = c.getColumnIndex("profileId");
        if (idx == -1) {
            return null;
        }
        tmp.profileId = c.getLong(idx);

        idx = c.getColumnIndex("timeMillis");
        if (idx == -1) {
            return null;
        }
        tmp.timeMillis = c.getLong(idx);

        idx = c.getColumnIndex("value");
        if (idx == -1) {
            return null;
        }
        tmp.value = c.getFloat(idx);

        idx = c.getColumnIndex("heartbeat");
        if (idx == -1) {
            return null;
        }
        tmp.heartbeat = c.getFloat(idx);

        return tmp;
    }

    /**
     * The profile comes from ARApplication.mActiveProfile, not from a parameter. The time filter
     * runs in Java after all of the profile's rows are loaded and keeps rows at or after
     * timeMillis. The rows stay in whatever order the query returns.
     */
    public static ArrayList<OxygenRecord> loadAllAfter(long timeMillis) { //returns an empty ArrayList on fail
        ArrayList<OxygenRecord> array = new ArrayList<>();

        SQLiteDatabase db = Database.getInstance().getReadableDatabase();

        Cursor cur = db.query(OxygenRecord.TABLE_NAME, null, "profileId=" + ARApplication.mActiveProfile.id, null, null, null, null, null);

        if (cur.moveToFirst()) {
            do {
                OxygenRecord tmp = OxygenRecord.fromCursor(cur, db);
                if (tmp == null) {
                    Log.e(TAG, "loadAllForProfile(): Error while parsing OxygenRecord from Cursor!");
                } else {
                    if (tmp.timeMillis >= timeMillis) {
                        array.add(tmp);
                    }
                }
            } while (cur.moveToNext());
        }

        cur.close();
        db.close();
        return array;
    }

    /**
     * Rows that fail to parse are logged and skipped, so the list holds only complete records.
     */
    public static ArrayList<OxygenRecord> loadAllForProfile(long profileId) { //returns an empty ArrayList on fail
        ArrayList<OxygenRecord> array = new ArrayList<>();

        SQLiteDatabase db = Database.getInstance().getWritableDatabase();

        Cursor cur = db.query(OxygenRecord.TABLE_NAME, null, "profileId=" + profileId, null, null, null, null, null);

        if (cur.moveToFirst()) {
            do {
                OxygenRecord tmp = OxygenRecord.fromCursor(cur, db);
                if (tmp == null) {
                    Log.e(TAG, "loadAllForProfile(): Error while parsing OxygenRecord from Cursor!");
                } else {
                    array.add(tmp);
                }
            } while (cur.moveToNext());
        }

        cur.close();
        db.close();
        return array;
    }

    /**
     * The query sets no sort order, so the record is whichever row the cursor places last. The
     * result is null when the profile has no rows or that row cannot be parsed.
     */
    public static OxygenRecord loadLastEntryForProfile(long profileId) {
        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        Cursor cur = db.query(OxygenRecord.TABLE_NAME, null, "profileId=" + profileId, null, null, null, null, null);
        if (cur.moveToLast()) {
            OxygenRecord tmp = OxygenRecord.fromCursor(cur, db);
            if (tmp == null) {
                cur.close();
                db.close();
                return null;
            } else {
                cur.close();
                db.close();
                return tmp;
            }
        } else {
            cur.close();
            db.close();
            return null;
        }
    }
}
