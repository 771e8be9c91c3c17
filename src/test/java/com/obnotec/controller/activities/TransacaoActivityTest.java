/*
 * Drives TransacaoActivity through its widgets under Robolectric in four cases: an expense with a
 * subcategory, a transfer between two accounts, an expense in three installments, and a zero
 * amount. Each test opens the form with the intent the drawer's FAB produces, then fills it
 * through the statically imported FormTesting helpers, which answer the calculator and pickers the
 * form starts. It saves the form and reads the stored transactions and account balances back.
 * FormTesting's reset runs before every test and its tearDown after every test.
 */
package com.obnotec.controller.activities;

import static com.obnotec.controller.activities.FormTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.obnotec.R;
import com.obnotec.model.types.InstallmentType;
import com.obnotec.utils.DateMoneyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.List;

import androidx.fragment.app.DialogFragment;

import app.billing.CategoryManager;
import app.model.Transaction;

/** Expenses, transfers and installments entered in TransacaoActivity, opened from the drawer's FAB menu. */
@RunWith(RobolectricTestRunner.class)
public class TransacaoActivityTest {

    @Before
    public void setUp() throws Exception {
        // The static helpers used below rely on the state this prepares.
        reset();
    }

    @After
    public void tearDown() {
        FormTesting.tearDown();
    }

    /**
     * Taps the drawer's FAB entry with this label and builds the form from the intent that tap
     * starts, so the form receives the same extras the menu sends.
     */
    private TransacaoActivity open(int fabLabel) {
        Intent intent = AdminTesting.tapFab(drawer(), fabLabel);
        return Robolectric.buildActivity(TransacaoActivity.class, intent).setup().get();
    }

    @Test
    public void anExpenseIsSavedAndLowersTheAccountBalance() throws Exception {
        // Starts the account at 100.00. After the 12.34 expense the balance must be 100.00 - 12.34
        // = 87.66.
        int banco = account("Banco", "100.00");
        // A category and its subcategory, made through the categories screens.
        CategoriasActivity list = Robolectric.buildActivity(CategoriasActivity.EditCategoriasActivity.class).setup().get();
        AdminTesting.newCategory(list, "Mercado", null);
        // Feira is saved under Mercado, so picking it takes two taps in the picker: the parent row
        // first, then the child row.
        AdminTesting.newCategory(list, "Feira", "Mercado");
        TransacaoActivity form = open(R.string.fab_despesa);
        // Supplies the amount the form asks its calculator for on start: type 'D', 12.34.
        answerCalculator(form, 'D', "12.34");
        ((EditText) form.findViewById(R.id.trsDescricao)).setText("Padaria");
        form.findViewById(R.id.painelCategoria).performClick();
        // Clicking the category panel starts the picker. The picker is built from that same
        // intent, driven by row taps, and its result code and intent are handed back to the form
        // as if the picker had finished.
        Intent pick = shadowOf(form).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(CategoriasActivity.SelectCategoriasActivity.class, pick).setup().get();
        AdminTesting.tapRow(picker, "Mercado");
        AdminTesting.tapRow(picker, "Feira");
        shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Lets the form handle the delivered result on the main looper before it is saved.
        ShadowLooper.idleMainLooper();

        save(form);

        List<Transaction> saved = transactions(banco);
        assertEquals(1, saved.size());
        assertEquals("Padaria", saved.get(0).getDescription());
        // The stored category id must resolve to the subcategory, not to its parent.
        assertEquals("Feira", new CategoryManager(form).getCategory(saved.get(0).getCategoryId()).getName());
        // Uses compareTo rather than equals because BigDecimal.equals also compares scale, so
        // 12.34 and 12.340 would count as different.
        assertEquals(0, new BigDecimal("12.34").compareTo(saved.get(0).getAmount()));
        assertEquals(0, new BigDecimal("87.66").compareTo(balance(banco)));
    }

    @Test
    public void aTransferMovesTheAmountBetweenTwoAccounts() {
        int banco = account("Banco", "100.00");
        int carteira = account("Carteira", "0.00");
        TransacaoActivity form = open(R.string.fab_transferencia);
        answerCalculator(form, 'T', "40.00");

        // Tapping the account name opens the account picker. The first answer sets the source
        // account.
        form.findViewById(R.id.trsContaNome).performClick();
        answerPicker(form, banco);
        // A new transfer goes on to ask the destination.
        answerPicker(form, carteira);
        save(form);

        // Source 100.00 - 40.00 = 60.00. Destination 0.00 + 40.00 = 40.00.
        assertEquals(0, new BigDecimal("60.00").compareTo(balance(banco)));
        assertEquals(0, new BigDecimal("40.00").compareTo(balance(carteira)));
    }

    @Test
    public void anExpenseInThreeInstallmentsRecursMonthly() {
        int banco = account("Banco", "0.00");
        TransacaoActivity form = open(R.string.fab_despesa);
        answerCalculator(form, 'D', "30.00");

        // The repetition spinner and the end-installment field are set only after these two
        // clicks, in the same order a user follows.
        form.findViewById(R.id.trsConsolidada).performClick();
        form.findViewById(R.id.btMaisOpcoes).performClick();
        ((Spinner) form.findViewById(R.id.trsRepeticao)).setSelection(InstallmentType.PARCELAMENTO.getIndex());
        // Drains the main looper so the spinner's selection is handled before the installment
        // count is typed.
        ShadowLooper.idleMainLooper();
        ((EditText) form.findViewById(R.id.trsParcelaFim)).setText("3");
        save(form);

        List<Transaction> saved = transactions(banco);
        // An end installment of 3 must produce three rows, one per installment.
        assertEquals(3, saved.size());
        // Installment i falls i calendar months after the first, with no day offset: the second
        // one month later, the third two months later.
        for (int i = 1; i < 3; i++) {
            assertEquals(DateMoneyUtils.addMonthsAndDays(saved.get(0).getDate(), i, 0), saved.get(i).getDate().longValue());
        }
    }

    @Test
    public void withoutAnAmountTheFormShowsTheErrorAndSavesNothing() {
        int banco = account("Banco", "100.00");
        TransacaoActivity form = open(R.string.fab_despesa);
        // A zero amount is the missing value that should trigger the error.
        answerCalculator(form, 'D', "0.00");

        save(form);

        // The error appears as a dialog fragment tagged dialog_error. Its message argument must
        // mention the amount field's label.
        DialogFragment error = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("dialog_error");
        assertNotNull(error);
        assertTrue(error.getArguments().getString("message").contains(form.getString(R.string.txt_valor)));
        // The failed save must leave the account with no transactions.
        assertEquals(0, transactions(banco).size());
    }
}
