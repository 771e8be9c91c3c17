package com.obnotec.testing;

import android.app.IntentService;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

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

    /** Lets a task's thread and posted work finish; runs the sync service Android would start. */
    public static void settle() throws Exception {
        Thread.sleep(100);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent svc;
        while ((svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(svc.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService(cls.asSubclass(IntentService.class), svc).create().handleIntent().destroy();
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
