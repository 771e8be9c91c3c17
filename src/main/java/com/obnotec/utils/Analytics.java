/*
 * Every sender packs its fields into a Bundle and passes it to log with an event name. sendEvent
 * builds that name from category and action, so category "form" with action "save" is logged as
 * "form_save".
 */
package com.obnotec.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends screen names, events and handled exceptions to Firebase Analytics. Calls made before
 * init are dropped.
 */
public final class Analytics {
    private static FirebaseAnalytics analytics;

    private Analytics() {
    }

    public static void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public static void sendScreenName(String screenName) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        log("screen_view", params);
    }

    public static void sendEvent(String category, String action, String label, Long value) {
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        // Label and value are optional, and a null one is left out of the bundle. The value goes
        // under Firebase's standard VALUE parameter.
        if (label != null) params.putString("label", label);
        if (value != null) params.putLong(FirebaseAnalytics.Param.VALUE, value);
        log(category + "_" + action, params);
    }

    public static void sendException(String description) {
        Bundle params = new Bundle();
        params.putString("description", description);
        log("exception", params);
    }

    private static void log(String event, Bundle params) {
        if (analytics != null) {
            // Any character other than a letter, digit or underscore becomes an underscore, so
            // "menu-item.open" is logged as "menu_item_open".
            analytics.logEvent(event.replaceAll("[^A-Za-z0-9_]", "_"), params);
        }
    }
}
