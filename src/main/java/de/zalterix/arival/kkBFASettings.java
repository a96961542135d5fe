/*
 * Holds one user's settings as a mutable object: display formats, unit system, body measurements,
 * sleep schedule, daily goals, stride lengths and the last peripheral ID. getInstance lazily
 * creates a shared instance. Height and weight are always kept in centimetres and kilograms, and
 * only the unit-aware accessors convert them through kkBFATools when unitSystem is IMPERIAL.
 * Setters that take a boolean can broadcast a settingsType to one static listener list.
 * writeSettingsToDB and readSettingsFromDB map the fields to the bfa_settings row for a userId,
 * encoding enums as integer codes, so the two methods must keep the same codes.
 */
package de.zalterix.arival;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garberen.ARApplication;
import com.garberen.data.Database;

import java.util.ArrayList;
import java.util.List;

public class kkBFASettings {

	public static final int userAge_min = 5;
	public static final int userAge_max = 99;
	/**
	 * Height bounds are in centimetres and weight bounds in kilograms. The getUserHeightMin/Max
	 * and getUserWeightMin/Max getters convert them for imperial units and truncate with an int
	 * cast, so a conversion giving 35.8 yields 35.
	 */
	private static final int userHeightMin = 91;
	private static final int userHeightMax = 241;
	private static final int userWeightMin = 20;
	private static final int userWeightMax = 255;
	/**
	 * Both database methods read and write this table, selecting the row by its userId column.
	 */
	public static String DB_TABLE_NAME = "bfa_settings";
	
	
	private static kkBFASettings sInstance = null;
	
	/**
	 * The first call runs the constructor while sInstance is still null, so the copy step is
	 * skipped and the instance starts with the field defaults below.
	 */
	public static synchronized kkBFASettings getInstance()
	{
		if (sInstance == null) sInstance = new kkBFASettings();
		return sInstance;
	}
	
	public kkBFAEnums.timeFormat timeFormat = kkBFAEnums.timeFormat.H24 ;
	public kkBFAEnums.unitSystem unitSystem = kkBFAEnums.unitSystem.METRIC;
	public kkBFAEnums.gender userGender = kkBFAEnums.gender.MALE;
	private kkBFAEnums.sleepMode sleepMode = kkBFAEnums.sleepMode.AUTO;
	public kkBFAEnums.dateFormat dateFormat = kkBFAEnums.dateFormat.MMDD;
	public kkBFAEnums.userDialogChoice userDialogChoice = kkBFAEnums.userDialogChoice.ask;
	public boolean alarmEnabled = false;
	public boolean vibrationEnabled = false;
	public int userAge = 18;
	/**
	 * Kept in centimetres whatever unitSystem says; only getUserHeight and setUserHeight convert
	 * to and from inches.
	 */
	private double userHeight = 180;
	private int sleepToBed = 0;
	private int sleepWakeup = 0;
	private int sleepWindow = 0;
	private double userWeight = 70; // userWeight in kg stored as double!
	private int sleepTarget = 8;
	private int goalStep = 10000;
	private int goalCalorie = 2000;
	public int moveTime = 0;
	public boolean moveTimeEnabled = false;
	public int walkStride = 92;
	public int runStride = 102;
	public String lastPeripheralID = "";
	public int displayTime = 10;
	
	/**
	 * Each constant's name() is used as a column name in the settings table, so renaming a
	 * constant changes the column that is written and read.
	 */
	public enum Settings {
		time_format,
		date_format,
		unit_system,
		gender,
		age,
		height,
		weight,
		movetime_enabled,
		sleep_mode,
		alarm,
		vibration,
		sleep_to_bed,
		sleep_wakeup,
		sleep_window,
		sleep_target,
		goal_step,
		goal_calories, 
		movetime,
		delete_after_transfer,
		walkstride,
		runstride,
		last_peripheral_id,
		display_time
	}
	
