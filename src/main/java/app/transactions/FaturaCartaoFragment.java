/*
 * Shows a credit card's invoice for a chosen period as a page with a header, two expandable
 * transaction lists and an expense pie chart, and lets the user add or open payments for it. The
 * outer fragment hosts the period pages: newFragment builds each one. While resumed, the outer
 * fragment also keeps the filter drawer locked and listens for the "actionButton_Pagamento" event.
 * Each FaturaCartaoDetailFragment takes its card from the first id in the "contas" argument and
 * loads the invoice in LoadFaturaTask. It then passes the result to FaturaHeaderHolder,
 * PagamentosHolder, LancamentosHolder and GraphPieHelper. Payment labels of the form id_date_value
 * travel from the invoice into a Bundle, then through a single-choice dialog, and back to
 * onSingleChoiceClick, which opens either a new payment or the chosen transaction.
 */
package app.transactions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionMenu;
import com.obnotec.R;
import com.obnotec.controller.activities.ActivityHelper;
import com.obnotec.controller.activities.PurchaseActivity;
import com.obnotec.controller.activities.CartaoCreditoActivity;
import com.obnotec.controller.activities.ParentActivity;
import com.obnotec.controller.custom.CircleView;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.DialogUtils;
import com.obnotec.utils.UiUtils;

import app.accounts.list.InvoiceListAdapter;
import app.accounts.list.SectionedListAdapter;
import app.billing.AccountManager2;
import app.billing.CategoryManager;
import app.billing.InvoiceManager;
import app.cache.DataManager;
import app.events.EventHub;
import app.model.Account2;
import app.model.Transaction;
import com.obnotec.model.types.CardBrand;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Host screen for the invoice pages. It implements DialogListener so that choices made in the
 * payment dialogs, whether raised by the action button listener or by a page's popup menu, are
 * handled in one place, in onSingleChoiceClick.
 */
public class FaturaCartaoFragment extends DateTabFragment implements DialogUtils.DialogListener {
    private DrawerLayout drawerLayout;
    private FloatingActionMenu fabMenu;

    /**
     * Runs when the payment action button event fires. It acts only when the arguments hold a date
     * and exactly one card id, and only when an invoice exists for that pair. If the invoice
     * already has transactions, the user picks between a new payment and one of the existing ones;
     * otherwise a new payment transaction opens at once.
     */
    private EventHub.SyncListener paymentActionListener = new EventHub.SyncListener() {
        @Override
        public void onEvent(FragmentActivity activity, Object... params) {
            // A finishing activity or an event with no parameters is ignored, so nothing is opened
            // on a screen that is going away.
            if (activity.isFinishing() || params == null || params.length == 0) {
                return;
            }

            // The first parameter carries the event identifier; only the payment button identifier
            // (compared ignoring case) leads to any action.
            String identifier = (String) params[0];

            if (identifier.equalsIgnoreCase("actionButton_Pagamento")) {
                // -1 is the sentinel for a missing "dataAtual" argument; without a date there is
                // no invoice to look up.
                long date = getArguments().getLong("dataAtual", -1L);

                if (date == -1L) {
                    return;
                }

                // With zero or several card ids no single invoice applies, so the button does
                // nothing in that case.
                if (getArguments().getIntegerArrayList("contas") == null || getArguments().getIntegerArrayList("contas").size() != 1) {
                    return;
                }

                Integer cardId = getArguments().getIntegerArrayList("contas").get(0);
                if (cardId == -1) {
                    return;
                }

                // The invoice is built afresh from InvoiceManager for this card and date, rather
                // than taken from a loaded page, so it reflects the data at the moment of the
                // click.
                InvoiceManager.Invoice fatura = new InvoiceManager(getContext()).getInvoice(cardId, date);
                if (fatura == null) {
                    return;
                }

                if (fatura.getTransactions().size() > 0) {
                    List<String> transactionLabels = fatura.getTransactionLabels();

                    // The array is one longer than the labels because slot 0 holds the "new
                    // payment" entry. Label i therefore lands at i + 1, and onSingleChoiceClick
                    // undoes this offset when mapping the chosen index back.
                    String[] labelArray = new String[transactionLabels.size() + 1];
                    labelArray[0] = getString(R.string.txt_novo_pagamento);

                    for (int i = 0; i < transactionLabels.size(); i++) {
                        // Labels are split on "_" and read as id, date millis and amount. For
                        // example, "7_1000_25.50" gives date 1000 and value 25.50, shown as the
                        // formatted date, five spaces and the formatted currency.
                        String[] parts = transactionLabels.get(i).split("_");

                        if (parts.length == 3) {
                            Long paymentDate = DateMoneyUtils.parseLong(parts[1]);
                            BigDecimal value = new BigDecimal(parts[2]);

                            labelArray[i + 1] = DateMoneyUtils.formatMediumDateMillis(paymentDate) + "     " +
                                    DateMoneyUtils.formatCurrency(value, true);
                        } else {
                            // A label that does not split into exactly three parts still takes its
                            // slot, as an empty string, so that dialog positions stay aligned with
                            // the raw label list.
                            labelArray[i + 1] = "";
                        }
                    }

                    // The Bundle carries the account id, the due date and the raw labels, which
                    // are exactly the keys the ADICIONAR_PGMFATURA branch of onSingleChoiceClick
                    // reads back.
                    Bundle bundle = new Bundle();
                    bundle.putInt("cntId", fatura.getCard().getAccountId());
                    bundle.putLong("dataVencimento", fatura.getDueDate());
                    bundle.putStringArrayList("pagamento", (ArrayList<String>) transactionLabels);
                    DialogUtils.showSingleChoiceDialog(getActivity().getSupportFragmentManager(),
                            DialogUtils.DialogAction.ADICIONAR_PGMFATURA,
                            R.string.txt_pagamento_ja_existe_escolha_opcao, labelArray, -1, bundle);
                } else {
                    // With no transactions on the invoice, no choice is needed and the new payment
                    // screen opens for the due date and account.
                    ActivityHelper.openPaymentTransaction(getActivity(), fatura.getDueDate(), fatura.getCard().getAccountId());
                }
            }
        }
    };

