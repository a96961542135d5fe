package com.garberen;

import android.app.Application;
import android.content.Context;

import com.garberen.data.Profile;
import com.garberen.data.Settings;

import java.util.ArrayList;

/**
 * This is the base class for the application.
 *
 */

public class ARApplication extends Application {
    // The current application context.
    private static Context mContext;

    // This is array list containing all current profiles.
    public static ArrayList<Profile> mProfiles;

    // This is the current active (signed in) profile.
    public static Profile mActiveProfile;

    @Override
    public void onCreate() {
        super.onCreate();

        // Save the application context for later use.
        mContext = this;

        Settings.getInstance().readSettingsFromDB();
    }

    /**
     * Return the application context.
     *
     * For example, the caller can use this method to read, write preferences or access a database.
     *
     * @return the application context.
     */
    public static Context getContext(){
        return mContext;
    }
}
