/*
 * Owns the app's single SQLite database file and defines its whole schema: profiles and their
 * recent devices, app settings, pulse, oxygen, footpod, blood-pressure and weight records, log
 * entries, reminders, the fitband exercise, sleep, daily and settings tables, and LifeSense
 * pairings. Android's SQLiteOpenHelper calls onCreate when the file does not exist yet and
 * onUpgrade when the stored version is below DATABASE_VERSION. onUpgrade drops the tables and
 * rebuilds them through onCreate rather than migrating rows. Table names come from the record
 * classes and fitband column names from library enums, so those constants and this schema must
 * change together.
 */
package com.garberen.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garberen.ARApplication;

import de.zalterix.arival.kkBFADailyDataHelper;
import de.zalterix.arival.kkBFAExerciseDataHelper;
import de.zalterix.arival.kkBFASettings;
import de.zalterix.arival.kkBFASleepDataHelper;

public class Database extends SQLiteOpenHelper {

    /**
     * Created lazily under the class lock in getInstance, so every caller shares one helper and
     * the database it caches.
     */
    private static Database instance;
    private static final String TAG = Database.class.getSimpleName();
    /**
     * Changing this name makes the app start with an empty database, because the old file is no
     * longer opened.
     */
    public static final String DATABASE_NAME = "a-rival2.db";
    /**
     * Raising this number runs onUpgrade on existing installs, which deletes every profile and
     * measurement row. Lowering it makes SQLiteOpenHelper fail with its default downgrade error.
     */
    public static final int DATABASE_VERSION = 21;

    public static synchronized Database getInstance() {
        if (instance == null) {
            instance = new Database();
        }
        return instance;
    }

