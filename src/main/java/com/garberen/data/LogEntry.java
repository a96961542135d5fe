/*
 * Maps a profile's journal entries to rows of the LogEntry table and back. writeToDB inserts a new
 * entry and stamps it with its profile. The loaders query the shared Database instance and pass
 * each cursor row through fromCursor, skipping rows it cannot parse. deleteFromDB and updateInDB
 * act on an entry that already carries a stored id. getDisplayText turns a loaded entry into one
 * line of text, choosing by type between the name, a condition string resource and a calorie line.
 */
package com.garberen.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garberen.ARApplication;

import de.zalterix.arival.R;

import java.util.ArrayList;

public class LogEntry {

    private static final String TAG = LogEntry.class.getSimpleName();
    public static String TABLE_NAME = "LogEntry";

    public long id;
    public long profileId;
    public long timeMillis;
    public TYPE type;
    public String name;
    public String comment;
    /**
     * For CONDITION this is a code 0 to 3 that getDisplayText maps to a string, and for NUTRITION
     * a calorie count. -1 marks it unset, and writeToDB refuses to save it, so -1 can never be
     * stored as a real value.
     */
    public int value; //depends on type

    /**
     * Each code is written to the "type" column. fromCursor turns it back by indexing
     * TYPE.values(), so every code must equal its declaration position. Reordering constants or
     * inserting one in the middle would change the type of rows already stored.
     */
    public enum TYPE {
        NUTRITION(0),
        NOTE(1),
        CONDITION(2),
        NONE(3);