	// copies the values of the shared instance, if one exists
	public kkBFASettings() {
		
		// Every field is copied, and each is a primitive, an enum or a String, so the new object
		// can be edited without touching the shared instance.
		if (sInstance != null) {
			timeFormat = sInstance.timeFormat;
			unitSystem = sInstance.unitSystem;
			userGender = sInstance.userGender;
			sleepMode = sInstance.sleepMode;
			dateFormat = sInstance.dateFormat;
			
			alarmEnabled = sInstance.alarmEnabled;
			vibrationEnabled = sInstance.vibrationEnabled;
			
			userAge = sInstance.userAge;
			userHeight = sInstance.userHeight;
			sleepToBed = sInstance.sleepToBed;
			sleepWakeup = sInstance.sleepWakeup;
			sleepWindow = sInstance.sleepWindow;
			userWeight = sInstance.userWeight;
			sleepTarget = sInstance.sleepTarget;
			goalStep = sInstance.goalStep;
			goalCalorie = sInstance.goalCalorie;
			moveTime = sInstance.moveTime;
			moveTimeEnabled = sInstance.moveTimeEnabled;
			userDialogChoice = sInstance.userDialogChoice;
			walkStride = sInstance.walkStride;
			runStride = sInstance.runStride;
			lastPeripheralID = sInstance.lastPeripheralID;
			
			displayTime = sInstance.displayTime;
		}
	}
	 
	/**
	 * userDialogChoice, walkStride, runStride and lastPeripheralID are not compared, so objects
	 * that differ only in those fields count as equal. Height and weight are compared as doubles
	 * with ==. A null argument throws NullPointerException.
	 */
	public boolean isEqualTo(kkBFASettings settings) {
		return (
		timeFormat == settings.timeFormat &&
		unitSystem == settings.unitSystem &&
		userGender == settings.userGender &&
		sleepMode == settings.sleepMode &&
		dateFormat == settings.dateFormat &&
		
		alarmEnabled == settings.alarmEnabled &&
		vibrationEnabled == settings.vibrationEnabled &&
		
		userAge == settings.userAge &&
		userHeight == settings.userHeight &&
		sleepToBed == settings.sleepToBed &&
		sleepWakeup == settings.sleepWakeup &&
		sleepWindow == settings.sleepWindow &&
		userWeight == settings.userWeight &&
		sleepTarget == settings.sleepTarget &&
		goalStep == settings.goalStep &&
		goalCalorie == settings.goalCalorie &&
		moveTime == settings.moveTime &&
		moveTimeEnabled == settings.moveTimeEnabled &&
		
		displayTime == settings.displayTime
		);
	}
	
	/**
	 * For IMPERIAL the bound is converted to inches or pounds and then truncated by the int cast,
	 * not rounded. For METRIC the raw centimetre or kilogram constant is returned.
	 */
	public int getUserHeightMin() { if (unitSystem == kkBFAEnums.unitSystem.IMPERIAL) return (int)kkBFATools.convertCMToInch(userHeightMin); else return userHeightMin;}
	public int getUserHeightMax() { if (unitSystem == kkBFAEnums.unitSystem.IMPERIAL) return (int)kkBFATools.convertCMToInch(userHeightMax); else return userHeightMax;}
	public int getUserWeightMin() { if (unitSystem == kkBFAEnums.unitSystem.IMPERIAL) return (int)kkBFATools.convertKGToPounds(userWeightMin); else return userWeightMin;}
	public int getUserWeightMax() { if (unitSystem == kkBFAEnums.unitSystem.IMPERIAL) return (int)kkBFATools.convertKGToPounds(userWeightMax); else return userWeightMax;}
	
	public interface OnSettingsChangedListener {
		void onSettingsChanged(settingsType settingType);
	}
	
	/**
	 * The list is static, so listeners registered here hear changes made through any instance, not
	 * only the shared one.
	 */
	private static List<OnSettingsChangedListener> sSettingsChangedListeners = new ArrayList<OnSettingsChangedListener>();
	
	public static void addOnSettingsChangedListener(OnSettingsChangedListener listener) {
		// indexOf compares with equals, so registering the same listener again adds nothing and it
		// is called only once per change.
		if (sSettingsChangedListeners.indexOf(listener) == -1) sSettingsChangedListeners.add(listener);
	}
	public static void removeOnSettingsChangedListener(OnSettingsChangedListener listener) {
		sSettingsChangedListeners.remove(listener);
	}
	
	/**
	 * Listeners are called in the order they were registered. A listener must not add or remove
	 * listeners inside its callback, because changing the ArrayList during the for-each loop
	 * throws ConcurrentModificationException.
	 */
	public static void onSettingsChanged(settingsType type) {
		for (OnSettingsChangedListener listener : sSettingsChangedListeners) {
			listener.onSettingsChanged(type);
		}
	}
	
