/*
 * Runs once per process at startup. It stores the instance for getAppContext, starts analytics,
 * turns Crashlytics collection off, registers AccessCodeLifecycle for all activities, requests the
 * FCM token into fcmToken and plants CrashReportingTree.
 */
package com.obnotec.controller.activities;

import android.content.Context;
import android.util.Log;

import com.facebook.f0;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obnotec.utils.Analytics;

import app.lifecycle.AccessCodeLifecycle;

public class MeconApplication extends e.r.b {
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

        f0.L(this);

        FirebaseMessaging.getInstance().j().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(final Task<String> task) {
                if (!task.p()) {
                    return;
                }

                fcmToken = task.l();
                Log.d("MeconApplication", fcmToken);
            }
        });

        o.a.a.e(new CrashReportingTree());
    }

    /**
     * A tree which logs important information for crash reporting.
     */
    private static class CrashReportingTree extends o.a.a.b {
        @Override
        protected void j(int priority, String tag, String message, Throwable t) {
            // Only INFO and higher priorities reach Crashlytics; VERBOSE and DEBUG entries are
            // dropped here.
            if (priority < Log.INFO) {
                return;
            }

            // Tag, message and priority are joined into one JSON-like line before being handed to
            // Crashlytics.
            FirebaseCrashlytics.getInstance().f(
                    "{ tag: \"" + tag + "\", message: \"" + message + "\", priority: \"" + priority + "\" }");
            // An attached throwable is also recorded as an exception.
            if (t != null) {
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        }
    }
}
