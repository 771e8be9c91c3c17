/*
 * Shows the calculator screen for typing a transaction amount: it inflates its own layout,
 * installs the toolbar as action bar with an up button and title, then lets CalculatorActivity's
 * setupViews build the input from the saved state.
 */
package com.obnotec.controller.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.obnotec.R;

public class TransacaoValorDefaultActivity extends CalculatorActivity {

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        setContentView(R.layout.fragment_trs_valor);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.txt_informe_valor);
        }

        setupViews(saved);
    }
}
