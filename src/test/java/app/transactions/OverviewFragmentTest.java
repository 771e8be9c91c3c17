/*
 * Checks that the drawer's overview section ("V") sums the current month's income and expenses and
 * shows their difference. Two paid entries fall on day 1 of this month and a third on day 1 of
 * last month. Only the first two must count.
 */
package app.transactions;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obnotec.R;
import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.testing.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverviewFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        int bank = ScreensData.account("Banco", "0.00");
        int salary = ScreensData.category("Salário", AccountTransactionType.RECEITA);
        int market = ScreensData.category("Mercado", AccountTransactionType.DESPESA);
        ScreensData.transaction(AccountTransactionType.RECEITA, bank, salary, ScreensData.month(0, 1), "1000.00", "Salário", true, 0);
        ScreensData.transaction(AccountTransactionType.DESPESA, bank, market, ScreensData.month(0, 1), "250.00", "Mercado", true, 0);
        // Dated in the previous month, so its 99.00 must not reach any of the three totals.
        ScreensData.transaction(AccountTransactionType.DESPESA, bank, market, ScreensData.month(-1, 1), "99.00", "Mês passado", true, 0);
    }

    @Test
    public void drawerOverviewShowsTheMonthsIncomeExpensesAndBalance() throws Exception {
        Intent extras = new Intent();
        // The int extra filtroTipoData, set to 2, is merged into the drawer intent along with the
        // secao key.
        extras.putExtra("filtroTipoData", 2);
        FragmentActivity activity = ScreensData.drawer("V", extras);
        // The income view is looked up again on each check and may be null or empty until the
        // section fills it, so the wait requires non-empty text.
        AppState.waitFor(() -> {
            View income = activity.findViewById(R.id.text_view_entradas);
            return income != null && ((TextView) income).getText().length() > 0;
        });

        assertEquals(ScreensData.money("1000.00"), ((TextView) activity.findViewById(R.id.text_view_entradas)).getText().toString());
        // Expenses are expected as a negative amount, and the balance is 1000.00 - 250.00 =
        // 750.00, all in the app's currency format.
        assertEquals(ScreensData.money("-250.00"), ((TextView) activity.findViewById(R.id.text_view_saidas)).getText().toString());
        assertEquals(ScreensData.money("750.00"), ((TextView) activity.findViewById(R.id.text_view_saldo)).getText().toString());
    }
}
