/*
 * Saves expenses in two categories for this month and last month, and a year budget with an
 * expense target. It then opens the drawer on its budget section at the current month's page. The
 * test checks the month's spending against the target, and each category's amount from last month
 * against this month's.
 */
package app.transactions;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obnotec.R;
import com.obnotec.testing.AppState;
import com.obnotec.utils.DateMoneyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import app.billing.GoalManager;
import app.model.YearBudget;

@RunWith(RobolectricTestRunner.class)
public class BudgetFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        int bank = ChartsScreens.account("Banco");
        int market = ChartsScreens.category("Mercado", null, "#123456");
        int fun = ChartsScreens.category("Lazer", null, "#654321");
        ChartsScreens.expense(bank, market, ChartsScreens.thisMonth(1), "200.00");
        ChartsScreens.expense(bank, fun, ChartsScreens.thisMonth(1), "50.00");
        // The 1st of last month, so Mercado has 100.00 to compare with this month's 200.00.
        ChartsScreens.expense(bank, market, DateMoneyUtils.addMonthsAndDays(ChartsScreens.thisMonth(1), -1, 0), "100.00");

        YearBudget budget = new YearBudget();
        budget.setYear(DateMoneyUtils.getCurrentYear());
        budget.setExpenseBudget(new BigDecimal("1000.00"));
        budget.setIncomeBudget(new BigDecimal("0.00"));
        // The budget is for the current year, so the month's page shows its 1000.00 expense
        // target.
        new GoalManager(ScreensData.context()).saveGoal(budget);
    }

    @Test
    public void monthShowsSpentAgainstPlannedAndEachCategoryAgainstLastMonth() throws Exception {
        long month = DateMoneyUtils.getCurrentFirstDayOfMonthMillis();
        FragmentActivity activity = ScreensData.drawer("O", null);
        AppState.waitFor(() -> {
            // The pager also keeps the neighbouring months' pages, so the page is looked up by its
            // month.
            BudgetFragment.BudgetInnerFragment page = ChartsScreens.page(activity, BudgetFragment.BudgetInnerFragment.class, month);
            return page != null && rows(page).getChildCount() > 0;
        });
        BudgetFragment.BudgetInnerFragment page = ChartsScreens.page(activity, BudgetFragment.BudgetInnerFragment.class, month);

        // The month's expenses against the year's expense budget.
        TextView value = page.getView().findViewById(R.id.orc_visaogeral).findViewById(R.id.value);
        // 200.00 + 50.00 spent this month, set against the 1000.00 target.
        assertEquals(money("250.00") + " / " + money("1000.00"), value.getText().toString());

        // Each category: last month's amount / this month's.
        assertEquals(money("100.00") + " / " + money("200.00"), rowOf(page, "Mercado"));
        // Lazer had nothing last month, so its left side is zero.
        assertEquals(money("0.00") + " / " + money("50.00"), rowOf(page, "Lazer"));
    }

    private static ViewGroup rows(BudgetFragment.BudgetInnerFragment page) {
        return page.getView().findViewById(R.id.orc_maioresvariacoes).findViewById(R.id.container_variacoes);
    }

    private static String rowOf(BudgetFragment.BudgetInnerFragment page, String category) {
        ViewGroup rows = rows(page);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Finds the row by its text label and returns the value text of that row; if no row
            // matches, the method returns null and the assertion fails.
            if (category.equals(((TextView) rows.getChildAt(i).findViewById(R.id.list_text)).getText().toString())) {
                return ((TextView) rows.getChildAt(i).findViewById(R.id.list_value)).getText().toString();
            }
        }
        return null;
    }

    private static String money(String amount) {
        // Formats the amount with the app's own formatter, so the expected text uses the same
        // currency format as the screen.
        return DateMoneyUtils.formatCurrency(new BigDecimal(amount), true);
    }
}
