/*
 * A date picker dialog that pushes any date before the first day of a fixed lowest year back to
 * that day. It keeps its own Calendar copy of the chosen date and shows it, fully formatted, as
 * the title. The hosting context must implement CustomDatePickerListener, which is told when the
 * dialog is left with the back key. The calendar is saved to and restored from the instance state
 * under "date", and the keyboard is hidden on every dismiss.
 */
package com.obnotec.controller.custom;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;

import com.obnotec.utils.DateMoneyUtils;

import java.util.Calendar;

public class CustomDatePickerDialog extends DatePickerDialog {

    private String customTitle = null;

    private final Calendar calendar = DateMoneyUtils.getToday();

    private CustomDatePickerListener listener;

    @SuppressLint("NewApi")
    public CustomDatePickerDialog(Context context,
                                  OnDateSetListener callBack, int year, int monthOfYear,
                                  int dayOfMonth) {

        super(context, callBack, year, monthOfYear, dayOfMonth);

        calendar.set(year, monthOfYear, dayOfMonth);

        // A context without the listener interface fails here, at construction, rather than on the
        // first back press.
        try {
            this.listener = (CustomDatePickerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement CustomDatePickerListener");
        }

    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        Context context = getContext();
        if (view != null && view.getWindowToken() != null) {
            Object service = context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (service != null && service instanceof InputMethodManager) {
                InputMethodManager imm = (InputMethodManager) service;
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void dismiss() {
        // This runs before super.dismiss, while the focused view can still supply the window token
        // that hideSoftInputFromWindow needs.
        hideKeyboard();
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // The listener is called first, with BUTTON_NEGATIVE as the reason and -1 as the third
        // value, and then the default back handling runs.
        listener.onDatePickerCancelled(this, BUTTON_NEGATIVE, -1);
        super.onBackPressed();
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
        // Any earlier date is clamped to month 0, day 1 of year 1949, and the picker itself is
        // moved there too. The below-January test only catches negative months.
        if (year < 1949
                || year == 1949
                && (monthOfYear < Calendar.JANUARY || monthOfYear == Calendar.JANUARY
                && dayOfMonth < 1)) {
            view.updateDate(1949, 0, 1);
            year = 1949;
            monthOfYear = 0;
            dayOfMonth = 1;
        }
        // The title is refreshed on every change unless a custom title is set.
        calendar.set(year, monthOfYear, dayOfMonth);
        if (customTitle == null) {
            this.setTitle(DateMoneyUtils.formatFullDate(calendar.getTime()));
        } else {
            this.setTitle(customTitle);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (customTitle == null) {
            this.setTitle(DateMoneyUtils.formatFullDate(calendar.getTime()));
        } else {
            this.setTitle(customTitle);
        }
        // This reads back the millis that onSaveInstanceState stored under "date"; super restores
        // the picker's own fields.
        calendar.setTimeInMillis(savedInstanceState.getLong("date"));
    }

    @Override
    public Bundle onSaveInstanceState() {
        final Bundle stateBundle = super.onSaveInstanceState();
        stateBundle.putLong("date", this.calendar.getTimeInMillis());
        return stateBundle;
    }

    @Override
    public void show() {
        super.show();
        if (customTitle == null) {
            this.setTitle(DateMoneyUtils.formatFullDate(calendar.getTime()));
        } else {
            this.setTitle(customTitle);
        }
    }

    public interface CustomDatePickerListener {
        void onDatePickerCancelled(DialogInterface dialog, int reason, long sku);
    }
}
