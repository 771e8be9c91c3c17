/*
 * Shows a month overview screen. The outer fragment owns the options menu, a two-step tutorial and
 * its event subscriptions, and creates one OverviewContentFragment per period page. A page reads
 * the saldoInicial preference and updates its header and cards. It then loads accounts,
 * categories, this month's and last month's transactions, pending orders, a year goal and invoices
 * in a background task. applyData filters that data by the selected accounts and the period, and
 * updateSummary turns it into totals, charts, budget and goal sections and feeds ComparisonCard
 * and CreditCardCard. Both cards keep their last sums, so tab clicks and the limit dialog redraw
 * without a reload.
 */
package app.transactions;

import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.github.amlcurran.showcaseview.ShowcaseView;
import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.clans.fab.FloatingActionMenu;
import com.obnotec.R;
import com.obnotec.controller.activities.ActivityHelper;
import com.obnotec.controller.activities.PurchaseActivity;
import com.obnotec.controller.activities.ParentActivity;
import com.obnotec.controller.custom.CircleView;
import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.model.types.PaymentMethod;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.UiUtils;

import app.billing.AccountManager2.AccountBalance;
import app.billing.InvoiceManager.Invoice;
import app.billing.InvoiceManager.InvoiceTotals;
import app.billing.GoalManager.GoalProgress;
import app.billing.CategoryManager.CategoryNode;
import app.cache.DataManager;
import app.billing.InstallmentService.InstallmentEntry;
import app.events.EventHub;
import app.model.Transaction;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Registers itself as the ShowcaseView click listener, so onClick here advances the tutorial and
 * does not handle ordinary view taps.
 */
public class OverviewFragment extends DateTabFragment implements View.OnClickListener {
    private ShowcaseView showcaseView;
    /**
     * Counts tutorial button presses: -1 before the first press, 0 after it (the FAB step), and
     * any higher value makes onClick close the tutorial.
     */
    private int showcaseStep = -1;

    @Override
    protected int getTitleResId() {
        return R.string.screen_visao_geral;
    }

