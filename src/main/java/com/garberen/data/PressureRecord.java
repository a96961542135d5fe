/*
 * Persists timed readings of systolic, diastolic and heart-rate values for a profile in the
 * PressureRecord table, on top of BasicRecord's id, profileId and timeMillis. writeToDB inserts a
 * record once every field has left its -1 "unset" marker. fromCursor rebuilds records for the
 * loaders. Those loaders sort by KEY_NAME, so lists come back oldest first and the "last entry" is
 * the newest by timeMillis. removeFromDB deletes a stored record by its id.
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

public class PressureRecord extends BasicRecord {
    private static final String TAG = PressureRecord.class.getSimpleName();
    public static String TABLE_NAME = "PressureRecord";
    /**
     * This column is used in the ORDER BY of every loader, so changing it changes the order of all
     * returned lists and which row loadLastEntryForProfile picks.
     */
    public static String KEY_NAME = "timeMillis";

    public float systolic;
    public float diastolic;
    public float heartrate;

    /**
     * Every field starts at -1, the marker that writeToDB checks to tell whether a reading was
     * set.
     */
    public PressureRecord() {
        id = -1;
        profileId = -1;
        timeMillis = -1;
        systolic = -1;
        diastolic = -1;
        heartrate = -1;
    }

    /**
     * Inserts 25 sample rows for profile 1. timeMillis is taken from a fresh
     * Calendar.getInstance() plus i seconds. Systolic falls in 120 to 129, diastolic in 100 to 109
     * and heartrate in 60 to 79, since nextInt(n) yields 0 to n-1.
     */
    public void fillWithData() {
        Random r = new Random();
        Calendar cal = Calendar.getInstance();
        int currentDay = cal.get(Calendar.DATE);
        for (int i = 0; i <= 24; i++) {

            cal.set(Calendar.HOUR_OF_DAY, i + currentDay);
            cal.set(Calendar.MINUTE, r.nextInt(60));
            cal.set(Calendar.SECOND, r.nextInt(60));
            cal.set(Calendar.MILLISECOND, r.nextInt(1000));

            cal.add(Calendar.DATE, i + currentDay);
            cal = Calendar.getInstance();

            timeMillis = cal.getTimeInMillis() + 1000 * i;

            systolic = 120 + r.nextInt(10);
            diastolic = 100 + r.nextInt(10);
            heartrate = 60 + r.nextInt(20);

            // Reset on every pass because writeToDB stores the profile and would otherwise reject
            // the next insert. id stays -1 because writeToDB never assigns it.
            profileId = -1;
            this.writeToDB(1);
        }
    }

    /**
     * Returns the new row id, or -1 when a guard fails or the insert fails. All three readings
     * must differ from -1, and each failing check logs the same message.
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
        } else if (systolic == -1) {
            Log.e(TAG, "writeToDB(): Won't save to DB. No value!");
            return -1;
        } else if (diastolic == -1) {
            Log.e(TAG, "writeToDB(): Won't save to DB. No value!");
            return -1;
        } else if (heartrate == -1) {
            Log.e(TAG, "writeToDB(): Won't save to DB. No value!");
            return -1;
        }

        // Assigned before the insert so that a repeated call on the same object is refused by the
        // first guard.
        this.profileId = profileId;

        SQLiteDatabase db = Database.getInstance().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("profileId", this.profileId);
        values.put("timeMillis", timeMillis);
        values.put("systolic", systolic);
        values.put("diastolic", diastolic);
        values.put("heartrate", heartrate);
        long res = db.insert(TABLE_NAME, null, values);
        if (res == -1) {
            Log.e(TAG, "writeToDB(): Error inserting into DB!");
            return -1;
        }
        db.close();
        return res;
    }

    /**
     * Parses only the current cursor row and leaves the cursor where it is. Any missing column
     * yields null instead of a partly filled record.
     */
    public static PressureRecord fromCursor(Cursor c, SQLiteDatabase db) { //parses PressureRecord from Cursor, returns null on fail
        PressureRecord tmp = new PressureRecord();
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

        idx = c.getColumnIndex("systolic");
        if (idx == -1) {
            return null;
        }
        tmp.systolic = c.getFloat(idx);

        idx = c.getColumnIndex("diastolic");
        if (idx == -1) {
            return null;
        }
        tmp.diastolic = c.getFloat(idx);

        idx = c.getColumnIndex("heartrate");
        if (idx == -1) {
            return null;
        }
        tmp.heartrate = c.getFloat(idx);

        return tmp;
    }

    /**
     * Ordered ascending by KEY_NAME. Unparsable rows are logged and dropped.
     */
    public static ArrayList<PressureRecord> loadAllForProfile(long profileId) { //returns an empty ArrayList on fail
        ArrayList<PressureRecord> array = new ArrayList<>();

        SQLiteDatabase db = Database.getInstance().getWritableDatabase();

        Cursor cur = db.query(PressureRecord.TABLE_NAME, null, "profileId=" + profileId, null, null, null, KEY_NAME + " ASC", null);

        if (cur.moveToFirst()) {
            do {
                PressureRecord tmp = PressureRecord.fromCursor(cur, db);
                if (tmp == null) {
                    Log.e(TAG, "loadAllForProfile(): Error while parsing PulseRecord from Cursor!");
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
     * The delete count is discarded, so callers cannot tell whether a row matched this id. The
     * object's fields are not reset.
     */
    public void removeFromDB() {
        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        db.delete(PressureRecord.TABLE_NAME, "id=" + id, null);
        db.close();
    }


    /**
     * Uses the active profile from ARApplication.mActiveProfile and filters in Java with an
     * inclusive bound. With rows at 100, 200 and 300 and an argument of 200, it returns the rows
     * at 200 and 300, in ascending order.
     */
    public static ArrayList<PressureRecord> loadAllAfter(long timeMillis) { //returns an empty ArrayList on fail
        ArrayList<PressureRecord> array = new ArrayList<>();

        SQLiteDatabase db = Database.getInstance().getWritableDatabase();

        Cursor cur = db.query(PressureRecord.TABLE_NAME, null, "profileId=" + ARApplication.mActiveProfile.id, null, null, null, KEY_NAME + " ASC", null);

        if (cur.moveToFirst()) {
            do {
                PressureRecord tmp = PressureRecord.fromCursor(cur, db);
                if (tmp == null) {
                    Log.e(TAG, "loadAllForProfile(): Error while parsing PulseRecord from Cursor!");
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
     * Because the rows are sorted ascending by KEY_NAME, moveToLast lands on the greatest
     * timeMillis. The result is null when the profile has no rows or that row fails to parse.
     */
    public static PressureRecord loadLastEntryForProfile(long profileId) {
        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        Cursor cur = db.query(PressureRecord.TABLE_NAME, null, "profileId=" + profileId, null, null, null, KEY_NAME + " ASC", null);
        if (cur.moveToLast()) {
            PressureRecord tmp = PressureRecord.fromCursor(cur, db);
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
