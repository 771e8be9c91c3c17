/*
 * Saves two accounts with income and expenses of the current month, opens the drawer on its
 * balances section and waits until both rows are shown. It then compares each row's name and
 * formatted balance.
 */
package app.transactions;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.testing.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccountBalanceFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        // Banco ends at 100.00 + 1000.00 - 250.00 = 850.00, and Carteira at 20.00 - 5.00 = 15.00.
        int bank = ScreensData.account("Banco", "100.00");
        int wallet = ScreensData.account("Carteira", "20.00");
        int salary = ScreensData.category("Salário", AccountTransactionType.RECEITA);
        int market = ScreensData.category("Mercado", AccountTransactionType.DESPESA);
        ScreensData.transaction(AccountTransactionType.RECEITA, bank, salary, ScreensData.month(0, 2), "1000.00", "Salário", true, 0);
        ScreensData.transaction(AccountTransactionType.DESPESA, bank, market, ScreensData.month(0, 3), "250.00", "Mercado", true, 0);
        ScreensData.transaction(AccountTransactionType.DESPESA, wallet, market, ScreensData.month(0, 3), "5.00", "Pão", true, 0);
    }

    @Test
    public void drawerBalancesListEachAccountWithItsBalance() throws Exception {
        Intent extras = new Intent();
        // The same filtroTipoData value that GraphFragmentTest's wholeMonth sets.
        extras.putExtra("filtroTipoData", 2);
        FragmentActivity activity = ScreensData.drawer("C", extras);
        // Rows load asynchronously, so the test polls until the current page holds both accounts
        // before it reads them.
        AppState.waitFor(() -> {
            View page = ScreensData.currentPage(activity);
            return page != null && ScreensData.rows(page).size() == 2;
        });

        View page = ScreensData.currentPage(activity);
        assertEquals(Arrays.asList(
                Arrays.asList("Banco", ScreensData.money("850.00")),
                Arrays.asList("Carteira", ScreensData.money("15.00"))), ScreensData.rows(page));
    }
}
