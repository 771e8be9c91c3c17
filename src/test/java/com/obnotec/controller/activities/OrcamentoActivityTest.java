package com.obnotec.controller.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obnotec.R;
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
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OrcamentoActivityTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @Test
    public void budgetSavedStepByStepOpensAgainWithItsAmounts() {
        int year = DateMoneyUtils.getCurrentYear();
        // The budget screen's "+" menu opens the form with the years that have a budget (none yet).
        NavigationDrawerActivity budgetScreen = Robolectric.buildActivity(NavigationDrawerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NavigationDrawerActivity.class).putExtra("secao", "O")).setup().get();
        Intent open = AdminTesting.tapFab(budgetScreen, R.string.fab_orcamento);
        assertEquals(new ArrayList<Integer>(), open.getIntegerArrayListExtra("anosComOrcamento"));
        OrcamentoActivity form = Robolectric.buildActivity(OrcamentoActivity.class, open).setup().get();

        ((EditText) form.findViewById(R.id.orcPrevistoReceita)).setText("350000");
        shadowOf(form).clickMenuItem(R.id.menu_item_proximo);
        ((SeekBar) form.findViewById(R.id.orcPorcentagem)).setProgress(20);
        shadowOf(form).clickMenuItem(R.id.menu_item_proximo);
        AdminTesting.save(form);
        assertEquals(100, shadowOf(form).getResultCode());
        assertEquals(year, shadowOf(form).getResultIntent().getIntExtra("anoOrcamento", 0));

        Intent edit = new Intent(RuntimeEnvironment.getApplication(), OrcamentoActivity.class)
                .putExtra("orcAno", year)
                .putIntegerArrayListExtra("anosComOrcamento", new ArrayList<>(Collections.singletonList(year)));
        OrcamentoActivity again = Robolectric.buildActivity(OrcamentoActivity.class, edit).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(again.getString(R.string.txt_editar_orcamento), ((TextView) again.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(DateMoneyUtils.formatCurrencyWithoutSymbol(new BigDecimal("3500.00"), true),
                ((EditText) again.findViewById(R.id.orcPrevistoReceita)).getText().toString());
        assertEquals(20, ((SeekBar) again.findViewById(R.id.orcPorcentagem)).getProgress());
        assertEquals(DateMoneyUtils.formatCurrency(new BigDecimal("2800.00"), true),
                ((TextView) again.findViewById(R.id.labelPrevistoDespesa)).getText().toString());
    }
}
