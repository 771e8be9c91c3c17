/*
 * Single-screen host. The screens open it with a "view" char naming the fragment to show, plus that
 * fragment's arguments; "title" (string id), "subtitle" and "screenName" (string id) dress the
 * toolbar and the analytics screen. The extras also form the state bundle the fragment shares with
 * this host, kept across recreation.
 */
package com.obnotec.controller.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.obnotec.R;
import com.obnotec.utils.Analytics;

public class ParentActivity extends ScreenHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        int title = extras.getInt("title", 0);
        getSupportActionBar().setTitle(title != 0 ? getString(title) : "");
        getSupportActionBar().setSubtitle(extras.getString("subtitle"));

        initStateBundle(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        if (extras.getInt("screenName", 0) != 0) {
            Analytics.sendScreenName(getString(extras.getInt("screenName")));
        }
        Fragment fragment = createFragment(extras.getChar("view"));
        if (fragment != null) {
            fragment.setArguments(new Bundle(extras));
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    /**
     * 'A' account balances, 'B' monthly statement, 'C' filtered transactions, 'D' upcoming,
     * 'F' overdue, 'G' card invoice, 'H' invoices of the cards, 'I' recently changed transactions,
     * 'J' charts, 'K' goals, 'L' budget, 'M' budget category chart, 'N' invoice category chart.
     * A screen not in the build yet shows none.
     */
    private Fragment createFragment(char view) {
        String screen;
        switch (view) {
            case 'A': screen = "AccountBalanceFragment"; break;
            case 'B': screen = "TransactionsFragment2"; break;
            case 'C': screen = "TransactionsFragment"; break;
            case 'D': screen = "UpcomingTransactionsFragment"; break;
            case 'F': screen = "OverdueTransactionsFragment"; break;
            case 'G': screen = "FaturaCartaoFragment"; break;
            case 'H': screen = "InvoiceCardsFragment"; break;
            case 'I': screen = "TransactionListFragment"; break;
            case 'J': screen = "GraphFragment"; break;
            case 'K': screen = "SonhosFragment"; break;
            case 'L': screen = "BudgetFragment"; break;
            case 'M': screen = "GraphFragment$BudgetGraphFragment"; break;
            case 'N': screen = "GraphFragment$InvoiceGraphFragment"; break;
            default: return null;
        }
        return ActivityHelper.createScreen(this, "app.transactions." + screen);
    }

    public Bundle getHostBundle() {
        return getStateBundle();
    }
}
