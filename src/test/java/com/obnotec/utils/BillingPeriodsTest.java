package com.obnotec.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BillingPeriodsTest {

    private static long date(int year, int month, int day) {
        return DateMoneyUtils.toMillis(year, month - 1, day);
    }

    @Test
    public void purchaseGoesToTheInvoiceOfItsClosing() {
        // Closes on the 20th, falls due on the 28th of the same month.
        assertEquals(date(2026, 3, 1), BillingPeriods.periodStartOf(28, 20, date(2026, 3, 20)));
        assertEquals(date(2026, 4, 1), BillingPeriods.periodStartOf(28, 20, date(2026, 3, 21)));
        // Closes on the 30th, falls due on the 8th of the next month.
        assertEquals(date(2026, 4, 1), BillingPeriods.periodStartOf(8, 30, date(2026, 3, 10)));
        assertEquals(date(2026, 5, 1), BillingPeriods.periodStartOf(8, 30, date(2026, 3, 31)));
    }

    @Test
    public void periodRunsFromTheDayAfterThePreviousClosingToTheClosing() {
        long invoice = date(2026, 4, 1);
        assertEquals(date(2026, 3, 1), BillingPeriods.periodEnd(8, 30, invoice));
        assertEquals(date(2026, 3, 30), BillingPeriods.periodStart(8, 30, invoice));
        // A closing day past the end of February falls on its last day.
        assertEquals(date(2026, 2, 28), BillingPeriods.periodStart(10, 31, date(2026, 3, 1)));
        assertEquals(date(2026, 3, 10), BillingPeriods.dateOfDay(10, date(2026, 3, 25)));
    }
}