        private final int value;
        TYPE(int i){
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The -1 and "" defaults are the "unset" markers that writeToDB and updateInDB test for.
     */
    public LogEntry(){
        id = -1;
        profileId = -1;
        timeMillis = -1;
        type = TYPE.NONE;
        name = "";
        comment = "";
        value = -1;
    }

    /**
     * Returns the new row id from insert, or -1 when a guard fails or the insert fails. The id
     * field is not filled in here, so the caller must keep the returned id.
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
        } else if (value == -1) {
            Log.e(TAG, "writeToDB(): Won't save to DB. No value!");
            return -1;
        } else if (name.equals("")) {
            Log.e(TAG, "writeToDB(): Won't save to DB. No name!");
            return -1;
        }

        // profileId is set before the insert, so a second call on the same object fails the first
        // guard even though id is still -1.
        this.profileId = profileId;

        SQLiteDatabase db = Database.getInstance().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("profileId", this.profileId);
        values.put("timeMillis", timeMillis);
        values.put("type", type.getValue());
        values.put("name", name);
        values.put("comment", comment);
        values.put("value", value);
        long res = db.insert(TABLE_NAME, null, values);
        if (res == -1) {
            Log.e(TAG, "writeToDB(): Error inserting into DB!");
            return -1;
        }
        db.close();
        return res;
    }

    /**
     * Reads only the row the cursor is on and does not move it. Each column is looked up by name,
     * and the method returns null as soon as one is missing, so a half-filled entry is never
     * returned.
     */
    public static LogEntry fromCursor(Cursor c, SQLiteDatabase db) { //parses LogEntry from Cursor, returns null on fail
        LogEntry tmp = new LogEntry();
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

        idx = c.getColumnIndex("type");
        if (idx == -1) {
            return null;
        }
        // The stored integer indexes the enum array. For example, a stored 2 becomes CONDITION.
        tmp.type = TYPE.values()[c.getInt(idx)];

        idx = c.getColumnIndex("name");
        if (idx == -1) {
            return null;
        }
        tmp.name = c.getString(idx);

        idx = c.getColumnIndex("comment");
        if (idx == -1) {
            return null;
        }
        tmp.comment = c.getString(idx);

        idx = c.getColumnIndex("value");
        if (idx == -1) {
            return null;
        }
        tmp.value = c.getInt(idx);

        return tmp;
    }

    /**
     * Looks the row up by its id. Only the first matching row is parsed, and the result is null
     * when nothing matches or parsing fails.
     */
    public static LogEntry loadFromDB(long id) { //loads a certain record from db. returns null on fail

        LogEntry tmp = null;

        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        Cursor cur = db.query(TABLE_NAME, null, "id=" + id, null, null, null, null, null);
        if (cur.moveToFirst()) {
            tmp = LogEntry.fromCursor(cur, db);
        }

        db.close();

        return tmp;
    }


    /**
     * Walks every row of the profile in cursor order and keeps the one with the greatest
     * timeMillis. The strict comparison makes the first of equal times win: times 500, 900, 900
     * give the first 900 entry. The start value of -1 lets any non-negative time qualify. The
     * result is null when the profile has no rows or none of them parse.
     */
    public static LogEntry loadLastEntryForProfile(long id) { //loads the latest record from db.
        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        Cursor cur = db.query(LogEntry.TABLE_NAME, null, "profileId=" + id, null, null, null, null, null);
        if (cur.moveToFirst()) {
            LogEntry lastEntry = null;
            long maxTimeMillis = -1;
            do {
                LogEntry tmp = LogEntry.fromCursor(cur, db);
                if (tmp == null) {
                    Log.e(TAG, "loadLastEntryForProfile: Error while parsing LogRecord from Cursor!");
                } else {
                    if (tmp.timeMillis > maxTimeMillis) {
                        maxTimeMillis = tmp.timeMillis;
                        lastEntry = tmp;
                    }
                }
            } while (cur.moveToNext());
            db.close();
            return lastEntry;
        } else {
            db.close();
            return null;
        }
    }

    /**
     * The list is sorted by timeMillis ascending. Rows that fail to parse are logged and left out,
     * so the list can be shorter than the row count.
     */
    public static ArrayList<LogEntry> loadAllForProfile(long profileId) { //returns an empty ArrayList on fail
        ArrayList<LogEntry> array = new ArrayList<>();

        SQLiteDatabase db = Database.getInstance().getWritableDatabase();

        Cursor cur = db.query(LogEntry.TABLE_NAME, null, "profileId=" + profileId, null, null, null, "timeMillis ASC", null);

        if (cur.moveToFirst()) {
            do {
                LogEntry tmp = LogEntry.fromCursor(cur, db);
                if (tmp == null) {
                    Log.e(TAG, "loadAllForProfile(): Error while parsing LogRecord from Cursor!");
                } else {
                    array.add(tmp);
                }
            } while (cur.moveToNext());
        }

        db.close();
        return array;
    }

    /**
     * Both bounds are inclusive: from 1000 to 2000 returns rows stamped exactly 1000 and exactly
     * 2000. The three numbers are passed as bound string arguments rather than joined into the
     * clause.
     */
    public static ArrayList<LogEntry> loadAllForProfile(long profileId, long fromTimeMillis, long toTimeMillis){

        ArrayList<LogEntry> array = new ArrayList<>();

        SQLiteDatabase db = Database.getInstance().getWritableDatabase();

        Cursor cur = db.query(LogEntry.TABLE_NAME, null, "profileId=? AND timeMillis >= ? AND timeMillis <= ?", new String[] {"" + profileId, "" + fromTimeMillis, "" + toTimeMillis}, null, null, "timeMillis ASC", null);

        if (cur.moveToFirst()){
            do {
                LogEntry tmp = LogEntry.fromCursor(cur, db);
                if (tmp == null){
                    Log.e(TAG, "loadAllForProfile(): Error while parsing OxygenRecord from Cursor!");
                } else {
                    array.add(tmp);
                }
            } while (cur.moveToNext());
        }

        db.close();

        return array;
    }

    /**
     * Returns true when at least one row with this id was removed. It returns false when id is
     * unset or no row matched. The object's fields are left as they were.
     */
    public boolean deleteFromDB() {
        if (id == -1) {
            Log.e(TAG, "trying to delete a LogEntry with id = -1");
            return false;
        }

        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        int res = db.delete(LogEntry.TABLE_NAME, "id=" + id, null);
        db.close();

        if (res == 0) {
            Log.e(TAG, "could not delete profile with id = " + id + ". Not found in DB");
            return false;
        }

        return true;
    }

    /**
     * Rewrites time, type, name, comment and value of the row that matches both id and profileId.
     * The stored profileId itself is never changed here.
     */
    public boolean updateInDB(){

        if (id == -1 || profileId == -1){
            Log.e(TAG, "updateInDB(): could not update profile with id = " + id);
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("timeMillis", timeMillis);
        values.put("type", type.getValue());
        values.put("name", name);
        values.put("comment", comment);
        values.put("value", value);

        SQLiteDatabase db = Database.getInstance().getReadableDatabase();

        String[] whereargs = {""+id, ""+profileId};

        int res = db.update(LogEntry.TABLE_NAME, values, "id=? AND profileID=?", whereargs);

        // Exactly one changed row counts as success. Zero means no row matched the id and profile
        // pair.
        if (res != 1){
            Log.e(TAG, "updateInDB(): updating resulted in " + res + " changed rows");
            return false;
        }

        return true;
    }

    /**
     * Returns null for NONE, and for CONDITION with a value outside 0 to 3. For NUTRITION, value
     * 350 and name "Apple" give "350", the kcal string, " - Apple".
     */
    public String getDisplayText(){
        String displayText = null;
        Context context = ARApplication.getContext();
        switch (type){
            case CONDITION:
                if (value == 0) {
                    displayText = context.getString(R.string.log_perfect);
                } else if (value == 1){
                    displayText = context.getString(R.string.log_fit);
                } else if (value == 2){
                    displayText = context.getString(R.string.log_tired);
                } else if (value == 3){
                    displayText = context.getString(R.string.log_ill);
                }
                break;
            case NOTE:
                displayText = name;
                break;
            case NUTRITION:
                displayText = value + " " + context.getString(R.string.log_kcal) + " - " + name;
                break;
            case NONE:
                break;
        }
        return displayText;
    }

}
