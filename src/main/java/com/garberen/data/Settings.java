package com.garberen.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * This is the Settings data-access-object. It is able to load all
 * persisted settings or to save the current settings to the database.
 */
public class Settings {

	private static final String TAG = Settings.class.getSimpleName();
	public static String TABLE_NAME = "Settings";

	/**
	 * Lazily created singleton; getInstance() is synchronized so concurrent first calls share one
	 * object.
	 */
	private static Settings mInstance;

	/**
	 * Fixed key, so writeSettingsToDB() always replaces the same single row.
	 */
	private long id = 0; // key of the single settings row

	public long lastActiveProfileID = -1;
	public boolean unitsMetric = true;
	public boolean dateFormatDDMM = true;
	public boolean timeFormat24h = true;

	/**
	 * Never read from or written to the database; it lives only in memory.
	 */
	public int current_home_screen_page = 0;

	private Settings() {
	}

	/**
	 * The constant names are used as column names, so renaming a constant changes which column is
	 * read and written.
	 */
	public enum SettingType {
		lastActiveProfileID, unitsMetric, dateFormatDDMM, timeFormat24h
	}

	public static synchronized Settings getInstance() {
		if (mInstance == null) {
			mInstance = new Settings();
		}
		return mInstance;
	}
	/**
	 * This method loads all settings from the database and provides access
	 * through {@link Settings#getInstance()}.
	 */
	public void readSettingsFromDB() {

		SQLiteDatabase db = Database.getInstance().getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		// Only the first row is read. With no row, all fields keep their defaults. A boolean is
		// true only when the stored value is exactly 1.
		if (cursor.moveToFirst()) {
			this.id = cursor.getLong(cursor.getColumnIndex("id"));
			this.lastActiveProfileID = cursor.getLong(cursor.getColumnIndex(SettingType.lastActiveProfileID.name()));
			this.unitsMetric = cursor.getInt(cursor.getColumnIndex(SettingType.unitsMetric.name())) == 1;
			this.dateFormatDDMM = cursor.getInt(cursor.getColumnIndex(SettingType.dateFormatDDMM.name())) == 1;
			this.timeFormat24h = cursor.getInt(cursor.getColumnIndex(SettingType.timeFormat24h.name())) == 1;
		}

		db.close();
	}

	/**
	 * This method writes all settings into the database.
	 * 
	 * @return the row id of the settings row, or -1 on error
	 */
	public long writeSettingsToDB() {
		// open database for writing
		SQLiteDatabase db = Database.getInstance().getWritableDatabase();

		// make new values set, convert data types
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put(SettingType.lastActiveProfileID.name(), lastActiveProfileID);
		values.put(SettingType.unitsMetric.name(), unitsMetric ? 1 : 0);
		values.put(SettingType.dateFormatDDMM.name(), dateFormatDDMM ? 1 : 0);
		values.put(SettingType.timeFormat24h.name(), timeFormat24h ? 1 : 0);

		// replace() inserts the row, or replaces an existing row with the same id. It returns the
		// row id, or -1 on error.
		long result = db.replace(TABLE_NAME, null, values);

		db.close();

		return result;
	}

}
