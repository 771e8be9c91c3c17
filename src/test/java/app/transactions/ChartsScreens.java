package app.transactions;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obnotec.controller.activities.NavigationDrawerActivity;
import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.utils.DateMoneyUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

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

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static int account(String name) {
        Account2 account = new Account2();
        account.setName(name);
        account.setActive(true);
        account.setInitialValue(new BigDecimal("0.00"));
        new AccountManager2(context()).saveAccount(account);
        return account.getAccountId();
    }

    static int category(String name, Integer parentId, String color) {
        Category category = new Category();
        category.setName(name);
        category.setParentId(parentId);
        category.setColor(color);
        category.setType(AccountTransactionType.DESPESA.getValue());
        new CategoryManager(context()).saveCategory(category);
        return category.getCategoryId();
    }

    /** Day 1 of the current month plus the given days. */
    static long thisMonth(int day) {
        return DateMoneyUtils.addMonthsAndDays(DateMoneyUtils.getCurrentFirstDayOfMonthMillis(), 0, day - 1);
    }

    static void expense(int accountId, int categoryId, long date, String amount) {
        RecurringEntryInput entry = RecurringEntryInput.createNew(date, accountId, categoryId, AccountTransactionType.DESPESA.getValue());
        entry.setDescription("Despesa " + amount);
        entry.setAmount(new BigDecimal(amount));
        new RecurrenceService(context()).save(entry);
    }

    /** Starts the drawer on the section with this key ("O", "G", "S", "CC") and extra state. */
    static FragmentActivity openSection(String key, Intent extras) {
        Intent intent = new Intent(context(), NavigationDrawerActivity.class);
        intent.putExtra("secao", key);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(NavigationDrawerActivity.class, intent).setup().get();
    }

    /** Runs the main looper, letting the screens' background loads finish, until done holds. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (Boolean.TRUE.equals(done.call())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("screen did not load");
    }

    /** The first fragment of this type anywhere under the activity. */
    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity, type, null);
    }

    /** The month tab of this type showing this month (the pager keeps its neighbours too). */
    static <T extends PeriodFragment> T page(FragmentActivity activity, Class<T> type, long month) {
        return find(activity, type, month);
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type, Long month) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            T found = find(f, type, month);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends Fragment> T find(Fragment fragment, Class<T> type, Long month) {
        if (type.isInstance(fragment) && fragment.getView() != null
                && (month == null || ((PeriodFragment) fragment).getAccountId() == month)) {
            return type.cast(fragment);
        }
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            T found = find(child, type, month);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
