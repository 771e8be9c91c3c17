package com.obnotec.controller.activities;

import com.google.firebase.FirebaseApp;

/**
 * Robolectric picks this class over MeconApplication (its "Test" + name rule) for the tests and the
 * start command. It does what the manifest's FirebaseInitProvider does on a device, which
 * Robolectric does not start: initialise the default FirebaseApp before the application's onCreate.
 */
public class TestMeconApplication extends MeconApplication {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
