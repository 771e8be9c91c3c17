/*
 * Shows account balances by period inside a date-tab screen. The outer fragment manages the
 * activity's options menu, floating action menu and filter drawer, and newFragment creates one
 * BalanceListFragment for each period. Each list fragment reads the saldoInicial preference and
 * builds its summary title. It then loads balances and the month's transactions on a background
 * thread and keeps only the transactions inside its period. It sums those per account into active
 * and inactive sections under a summary row. Toggling the menu checkbox or receiving the
 * updateSaldoInicial event calls onResult(true), and tapping the summary or an account row opens
 * ParentActivity with the selected account ids.
 */
package app.transactions;

import static com.obnotec.utils.DateMoneyUtils.formatCurrency;
import static com.obnotec.utils.DateMoneyUtils.formatLongMonth;
import static com.obnotec.utils.DateMoneyUtils.getDayOfMonth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionMenu;
import com.obnotec.R;
import com.obnotec.controller.activities.ActivityHelper;
import com.obnotec.controller.activities.ParentActivity;
import com.tonicartos.superslim.LayoutManager;

import app.billing.AccountManager2.AccountBalance;
import app.model.Transaction;
import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.model.types.PaymentMethod;
import app.accounts.list.SectionAdapter;
import app.events.EventHub;
import app.cache.DataManager;
import com.github.amlcurran.showcaseview.ShowcaseView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fragmento que apresenta a visão dos saldos de contas
 * por mês.
 */
public class AccountBalanceFragment extends DateTabFragment {

    /**
     * Looked up in the host activity's layout in onCreate and may be null when that layout has no
     * filter drawer; each use checks for null first.
     */
    private DrawerLayout drawerLayout;
    /**
     * Owned by the activity, not by this fragment; onViewCreated sets mode 2 on it and onDetach
     * sets mode 6.
     */
    private FloatingActionMenu fabMenu;

    /**
     * Exibe o showcase de ajuda da tela de saldos.
     */
    private void showShowcase() {
        // singleShot(550L) records the showcase under that id, so ShowcaseView does not show the
        // help again once it has been shown.
        ShowcaseView.Builder builder =
                new ShowcaseView.Builder(getActivity());
        builder.replaceEndButton(R.layout.showcase_custom_buttom);
        builder.hideOnTouchOutside();
        builder.setStyle(R.style.CustomShowcaseTheme);
        builder.setContentTitle(getResources().getText(R.string.showcase_title_saldocontas));
        builder.setContentText(getResources().getText(R.string.showcase_body_saldocontas));
        builder.singleShot(550L);

        // The button text is set on the built view, so this happens after build().
        builder.build().setButtonText(getResources().getText(R.string.showcase_entendi));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both views come from the activity's layout, so this requires the activity content to
        // exist before the fragment's onCreate.
        fabMenu = (FloatingActionMenu) getActivity().findViewById(R.id.fab_button);
        drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.filter_drawer_layout);
        // Without this flag onCreateOptionsMenu below would not be called for this fragment.
        setHasOptionsMenu(true);
        // The showcase happens only on a fresh start. The event registration happens on every
        // creation, as onDestroy removes it.
        if(savedInstanceState == null) {
            showShowcase();
        }