	public static enum settingsType {
		GOAL_STEP,
		GOAL_CALORIE,
		UNIT_SYSTEM,
		SLEEP_MODE,
		SLEEP_TOBED,
		SLEEP_WINDOW,
		SLEEP_TARGET,
		SLEEP_WAKEUP,
		USER_GENDER,
		USER_AGE,
		USER_HEIGHT,
		USER_WEIGHT,
		BLE_STATE,
		MOVETIME_STATE,
		THEME,
		TIME_FORMAT,
		DATE_FORMAT,
		DISPLAY_TIME,
		MOVETIME
	}
	
	public kkBFAEnums.sleepMode getSleepMode()
	{
		return sleepMode;
	}
	
	/**
	 * Passing false lets a caller change several values quietly, for example while loading, and
	 * send notifications later or not at all.
	 */
	public void setSleepMode(kkBFAEnums.sleepMode value, boolean callOnChanged) {
		sleepMode = value;
		if (callOnChanged) onSettingsChanged(settingsType.SLEEP_MODE);
	}
	
	/**
	 * The value is rounded to the nearest whole unit. For example, a stored 180 cm gives 180 in
	 * METRIC, and in IMPERIAL the inch conversion of 180 is rounded.
	 */
	public long getUserHeight()
	{
		if (unitSystem == kkBFAEnums.unitSystem.IMPERIAL) return Math.round(kkBFATools.convertCMToInch(userHeight)); else return Math.round(userHeight);
	}

	public long getUserHeightCM()
	{
		return Math.round(userHeight);
	}

	/**
	 * value is read in the unit system that is set at the time of the call, so set unitSystem
	 * first when changing both. Height and weight setters never notify listeners.
	 */
	public void setUserHeight(long value)
	{
		if (unitSystem == kkBFAEnums.unitSystem.IMPERIAL) userHeight = kkBFATools.convertInchToCM(value);
		else userHeight = value;
	}

	public void setUserHeightCM(long value)
	{
		userHeight = value;
	}

	/**
	 * The conversion is left to kkBFATools.getUnitSystemLengthCM, which receives the stored
	 * centimetres; this object's unitSystem field is not consulted here, unlike in getUserHeight.
	 */
	public String getHeightAsString(boolean withLengthString)
	{
		String ret = String.valueOf(Math.round(kkBFATools.getUnitSystemLengthCM(userHeight)));
		if (withLengthString) ret += " " + kkBFATools.getLengthStringCM();
		return ret;
	}
	
	public long getUserWeight()
	{
		if (unitSystem == kkBFAEnums.unitSystem.IMPERIAL) return Math.round(kkBFATools.convertKGToPounds(userWeight)); else return Math.round(userWeight);
	}

	public long getUserWeightKG()
	{
		return Math.round(userWeight);
	}

	/**
	 * The value is taken as pounds when unitSystem is IMPERIAL and stored as kilograms, so set
	 * unitSystem first, as with setUserHeight. No listener is notified.
	 */
	public void setUserWeight(long value)
	{
		if (unitSystem == kkBFAEnums.unitSystem.IMPERIAL) userWeight = kkBFATools.convertPoundsToKG(value);
		else userWeight = value;
	}

	public void setUserWeightKG(long value)
	{
		userWeight = value;
	}

	/**
	 * As with getHeightAsString, the unit choice is made inside kkBFATools, not from this object's
	 * unitSystem.
	 */
	public String getWeightAsString(boolean withUnitString) {
		String ret = String.valueOf(Math.round(kkBFATools.getUnitSystemWeightKG(userWeight)));
		
		if (withUnitString) ret += " " + kkBFATools.getWeightStringKG();
		
		return ret;
	}
	
	/**
	 * The sleep setters store the value without range checks and notify listeners only when the
	 * flag is true. Each notification uses the matching settingsType.
	 */
	public void setSleepToBed(int value, boolean callOnChange) {
		sleepToBed = value;
		if (callOnChange) onSettingsChanged(settingsType.SLEEP_TOBED);
	}
	
	public int getSleepToBed() {
		return sleepToBed;
	}
	
	public void setSleepWindow(int value, boolean callOnChange) {
		sleepWindow = value;
		if (callOnChange) onSettingsChanged(settingsType.SLEEP_WINDOW);
	}
	