    @Override
    protected int getTitleResId() {
        return R.string.screen_fatura_cartoes;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_viewpager;
    }

    @Override
    protected boolean isFilterEnabled() {
        return false;
    }

    /**
     * Thin wrapper that passes the transaction id, date and instance flag straight to
     * ActivityHelper; it is used by the recurring-edit dialog branch.
     */
    private void openRecurringEdit(Integer trsId, Long trsDate, boolean isInstance) {
        ActivityHelper.openFutureTransaction(getActivity(), trsId, trsDate, isInstance);
    }

    /**
     * After inflating this screen's menu, the activity's own onCreateOptionsMenu is called on the
     * same menu so its items are added as well. This step is skipped when the fragment is
     * detached.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fatura_cartao, menu);

        if (getActivity() == null) {
            return;
        }
        getActivity().onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both views come from the activity's layout rather than this fragment's; drawerLayout is
        // null-checked before each use.
        fabMenu = (FloatingActionMenu) getActivity().findViewById(R.id.fab_button);
        drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.filter_drawer_layout);

        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The drawer is unlocked again on the way out, since onResume locked it.
        EventHub.unsubscribe("actionButton_Pagamento", getActivity());
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void onDestroyView() {
        // The shared activity FAB menu is reset before the view goes, since onViewCreated
        // configured it specifically for this screen.
        ActivityHelper.setupFabMenu(getContext(), fabMenu, 6);
        super.onDestroyView();
    }

    /**
     * Each period page is a FaturaCartaoDetailFragment that receives the arguments from
     * createArgs, including "contas", which it reads to pick its card.
     */
    @Override
    public PeriodFragment newFragment() {
        FaturaCartaoDetailFragment fragment = new FaturaCartaoDetailFragment();
        fragment.setArguments(createArgs());
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The hoje item calls selectDate with the stored selectedDate and true; every other item
        // falls through to the parent handler.
        if (item.getItemId() == R.id.menu_item_hoje) {
            selectDate(selectedDate, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCancelClick(DialogUtils.DialogAction action, Bundle args) {

    }

    /**
     * Handles two dialog actions. For EDITAR_RECURSIVA, choice 0 edits at trsData as a
     * non-instance, choice 1 edits at trsData as an instance, and any other choice edits from
     * trsDataInicio as an instance.
     */
    @Override
    public void onSingleChoiceClick(DialogUtils.DialogAction action, Bundle args, int choice) {
        if (DialogUtils.DialogAction.EDITAR_RECURSIVA.matchesCode(action)) {
            int trsId = args.getInt("trsId");
            long trsData = args.getLong("trsData");
            long trsDataInicio = args.getLong("trsDataInicio");
            switch (choice) {
                case 0:
                    openRecurringEdit(trsId, trsData, false);
                    break;
                case 1:
                    openRecurringEdit(trsId, trsData, true);
                    break;
                default:
                    openRecurringEdit(trsId, trsDataInicio, true);
                    break;
            }
        } else if (DialogUtils.DialogAction.ADICIONAR_PGMFATURA.matchesCode(action)) {
            // -1 is the default when "cntId" is absent; a negative id stops the handler before
            // anything opens.
            Integer cntId = args.getInt("cntId", -1);
            Long vencimentoTime = args.getLong("dataVencimento");
            if (cntId < 0) {
                return;
            }

            // Index 0 is the "new payment" entry that both dialog builders place first.
            if (choice == 0) {
                ActivityHelper.openPaymentTransaction(getActivity(), vencimentoTime, cntId);
            } else {
                List<String> pagamentos = DateMoneyUtils.castToList(args.get("pagamento"));
                // Choice k (k ≥ 1) maps to label k − 1. For example, with two labels, choice 2
                // reads get(1), and a choice of 3 would exceed the size and is ignored.
                if (choice <= pagamentos.size()) {
                    Long trsDate = null;
                    Integer trsId = null;

                    // parts[0] is read as the transaction id and parts[1] as its date; the
                    // transaction opens only when both come back non-null.
                    String[] parts = pagamentos.get(choice - 1).split("_");

                    if (parts.length == 3) {
                        trsDate = DateMoneyUtils.parseLong(parts[1]);
                        trsId = DateMoneyUtils.toInteger(parts[0]);
                    }
                    if (trsId != null && trsDate != null) {
                        ActivityHelper.openFutureTransaction(getActivity(), trsId, trsDate, false);
                    }
                }
            }
        }
    }

    @Override
    public void onMultiChoiceConfirm(DialogUtils.DialogAction action, Bundle args, boolean[] choice) {

    }


    @Override
    public boolean onNegativeClick(DialogUtils.DialogAction action, Object... extra) {
        return false;
    }

    @Override
    public boolean onPositiveClick(DialogUtils.DialogAction action, Object... extra) {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribing here, in onStop and in onDestroy, together with subscribing in onResume,
        // keeps the payment listener registered only while the screen is resumed.
        EventHub.unsubscribe("actionButton_Pagamento", getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The filter drawer stays locked closed while this screen is resumed, which matches
        // isFilterEnabled returning false.
        EventHub.subscribe("actionButton_Pagamento", getActivity(), paymentActionListener);
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventHub.unsubscribe("actionButton_Pagamento", getActivity());
    }

    /**
     * The FAB menu mode depends on the card: a single card id whose account exists and has a
     * non-null updatedAt gets one setup, and every other case falls through to the other.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments().getIntegerArrayList("contas") != null) {
            List<Integer> cardIds = getArguments().getIntegerArrayList("contas");
            if (cardIds != null && cardIds.size() == 1) {
                Integer cardId = cardIds.get(0);
                AccountManager2 manager = new AccountManager2(getActivity());
                Account2 card = manager.getAccount(cardId);
                if (card != null && card.getUpdatedAt() != null) {
                    ActivityHelper.setupFabMenu(getContext(), fabMenu, 4);
                    return;
                }
            }
        }
        ActivityHelper.setupFabMenu(getContext(), fabMenu, 10);
    }

    /**
     * One period page for one card. The views and holders are created once in onViewCreated, and
     * each load rebinds them. fatura keeps the last loaded invoice for the click handlers, and
     * menuBundle keeps the payload of the last popup menu shown.
     */
    public static class FaturaCartaoDetailFragment extends PeriodFragment implements PopupMenu.OnMenuItemClickListener {
        private View blockedView;
        private View loadingView;

        private GraphPieHelper graphHelper;
        private int cardId;

        private InvoiceManager.Invoice fatura;

        private FaturaHeaderHolder headerHolder;
        private PagamentosHolder pagamentosHolder;
        private LancamentosHolder lancamentosHolder;

        private Bundle menuBundle;

        /**
         * Both checks matter because the loading task can finish after the view is gone or the
         * fragment has been removed.
         */
        private void setLoading(boolean isLoading) {
            if (loadingView != null && isAdded()) {
                loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        protected boolean isLimitedToToday() {
            return false;
        }

        /**
         * Every refresh starts a new LoadFaturaTask on the thread pool executor, so it does not
         * queue behind other AsyncTasks on the default serial executor.
         */
        @Override
        public void refreshPeriod() {
            super.refreshPeriod();
            new LoadFaturaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Background load that returns a three-element array of invoice, account balances and
         * categories, in that order, which onPostExecute unpacks by position.
         */
        private class LoadFaturaTask extends AsyncTask<Void, Void, Object[]> {
            @Override
            protected Object[] doInBackground(Void... unused) {
                InvoiceManager.Invoice fatura = null;
                // This is a linear search of the month's schedules for the first invoice whose
                // card account id equals cardId. compareTo compares the values, so boxing does not
                // affect the match. When nothing matches, the invoice stays null.
                for (InvoiceManager.Invoice cartao : DataManager.getInstance().getSchedules(getMonthMillis())) {
                    if (cartao.getCard().getAccountId().compareTo(cardId) == 0) {
                        fatura = cartao;
                        break;
                    }
                }
                // Accounts and categories are read in the same background pass so that the holders
                // and the chart get consistent lists.
                List<AccountManager2.AccountBalance> accounts = DataManager.getInstance().getAccounts();
                List<CategoryManager.CategoryNode> categories = DataManager.getInstance().getCategories();
                return new Object[]{fatura, accounts, categories};
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Object[] results) {
                // The result is dropped if the fragment is no longer added, because the views may
                // be gone. A load that found no invoice keeps the current page as it is.
                if (results == null || results.length != 3 || !isAdded()) {
                    return;
                }

                if (results[0] == null) {
                    setLoading(false);
                    return;
                }

                fatura = (InvoiceManager.Invoice) results[0];
                List<AccountManager2.AccountBalance> accounts = (List<AccountManager2.AccountBalance>) results[1];
                List<CategoryManager.CategoryNode> categories = (List<CategoryManager.CategoryNode>) results[2];

                // The past-due check on the invoice date shows the blocked banner; each holder
                // repeats the same check to replace amounts with "-".
                boolean isBlocked = fatura.getCard().getCardData().isPastDue(fatura.getInvoiceDate());

                blockedView.setVisibility(isBlocked ? View.VISIBLE : View.GONE);
                // The holders are bound and the chart rebuilt before the loading view is hidden,
                // so the spinner covers the whole update.
                headerHolder.bind(fatura);
                lancamentosHolder.bind(accounts, categories, fatura);
                pagamentosHolder.bind(accounts, categories, fatura, getNowMillis());
                // Passing 0 makes GraphPieHelper build the expense chart, fed with the same
                // pending items that LancamentosHolder lists.
                graphHelper.showGraph(fatura.getInvoiceDate(), fatura.getStartDate(), fatura.getEndDate(), 0, categories, fatura.getPendingItems());

                setLoading(false);
            }

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the main thread before doInBackground, so the spinner shows
                // before the load starts.
                setLoading(true);
            }
        }

        /**
         * Shows the card's popup menu. The payload is copied into menuBundle so that
         * onMenuItemClick can read it later. The second item of menu_fatura_more is hidden when
         * the payload marks the card as past due ("bloqueado"); an empty or null payload shows
         * nothing.
         */
        protected void showFaturaMenu(View v, Bundle payload) {
            if (v == null || payload == null || payload.isEmpty()) {
                return;
            }
            menuBundle = new Bundle(payload);
            PopupMenu popup = new PopupMenu(getActivity(), v, Gravity.RIGHT);
            popup.setOnMenuItemClickListener(this);
            popup.getMenuInflater().inflate(R.menu.menu_fatura_more, popup.getMenu());
            popup.getMenu().getItem(1).setVisible(!menuBundle.getBoolean("bloqueado", false));
            popup.show();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
            View view = inflater.inflate(R.layout.fragment_fatura_inner, viewGroup, false);
            // Only the loading view is captured here; every other view is looked up in
            // onViewCreated.
            loadingView = view.findViewById(R.id.loading);
            return view;
        }

        /**
         * Acts on the payload of the last popup shown. Without a payload, or with a negative
         * cntId, it returns false and does nothing. The edit item opens CartaoCreditoActivity with
         * cntId, and the pay item repeats the payment dialog flow of the outer listener. It
         * returns false in every case.
         */
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (menuBundle == null) {
                return false;
            }

            Integer cntId = menuBundle.getInt("cntId", -1);
            if (cntId < 0) {
                return false;
            }

            if (menuItem.getItemId() == R.id.menu_cartao_editar) {
                Intent intent = new Intent(getActivity(), CartaoCreditoActivity.class);
                intent.putExtra("cntId", cntId);

                getActivity().startActivity(intent);
            } else if (menuItem.getItemId() == R.id.menu_pagar_fatura) {
                // The header callback stores "pagamento" only when the invoice has labels, so the
                // key's presence decides between offering the existing payments and opening a new
                // one directly.
                if (menuBundle.get("pagamento") != null) {
                    List<String> pagamentos = DateMoneyUtils.castToList(menuBundle.get("pagamento"));

                    // This uses the same layout as the outer listener: slot 0 is "new payment" and
                    // label i sits at i + 1. The copied menuBundle passed to the dialog holds
                    // cntId, dataVencimento and pagamento, the keys onSingleChoiceClick expects.
                    String[] labelArray = new String[pagamentos.size() + 1];
                    labelArray[0] = getString(R.string.txt_novo_pagamento);

                    for (int i = 0; i < pagamentos.size(); i++) {
                        String[] parts = pagamentos.get(i).split("_");

                        if (parts.length == 3) {
                            Long date = DateMoneyUtils.parseLong(parts[1]);
                            BigDecimal value = new BigDecimal(parts[2]);

                            labelArray[i + 1] = DateMoneyUtils.formatMediumDateMillis(date) + "     " +
                                    DateMoneyUtils.formatCurrency(value, true);
                        } else {
                            labelArray[i + 1] = "";
                        }
                    }

                    DialogUtils.showSingleChoiceDialog(getActivity().getSupportFragmentManager(),
                            DialogUtils.DialogAction.ADICIONAR_PGMFATURA,
                            R.string.txt_pagamento_ja_existe_escolha_opcao, labelArray, -1, new Bundle(menuBundle));
                } else {
                    Long vencimentoTime = menuBundle.getLong("dataVencimento");
                    ActivityHelper.openPaymentTransaction(getActivity(), vencimentoTime, cntId);
                }
            }
            return false;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The card comes from the first id in "contas". When the list is absent or empty,
            // cardId keeps its int default of 0, and the load then looks for that id.
            if (getArguments().getIntegerArrayList("contas") != null && getArguments().getIntegerArrayList("contas").size() > 0) {
                cardId = getArguments().getIntegerArrayList("contas").get(0);
            }

            // Views, holders and the first load are set up on a fresh creation, and also in a new
            // instance restored from saved state, whose fields start out null.
            if (savedInstanceState == null || headerHolder == null) {
                // Setup runs only on a fresh creation or when the holders are missing, so a view
                // recreated while the holders survive does not create a second set of holders.
                blockedView = view.findViewById(R.id.list_item_bloqueado);
                // Tapping the past-due banner opens PurchaseActivity.
                blockedView.findViewById(R.id.view_clickable).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), PurchaseActivity.class));
                    }
                });

                final Resources resources = getResources();
                // The helper keeps this fragment so that it can place the chart through the child
                // fragment manager.
                graphHelper = new GraphPieHelper(resources, this);

                view.findViewById(R.id.orc_gastoscategoria_clickable).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fatura == null) {
                            return;
                        }
                        Intent intent = new Intent(getActivity(), ParentActivity.class);
                        intent.putExtra("currentGraphValue", 0);
                        // The invoice period and the single card are passed so the opened chart
                        // covers exactly this invoice. Nothing opens until fatura has loaded.
                        intent.putExtra("dataFim", fatura.getEndDate());
                        intent.putExtra("filtroTipoData", getPeriodType());
                        intent.putExtra("title", R.string.txt_grafico_despesas);
                        intent.putExtra("dataInicio", fatura.getStartDate());
                        intent.putExtra("dataFatura", fatura.getInvoiceDate());
                        intent.putExtra("contas", new ArrayList<>(Collections.singleton(cardId)));
                        intent.putExtra("subtitle", String.format("%s - %s", DateMoneyUtils.formatMediumDateMillis(fatura.getStartDate()),
                                DateMoneyUtils.formatMediumDateMillis(fatura.getEndDate())));
                        intent.putExtra("view", 'N');
                        getActivity().startActivityForResult(intent, 151);
                    }
                });

                Context context = getContext();

                View headerRoot = view.findViewById(R.id.list_item_header_fatura);

                // setClickCallback must be called before the first bind, because bind attaches the
                // more-button listener only when a callback is already set.
                headerHolder = new FaturaHeaderHolder(context, headerRoot);
                headerHolder.setClickCallback(new ItemClickCallback() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The payload is built from fatura at click time, so it always reflects
                        // the most recently loaded invoice rather than the one present when the
                        // callback was created.
                        Bundle payload = new Bundle();
                        payload.putInt("cntId", fatura.getCard().getAccountId());
                        payload.putLong("dataVencimento", fatura.getDueDate());
                        payload.putBoolean("bloqueado", fatura.getCard().getCardData().isPastDue(fatura.getInvoiceDate()));

                        List<String> pagamentosLabels = fatura.getTransactionLabels();
                        if (!pagamentosLabels.isEmpty()) {
                            payload.putStringArrayList("pagamento", (ArrayList<String>) pagamentosLabels);
                        }

                        showFaturaMenu(view, payload);
                    }
                });

                createContentFragment();

                View pagamentosRoot = view.findViewById(R.id.list_item_faturaanterior);

                // Each holder adds its own child LancamentosFragment into a frame of this page,
                // using this page's arguments.
                pagamentosHolder = new PagamentosHolder(this, pagamentosRoot);

                createContentFragment();

                View lancamentosRoot = view.findViewById(R.id.list_item_lancamentos);

                lancamentosHolder = new LancamentosHolder(this, lancamentosRoot);

                // The first load starts only after all holders and the graph helper exist, because
                // onPostExecute binds every one of them.
                refreshPeriod();
            }
        }

        @Override
        public Fragment createContentFragment() {
            return this;
        }
    }

    /**
     * Rebuilds the pie chart for one invoice period by replacing the child fragment tagged
     * "graph_pie" on each call. currentGraphValue 0 selects the expense chart and any other value
     * selects the income chart.
     */
    private static class GraphPieHelper {
        private Resources resources;
        private Fragment fragment;

        GraphPieHelper(Resources fr, Fragment fragment) {
            this.fragment = fragment;
            this.resources = fr;
        }

        void showGraph(long invoiceDate, long startDate, long endDate, int currentGraphValue,
                       List<CategoryManager.CategoryNode> categories, List<Transaction> pendingItems) {

            GraphFragment.PieGraphBase fragment;
            if (currentGraphValue == 0) {
                fragment = new GraphFragment.ExpenseCategoryGraph();
            } else {
                fragment = new GraphFragment.IncomeCategoryGraph();
            }

            // The chart gets an empty arguments Bundle plus fixed display settings: names cut to
            // 15 characters, at most 4 slices, a legend, and no icons or path.
            fragment.setArguments(new Bundle());
            fragment.setSubtitleDate(invoiceDate);
            fragment.setMaxNameLength(15);
            fragment.setShowPath(false);
            fragment.setStartDate(startDate);
            fragment.setShowIcons(false);
            fragment.setShowLegend(true);
            fragment.setMaxSlices(4);
            fragment.setEndDate(endDate);

            FragmentTransaction ft = this.fragment.getChildFragmentManager().beginTransaction();
            ft.replace(R.id.container_graph_pie, fragment, "graph_pie");
            // commitAllowingStateLoss lets the replace go through even after state is saved, which
            // can happen because this is called from the loading task's onPostExecute.
            ft.commitAllowingStateLoss();

            // Data is handed to the new chart instance directly, right after the commit is
            // scheduled, rather than through its arguments.
            fragment.buildData(resources, null, categories, pendingItems);
            fragment.loadData(true);
        }
    }

    /**
     * Section listing the transactions for the previous invoice with an expandable extra area.
     * expanded lives in the holder, so the open or closed state survives each rebind.
     */
    private static class PagamentosHolder {

        private TextView toggleText, paymentText, totalText, balanceText;
        private View mainView, extraView, titleView, footerView;
        private LancamentosFragment fragment;
        private Context context;
        boolean expanded;

        PagamentosHolder(Fragment fr, View convertView) {
            context = fr.getContext();

            mainView = convertView.findViewById(R.id.list_view_main);
            extraView = convertView.findViewById(R.id.list_view_extra);
            titleView = convertView.findViewById(R.id.list_view_title);
            footerView = convertView.findViewById(R.id.list_view_footer);

            toggleText = (TextView) convertView.findViewById(R.id.view_vermais);
            paymentText = (TextView) convertView.findViewById(R.id.list_text_pagamento);
            totalText = (TextView) convertView.findViewById(R.id.list_text_totalanterior);
            balanceText = (TextView) convertView.findViewById(R.id.list_text_saldoanterior);

            // The child list shares the page's arguments and hides its empty state, so a section
            // with no items shows no placeholder.
            fragment = new LancamentosFragment();
            fragment.setArguments(fr.getArguments());
            fragment.setShowEmptyState(false);

            FragmentTransaction ft = fr.getChildFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_frame_pagamentos, fragment, "frame_pagamentos");
            ft.commit();

            // Appearing and disappearing animators are removed so that showing or hiding extraView
            // relies only on its own alpha animation. The remaining change animations move the
            // siblings.
            LayoutTransition layoutTransition = new LayoutTransition();
            layoutTransition.setAnimator(LayoutTransition.APPEARING, null);
            layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, null);
            layoutTransition.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null);
            ((LinearLayout) mainView).setLayoutTransition(layoutTransition);

            // Expanding sets extraView to VISIBLE when the fade-in starts; collapsing fades it out
            // first and sets it to GONE only at the end, so the fade remains visible.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expanded = !expanded;

                    toggleText.setText(expanded ?
                            R.string.txt_esconder : R.string.txt_expandir);

                    if (expanded) {
                        extraView.animate()
                                .alphaBy(0.0f)
                                .alpha(1.0f)
                                .setDuration(250L)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        super.onAnimationStart(animation);
                                        extraView.setVisibility(View.VISIBLE);
                                    }
                                });
                    } else {
                        extraView.animate()
                                .alpha(0.0f)
                                .setDuration(250L)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        extraView.setVisibility(View.GONE);
                                    }
                                });
                    }
                }
            };

            // The same toggle is attached to the link text, the title and the footer, so tapping
            // any of them flips the single expanded flag.
            toggleText.setOnClickListener(onClickListener);
            titleView.setOnClickListener(onClickListener);
            footerView.setOnClickListener(onClickListener);
        }

        void bind(List<AccountManager2.AccountBalance> accounts, List<CategoryManager.CategoryNode> categories,
                  InvoiceManager.Invoice fatura, long today) {

            if (fragment != null) {
                // The saved scroll position is cleared before new data arrives, so a rebind does
                // not restore a position from the previous invoice.
                fragment.clearSavedPosition();
            }

            // Visibility is reapplied from expanded on every bind, so a rebind keeps the section
            // in the state the user left it.
            extraView.setVisibility(expanded ? View.VISIBLE : View.GONE);

            // Fatura pagamentos
            List<Transaction> pagamentos = new ArrayList<>();

            // Only previous transactions with no invoice date, or with the same invoice date as
            // this invoice, are kept; all others are dropped from the list and from the status
            // text.
            for (Transaction trn : fatura.getPreviousTransactions()) {
                if (trn.getInvoiceDate() == null || trn.getInvoiceDate().compareTo(fatura.getInvoiceDate()) == 0) {
                    pagamentos.add(trn);
                }
            }

            paymentText.setText(pagamentos.size() > 0 ? R.string.txt_pagamento_realizado : R.string.txt_sem_pagamento);

            boolean blocked = fatura.getCard().getCardData().isPastDue(fatura.getInvoiceDate());
            // The previous invoice is taken as one month before this invoice date. If that
            // invoice's closing time is still after today, or the card is past due, both totals
            // show "-" in black.
            final long previousInvoiceDate = DateMoneyUtils.addMonthsAndDays(fatura.getInvoiceDate(), -1, 0);
            long closingDate = fatura.getCard().getClosingTime(previousInvoiceDate);

            if (blocked || (closingDate > today)) {
                totalText.setText("-");
                totalText.setTextColor(ContextCompat.getColorStateList(context, R.color.black));

                balanceText.setText("-");
                balanceText.setTextColor(ContextCompat.getColorStateList(context, R.color.black));
            } else {
                // A non-negative amount uses valor_negativo, so 150.00 is colored as negative and
                // -20.00 as positive.
                BigDecimal fullAmount = fatura.getPaymentValue();
                totalText.setText(DateMoneyUtils.formatCurrency(fullAmount, true));
                totalText.setTextColor(ContextCompat.getColorStateList(context,
                        fullAmount.signum() >= 0 ? R.color.valor_negativo : R.color.valor_positivo));

                // The balance is the full amount minus the paid sum. For example, 150 − 100 = 50
                // gives valor_negativo and 150 − 170 = −20 gives valor_positivo; zero also gets
                // valor_negativo, matching the total's coloring.
                BigDecimal balanceAmount = fullAmount.subtract(fatura.sumPaidAmount(true, -1L));
                balanceText.setText(DateMoneyUtils.formatCurrency(balanceAmount, true));
                balanceText.setTextColor(ContextCompat.getColorStateList(context,
                        balanceAmount.signum() < 0 ? R.color.valor_positivo : R.color.valor_negativo));
            }

            // The child list shows the filtered transactions, not the full previous list.
            fragment.setData(accounts, categories, pagamentos);
            fragment.loadData();
        }
    }

    /**
     * Section listing the invoice's pending items, with one total and the same expand and collapse
     * toggle as PagamentosHolder.
     */
    private static class LancamentosHolder {

        private TextView toggleText, totalText;
        private View mainView, extraView, titleView, footerView;
        private LancamentosFragment fragment;
        private Context context;
        boolean expanded;

        LancamentosHolder(Fragment fr, View convertView) {
            context = fr.getContext();

            mainView = convertView.findViewById(R.id.list_view_main);
            extraView = convertView.findViewById(R.id.list_view_extra);
            titleView = convertView.findViewById(R.id.list_view_title);
            footerView = convertView.findViewById(R.id.list_view_footer);

            toggleText = (TextView) convertView.findViewById(R.id.view_vermais);
            totalText = (TextView) convertView.findViewById(R.id.list_text_totallancamentos);

            fragment = new LancamentosFragment();
            fragment.setArguments(fr.getArguments());

            FragmentTransaction ft = fr.getChildFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_frame_lancamentos, fragment, "frame_lancamentos");
            ft.commit();

            LayoutTransition layoutTransition = new LayoutTransition();
            layoutTransition.setAnimator(LayoutTransition.APPEARING, null);
            layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, null);
            layoutTransition.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null);
            ((LinearLayout) mainView).setLayoutTransition(layoutTransition);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expanded = !expanded;

                    toggleText.setText(expanded ?
                            R.string.txt_esconder : R.string.txt_expandir);

                    if (expanded) {
                        extraView.animate()
                                .alphaBy(0.0f)
                                .alpha(1.0f)
                                .setDuration(250L)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        super.onAnimationStart(animation);
                                        extraView.setVisibility(View.VISIBLE);
                                    }
                                });
                    } else {
                        extraView.animate()
                                .alpha(0.0f)
                                .setDuration(250L)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        extraView.setVisibility(View.GONE);
                                    }
                                });
                    }
                }
            };

            toggleText.setOnClickListener(onClickListener);
            titleView.setOnClickListener(onClickListener);
            footerView.setOnClickListener(onClickListener);
        }

        void bind(List<AccountManager2.AccountBalance> accounts, List<CategoryManager.CategoryNode> categories,
                  InvoiceManager.Invoice fatura) {

            if (fragment != null) {
                fragment.clearSavedPosition();
            }

            extraView.setVisibility(expanded ? View.VISIBLE : View.GONE);

            // A past-due card shows "-" in black. Otherwise the adjustment is shown, with a
            // non-negative value colored valor_negativo and a negative value colored
            // valor_positivo.
            if (fatura.getCard().getCardData().isPastDue(fatura.getInvoiceDate())) {
                totalText.setText("-");
                totalText.setTextColor(ContextCompat.getColorStateList(context, R.color.black));
            } else {
                BigDecimal adjustment = fatura.getAdjustment();
                totalText.setText(DateMoneyUtils.formatCurrency(adjustment, true));
                totalText.setTextColor(ContextCompat.getColorStateList(context,
                        adjustment.signum() >= 0 ? R.color.valor_negativo : R.color.valor_positivo));
            }

            // The list is fed the same pending items that the pie chart uses.
            fragment.setData(accounts, categories, fatura.getPendingItems());
            fragment.loadData();
        }
    }

    /**
     * Header card of the invoice: amount due, payment status, latest payment, balance, due date,
     * period and card badge. Like the other holders, it keeps its own expanded flag across binds.
     */
    private static class FaturaHeaderHolder {
        private TextView dateText, nameText, titleText, paymentDateText, balanceText, valueText,
                paymentValueText, paymentStatusText, periodText;
        private CircleView circleView;
        private View moreButton, mainView, currentInvoiceView, paymentView, extraView;
        private Resources resources;
        private Context context;
        private ItemClickCallback clickCallback;
        boolean expanded;

        FaturaHeaderHolder(Context context, View convertView) {
            this.context = context;
            resources = context.getResources();

            moreButton = convertView.findViewById(R.id.more);
            mainView = convertView.findViewById(R.id.list_view_main);
            extraView = convertView.findViewById(R.id.list_view_extra);
            titleText = (TextView) convertView.findViewById(R.id.list_text_title);

            currentInvoiceView = convertView.findViewById(R.id.list_item_fatura_atual);

            nameText = (TextView) convertView.findViewById(R.id.list_text_name);
            dateText = (TextView) convertView.findViewById(R.id.list_text_date);
            valueText = (TextView) convertView.findViewById(R.id.list_text_value);
            circleView = (CircleView) convertView.findViewById(R.id.list_circle_view);

            paymentView = convertView.findViewById(R.id.list_view_pgm);
            paymentDateText = (TextView) convertView.findViewById(R.id.list_text_pgm_data);
            paymentValueText = (TextView) convertView.findViewById(R.id.list_text_pgm_valor);
            paymentStatusText = (TextView) convertView.findViewById(R.id.list_text_pgm_status);

            periodText = (TextView) convertView.findViewById(R.id.list_text_periodo);
            balanceText = (TextView) convertView.findViewById(R.id.list_text_saldo);
        }

        public void bind(InvoiceManager.Invoice fatura) {
            // "Today" is read once, so the amount, status and balance below all use the same
            // instant.
            long todayMillis = DateMoneyUtils.getToday().getTimeInMillis();
            AccountManager2.AccountBalance card = fatura.getCard().getCardData();
            boolean isBlocked = card.isPastDue(fatura.getInvoiceDate());

            int statusResId = -1;
            String statusText = null;

            // For a past-due card, the payment and current-invoice rows are hidden, the value and
            // balance show "-", and no status is set, so the status badge is hidden further down.
            if (isBlocked) {
                paymentView.setVisibility(View.GONE);
                currentInvoiceView.setVisibility(View.GONE);

                valueText.setText("-");
                balanceText.setText("-");

                valueText.setTextColor(ContextCompat.getColorStateList(context, R.color.valor_negativo));
            } else {
                BigDecimal amount = fatura.getAmountDueAt(todayMillis);

                // Each known payment status sets both a color and a text. Any other value leaves
                // statusText null, which hides the badge.
                switch (fatura.getPaymentStatus(todayMillis)) {
                    case NAO_PAGO:
                        statusResId = R.color.fatura_pgm_nao_pago;
                        statusText = resources.getString(R.string.txt_nao_pago);
                        break;
                    case AGENDADO:
                        statusResId = R.color.fatura_pgm_agendado;
                        statusText = resources.getString(R.string.txt_pagamento_agendado);
                        break;
                    case PARCIAL:
                        statusResId = R.color.fatura_pgm_parcial;
                        statusText = resources.getString(R.string.txt_pagamento_parcial);
                        break;
                    case A_PAGAR:
                        statusResId = R.color.fatura_pgm_a_pagar;
                        statusText = resources.getString(R.string.txt_a_pagar);
                        break;
                    case PAGO:
                        statusResId = R.color.fatura_pgm_pago;
                        statusText = resources.getString(R.string.txt_pago);
                        break;
                }

                // This sums the absolute amounts of all invoice transactions and keeps the latest
                // date, with -1 meaning no transaction. For example, amounts −100 and 50 give
                // 150.00, dated by whichever transaction is later.
                BigDecimal paymentAmount = new BigDecimal("0.00");
                long paymentDate = -1L;

                for (Transaction transaction : fatura.getTransactions()) {
                    paymentAmount = paymentAmount.add(transaction.getAmount().abs());
                    if (transaction.getDate() > paymentDate) {
                        paymentDate = transaction.getDate();
                    }
                }

                // The current-invoice marker is shown only while the invoice reports itself open.
                currentInvoiceView.setVisibility(fatura.isOpen() ? View.VISIBLE : View.GONE);
                valueText.setText(DateMoneyUtils.formatCurrency(amount, true));
                valueText.setTextColor(ContextCompat.getColorStateList(context,
                        amount.signum() >= 0 ? R.color.valor_negativo : R.color.valor_positivo));

                // The payment row appears only when at least one transaction exists, since the -1
                // sentinel survives only when the list is empty.
                if (paymentDate == -1L) {
                    paymentView.setVisibility(View.GONE);
                } else {
                    paymentView.setVisibility(View.VISIBLE);
                    paymentValueText.setText(DateMoneyUtils.formatCurrency(paymentAmount, true));
                    paymentDateText.setText(resources.getString(R.string.txt_valor_pago_em) + " " +
                            DateMoneyUtils.formatDayMonth(paymentDate).toUpperCase());
                }

                // The balance is the amount at today minus the summed payments. For example, 300 −
                // 150 = 150 is colored valor_negativo, and a negative result is colored
                // valor_positivo.
                BigDecimal balanceAmount = fatura.getAmountAt(true, todayMillis).subtract(paymentAmount);
                balanceText.setText(DateMoneyUtils.formatCurrency(balanceAmount, true));
                balanceText.setTextColor(ContextCompat.getColorStateList(context,
                        balanceAmount.signum() >= 0 ? R.color.valor_negativo : R.color.valor_positivo));
            }

            // The title, name, due date and period are set in both branches, so they are shown
            // even for a past-due card.
            titleText.setText(resources.getString(R.string.txt_fatura_de_data,
                    DateMoneyUtils.formatLongMonthSlashYear(fatura.getInvoiceDate())));
            nameText.setText(fatura.getCard().getCardData().getName());

            dateText.setText(resources.getString(R.string.txt_vencimento) + " " +
                    DateMoneyUtils.formatDayMonth(fatura.getDueDate()).toUpperCase());
            periodText.setText(String.format("%s - %s",
                    DateMoneyUtils.formatMediumDateMillis(fatura.getStartDate()),
                    DateMoneyUtils.formatMediumDateMillis(fatura.getEndDate())));

            // The brand icon is always set, while the card letter is shown only when the brand is
            // NENHUMA. parseColor throws IllegalArgumentException on a color string it cannot
            // parse.
            CardBrand brand = CardBrand.fromObject(card.getFlagId());
            circleView.setImageResourceId(brand.getIconRes());
            circleView.setFillColor(Color.parseColor(card.getColor()));
            circleView.setTitleText(CardBrand.NENHUMA.matches(brand) ? card.getLetter() : "");

            // statusResId is read only when statusText was set, so its -1 initial value never
            // reaches setDrawableColor.
            if (statusText != null && !statusText.isEmpty()) {
                paymentStatusText.setText(statusText);
                paymentStatusText.setVisibility(View.VISIBLE);
                UiUtils.setDrawableColor(paymentStatusText.getBackground(), statusResId);
            } else {
                paymentStatusText.setVisibility(View.GONE);
            }

            extraView.setVisibility(expanded ? View.VISIBLE : View.GONE);
            titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    expanded ? R.drawable.ic_expand_less_gray_24dp : R.drawable.ic_expand_more_gray_24dp, 0);

            // The layout transition and click listeners are reattached on every bind. The toggle
            // flips expanded and the arrow icon, then fades extraView the same way as the list
            // holders.
            LayoutTransition layoutTransition = new LayoutTransition();
            layoutTransition.setAnimator(LayoutTransition.APPEARING, null);
            layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, null);
            layoutTransition.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null);
            ((RelativeLayout) mainView).setLayoutTransition(layoutTransition);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expanded = !expanded;
                    titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            expanded ? R.drawable.ic_expand_less_gray_24dp : R.drawable.ic_expand_more_gray_24dp, 0);

                    if (expanded) {
                        extraView.animate()
                                .alphaBy(0.0f)
                                .alpha(1.0f)
                                .setDuration(250L)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        super.onAnimationStart(animation);
                                        extraView.setVisibility(View.VISIBLE);
                                    }
                                });
                    } else {
                        extraView.animate()
                                .alpha(0.0f)
                                .setDuration(250L)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        extraView.setVisibility(View.GONE);
                                    }
                                });
                    }
                }
            };

            mainView.setOnClickListener(onClickListener);
            titleText.setOnClickListener(onClickListener);

            // The more button is wired only when a callback exists at bind time, and it always
            // reports position 0.
            if (clickCallback != null) {
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickCallback.onItemClick(v, 0);
                    }
                });
            }
        }

        void setClickCallback(ItemClickCallback callback) {
            clickCallback = callback;
        }
    }

    /**
     * Click hook that lets FaturaHeaderHolder hand more-button taps back to the page.
     */
    private interface ItemClickCallback {
        void onItemClick(View v, int position);
    }

    /**
     * List used by both sections. It relies on data pushed through setData and loadData, shows
     * rows in reverse order with negated balances and no previous-balance row, and does not keep
     * its scroll position between loads.
     */
    public static class LancamentosFragment extends RecyclerListFragment {
        @Override
        protected String formatDate(long millis) {
            return DateMoneyUtils.formatMonthSlashShortYearUpper(millis);
        }

        @Override
        protected SectionedListAdapter createAdapter(Context context) {
            return new InvoiceListAdapter(context);
        }

        @Override
        protected boolean isReversed() {
            return true;
        }

        @Override
        protected RecyclerView.LayoutManager createLayoutManager(Context context) {
            // A one-column grid lays rows out as a plain vertical list.
            return new GridLayoutManager(context, 1);
        }

        @Override
        protected boolean keepsScrollPosition() {
            return false;
        }

        @Override
        protected boolean isBalanceNegated() {
            return true;
        }

        @Override
        protected boolean hasPreviousBalanceRow() {
            return false;
        }

        @Override
        protected boolean isDifferentDate(long currentIdPosition, long previousId) {
            return currentIdPosition == 0 ||
                    DateMoneyUtils.getCalendar(currentIdPosition).get(Calendar.MONTH) !=
                            DateMoneyUtils.getCalendar(previousId).get(Calendar.MONTH);
        }

        @Override
        protected void fillData() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        /**
         * The styling below runs only on a fresh creation; when savedInstanceState is non-null the
         * method returns right after the parent setup.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            if (savedInstanceState != null) {
                return;
            }

            // Padding, scroll bars and nested scrolling are turned off so the list sits flush
            // inside its section of the invoice page.
            recyclerView.setHasFixedSize(true);
            recyclerView.setPadding(0, 0, 0, 0);
            recyclerView.setScrollContainer(true);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setVerticalScrollBarEnabled(false);
            recyclerView.setVerticalScrollBarEnabled(false);

            // The shared empty view is restyled for cards: the subtitle is hidden, the image and
            // title are replaced, and the padding is adjusted.
            if (emptyView != null) {
                emptyView.findViewById(R.id.textViewTitle)
                        .setPadding(0, 0, 0, 0);
                emptyView.findViewById(R.id.textViewSubtitle)
                        .setVisibility(View.GONE);
                ((ImageView) emptyView.findViewById(R.id.imageView))
                        .setImageResource(R.drawable.sem_dados_cartao);
                ((TextView) emptyView.findViewById(R.id.textViewTitle))
                        .setText(R.string.txt_fatura_cartao_sem_dados);
                emptyView.findViewById(R.id.imageView)
                        .setPadding(0, 0, 0, getContext().getResources().getDimensionPixelSize(R.dimen.emptyview_image_bottom));

                // The cast requires emptyView's parent to be a FrameLayout; the height is then
                // fixed to the card empty-view dimension.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) emptyView.getLayoutParams();
                layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.cartao_emptyview_height);
                emptyView.setLayoutParams(layoutParams);
            }
        }
    }
}
