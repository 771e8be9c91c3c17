package app.transactions;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.data.PieData;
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

        YearBudget budget = new YearBudget();
        budget.setYear(DateMoneyUtils.getCurrentYear());
        budget.setExpenseBudget(new BigDecimal("1000.00"));
        budget.setIncomeBudget(new BigDecimal("0.00"));
        new GoalManager(ChartsScreens.context()).saveGoal(budget);
    }

    @Test
    public void monthShowsSpentAgainstPlannedAndSpentByCategory() throws Exception {
        Intent extras = new Intent();
        extras.putExtra("filtroTipoData", 2);
        FragmentActivity activity = ChartsScreens.openSection("O", extras);
        ChartsScreens.waitFor(() -> {
            GraphFragment.ExpenseCategoryGraph g = ChartsScreens.find(activity, GraphFragment.ExpenseCategoryGraph.class);
            return g != null && g.pieChart != null && g.pieChart.getData() != null;
        });

        BudgetFragment.BudgetInnerFragment month = ChartsScreens.find(activity, BudgetFragment.BudgetInnerFragment.class);
        TextView value = month.getView().findViewById(R.id.orc_visaogeral).findViewById(R.id.value);
        assertEquals(DateMoneyUtils.formatCurrency(new BigDecimal("250.00"), true) + " / "
                + DateMoneyUtils.formatCurrency(new BigDecimal("1000.00"), true), value.getText().toString());

        PieData byCategory = ChartsScreens.find(activity, GraphFragment.ExpenseCategoryGraph.class).pieChart.getData();
        assertEquals(200f, byCategory.getDataSet().getEntryForIndex(byCategory.getXVals().indexOf("Mercado")).getVal(), 0.001f);
        assertEquals(50f, byCategory.getDataSet().getEntryForIndex(byCategory.getXVals().indexOf("Lazer")).getVal(), 0.001f);
    }
}
