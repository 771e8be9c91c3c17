/*
 * Exercises the budget flow under Robolectric from the drawer opened on its budget section (extra
 * "O"). There the floating button opens the form with an empty list of budgeted years. saveBudget
 * fills and saves a form and hands its result back to the screen. assertShown then waits for the
 * year selector and checks the month pager. A second budget comes from the toolbar's add item, and
 * reopening the first year in edit mode must restore its amounts. Both helpers work on the same
 * screen controller, which saveBudget pauses and stops before each form and restarts and resumes
 * after it.
 */
package com.obnotec.controller.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obnotec.R;
import com.obnotec.testing.AppState;
import com.obnotec.utils.DateMoneyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OrcamentoActivityTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @Test
    public void budgetsSavedStepByStepShowOnTheScreenAndOpenAgainWithTheirAmounts() throws Exception {
        int year = DateMoneyUtils.getCurrentYear();
        // The budget screen's "+" menu opens the form with the years that have a budget (none yet).
        ActivityController<NavigationDrawerActivity> screen = Robolectric.buildActivity(NavigationDrawerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NavigationDrawerActivity.class).putExtra("secao", "O")).setup();
        NavigationDrawerActivity budgetScreen = screen.get();
        Intent open = AdminTesting.tapFab(budgetScreen, R.string.fab_orcamento);
        assertEquals(new ArrayList<Integer>(), open.getIntegerArrayListExtra("anosComOrcamento"));
        OrcamentoActivity form = saveBudget(screen, open);
        // The form's result intent carries the saved year under anoOrcamento; for the first budget
        // that is the current year.
        assertEquals(year, shadowOf(form).getResultIntent().getIntExtra("anoOrcamento", 0));
        // The first budget's months show at once, on the current month.
        assertShown(budgetScreen, year, DateMoneyUtils.getToday().get(Calendar.MONTH));

        // The toolbar's add item makes next year's budget, and the screen moves to its January.
        shadowOf(budgetScreen).clickMenuItem(R.id.menu_item_add);
        saveBudget(screen, shadowOf(budgetScreen).getNextStartedActivity());
        // After the second save, the screen must move to year + 1 and page to January, not to the
        // current month.
        assertShown(budgetScreen, year + 1, Calendar.JANUARY);

        Intent edit = new Intent(RuntimeEnvironment.getApplication(), OrcamentoActivity.class)
                .putExtra("orcAno", year)
                .putIntegerArrayListExtra("anosComOrcamento", new ArrayList<>(Collections.singletonList(year)));
        // Opening with orcAno and that year in anosComOrcamento puts the form in edit mode,
        // checked by its toolbar title below.
        OrcamentoActivity again = Robolectric.buildActivity(OrcamentoActivity.class, edit).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(again.getString(R.string.txt_editar_orcamento), ((TextView) again.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(DateMoneyUtils.formatCurrencyWithoutSymbol(new BigDecimal("3500.00"), true),
                ((EditText) again.findViewById(R.id.orcPrevistoReceita)).getText().toString());
        assertEquals(20, ((SeekBar) again.findViewById(R.id.orcPorcentagem)).getProgress());
        // The slider was left at 20 by saveBudget, and 20% of 3500,00 is 700,00, so the label
        // shows the remaining 2800,00 as planned expense.
        assertEquals(DateMoneyUtils.formatCurrency(new BigDecimal("2800.00"), true),
                ((TextView) again.findViewById(R.id.labelPrevistoDespesa)).getText().toString());
    }

    /** Fills the form's steps, saves, and returns to the screen with the form's result. */
    private static OrcamentoActivity saveBudget(ActivityController<NavigationDrawerActivity> screen, Intent open) throws Exception {
        // The screen is paused and stopped first, as it would be when the form covers it; restart
        // and resume below bring it back once the result is in.
        screen.pause().stop();
        // The income is typed as cents without a separator: 350000 is read back later as 3500,00.
        OrcamentoActivity form = Robolectric.buildActivity(OrcamentoActivity.class, open).setup().get();
        ((EditText) form.findViewById(R.id.orcPrevistoReceita)).setText("350000");
        // Each menu_item_proximo click moves one step: from income to the percentage slider, then
        // to the step where saving happens.
        shadowOf(form).clickMenuItem(R.id.menu_item_proximo);
        ((SeekBar) form.findViewById(R.id.orcPorcentagem)).setProgress(20);
        shadowOf(form).clickMenuItem(R.id.menu_item_proximo);
        AdminTesting.save(form);
        assertEquals(100, shadowOf(form).getResultCode());
        // The result is delivered under the same intent that opened the form, so the screen
        // handles it as the answer to its own request.
        shadowOf(screen.get()).receiveResult(open, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        screen.restart().resume();
        AppState.settle();
        return form;
    }

    /** The year selector shows that year, and its twelve months are paged to that month. */
    private static void assertShown(NavigationDrawerActivity screen, int year, int month) throws Exception {
        Spinner years = screen.findViewById(R.id.spinner_toolbar);
        // Waits rather than asserting at once, because the year spinner may not have its selection
        // yet right after the screen resumes.
        AppState.waitFor(() -> years.getSelectedItem() != null
                && screen.getString(R.string.txt_orcamento_de_ano, year).equals(years.getSelectedItem()));
        ViewPager months = screen.findViewById(R.id.viewpager);
        // The pager always holds the year's twelve months; only the current item depends on which
        // budget was just made.
        assertEquals(12, months.getAdapter().getCount());
        assertEquals(month, months.getCurrentItem());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tab_layout).getVisibility());
    }
}
