/*
 * Checks that a card purchase split into two installments puts one pending item into each of two
 * consecutive invoices and none into the third. The form is opened from the drawer FAB's intent
 * and filled with the FormTesting helpers. The invoices are then looked up by the period start
 * that BillingPeriods computes from the same card days.
 */
package com.obnotec.controller.activities;

import static com.obnotec.controller.activities.FormTesting.*;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Spinner;

import com.obnotec.R;
import com.obnotec.model.types.InstallmentType;
import com.obnotec.utils.BillingPeriods;
import com.obnotec.utils.DateMoneyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.billing.InvoiceManager;

/** A card purchase in installments, opened from the drawer's FAB menu. */
@RunWith(RobolectricTestRunner.class)
public class TransacaoCartaoActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @After
    public void tearDown() {
        FormTesting.tearDown();
    }

    @Test
    public void aPurchaseInTwoInstallmentsLandsInTwoInvoices() {
        // The 10 and 3 passed here are passed again to BillingPeriods.periodStartOf below, so the
        // invoice dates looked up match this card's periods.
        int cartao = card("Visa", 10, 3, null);
        TransacaoCartaoActivity form = Robolectric.buildActivity(TransacaoCartaoActivity.class,
                AdminTesting.tapFab(drawer(), R.string.fab_compra_cartao)).setup().get();
        answerCalculator(form, 'D', "50.00");

        form.findViewById(R.id.trsConsolidada).performClick();
        form.findViewById(R.id.btMaisOpcoes).performClick();
        ((Spinner) form.findViewById(R.id.trsRepeticao)).setSelection(InstallmentType.PARCELAMENTO.getIndex());
        ShadowLooper.idleMainLooper();
        ((EditText) form.findViewById(R.id.trsParcelaFim)).setText("2");
        save(form);

        // Start of the card period that contains today. One installment is expected in this
        // invoice and one in the next month's.
        long first = BillingPeriods.periodStartOf(10, 3, DateMoneyUtils.getToday().getTimeInMillis());
        InvoiceManager invoices = new InvoiceManager(form);
        assertEquals(1, invoices.getInvoice(cartao, first).getPendingItems().size());
        // The second installment lands exactly one calendar month after the first period start.
        assertEquals(1, invoices.getInvoice(cartao, DateMoneyUtils.addMonthsAndDays(first, 1, 0)).getPendingItems().size());
        // The third period must stay empty, which shows the split stopped at two installments.
        assertEquals(0, invoices.getInvoice(cartao, DateMoneyUtils.addMonthsAndDays(first, 2, 0)).getPendingItems().size());
    }
}
