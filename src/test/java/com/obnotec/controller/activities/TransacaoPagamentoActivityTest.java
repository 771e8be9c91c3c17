package com.obnotec.controller.activities;

import static com.obnotec.controller.activities.FormTesting.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.utils.BillingPeriods;
import com.obnotec.utils.DateMoneyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import app.billing.InvoiceManager;
import app.billing.RecurrenceService;
import app.billing.RecurrenceService.RecurringEntryInput;

/** J19: paying a card's invoice from its debit account, opened as the invoice list opens it. */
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
        int cartao = card("Visa", 10, 3, banco);
        long today = DateMoneyUtils.getToday().getTimeInMillis();
        RecurringEntryInput purchase = RecurringEntryInput.createNew(today, cartao, semCategoria, AccountTransactionType.DESPESA.getValue());
        purchase.setAmount(new BigDecimal("100.00"));
        purchase.setDescription("Mercado");
        purchase.setInvoiceDate(BillingPeriods.periodStartOf(10, 3, today));
        new RecurrenceService(context()).save(purchase);
        long invoiceDate = BillingPeriods.periodStartOf(10, 3, today);

        NavigationDrawerActivity drawer = drawer(4);
        ActivityHelper.openPaymentTransaction(drawer, invoiceDate, cartao);
        TransacaoPagamentoActivity form = Robolectric.buildActivity(TransacaoPagamentoActivity.class,
                shadowOf(drawer).getNextStartedActivity()).setup().get();
        save(form);

        InvoiceManager.Invoice invoice = new InvoiceManager(form).getInvoice(cartao, invoiceDate);
        assertEquals(InvoiceManager.Invoice.PaymentStatus.PAGO, invoice.getPaymentStatus(monthsFromNow(24)));
        assertEquals(0, new BigDecimal("900.00").compareTo(balance(banco)));
    }
}