	public int getSleepWindow() {
		return sleepWindow;
	}
	
	public void setSleepTarget(int value, boolean callOnChange) {
		sleepTarget = value;
		if (callOnChange) onSettingsChanged(settingsType.SLEEP_TARGET);
	}
	
	public int getSleepTarget() {
		return sleepTarget;
	}
	
	
	public void setSleepWakeup(int value, boolean callOnChange) {
		sleepWakeup = value;
		if (callOnChange) onSettingsChanged(settingsType.SLEEP_WAKEUP);
	}
	
	public int getSleepWakeup() {
		return sleepWakeup;
	}
	
	public int getGoalSteps() { return goalStep; }
	/**
	 * No bounds are enforced, so zero or negative goals are stored as given.
	 */
	public void setGoalSteps(int value, boolean callOnChanged) {
		goalStep = value;
		if (callOnChanged) onSettingsChanged(settingsType.GOAL_STEP);
	}
	
	public int getGoalCalories() { return goalCalorie; }
	public void setGoalCalories(int value, boolean callOnChanged) {
		goalCalorie = value;
		if (callOnChanged) onSettingsChanged(settingsType.GOAL_CALORIE);
	}
	
	/**
	 * Write settings for the active user profile to database.
	 * @return the value returned from SQLiteDatabase.replace().
	 */
	public long writeSettingsToDB()
	{
		// Needs ARApplication.mActiveProfile to be set; if it is null, the field access throws
		// before the database is touched.
		return writeSettingsToDB(ARApplication.mActiveProfile.id);
	}
	
	public long writeSettingsToDB(long profileid)
	{
		SQLiteDatabase db = Database.getInstance().getWritableDatabase();
		Long userId = profileid;
		ContentValues values = new ContentValues();
		values.put("userId", userId);
		// Each enum is stored as 1 for one value and 0 for every other. Note that sleep_mode
		// stores AUTO as 1, while the other columns store the non-default value as 1.
		// readSettingsFromDB decodes with the same mapping.
		values.put(Settings.time_format.name(), timeFormat == kkBFAEnums.timeFormat.H12?1:0);
		values.put(Settings.date_format.name(), dateFormat == kkBFAEnums.dateFormat.DDMM?1:0);
		values.put(Settings.unit_system.name(), unitSystem == kkBFAEnums.unitSystem.IMPERIAL?1:0);
		values.put(Settings.gender.name(), userGender == kkBFAEnums.gender.FEMALE?1:0);
		values.put(Settings.age.name(), userAge);
		// Height and weight are written as doubles, for example a height converted from inches
		// that has a fractional part.
		values.put(Settings.height.name(), userHeight);
		values.put(Settings.weight.name(), userWeight);
		values.put(Settings.movetime_enabled.name(), (moveTimeEnabled?1:0));
		values.put(Settings.sleep_mode.name(), (sleepMode == kkBFAEnums.sleepMode.AUTO?1:0));
		values.put(Settings.alarm.name(), (alarmEnabled?1:0));
		values.put(Settings.vibration.name(), (vibrationEnabled?1:0));
		values.put(Settings.sleep_to_bed.name(), sleepToBed);
		values.put(Settings.sleep_wakeup.name(), sleepWakeup);
		values.put(Settings.sleep_window.name(), sleepWindow);
		values.put(Settings.sleep_target.name(), sleepTarget);
		values.put(Settings.goal_step.name(), goalStep);
		values.put(Settings.goal_calories.name(), goalCalorie);
		values.put(Settings.movetime.name(), moveTime);
		values.put(Settings.display_time.name(), displayTime);
		
		int userDialogChoiceInt;
		
		// ask is stored as 1 and always as 2. Every other value becomes 3, which
		// readSettingsFromDB decodes as never.
		if (userDialogChoice == kkBFAEnums.userDialogChoice.ask) userDialogChoiceInt= 1;
		else if (userDialogChoice == kkBFAEnums.userDialogChoice.always) userDialogChoiceInt = 2;
		else userDialogChoiceInt = 3;
		
		values.put(Settings.delete_after_transfer.name(), userDialogChoiceInt);
		
		values.put(Settings.walkstride.name(), walkStride);
		values.put(Settings.runstride.name(), runStride);
		values.put(Settings.last_peripheral_id.name(), lastPeripheralID);
		
		// replace inserts the row, or removes a row that conflicts on a uniqueness constraint and
		// inserts this one. It returns the new row ID, or -1 on error.
		long ret = db.replace(kkBFASettings.DB_TABLE_NAME, null, values);
		
		db.close();
		
		return ret;
	}
	
