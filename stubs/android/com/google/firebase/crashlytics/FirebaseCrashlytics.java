// Stand-in for Firebase Crashlytics (firebase-crashlytics), whose packages don't resolve in this
// build. Keeps the called members: with collection enabled, logs and exceptions go to the device
// log; the app turns collection off at start.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean collectionEnabled = true;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void log(String message) {
        if (collectionEnabled) {
            Log.i("Crashlytics", message);
        }
    }

    public void recordException(Throwable throwable) {
        if (collectionEnabled) {
            Log.e("Crashlytics", "non-fatal", throwable);
        }
    }
}