    @Override
    protected boolean isFilterEnabled() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_visaogeral, menu);
        // The activity may be gone when the menu is rebuilt, and both the preference read and the
        // activity's own items below need it.
        if(getActivity() == null){
            return;
        }
        // Lets the activity add its own items into the same menu after this fragment's menu is
        // inflated.
        getActivity().onCreateOptionsMenu(menu);
        // Same preferences file and key that refreshPeriod reads, so the checkbox and the page
        // totals agree.
        final SharedPreferences sharedPrefs = getActivity().getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE);
        // The checkbox defaults to checked when the saldoInicial key was never written.
        boolean saldoInicial = sharedPrefs.getBoolean("saldoInicial", true);
        for(int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if(item.getItemId() == R.id.menu_item_saldoinicial) {
                item.setChecked(saldoInicial);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Flips the state first and then stores the new value, so the saved flag
                        // always matches the checkbox.
                        item.setChecked(!item.isChecked());

                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("saldoInicial", item.isChecked());
                        editor.apply();

                        // Same call the updateSaldoInicial event handler makes after this
                        // preference changes.
                        onResult(true);

                        return true;
                    }
                });
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_viewpager;
    }

    @Override
    public PeriodFragment newFragment() {
        // Each page is a new content fragment with arguments from createArgs; the content fragment
        // reads its account filter from the contas key of those arguments.
        PeriodFragment fragment = new OverviewContentFragment();
        fragment.setArguments(createArgs());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The tutorial is set up only on a fresh creation. The opening-balance listener is set up
        // on every creation, as onDestroy removes it.
        if(savedInstanceState == null) {
            setupShowcase();
        }
            EventHub.subscribe("updateSaldoInicial", getActivity(), new EventHub.SyncListener() {
                @Override
                public void onEvent(androidx.fragment.app.FragmentActivity activity, Object... args) {
                    // Rebuilds the options menu so the checkbox picks up the stored saldoInicial
                    // value on the next onCreateOptionsMenu.
                    getActivity().supportInvalidateOptionsMenu();
                    onResult(true);
                }
            });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both subscriptions are removed under the same activity they were registered with;
        // getActivity still returns it during onDestroy.
        EventHub.unsubscribe("addViewVisible", getActivity());
        EventHub.unsubscribe("updateSaldoInicial", getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // This listener is registered in onResume and removed in onDestroy. While the first tutorial step is
        // showing, it retargets the tutorial onto the FAB whenever the add view appears.
        EventHub.subscribe("addViewVisible", getActivity(), new EventHub.SyncListener() {
            @Override
            public void onEvent(androidx.fragment.app.FragmentActivity activity, Object... args) {
                // isAdded guards the getActivity and getResources calls, because the event can
                // arrive while the fragment is detached. The step check keeps the tutorial from
                // moving before the first press or after it has passed the FAB step.
                if(isAdded() && showcaseView != null && showcaseView.isShowing() && showcaseStep == 0){
                    FloatingActionMenu fab = (FloatingActionMenu) getActivity().findViewById(R.id.fab_button);
                    if(fab != null){
                        showcaseView.setShowcase(new UiUtils.TutorialFabTarget(fab, getResources()), true);
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only menu_item_hoje is handled here; every other item, including those the activity
        // added, falls through to the parent class.
        switch(item.getItemId()) {
            case R.id.menu_item_hoje: {
                selectDate(selectedDate, true);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupShowcase(){
        // Resets the step so a rebuilt tutorial starts again from the first press.
        showcaseStep = -1;
        RelativeLayout.LayoutParams lps;
        float density = getResources().getDisplayMetrics().density;
        // Whole-number density with a floor of 1, used as a pixel scale. Density 2.75 gives 2, so
        // the button margins become 40 px and the first target point is (60, 80); density 0.75
        // gives 1.
        int margin = density < 1 ? 1 : Float.valueOf(density).intValue();
        lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the tutorial button at the bottom-left of the overlay.
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lps.setMargins(margin * 20, margin * 20, margin * 20, margin * 20);
        PointTarget target = new PointTarget(margin * 30, margin * 40);
        ShowcaseView.Builder builder = new ShowcaseView.Builder(getActivity());
        builder.setTarget(target);
        builder.replaceEndButton(R.layout.showcase_custom_buttom);
        builder.hideOnTouchOutside();
        builder.setStyle(R.style.CustomShowcaseTheme);
        builder.setContentTitle(getResources().getText(R.string.showcase_title_visaogeral_1));
        builder.setContentText(getResources().getText(R.string.showcase_body_visaogeral_1));
        // singleShot ties this tutorial to id 500, so ShowcaseView shows it only once for that id.
        builder.singleShot(500L);
        // Presses on the tutorial button arrive in this fragment's onClick.
        builder.setOnClickListener(this);
        showcaseView = builder.build();
        showcaseView.setButtonText(getResources().getText(R.string.showcase_proximo));
        showcaseView.setButtonPosition(lps);
    }

    @Override
    public void onClick(View v) {
        // After the tutorial is closed the reference is null, so later stray clicks do nothing.
        if(showcaseView == null){
            return;
        }
        // The first press moves -1 to 0 and schedules the FAB step; any later press closes the
        // tutorial.
        showcaseStep++;
        if(showcaseStep == 0){
            // The FAB step runs 400 ms later on the main thread, so the runnable rechecks isAdded
            // and showcaseView, either of which may have changed meanwhile.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isAdded()){
                        return;
                    }
                    FloatingActionMenu fab = (FloatingActionMenu) getActivity().findViewById(R.id.fab_button);
                    // If the FAB is not found, the showcase keeps its first target and text, but
                    // the step is already 0, so the next press still closes it.
                    if(fab != null && showcaseView != null){
                        showcaseView.setContentTitle(getResources().getText(R.string.showcase_title_visaogeral_1));
                        showcaseView.setContentText(getResources().getText(R.string.showcase_body_visaogeral_2));
                        showcaseView.setButtonText(getResources().getText(R.string.showcase_entendi));
                        showcaseView.setShowcase(new UiUtils.TutorialFabTarget(fab, getResources()), true);
                    }
                }
            }, 400L);
        } else {
            // Hides the overlay, removes its children and drops the reference; the null reference
            // also stops the addViewVisible retargeting.
            showcaseView.hide();
            showcaseView.removeAllViews();
            showcaseView = null;
        }
    }

    /**
     * One period page. It creates its charts and child fragments in onCreateView, wires navigation
     * in onViewCreated, and redraws through refreshPeriod, LoadDataTask, applyData and
     * updateSummary, in that order.
     */
    public static class OverviewContentFragment extends PeriodFragment {
        /*UI*/
        private View loadingView;
        private View notificationsView;
        private View upcomingTransactions;
        private View changedTransactions;
        private TextView overdueTransactions;
        private View budgetContainer;
        private View goalsContainer;
        private TextView periodValue;
        private TextView periodText;
        private TextView expensesValue;
        private TextView balanceValue;
        private TextView incomeValue;
        private GraphFragment.ExpenseCategoryGraph pieChart;
        private GraphFragment.BalanceLineGraph lineChart;
        private BudgetFragment.BudgetOverviewFragment budgetFragment;
        private SonhosFragment.SonhosListFragment goalsFragment;
        private ComparisonCard comparisonCard;
        private CreditCardCard creditCardCard;
        private View purchaseCard;
        /*DATA*/
        private boolean showInitialBalance = false;
        /**
         * Pending orders from the last load, handed to the goals child list.
         */
        private List<InstallmentEntry> goals = new ArrayList<>();
        /**
         * Accounts that passed the account filter in applyData; used for the opening total and for
         * both charts.
         */
        private List<AccountBalance> filteredAccounts = new ArrayList<>();
        /**
         * Account ids the page counts: the contas argument, or all active accounts when that
         * argument is absent or empty. Shared by transaction filtering, transfer handling and both
         * cards.
         */
        private Set<Integer> selectedAccountIds = new TreeSet<>();
        /**
         * Transactions of the selected accounts whose date lies within the page's start and end.
         */
        private List<Transaction> periodTransactions = new ArrayList<>();
        /**
         * Year goal, kept only when it has a non-zero expense or income budget; otherwise null.
         */
        private GoalProgress selectedBalance;
        /**
         * Transactions of the selected accounts within the same window moved back one month.
         */
        private List<Transaction> previousTransactions = new ArrayList<>();
        private List<CategoryNode> creditCards = new ArrayList<>();
        private List<Invoice> bills = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View root = inflater.inflate(R.layout.fragment_visaogeral_inner, container, false);
            //UI
            loadingView = root.findViewById(R.id.loading);
            upcomingTransactions = root.findViewById(R.id.view_transacoes_proximas);
            changedTransactions = root.findViewById(R.id.view_transacoes_alteradas);
            notificationsView = root.findViewById(R.id.view_transacoes_notificacoes);
            overdueTransactions = (TextView) root.findViewById(R.id.view_transacoes_atrasadas);
            periodText = (TextView) root.findViewById(R.id.tv_text);
            periodValue = (TextView) root.findViewById(R.id.tv_value);
            expensesValue = (TextView) root.findViewById(R.id.text_view_saidas);
            balanceValue = (TextView) root.findViewById(R.id.text_view_saldo);
            incomeValue = (TextView) root.findViewById(R.id.text_view_entradas);
            // Both cards look up their views in this root, so the layout must contain their ids.
            comparisonCard = new ComparisonCard(getContext(), root);
            creditCardCard = new CreditCardCard(getContext(), root);
            pieChart = new GraphFragment.ExpenseCategoryGraph();
            pieChart.setArguments(new Bundle());
            // Pie settings are applied before the commit: at most four slices, 15-character names,
            // a legend, and no icons or path.
            pieChart.setMaxNameLength(15);
            pieChart.setShowPath(false);
            pieChart.setShowIcons(false);
            pieChart.setShowLegend(true);
            pieChart.setMaxSlices(4);
            // Each child fragment is added with replace and a tag, so a container holds only the
            // fragment from this call.
            FragmentTransaction pieTransaction = getChildFragmentManager().beginTransaction();
            pieTransaction.replace(R.id.container_graph_pie, pieChart, "graph_pie");
            pieTransaction.commit();
            lineChart = new GraphFragment.BalanceLineGraph();
            lineChart.setArguments(new Bundle());
            lineChart.setShowTotals(false);
            lineChart.setShowPoints(false);
            FragmentTransaction lineTransaction = getChildFragmentManager().beginTransaction();
            lineTransaction.replace(R.id.container_graph_line, lineChart, "graph_line");
            lineTransaction.commit();
            budgetFragment = new BudgetFragment.BudgetOverviewFragment();
            FragmentTransaction budgetTransaction = getChildFragmentManager().beginTransaction();
            budgetTransaction.replace(R.id.container_orcamento, budgetFragment, "fragment_orcamento");
            budgetTransaction.commit();
            // Some layouts lack container_sonhos; then goalsFragment stays null and updateSummary
            // skips the goals section.
            if(root.findViewById(R.id.container_sonhos) != null) {
                goalsFragment = new SonhosFragment.SonhosListFragment();
                // The list does not load on its own start; updateSummary supplies its items
                // through setItems.
                goalsFragment.setLoadOnStart(false);
                goalsFragment.setViewMode(0);
                goalsFragment.setEmptyClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ParentActivity.class);
                        intent.putExtra("view", 'K');
                        getActivity().startActivityForResult(intent, 151);
                    }
                });
                FragmentTransaction goalsTransaction = getChildFragmentManager().beginTransaction();
                goalsTransaction.replace(R.id.container_sonhos, goalsFragment, "fragment_sonhos");
                goalsTransaction.commit();
            }
            return root;
        }

        private boolean isCurrentMonth(){
            // Exact equality: getMonthMillis must equal the first-day-of-month millis of the
            // current month to match.
            return getMonthMillis() == DateMoneyUtils.getCurrentFirstDayOfMonthMillis();
        }

        @Override
        public void refreshPeriod() {
            // A page can be refreshed while detached; without this guard, the preference read
            // below would run on a null activity.
            if(getActivity() == null || !isAdded()){
                return;
            }
            super.refreshPeriod();

            final SharedPreferences sharedPrefs = getActivity().getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE);
            // Read here and not in updateSummary, so a change takes effect on the next refresh.
            showInitialBalance = sharedPrefs.getBoolean("saldoInicial", true);
            // For the current period with period type 1, the text shows a day or a day range.
            // Otherwise it shows the balance on the end day.
            if(isCurrentPeriod() && getPeriodType() == 1){
                if(getStartMillis() == getEndMillis()) {
                    periodText.setText(getString(R.string.txt_resultado_em_dia_mes, DateMoneyUtils.getDayOfMonth(getStartMillis()), DateMoneyUtils.formatLongMonth(getMonthMillis())));
                } else {
                    periodText.setText(getString(R.string.txt_resultado_entre_dias, DateMoneyUtils.getDayOfMonth(getStartMillis()), DateMoneyUtils.getDayOfMonth(getEndMillis()), DateMoneyUtils.formatLongMonth(getMonthMillis())));
                }
            } else {
                periodText.setText(getString(R.string.txt_saldo_em_dia_mes, DateMoneyUtils.getDayOfMonth(getEndMillis()), DateMoneyUtils.formatLongMonth(getMonthMillis())));
            }
            // The upcoming list is offered only for the current month with period type 0.
            if(isCurrentMonth() && getPeriodType() == 0){
                upcomingTransactions.setVisibility(View.VISIBLE);
            } else {
                upcomingTransactions.setVisibility(View.GONE);
            }
            if(purchaseCard != null) {
                // -1 means the card was never closed, so it shows at once.
                long nextShowTime = sharedPrefs.getLong("nextShowPurchase", -1);
                // All four checks must pass: current month, close delay over, ads allowed and the
                // card feature on. Otherwise the card is hidden.
                if (isCurrentMonth() && (nextShowTime == -1 || nextShowTime <= System.currentTimeMillis()) && ActivityHelper.shouldShowAds(getActivity()) && ActivityHelper.isCardFeatureEnabled()) {
                    purchaseCard.setVisibility(View.VISIBLE);
                    purchaseCard.findViewById(R.id.action_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // hide the purchase card for the next two minutes
                            Calendar nextShow = Calendar.getInstance();
                            nextShow.add(Calendar.MINUTE, 2);
                            sharedPrefs.edit().putLong("nextShowPurchase", nextShow.getTimeInMillis()).apply();
                            // Fades the card out over 250 ms on a hardware layer and removes it
                            // from layout when the fade ends; a cancelled fade leaves it in place.
                            ViewPropertyAnimatorCompat animator = ViewCompat.animate(purchaseCard);
                            animator.setDuration(250L);
                            animator.alpha(0.0F);
                            animator.withLayer();
                            animator.setListener(new ViewPropertyAnimatorListener() {
                                @Override
                                public void onAnimationEnd(View view) {
                                    view.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(View view) {
                                }

                                @Override
                                public void onAnimationStart(View view) {
                                }
                            });
                            animator.start();
                        }
                    });
                } else {
                    purchaseCard.setVisibility(View.GONE);
                }
            }
            // Data always loads off the main thread on the shared pool; results come back through
            // onPostExecute.
            new LoadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        protected boolean isLimitedToToday() {
            return true;
        }

        @Override
        public Fragment createContentFragment() {
            // The page serves as its own content fragment.
            return this;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            goalsContainer = view.findViewById(R.id.main_container_sonhos);
            budgetContainer = view.findViewById(R.id.main_container_orcamento);
            // Each link below opens ParentActivity with a view code and, when present, the contas
            // list. It starts through the activity with request code 151, so results arrive at the
            // activity and not at this fragment.
            view.findViewById(R.id.view_saldoatual).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ParentActivity.class);
                    intent.putExtra("filtroTipoData", getPeriodType());
                    intent.putExtra("dataAtual", getMonthMillis());
                    if(getArguments().containsKey("contas")) {
                        intent.putIntegerArrayListExtra("contas", getArguments().getIntegerArrayList("contas"));
                    }
                    intent.putExtra("view", 'A');
                    getActivity().startActivityForResult(intent, 151);
                }
            });
            // The month passed here is captured once; the card's click handlers keep sending that
            // value.
            creditCardCard.setListeners(new CreditCardCard.OnInvoiceClickListener() {
                @Override
                public void onInvoiceClick(int filterType, long date) {
                    Intent intent = new Intent(getActivity(), ParentActivity.class);
                    intent.putExtra("dataAtual", date);
                    intent.putExtra("tipoFaturas", filterType);
                    intent.putExtra("view", 'H');
                    getActivity().startActivityForResult(intent, 151);
                }
            }, getMonthMillis());
            upcomingTransactions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ParentActivity.class);
                    if(getArguments().containsKey("contas")) {
                        intent.putIntegerArrayListExtra("contas", getArguments().getIntegerArrayList("contas"));
                    }
                    intent.putExtra("view", 'D');
                    getActivity().startActivityForResult(intent, 151);
                }
            });
            changedTransactions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ParentActivity.class);
                    if(getArguments().containsKey("contas")) {
                        intent.putIntegerArrayListExtra("contas", getArguments().getIntegerArrayList("contas"));
                    }
                    intent.putExtra("view", 'I');
                    getActivity().startActivityForResult(intent, 151);
                }
            });
            notificationsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ParentActivity.class);
                    intent.putExtra("screenName", R.string.screen_transacoes_notificacoes);
                    intent.putExtra("title", R.string.nav_com_notificacoes);
                    intent.putExtra("dataInicio", getStartMillis());
                    intent.putExtra("dataFim", getEndMillis());
                    intent.putExtra("subtitle", getScreenTitle());
                    intent.putExtra("lembrete", true);
                    // Periods that start before the current month also pass trsReverse.
                    if(getStartMillis() < DateMoneyUtils.getCurrentFirstDayOfMonthMillis()){
                        intent.putExtra("trsReverse", true);
                    }
                    if(getArguments().containsKey("contas")) {
                        intent.putIntegerArrayListExtra("contas", getArguments().getIntegerArrayList("contas"));
                    }
                    intent.putExtra("view", 'C');
                    getActivity().startActivityForResult(intent, 151);
                }
            });
            overdueTransactions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ParentActivity.class);
                    intent.putExtra("dataFim", getEndMillis());
                    // For the current month with period type 0, the overdue link opens view F with
                    // a limit of 30. Otherwise it opens list C restricted to unconsolidated
                    // transactions in the period.
                    if(isCurrentMonth() && getPeriodType() == 0) {
                        intent.putExtra("view", 'F');
                        intent.putExtra("totalTransacoes", 30);
                    } else {
                        intent.putExtra("view", 'C');
                        intent.putExtra("screenName", R.string.screen_transacoes_atrasadas);
                        intent.putExtra("title", R.string.nav_nao_consolidadas);
                        intent.putExtra("dataInicio", getStartMillis());
                        intent.putExtra("subtitle", getScreenTitle());
                        intent.putExtra("consolidado", false);
                        if(getStartMillis() < DateMoneyUtils.getCurrentFirstDayOfMonthMillis()){
                            intent.putExtra("trsReverse", true);
                        }
                    }
                    if(getArguments().containsKey("contas")) {
                        intent.putIntegerArrayListExtra("contas", getArguments().getIntegerArrayList("contas"));
                    }
                    getActivity().startActivityForResult(intent, 151);
                }
            });
            view.findViewById(R.id.resultado_vermais).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ParentActivity.class);
                    intent.putExtra("dataAtual", getMonthMillis());
                    if(getArguments().containsKey("contas")) {
                        intent.putIntegerArrayListExtra("contas", getArguments().getIntegerArrayList("contas"));
                    }
                    intent.putExtra("view", 'B');
                    getActivity().startActivityForResult(intent, 151);
                }
            });
            view.findViewById(R.id.saldo_vermais).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ParentActivity.class);
                    intent.putExtra("filtroTipoData", getPeriodType());
                    intent.putExtra("dataAtual", getMonthMillis());
                    intent.putExtra("currentGraphType", 1);
                    if(getArguments().containsKey("contas")) {
                        intent.putIntegerArrayListExtra("contas", getArguments().getIntegerArrayList("contas"));
                    }
                    intent.putExtra("view", 'J');
                    getActivity().startActivityForResult(intent, 151);
                }
            });
            view.findViewById(R.id.despesas_vermais).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ParentActivity.class);
                    intent.putExtra("filtroTipoData", getPeriodType());
                    intent.putExtra("dataAtual", getMonthMillis());
                    intent.putExtra("currentGraphType", 0);
                    if(getArguments().containsKey("contas")) {
                        intent.putIntegerArrayListExtra("contas", getArguments().getIntegerArrayList("contas"));
                    }
                    intent.putExtra("view", 'J');
                    getActivity().startActivityForResult(intent, 151);
                }
            });
            view.findViewById(R.id.comparativo_vermais).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ParentActivity.class);
                    intent.putExtra("dataAtual", getMonthMillis());
                    if(getArguments().containsKey("contas")) {
                        intent.putIntegerArrayListExtra("contas", getArguments().getIntegerArrayList("contas"));
                    }
                    intent.putExtra("view", 'B');
                    getActivity().startActivityForResult(intent, 151);
                }
            });

            // The view may be absent from the layout, so the link is wired only when found.
            View orcamentoVermais = view.findViewById(R.id.orcamento_vermais);
            if(orcamentoVermais != null) {
                orcamentoVermais.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ParentActivity.class);
                        intent.putExtra("dataAtual", getMonthMillis());
                        if(getArguments().containsKey("contas")) {
                            intent.putIntegerArrayListExtra("contas", getArguments().getIntegerArrayList("contas"));
                        }
                        intent.putExtra("view", 'L');
                        getActivity().startActivityForResult(intent, 151);
                    }
                });
            }
            View sonhosVermais = view.findViewById(R.id.sonhos_vermais);
            if(sonhosVermais != null) {
                sonhosVermais.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ParentActivity.class);
                        intent.putExtra("view", 'K');
                        getActivity().startActivityForResult(intent, 151);
                    }
                });
            }
            // Kept as a field because refreshPeriod shows, hides and animates it.
            purchaseCard = view.findViewById(R.id.cardview_purchase);
            if(purchaseCard != null){
                purchaseCard.findViewById(R.id.view_purchase).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), PurchaseActivity.class));
                    }
                });
            }
            // The first load runs here only when there is no saved state.
            if(savedInstanceState == null) {
                refreshPeriod();
            }
        }

        /**
         * Loads one page's raw data in the background and hands it to applyData on the main
         * thread.
         */
        private class LoadDataTask extends AsyncTask<Void, Void, Object[]> {
            @Override
            protected void onPreExecute() {
                // Shows the spinner before the background work starts; it stays up until a
                // complete result is applied.
                setLoading(true);
            }

            @SuppressWarnings({ "unchecked" })
            @Override
            protected Object[] doInBackground(Void... params) {
                // All reads go by getMonthMillis, so they cover whole months; applyData applies
                // the narrower start-end window later.
                List<AccountBalance> accountsData = DataManager.getInstance().getBalancesByDate(getMonthMillis());
                List<CategoryNode> creditCardData = DataManager.getInstance().getCategories();
                // One month before the page's month, used for the comparison card.
                long previousPeriod = DateMoneyUtils.addMonthsAndDays(getMonthMillis(), -1, 0);
                List<Transaction> previousList = DataManager.getInstance().getTransactionsByMonth(previousPeriod);
                List<Transaction> periodList = DataManager.getInstance().getTransactionsByMonth(getMonthMillis());
                List<InstallmentEntry> goalList = DataManager.getInstance().getPendingOrders();
                // The goal is looked up by the calendar year of the page's month.
                int selectedYear = DateMoneyUtils.getFirstDayOfMonth(getMonthMillis()).get(Calendar.YEAR);
                GoalProgress balance = DataManager.getInstance().getGoal(selectedYear);
                List<Invoice> invoiceData = DataManager.getInstance().getSchedules(getMonthMillis());
                // Order matters: onPostExecute casts by index, so a change here must match the
                // casts there.
                return new Object[]{
                        accountsData,
                        creditCardData,
                        previousList,
                        periodList,
                        goalList,
                        balance,
                        invoiceData
                };
            }

            @Override
            protected void onPostExecute(Object[] result) {
                // Results are applied only when all seven parts arrived and isAdded() holds. Otherwise
                // loading stays visible.
                if(result != null && result.length == 7 && isAdded()) {
                    applyData(
                            (List<AccountBalance>) result[0],
                            (List<CategoryNode>) result[1],
                            (List<Transaction>) result[2],
                            (List<Transaction>) result[3],
                            (List<InstallmentEntry>) result[4],
                            (GoalProgress) result[5],
                            (List<Invoice>) result[6]);
                    // Reached only after applyData returns.
                    setLoading(false);
                }
            }
        }

        @SuppressWarnings({ "ConstantConditions" })
        private void applyData(List<AccountBalance> accounts, List<CategoryNode> creditCardCategories, List<Transaction> previousMonthData, List<Transaction> monthData, List<InstallmentEntry> goalData, GoalProgress selectedBalance, List<Invoice> bills) {
            this.selectedBalance = null;
            if(selectedBalance != null) {
                // A goal counts only if at least one budget is non-null and non-zero; a goal whose
                // budgets are both zero or null behaves like no goal.
                if((selectedBalance.getExpenseBudget() != null && selectedBalance.getExpenseBudget().compareTo(BigDecimal.ZERO) != 0) || (selectedBalance.getIncomeBudget() != null && selectedBalance.getIncomeBudget().compareTo(BigDecimal.ZERO) != 0)) {
                    this.selectedBalance = selectedBalance;
                }
            }
            // Lists are cleared and refilled in place, so the fields keep the same list objects
            // across loads.
            goals.clear(); goals.addAll(goalData);
            this.bills.clear(); this.bills.addAll(bills);
            creditCards.clear(); creditCards.addAll(creditCardCategories);
            selectedAccountIds.clear();
            // An absent or empty contas argument leaves the set empty, which selects the default
            // rule below.
            if(getArguments() != null && getArguments().getIntegerArrayList("contas") != null){
                List<Integer> extraAccounds = getArguments().getIntegerArrayList("contas");
                if(extraAccounds != null){
                    for(Integer accountId : extraAccounds){
                        selectedAccountIds.add(accountId);
                    }
                }
            }
            filteredAccounts.clear();
            // Default rule: take every active account and record its id, so the later filters
            // accept exactly those accounts. With explicit ids, only listed accounts are kept,
            // active or not; an id with no account stays in the set but matches nothing here.
            boolean useDefaultAccounts = selectedAccountIds.isEmpty();
            for(AccountBalance account : accounts) {
                if(useDefaultAccounts) {
                    if (!account.isActive()){
                        continue;
                    }
                    selectedAccountIds.add(account.getAccountId());
                } else {
                    if(!selectedAccountIds.contains(account.getAccountId())) {
                        continue;
                    }
                }
                filteredAccounts.add(account);
            }
            periodTransactions.clear();
            for(Transaction data : monthData) {
                // Both bounds are inclusive. getStartMillis is used as the lower bound and
                // getEndMillis as the upper bound, and only transactions whose source account is
                // selected are kept.
                if (data.getDate() >= getStartMillis() && data.getDate() <= getEndMillis()) {
                    if(selectedAccountIds.contains(data.getSourceAccountId())) {
                        periodTransactions.add(data);
                    }
                }
            }

            // The comparison window is the page's start and end, each moved back one month.
            long previousStart = DateMoneyUtils.addClampedField(getStartMillis(), Calendar.MONTH, -1);
            long previousEnd = DateMoneyUtils.addClampedField(getEndMillis(), Calendar.MONTH, -1);
            // If the page ends on the last day of its month, the previous end is pushed to the
            // last day of the month it landed in, so the previous window also reaches its month's
            // end.
            if(getEndMillis() == DateMoneyUtils.getLastDayOfMonthMillis(getEndMillis())){
                previousEnd = DateMoneyUtils.getLastDayOfMonthMillis(previousEnd);
            }
            previousTransactions.clear();
            for(Transaction data : previousMonthData) {
                if (data.getDate() >= previousStart && data.getDate() <= previousEnd) {
                    if(selectedAccountIds.contains(data.getSourceAccountId())) {
                        previousTransactions.add(data);
                    }
                }
            }
            // Every field the summary reads has been rebuilt by this point.
            updateSummary();
        }

        public void setLoading(boolean value) {
            // Does nothing before onCreateView has set loadingView, or while detached.
            if(loadingView == null || !isAdded()){
                return;
            }
            if(value) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }
        }

        private void updateSummary() {
            // creditValue collects negative amounts and is shown as expenses. debitValue collects
            // the rest and is shown as income. totalValue is the period result at the top.
            BigDecimal creditValue = new BigDecimal("0.00");
            BigDecimal debitValue = new BigDecimal("0.00");
            BigDecimal totalValue = new BigDecimal("0.00");

            // Maps account id to balance for the filtered accounts, so each transaction side's
            // account type can be read.
            Map<Integer,AccountBalance> accountsMap = new TreeMap<>();
            for(AccountBalance balance : filteredAccounts){
                accountsMap.put(balance.getAccountId(), balance);
                // Opening totals count only when saldoInicial is on and the period starts on a
                // month boundary. A CARTAO account is left out while the card feature is on.
                if(showInitialBalance && startsOnMonthBoundary() && (!ActivityHelper.isCardFeatureEnabled() || !PaymentMethod.CARTAO.matches(balance.getTypeCode()))) {
                    totalValue = totalValue.add(balance.getCreditTotal());
                }
            }
            for(Transaction data : periodTransactions) {
                // DESPESA amounts are negated; other types keep their stored sign.
                BigDecimal amount = AccountTransactionType.DESPESA.matches(data.getType()) ? data.getAmount().negate() : data.getAmount() ;
                // For a transfer, the target side adds to the total when the target is a filtered
                // account and either the card feature is off or the target is a CARTAO account. If
                // the target is selected, the rest of the loop is skipped: no income, expense or
                // source-side total.
                if(AccountTransactionType.TRANSFERENCIA.matches(data.getType())){
                    if(accountsMap.get(data.getTargetAccountId()) != null){
                        if(!ActivityHelper.isCardFeatureEnabled() || PaymentMethod.CARTAO.matches(accountsMap.get(data.getTargetAccountId()).getTypeCode())) {
                            totalValue = totalValue.add(amount);
                        }
                    }
                    if(selectedAccountIds.contains(data.getTargetAccountId())){
                        continue;
                    }
                }
                // Non-transfers, and transfers into unselected accounts, add to the total through
                // their source account unless it is a CARTAO one with the card feature on. Example
                // with the feature off: an income of 100.00 and a DESPESA of 30.00 give totalValue
                // 70.00, debitValue 100.00 and creditValue -30.00.
                if(accountsMap.get(data.getSourceAccountId()) != null) {
                    if (!ActivityHelper.isCardFeatureEnabled() || !PaymentMethod.CARTAO.matches(accountsMap.get(data.getSourceAccountId()).getTypeCode())) {
                        totalValue = totalValue.add(amount);
                    }
                }
                if(amount.signum() < 0) {
                    creditValue = creditValue.add(amount);
                } else {
                    debitValue = debitValue.add(amount);
                }
            }
            periodValue.setText(DateMoneyUtils.formatCurrency(totalValue, true));
            // Zero is drawn in the negative color.
            if(totalValue.signum() <= 0){
                periodValue.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.valor_negativo));
            } else {
                periodValue.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.valor_positivo));
            }
            // Period result as income plus the negative expense sum; with the example above,
            // 70.00.
            BigDecimal balanceValue = debitValue.add(creditValue);
            expensesValue.setText(DateMoneyUtils.formatCurrency(creditValue, true));
            this.balanceValue.setText(DateMoneyUtils.formatCurrency(balanceValue, true));
            incomeValue.setText(DateMoneyUtils.formatCurrency(debitValue, true));
            if(balanceValue.signum() <= 0){
                this.balanceValue.setTextColor(ContextCompat.getColorStateList
                        (getContext(), R.color.valor_negativo));
            } else {
                this.balanceValue.setTextColor(ContextCompat.getColorStateList
                        (getContext(), R.color.valor_positivo));
            }
            // Both cards get the page's month and the same selected ids; the comparison card also
            // gets both lists built in applyData.
            comparisonCard.bind(getMonthMillis(), selectedAccountIds, previousTransactions, periodTransactions);
            creditCardCard.bind(getMonthMillis(), selectedAccountIds, bills);
            Calendar endCal = DateMoneyUtils.getCalendar(getEndMillis());
            if(getMonthMillis() == DateMoneyUtils.getFirstDayOfMonthMillis(getNowMillis())){
                endCal.setTimeInMillis(getNowMillis());
            }
            // Each chart gets the page's start and end, then is built from the filtered accounts
            // and period transactions, then loaded; the line chart gets null for the category
            // list.
            pieChart.setEndDate(getEndMillis());
            pieChart.setStartDate(getStartMillis());
            pieChart.buildData(getResources(), filteredAccounts, creditCards, periodTransactions);
            pieChart.loadData(true);

            lineChart.setEndDate(getEndMillis());
            lineChart.setStartDate(getStartMillis());
            lineChart.buildData(getResources(), filteredAccounts, null, periodTransactions);
            lineChart.loadData(true);

            // Without a goal, the budget section shows only for months in the current year or
            // later; with a goal it always shows.
            if(selectedBalance == null){
                Calendar startCal = DateMoneyUtils.getFirstDayOfMonth(getMonthMillis());
                Calendar nowCal = DateMoneyUtils.getFirstDayOfMonth(getNowMillis());
                budgetContainer.setVisibility(startCal.get(Calendar.YEAR) >= nowCal.get(Calendar.YEAR) ? View.VISIBLE : View.GONE);
            } else {
                budgetContainer.setVisibility(View.VISIBLE);
            }
            // The budget child is bound only while its section is visible.
            if(budgetContainer.getVisibility() == View.VISIBLE) {
                budgetFragment.bindSummary(getStartMillis(), getEndMillis(), this.selectedBalance, periodTransactions);
            }
            // Goals are hidden only when there are none and the page's month is before the current
            // month. Otherwise the list gets the items, even an empty list.
            if(goalsFragment != null) {
                if (goals.isEmpty() && DateMoneyUtils.getFirstDayOfMonthMillis(getMonthMillis()) < DateMoneyUtils.getFirstDayOfMonthMillis(getNowMillis())) {
                    goalsContainer.setVisibility(View.GONE);
                } else {
                    goalsFragment.setItems(goals);
                    goalsContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Comparison card with three tabs: expense (mode 0), income (mode 1) and result (mode 2). bind
     * sums both periods once; tab clicks only redraw from the stored sums.
     */
    private static class ComparisonCard {
        /*UI*/
        private Context context;
        private Resources resources;
        private TextView titleView;
        private TextView currentValueText;
        private TextView currentValue;
        private TextView previousText;
        private TextView previousValue;
        private TextView percentageText;
        private TextView percentageValue;
        private ImageView arrowImage;
        /**
         * 0 selects the expense tab, 1 income and 2 result; set from the clicked tab's tag.
         */
        private int comparisonMode = 0;
        private RelativeLayout incomeTab, expenseTab, balanceTab;
        /**
         * bind puts the page's sums in previousIncome and previousExpense and the previous month's
         * sums in currentIncome and currentExpense. updateView reads them with the same pairing,
         * so the row labelled with the page's month shows the page's sums. Expense sums are zero
         * or negative.
         */
        private BigDecimal previousIncome = new BigDecimal("0.00");
        private BigDecimal previousExpense = new BigDecimal("0.00");
        private BigDecimal currentIncome = new BigDecimal("0.00");
        private BigDecimal currentExpense = new BigDecimal("0.00");
        
        private View.OnClickListener tabClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Each tab's layout tag must be a numeric string; it decides that tab's mode.
                int newMode = Integer.valueOf((String) view.getTag());
                comparisonMode = newMode;
                updateView();
            }
        };

        ComparisonCard(Context context, View root) {
            this.context = context;
            this.resources = context.getResources();
            titleView = (TextView) root.findViewById(R.id.view_title);
            currentValueText = (TextView) root.findViewById(R.id.text_current);
            currentValue = (TextView) root.findViewById(R.id.value_current);
            previousText = (TextView) root.findViewById(R.id.text_previous);
            previousValue = (TextView) root.findViewById(R.id.value_previous);
            percentageText = (TextView) root.findViewById(R.id.text_percentage);
            percentageValue = (TextView) root.findViewById(R.id.value_percentage);
            arrowImage = (ImageView) root.findViewById(R.id.arrow_percentage);
            incomeTab = (RelativeLayout) root.findViewById(R.id.bt_graph_in);
            expenseTab = (RelativeLayout) root.findViewById(R.id.bt_graph_out);
            balanceTab = (RelativeLayout) root.findViewById(R.id.bt_graph_out_in);

            incomeTab.setOnClickListener(tabClickListener);
            expenseTab.setOnClickListener(tabClickListener);
            balanceTab.setOnClickListener(tabClickListener);
        }

        private void updateView(){
            // Picks the title for the mode; any mode other than 0 or 1 uses the result title.
            titleView.setText(comparisonMode == 0 ? R.string.txt_comparativo_saidas : comparisonMode == 1 ? R.string.txt_comparativo_entradas : R.string.txt_comparativo_resultados);
            int gray = ContextCompat.getColor(context, R.color.graph_gray);
            int transparent = ContextCompat.getColor(context, android.R.color.transparent);

            // Only the first child of the selected tab gets the gray background.
            incomeTab.getChildAt(0).setBackgroundColor(comparisonMode == 1 ? gray : transparent);
            expenseTab.getChildAt(0).setBackgroundColor(comparisonMode == 0 ? gray : transparent);
            balanceTab.getChildAt(0).setBackgroundColor(comparisonMode == 2 ? gray : transparent);

            // percentText stays "-" unless both sums are non-zero. Every branch sets text, which
            // toLowerCase below needs.
            String percentText = "-", currentMonthValue = "", previousMonthValue = "", text = null;
            @ColorRes
            int percentColor = R.color.comparativo_despesa, currentValueColor = R.color.transparent, previousValueColor = R.color.transparent;
            if(comparisonMode == 0){
                int valueDifference;
                int previousMonth = previousExpense.signum();
                int currentMonth = currentExpense.signum();
                // Compared by absolute value because expense sums are negative: the previous
                // month's expense against the page's.
                valueDifference = currentExpense.abs().compareTo(previousExpense.abs());
                currentValueColor = R.color.comparativo_despesa;
                // No previous expense but some on the page reads as an increase, the reverse as a
                // reduction, and both zero as no change. So both sums are non-zero when the ratio
                // branch runs.
                if(currentMonth != 0 || previousMonth != 0) {
                    if (currentMonth == 0) {
                        text = this.resources.getString(R.string.txt_aumento_de, this.resources.getString(R.string.txt_saidas));
                        currentValueColor = R.color.comparativo_despesa;
                        previousValueColor = R.color.transparent;
                        percentColor = R.color.comparativo_despesa;
                    } else if (previousMonth == 0) {
                        text = this.resources.getString(R.string.txt_reducao_de, this.resources.getString(R.string.txt_saidas));
                        currentValueColor = R.color.transparent;
                        previousValueColor = R.color.comparativo_despesa;
                        percentColor = R.color.transparent;
                    } else {
                        // Ratio of the page's expense to the previous month's, as a percentage
                        // change with the sign dropped. -50.00 against -40.00 gives 1.25, then 25,
                        // shown as 25%; valueDifference is -1, so the text says increase.
                        double v = (previousExpense.doubleValue()/currentExpense.doubleValue());
                        v = (v - 1) * 100;
                        percentText = (Double.valueOf(Math.round(v)).intValue() + "%").replace("-", "");
                        if (valueDifference == 0) {
                            text = this.resources.getString(R.string.txt_sem_variacao_de, this.resources.getString(R.string.txt_saidas));
                            currentValueColor = R.color.transparent;
                            previousValueColor = R.color.comparativo_despesa;
                            percentColor = R.color.transparent;
                        } else if (valueDifference > 0) {
                            text = this.resources.getString(R.string.txt_reducao_de, this.resources.getString(R.string.txt_saidas));
                            currentValueColor = R.color.transparent;
                            previousValueColor = R.color.comparativo_despesa;
                            percentColor = R.color.transparent;
                        } else {
                            text = this.resources.getString(R.string.txt_aumento_de, this.resources.getString(R.string.txt_saidas));
                            currentValueColor = R.color.comparativo_despesa;
                            previousValueColor = R.color.transparent;
                        }
                    }
                } else {
                    /*Sem Variação de Saídas*/
                    text = this.resources.getString(R.string.txt_sem_variacao_de, this.resources.getString(R.string.txt_saidas));
                    currentValueColor = R.color.transparent;
                    previousValueColor = R.color.comparativo_despesa;
                    percentColor = R.color.transparent;
                }
                previousMonthValue = DateMoneyUtils.formatCurrencyWithoutSymbol(previousExpense, true);
                currentMonthValue = DateMoneyUtils.formatCurrencyWithoutSymbol(currentExpense, true);
            } else if(comparisonMode == 1){
                int valueDifference;
                int previousMonth = previousIncome.signum();
                int currentMonth = currentIncome.signum();
                // Plain compareTo, because income sums are non-negative: the previous month
                // against the page, negative when the page's income is higher.
                valueDifference = currentIncome.compareTo(previousIncome);
                if(currentMonth != 0 || previousMonth != 0) {
                    if (currentMonth == 0) {
                        text = this.resources.getString(R.string.txt_aumento_de, this.resources.getString(R.string.txt_entradas));
                        currentValueColor = R.color.comparativo_receita;
                        previousValueColor = R.color.transparent;
                        percentColor = R.color.comparativo_receita;
                    } else if (previousMonth == 0) {
                        text = this.resources.getString(R.string.txt_reducao_de, this.resources.getString(R.string.txt_entradas));
                        currentValueColor = R.color.transparent;
                        previousValueColor = R.color.comparativo_receita;
                        percentColor = R.color.transparent;
                    } else {
                        // Same ratio as the expense tab. Page income 80.00 against 100.00 gives
                        // 0.8, then -20, shown as 20%; valueDifference is 1, so the text says
                        // reduction.
                        double v = (previousIncome.doubleValue()/currentIncome.doubleValue());
                        v = (v - 1) * 100;
                        percentText = (Double.valueOf(Math.round(v)).intValue() + "%").replace("-", "");
                        if (valueDifference == 0) {
                            text = this.resources.getString(R.string.txt_sem_variacao_de, this.resources.getString(R.string.txt_entradas));
                            currentValueColor = R.color.transparent;
                            previousValueColor = R.color.comparativo_receita;
                            percentColor = R.color.transparent;
                        } else if (valueDifference > 0) {
                            text = this.resources.getString(R.string.txt_reducao_de, this.resources.getString(R.string.txt_entradas));
                            currentValueColor = R.color.transparent;
                            previousValueColor = R.color.comparativo_receita;
                            percentColor = R.color.transparent;
                        } else {
                            text = this.resources.getString(R.string.txt_aumento_de, this.resources.getString(R.string.txt_entradas));
                            currentValueColor = R.color.comparativo_receita;
                            previousValueColor = R.color.transparent;
                            percentColor = R.color.comparativo_receita;
                        }
                    }
                } else {
                    /*Sem Variação de Entradas*/
                    text = this.resources.getString(R.string.txt_sem_variacao_de, this.resources.getString(R.string.txt_entradas));
                    currentValueColor = R.color.transparent;
                    previousValueColor = R.color.comparativo_receita;
                    percentColor = R.color.transparent;
                }
                previousMonthValue = DateMoneyUtils.formatCurrencyWithoutSymbol(previousIncome, true);
                currentMonthValue = DateMoneyUtils.formatCurrencyWithoutSymbol(currentIncome, true);
            } else {
                int valueDifference;
                // currentMonthAmount holds the page's net and previousMonthAmount the previous
                // month's. previousMonth takes the sign of the page's net and currentMonth the
                // sign of the previous net.
                BigDecimal currentMonthAmount = previousIncome.add(previousExpense);
                BigDecimal previousMonthAmount = currentIncome.add(currentExpense);
                int previousMonth = currentMonthAmount.signum();
                int currentMonth = previousMonthAmount.signum();
                valueDifference = previousMonthAmount.compareTo(currentMonthAmount);
                currentValueColor = R.color.comparativo_saldo;
                previousValueColor = R.color.comparativo_saldo;
                percentColor = R.color.comparativo_saldo;
                if(currentMonth != 0 || previousMonth != 0) {
                    // With one net at zero: a zero previous net with a positive page net, or a
                    // negative previous net with a zero page net, reads as an increase; the
                    // mirrored cases read as a reduction. So both nets are non-zero when the ratio
                    // branch runs.
                    if((currentMonth == 0 && previousMonth > 0) || (currentMonth < 0 && previousMonth == 0)) {
                        text = this.resources.getString(R.string.txt_aumento_de, this.resources.getString(R.string.txt_resultados));
                        currentValueColor = R.color.comparativo_saldo;
                        previousValueColor = R.color.transparent;
                    } else if ((currentMonth == 0 && previousMonth < 0) || (currentMonth > 0 && previousMonth == 0)) {
                        text = this.resources.getString(R.string.txt_reducao_de, this.resources.getString(R.string.txt_resultados));
                        currentValueColor = R.color.transparent;
                        percentColor = R.color.transparent;
                    } else {
                        // Page net over previous net: 150.00 against 100.00 gives 1.5, then 50,
                        // shown as 50% with an increase text. Nets of opposite sign give a ratio
                        // below zero; -50.00 against 100.00 gives -150, shown as 150%.
                        double v = ((currentMonthAmount.doubleValue() / previousMonthAmount.doubleValue()));
                        v = (v - 1) * 100;
                        percentText = (Double.valueOf(Math.round(v)).intValue() + "%").replace("-", "");
                        if (valueDifference == 0) {
                            text = this.resources.getString(R.string.txt_sem_variacao_de, this.resources.getString(R.string.txt_resultados));
                            currentValueColor = R.color.transparent;
                            percentColor = R.color.transparent;
                        } else if (valueDifference > 0) {
                            text = this.resources.getString(R.string.txt_reducao_de, this.resources.getString(R.string.txt_resultados));
                            currentValueColor = R.color.transparent;
                            percentColor = R.color.transparent;
                        } else {
                            text = this.resources.getString(R.string.txt_aumento_de, this.resources.getString(R.string.txt_resultados));
                            currentValueColor = R.color.comparativo_saldo;
                            previousValueColor = R.color.transparent;
                            percentColor = R.color.comparativo_saldo;
                        }
                    }
                } else {
                    /*Sem Variação de Resultados*/
                    text = this.resources.getString(R.string.txt_sem_variacao_de, this.resources.getString(R.string.txt_resultados));
                    currentValueColor = R.color.transparent;
                    percentColor = R.color.transparent;
                }
                previousMonthValue = DateMoneyUtils.formatCurrencyWithoutSymbol(currentMonthAmount, true);
                currentMonthValue = DateMoneyUtils.formatCurrencyWithoutSymbol(previousMonthAmount, true);
            }
            // The swapped local names cancel the swapped fields: currentValue shows the page's sum
            // and previousValue the previous month's.
            currentValue.setText(previousMonthValue);
            previousValue.setText(currentMonthValue);
            percentageValue.setText(percentText);
            // Lowercases the chosen text and then capitalizes it.
            percentageText.setText(DateMoneyUtils.capitalize(text.toLowerCase()));
            ((View)currentValue.getParent()).setBackgroundColor(ContextCompat.getColor(context, currentValueColor));
            ((View)previousValue.getParent()).setBackgroundColor(ContextCompat.getColor(context, previousValueColor));
            ((View)percentageValue.getParent()).setBackgroundColor(ContextCompat.getColor(context, percentColor));
            // A transparent previous row means the page's row is highlighted, so the arrow uses
            // comparativo_menor and takes that row's color. Otherwise it uses comparativo_maior
            // with the previous row's color.
            arrowImage.setImageResource(previousValueColor == R.color.transparent ? R.drawable.comparativo_menor : R.drawable.comparativo_maior);
            ((View)arrowImage.getParent()).setBackgroundColor(ContextCompat.getColor(context, previousValueColor == R.color.transparent ? currentValueColor : previousValueColor));
            // Rows on a colored background get white text; uncolored rows get black values and
            // light gray labels.
            currentValue.setTextColor(ContextCompat.getColor(context, currentValueColor != R.color.transparent ? R.color.white : R.color.black));
            currentValueText.setTextColor(ContextCompat.getColor(context, currentValueColor != R.color.transparent ? R.color.white : R.color.light_gray));
            previousValue.setTextColor(ContextCompat.getColor(context, previousValueColor != R.color.transparent ? R.color.white : R.color.black));
            previousText.setTextColor(ContextCompat.getColor(context, previousValueColor != R.color.transparent ? R.color.white : R.color.light_gray));
            percentageValue.setTextColor(ContextCompat.getColor(context, percentColor != R.color.transparent ? R.color.white : R.color.black));
            percentageText.setTextColor(ContextCompat.getColor(context, percentColor != R.color.transparent ? R.color.white : R.color.light_gray));
        }

        /**
         * startDate is the page's month; it only sets the two row labels, written after
         * updateView.
         */
        void bind(long startDate, Set<Integer> selectedAccountIds, List<Transaction> previousTransactions, List<Transaction> currentTransactions) {
            previousIncome = new BigDecimal("0.00");
            previousExpense = new BigDecimal("0.00");
            currentIncome = new BigDecimal("0.00");
            currentExpense = new BigDecimal("0.00");
            BigDecimal amount;
            for(Transaction transaction : currentTransactions) {
                // Transfers into a selected account are left out of both periods.
                if(AccountTransactionType.TRANSFERENCIA.matches(transaction.getType())) {
                    if (selectedAccountIds.contains(transaction.getTargetAccountId())) {
                        continue;
                    }
                }
                amount = transaction.getAmount();
                // Non-DESPESA amounts of zero or more count as income; DESPESA and any negative
                // amount count as expense, subtracted by absolute value. A 100.00 income and a
                // 30.00 DESPESA give previousIncome 100.00 and previousExpense -30.00.
                if(!AccountTransactionType.DESPESA.matches(transaction.getType()) && amount.signum() >= 0){
                    previousIncome = previousIncome.add(amount);
                } else {
                    previousExpense = previousExpense.subtract(amount.abs());
                }
            }

            for(Transaction transaction : previousTransactions) {
                if(AccountTransactionType.TRANSFERENCIA.matches(transaction.getType())) {
                    if (selectedAccountIds.contains(transaction.getTargetAccountId())) {
                        continue;
                    }
                }
                amount = transaction.getAmount();
                if(!AccountTransactionType.DESPESA.matches(transaction.getType()) && amount.signum() >= 0){
                    currentIncome = currentIncome.add(amount);
                } else {
                    currentExpense = currentExpense.subtract(amount.abs());
                }
            }
            // Redraws with the stored mode, so the selected tab is kept across loads.
            updateView();
            /*CurrentInfo*/
            currentValueText.setText(DateMoneyUtils.capitalize(DateMoneyUtils.formatLongMonth(startDate)));
            // The previous row's label is the month before startDate.
            previousText.setText(DateMoneyUtils.capitalize(DateMoneyUtils.formatLongMonth(DateMoneyUtils.addMonthsAndDays(startDate, -1, 0))));

        }
    }

    /**
     * bind filters invoices by account and due state. It then shows four detail tiles for the
     * current month, a two-line summary for any other month, or an empty view when nothing is
     * left.
     */
    private static class CreditCardCard {
        /*UI*/
        private Context context;
        private Resources resources;
        private TextView card1Value, card1Flag, card2Value, card3Value, card4Value;
        private TextView summaryTotal, summaryBalance;
        private TextView summaryStatus;
        private CircleView limitCircle;
        private TextView limitText;
        private View container, detailView, summaryView, emptyView;
        /**
         * Built by bindCards: one block per invoice with the card name and its remaining amount
         * over the limit, or the unlimited text. Shown by the limit dialog.
         */
        private SpannableStringBuilder summaryText;
        /**
         * Number of invoices given to the last bindCards, including those without totals; picks
         * singular or plural strings.
         */
        private int cardCount = 0;

        CreditCardCard(Context context, View root) {
            this.context = context;
            this.resources = context.getResources();
            container = root.findViewById(R.id.view_cartaocredito);
            // Hidden entirely when the card feature is off; the child views are still looked up.
            container.setVisibility(ActivityHelper.isCardFeatureEnabled() ? View.VISIBLE : View.GONE);
            summaryView = container.findViewById(R.id.cartao_resumo);
            detailView = container.findViewById(R.id.cartao_completo);
            emptyView = container.findViewById(R.id.empty_data_parent);
            // Detail, summary and empty views are each optional in the layout; their children are
            // looked up only when found.
            if(detailView != null) {
                limitCircle = (CircleView) detailView.findViewById(R.id.cartao_limite);
                limitText = (TextView) detailView.findViewById(R.id.cartao_limite_text);
                // Each tile holds its text under the tag text_view; the first tile also has a
                // counter under text_view_flag.
                card1Value = (TextView) detailView.findViewById(R.id.cartao_card_01).findViewWithTag("text_view");
                card2Value = (TextView) detailView.findViewById(R.id.cartao_card_02).findViewWithTag("text_view");
                card3Value = (TextView) detailView.findViewById(R.id.cartao_card_03).findViewWithTag("text_view");
                card4Value = (TextView) detailView.findViewById(R.id.cartao_card_04).findViewWithTag("text_view");
                card1Flag = (TextView) detailView.findViewById(R.id.cartao_card_01).findViewWithTag("text_view_flag");
            }
            if(summaryView != null) {
                summaryTotal = (TextView) summaryView.findViewById(R.id.tv_resumo_total);
                summaryBalance = (TextView) summaryView.findViewById(R.id.tv_resumo_saldo);
                summaryStatus = (TextView) summaryView.findViewById(R.id.tv_pgm_status);
            }
            if(emptyView != null) {
                // The empty view is reduced to a title and a card-specific image.
                emptyView.findViewById(R.id.textViewTitle).setPadding(0, 0, 0, 0);
                emptyView.findViewById(R.id.textViewSubtitle).setVisibility(View.GONE);
                ((ImageView)emptyView.findViewById(R.id.imageView)).setImageResource(R.drawable.sem_dados_cartao);
                emptyView.findViewById(R.id.imageView).setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.emptyview_image_bottom));
            }
        }

        private interface OnInvoiceClickListener {
            void onInvoiceClick(int filterType, long date);
        }

        /**
         * Dialog listing each card's available limit from summaryText; the OK button only closes
         * it.
         */
        private AlertDialog buildLimitDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(summaryText);
            builder.setTitle(cardCount > 1 ? R.string.txt_limites_disponiveis : R.string.txt_limite_disponivel);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = builder.create();
            return dialog;
        }

        /**
         * Needs at least one newline. The first line and the part from the last newline on are
         * drawn small and black, the first line bold, and the characters around each newline get
         * the spacing size. Without a newline, indexOf returns -1 and setSpan rejects the range.
         */
        private SpannableStringBuilder styleHeader(String headerValue){
            SpannableStringBuilder ssb;
            int fullLength = headerValue.length();
            int pos1 = headerValue.indexOf("\n");
            int pos2 = headerValue.lastIndexOf("\n");
            ssb = new SpannableStringBuilder(headerValue);
            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)), 0, pos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.font_size_micro)), 0, pos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)), pos2, fullLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.font_size_micro)), pos2, fullLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.font_size_space)), pos1, pos1+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.font_size_space)), pos2-1, pos2+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, pos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ssb;
        }

        private SpannableStringBuilder styleValue(TextView textView, String value, @ColorRes int textColor, boolean isBold, boolean isClickable, boolean hasFlag){
            // Available width is half the container minus a fixed gap, less the view's horizontal
            // padding. A 1000 px container with value_five at 10 px and 15 px padding on each side
            // gives 495 - 30 = 465 px.
            int viewWidth = (container.getWidth() - resources.getDimensionPixelSize(R.dimen.value_five)) / 2;
            viewWidth -= (textView.getPaddingLeft() + textView.getPaddingRight());
            int pos1 = value.indexOf("\n");
            // For clickable values the width gets a delta and loses the limit padding. If the text
            // after the line break is more than 100 px wider than the space, the other pair of
            // deltas is used.
            if(isClickable){
                String clickableText = value.substring(pos1+2, value.length());
                Rect bounds = new Rect();
                TextPaint paint = textView.getPaint();
                paint.getTextBounds(clickableText, 0, clickableText.length(), bounds);
                int width = bounds.width();
                int delta = hasFlag ? resources.getDimensionPixelSize(R.dimen.value_twenty) :
                        resources.getDimensionPixelSize(R.dimen.value_ten);
                if(width - 100 > viewWidth){
                    delta = hasFlag ? resources.getDimensionPixelSize(R.dimen.value_twenty_five) :
                            resources.getDimensionPixelSize(R.dimen.value_five);
                }
                viewWidth += delta;
                viewWidth -= resources.getDimensionPixelSize(R.dimen.cartao_visaogeral_limite_padding);
            }
            // Shrinks the text step by step until the first line fits, remeasuring with the view's
            // paint, which carries the new size. Before layout the container width is 0, the width
            // comes out negative, and no shrinking happens.
            while(true) {
                if(viewWidth <= 0){
                    break;
                }
                String text = value.substring(0, pos1);
                Rect bounds = new Rect();
                TextPaint paint = textView.getPaint();
                paint.getTextBounds(text, 0, text.length(), bounds);
                if(bounds.width() > viewWidth) {
                    float textSize = textView.getTextSize();
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - resources.getDimensionPixelSize(R.dimen.cartao_text_size_decrease));
                } else {
                    break;
                }
            }
            SpannableStringBuilder ssb = new SpannableStringBuilder(value);
            // The first line gets the given color and optional bold; the rest uses the small size,
            // and the two characters from the newline get the spacing size.
            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, textColor)), 0, pos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.text_size_small)), pos1, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if(isBold){
                ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, pos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ssb.setSpan(new AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.font_size_space)), pos1, pos1+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ssb;
        }

        /**
         * begin and end are taken before the append, so only the appended text is styled light
         * gray at micro size.
         */
        private void appendGray(SpannableStringBuilder ssb, String value){
            int begin = ssb.length();
            int end = ssb.length() + value.length();
            ssb.append(value);
            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.light_gray)), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.font_size_micro)), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        /**
         * Sums the positive paid, credit, interest and fee totals over all invoices into the four
         * tiles, and builds the limit circle and summaryText.
         */
        private void bindCards(List<Invoice> invoices){
            long currentDate = DateMoneyUtils.getToday().getTimeInMillis();
            cardCount = invoices.size();
            summaryText = new SpannableStringBuilder();
            BigDecimal editValue;
            BigDecimal sumValue = new BigDecimal("0.00");
            BigDecimal availableValue = new BigDecimal("0.00");
            BigDecimal currentBillValue = new BigDecimal("0.00");
            BigDecimal futureValue = new BigDecimal("0.00");
            BigDecimal closedBillValue = new BigDecimal("0.00");
            BigDecimal futureValuePayable = new BigDecimal("0.00");
            InvoiceTotals totals;
            int closedBiilCount = 0;
            boolean hasUnlimitedCard = false;
            for(Invoice bill : invoices){
                totals = bill.getTotals();
                // Invoices without totals are skipped for sums and summaryText but still counted
                // in cardCount.
                if(totals == null){
                    continue;
                }
                if(totals.getPaidTotal().signum() > 0) {
                    currentBillValue = currentBillValue.add(totals.getPaidTotal());
                }
                if(totals.getCreditTotal().signum() > 0) {
                    futureValue = futureValue.add(totals.getCreditTotal());
                }
                // Invoices with a positive interest total are counted for the first tile's flag.
                if(totals.getInterestTotal().signum() > 0) {
                    closedBiilCount++;
                    closedBillValue = closedBillValue.add(totals.getInterestTotal());
                }
                if(totals.getFeeTotal().signum() > 0) {
                    futureValuePayable = futureValuePayable.add(totals.getFeeTotal());
                }
                /*Summary*/
                summaryText.append(summaryText.length() == 0 ? "" : "\n\n");
                summaryText.append(bill.getCard().getCardData().getName());
                summaryText.append("\n");
                /*GET VALUES*/
                editValue = bill.getRemainingAmount();
                // A card with a positive limit adds that limit to sumValue and adds its remaining
                // amount to availableValue only when positive. A card with a zero or negative
                // limit marks the set as unlimited.
                if(bill.getCard().getLimit().signum() > 0) {
                    sumValue = sumValue.add(bill.getCard().getLimit());
                    if(editValue.signum() > 0) {
                        availableValue = availableValue.add(editValue);
                    }
                    summaryText.append(DateMoneyUtils.formatCurrency(editValue, true));
                    appendGray(summaryText, " / " + DateMoneyUtils.formatCurrency(bill.getCard().getLimit(), true));
                } else {
                    hasUnlimitedCard = true;
                    appendGray(summaryText, this.resources.getString(R.string.txt_ilimitado));
                }
            }
            @ColorRes
            int color = closedBillValue.signum() < 0 ? R.color.valor_positivo : R.color.valor_negativo;
            // First tile: interest total for the current month, with the flag. Second: paid total,
            // bold. Third: fee total payable next month. Fourth: credit total. Only the first two
            // pass hasFlag.
            card1Value.setText(styleValue(card1Value, this.resources.getString(cardCount > 1 ? R.string.txt_valor_faturas_fechadas_mes : R.string.txt_valor_fatura_fechada_mes, DateMoneyUtils.formatCurrency(closedBillValue, true), DateMoneyUtils.formatLongMonth(currentDate)), color, false, true, true));
            card1Flag.setText(String.valueOf(closedBiilCount));
            // The flag shows the number of invoices with interest and is hidden at zero.
            card1Flag.setVisibility(closedBiilCount > 0 ? View.VISIBLE : View.GONE);
            UiUtils.setDrawableColor(card1Flag.getBackground(), R.color.orange);
            ((RelativeLayout) card1Flag.getParent()).setBackgroundResource(closedBillValue.signum() != 0 ? R.drawable.mask_card_cartao_border : 0);

            color = currentBillValue.signum() < 0 ? R.color.valor_positivo : R.color.valor_negativo;
            card2Value.setText(styleValue(card2Value, this.resources.getString(cardCount > 1 ? R.string.txt_valor_faturas_abertas : R.string.txt_valor_fatura_aberta, DateMoneyUtils.formatCurrency(currentBillValue, true)), color, true, true, true));
            /*Card3*/
            color = futureValuePayable.signum() < 0 ? R.color.valor_positivo : R.color.valor_negativo;
            card3Value.setText(styleValue(card3Value, this.resources.getString(cardCount > 1 ? R.string.txt_valor_faturas_fechadas_pagar_em : R.string.txt_valor_fatura_fechada_pagar_em, DateMoneyUtils.formatCurrency(futureValuePayable, true), DateMoneyUtils.formatLongMonth(DateMoneyUtils.addMonthsAndDays(currentDate, 1, 0))), color, false, true, false));
            /*Card4*/
            color = futureValue.signum() < 0 ? R.color.valor_positivo : R.color.valor_negativo;
            card4Value.setText(styleValue(card4Value, this.resources.getString(R.string.txt_valor_lancamentos_futuros, DateMoneyUtils.formatCurrency(futureValue, true)), color, false, true, false));

            // Any unlimited card, or a zero limit sum, gives a full circle and the unlimited text.
            if(!hasUnlimitedCard && sumValue.signum() > 0){
                limitText.setText(styleHeader(this.resources.getString(R.string.txt_valor_limite_disponivel_total_valor, DateMoneyUtils.formatCurrencyWithoutSymbol(availableValue, true), DateMoneyUtils.formatCurrencyWithoutSymbol(sumValue, true))));
                // Percentage of the limit still available, capped at 100. Available 250.00 and
                // limit 1000.00 give 25000.00 / 1000.00 = 25.00 at the dividend's scale, so 25.
                int percentage = availableValue.compareTo(sumValue) < 0 ? availableValue.multiply(new BigDecimal(100)).divide(sumValue, RoundingMode.HALF_UP).intValue() : 100;
                limitCircle.setPercentage(percentage);
            } else {
                limitCircle.setPercentage(100);
                limitText.setText(R.string.txt_limite_disponivel_ilimitado);
            }
        }
        
        /**
         * startDate is the page's month; the invoice list is first replaced by a filtered copy.
         */
        void bind(long startDate, Set<Integer> selectedAccountIds, List<Invoice> billDataList) {
            long currentDate = DateMoneyUtils.getToday().getTimeInMillis();
            {
                List<Invoice> filteredData = new ArrayList<>();
                for(Invoice bill : billDataList){
                    // Keeps invoices of selected accounts whose card does not report them past due
                    // at their invoice date.
                    if(selectedAccountIds.contains(bill.getCard().getAccountId()) && !bill.getCard().getCardData().isPastDue(bill.getInvoiceDate())){
                        filteredData.add(bill);
                    }
                }
                billDataList = filteredData;
            }
            if(billDataList.isEmpty()){
                summaryView.setVisibility(View.GONE);
                detailView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                return;
            }
            // Only the current month shows the detail tiles; any other month, earlier or later,
            // shows the summary.
            if(startDate == DateMoneyUtils.getFirstDayOfMonthMillis(currentDate)) {
                summaryView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                detailView.setVisibility(View.VISIBLE);
                bindCards(billDataList);
            } else {
                detailView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                summaryView.setVisibility(View.VISIBLE);
                bindSummary(startDate, billDataList);
            }
        }

        /**
         * Totals the positive amounts due and open as of today, and picks one status label from
         * today's payment states.
         */
        private void bindSummary(long startDate, List<Invoice> billDataList){
            long currentDate = DateMoneyUtils.getToday().getTimeInMillis();
            BigDecimal billTotal;
            BigDecimal billBalance;
            BigDecimal total = new BigDecimal("0.00");
            BigDecimal balance = new BigDecimal("0.00");
            int billStartedCount = 0;
            int billClosedCount = 0;
            int billPayableCount = 0;
            int billToPayCount = 0;
            int billPaidCount = 0;
            for(Invoice bill : billDataList){
                billTotal = bill.getAmountDueAt(currentDate);
                if(billTotal.signum() > 0){
                    total = total.add(billTotal);
                }
                billBalance = bill.getOpenAmount(currentDate);
                if(billBalance.signum() > 0){
                    balance = balance.add(billBalance);
                }
                // Each status increments its own counter under its existing name; AGENDADO, for
                // example, goes to billClosedCount. Any other status is not counted.
                switch (bill.getPaymentStatus(currentDate)) {
                    case NAO_PAGO: billStartedCount++; break;
                    case AGENDADO: billClosedCount++; break;
                    case PARCIAL: billPayableCount++; break;
                    case A_PAGAR: billToPayCount++; break;
                    case PAGO: billPaidCount++; break;
                }
            }
            @ColorRes
            int color = total.signum() < 0 ? R.color.valor_positivo : R.color.valor_negativo;
            summaryTotal.setText(styleValue(summaryTotal, this.resources.getString(billDataList.size() > 1 ? R.string.txt_valor_total_faturas_de : R.string.txt_valor_total_fatura_de, DateMoneyUtils.formatCurrency(total, true)), color, false, false, false));
            color = balance.signum() < 0 ? R.color.valor_positivo : R.color.valor_negativo;
            summaryBalance.setText(styleValue(summaryBalance, this.resources.getString(R.string.txt_total_pagar_em, DateMoneyUtils.formatCurrency(balance, true), DateMoneyUtils.formatLongMonth(startDate)), color, true, false, false));
            // The status shows only for months up to the current one; later months keep the
            // label's space but hide it. Priority is NAO_PAGO, then PARCIAL, AGENDADO, A_PAGAR and
            // PAGO; with no counted status the label is hidden.
            if(startDate <= DateMoneyUtils.getFirstDayOfMonthMillis(currentDate)){
                summaryStatus.setVisibility(View.VISIBLE);
                if(billStartedCount > 0){
                    summaryStatus.setText(R.string.txt_nao_pago);
                    summaryStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.fatura_pgm_nao_pago));
                } else if(billPayableCount > 0){
                    summaryStatus.setText(R.string.txt_pagamento_parcial);
                    summaryStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.fatura_pgm_parcial));
                } else if(billClosedCount > 0){
                    summaryStatus.setText(R.string.txt_pagamento_agendado);
                    summaryStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.fatura_pgm_agendado));
                } else if(billToPayCount > 0){
                    summaryStatus.setText(R.string.txt_a_pagar);
                    summaryStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.fatura_pgm_a_pagar));
                } else if(billPaidCount > 0){
                    summaryStatus.setText(R.string.txt_pago);
                    summaryStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.fatura_pgm_pago));
                } else {
                    summaryStatus.setVisibility(View.INVISIBLE);
                }
            } else {
                summaryStatus.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * date is captured at wiring time. The first, second and fourth tiles send it, and the
         * third sends the next month.
         */
        void setListeners(final OnInvoiceClickListener listener, final long date) {
            if(detailView != null){
                card1Value.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onInvoiceClick(InvoiceCardsFragment.FILTER_PAYABLE, date);
                    }
                });
                card2Value.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onInvoiceClick(InvoiceCardsFragment.FILTER_ALL, date);
                    }
                });
                card3Value.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onInvoiceClick(InvoiceCardsFragment.FILTER_PAYABLE, DateMoneyUtils.addMonthsAndDays(date, 1, 0));
                    }
                });
                card4Value.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onInvoiceClick(InvoiceCardsFragment.FILTER_TODAY, date);
                    }
                });
                limitText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No text exists before the first bindCards, so the click is ignored.
                        if(summaryText == null) return;
                        buildLimitDialog().show();
                    }
                });
            }
            // The summary targets are found by child position, so the layout must keep a
            // RelativeLayout holding CardViews in this order; a changed hierarchy breaks these
            // casts.
            if(summaryView != null){
                ((CardView) ((RelativeLayout)summaryView).getChildAt(0)).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onInvoiceClick(InvoiceCardsFragment.FILTER_TODAY, date);
                    }
                });
                ((RelativeLayout)((CardView) ((RelativeLayout)summaryView).getChildAt(1)).getChildAt(0)).getChildAt(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onInvoiceClick(InvoiceCardsFragment.FILTER_TODAY, date);
                    }
                });
            }
            // The empty view must be a CardView; its first child sends FILTER_TODAY with the
            // captured date.
            if(emptyView != null){
                ((CardView)emptyView).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onInvoiceClick(InvoiceCardsFragment.FILTER_TODAY, date);
                    }
                });
            }
        }
    }
}
