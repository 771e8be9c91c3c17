/*
 * Checks that the upcoming screen, opened in ParentActivity on view 'D', lists only unpaid
 * expenses dated after today, in date order. Yesterday's entry is the case that must be left out.
 */
package app.transactions;

import static org.junit.Assert.assertEquals;


import androidx.fragment.app.FragmentActivity;

import com.obnotec.R;
import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.testing.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpcomingTransactionsFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        int bank = ScreensData.account("Banco", "0.00");
        int home = ScreensData.category("Casa", AccountTransactionType.DESPESA);
        // One day ago, so it is excluded from the upcoming list.
        ScreensData.transaction(AccountTransactionType.DESPESA, bank, home, ScreensData.today(-1), "10.00", "Ontem", false, 0);
        ScreensData.transaction(AccountTransactionType.DESPESA, bank, home, ScreensData.today(1), "20.00", "Amanhã", false, 0);
        // Three days ahead, so it is listed after Amanhã, which is one day ahead.
        ScreensData.transaction(AccountTransactionType.DESPESA, bank, home, ScreensData.today(3), "30.00", "Depois", false, 0);
    }

    @Test
    public void upcomingListsOnlyWhatIsDueAhead() throws Exception {
        FragmentActivity activity = ScreensData.parent('D', null);
        // Waiting for two rows keeps the comparison from running on a partly loaded list.
        AppState.waitFor(() -> ScreensData.descriptions(activity.findViewById(R.id.fragment_container)).size() == 2);

        assertEquals(Arrays.asList("Amanhã", "Depois"), ScreensData.descriptions(activity.findViewById(R.id.fragment_container)));
    }
}
