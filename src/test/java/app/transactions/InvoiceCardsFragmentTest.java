/*
 * Saves a card with due day 10, closing day 3 and two purchases on the 1st of this month, then
 * checks the card screens against InvoiceManager's own figures. One test compares the card list's
 * amount with the first invoice's amount due today, and reads the toolbar filter. The other opens
 * the invoice screen for the current month and compares the total and the row count with the
 * month's invoice. The expected values come from InvoiceManager, so the tests check what the
 * screens show rather than the billing rules.
 */
package app.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obnotec.R;
import com.obnotec.controller.activities.ParentActivity;
import com.obnotec.model.types.PaymentMethod;
import com.obnotec.testing.AppState;
import com.obnotec.utils.DateMoneyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import app.billing.InvoiceManager;
import app.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class InvoiceCardsFragmentTest {

    private int cardAccount;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        InvoiceManager.CardInvoice card = new InvoiceManager.CardInvoice();
        card.getCardData().setName("Visa Azul");
        card.getCardData().setColor("#1E88E5");
        card.getCardData().setLetter("V");
        card.getCardData().setFlagId(0);
        card.getCardData().setActive(true);
        card.getCardData().setTypeCode(PaymentMethod.CARTAO.getCode());
        card.setDueDay(10);
        // With BillingPeriods' rules, a purchase on the 1st is on or before closing day 3, so it
        // stays in this month; since due day 10 is after 3, the invoice is dated the 1st of this
        // month.
        card.setClosingDay(3);
        card.setLimit(new BigDecimal("2000.00"));
        new InvoiceManager(ScreensData.context()).saveInvoiceEntry(card);
        cardAccount = card.getAccountId();

        int market = ChartsScreens.category("Mercado", null, "#123456");
        // Bought on the 1st, before the closing day: this month's invoice.
        ChartsScreens.expense(cardAccount, market, ChartsScreens.thisMonth(1), "120.00");
        ChartsScreens.expense(cardAccount, market, ChartsScreens.thisMonth(1), "30.00");
    }

    @Test
    public void cardListShowsTheOpenInvoiceTotal() throws Exception {
        InvoiceManager.Invoice open = new InvoiceManager(ScreensData.context())
                .listClosedInvoices(DatabaseHelper.getInstance(ScreensData.context())).get(0);
        BigDecimal due = open.getAmountDueAt(DateMoneyUtils.getToday().getTimeInMillis());
        // A nonzero amount keeps the later comparison from passing on an empty invoice shown as
        // zero.
        assertTrue(due.signum() != 0);

        FragmentActivity activity = ScreensData.drawer("CC", null);
        AppState.waitFor(() -> {
            InvoiceCardsFragment.CardsListFragment list = ChartsScreens.find(activity, InvoiceCardsFragment.CardsListFragment.class);
            return list != null && ((RecyclerView) list.getView().findViewById(R.id.recyclerview)).getChildCount() > 0;
        });
        RecyclerView cards = ChartsScreens.find(activity, InvoiceCardsFragment.CardsListFragment.class).getView().findViewById(R.id.recyclerview);

        assertEquals("Visa Azul", ((TextView) cards.getChildAt(0).findViewById(R.id.list_text_name)).getText().toString());
        // The invoice filter stands in the toolbar, on its first choice.
        Spinner filter = activity.findViewById(R.id.spinner_toolbar);
        assertEquals(View.VISIBLE, filter.getVisibility());
        assertEquals(activity.getString(R.string.txt_faturas_abertas), filter.getSelectedItem());
        assertEquals(DateMoneyUtils.formatCurrency(due, true),
                ((TextView) cards.getChildAt(0).findViewById(R.id.list_text_value)).getText().toString());
    }

    @Test
    public void invoiceScreenListsItsPurchasesAndTotal() throws Exception {
        long month = DateMoneyUtils.getCurrentFirstDayOfMonthMillis();
        InvoiceManager.Invoice invoice = null;
        // The loop leaves the last invoice of the list for the current month.
        for (InvoiceManager.Invoice i : new InvoiceManager(ScreensData.context()).listInvoicesForDate(DatabaseHelper.getInstance(ScreensData.context()), month)) {
            invoice = i;
        }

        Intent intent = new Intent(ScreensData.context(), ParentActivity.class);
        intent.putExtra("view", 'G');
        intent.putExtra("dataAtual", month);
        // The invoice screen is limited to the card's account.
        intent.putIntegerArrayListExtra("contas", new ArrayList<>(Collections.singleton(cardAccount)));
        FragmentActivity activity = Robolectric.buildActivity(ParentActivity.class, intent).setup().get();
        AppState.waitFor(() -> {
            FaturaCartaoFragment.LancamentosFragment list = purchases(activity, month);
            return list != null && list.recyclerView.getAdapter() != null && list.recyclerView.getAdapter().getItemCount() > 0;
        });

        // The total is read from the page of the current month, since the pager keeps neighbouring
        // months as well.
        TextView total = ChartsScreens.page(activity, FaturaCartaoFragment.FaturaCartaoDetailFragment.class, month).getView().findViewById(R.id.list_item_lancamentos).findViewById(R.id.list_text_totallancamentos);
        assertEquals(DateMoneyUtils.formatCurrency(invoice.getAdjustment(), true), total.getText().toString());
        // One month header and the invoice's purchases.
        assertEquals(1 + invoice.getPendingItems().size(), purchases(activity, month).recyclerView.getAdapter().getItemCount());
    }

    private static FaturaCartaoFragment.LancamentosFragment purchases(FragmentActivity activity, long month) {
        FaturaCartaoFragment.FaturaCartaoDetailFragment page = ChartsScreens.page(activity, FaturaCartaoFragment.FaturaCartaoDetailFragment.class, month);
        // Returns null until the month's page and its purchases child, tagged frame_lancamentos,
        // exist, so waitFor keeps polling.
        return page == null ? null : (FaturaCartaoFragment.LancamentosFragment) page.getChildFragmentManager().findFragmentByTag("frame_lancamentos");
    }
}
