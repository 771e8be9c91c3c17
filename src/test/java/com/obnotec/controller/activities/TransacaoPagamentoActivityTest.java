/*
 * Creates a card purchase directly through RecurrenceService and opens the card's invoice screen
 * as ParentActivity on the month before. It pages forward to the purchase's invoice and pays it
 * through the payment form that the screen's FAB starts. It then checks that the invoice reads as
 * paid and that the debit account lost the purchase amount. The invoice date is derived in the
 * same way for the purchase, the screen's starting month and the final lookup, so all three line
 * up.
 */
package com.obnotec.controller.activities;

import static com.obnotec.controller.activities.FormTesting.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.obnotec.R;
import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.utils.BillingPeriods;
import com.obnotec.utils.DateMoneyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import app.billing.AccountManager2;
import app.billing.InvoiceManager;
import app.billing.RecurrenceService;
import app.billing.RecurrenceService.RecurringEntryInput;
import app.model.Account2;

/** Paying a card's invoice from its debit account, opened from the invoice's own screen. */
@RunWith(RobolectricTestRunner.class)
public class TransacaoPagamentoActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @After
    public void tearDown() {
        FormTesting.tearDown();
    }

    @Test
    public void payingTheInvoiceClosesItAndLowersThePayingAccount() {
        int banco = account("Banco", "1000.00");
        // The card gets banco as its debit account, the account the payment is expected to draw
        // from.
        int cartao = card("Visa", 10, 3, banco);
        long today = DateMoneyUtils.getToday().getTimeInMillis();
        RecurringEntryInput purchase = RecurringEntryInput.createNew(today, cartao, semCategoria, AccountTransactionType.DESPESA.getValue());
        purchase.setAmount(new BigDecimal("100.00"));
        purchase.setDescription("Mercado");
        // Books the purchase into the invoice of the period containing today, the same date read
        // back later as invoiceDate.
        purchase.setInvoiceDate(BillingPeriods.periodStartOf(10, 3, today));
        new RecurrenceService(context()).save(purchase);
        long invoiceDate = BillingPeriods.periodStartOf(10, 3, today);

        // A blocked card's invoice screen, as the card list opens it, on the month before; paged to
        // the purchase's invoice, its "+" menu pays the invoice shown.
        Calendar monthBefore = DateMoneyUtils.getToday();
        monthBefore.add(Calendar.MONTH, -1);
        AccountManager2 accounts = new AccountManager2(context());
        Account2 blocked = accounts.getAccount(cartao);
        // A non-null updatedAt is what this test uses to make the card blocked before opening its
        // screen.
        blocked.setUpdatedAt(today);
        accounts.saveAccount(blocked);
        // Extras: view 'G', dataAtual at the card's period start one month back, and contas
        // holding only this card.
        Intent invoiceScreen = new Intent(context(), ParentActivity.class).putExtra("view", 'G').putExtra("dataAtual", BillingPeriods.periodStartOf(10, 3, monthBefore.getTimeInMillis()))
                .putIntegerArrayListExtra("contas", new ArrayList<>(Collections.singleton(cartao)));
        ParentActivity screen = Robolectric.buildActivity(ParentActivity.class, invoiceScreen).setup().get();
        ViewPager months = screen.findViewById(R.id.viewpager);
        // One page forward moves from last month's invoice to the one holding the purchase. Idling
        // the looper lets the page change finish before the FAB is tapped.
        months.setCurrentItem(months.getCurrentItem() + 1);
        ShadowLooper.idleMainLooper();
        Intent payment = AdminTesting.tapFab(screen, R.string.fab_pagamento_fatura);
        // The FAB's intent must carry the card being shown, which ties the payment to the paged
        // invoice.
        assertEquals(cartao, payment.getIntExtra("contaId", 0));
        TransacaoPagamentoActivity form = Robolectric.buildActivity(TransacaoPagamentoActivity.class, payment).setup().get();
        save(form);

        InvoiceManager.Invoice invoice = new InvoiceManager(form).getInvoice(cartao, invoiceDate);
        assertEquals(InvoiceManager.Invoice.PaymentStatus.PAGO, invoice.getPaymentStatus(monthsFromNow(24)));
        // 1000.00 less the 100.00 purchase, paid in full from this account.
        assertEquals(0, new BigDecimal("900.00").compareTo(balance(banco)));
    }
}
