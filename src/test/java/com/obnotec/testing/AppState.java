package com.obnotec.testing;

import java.lang.reflect.Field;

import app.cache.DataManager;
import app.database.DatabaseHelper;

/**
 * Robolectric gives each test a new application and data folder, but static singletons live on:
 * tests call reset() first so the app opens its database anew in the new folder.
 */
public final class AppState {
    private AppState() {
    }

    public static void reset() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DataManager.getInstance().invalidate();
    }
}
