package com.obnotec.testing;

import android.app.IntentService;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

import app.cache.DataManager;
import app.dao.UsuarioDao;
import app.database.DatabaseHelper;
import app.model.UserSettings;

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

    /** A signed-in user (id 7, synced once, with a password), with the access code or none. */
    public static void storeUser(String accessCode) {
        UserSettings user = new UserSettings();
        user.setUserId(7);
        user.setLastUpdateId(1L);
        user.setDeviceId("robolectric");
        user.setEmail("usuario@example.com");
        user.setPassword("segredo1");
        user.setLastUpdate(1L);
        user.setAccessCode(accessCode);
        new UsuarioDao(RuntimeEnvironment.getApplication()).saveUser(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()), user);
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

    /** Runs the main looper, letting the screens' background loads finish, until done holds. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (Boolean.TRUE.equals(done.call())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("screen did not load");
    }
}
