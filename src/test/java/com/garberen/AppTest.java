/*
 * Gives the tests one way to drive the app: start launches MainActivity as the launcher would,
 * type, click and tapTile act on its views, and the actions that can post work idle the main
 * looper so assertions see their results. createFirstProfile chains these through the first-run
 * form, saveWeight writes straight to the database, and dropSingletons runs after every test to
 * reset static state.
 */
package com.garberen;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.garberen.ble.lifesense.LifeSenseDeviceManagerCallback;
import com.garberen.data.Database;
import com.garberen.data.LSPairing;
import com.garberen.data.Settings;

import de.zalterix.arival.R;
import de.zalterix.arival.kkBFABluetoothManager;
import de.zalterix.arival.kkBFADataHelper;
import de.zalterix.arival.kkBFAFitbandBLE;
import de.zalterix.arival.kkBFASettings;

import java.lang.reflect.Field;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import lifesense.ble.commom.BleDeviceManager;

/**
 * Each test starts as a new install: the app's singletons outlive Robolectric's per-test
 * application, so they are dropped after each test.
 */
public abstract class AppTest {
    static MainActivity start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start and resume before the test sees it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Sets the text directly; no key events or focus changes happen.
     */
    static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs anything the click posted to the main thread before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** A weight reading of now, stored for the profile. */
    static void saveWeight(long profile, float kg) {
        com.garberen.data.WeightRecord record = new com.garberen.data.WeightRecord();
        record.timeMillis = System.currentTimeMillis();
        record.weightkg = kg;
        // Fixed body values, so tests vary only the time and the weight.
        record.fat = 20;
        record.water = 55;
        record.muscle = 40;
        record.bones = 3;
        record.writeToDB(profile);
    }

    /** Turns home to the page and taps the tile, as a user does. */
    static void tapTile(MainActivity activity, int page, int tileId) {
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.main_home_pager)).setCurrentItem(page, false);
        ShadowLooper.idleMainLooper();
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The pager keeps neighbouring pages alive too, so the page fragment is picked by its
            // page argument and only its tile is clicked.
            if (f instanceof com.garberen.homeFragment.HomeFragmentPageFragment && f.getArguments().getInt("page") == page)
                f.getView().findViewById(tileId).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Fills the first profile's form and presses create. */
    static MainActivity createFirstProfile(String name) {
        MainActivity activity = start();
        type(activity, R.id.edit_profile_input_name, name);
        type(activity, R.id.edit_profile_input_weight, "72.5");
        type(activity, R.id.edit_profile_input_height, "180");
        click(activity, R.id.edit_profile_btn_create);
        return activity;
    }

    @After
    public void dropSingletons() throws Exception {
        // Closed before its instance field is replaced, since the replaced object could no longer
        // be reached to close it.
        Database.getInstance().close();
        Class<?>[] singletons = {Database.class, Settings.class, LifeSenseDeviceManagerCallback.class, LSPairing.class,
                BleDeviceManager.class, kkBFABluetoothManager.class, kkBFASettings.class};
        for (Class<?> c : singletons) {
            for (Field f : c.getDeclaredFields()) {
                // A field of the class's own type is taken as its instance; setting it with a null
                // target needs it to be static.
                if (f.getType() == c) {
                    f.setAccessible(true);
                    // LSPairing makes its instance once, when loaded; the others make it on first use
                    java.lang.reflect.Constructor<?> fresh = c.getDeclaredConstructor();
                    fresh.setAccessible(true);
                    // Each class ends as on first load: a new LSPairing object, null for the
                    // others so their next getInstance builds one. Every listed class needs a
                    // no-argument constructor, private or not, or getDeclaredConstructor throws.
                    f.set(null, c == LSPairing.class ? fresh.newInstance() : null);
                }
            }
        }
        for (Class<?> c : new Class<?>[] {kkBFAFitbandBLE.class, kkBFADataHelper.class, kkBFABluetoothManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only fields declared exactly as List match; clearing them drops listeners left
                // by a finished test's activity, such as those added with
                // addOnConnectionStateChangeListener.
                if (f.getType() == java.util.List.class && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    ((java.util.List<?>) f.get(null)).clear();
                }
            }
        }
        // Profile state lives in static fields of the application class and would otherwise reach
        // the next test.
        ARApplication.mActiveProfile = null;
        ARApplication.mProfiles = null;
    }
}
