/*
 * Generates synthetic exercise, sleep and daily-summary rows for the active profile over a
 * calendar range. It also writes a user id into exercise and sleep rows that have none. Both jobs
 * run as AsyncTasks, started through createFakeDataInDB or setUsernameForUnassigned, which keep
 * the task in a static field. onPostExecute clears that field on the UI thread and then reports
 * true to the OnTaskCompleted listener. Only the username path checks the field before starting,
 * so it never starts a second task while one is pending; each fake-data request starts a new task.
 */
package de.zalterix.arival;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.garberen.ARApplication;
import com.garberen.data.Database;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class kkBFATasks {

    /**
     * Non-null from the start of a username task until its onPostExecute; setUsernameForUnassigned
     * reads it as a busy flag.
     */
    private static SetUsernameForUnassignedTask mSetUsernameTask = null;
    /**
     * Replaced on every createFakeDataInDB call and set to null in onPostExecute.
     */
    private static CreateFakeDataTask mCreateFakeDataTask = null;

    /**
     * Takes two Calendars, begin then end, and writes one day of fake data for every day between
     * them, both ends included.
     */
    public static class CreateFakeDataTask extends AsyncTask<Calendar, Void, Void> {

        OnTaskCompleted mListener;

        public CreateFakeDataTask(OnTaskCompleted listener){
            this.mListener = listener;
        }

        @Override
        protected Void doInBackground(Calendar... params) {
            Database.getInstance();

            // params[0] is the start and params[1] the end; passing fewer than two Calendars
            // throws ArrayIndexOutOfBoundsException here.
            createFakeData(params[0],params[1]);

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            mCreateFakeDataTask = null;

            mListener.onTaskCompleted(true);
        }

        /**
         * Walks year by year, then day-of-year, from calBegin to calEnd, moving calBegin itself
         * forward, so the caller's Calendar ends on the last generated day. For each day it writes
         * exercise, sleep and daily rows in that order, sharing one Random. After the loop it
         * fires a single data-changed notification. If the writable database is null, nothing is
         * written and no notification is sent.
         */
        private void createFakeData(Calendar calBegin, Calendar calEnd){

            Database kkDB = Database.getInstance();
            SQLiteDatabase db = kkDB.getWritableDatabase();

            if (db != null ) {

                // Every row is written under the active profile's id, read once before the loop.
                long userId = ARApplication.mActiveProfile.id;

                Random rand = new Random();

                for (int year = calBegin.get(Calendar.YEAR); year <= calEnd.get(Calendar.YEAR); year++) {

                    int endDay = calBegin.getActualMaximum(Calendar.DAY_OF_YEAR);
                    // In the final year the loop stops at calEnd's day-of-year inclusive; a begin
                    // on day 60 and an end on day 62 of one year yield days 60, 61 and 62.
                    if(year == calEnd.get(Calendar.YEAR)) endDay = calEnd.get(Calendar.DAY_OF_YEAR);

                    // Every year after the first restarts at day 1 of that year.
                    if(year != calBegin.get(Calendar.YEAR)) {
                        calBegin.set(Calendar.DAY_OF_YEAR, 1);
                        calBegin.set(Calendar.YEAR, year);
                    }

                    for (int day = calBegin.get(Calendar.DAY_OF_YEAR); day <= endDay; day++) {
                        // Only the day changes, so each date passed below keeps calBegin's
                        // original clock time.
                        calBegin.set(Calendar.DAY_OF_YEAR, day);

                        createRandomDailyExerciseValues(userId, db, calBegin.getTime(), rand);
                        createRandomDailySleepValues(userId, db, calBegin.getTime(), rand);
                        createRandomDailyValues(userId, db, calBegin.getTime(), rand);
                    }
                }
                // notify any subscribers that the data has changed.
                kkBFADataHelper.onDataChanged(ARApplication.mActiveProfile.name);
            }
        }

        /**
         * Writes two non-primary sleep entries per day at fixed clock times. Each has a few
         * randomised values and a phase string of [phase,count] pairs, the same shape
         * compressSleepDataArray produces.
         */
        private void createRandomDailySleepValues(long userId, SQLiteDatabase db, Date date, Random rand){
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            // The same night each day: the fixed times moved on by whole days to this date.
            long shift = (cal.getTimeInMillis() / 1000L - 1413646140) / 86400 * 86400;
            //First entry
            long start = 1413646140 + shift;
            // The first entry spans 1413649200 - 1413646140 = 3060 seconds; adding the same shift
            // to both ends keeps that length on every date.
            long end = 1413649200 + shift;
            boolean primary = false;
            int sleepTime = 50;
            int wakeup = 0;
            // 8*60+60 = 540, used unchanged for both entries.
            int sleeptarget = (8 * 60) + (60);
            int deepSleep = 40;
            int lightSleep = 11;
            int val1 = 10;
            // val2 is 20 to 39, so the phase string looks like [[1,10],[0,27]].
            int val2 = rand.nextInt(20) + 20;
            String sleepdataArrayString = "[[" + Integer.toString(1) + "," + Integer.toString(val1) + "],[0," + Integer.toString(val2) + "]]";

            //Add first entry
            kkBFASleepDataHelper.addSleepEntryToDb(db, start, end, primary, sleepTime, deepSleep, lightSleep, wakeup,
                    sleeptarget, sleepdataArrayString, userId);

            //Second entry
            start = 1413653340 + shift;
            // The second entry starts 1413653340 - 1413649200 = 4140 seconds after the first ends
            // and lasts 1413686400 - 1413653340 = 33060 seconds.
            end = 1413686400 + shift;
            sleepTime = rand.nextInt(30) + 10;
            wakeup = 10;
            sleeptarget = (8 * 60) + (60);
            deepSleep = rand.nextInt(20) + 10;
            lightSleep = 11;
            val1 = rand.nextInt(5) + 5;
            val2 = rand.nextInt(5) + 5;
            // Three phases here: val1 and val2 are 5 to 9 and val3 is 10 to 29, giving for example
            // [[1,7],[2,5],[0,22]].
            int val3 = rand.nextInt(20) + 10;
            sleepdataArrayString = "[[" + Integer.toString(1) + "," + Integer.toString(val1) + "],[2," +
                    Integer.toString(val2) + "],[0," + Integer.toString(val3) + "]]";
            //Add second entry
            kkBFASleepDataHelper.addSleepEntryToDb(db, start, end, primary, sleepTime, deepSleep, lightSleep, wakeup,
                    sleeptarget, sleepdataArrayString, userId);
        }

        /**
         * Writes 7 to 10 exercise entries for the date, each built as a kkBFADataCollection and
         * handed to kkBFAExerciseDataHelper.addExerciseEntryToDb. Start and end times are stored
         * in epoch seconds.
         */
        public void createRandomDailyExerciseValues(long userId, SQLiteDatabase db, Date date, Random rand) {
            // this will create a random number of daily values between 7 and 10
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int countPerDay = rand.nextInt(4) + 7;

            for (int perDay = 0; perDay < countPerDay; perDay++) {
                // Hours run 8, 11, 14 and so on. From the seventh entry they pass 23, and the
                // lenient Calendar carries them past midnight.
                int hour = ((perDay * 3) + 8);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                // get time in seconds.
                long timeInSec = cal.getTimeInMillis()/1000L;
                
                int calories = rand.nextInt(1000);          //(kcal)
                // Steps and duration scale with calories: 500 kcal gives 2000 to 2199 steps and a
                // duration of 5000 to 5999.
                int steps = (calories*4) + rand.nextInt(200);
                // calories/220 is integer division, so 500 kcal gives 2 plus a random 0 to 2 km.
                double distance = (calories/220) + rand.nextInt(3); //in (km)
                int duration = (calories*10) + rand.nextInt(1000);

                // A random speed from 3.0 up to, but not including, 8.0.
                double averagespeed = (3.0 + (rand.nextFloat() * 5.0f)); //km/h
                String averagespeedArrayString = "[45,40,42,43,49,23,24,60,48,44,12,5,70,55,46,23,39,12,60,10,71,90,34,22,52,24,38,20,61,59,33,55]";

                kkBFADataCollection data = new kkBFADataCollection();
                data.setData("date_recorded", timeInSec, kkBFAEnums.unitType.NONE);
                // The end time is the start in seconds plus duration, so duration counts seconds
                // here.
                data.setData("date_recorded_end", timeInSec+duration, kkBFAEnums.unitType.NONE);
                data.setData(kkBFAExerciseDataHelper.DB_FIELDS.steps.name(), steps, kkBFAEnums.unitType.NONE);
                data.setData(kkBFAExerciseDataHelper.DB_FIELDS.distance.name(), distance, kkBFAEnums.unitType.LENGTH_KM);
                data.setData(kkBFAExerciseDataHelper.DB_FIELDS.calories.name(), calories, kkBFAEnums.unitType.NONE);
                data.setData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed.name(), averagespeed, kkBFAEnums.unitType.NONE);
                data.setData(kkBFAExerciseDataHelper.DB_FIELDS.duration.name(), duration, kkBFAEnums.unitType.NONE);
                data.setData(kkBFAExerciseDataHelper.DB_FIELDS.avg_speed_array.name(), averagespeedArrayString, kkBFAEnums.unitType.NONE);

                kkBFAExerciseDataHelper.addExerciseEntryToDb(db, data, userId, false);
            }
        }

        /**
         * Writes 1 to 6 daily-summary entries per date through
         * kkBFADailyDataHelper.addDailyEntryToDb. Totals are random, and the per-slot arrays are
         * fixed strings.
         */
        public void createRandomDailyValues(long userId, SQLiteDatabase db, Date date, Random rand) {
            // this will create a random number of daily values between 1 and 6
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int countPerDay = rand.nextInt(6) + 1;

            for (int perDay = 0; perDay < countPerDay; perDay++) {
                int hour = ((perDay * 3) + 8);
                // Resetting to the date on every pass keeps each hour relative to the same day.
                // With at most six entries the hour tops out at 5*3+8 = 23, so no entry rolls past
                // midnight.
                cal.setTime(date);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                // Every entry is then dated four days before the date being generated.
                cal.add(Calendar.DAY_OF_MONTH, -4);
                // get time in seconds.
                long timeInSec = cal.getTimeInMillis() / 1000L;

                int calories = rand.nextInt(1000);          //(kcal)
                int steps = (calories*4) + rand.nextInt(200);
                // Distance here is whole metres, 1000 to 1999, unlike the kilometre value in
                // exercise entries.
                int distance = rand.nextInt(1000)+1000;  //in (m)
                int duration = (calories*10) + rand.nextInt(1000);
                // Active and inactive times are each 18000 to 20999.
                int active_time = rand.nextInt(3000)+18000;
                int inactive_time = rand.nextInt(3000)+18000;

                String stepsArrayString = "[2343,4045,4256,4366,4974,2322,2422,6022,4228,4344,1332,545,7050,5534,4645,2345,3945,1245,6056,1067,7781,8990,3490,2211,5222,2433,3845,2056,6156,5956,3333,5513]";
                String caloriesArrayString = "[343,045,256,366,974,322,422,322,228,344,332,45,50,34,645,345,945,245,2056,67,781,990,490,211,222,433,845,56,156,956,333,513]";
                String distanceArrayString = "[1343,1045,1256,1366,1974,1322,1422,1022,1228,1344,1332,145,150,1134,1645,1345,1945,1245,1056,1067,781,990,1490,1211,1222,1433,845,1056,1156,956,1333,513]";

                kkBFADataCollection data = new kkBFADataCollection();
                data.setData("date_recorded", timeInSec, kkBFAEnums.unitType.NONE);
                data.setData("date_recorded_end", timeInSec+duration, kkBFAEnums.unitType.NONE);
                data.setData(kkBFADailyDataHelper.DB_FIELDS.steps.name(), steps, kkBFAEnums.unitType.NONE);
                data.setData(kkBFADailyDataHelper.DB_FIELDS.distance.name(), distance, kkBFAEnums.unitType.NONE);
                data.setData(kkBFADailyDataHelper.DB_FIELDS.calories.name(), calories, kkBFAEnums.unitType.NONE);
                data.setData(kkBFADailyDataHelper.DB_FIELDS.active_time.name(), active_time, kkBFAEnums.unitType.NONE);
                data.setData(kkBFADailyDataHelper.DB_FIELDS.inactive_time.name(), inactive_time, kkBFAEnums.unitType.NONE);
                data.setData(kkBFADailyDataHelper.DB_FIELDS.step_array.name(), stepsArrayString, kkBFAEnums.unitType.NONE);
                data.setData(kkBFADailyDataHelper.DB_FIELDS.calories_array.name(), stepsArrayString, kkBFAEnums.unitType.NONE);
                data.setData(kkBFADailyDataHelper.DB_FIELDS.step_array.name(), caloriesArrayString, kkBFAEnums.unitType.NONE);
                data.setData(kkBFADailyDataHelper.DB_FIELDS.distance_array.name(), distanceArrayString, kkBFAEnums.unitType.NONE);

                kkBFADailyDataHelper.addDailyEntryToDb(db, data, userId, false);
            }
        }
    }

    /**
     * Starts a new CreateFakeDataTask on every call without checking for one still running; the
     * task advances calBegin in place.
     */
    public static void createFakeDataInDB(Calendar calBegin, Calendar calEnd, OnTaskCompleted callback) {
        mCreateFakeDataTask = new CreateFakeDataTask(callback);
        mCreateFakeDataTask.execute(calBegin,calEnd);
    }

    /**
     * Writes the given user id into every exercise and sleep row whose userId is NULL, using the
     * two updates below.
     */
    public static class  SetUsernameForUnassignedTask extends AsyncTask<String, Void, Void> {

        private OnTaskCompleted mListener;

        public SetUsernameForUnassignedTask(OnTaskCompleted listener){
            this.mListener = listener;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Clearing the field before calling back lets the listener start another assignment at
            // once.
            mSetUsernameTask = null;

            mListener.onTaskCompleted(true);
        }

        @Override
        protected Void doInBackground(String ...params) {

            Database kkDB = Database.getInstance();

            SQLiteDatabase db = kkDB.getWritableDatabase();

            ContentValues args = new ContentValues();
            // params[0] becomes the new userId value; the row counts returned by update are not
            // used.
            args.put("userId", params[0]);

            String strFilter = "userId IS NULL";

            db.update("exercise", args, strFilter, null);
            db.update("sleep", args, strFilter, null);

            return null;
        }
    };

    /**
     * If an earlier task has not finished, returns false without starting anything or calling
     * callback. Otherwise it starts the task, returns true, and callback later receives true.
     */
    public static boolean setUsernameForUnassigned(String username, OnTaskCompleted callback) {

        boolean taskStarted = false;

        if(mSetUsernameTask == null) {
                mSetUsernameTask = new SetUsernameForUnassignedTask(callback);
                mSetUsernameTask.execute(username);

            taskStarted = true;
        }

        return taskStarted;
    };


}
