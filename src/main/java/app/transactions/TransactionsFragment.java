/*
 * Lists the transactions of a period given through fragment arguments and reloads them in the
 * background when the DataManager version changes. onCreate reads the start, end and invoice dates
 * from the arguments. fillData records the current version and starts a task that loads balances
 * at the start date and the categories. The same task loads either the invoice's transactions from
 * the DAO or the month's transactions, and passes them to setData and then loadData. onResume
 * calls onResult(false), which reloads only when the version differs from the one recorded, while
 * argument flags control the balance rows, list order, filter item, drawer lock and floating menu
 * mode.
 */
package app.transactions;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.github.clans.fab.FloatingActionMenu;
import com.obnotec.R;
import com.obnotec.controller.activities.ActivityHelper;
import com.obnotec.utils.Analytics;
import com.obnotec.utils.DateMoneyUtils;

import app.database.DatabaseHelper;
import app.dao.TransacaoDao;
import app.billing.AccountManager2.AccountBalance;
import app.billing.CategoryManager.CategoryNode;
import app.model.Transaction;
import app.callback.Refreshable;
import app.cache.DataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragmento que apresenta as transações em uma lista.
 */
public class TransactionsFragment extends RecyclerListFragment  implements Refreshable  {

    private DrawerLayout drawerLayout;
    private FloatingActionMenu fabMenu;
    // Períodos selecionáveis
    private long endDate, startDate, invoiceDate;
    /**
     * The DataManager version recorded when the last load started; onResult compares against it.
     */
    private int lastCount = 0;
    /**
     * -1 means no title; setTitleResId must be called before onCreate for the analytics screen
     * name to be sent.
     */
    private int titleResId = -1;

    @Override
    protected boolean hasRunningBalance() {
        // Every argument read in this class requires that arguments were set; flags that are
        // missing default to false.
        return getArguments().getBoolean("isFooter", false);
    }

    @Override
    protected boolean hasPreviousBalanceRow() {
        return getArguments().getBoolean("isHeaderSaldo", false);
    }

    @Override
    public boolean isPreviousBalanceIncluded() {
       // Same MeconPreferences key that the balance screen's menu checkbox toggles.
       return getActivity().getSharedPreferences("MeconPreferences", 0)
                .getBoolean("saldoInicial", true);
    }

    @Override
    protected void fillData() {

        // Guarda a contagem atual para detectar alterações no refresh
        lastCount = DataManager.getInstance().getVersion();
        new LoadTransactionsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected long getRowLimit() {
        // The moveToDate argument, or -1 when absent, is passed to the parent as the row limit.
        return getArguments().getLong("moveToDate", -1L);
    }

    private class LoadTransactionsTask extends AsyncTask<Void, Void, Object[]> {

        @Override
        protected void onPreExecute() {
            setLoadingVisible(true);
        }

        @Override
        protected Object[] doInBackground(Void... params) {

            // Contas com base na data inicial
            long initialMillis = DateMoneyUtils.getNoonMillis(startDate);
            List<AccountBalance> accountBalances = DataManager.getInstance()
                    .getBalancesByDate(initialMillis);

            // Categorias
            List<CategoryNode> levels = DataManager.getInstance()
                    .getCategories();

            List<Transaction> list;
            // With a dataFatura argument the DAO query takes -1, the start date, the end date and
            // the invoice date; otherwise the whole month's list is used without further
            // narrowing.
            if(invoiceDate != -1L) {
                // Quando a data de fatura é especificada, busca as transações da fatura
                list = new TransacaoDao(getContext())
                        .listarPorPeriodo(DatabaseHelper.getInstance(getContext()),
                                -1, startDate, endDate, invoiceDate);
            } else {
                // Caso contrário, obtém da lista de transações
                list = DataManager.getInstance().getTransactionsByMonth(initialMillis);

            }
            return new Object[] { accountBalances, levels, list };
        }

        @Override
        protected void onPostExecute(Object[] results) {
            // Late results are discarded once isAdded() no longer holds, and the check also requires
            // the three lists built in doInBackground.
            if(results == null || results.length != 3 || !isAdded()) {
                return;
            }
            // Copied into a new ArrayList, so the reverse below changes only this copy and not the
            // list returned by the load.
            List<Transaction> list = new ArrayList<>((List<Transaction>) results[2]);

            // trsReverse defaults to false, so the list keeps the loaded order unless the flag is
            // set.
            if(getArguments().getBoolean("trsReverse")) {
                Collections.reverse(list);
            }

            setData((List<AccountBalance>) results[0], (List<CategoryNode>) results[1],
                    list);
            loadData();
            setLoadingVisible(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        endDate = getArguments().getLong("dataFim", -1L);
        startDate = getArguments().getLong("dataInicio", -1L);
        invoiceDate = getArguments().getLong("dataFatura", -1L);
        fabMenu = (FloatingActionMenu) getActivity().findViewById(R.id.fab_button);
        drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.filter_drawer_layout);

        // Sent only on first creation and only when a title was set, as the activity's simple
        // class name, " - ", then the title text.
        if(savedInstanceState == null && titleResId != -1) {
            String tag = getResources().getString(titleResId);
            Analytics.sendScreenName(getActivity().getClass().getSimpleName() + " - " + tag);
        }
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_default, menu);

        if(getActivity() != null) {
            getActivity().onCreateOptionsMenu(menu);
        }

        // hideMenuFilter hides the filter item; a missing item is skipped.
        if(getArguments().getBoolean("hideMenuFilter", false)) {
            MenuItem item = menu.findItem(R.id.menu_item_filter);
            if(item != null) {
                item.setVisible(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(drawerLayout != null) {
            // The drawer lock changes only when the filter menu is hidden: it is unlocked here and
            // locked closed again in onResume.
            if(getArguments().getBoolean("hideMenuFilter", false)) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    @Override
    public void onDetach() {
        // Mode 6 is restored only if onViewCreated applied the mode from the floatingActionButton
        // argument.
        if(getArguments().get("floatingActionButton") != null) {
            ActivityHelper.setupFabMenu(getContext(), fabMenu, 6);
        }
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onResult(boolean force) {

        // Without force an unchanged version keeps the list and returns false; with lastCount 4, a
        // version of 4 skips the reload and a version of 5 calls fillData and returns true.
        if(!force && DataManager.getInstance().getVersion() == lastCount) {
            return false;
        }

        // Recarrega os dados
        fillData();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to this screen after the data changed elsewhere reloads it through this
        // version check.
        onResult(false);

        if(drawerLayout != null) {
            if(getArguments().getBoolean("hideMenuFilter", false)) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(getArguments().get("floatingActionButton") != null) {
            // The floating menu mode comes from the argument itself, and onDetach resets it to
            // mode 6.
            ActivityHelper.setupFabMenu(
                    getContext(), fabMenu, getArguments().getInt("floatingActionButton"));
        }
    }
}
