/*
 * Builds and shows an alert dialog with two number pickers, for month and year, offering 101 years
 * from minYear upward. The constructor precomputes capitalized long and short month names and
 * inflates the picker layout once. buildWithTitle, or build, must then set the ranges, starting
 * values and buttons and create the dialog before show is called. The getters read the pickers
 * once the user answers, and every build reuses the same inflated view.
 */
package com.obnotec.controller.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.obnotec.R;
import com.obnotec.utils.DateMoneyUtils;

import java.util.Calendar;

@SuppressLint("InflateParams")
public class MonthYearPicker {
    private String monthNames[] = new String[12];
    private String monthLabels[] = new String[12];
    private NumberPicker monthPicker;
    private NumberPicker yearPicker;
    private int currentMonth;
    private int currentYear;
    private AlertDialog dialog;
    private Activity activity;
    private boolean built = false;
    private View view;

    private int minYear;

    public MonthYearPicker(Activity activity) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateMoneyUtils.getCurrentFirstDayOfMonthMillis());
        calendar.set(Calendar.MONTH, Calendar.JANUARY);

        minYear = calendar.get(Calendar.YEAR);

        for (int i = 0; i < monthNames.length; i++) {
            calendar.set(Calendar.MONTH, i);
            monthNames[i] = DateMoneyUtils.capitalize(DateMoneyUtils.formatLongMonth(calendar.getTimeInMillis()));
            monthLabels[i] = DateMoneyUtils.capitalize(DateMoneyUtils.formatMonthShort(calendar.getTimeInMillis()));
        }

        this.activity = activity;

        LayoutInflater inflater = activity.getLayoutInflater();
        view = inflater.inflate(R.layout.month_year_picker_view, null);
    }

    public void buildWithTitle(int titleRes, int selectedMonth, int selectedYear,
                               DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        int maxYear = minYear + 100;
        // Get current month
        Calendar calendar = Calendar.getInstance();
        currentMonth = calendar.get(Calendar.MONTH);

        // Get current year
        currentYear = calendar.get(Calendar.YEAR);

        // Verifica se o mês a ser apresentado como padrão está no intervalo
        if (selectedMonth > 11 || selectedMonth < -1) {
            // Months outside -1 to 11 fall back to the current month. -1 passes this test and is
            // mapped to the current month below, so it means no preference.
            selectedMonth = currentMonth;
        }

        // Verifica se o ano a ser apresentado como padrão está no intervalo
        if (selectedYear < minYear || selectedYear > maxYear) {
            // Years outside minYear to minYear + 100 fall back to the current year: with minYear
            // at 2000, a selected 1990 becomes the current year.
            selectedYear = currentYear;
        }

        if (selectedMonth == -1) {
            selectedMonth = currentMonth;
        }

        if (selectedYear == -1) {
            selectedYear = currentYear;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // A view can have only one parent, so the reused view is detached from an earlier dialog
        // before setView.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        builder.setView(view);

        monthPicker = (NumberPicker) view.findViewById(R.id.monthNumberPicker);
        monthPicker.setDisplayedValues(monthLabels);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(monthNames.length - 1);

        yearPicker = (NumberPicker) view.findViewById(R.id.yearNumberPicker);
        yearPicker.setMinValue(minYear);
        yearPicker.setMaxValue(maxYear);

        monthPicker.setValue(selectedMonth);
        yearPicker.setValue(selectedYear);

        // Blocking descendant focus keeps the pickers' text fields from taking focus, so the
        // keyboard stays closed and values are chosen by scrolling.
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        builder.setTitle(activity.getString(titleRes));
        builder.setPositiveButton(activity.getString(R.string.positive_button_text), okListener);
        builder.setNegativeButton(activity.getString(R.string.negative_button_text), cancelListener);

        built = true;
        dialog = builder.create();
    }

    public void build(int selectedDay, int selectedMonth, DialogInterface.OnClickListener okListener,
                      DialogInterface.OnClickListener cancelListener) {
        // Its two ints are passed on as the month and the year, in that order, under the default
        // title.
        buildWithTitle(R.string.alert_dialog_title, selectedDay, selectedMonth, okListener, cancelListener);
    }

    /**
     * Returns a month index from 0 to 11, with 0 for January; it is valid only after a build has
     * assigned the pickers.
     */
    public int getSelectedMonth() {
        return monthPicker.getValue();
    }

    public int getSelectedYear() {
        return yearPicker.getValue();
    }

    /**
     * Takes effect at the next build, since buildWithTitle reads minYear when setting the year
     * range and its checks.
     */
    public void setMinYear(int minYear) {
        this.minYear = minYear;

    }

    public void show() {
        if (!built) {
            throw new IllegalStateException("Build picker before use");
        }

        dialog.show();
    }
}
