/*
 * Checks that the drawer's notifications section ("N") lists only a transaction whose reminder
 * date has already been reached. Three unpaid expenses are saved with different dates and reminder
 * days, and the test compares the list once it has settled on one row.
 */
package app.transactions;

import static org.junit.Assert.assertEquals;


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
public class NotificationsFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        int bank = ScreensData.account("Banco", "0.00");
        int home = ScreensData.category("Casa", AccountTransactionType.DESPESA);
        // Escola is three days ahead with a five-day reminder, so its reminder date is two days
        // before today and it must be listed.
        ScreensData.transaction(AccountTransactionType.DESPESA, bank, home, ScreensData.today(3), "80.00", "Escola", false, 5);
        // Seguro is twenty days ahead with a two-day reminder, so its reminder falls eighteen days
        // from now and it must not be listed.
        ScreensData.transaction(AccountTransactionType.DESPESA, bank, home, ScreensData.today(20), "90.00", "Seguro", false, 2);
        // Zero reminder days means ScreensData never calls setOrder, so this entry has no reminder
        // even though it is due tomorrow.
        ScreensData.transaction(AccountTransactionType.DESPESA, bank, home, ScreensData.today(1), "5.00", "Sem lembrete", false, 0);
    }

    @Test
    public void drawerNotificationsListWhatIsDue() throws Exception {
        FragmentActivity activity = ScreensData.drawer("N", null);
        // The expected row text joins the medium-format date and the description with " | ".
        AppState.waitFor(() -> ScreensData.descriptions(activity.findViewById(R.id.fragment_container)).size() == 1);

        // reminded five days before its date, so its reminder fell two days ago
        assertEquals(Arrays.asList(DateMoneyUtils.formatMediumDateMillis(ScreensData.today(3)) + " | Escola"),
                ScreensData.descriptions(activity.findViewById(R.id.fragment_container)));
    }
}
