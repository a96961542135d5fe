/*
 * Holds one user's body data, goals and fitband options, and moves them between a SQLite Profile
 * table, a LatestDevices table keyed by profile id, Android Bundles and the shared kkBFASettings
 * singleton. Loading builds each Profile from a cursor row, then fills its device map from
 * LatestDevices through the same open database before closing it. Saving inserts or updates the
 * row, rewrites the device rows, closes the database, then copies the values into kkBFASettings
 * and writes those settings under the profile id. The getParam methods supply one set of names
 * used both as column names and as Bundle keys, so a new field must be handled under that name in
 * createFromCursor, saveToDB and setProfileDataFromBundle.
 */
package com.garberen.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.garberen.Helper;
import com.garberen.MainActivity;

import de.zalterix.arival.kkBFAEnums;
import de.zalterix.arival.kkBFASettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class Profile
{
    public Profile()
    {

    }

    /**
     * -1 marks a profile that has no row yet; saveToDB inserts when it sees -1 and then stores the
     * new row id here, so a failed insert leaves it at -1.
     */
    public long				id = -1;
    public String			name = "invalid name";
    public boolean			male = false;
    public float			height = -1.0f;
    public float			weight = -1.0f;
    public long             birthDateMillis = -1;
    public float			stepWalk = -1f;
    public float			stepRun = -1f;
    public int				target_steps = 0;
    public int				target_calories = 0;
    public float			target_weight = -1f;
    public int				target_pulse = 0;
    public int				target_pressure_left = 0;
    public int				target_pressure_right = 0;
    public boolean          fitband_vibration = true;
    public boolean          fitband_movetime_enabled = false;
    public int              fitband_movetime = 10;
    public int              fitband_display_timeout = -1;
    public boolean          fitband_sleepmode_manual = true;
    /**
     * Hours and minutes are kept apart here and only combined into minutes of the day when pushed
     * to kkBFASettings in saveToDB.
     */
    public int              fitband_wake_up_hour = 0;
    public int              fitband_wake_up_minute = 0;
    public int              fitband_to_bed_hour = 0;
    public int              fitband_to_bed_minute = 0;
    public int              fitband_target_hour = 0;
    public int              fitband_target_minute = 0;
    public int              fitband_window = 0;
    /**
     * Stored and read back as a plain string in its own column, with "ask" as the value for a new
     * profile.
     */
    public String           fitband_delete_after_transfer = "ask";
    /**
     * One device address per menu fragment type, since a second put for the same type replaces the
     * first; persisted as LatestDevices rows of profileId, the type's int value and the address.
     */
    public HashMap<MainActivity.MENU_FRAGMENT_TYPE, String> latestDevices = new HashMap<>();

    private static final String TAG = Profile.class.getSimpleName();

    public static String TABLE_NAME = "Profile";
    public static String TABLE_NAME_LATEST_DEVICES = "LatestDevices";

    /**
     * These names are used as column names in queries and ContentValues and also as Bundle keys,
     * so renaming one changes both the schema it expects and the keys callers must send.
     */
    public static String    getParamId() {return "id"; }
    public static String    getParamName() { return "name"; }
    public static String    getParamMale() { return "male"; }
    public static String    getParamHeight() { return "height"; }
    public static String    getParamWeight() { return "weight"; }
    public static String    getParamBirthday() { return "birthDateMillis"; }
    public static String    getParamStepWalk() { return "stepWalk"; }
    public static String    getParamStepRun() { return "stepRun"; }
    public static String    getParamTargetSteps() { return "target_steps";}
    public static String    getParamTargetCalories() { return "target_calories";}
    public static String    getParamTargetWeight() { return "target_weight";}
    public static String    getParamTargetPulse() { return "target_pulse";}
    public static String    getParamTargetPressureLeft() { return "target_pressure_left";}
    public static String    getParamTargetPressureRight() { return "target_pressure_right";}
    public static String    getParamFitbandVibration() { return "fitband_vibration";}
    public static String    getParamFitbandMovetimeEnabled() { return "fitband_movetime_enabled";}
    public static String    getParamFitbandMovetime() { return "fitband_movetime";}
    public static String    getParamFitbandDisplayTimeout() { return "fitband_display_timeout";}
    public static String    getParamFitbandSleepModeManual() { return "fitband_sleepmode_manual";}
    public static String    getParamFitbandWakeUpHour() { return "fitband_wake_up_hour";}
    public static String    getParamFitbandWakeUpMinute() { return "fitband_wake_up_minute";}
    public static String    getParamFitbandToBedHour() { return "fitband_to_bed_hour";}
    public static String    getParamFitbandToBedMinute() { return "fitband_to_bed_minute";}
    public static String    getParamFitbandTargetHour() { return "fitband_target_hour";}
    public static String    getParamFitbandTargetMinute() { return "fitband_target_minute";}
    public static String    getParamFitbandWindow() { return "fitband_window";}
    public static String    getParamFitbandDeleteAfterTransfer() { return "fitband_delete_after_transfer";}

    /**
     * Loads every profile, including each device map, only to count them; the result equals the
     * number of rows in the Profile table.
     */
    public static int countProfilesInDB()
    {
        ArrayList<Profile> array = loadProfilesFromDB();
        return array.size();
    }

    /**
     * Returns an empty list when the table has no rows, and the list follows the query's row order
     * since no ordering is requested.
     */
    public static ArrayList<Profile> loadProfilesFromDB()
    {
        ArrayList<Profile> array = new ArrayList<>();
        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        if (c.moveToFirst())
        {
            do
            {
                Profile profile = createFromCursor(c);
                array.add(profile);
                // The device map is read through the same db before it is closed below, so this
                // call must stay inside the loop and ahead of close.
                profile.loadLatestDevices(db);
            } while (c.moveToNext());
        }
        db.close();

        return array;
    }

    // load a specific profile from the DB
    public static Profile loadProfileFromDB(final long profileId)
    {
        // Stays null when no row matches and also when more than one does, so a duplicate id
        // yields no profile, only a log entry.
        Profile retProfile = null;
        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        // The id is a long, so joining it into the selection text gives a plain numeric comparison
        // such as "id=5".
        Cursor cursor = db.query(TABLE_NAME, null, getParamId() + "="+profileId, null, null, null, null, null);

        if (cursor.getCount() > 1)
        {
            Log.e(TAG, "found multiple profiles for id "+profileId);
        }
        else if (cursor.moveToFirst())
        {
            retProfile = createFromCursor(cursor);
            retProfile.loadLatestDevices(db);
        }

        db.close();
        return retProfile;
    }

    /**
     * Reads the cursor's current row by column name, so column order in the table does not matter,
     * and never touches latestDevices, which callers fill afterwards.
     */
    private static Profile createFromCursor(final Cursor c)
    {
        Profile profile = new Profile();

        profile.id = readLongFromCursor(c, getParamId());
        profile.name = readStringFromCursor(c, getParamName());
        // Booleans come back from SQLite as integers; only 1 maps to true and any other stored
        // value, including 0, maps to false.
        profile.male = readIntFromCursor(c, getParamMale()) == 1;
        profile.weight = readFloatFromCursor(c, getParamWeight());
        profile.height = readFloatFromCursor(c, getParamHeight());
        profile.birthDateMillis = readLongFromCursor(c, getParamBirthday());
        profile.stepWalk = readFloatFromCursor(c, getParamStepWalk());
        profile.stepRun = readFloatFromCursor(c, getParamStepRun());
        profile.target_steps = readIntFromCursor(c, getParamTargetSteps());
        profile.target_calories = readIntFromCursor(c, getParamTargetCalories());
        profile.target_weight = readFloatFromCursor(c, getParamTargetWeight());
        profile.target_pulse = readIntFromCursor(c, getParamTargetPulse());
        profile.target_pressure_left = readIntFromCursor(c, getParamTargetPressureLeft());
        profile.target_pressure_right = readIntFromCursor(c, getParamTargetPressureRight());
        profile.fitband_vibration = readIntFromCursor(c, getParamFitbandVibration()) == 1;
        profile.fitband_movetime_enabled = readIntFromCursor(c, getParamFitbandMovetimeEnabled()) == 1;
        profile.fitband_movetime = readIntFromCursor(c, getParamFitbandMovetime());
        profile.fitband_display_timeout = readIntFromCursor(c, getParamFitbandDisplayTimeout());
        profile.fitband_sleepmode_manual = readIntFromCursor(c, getParamFitbandSleepModeManual()) == 1;
        profile.fitband_wake_up_hour = readIntFromCursor(c, getParamFitbandWakeUpHour());
        profile.fitband_wake_up_minute = readIntFromCursor(c, getParamFitbandWakeUpMinute());
        profile.fitband_to_bed_hour = readIntFromCursor(c, getParamFitbandToBedHour());
        profile.fitband_to_bed_minute = readIntFromCursor(c, getParamFitbandToBedMinute());
        profile.fitband_target_hour = readIntFromCursor(c, getParamFitbandTargetHour());
        profile.fitband_target_minute = readIntFromCursor(c, getParamFitbandTargetMinute());
        profile.fitband_window = readIntFromCursor(c, getParamFitbandWindow());
        profile.fitband_delete_after_transfer = readStringFromCursor(c, getParamFitbandDeleteAfterTransfer());

        return profile;
    }

    /**
     * Each reader looks up the column index by name on every call and then reads that column from
     * the current row.
     */
    private static int readIntFromCursor(final Cursor c, final String v)
    {
        return c.getInt(c.getColumnIndex(v));
    }

    private static float readFloatFromCursor(final Cursor c, final String v)
    {
        return c.getFloat(c.getColumnIndex(v));
    }

    private static String readStringFromCursor(final Cursor c, final String v)
    {
        return c.getString(c.getColumnIndex(v));
    }

    private static long readLongFromCursor(final Cursor c, final String v)
    {
        return c.getLong(c.getColumnIndex(v));
    }

    // save current profile settings to the database
    public long saveToDB()
    {
        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        // The id column is left out of the values, so an insert lets SQLite assign it and an
        // update never changes it.
        ContentValues values = new ContentValues();
        values.put(getParamName(), name);
        values.put(getParamMale(), male);
        values.put(getParamWeight(), weight);
        values.put(getParamHeight(), height);
        values.put(getParamBirthday(), birthDateMillis);
        values.put(getParamStepWalk(), stepWalk);
        values.put(getParamStepRun(), stepRun);
        values.put(getParamTargetSteps(), target_steps);
        values.put(getParamTargetCalories(), target_calories);
        values.put(getParamTargetWeight(), target_weight);
        values.put(getParamTargetPulse(), target_pulse);
        values.put(getParamTargetPressureLeft(), target_pressure_left);
        values.put(getParamTargetPressureRight(), target_pressure_right);
        values.put(getParamFitbandVibration(), fitband_vibration);
        values.put(getParamFitbandMovetimeEnabled(), fitband_movetime_enabled);
        values.put(getParamFitbandMovetime(), fitband_movetime);
        values.put(getParamFitbandDisplayTimeout(), fitband_display_timeout);
        values.put(getParamFitbandSleepModeManual(), fitband_sleepmode_manual);
        values.put(getParamFitbandWakeUpHour(), fitband_wake_up_hour);
        values.put(getParamFitbandWakeUpMinute(), fitband_wake_up_minute);
        values.put(getParamFitbandToBedHour(), fitband_to_bed_hour);
        values.put(getParamFitbandToBedMinute(), fitband_to_bed_minute);
        values.put(getParamFitbandTargetHour(), fitband_target_hour);
        values.put(getParamFitbandTargetMinute(), fitband_target_minute);
        values.put(getParamFitbandWindow(), fitband_window);
        values.put(getParamFitbandDeleteAfterTransfer(), fitband_delete_after_transfer);

        long result;
        // A new profile is inserted and db.insert returns the new row id, or -1 if the insert
        // failed.
        if (id == -1)
        {
            result = db.insert(TABLE_NAME, null, values);
            if (result == -1)
                Log.e(TAG, "error inserting new profile into DB!");

            id = result;
        }
        else
        {
            // db.update returns the number of rows it changed, so result here is a row count
            // rather than an id.
            result = db.update(TABLE_NAME, values, getParamId() + "=" + id, null);
            // Logs whenever the update did not change exactly one row, for example 0 when the id
            // is no longer in the table.
            if ((result == -1) || (result != 1))
                Log.e(TAG, "error updating existing profile in DB!");
        }

        // Device rows are rewritten through the same db before it is closed, using the id that was
        // just assigned for a new profile.
        saveLatestDevices(db);
        db.close();

        // push the profile values into the fitband settings
        kkBFASettings fbs = kkBFASettings.getInstance();
        // The stored settings for this id are loaded first, so anything not set below keeps its
        // stored value when writeSettingsToDB saves the merged result.
        fbs.readSettingsFromDB(id);
        fbs.setGoalCalories(target_calories, false);

        fbs.setGoalSteps(target_steps, false);

        // The cast truncates toward zero, so a weight of 72.9 is passed on as 72.
        fbs.setUserWeightKG((int)weight);

        // The stored boolean picks one of the two sleep modes: true gives MANUAL, false gives
        // AUTO.
        if(fitband_sleepmode_manual)
            fbs.setSleepMode(kkBFAEnums.sleepMode.MANUAL, false);
        else
            fbs.setSleepMode(kkBFAEnums.sleepMode.AUTO, false);

        // Truncated like weight, so 180.6 becomes 180.
        fbs.setUserHeightCM((int) height);

        Date currentTime = new Date();
        // The age is derived from the stored birth date by Helper.calcAge each time the profile is
        // saved.
        fbs.userAge = Helper.calcAge(Profile.this.birthDateMillis);
        if(male)
            fbs.userGender = kkBFAEnums.gender.MALE;
        else
            fbs.userGender = kkBFAEnums.gender.FEMALE;

        fbs.vibrationEnabled = fitband_vibration;
        fbs.moveTimeEnabled = fitband_movetime_enabled;
        fbs.moveTime = fitband_movetime;
        fbs.displayTime = fitband_display_timeout;

        fbs.setSleepWindow(fitband_window, false);
        // Times are passed as minutes since midnight, for example 22:30 becomes 22 * 60 + 30 =
        // 1350 and a 6:45 wake-up becomes 405.
        fbs.setSleepToBed(fitband_to_bed_hour * 60 + fitband_to_bed_minute, false);
        fbs.setSleepWakeup(fitband_wake_up_hour * 60 + fitband_wake_up_minute, false);
        fbs.setSleepTarget(fitband_target_hour * 60 + fitband_target_minute, false);

        // Both stride values are truncated to whole numbers, so 72.8 becomes 72.
        fbs.walkStride = (int)stepWalk;
        fbs.runStride = (int)stepRun;

        // Written under the same id used to read the settings above; if the insert failed this is
        // -1.
        fbs.writeSettingsToDB(id);

        // The meaning depends on the path taken: the new row id (or -1) after an insert, the
        // changed row count after an update.
        return result;
    }

    // delete this profile and its latest devices from the database
    public boolean deleteFromDB()
    {
        // True only when the profile row was found and removed; an unsaved profile with id -1 is
        // refused without touching the database.
        boolean result = false;
        if (id == -1)
            Log.e(TAG, "trying to delete a profile with id = -1");
        else
        {
            SQLiteDatabase db = Database.getInstance().getReadableDatabase();
            // The profile row is deleted first; its device rows are removed only if that row
            // existed.
            int rowsAffected = db.delete(TABLE_NAME, getParamId() + "=" + id, null);
            if (rowsAffected == 0)
                Log.e(TAG, "could not delete profile with id = "+id+". Not found in DB");
            else
            {
                // deleteLatestDevices logs an error when the profile had no device rows, but the
                // result below is still true.
                deleteLatestDevices(db);
                db.close();
                result = true;
            }
        }
        return result;
    }

    // load the profiles with the given name from the DB
    private Cursor loadProfileWithNames(final String where)
    {
        //  load from SQLite
        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        // an unbound parameter is NULL, so a null name matches nothing
        String[] args = where == null ? null : new String[] { where };
        // The name is bound through the ? placeholder, so quotes or other characters in it need no
        // escaping.
        Cursor cursor = db.query(TABLE_NAME, null, getParamName() + "=?", args, null, null, null);
        db.close();
        return cursor;
    }

    /**
     * Always 10, independent of any profile; calculateSpeedBySteps divides by it.
     */
    public static float getWeeklyRunHours()
    {
        return 10f;
    }

    // load latest devices of this profile
    private void loadLatestDevices(SQLiteDatabase db)
    {
        // A new map replaces the old one, so entries from an earlier load or edit are dropped and
        // only the stored rows remain.
        latestDevices = new HashMap<>();

        // reading all entries of this profile from the latestDevices-table
        Cursor c = db.query(TABLE_NAME_LATEST_DEVICES, null, "profileId="+id, null, null, null, null);
        if (c.moveToFirst())
        {
            do
            {
                // getting and caching device type and address from selected row
                int idx = c.getColumnIndex("deviceType");
                int devTypeInt = c.getInt(idx);
                // The stored int is mapped back to its enum through fromInt; if two rows share a
                // type, the later row's address overwrites the earlier one.
                MainActivity.MENU_FRAGMENT_TYPE devType = MainActivity.MENU_FRAGMENT_TYPE.fromInt(devTypeInt);
                idx = c.getColumnIndex("deviceAddress");
                String devAddress = c.getString(idx);
                latestDevices.put(devType, devAddress);
            } while (c.moveToNext());
        }
    }

    private void deleteLatestDevices(SQLiteDatabase db)
    {
        // removing any existing entries of this profile from the database
        int deleteRowCount = db.delete(TABLE_NAME_LATEST_DEVICES, "profileId="+id, null);
        if (deleteRowCount == 0)
            Log.e(TAG, "deleteLatestDevices(): could not delete any devices for profile "+id);
    }

    // save all devices that this profile interacted with to the LATEST_DEVICES-table
    private void saveLatestDevices(SQLiteDatabase db)
    {
        // Clearing first makes the table mirror the current map instead of adding rows beside the
        // old ones; this delete runs before the transaction below starts.
        deleteLatestDevices(db);

        // write new entries one by one
        MainActivity.MENU_FRAGMENT_TYPE keys[] = latestDevices.keySet().toArray(new MainActivity.MENU_FRAGMENT_TYPE[latestDevices.size()]);
        try
        {
            // setTransactionSuccessful is reached only if no exception is thrown, so
            // endTransaction commits every insert or rolls all of them back; db.insert reports a
            // failed row by returning -1 rather than throwing, which does not roll back.
            db.beginTransaction();
            for (int i = 0; i < keys.length; i++)
            {
                MainActivity.MENU_FRAGMENT_TYPE deviceType = keys[i];
                String deviceAddress = latestDevices.get(deviceType);

                ContentValues values = new ContentValues();
                values.put("profileId", id);
                values.put("deviceType", deviceType.getValue());
                values.put("deviceAddress", deviceAddress);

                db.insert(TABLE_NAME_LATEST_DEVICES, null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e)
        {
            Log.e(TAG, "saveLatestDevices(): Error batch-inserting values into DB: " + e);
        } finally
        {
            // Running endTransaction in finally closes the transaction on every path, before
            // saveToDB goes on to close db.
            db.endTransaction();
        }
    }

    public int getStepsTarget()
    {
        // Returns a fixed 100 and does not read target_steps.
        return 100;
    }

    public static float calculateDistanceBySteps(int steps, float step_width)
    {
        // Multiplies steps by step width and divides by 100000, for example 10000 steps with a
        // width of 75 give 750000 / 100000 = 7.5.
        return (float)steps * step_width / 100000.0f;
    }

    public static float calculateSpeedBySteps(int steps, float step_width)
    {
        // Divides that distance by the fixed 10 from getWeeklyRunHours, so 10000 steps at width 75
        // give 7.5 / 10 = 0.75.
        return calculateDistanceBySteps(steps, step_width) / getWeeklyRunHours();
    }

    /**
     * Mutates and returns the profile passed in, overwriting only fields whose key is present, so
     * absent keys keep their current values; id and latestDevices are never touched. A key present
     * with another type reads back as that getter's default, such as 0, false or null.
     */
    public static Profile setProfileDataFromBundle(Profile profile, Bundle data)
    {
        if(data.containsKey(getParamName()))
            profile.name = data.getString(getParamName());

        if(data.containsKey(getParamMale()))
            profile.male = data.getBoolean(getParamMale());

        if(data.containsKey(getParamHeight()))
            profile.height = data.getFloat(getParamHeight());

        if(data.containsKey(getParamWeight()))
            profile.weight = data.getFloat(getParamWeight());

        if(data.containsKey(getParamBirthday()))
            profile.birthDateMillis = data.getLong(getParamBirthday());

        if(data.containsKey(getParamStepWalk()))
            profile.stepWalk = data.getFloat(getParamStepWalk());

        if(data.containsKey(getParamStepRun()))
            profile.stepRun = data.getFloat(getParamStepRun());

        if(data.containsKey(getParamTargetSteps()))
            profile.target_steps = data.getInt(getParamTargetSteps());

        if(data.containsKey(getParamTargetCalories()))
            profile.target_calories = data.getInt(getParamTargetCalories());

        if(data.containsKey(getParamTargetWeight()))
            profile.target_weight = data.getFloat(getParamTargetWeight());

        if(data.containsKey(getParamTargetPulse()))
            profile.target_pulse = data.getInt(getParamTargetPulse());

        if(data.containsKey(getParamTargetPressureLeft()))
            profile.target_pressure_left = data.getInt(getParamTargetPressureLeft());

        if(data.containsKey(getParamTargetPressureRight()))
            profile.target_pressure_right = data.getInt(getParamTargetPressureRight());

        if(data.containsKey(getParamFitbandVibration()))
            profile.fitband_vibration = data.getBoolean(getParamFitbandVibration());

        if(data.containsKey(getParamFitbandMovetimeEnabled()))
            profile.fitband_movetime_enabled = data.getBoolean(getParamFitbandMovetimeEnabled());

        if(data.containsKey(getParamFitbandMovetime()))
            profile.fitband_movetime = data.getInt(getParamFitbandMovetime());

        if(data.containsKey(getParamFitbandDisplayTimeout()))
            profile.fitband_display_timeout = data.getInt(getParamFitbandDisplayTimeout());

        if(data.containsKey(getParamFitbandSleepModeManual()))
            profile.fitband_sleepmode_manual = data.getBoolean(getParamFitbandSleepModeManual());

        if(data.containsKey(getParamFitbandWakeUpHour()))
            profile.fitband_wake_up_hour = data.getInt(getParamFitbandWakeUpHour());

        if(data.containsKey(getParamFitbandWakeUpMinute()))
            profile.fitband_wake_up_minute = data.getInt(getParamFitbandWakeUpMinute());

        if(data.containsKey(getParamFitbandToBedHour()))
            profile.fitband_to_bed_hour = data.getInt(getParamFitbandToBedHour());

        if(data.containsKey(getParamFitbandToBedMinute()))
            profile.fitband_to_bed_minute = data.getInt(getParamFitbandToBedMinute());

        if(data.containsKey(getParamFitbandTargetHour()))
            profile.fitband_target_hour = data.getInt(getParamFitbandTargetHour());

        if(data.containsKey(getParamFitbandTargetMinute()))
            profile.fitband_target_minute = data.getInt(getParamFitbandTargetMinute());

        if(data.containsKey(getParamFitbandWindow()))
            profile.fitband_window = data.getInt(getParamFitbandWindow());

        if(data.containsKey(getParamFitbandDeleteAfterTransfer()))
            profile.fitband_delete_after_transfer = data.getString(getParamFitbandDeleteAfterTransfer());

        return profile;
    }
}
