/*
 * Saves a parent category with a child, another root category and an expense in each for this
 * month. It then opens the drawer on its graph section, on the pie graph or on the line graph. The
 * pie test checks the sums by root category and drills one level into the parent. The line test
 * checks that the line has one point for each day of the month.
 */
package app.transactions;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.obnotec.R;
import com.obnotec.testing.AppState;
import com.obnotec.utils.DateMoneyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GraphFragmentTest {

    private int home;
    private int rent;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        int bank = ChartsScreens.account("Banco");
        home = ChartsScreens.category("Casa", null, "#123456");
        // Aluguel has Casa as its parent and no colour of its own.
        rent = ChartsScreens.category("Aluguel", home, null);
        int fun = ChartsScreens.category("Lazer", null, "#654321");
        ChartsScreens.expense(bank, rent, ChartsScreens.thisMonth(1), "300.00");
        ChartsScreens.expense(bank, home, ChartsScreens.thisMonth(1), "50.00");
        ChartsScreens.expense(bank, fun, ChartsScreens.thisMonth(1), "20.00");
    }

    private static Intent wholeMonth(int graphType) {
        Intent extras = new Intent();
        extras.putExtra("filtroTipoData", 2);
        // 0 opens the pie by category and 1 opens the balance line, going by the two tests that
        // use it.
        extras.putExtra("currentGraphType", graphType);
        return extras;
    }

    @Test
    public void pieSumsExpensesByCategoryAndDrillingShowsTheChildren() throws Exception {
        FragmentActivity activity = ScreensData.drawer("G", wholeMonth(0));
        AppState.waitFor(() -> {
            GraphFragment.ExpenseCategoryGraph g = ChartsScreens.find(activity, GraphFragment.ExpenseCategoryGraph.class);
            return g != null && g.pieChart != null && g.pieChart.getData() != null;
        });
        GraphFragment.ExpenseCategoryGraph graph = ChartsScreens.find(activity, GraphFragment.ExpenseCategoryGraph.class);

        // Top level: each root category with its subtree's sum.
        PieData top = graph.pieChart.getData();
        // Two slices, one for each root: Casa holds 300.00 + 50.00 = 350.00 from itself and
        // Aluguel, and Lazer holds 20.00.
        assertEquals(2, top.getXValCount());
        assertEquals(350f, valueOf(top, "Casa"), 0.001f);
        assertEquals(20f, valueOf(top, "Lazer"), 0.001f);

        // Drilling into Casa shows its own amount in brackets and its child.
        graph.getSelectedCategoryIds().add(0, home);
        graph.refreshView(false);
        PieData level = ((PieChart) graph.getView().findViewById(R.id.piegraph)).getData();
        assertEquals(2, level.getXValCount());
        // At Casa's level, Casa's own 50.00 shows under its name in brackets beside its child's
        // 300.00.
        assertEquals(50f, valueOf(level, "[Casa]"), 0.001f);
        assertEquals(300f, valueOf(level, "Aluguel"), 0.001f);
    }

    @Test
    public void lineHasOneEntryADay() throws Exception {
        FragmentActivity activity = ScreensData.drawer("G", wholeMonth(1));
        AppState.waitFor(() -> {
            GraphFragment.BalanceLineGraph g = ChartsScreens.find(activity, GraphFragment.BalanceLineGraph.class);
            return g != null && ((LineChart) g.getView().findViewById(R.id.linegraph)).getData() != null;
        });
        GraphFragment.BalanceLineGraph graph = ChartsScreens.find(activity, GraphFragment.BalanceLineGraph.class);
        LineChart chart = graph.getView().findViewById(R.id.linegraph);

        // The number of days in the current month, for example 30 for a 30-day month; both the x
        // values and the entries must match it.
        int days = DateMoneyUtils.getLastDayOfCurrentMonth().get(Calendar.DAY_OF_MONTH);
        assertEquals(days, chart.getData().getXValCount());
        assertEquals(days, chart.getData().getDataSetByIndex(0).getEntryCount());
    }

    private static float valueOf(PieData data, String label) {
        // The label's position among the x values is the index of its entry in the data set.
        int i = data.getXVals().indexOf(label);
        return data.getDataSet().getEntryForIndex(i).getVal();
    }
}
