/*
 * Drives the account screens under Robolectric, each test starting from a reset app state. The
 * first test creates an account through the list's floating button and the form. It then reads it
 * back from a freshly built list and has a second form with the same name refused. The second test
 * stores an account and the no-category category directly and lists the account. It then deletes
 * the account before its row is tapped, and expects the form it opens to show the server-change
 * warning.
 */
package com.obnotec.controller.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.obnotec.R;
import com.obnotec.model.types.CategoryType;
import com.obnotec.testing.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.List;

import app.billing.AccountManager2;
import app.dao.CategoryDao;
import app.database.DatabaseHelper;
import app.model.Account2;
import app.model.Category;

@RunWith(RobolectricTestRunner.class)
public class ContaActivityTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @Test
    public void accountSavedInTheFormIsListedAndItsNameCannotBeRepeated() throws Exception {
        ContasActivity.EditContasActivity list = Robolectric.buildActivity(ContasActivity.EditContasActivity.class,
                AdminTesting.openFromDrawer(R.string.txt_editar_contas)).setup().get();
        // The floating button's intent must target the account form; the same intent is reused
        // below to open both forms.
        Intent newAccount = AdminTesting.tapFab(list, R.string.fab_conta);
        assertEquals(ContaActivity.class.getName(), newAccount.getComponent().getClassName());

        ContaActivity form = Robolectric.buildActivity(ContaActivity.class, newAccount).setup().get();
        ((EditText) form.findViewById(R.id.cntNome)).setText("Banco Azul");
        AdminTesting.save(form);
        assertTrue(form.isFinishing());
        // Result code 100 is what the saved form reports back; the test pins that exact value, not
        // RESULT_OK.
        assertEquals(100, shadowOf(form).getResultCode());

        // A new list activity is built instead of reusing list, so its rows are read from storage
        // after the save; its first row is the accounts title.
        List<String> rows = AdminTesting.rows(Robolectric.buildActivity(ContasActivity.EditContasActivity.class).setup().get());
        assertEquals(list.getString(R.string.txt_contas), rows.get(0));
        assertTrue(rows.toString(), rows.contains("Banco Azul"));

        // A second form opened with the same intent starts blank; saving the repeated name must
        // keep it open and show the repeated-name error instead of finishing.
        ContaActivity second = Robolectric.buildActivity(ContaActivity.class, newAccount).setup().get();
        ((EditText) second.findViewById(R.id.cntNome)).setText("Banco Azul");
        AdminTesting.save(second);
        assertFalse(second.isFinishing());
        assertEquals(second.getString(R.string.error_conta_nome_repetido), AdminTesting.errorShown(second));
    }

    @Test
    public void anAccountRemovedWhileListedOpensWithAWarning() throws Exception {
        Account2 account = new Account2();
        account.setName("Carteira");
        account.setActive(true);
        account.setInitialValue(BigDecimal.ZERO);
        new AccountManager2(RuntimeEnvironment.getApplication()).saveAccount(account);
        // The built-in category that a removed account's entries move to, as the first sync brings it.
        Category none = new Category();
        none.setName("Sem categoria");
        none.setType(CategoryType.SEM_CATEGORIA.getCode());
        new CategoryDao(RuntimeEnvironment.getApplication()).save(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()), none);
        ContasActivity.EditContasActivity list = Robolectric.buildActivity(ContasActivity.EditContasActivity.class).setup().get();
        // Reading the rows here fills the list while the account still exists, so the tap below
        // hits a row whose account is already gone.
        AdminTesting.rows(list);

        // Removed meanwhile, as a sync from another device does.
        new AccountManager2(list).deleteAccount(account.getAccountId());
        AdminTesting.tapRow(list, "Carteira");
        // The form is built from the intent the tap started, so it receives whatever the list put
        // in it for the removed account.
        ContaActivity form = Robolectric.buildActivity(ContaActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals(form.getString(R.string.error_conta_alterada_servidor), AdminTesting.errorShown(form));
    }
}
