/*
 * Reads fitband rows from the shared database's daily, sleep and exercise tables for the active
 * profile or a given profile. It also works out what share of the calorie goal the latest day met.
 * Queries are plain SQL strings run through kkBFADataCollection.queryDataWithSQL, with the
 * singleton helper passed in. The active profile comes from ARApplication.mActiveProfile, which
 * must be set before any method that uses it is called.
 */
package com.garberen.data;

import android.widget.Toast;

import com.garberen.ARApplication;
import com.garberen.deviceFragments.FitbandFragment;

import de.zalterix.arival.OnTaskCompleted;
import de.zalterix.arival.kkBFADataCollection;
import de.zalterix.arival.kkBFADataHelper;
import de.zalterix.arival.kkBFADataObject;
import de.zalterix.arival.kkBFASettings;
import de.zalterix.arival.kkBFATasks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FitbandDataHelper extends kkBFADataHelper {
	
	/* SINGLETON */

    private static FitbandDataHelper sInstance = null;
    public static synchronized FitbandDataHelper getInstance() {
        if(sInstance == null) {
            sInstance = new FitbandDataHelper();
        }
        return sInstance;
    }
    
    /**
     * Divides the latest daily calories by the goal and caps the result at 1.0: 1500 of 2000 gives
     * 0.75, and 2500 of 2000 gives 1.0. Returns -1 when there is no daily row. A goal of 0 gives
     * an infinite ratio that is capped to 1.0, unless calories are also 0, which gives NaN.
     */
    public static float getCalorieGoalPercent() {
        int goal = kkBFASettings.getInstance().getGoalCalories();
        long lastcalories = FitbandDataHelper.getLastDailyCalories();
        if(lastcalories < 0) {
            return -1;
        }
        return Math.min(1.0f, ((float) lastcalories / (float) goal));
    }
    public static long getLastDailyCalories() {
        String TABLE = "daily";
        String WHAT = "date_recorded,calories";
        String q = "";
        // Sorting newest first with LIMIT 1 leaves only the most recent day's row; with no row the
        // method returns -1.
        q += "SELECT "+WHAT+" FROM "+ TABLE+" WHERE userId="+ ARApplication.mActiveProfile.id;
        q += " ORDER BY date_recorded DESC";
        q += " LIMIT 1";
        long longData = -1;
        List<kkBFADataCollection> res = kkBFADataCollection.queryDataWithSQL(q, ARApplication.getContext(),FitbandDataHelper.getInstance());
        res.size();
        if(res.size() >= 1) {
            kkBFADataObject dd = res.get(0).getData("calories");
            longData = dd.getLongData();
        }
        return longData;
    }

    public static ArrayList<kkBFADataCollection> loadAllForProfile(FitbandFragment.FITBAND_INFO_CATEGORY category_, long profileId_) {
        String TABLE;
        // ACTIVITY maps to daily and SLEEP to sleep; any other category, including null, falls
        // through to exercise.
        if(category_ == FitbandFragment.FITBAND_INFO_CATEGORY.ACTIVITY) {
            TABLE = "daily";
        }else if(category_ == FitbandFragment.FITBAND_INFO_CATEGORY.SLEEP){
            TABLE = "sleep";
        }else{
            TABLE = "exercise";
        }
        String q = "";
        // Rows come oldest first. They are copied into a new list, so the caller gets an empty
        // list rather than null when nothing matches.
        q += "SELECT * FROM "+ TABLE+" WHERE userId="+ profileId_;
        q += " ORDER BY date_recorded ASC";
        List<kkBFADataCollection> res = kkBFADataCollection.queryDataWithSQL(q, ARApplication.getContext(),FitbandDataHelper.getInstance());
        ArrayList<kkBFADataCollection> to_return = new ArrayList<kkBFADataCollection>();
        if(res != null && res.size() > 0) {
            for(int i = 0; i < res.size();i++) {
                to_return.add(res.get(i));
            }
        }
        return to_return;

    }

    public static ArrayList<kkBFADataCollection> loadAllAfter(FitbandFragment.FITBAND_INFO_CATEGORY category_, long start) {
        String TABLE;
        if(category_ == FitbandFragment.FITBAND_INFO_CATEGORY.ACTIVITY) {
            TABLE = "daily";
        }else if(category_ == FitbandFragment.FITBAND_INFO_CATEGORY.SLEEP){
            TABLE = "sleep";
        }else{
            TABLE = "exercise";
        }
        String q = "";
        // Uses the active profile rather than a parameter, and filters by time in Java rather than
        // in SQL.
        q += "SELECT * FROM "+ TABLE+" WHERE userId="+ ARApplication.mActiveProfile.id;
        q += " ORDER BY date_recorded ASC";
        List<kkBFADataCollection> res = kkBFADataCollection.queryDataWithSQL(q, ARApplication.getContext(),FitbandDataHelper.getInstance());
        ArrayList<kkBFADataCollection> to_return = new ArrayList<kkBFADataCollection>();
        if(res != null && res.size() > 0) {
            for(int i = 0; i < res.size();i++) {
                // date_recorded is in seconds and start is in milliseconds. A row at 1,000,000 s
                // becomes 1,000,000,000 ms and is kept when start is at or below that.
                long begin = res.get(i).getData("date_recorded").getLongData() * 1000;
                if(begin >= start) {
                    to_return.add(res.get(i));
                }

            }
        }
        return to_return;

    }

    /**
     * Asks the library to write demo fitband rows using two calendars both set to now. It then
     * shows a short toast when the task reports completion, whatever the result.
     */
    public static void createFakeData() {
        Calendar cal = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        kkBFATasks.createFakeDataInDB(cal,cal2,new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(boolean result) {
                Toast.makeText(ARApplication.getContext(), "fitband demo data created", Toast.LENGTH_SHORT).show();

            }
        });

    }


	
}
