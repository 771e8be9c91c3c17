/*
 * Single-screen host. The screens open it with a "view" char naming the fragment to show, plus that
 * fragment's arguments; "title" (string id), "subtitle" and "screenName" (string id) dress the
 * toolbar and the analytics screen. The extras also form the state bundle, kept across recreation,
 * which the fragment gets as its arguments: what it pages to is what its buttons act on.
 */
package com.obnotec.controller.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionMenu;
import com.obnotec.R;
import com.obnotec.utils.Analytics;

import app.transactions.AccountBalanceFragment;
import app.transactions.BudgetFragment;
import app.transactions.FaturaCartaoFragment;
import app.transactions.GraphFragment;
import app.transactions.InvoiceCardsFragment;
import app.transactions.OverdueTransactionsFragment;
import app.transactions.SonhosFragment;
import app.transactions.TransactionListFragment;
import app.transactions.TransactionsFragment;
import app.transactions.TransactionsFragment2;
import app.transactions.UpcomingTransactionsFragment;

public class ParentActivity extends ScreenHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent);
        ActivityHelper.setupFabMenu(this, (FloatingActionMenu) findViewById(R.id.fab_button), 6);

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
            fragment.setArguments(getStateBundle());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    /**
     * 'A' account balances, 'B' monthly statement, 'C' filtered transactions, 'D' upcoming,
     * 'F' overdue, 'G' card invoice, 'H' invoices of the cards, 'I' recently changed transactions,
     * 'J' charts, 'K' goals, 'L' budget, 'M' budget category chart, 'N' invoice category chart.
     */
    private Fragment createFragment(char view) {
        switch (view) {
            case 'A': return new AccountBalanceFragment();
            case 'B': return new TransactionsFragment2();
            case 'C': return new TransactionsFragment();
            case 'D': return new UpcomingTransactionsFragment();
            case 'F': return new OverdueTransactionsFragment();
            case 'G': return new FaturaCartaoFragment();
            case 'H': return new InvoiceCardsFragment();
            case 'I': return new TransactionListFragment();
            case 'J': return new GraphFragment();
            case 'K': return new SonhosFragment();
            case 'L': return new BudgetFragment();
            case 'M': return new GraphFragment.BudgetGraphFragment();
            case 'N': return new GraphFragment.InvoiceGraphFragment();
            default: return null;
        }
    }

    public Bundle getHostBundle() {
        return getStateBundle();
    }
}
