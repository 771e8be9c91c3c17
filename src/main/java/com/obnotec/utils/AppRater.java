package com.obnotec.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether the user may still be asked to rate the app. AboutDialogFragment turns the
 * prompt off after the user goes to rate from there.
 */
public class AppRater {
    private static final String PREFS_NAME = "apprater";
    private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";

    private final Context context;

    public AppRater(Context context) {
        this.context = context;
    }

    /** Records that the rating prompt is not to be shown again. */
    public void dontShowAgain() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
    }
}