    /**
     * Takes the application context from ARApplication, so that context must exist before the
     * first getInstance call. The file itself is opened only when a readable or writable database
     * is first requested.
     */
    private Database() {
        super(ARApplication.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String query;
        if(true) {
            // Every column is NOT NULL with a default, so an insert may leave out any column. A
            // column declared STRING gets SQLite's numeric affinity, so text that looks like a
            // number is stored as a number.
            query = "CREATE TABLE IF NOT EXISTS " + Profile.TABLE_NAME + " ("
                    + "'id' INTEGER PRIMARY KEY AUTOINCREMENT, 'name' STRING NOT NULL DEFAULT '', "
                    + "'male' INTEGER NOT NULL DEFAULT 0, "
                    + "'height' FLOAT NOT NULL DEFAULT 0, 'weight' FLOAT NOT NULL DEFAULT 0, "
                    + "'stepWalk' FLOAT NOT NULL DEFAULT 0, 'stepRun' FLOAT NOT NULL DEFAULT 0, "
                    + "'target_steps' INTEGER NOT NULL DEFAULT 0, 'target_calories' INTEGER NOT NULL DEFAULT 0, "
                    + "'target_weight' FLOAT NOT NULL DEFAULT 0, 'target_pulse' INTEGER NOT NULL DEFAULT 0, "
                    + "'target_pressure_right' INTEGER NOT NULL DEFAULT 0, 'target_pressure_left' INTEGER NOT NULL DEFAULT 0, "
                    + "'fitband_vibration' INTEGER NOT NULL DEFAULT 0, "
                    + "'fitband_movetime_enabled' INTEGER NOT NULL DEFAULT 0, 'fitband_movetime' INTEGER NOT NULL DEFAULT 0, "
                    + "'fitband_display_timeout' INTEGER NOT NULL DEFAULT 0, 'fitband_sleepmode_manual' INTEGER NOT NULL DEFAULT 0, "
                    + "'fitband_wake_up_hour' INTEGER NOT NULL DEFAULT 0, 'fitband_wake_up_minute' INTEGER NOT NULL DEFAULT 0, "
                    + "'fitband_to_bed_hour' INTEGER NOT NULL DEFAULT 0, 'fitband_to_bed_minute' INTEGER NOT NULL DEFAULT 0, "
                    + "'fitband_target_hour' INTEGER NOT NULL DEFAULT 0, 'fitband_target_minute' INTEGER NOT NULL DEFAULT 0, "
                    + "'fitband_window' INTEGER NOT NULL DEFAULT 0, 'fitband_delete_after_transfer' STRING NOT NULL DEFAULT '', "
                    + "'birthDateMillis' INTEGER NOT NULL DEFAULT 0)";
            db.execSQL(query);


            // Links a profile to the devices it used, by type and address. profileId is declared
            // STRING with a default of -1, and under numeric affinity a value such as 5 is kept as
            // the integer 5.
            query = "CREATE TABLE IF NOT EXISTS " + Profile.TABLE_NAME_LATEST_DEVICES + " ("
                    + "'id' INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "'profileId' STRING NOT NULL DEFAULT -1, 'deviceType' STRING NOT NULL DEFAULT '', 'deviceAddress' STRING NOT NULL DEFAULT '')";
            db.execSQL(query);


            // One column per Settings.SettingType constant, named by the constant's name().
            // Renaming a constant renames the column, and existing installs see the new name only
            // after a version bump rebuilds the table.
            query = "CREATE TABLE IF NOT EXISTS " + Settings.TABLE_NAME + " ("
                    + "'id' INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + Settings.SettingType.lastActiveProfileID.name() + " INTEGER NOT NULL DEFAULT -1,"
                    + Settings.SettingType.unitsMetric.name() + " INTEGER NOT NULL DEFAULT 0,"
                    + Settings.SettingType.dateFormatDDMM.name() + " INTEGER NOT NULL DEFAULT 0,"
                    + Settings.SettingType.timeFormat24h.name() + " INTEGER NOT NULL DEFAULT 0)";
            db.execSQL(query);


            // Pulse session summary with start and end times and average, min and max. The
            // defaults are -1, the same unset marker that BasicRecord uses.
            query = "CREATE TABLE IF NOT EXISTS " + PulseRecord.TABLE_NAME + " ("
                    + "'id' INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "'profileId' INTEGER NOT NULL DEFAULT -1, "
                    + "'beginMillis' INTEGER NOT NULL DEFAULT -1, 'endMillis' INTEGER NOT NULL DEFAULT -1, "
                    + "'average' INTEGER NOT NULL DEFAULT -1, 'min' INTEGER NOT NULL DEFAULT -1, 'max' INTEGER NOT NULL DEFAULT -1)";
            db.execSQL(query);


            // No foreign key is declared, so SQLite neither links these sample rows to another
            // table nor removes them when other rows are deleted.
            query = "CREATE TABLE IF NOT EXISTS " + PulseRecordValue.TABLE_NAME + " ("
                    + "'id' INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "'recordId' INTEGER NOT NULL DEFAULT -1, 'timeMillis' INTEGER NOT NULL DEFAULT -1, 'value' INTEGER NOT NULL DEFAULT -1)";
            db.execSQL(query);


            // value and heartbeat are REAL here, unlike the INTEGER columns of the pulse tables.
            query = "CREATE TABLE IF NOT EXISTS " + OxygenRecord.TABLE_NAME + " ("
                    + "'id' INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "'profileId' INTEGER NOT NULL DEFAULT -1, "
                    + "'timeMillis' INTEGER NOT NULL DEFAULT -1, 'value' REAL NOT NULL DEFAULT -1, 'heartbeat' REAL NOT NULL DEFAULT -1)";
            db.execSQL(query);


            query = "CREATE TABLE IF NOT EXISTS " + FootpodRecord.TABLE_NAME + " ("
                    + "'id' INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "'profileId' INTEGER NOT NULL DEFAULT -1, "
                    + "'timeMillis' INTEGER NOT NULL DEFAULT -1, 'steps' INTEGER NOT NULL DEFAULT -1, 'jump' INTEGER NOT NULL DEFAULT -1)";
            db.execSQL(query);


            // systolic, diastolic and heartrate are REAL, so fractional readings keep their
            // decimals.
            query = "CREATE TABLE IF NOT EXISTS " + PressureRecord.TABLE_NAME + " ("
                    + "'id' INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "'profileId' INTEGER NOT NULL DEFAULT -1, "
                    + "'timeMillis' INTEGER NOT NULL DEFAULT -1, 'systolic' REAL NOT NULL DEFAULT -1, 'diastolic' REAL NOT NULL DEFAULT -1, "
                    + "'heartrate' REAL NOT NULL DEFAULT -1)";
            db.execSQL(query);


            // The body-composition columns default to -1, so a row inserted with only a weight
            // keeps -1 in fat, water, muscle and bones.
            query = "CREATE TABLE IF NOT EXISTS " + WeightRecord.TABLE_NAME + " ("
                    + "'id' INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "'profileId' INTEGER NOT NULL DEFAULT -1, "
                    + "'timeMillis' INTEGER NOT NULL DEFAULT -1, 'weightkg' REAL NOT NULL DEFAULT -1, "
                    + "'fat' REAL NOT NULL DEFAULT -1, 'water' REAL NOT NULL DEFAULT -1, "
                    + "'muscle' REAL NOT NULL DEFAULT -1, 'bones' REAL NOT NULL DEFAULT -1)";
            db.execSQL(query);

            query = "CREATE TABLE IF NOT EXISTS " + LogEntry.TABLE_NAME + " ("
                    + "'id' INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "'profileId' INTEGER NOT NULL DEFAULT -1, "
                    + "'timeMillis' INTEGER NOT NULL DEFAULT -1, 'type' INTEGER NOT NULL DEFAULT -1, "
                    + "'name' STRING NOT NULL DEFAULT '', "
                    + "'comment' STRING NOT NULL DEFAULT '', "
                    + "'value' INTEGER NOT NULL DEFAULT -1)";
            db.execSQL(query);

            // SQLite has no boolean type, so repeatDaily is an INTEGER that starts at 0.
            query = "CREATE TABLE IF NOT EXISTS " + Reminder.TABLE_NAME + " ("
                    + "'id' INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "'profileId' INTEGER NOT NULL DEFAULT -1, "
                    + "'timeMillis' INTEGER NOT NULL DEFAULT -1, "
                    + "'repeatDaily' INTEGER NOT NULL DEFAULT 0, "
                    + "'name' STRING NOT NULL DEFAULT '', "
                    + "'comment' STRING NOT NULL DEFAULT '')";
            db.execSQL(query);
        }

