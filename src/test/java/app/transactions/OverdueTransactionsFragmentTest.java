/*
 * Checks that the overdue screen lists only unpaid expenses dated before an end date of today. It
 * opens in ParentActivity on view 'F' with that end date. The three expenses cover three cases:
 * past and unpaid, past but paid, and still ahead.
 */
package app.transactions;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.obnotec.R;
import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.testing.AppState;
import com.obnotec.utils.DateMoneyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OverdueTransactionsFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        int bank = ScreensData.account("Banco", "0.00");
        int home = ScreensData.category("Casa", AccountTransactionType.DESPESA);
        // Five days ago and unpaid, so this is the one row expected.
        ScreensData.transaction(AccountTransactionType.DESPESA, bank, home, ScreensData.today(-5), "10.00", "Atrasada", false, 0);
        // Three days ago but marked paid, so it is left out even though it is past due.
        ScreensData.transaction(AccountTransactionType.DESPESA, bank, home, ScreensData.today(-3), "15.00", "Paga", true, 0);
        // Two days ahead, after the dataFim bound of today, so it is not listed.
        ScreensData.transaction(AccountTransactionType.DESPESA, bank, home, ScreensData.today(2), "20.00", "A vencer", false, 0);
    }

    @Test
    public void overdueListsOnlyWhatIsPastDueAndNotPaid() throws Exception {
        Intent extras = new Intent();
        // The end date is a long extra named dataFim, which ScreensData.parent merges into
        // ParentActivity's intent.
        extras.putExtra("dataFim", DateMoneyUtils.getToday().getTimeInMillis());
        FragmentActivity activity = ScreensData.parent('F', extras);
        // Waiting for exactly one row keeps the assertion from reading the list before it has
        // loaded.
        AppState.waitFor(() -> ScreensData.descriptions(activity.findViewById(R.id.fragment_container)).size() == 1);

        assertEquals(Arrays.asList("Atrasada"), ScreensData.descriptions(activity.findViewById(R.id.fragment_container)));
    }
}
