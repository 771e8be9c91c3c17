/*
 * Checks that a credit card made through the FAB in the drawer's card section ("CC") is saved by
 * the form. The card must then show in the accounts edit list, right under the credit cards
 * heading.
 */
package com.obnotec.controller.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.obnotec.R;
import com.obnotec.testing.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CartaoCreditoActivityTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @Test
    public void cardSavedInTheFormIsListedAmongTheCards() throws Exception {
        // The drawer's card section: its "+" menu makes a new card.
        NavigationDrawerActivity list = Robolectric.buildActivity(NavigationDrawerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NavigationDrawerActivity.class).putExtra("secao", "CC")).setup().get();
        Intent newCard = AdminTesting.tapFab(list, R.string.fab_cartao);
        assertEquals(CartaoCreditoActivity.class.getName(), newCard.getComponent().getClassName());

        CartaoCreditoActivity form = Robolectric.buildActivity(CartaoCreditoActivity.class, newCard).setup().get();
        ((EditText) form.findViewById(R.id.ctcNome)).setText("Cartão Roxo");
        ((EditText) form.findViewById(R.id.ctcValorLimite)).setText("150000");
        AdminTesting.save(form);
        assertTrue(form.isFinishing());
        // After a successful save the form finishes with result code 100.
        assertEquals(100, shadowOf(form).getResultCode());

        // A new EditContasActivity reads the saved data, and rows flattens every row's texts into
        // one list.
        List<String> rows = AdminTesting.rows(Robolectric.buildActivity(ContasActivity.EditContasActivity.class).setup().get());
        int section = rows.indexOf(list.getString(R.string.txt_cartoes_credito));
        // Using rows.toString() as the message prints the whole list when the heading is missing.
        assertTrue(rows.toString(), section >= 0);
        // The card's name must be the text right after the heading, that is, the first entry under
        // it.
        assertEquals("Cartão Roxo", rows.get(section + 1));
    }
}
