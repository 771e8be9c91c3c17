/*
 * Walks the goal flow under Robolectric, starting from the drawer opened on its goals section
 * (extra "S"). The floating button leads to the goal category chooser, and tapping a category
 * opens the form with that category's id. A plain save there stores one not-concluded goal
 * carrying the category's description and a 3000,00 target. The goal is then reopened by id, a
 * deposit typed into the saved-so-far field is saved, and a third form instance must read it back.
 */
package com.obnotec.controller.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.obnotec.R;
import com.obnotec.model.types.GoalStatus;
import com.obnotec.testing.AppState;
import com.obnotec.utils.DateMoneyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.List;

import app.billing.InstallmentService;
import app.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class SonhoActivityTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @Test
    public void goalCreatedFromACategoryKeepsWhatIsDepositedIntoIt() throws Exception {
        // The goals screen's "+" menu goes through the goal category choice.
        NavigationDrawerActivity goalsScreen = Robolectric.buildActivity(NavigationDrawerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NavigationDrawerActivity.class).putExtra("secao", "S")).setup().get();
        Intent chooseCategory = AdminTesting.tapFab(goalsScreen, R.string.fab_sonho);
        assertEquals(SonhoCategoriaActivity.class.getName(), chooseCategory.getComponent().getClassName());
        SonhoCategoriaActivity categories = Robolectric.buildActivity(SonhoCategoriaActivity.class, chooseCategory).setup().get();
        // "Fazer uma viagem": the row shows its last word large.
        AdminTesting.tapRow(categories, "viagem");
        Intent create = shadowOf(categories).getNextStartedActivity();
        // The chosen category reaches the form as sonCatId; the trip category is expected to have
        // id 1.
        assertEquals(1, create.getIntExtra("sonCatId", 0));

        SonhoActivity form = Robolectric.buildActivity(SonhoActivity.class, create).setup().get();
        AdminTesting.save(form);
        // The form is saved without any field changed, so the stored description and target come
        // from the category alone.
        assertEquals(100, shadowOf(form).getResultCode());

        List<InstallmentService.InstallmentEntry> goals = new InstallmentService(RuntimeEnvironment.getApplication())
                .listByStatus(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()),
                        DateMoneyUtils.getCurrentFirstDayOfMonthMillis(), GoalStatus.NAOCONCLUIDO);
        // Listing not-concluded goals from the current month's first day must find only the goal
        // just created; its target is read through getInterest.
        assertEquals(1, goals.size());
        assertEquals("Fazer uma viagem", goals.get(0).getDescription());
        assertEquals(new BigDecimal("3000.00"), goals.get(0).getInterest());
        // This id opens the same goal again in edit mode, passed as sonId.
        int id = goals.get(0).getInstallmentId();

        // A deposit: what has been saved so far goes up from 0,00 to 500,00.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), SonhoActivity.class).putExtra("sonId", id);
        SonhoActivity deposit = Robolectric.buildActivity(SonhoActivity.class, edit).setup().get();
        EditText saved = deposit.findViewById(R.id.sonSaldoAtual);
        assertEquals(DateMoneyUtils.formatCurrencyWithoutSymbol(new BigDecimal("0.00"), true), saved.getText().toString());
        // The deposit is typed as cents: 50000 must be read back as 500,00.
        saved.setText("50000");
        AdminTesting.save(deposit);
        assertEquals(100, shadowOf(deposit).getResultCode());

        // A new instance reads the goal from storage, so 500,00 shown there proves the deposit was
        // saved; idling the looper first lets the form finish filling its fields.
        SonhoActivity again = Robolectric.buildActivity(SonhoActivity.class, edit).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(DateMoneyUtils.formatCurrencyWithoutSymbol(new BigDecimal("500.00"), true),
                ((EditText) again.findViewById(R.id.sonSaldoAtual)).getText().toString());
    }
}
