package com.obnotec.utils;

import java.util.Calendar;

/**
 * Invoice periods of a credit card with a due day and a closing day of the month. An invoice is
 * named by its invoice date, the first day of the month it falls due in. Purchases up to and
 * including the closing day belong to the invoice that closes that day; when the due day is not
 * after the closing day, that invoice falls due in the month after the closing. Days past the end
 * of a month fall on its last day. Every date returned is at noon, as in DateMoneyUtils.
 */
public final class BillingPeriods {
    private BillingPeriods() {
    }

    /**
     * The date with the given day in the month of time.
     */
    public static long dateOfDay(int day, long time) {
        Calendar calendar = DateMoneyUtils.getCalendar(time);
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return calendar.getTimeInMillis();
    }

    /**
     * The invoice date of a purchase made at time.
     */
    public static long periodStartOf(int dueDay, int closingDay, long time) {
        long month = DateMoneyUtils.getFirstDayOfMonthMillis(time);
        if (DateMoneyUtils.getDayOfMonth(time) > DateMoneyUtils.getDayOfMonth(dateOfDay(closingDay, time))) {
            month = DateMoneyUtils.addMonthsAndDays(month, 1, 0);
        }
        return dueDay > closingDay ? month : DateMoneyUtils.addMonthsAndDays(month, 1, 0);
    }

    /**
     * The invoice date of a purchase made today: the invoice still open.
     */
    public static long nextPeriodStart(int dueDay, int closingDay) {
        return periodStartOf(dueDay, closingDay, DateMoneyUtils.getToday().getTimeInMillis());
    }

    /**
     * The closing date of the invoice dated invoiceDate: the last day of its purchases.
     */
    public static long periodStart(int dueDay, int closingDay, long invoiceDate) {
        long closingMonth = dueDay > closingDay ? invoiceDate : DateMoneyUtils.addMonthsAndDays(invoiceDate, -1, 0);
        return dateOfDay(closingDay, closingMonth);
    }

    /**
     * The first day of the purchases of the invoice dated invoiceDate: the day after the previous
     * invoice closed.
     */
    public static long periodEnd(int dueDay, int closingDay, long invoiceDate) {
        long previous = periodStart(dueDay, closingDay, DateMoneyUtils.addMonthsAndDays(invoiceDate, -1, 0));
        return DateMoneyUtils.addMonthsAndDays(previous, 0, 1);
    }
}
