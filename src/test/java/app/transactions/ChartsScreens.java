/*
 * Helpers for the chart, budget and card screen tests. They save accounts, categories and single
 * expenses through the app's managers on ScreensData's context and return the new ids. They also
 * find fragments in an open activity by searching the fragment tree depth first, optionally for
 * the page of one month.
 */
package app.transactions;


import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.utils.DateMoneyUtils;


import java.math.BigDecimal;

import app.billing.AccountManager2;
import app.billing.CategoryManager;
import app.billing.RecurrenceService;
import app.billing.RecurrenceService.RecurringEntryInput;
import app.model.Account2;
import app.model.Category;

/**
 * Data saved through the app's own managers, and the drawer opened on one MenuSection, for the
 * budget, chart, goal and card screen tests.
 */
final class ChartsScreens {
    private ChartsScreens() {
    }

    static int account(String name) {
        Account2 account = new Account2();
        account.setName(name);
        account.setActive(true);
        account.setInitialValue(new BigDecimal("0.00"));
        new AccountManager2(ScreensData.context()).saveAccount(account);
        return account.getAccountId();
    }

    static int category(String name, Integer parentId, String color) {
        Category category = new Category();
        category.setName(name);
        category.setParentId(parentId);
        category.setColor(color);
        // Every category made here is an expense category.
        category.setType(AccountTransactionType.DESPESA.getValue());
        new CategoryManager(ScreensData.context()).saveCategory(category);
        return category.getCategoryId();
    }

    /** Day 1 of the current month plus the given days. */
    static long thisMonth(int day) {
        // thisMonth(1) is the 1st itself, and thisMonth(15) is the 15th.
        return DateMoneyUtils.addMonthsAndDays(DateMoneyUtils.getCurrentFirstDayOfMonthMillis(), 0, day - 1);
    }

    static void expense(int accountId, int categoryId, long date, String amount) {
        RecurringEntryInput entry = RecurringEntryInput.createNew(date, accountId, categoryId, AccountTransactionType.DESPESA.getValue());
        entry.setDescription("Despesa " + amount);
        entry.setAmount(new BigDecimal(amount));
        new RecurrenceService(ScreensData.context()).save(entry);
    }

    /** The first fragment of this type anywhere under the activity. */
    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        // A null month makes any instance of the type match, whatever its period.
        return find(activity, type, null);
    }

    /** The month tab of this type showing this month (the pager keeps its neighbours too). */
    static <T extends PeriodFragment> T page(FragmentActivity activity, Class<T> type, long month) {
        return find(activity, type, month);
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type, Long month) {
        // Tries each top-level fragment in turn and returns the first match found in its subtree.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            T found = find(f, type, month);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends Fragment> T find(Fragment fragment, Class<T> type, Long month) {
        // A fragment without a view is skipped, so callers can read its views once it is returned;
        // the cast to PeriodFragment happens only when a month is given, which only page does, for
        // PeriodFragment types.
        if (type.isInstance(fragment) && fragment.getView() != null
                && (month == null || ((PeriodFragment) fragment).getMonthMillis() == month)) {
            return type.cast(fragment);
        }
        // Not a match, so the search goes on into this fragment's children before its siblings.
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            T found = find(child, type, month);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