            // Atualiza o menu e os dados quando o saldo inicial é alterado
            EventHub.subscribe("updateSaldoInicial", getActivity(), new EventHub.SyncListener() {
                @Override
                public void onEvent(
                        androidx.fragment.app.FragmentActivity manager,
                        Object... params) {

                    // Invalidating the menu makes onCreateOptionsMenu run again, so the checkbox
                    // re-reads its state from the preference; onResult(true) is then called with
                    // the force flag.
                    AccountBalanceFragment.this.getActivity().supportInvalidateOptionsMenu();
                    onResult(true);
                }
            });

    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_saldocontas, menu);

        // The activity calls below need an attached fragment, so the method stops after inflating
        // when there is none.
        if(getActivity() == null) {
            return;
        }

        // The activity adds its own items to the same menu, so the loop below scans every item of
        // the combined menu.
        getActivity().onCreateOptionsMenu(menu);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if(item.getItemId() == R.id.menu_item_saldoinicial) {
                // MeconPreferences in mode 0 (private), key saldoInicial, default true;
                // BalanceListFragment.refreshPeriod and
                // TransactionsFragment.isPreviousBalanceIncluded read the same key.
                boolean isSaldoInicial = getActivity().getSharedPreferences("MeconPreferences", 0).getBoolean("saldoInicial", true);
                item.setChecked(isSaldoInicial);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Android does not toggle checkable menu items by itself, so the state is
                        // flipped here before it is saved.
                        item.setChecked(!item.isChecked());
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("MeconPreferences", 0).edit();
                        editor.putBoolean("saldoInicial", item.isChecked());
                        // apply() updates the in-memory preferences at once and writes to disk
                        // later, so the reload started next already reads the new value.
                        editor.apply();
                        onResult(true);
                        // Returning true consumes the click, so onOptionsItemSelected is not
                        // called for this item.
                        return true;
                    }
                });
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Remove o registro do evento de saldo inicial
        EventHub.unsubscribe("updateSaldoInicial", getActivity());
    }

    @Override
    public void onDetach() {
        // Puts the shared floating action menu back to mode 6 when leaving this screen.
        ActivityHelper.setupFabMenu(getContext(), fabMenu, 6);
        if(drawerLayout != null) {
            // The filter drawer is unlocked only while this screen is resumed, and onResume locks it
            // closed again.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        super.onDetach();
    }

    @Override
    public PeriodFragment newFragment() {
        // Every period page gets the arguments from createArgs(), and the list fragment takes its
        // period bounds from the PeriodFragment getters.
        BalanceListFragment fragment = new BalanceListFragment();
        fragment.setArguments(createArgs());
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_viewpager;
    }

    @Override
    protected boolean isFilterEnabled() {
        return true;
    }

    @Override
    protected int getTitleResId() {
        return R.string.screen_saldo_contas;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the today item is handled here, by selecting selectedDate again with the flag set;
        // every other item goes to the parent.
        if(item.getItemId() ==  R.id.menu_item_hoje) {
            selectDate(selectedDate, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Mode 2 stays in effect while this screen is shown, until onDetach switches to mode 6.
        ActivityHelper.setupFabMenu(getContext(), fabMenu, 2);
    }

    /**
     * Lista dos saldos de contas no período selecionado.
     */
    public static class BalanceListFragment extends PeriodFragment {

        private RecyclerView recyclerView;
        private SectionAdapter adapter;
        private View emptyView, loadingView;
        /**
         * Copied from the saldoInicial preference on every refreshPeriod and read only by
         * buildSections.
         */
        private boolean showInitialBalance;
        /**
         * Rebuilt from 0.00 in each buildSections call and summed over active accounts only; it
         * feeds the summary row.
         */
        private BigDecimal totalBalance;
        /**
         * Set in refreshPeriod before the load starts, so it is ready when buildSections adds the
         * summary.
         */
        private String headerText;

        // Dados carregados
        private List<AccountBalance> accounts = new ArrayList<>();
        /**
         * Both lists are cleared and refilled by filterData on every load; the touch listener
         * reads accounts when the summary row is tapped.
         */
        private List<Transaction> transactions = new ArrayList<>();

        /**
         * Retorna o mapa que armazena os dados da conta,
         * usado para renderizar suas informações na lista.
         *
         * @param account Conta.
         * @param accountBalance Saldo da conta.
         * @return Mapa com os dados da conta.
         */
        private Map<String, Object> buildAccountMap(AccountBalance account,
                                                    BigDecimal accountBalance) {

            // SectionAdapter renders rows from these keys. Color.parseColor throws
            // IllegalArgumentException if getColor() is not a parseable color string, which stops
            // the whole build.
            Map<String, Object> map = new HashMap<>();
            map.put("saldo", formatCurrency(accountBalance, true));
            map.put("color", Color.parseColor(account.getColor()));
            // Zero also counts as negative: -0.01 and 0.00 give true, 0.01 gives false.
            map.put("negativo", accountBalance.signum() <= 0);
            map.put("ativo", account.isActive());
            // Every row starts with a divider; buildSections turns it off on the last row of each
            // section.
            map.put("divider", true);
            map.put("letra", account.getLetter());
            map.put("nome", account.getName());
            map.put("id", account.getAccountId());
            return map;
        }

        /**
         * Considera apenas as contas, removendo as contas de
         * cartão quando o {@link ActivityHelper} assim indicar.
         *
         * @param accountList Lista de contas retornada pelo {@link DataManager}
         * @param transactionList Lista de transações retornada pelo {@link DataManager}
         */
        private void filterData(List<AccountBalance> accountList,
                                       List<Transaction> transactionList) {

            // The list is rebuilt from scratch, so repeated loads do not pile up entries.
            accounts.clear();
            for(AccountBalance account : accountList) {
                // shouldHideCards is checked for each account. Accounts whose type code matches
                // PaymentMethod.CARTAO are then dropped from the list, and so also from the totals
                // and from the summary tap.
                if(ActivityHelper.shouldHideCards() &&
                        PaymentMethod.CARTAO.matches(account.getTypeCode())) {
                    continue;
                }
                accounts.add(account);
            }

            // Filtra as transações dentro do período selecionado
            transactions.clear();
            for(Transaction transaction : transactionList) {
                // Both bounds are inclusive, so a transaction dated exactly at getEndMillis() is
                // kept; this narrows the whole month's list to the selected start..end span.
                if(transaction.getDate() >= getStartMillis()&&
                        transaction.getDate() <= getEndMillis()) {

                    transactions.add(transaction);
                }
            }
        }

        /**
         * Constrói as seções e entradas da listagem a partir das transações.
         */
        private void buildSections() {

            // A new value with scale 2 on each build, so the total never carries over from an
            // earlier load.
            totalBalance = new BigDecimal("0.00");
            List<Map<String, Object>> accountListActive = new ArrayList<>(),
                    accountListInactive = new ArrayList<>();
            // A lookup by account id for each transaction. If two accounts shared an id, the map
            // would keep only the last one, and only that one would receive the transaction
            // amounts.
            Map<Integer, AccountBalance> accountMap = new TreeMap<>();

            for (AccountBalance account : accounts) {
                // The per-account sum is stored on the AccountBalance objects themselves, so it is
                // reset to 0.00 before any transaction is added.
                account.setDebitTotal(new BigDecimal("0.00"));
                accountMap.put(account.getAccountId(), account);
            }

            // Calcula o saldo de cada conta
            for (Transaction transaction : transactions) {
                // Transactions are matched only by source account id; those whose account was
                // filtered out or is not loaded are skipped.
                AccountBalance account = accountMap.get(transaction.getSourceAccountId());
                if (account != null) {
                    // DESPESA amounts are subtracted and every other type is added: an income of
                    // 100.00 and an expense of 30.00 give a debit total of 70.00.
                    if (AccountTransactionType.DESPESA.matches(transaction.getType())) {
                        account.addDebit(transaction.getAmount().negate());
                    } else {
                        account.addDebit(transaction.getAmount());
                    }
                }
            }

            for (AccountBalance account : accounts) {
                BigDecimal balance = account.getDebitTotal();

                // Inclui o saldo inicial quando a preferência está ativa
                if (showInitialBalance && startsOnMonthBoundary()) {
                    balance = balance.add(account.getCreditTotal());
                }
                Map<String, Object> accountMap2 = buildAccountMap(account, balance);

                // Coloca as contas ativas em uma lista e inativas em outra
                if (account.isActive()) {
                    accountListActive.add(accountMap2);
                    totalBalance = totalBalance.add(balance);
                } else {
                    accountListInactive.add(accountMap2);
                }
            }

            // Limpa as seções anteriores
            adapter.clear();

            // Soma de todas as contas
            if(!accountListActive.isEmpty() || !accountListInactive.isEmpty()) {
                // The summary row is added whenever any account is listed, even when all are
                // inactive and the total is 0.00.
                adapter.addSummary(headerText,
                        formatCurrency(totalBalance, true), totalBalance.signum() <= 0);
            }

            if(!accountListActive.isEmpty()) {
                // Retira o divisor da última linha
                accountListActive.get(accountListActive.size() - 1).put("divider", false);
                adapter.addSection(getString(R.string.txt_contas_ativas), accountListActive);
            }
            if(!accountListInactive.isEmpty()) {
                // The last inactive row also loses its divider.
                accountListInactive.get(accountListInactive.size() - 1).put("divider", false);
                adapter.addSection(getString(R.string.txt_contas_inativas), accountListInactive);
            }

            // The adapter was cleared and refilled, so it is refreshed in full rather than by
            // item.
            adapter.notifyDataSetChanged();
            // With no accounts no summary and no sections are added, the item count is 0 and the
            // empty view becomes visible.
            emptyView.setVisibility(adapter.getItemCount() != 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void refreshPeriod() {

            // Without an activity the preference read and getString below cannot run, so the
            // refresh does nothing.
            if(getActivity() == null) {
                return;
            }
            super.refreshPeriod();

            // Lê a preferência de exibição do saldo inicial
            showInitialBalance = getActivity().getSharedPreferences("MeconPreferences", 0)
                    .getBoolean("saldoInicial", true);

            // The result wording is used only for the current period when getPeriodType() is 1. A
            // one-day span (start equals end) gets the single-day text, and a span such as days 1
            // to 15 gets the between-days text.
            if(isCurrentPeriod() && getPeriodType() == 1) {
                if(getStartMillis() == getEndMillis()) {
                    headerText = getString(R.string.txt_resultado_em_dia_mes, getDayOfMonth(getStartMillis()),
                            formatLongMonth(getMonthMillis()));
                } else {
                    headerText = getString(R.string.txt_resultado_entre_dias, getDayOfMonth(getStartMillis()),
                            getDayOfMonth(getEndMillis()), formatLongMonth(getMonthMillis()));
                }
            } else {
                // Outros casos apenas mostra o saldo em um dia específico
                headerText = getString(R.string.txt_saldo_em_dia_mes, getDayOfMonth(getEndMillis()),
                        formatLongMonth(getMonthMillis()));
            }

            // THREAD_POOL_EXECUTOR runs the load in parallel with other AsyncTasks instead of on
            // the default serial executor.
            new LoadBalanceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private class LoadBalanceTask extends AsyncTask<Void, Void, Object[]> {

            @Override
            protected void onPreExecute() {
                setLoading(true);
            }

            @Override
            protected Object[] doInBackground(Void... params) {
                // Both queries are keyed only by getMonthMillis(); filterData narrows the
                // transactions to the period later, on the UI thread.
                List<AccountBalance> listaContas =
                        DataManager.getInstance().getBalancesByDate(getMonthMillis());
                // Obtém a lista de transações
                List<Transaction> trsList =
                        DataManager.getInstance().getTransactionsByMonth(getMonthMillis());

                // onPostExecute relies on this slot order and length when it casts the results.
                return new Object[] { listaContas, trsList };
            }

            @Override
            protected void onPostExecute(Object[] results) {

                // The task can finish after the fragment has left the screen, so results are
                // dropped unless isAdded() holds and exactly the two lists from doInBackground arrived.
                if(results == null || results.length != 2 || !isAdded()) {
                    return;
                }

                // The unchecked casts depend on the slot order built in doInBackground.
                filterData((List<AccountBalance>)results[0],
                        (List<Transaction>)results[1]);
                buildSections();
                setLoading(false);
            }
        }

        @Override
        public Fragment createContentFragment() {
            // The list fragment is its own content, so the period page shows this fragment
            // directly.
            return this;
        }

        @Override
        protected boolean isLimitedToToday() {
            return true;
        }

        public void setLoading(boolean loading) {
            // loadingView is null until onCreateView runs, and its visibility changes only while
            // isAdded() holds.
            if(loadingView != null) {
                if(isAdded()) {
                    loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
                }
            }
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState) {

            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);

            emptyView = view.findViewById(R.id.empty_data);
            loadingView = view.findViewById(R.id.loading);
            // buildSections and the touch listener use this adapter field, so both depend on
            // onCreateView having run first.
            recyclerView.setAdapter(adapter = new SectionAdapter(recyclerView.getContext()));
            // The superslim LayoutManager lays out the section headers and rows that
            // SectionAdapter provides.
            recyclerView.setLayoutManager(new LayoutManager(recyclerView.getContext()));
            recyclerView.addOnItemTouchListener(new TouchListener());
            return view;
        }

        @Override
        public void onViewCreated(
                View view,
                Bundle savedInstanceState) {

            super.onViewCreated(view, savedInstanceState);
            // Carrega a lista na primeira vez
            if(savedInstanceState == null) {
                // With saved state present no load starts here.
                refreshPeriod();
            }
        }

        private class TouchListener  implements RecyclerView.OnItemTouchListener {
            /**
             * onSingleTapUp returning true makes gestureDetector.onTouchEvent return true only for
             * the release that ends a single tap, so scrolls and other touches are not
             * intercepted.
             */
            private final GestureDetector gestureDetector = new GestureDetector(getActivity(),
                    new GestureDetector.SimpleOnGestureListener() {

                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            return true;
                        }
                    });

            @Override
            public boolean onInterceptTouchEvent(
                    RecyclerView recyclerView,
                    MotionEvent motionEvent) {

                // Returns null over empty space, so such a tap is ignored.
                View view = recyclerView.findChildViewUnder(
                        motionEvent.getX(), motionEvent.getY());

                if(view != null && gestureDetector.onTouchEvent(motionEvent)) {

                    int position = recyclerView.getChildAdapterPosition(view);
                    // Only the summary and account entries open details; a section header returns
                    // false and the touch continues normally.
                    if(!adapter.isSummary(position) && !adapter.isEntry(position)) {
                        return false;
                    }

                    Intent intent = new Intent(getActivity(), ParentActivity.class);
                    // A null item is handled as the summary row: the ids of every active loaded
                    // account are sent, the same accounts that make up totalBalance.
                    Map<?, ?> entry = adapter.getItem(position);
                    ArrayList<Integer> accounts = new ArrayList<>();
                    if(entry != null) {
                        // Conta específica
                        accounts.add((Integer) entry.get("id"));
                    } else {
                        // Soma de todas as contas
                        for(AccountBalance account : BalanceListFragment.this.accounts) {
                            if(account.isActive()) {
                                accounts.add(account.getAccountId());
                            }
                        }
                    }

                    // The month, the account ids and the char 'B' go as extras. The result for
                    // request code 151 is delivered to the activity's onActivityResult, not to
                    // this fragment.
                    intent.putExtra("dataAtual", getMonthMillis());
                    intent.putIntegerArrayListExtra("contas", accounts);
                    intent.putExtra("view", 'B');
                    getActivity().startActivityForResult(intent, 151);
                    // Returning true intercepts the gesture, so the row views do not receive this
                    // tap.
                    return true;
                }
                return false;
            }

            @Override
            public void onTouchEvent(
                    RecyclerView recyclerView,
                    MotionEvent motionEvent) { }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) { }
        }
    }
}