        if (true) {

            // The fitband tables use id INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may
            // reuse the id of a deleted last row. Columns after the fixed ones take their names
            // from the library's DB_FIELDS enums.
            query = "CREATE TABLE IF NOT EXISTS exercise (";
            query+="id INTEGER PRIMARY KEY,";
            query+="date_recorded INTEGER,";
            query+="date_recorded_end INTEGER,";
            query+="userId INTEGER,";
            query+="sent_to_cloud INTEGER,";
            query+= kkBFAExerciseDataHelper.DB_FIELDS.calories.name() +" INTEGER,";
            query+= kkBFAExerciseDataHelper.DB_FIELDS.steps.name() +" INTEGER,";
            query+= kkBFAExerciseDataHelper.DB_FIELDS.duration.name() +" INTEGER,";
            query+= kkBFAExerciseDataHelper.DB_FIELDS.distance.name() +" REAL,";
            query+= kkBFAExerciseDataHelper.DB_FIELDS.avg_speed_array.name() +" STRING,";
            query+= kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name() +" REAL)";
            db.execSQL(query);

            query = "CREATE TABLE IF NOT EXISTS sleep (";
            query+="id INTEGER PRIMARY KEY,";
            query+="date_recorded INTEGER,";
            query+="date_recorded_end INTEGER,";
            query+="userId INTEGER,";
            query+="sent_to_cloud INTEGER,";
            query+= kkBFASleepDataHelper.DB_FIELDS.duration.name() +" INTEGER,";
            query+= kkBFASleepDataHelper.DB_FIELDS.deepsleep.name() +" INTEGER,";
            query+= kkBFASleepDataHelper.DB_FIELDS.lightsleep.name() +" INTEGER,";
            query+= kkBFASleepDataHelper.DB_FIELDS.sleeptarget.name() +" INTEGER,";
            query+= kkBFASleepDataHelper.DB_FIELDS.sleepdata_array.name() +" STRING,";
            query+= kkBFASleepDataHelper.DB_FIELDS.wakeup.name() +" INTEGER)";
            db.execSQL(query);

            // Unlike exercise and sleep, daily has only date_recorded. FitbandDataHelper
            // multiplies that value by 1000 to compare it with milliseconds, so it holds seconds.
            // FitbandDataHelper also reads date_recorded and calories back by these exact names.
            query = "CREATE TABLE IF NOT EXISTS daily (";
            query+="id INTEGER PRIMARY KEY,";
            query+="date_recorded INTEGER,";
            query+="userId INTEGER,";
            query+="sent_to_cloud INTEGER,";
            query+= kkBFADailyDataHelper.DB_FIELDS.steps.name() +" INTEGER,";
            query+= kkBFADailyDataHelper.DB_FIELDS.calories.name() +" INTEGER,";
            query+= kkBFADailyDataHelper.DB_FIELDS.distance.name() +" INTEGER,";
            query+= kkBFADailyDataHelper.DB_FIELDS.active_time.name() +" INTEGER,";
            query+= kkBFADailyDataHelper.DB_FIELDS.inactive_time.name() +" INTEGER,";
            query+= kkBFADailyDataHelper.DB_FIELDS.step_array.name() +" STRING,";
            query+= kkBFADailyDataHelper.DB_FIELDS.calories_array.name() +" STRING,";
            query+= kkBFADailyDataHelper.DB_FIELDS.distance_array.name() +" STRING)";
            db.execSQL(query);

            // Keyed by userId, so the table holds at most one settings row per user.
            // last_peripheral_id is declared STRING and so gets numeric affinity like the other
            // STRING columns.
            query = "CREATE TABLE IF NOT EXISTS " + kkBFASettings.DB_TABLE_NAME + " (";
            query+="userId INTEGER PRIMARY KEY,";
            query+= kkBFASettings.Settings.time_format.name() +" INTEGER,";
            query+= kkBFASettings.Settings.date_format.name() +" INTEGER,";
            query+= kkBFASettings.Settings.unit_system.name() +" INTEGER,";
            query+= kkBFASettings.Settings.gender.name() +" INTEGER,";
            query+= kkBFASettings.Settings.age.name() +" INTEGER,";
            query+= kkBFASettings.Settings.height.name() +" INTEGER,";
            query+= kkBFASettings.Settings.weight.name() +" INTEGER,";
            query+= kkBFASettings.Settings.movetime_enabled.name() +" INTEGER,";
            query+= kkBFASettings.Settings.sleep_mode.name() +" INTEGER,";
            query+= kkBFASettings.Settings.alarm.name() +" INTEGER,";
            query+= kkBFASettings.Settings.vibration.name() +" INTEGER,";
            query+= kkBFASettings.Settings.sleep_to_bed.name() +" INTEGER,";
            query+= kkBFASettings.Settings.sleep_wakeup.name() +" INTEGER,";
            query+= kkBFASettings.Settings.sleep_window.name() +" INTEGER,";
            query+= kkBFASettings.Settings.sleep_target.name() +" INTEGER,";
            query+= kkBFASettings.Settings.goal_step.name() +" INTEGER,";
            query+= kkBFASettings.Settings.goal_calories.name() +" INTEGER,";
            query+= kkBFASettings.Settings.movetime.name() +" INTEGER,";
            query+= kkBFASettings.Settings.delete_after_transfer.name() +" INTEGER,";
            query+= kkBFASettings.Settings.walkstride.name() +" INTEGER,";
            query+= kkBFASettings.Settings.runstride.name() +" INTEGER,";
            query+= kkBFASettings.Settings.display_time.name() +" INTEGER,";
            query+= kkBFASettings.Settings.last_peripheral_id.name() +" STRING)";
            db.execSQL(query);
        }
        //LifeSense device pairing
        query = "CREATE TABLE IF NOT EXISTS "+ LSPairing.TABLE_NAME+"(" +
                "'_id' integer primary key autoincrement, " +
                "'device_name' text, " +
                "'device_address' text, " +
                "'device_type' text, " +
                "'device_id' text, " +
                "'device_sn' text, " +
                "'device_pairflags' text, " +
                "'device_modelnumber' text, " +
                "'device_password' text , " +
                "'device_brocastID' text, " +
                "'software_version' text, " +
                "'hardware_version' text, " +
                "'firmware_version' text, " +
                "'manufacture_name' text, " +
                "'device_systemID' text)";
        // This table sits outside the two blocks above and is not dropped in onUpgrade, so saved
        // LifeSense pairings survive a version bump. Its columns are declared text and keep their
        // values as text.
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The version numbers are only logged: every upgrade path drops the same tables whatever
        // the old version was.
        Log.i(TAG, "onUpgrade: " + oldVersion + " to " + newVersion);

