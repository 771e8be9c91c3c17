package app.transactions;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnotec.R;

import com.obnotec.controller.activities.NavigationDrawerActivity;
import com.obnotec.controller.activities.ParentActivity;
import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.utils.DateMoneyUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import app.accounts.list.MonthPagerAdapter;
import app.billing.AccountManager2;
import app.billing.CategoryManager;
import app.billing.RecurrenceService;
import app.billing.RecurrenceService.RecurringEntryInput;
import app.model.Account2;
import app.model.Category;

/**
 * Data saved through the app's own managers, the hosts (drawer, ParentActivity) opened on a screen,
 * and the texts it shows, for the screens tests.
 */
final class ScreensData {
    private ScreensData() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static int account(String name, String initialValue) {
        Account2 account = new Account2();
        account.setName(name);
        account.setActive(true);
        account.setTypeCode('D');
        account.setInitialValue(new BigDecimal(initialValue));
        new AccountManager2(context()).saveAccount(account);
        return account.getAccountId();
    }

    static int category(String name, AccountTransactionType type) {
        Category category = new Category();
        category.setName(name);
        category.setColor("#336699");
        category.setType(type.getValue());
        new CategoryManager(context()).saveCategory(category);
        return category.getCategoryId();
    }

    /** Day 1 of the current month moved by the given months, plus the given days. */
    static long month(int months, int day) {
        return DateMoneyUtils.addMonthsAndDays(DateMoneyUtils.getCurrentFirstDayOfMonthMillis(), months, day - 1);
    }

    static long today(int days) {
        return DateMoneyUtils.addMonthsAndDays(DateMoneyUtils.getToday().getTimeInMillis(), 0, days);
    }

    /** Saves a transaction as the forms do; reminderDays is the "lembrete" (0 for none). */
    static void transaction(AccountTransactionType type, int accountId, int categoryId, long date, String amount,
                            String description, boolean paid, int reminderDays) {
        RecurringEntryInput entry = RecurringEntryInput.createNew(date, accountId, categoryId, type.getValue());
        entry.setDescription(description);
        entry.setAmount(new BigDecimal(amount));
        entry.setPaid(paid);
        if (reminderDays > 0) {
            entry.setOrder(reminderDays);
        }
        new RecurrenceService(context()).save(entry);
    }

    static String money(String value) {
        return DateMoneyUtils.formatCurrency(new BigDecimal(value), true);
    }

    /** Starts the drawer on the section with this key, with extra state. */
    static FragmentActivity drawer(String sectionKey, Intent extras) {
        Intent intent = new Intent(context(), NavigationDrawerActivity.class);
        intent.putExtra("secao", sectionKey);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(NavigationDrawerActivity.class, intent).setup().get();
    }

    /** Starts ParentActivity on the view with this char, with extra state. */
    static FragmentActivity parent(char view, Intent extras) {
        Intent intent = new Intent(context(), ParentActivity.class);
        intent.putExtra("view", view);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(ParentActivity.class, intent).setup().get();
    }

    /** The view of the month page the pager shows, once its list has rows; null before. */
    static View currentPage(FragmentActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        if (pager == null || !(pager.getAdapter() instanceof MonthPagerAdapter)) {
            return null;
        }
        PeriodFragment page = ((MonthPagerAdapter) pager.getAdapter()).getBoundFragment(pager.getCurrentItem());
        return page == null ? null : page.getView();
    }

    /** Each row of a list: the texts of one list_main_view. */
    static List<List<String>> rows(View list) {
        List<List<String>> rows = new ArrayList<>();
        RecyclerView recycler = list.findViewById(R.id.recyclerview);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i).findViewById(R.id.list_main_view);
            if (row != null) {
                rows.add(texts(row));
            }
        }
        return rows;
    }

    /** The first text (the description) of each row of the list a host shows. */
    static List<String> descriptions(View list) {
        List<String> out = new ArrayList<>();
        if (list != null && list.findViewById(R.id.recyclerview) != null) {
            for (List<String> row : rows(list)) {
                out.add(row.get(0));
            }
        }
        return out;
    }

    /** The visible texts under a view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
