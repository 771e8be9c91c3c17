/*
 * Runs once per process at startup. It stores the instance for getAppContext, starts analytics,
 * turns Crashlytics collection off, registers AccessCodeLifecycle for all activities, requests the
 * FCM token into fcmToken and plants CrashReportingTree.
 */
package com.obnotec.controller.activities;

import android.content.Context;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.obnotec.utils.Analytics;

import app.lifecycle.AccessCodeLifecycle;

public class MeconApplication extends androidx.multidex.MultiDexApplication {
    private static MeconApplication instance;
    /**
     * Keeps its initial value until the asynchronous token callback sets it, so readers may see
     * that value first.
     */
    public static String fcmToken = "";

    /**
     * Valid only after onCreate has set instance; an earlier call throws NullPointerException.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Analytics.init(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);

        registerActivityLifecycleCallbacks(new AccessCodeLifecycle());

        FacebookSdk.sdkInitialize(this);

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(final Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                fcmToken = task.getResult().getToken();
                Log.d("MeconApplication", fcmToken);
            }
        });

        timber.log.Timber.plant(new CrashReportingTree());
    }

    /**
     * A tree which logs important information for crash reporting.
     */
    private static class CrashReportingTree extends timber.log.Timber.Tree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Only INFO and higher priorities reach Crashlytics; VERBOSE and DEBUG entries are
            // dropped here.
            if (priority < Log.INFO) {
                return;
            }

            // Tag, message and priority are joined into one JSON-like line before being handed to
            // Crashlytics.
            FirebaseCrashlytics.getInstance().log(
                    "{ tag: \"" + tag + "\", message: \"" + message + "\", priority: \"" + priority + "\" }");
            // An attached throwable is also recorded as an exception.
            if (t != null) {
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        }
    }
}
