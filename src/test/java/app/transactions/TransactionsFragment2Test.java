/*
 * Checks the drawer's statement section ("E"). The current month page lists this month's
 * transactions, and clicking the previous tab in the tab strip switches to last month's page.
 * ScreensData.month places Salário on day 5 and Luz on day 10 of this month, and Aluguel on day 10
 * of last month.
 */
package app.transactions;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.obnotec.R;
import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.testing.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransactionsFragment2Test {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        int bank = ScreensData.account("Banco", "0.00");
        int salary = ScreensData.category("Salário", AccountTransactionType.RECEITA);
        int home = ScreensData.category("Casa", AccountTransactionType.DESPESA);
        ScreensData.transaction(AccountTransactionType.RECEITA, bank, salary, ScreensData.month(0, 5), "1000.00", "Salário", true, 0);
        ScreensData.transaction(AccountTransactionType.DESPESA, bank, home, ScreensData.month(0, 10), "300.00", "Luz", false, 0);
        // Last month's entry, expected only after moving to the previous tab.
        ScreensData.transaction(AccountTransactionType.DESPESA, bank, home, ScreensData.month(-1, 10), "700.00", "Aluguel", true, 0);
    }

    /**
     * Returns the first text of each row on the month page the pager shows. The list stays empty
     * while currentPage returns null, which happens when the adapter or the page fragment is not
     * ready yet.
     */
    private static List<String> descriptions(FragmentActivity activity) {
        List<String> out = new ArrayList<>();
        View page = ScreensData.currentPage(activity);
        if (page != null) {
            for (List<String> row : ScreensData.rows(page)) {
                out.add(row.get(0));
            }
        }
        return out;
    }

    @Test
    public void drawerStatementListsTheMonthsTransactionsAndTheTabsMoveMonths() throws Exception {
        FragmentActivity activity = ScreensData.drawer("E", null);
        // Paid state does not filter here: unpaid Luz is listed after paid Salário, in date order.
        AppState.waitFor(() -> descriptions(activity).size() == 2);
        assertEquals(Arrays.asList("Salário", "Luz"), descriptions(activity));

        // the previous month's tab in the strip the screen put in the app bar
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Child 0 of the strip holds the tab views, so the tab at currentItem - 1 is the previous
        // month; this needs the pager to start past its first page.
        PagerSlidingTabStrip tabs = activity.findViewById(R.id.tab_layout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(pager.getCurrentItem() - 1).performClick();
        // The wait itself is the check: it finishes only once the page lists Aluguel alone.
        AppState.waitFor(() -> descriptions(activity).equals(Arrays.asList("Aluguel")));
    }
}