        String query;
        // Drops every table that onCreate builds except the LifeSense pairing table. A table newly
        // added to onCreate must also be dropped here, or its old layout stays after upgrades.
        query = "DROP TABLE IF EXISTS " + Profile.TABLE_NAME;
        db.execSQL(query);
        query = "DROP TABLE IF EXISTS " + Profile.TABLE_NAME_LATEST_DEVICES;
        db.execSQL(query);
        query = "DROP TABLE IF EXISTS " + Settings.TABLE_NAME;
        db.execSQL(query);
        query = "DROP TABLE IF EXISTS " + PulseRecord.TABLE_NAME;
        db.execSQL(query);
        query = "DROP TABLE IF EXISTS " + PulseRecordValue.TABLE_NAME;
        db.execSQL(query);
        query = "DROP TABLE IF EXISTS " + OxygenRecord.TABLE_NAME;
        db.execSQL(query);
        query = "DROP TABLE IF EXISTS " + FootpodRecord.TABLE_NAME;
        db.execSQL(query);
        query = "DROP TABLE IF EXISTS " + PressureRecord.TABLE_NAME;
        db.execSQL(query);
        query = "DROP TABLE IF EXISTS " + WeightRecord.TABLE_NAME;
        db.execSQL(query);
        query = "DROP TABLE IF EXISTS " + LogEntry.TABLE_NAME;
        db.execSQL(query);
        query = "DROP TABLE IF EXISTS " + Reminder.TABLE_NAME;
        db.execSQL(query);

        query = "DROP TABLE IF EXISTS exercise";
        db.execSQL(query);
        query = "DROP TABLE IF EXISTS sleep";
        db.execSQL(query);
        query = "DROP TABLE IF EXISTS daily";
        db.execSQL(query);
        query = "DROP TABLE IF EXISTS " + kkBFASettings.DB_TABLE_NAME;
        db.execSQL(query);

        // The rebuild is required, because onCreate runs on its own only for a new file; without
        // this call the dropped tables would stay missing.
        onCreate(db);
    }

}
