package com.obnotec.controller.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obnotec.R;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.DialogUtils;

/**
 * Base of the two screen hosts (the drawer and the single-screen host). Each keeps a state bundle
 * its screen fragments share, kept across recreation. The app's dialogs report to the activity,
 * and the host hands each answer to the screen fragment shown in R.id.fragment_container when it
 * listens. The results of the forms the screens start through the activity go to it too.
 */
public abstract class ScreenHostActivity extends BaseActivity implements DialogUtils.DialogListener {
    private Bundle stateBundle;

    /** Restores the state bundle, or starts it from the extras, on the current month by default. */
    protected void initStateBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            stateBundle = savedInstanceState.getBundle("stateBundle");
            return;
        }
        stateBundle = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        if (!stateBundle.containsKey("dataAtual")) {
            // The section screens open on the current month (their shared date key).
            stateBundle.putLong("dataAtual", DateMoneyUtils.getCurrentFirstDayOfMonthMillis());
        }
    }

    /** Shared by the screen fragments: what one writes (month, filters) the next one reads. */
    public Bundle getStateBundle() {
        return stateBundle;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("stateBundle", stateBundle);
    }

    /** The screens start their forms through the activity; the shown screen fragment gets the result. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment shown = shownFragment();
        // A fragment's own requests (index in the high bits) already went back to it.
        if (shown != null && requestCode >> 16 == 0) {
            shown.onActivityResult(requestCode, resultCode, data);
        }
    }

    private Fragment shownFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The dialogs report to the activity; the shown screen fragment handles them when it listens. */
    private DialogUtils.DialogListener shownListener() {
        Fragment shown = shownFragment();
        return shown instanceof DialogUtils.DialogListener ? (DialogUtils.DialogListener) shown : null;
    }

    @Override
    public void onSingleChoiceClick(DialogUtils.DialogAction type, Bundle params, int choice) {
        if (shownListener() != null) {
            shownListener().onSingleChoiceClick(type, params, choice);
        }
    }

    @Override
    public void onMultiChoiceConfirm(DialogUtils.DialogAction type, Bundle params, boolean[] selectedState) {
        if (shownListener() != null) {
            shownListener().onMultiChoiceConfirm(type, params, selectedState);
        }
    }

    @Override
    public boolean onPositiveClick(DialogUtils.DialogAction type, Object... params) {
        return shownListener() == null || shownListener().onPositiveClick(type, params);
    }

    @Override
    public boolean onNegativeClick(DialogUtils.DialogAction type, Object... params) {
        return shownListener() == null || shownListener().onNegativeClick(type, params);
    }

    @Override
    public void onCancelClick(DialogUtils.DialogAction type, Bundle params) {
        if (shownListener() != null) {
            shownListener().onCancelClick(type, params);
        }
    }
}
