package com.obnotec.controller.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obnotec.R;
import com.obnotec.utils.DialogUtils;

/**
 * Base of the two screen hosts (the drawer and the single-screen host): the app's dialogs report to
 * the activity, and the host hands each answer to the screen fragment shown in
 * R.id.fragment_container when it listens.
 */
public abstract class ScreenHostActivity extends BaseActivity implements DialogUtils.DialogListener {

    /** The dialogs report to the activity; the shown screen fragment handles them when it listens. */
    private DialogUtils.DialogListener shownListener() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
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
