package com.garberen;

import com.garberen.data.Database;
import com.garberen.data.Settings;

import java.lang.reflect.Field;

import org.junit.After;

/**
 * Each test starts as a new install: the app's singletons outlive Robolectric's per-test
 * application, so they are dropped after each test.
 */
public abstract class AppTest {
    @After
    public void dropSingletons() throws Exception {
        Database.getInstance().close();
        for (Class<?> c : new Class<?>[] {Database.class, Settings.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        ARApplication.mActiveProfile = null;
        ARApplication.mProfiles = null;
    }
}