	public void readSettingsFromDB(long profileid)
	{
		SQLiteDatabase db = Database.getInstance().getWritableDatabase();
		int index;
		
		Long userId = profileid;
		Cursor cur = db.query(kkBFASettings.DB_TABLE_NAME, null, "userId=?", new String[] {""+userId}, null, null, null);
		// If no row exists for the profile, no field changes and the object keeps its current
		// values.
		if (cur.moveToFirst())
		{
			index = cur.getColumnIndex(Settings.time_format.name());
			cur.getType(index);
			long v = cur.getLong(index);
			timeFormat = (v==1)?kkBFAEnums.timeFormat.H12:kkBFAEnums.timeFormat.H24;
			index = cur.getColumnIndex(Settings.time_format.name());
			dateFormat = (cur.getLong(cur.getColumnIndex(Settings.date_format.name())) == 1)?kkBFAEnums.dateFormat.DDMM:kkBFAEnums.dateFormat.MMDD;
			unitSystem = (cur.getLong(cur.getColumnIndex(Settings.unit_system.name())) == 1)?kkBFAEnums.unitSystem.IMPERIAL:kkBFAEnums.unitSystem.METRIC;
			userGender = (cur.getLong(cur.getColumnIndex(Settings.gender.name())) == 1)?kkBFAEnums.gender.FEMALE:kkBFAEnums.gender.MALE;
			userAge = (int)cur.getLong(cur.getColumnIndex(Settings.age.name()));
			// The stored double is read back with getLong and an int cast, so the fraction is
			// dropped: a stored 177.8 cm loads as 177.
			userHeight = (int)cur.getLong(cur.getColumnIndex(Settings.height.name()));
			userWeight = (int)cur.getLong(cur.getColumnIndex(Settings.weight.name()));
			moveTimeEnabled = (cur.getLong(cur.getColumnIndex(Settings.movetime_enabled.name())) == 1);
			sleepMode = (cur.getLong(cur.getColumnIndex(Settings.sleep_mode.name())) == 1)?kkBFAEnums.sleepMode.AUTO:kkBFAEnums.sleepMode.MANUAL;
			alarmEnabled = (cur.getLong(cur.getColumnIndex(Settings.alarm.name())) == 1);
			vibrationEnabled = (cur.getLong(cur.getColumnIndex(Settings.vibration.name())) == 1);
			sleepToBed = (int)cur.getLong(cur.getColumnIndex(Settings.sleep_to_bed.name()));
			sleepWakeup = (int)cur.getLong(cur.getColumnIndex(Settings.sleep_wakeup.name()));
			sleepWindow = (int)cur.getLong(cur.getColumnIndex(Settings.sleep_window.name()));
			sleepTarget = (int)cur.getLong(cur.getColumnIndex(Settings.sleep_target.name()));
			goalStep = (int)cur.getLong(cur.getColumnIndex(Settings.goal_step.name()));
			goalCalorie = (int)cur.getLong(cur.getColumnIndex(Settings.goal_calories.name()));
			moveTime = (int)cur.getLong(cur.getColumnIndex(Settings.movetime.name()));
			displayTime = (int)cur.getLong(cur.getColumnIndex(Settings.display_time.name()));
			
			// Any code other than 1 or 2 maps to never, including 0 from a column that was never
			// set.
			int userDialogChoiceInt = (int)cur.getLong(cur.getColumnIndex(Settings.delete_after_transfer.name()));
			
			if (userDialogChoiceInt == 1) userDialogChoice = kkBFAEnums.userDialogChoice.ask;
			else if (userDialogChoiceInt == 2) userDialogChoice = kkBFAEnums.userDialogChoice.always;
			else userDialogChoice = kkBFAEnums.userDialogChoice.never;
			
			walkStride = (int)cur.getLong(cur.getColumnIndex(Settings.walkstride.name()));
			runStride = (int)cur.getLong(cur.getColumnIndex(Settings.runstride.name()));
			lastPeripheralID = cur.getString(cur.getColumnIndex(Settings.last_peripheral_id.name()));
		}
		
		cur.close();
		db.close();
	}
}
