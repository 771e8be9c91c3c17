/*
 * Shows recently changed transactions, grouped under date headers, for the accounts listed in the
 * "contas" argument, or for every active account when none are listed. fillData records the
 * DataManager version and starts LoadDataTask, which reads accounts, categories and the latest
 * transactions off the UI thread. Its onPostExecute then calls setData and loadData, and loadData
 * fills the adapter with sections. onResume goes through onResult, which reloads only when the
 * data version has changed since the last fill or a reload is forced. When the view is created,
 * the activity's shared app bar is stripped down to its toolbar and its scroll flags are set.
 */
package app.transactions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import app.database.DatabaseHelper;
import app.dao.TransacaoDao;
import app.billing.AccountManager2.AccountBalance;
import app.billing.CategoryManager.CategoryNode;
import app.model.Transaction;
import com.obnotec.model.types.AccountTransactionType;
import app.cache.DataManager;
import app.callback.Refreshable;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.obnotec.R;
import com.obnotec.utils.Analytics;
import com.obnotec.utils.DateMoneyUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class TransactionListFragment extends RecyclerListFragment implements Refreshable {

    private AppBarLayout appBarLayout;
    private CoordinatorLayout coordinatorLayout;
    /**
     * DataManager version recorded at the last fillData; starts at 0, so the first onResume
     * reloads unless the version is still 0.
     */
    private int lastSeenCount = 0;

    public TransactionListFragment() {
        // An empty Bundle is set here so setData can always write the "contas" list into
        // getArguments().
        setArguments(new Bundle());
    }

    // Removes every non-toolbar child of the app bar and resets its scroll offset
    private void collapseAppBar() {
        if (this.appBarLayout == null || this.coordinatorLayout == null) {
            return;
        }
        // Views are collected first and removed afterwards, because removing by index inside the
        // first loop would shift the later children and skip some of them.
        List<View> childList = new ArrayList<>();
        for (int i = 0; i < this.appBarLayout.getChildCount(); i++) {
            View chil = this.appBarLayout.getChildAt(i);
            if (!(chil instanceof Toolbar)) {
                childList.add(chil);
            }
        }
        for (View v : childList) {
            this.appBarLayout.removeView(v);
        }
        if (this.appBarLayout.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            AppBarLayout.Behavior barLayoutBehavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) this.appBarLayout.getLayoutParams()).getBehavior();
            if (barLayoutBehavior != null) {
                // The behavior's offset is zeroed, then a one-pixel nested pre-scroll is fed
                // through it with no target view.
                barLayoutBehavior.setTopAndBottomOffset(0);
                barLayoutBehavior.onNestedPreScroll(this.coordinatorLayout, this.appBarLayout, null, 0, 1, new int[2]);
            }
        }
    }

    private void showShowcase() {
        ShowcaseView.Builder builder = new ShowcaseView.Builder(getActivity());
        builder.replaceEndButton(R.layout.showcase_custom_buttom);
        builder.hideOnTouchOutside();
        builder.setStyle(R.style.CustomShowcaseTheme);
        builder.setContentTitle(getResources().getText(R.string.showcase_title_alteradas));
        builder.setContentText(getResources().getText(R.string.showcase_body_alteradas));
        // singleShot keys this showcase by id so the library displays it only once.
        builder.singleShot(610L);
        builder.build().setButtonText(getResources().getText(R.string.showcase_entendi));
    }

    @Override
    protected Map<String, Object> buildTransactionItem(Transaction t, BigDecimal saldo, AccountBalance acc, AccountBalance destino, CategoryNode cat) {
        Map<String, Object> item = super.buildTransactionItem(t, saldo, acc, destino, cat);
        StringBuilder sb = new StringBuilder();
        sb.append(DateMoneyUtils.formatMediumDateMillis(t.getDate())).append(" | ");
        String desc = t.getDescription();
        // Runs of whitespace, including line breaks, are collapsed to single spaces so the
        // description stays on one line, e.g. "a  b\nc" becomes "a b c".
        sb.append(desc.replaceAll("\\s+", " "));
        // Only a positive due day adds the suffix, e.g. due day 10 with closing day 3 appends "
        // (10 / 3)".
        if (t.getDueDay() != null && t.getDueDay().compareTo(Integer.valueOf(0)) > 0) {
            sb.append(" (").append(t.getDueDay()).append(" / ").append(t.getClosingDay()).append(")");
        }
        item.put("descricao", sb.toString());
        return item;
    }

    @Override
    protected void fillData() {
        // Recorded before the load starts, so onResult compares later versions against the one
        // this load began with.
        this.lastSeenCount = DataManager.getInstance().getVersion();
        new LoadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    protected void setData(List<AccountBalance> contas, List<CategoryNode> categoryTree, List<Transaction> ultimas) {
        if (getHostBundle().containsKey("contas")) {
            // Copies the host's account filter into this fragment's own arguments, which loadData
            // and LoadDataTask read.
            getArguments().putIntegerArrayList("contas", getHostBundle().getIntegerArrayList("contas"));
        }
        super.setData(contas, categoryTree, ultimas);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These views live in the activity's layout and may be null; collapseAppBar and
        // configureAppBarFlags check for that.
        this.appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appbar_layout);
        this.coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinator_layout);
        setHasOptionsMenu(true);
        // Skipped when the fragment is recreated from saved state, so the showcase and screen
        // report happen once per fresh creation.
        if (savedInstanceState == null) {
            showShowcase();
            String s = getResources().getString(R.string.screen_transacoes_alteradas);
            Analytics.sendScreenName(getActivity().getClass().getSimpleName() + " - " + s);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_default, menu);
        if (getActivity() != null) {
            // Lets the host activity add its own items on top of the default menu.
            getActivity().onCreateOptionsMenu(menu);
        }
    }

    // Groups the transactions of the selected accounts into sections by change date
    @Override
    protected void loadData() {
        this.adapter.clearItems();
        Map<Integer, CategoryNode> categories = new TreeMap();
        for (CategoryNode node : getCategories()) {
            categories.put(node.getCategoryId(), node);
        }
        Set<Integer> accountIds = new TreeSet();
        // An absent or empty "contas" list leaves the set empty, which selects every active
        // account below.
        if (!(getArguments() == null || getArguments().getIntegerArrayList("contas") == null)) {
            for (Integer i : getArguments().getIntegerArrayList("contas")) {
                accountIds.add(i);
            }
        }
        boolean allAccounts = accountIds.isEmpty();
        Map<Integer, AccountBalance> accounts = new TreeMap();
        for (AccountBalance account : getAccounts()) {
            accounts.put(account.getAccountId(), account);
            if (allAccounts && account.isActive()) {
                accountIds.add(account.getAccountId());
            }
        }
        List<Map<String, Object>> items = new ArrayList();
        long loadCalendarTime = 0;
        // Drains getTransactions() from the front, so a second call without new data from setData
        // shows an empty list. Transactions whose source account is not selected are dropped. A
        // section is closed each time the time of a transaction differs from the previous one, and
        // a final pass with finish set flushes the last section. With times A, A, B: the first A
        // opens a group, the second A joins it, B closes group A with two items and opens a new
        // group, and finish closes group B.
        while (true) {
            Transaction transaction;
            boolean finish = getTransactions().size() == 0;
            if (finish) {
                transaction = null;
            } else {
                transaction = getTransactions().remove(0);
            }
            if (finish || accountIds.contains(transaction.getSourceAccountId())) {
                Calendar loadCalendar;
                if (transaction != null) {
                    // The sync timestamp, when present, decides the grouping, otherwise the
                    // transaction's own timestamp does.
                    if (transaction.getSyncTimestamp() != null) {
                        loadCalendar = DateMoneyUtils.getCalendar(transaction.getSyncTimestamp());
                    } else {
                        loadCalendar = DateMoneyUtils.getCalendar(transaction.getTimestamp());
                    }
                } else {
                    loadCalendar = null;
                }
                if (finish || loadCalendarTime != loadCalendar.getTimeInMillis()) {
                    // A time of 0 means no group has been opened yet, so the very first
                    // transaction adds no section.
                    if (loadCalendarTime != 0) {
                        String loadDate = DateMoneyUtils.formatMediumDateMillis(loadCalendarTime);
                        String mDefaultHeader = getString(R.string.txt_data_alteracoes, loadDate);
                        this.adapter.addSection(mDefaultHeader, null, false, items);
                    }
                    if (!items.isEmpty()) {
                        // The last row of each closed group is flagged to draw no divider.
                        items.get(items.size() - 1).put("divider", Boolean.valueOf(false));
                    }
                    if (finish) {
                        this.adapter.notifyDataSetChanged();
                        // On the final pass the adapter is refreshed, the saved scroll position is
                        // restored and the empty view is shown when no rows were added.
                        restoreScrollPosition();
                        setEmptyVisible(this.adapter.getItemCount() == 0);
                        return;
                    }
                    loadCalendarTime = loadCalendar.getTimeInMillis();
                    items = new ArrayList();
                }
                BigDecimal saldo = transaction.getAmount();
                // Expense amounts are negated so they show as outflows; every other type keeps its
                // sign.
                if (AccountTransactionType.DESPESA.matches(transaction.getType())) {
                    saldo = saldo.negate();
                }
                AccountBalance acc = accounts.get(transaction.getSourceAccountId());
                // The destination account is looked up only when the transaction has a target
                // account id.
                AccountBalance dest = transaction.getTargetAccountId() != null ? accounts.get(transaction.getTargetAccountId()) : null;
                CategoryNode cat = categories.get(transaction.getCategoryId());
                Map<String, Object> item = buildTransactionItem(transaction, saldo, acc, dest, cat);
                items.add(item);
            }
        }
    }

    protected void configureAppBarFlags() {
        if (this.appBarLayout != null) {
            ((AppBarLayout.LayoutParams) this.appBarLayout.getChildAt(0).getLayoutParams()).setScrollFlags(5);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onResult(boolean force) {
        // Returns true when a reload was started, either because it was forced or because the
        // DataManager version moved since the last fillData.
        if (force || DataManager.getInstance().getVersion().intValue() != this.lastSeenCount) {
            fillData();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        onResult(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        collapseAppBar();
        configureAppBarFlags();
    }

    /**
     * Shows the loading indicator, fetches data in the background and hands the three results to
     * setData and loadData on the UI thread.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Object[]> {
        private final Context context;

        public LoadDataTask() {
            // The activity is captured at construction on the UI thread and used as the context
            // for the database helper and the DAO.
            this.context = getActivity();
        }

        @Override
        protected Object[] doInBackground(Void... params) {
            List<AccountBalance> accounts = DataManager.getInstance().getAccounts();
            List<CategoryNode> categories = DataManager.getInstance().getCategories();
            List<Integer> accountIds = new ArrayList<>();
            // Reads the account filter as it stands in the arguments when the task runs; an absent
            // list yields an empty id list.
            if (getArguments() != null && getArguments().getIntegerArrayList("contas") != null) {
                for (Integer accountId : getArguments().getIntegerArrayList("contas")) {
                    accountIds.add(accountId);
                }
            }
            SQLiteDatabase database = DatabaseHelper.getInstance(this.context);
            return new Object[]{accounts, categories, new TransacaoDao(this.context).listarUltimasPorContas(database, accountIds)};
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // Does nothing when the fragment is no longer added, so a task finishing after detach
            // does not touch the views.
            if (result != null && result.length == 3 && isAdded()) {
                setData((List) result[0], (List) result[1], (List) result[2]);
                loadData();
                setLoadingVisible(false);
            }
        }

        @Override
        protected void onPreExecute() {
            setLoadingVisible(true);
        }
    }
}
