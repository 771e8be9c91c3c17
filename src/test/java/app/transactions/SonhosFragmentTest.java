/*
 * Checks the drawer's goals section ("S"). A goal saved through InstallmentService shows on a card
 * with the share reached, and tapping the card shows the amount still missing. The goal is stored
 * in Installment fields: discount carries the 250.00 saved and interest the 1000.00 target, as the
 * test's numbers show.
 */
package app.transactions;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obnotec.R;
import com.obnotec.model.types.ActionType;
import com.obnotec.testing.AppState;
import com.obnotec.utils.DateMoneyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import app.billing.InstallmentService;
import app.model.Installment;

@RunWith(RobolectricTestRunner.class)
public class SonhosFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        Installment goal = new Installment();
        goal.setDescription("Viagem");
        goal.setNumber(1);
        goal.setValue(new BigDecimal("0.5"));
        goal.setPrincipal(new BigDecimal("100.00"));
        // This 250.00 is the saved amount the card reports.
        goal.setDiscount(new BigDecimal("250.00"));
        // This 1000.00 is the target; 250 / 1000 gives the 25% asserted below.
        goal.setInterest(new BigDecimal("1000.00"));
        goal.setUpdatedAt(ChartsScreens.thisMonth(1));
        goal.setCreatedAt(ChartsScreens.thisMonth(1));
        // The due date is twelve months after the base date used for creation and update.
        goal.setDueDate(DateMoneyUtils.addMonthsAndDays(ChartsScreens.thisMonth(1), 12, 0));
        new InstallmentService(ScreensData.context()).saveEntry(goal, ActionType.INSERIR);
    }

    @Test
    public void goalCardShowsItsShareAndOpensOnItsSavedAndMissingAmounts() throws Exception {
        FragmentActivity activity = ScreensData.drawer("S", null);
        // The list fragment is looked up again on each check. The list needs more than one child,
        // because child 0 is the header and the goal card comes next.
        AppState.waitFor(() -> {
            SonhosFragment.SonhosListFragment list = ChartsScreens.find(activity, SonhosFragment.SonhosListFragment.class);
            return list != null && ((RecyclerView) list.getView().findViewById(R.id.listView)).getChildCount() > 1;
        });
        RecyclerView grid = ChartsScreens.find(activity, SonhosFragment.SonhosListFragment.class).getView().findViewById(R.id.listView);

        // Row 0 is the header; row 1 the goal: 250.00 saved of 1000.00.
        View card = grid.getChildAt(1);
        assertEquals("Viagem", ((TextView) card.findViewById(R.id.text_name)).getText().toString());
        assertEquals("25%", ((TextView) card.findViewById(R.id.text_percentage)).getText().toString());

        // Tapping the card opens it with what is still missing.
        card.performClick();
        // Idling the main looper for one second lets the work posted by the click run before the
        // card is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Row 1 is read again after the click instead of reusing the card reference.
        View opened = grid.getChildAt(1);
        // The missing amount is 1000.00 - 250.00 = 750.00, in the app's currency format.
        assertEquals(DateMoneyUtils.formatCurrency(new BigDecimal("750.00"), true),
                ((TextView) opened.findViewById(R.id.text_falta_value)).getText().toString());
    }
}
