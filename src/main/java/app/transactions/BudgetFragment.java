/*
 * Shows yearly budgets: the outer fragment finds the years whose goal has a non-zero expense or
 * income budget and keeps the chosen year in a toolbar spinner and in its args bundle. It hands
 * the base class twelve month starts, and the base class builds one BudgetInnerFragment page per
 * month through newFragment. Each page loads its goal, accounts, categories and two months of
 * transactions off the main thread and keeps only the transactions of the chosen accounts. It then
 * binds three cards: planned against spent with a today marker, a category pie chart, and the
 * categories that changed most against the previous period. The budget type, 0 for expenses and 1
 * for incomes, is toggled from the menu, stored under "tipoOrcamento" and read again by each page
 * when it refreshes.
 */
package app.transactions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.clans.fab.FloatingActionMenu;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.obnotec.R;
import com.obnotec.controller.activities.ActivityHelper;
import com.obnotec.controller.activities.OrcamentoActivity;
import com.obnotec.controller.activities.ParentActivity;
import com.obnotec.controller.custom.CircleView;
import com.obnotec.controller.custom.ResizeAnimation;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.DialogUtils;

import app.callback.Refreshable;
import app.cache.DataManager;
import app.database.DatabaseHelper;
import app.billing.AccountManager2;
import app.billing.CategoryManager;
import app.billing.GoalManager;
import app.model.Account2;
import app.model.Transaction;
import com.obnotec.model.types.AccountTransactionType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Refreshable lets the host start a reload through onResult, and DialogUtils.DialogListener
 * receives the answers to the no-budget dialogs that ensureYearSelected shows.
 */
public class BudgetFragment extends DateTabFragment implements
        Refreshable, DialogUtils.DialogListener {

    /**
     * Looked up inside the activity toolbar in onViewCreated, so the view belongs to the activity;
     * updateYearSpinner shows it only while availableYears is non-empty and hides it again on
     * teardown.
     */
    private Spinner yearSpinner;
    /**
     * Year shown by the tabs and the menu. 0 after onDestroyView until the next load sets it again.
     */
    private int selectedYear;
    /**
     * The activity's floating menu, not a view of this fragment; onDataLoaded sets its icon to add
     * when no year has a budget and to edit otherwise.
     */
    private FloatingActionMenu fabMenu;
    private View emptyView;
    private View loadingView;
    /**
     * 0 means expenses; updateTypeMenuItem treats every other value as incomes.
     */
    private int budgetType = 0;

    /**
     * True until the first years load has been applied; ensureYearSelected shows its dialog only
     * while this holds, and onDestroyView sets it back to true.
     */
    private boolean firstLoad = true;
    /**
     * When non-null, getDateKey returns this key instead of the base key, so the date for a year
     * without a budget is kept under "orcamentoAtual" while the base key keeps the last date
     * chosen in a budgeted year.
     */
    private String currentBudgetKey = null;
    /**
     * Cleared by loadYears; the next selection callback only sets it, so the callback the Spinner
     * raises after updateYearSpinner sets the adapter and selection does not reload the months.
     */
    private boolean spinnerReady = false;
    /**
     * Years whose goal has a non-zero expense or income budget, in the order listGoals returns
     * them; spinner positions index into this list one to one.
     */
    private ArrayList<Integer> availableYears = new ArrayList<>();
    private AdapterView.OnItemSelectedListener yearListener = new AdapterView.OnItemSelectedListener() {
        // Maps the chosen position back to a year; picking the year already shown does nothing,
        // otherwise the args date, the month list and the menu are all updated.
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            if (!spinnerReady) {
                spinnerReady = true;
                return;
            }
            Spinner s = (Spinner) parent;
            if (s != null) {
                // Position and index agree because updateYearSpinner builds exactly one label per
                // entry of availableYears, in the same order.
                int graphValue = availableYears.get(s.getSelectedItemPosition());
                if (graphValue == selectedYear) {
                    return;
                }
                setYear(graphValue);
                refreshMonths();
                // The menu is rebuilt because the today item is visible only for the current year,
                // and the new selectedYear decides that.
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Arms the listener even when nothing is selected, so the next real choice is acted
            // on.
            spinnerReady = true;
        }
    };

    /**
     * Stores the year and writes a month start under getDateKey(): the current month when the year
     * is the current one, January otherwise. For example, if the current month is the fifth,
     * choosing the current year stores its fifth month and choosing any other year stores its
     * first month. Callers refresh the months themselves.
     */
    private void setYear(int year) {
        selectedYear = year;
        Calendar cal = DateMoneyUtils.getFirstDayOfCurrentMonth();
        cal.set(Calendar.YEAR, selectedYear);
        if (DateMoneyUtils.getCurrentYear() != selectedYear) {
            cal.set(Calendar.MONTH, Calendar.JANUARY);
        }
        createArgs().putLong(getDateKey(), cal.getTimeInMillis());
    }

    /**
     * Starts OrcamentoActivity through the activity with request 140, the code onActivityResult
     * checks. The year is sent only when it is positive, so the -1 from the add item, or a 0 year
     * after teardown, opens the editor without a preset year.
     */
    private void openBudgetActivity(int year) {
        Intent it = new Intent(getActivity(), OrcamentoActivity.class);
        it.putExtra("anosComOrcamento", availableYears);
        if (year > 0) {
            it.putExtra("orcAno", year);
        }
        getActivity().startActivityForResult(it, 140);
    }

    /**
     * Reads every goal on the thread pool and applies the result on the main thread, showing the
     * loading view before the read and hiding it after the result is applied.
     */
    private class LoadYearsTask extends AsyncTask<Void, Void, List<GoalManager.GoalProgress>> {
        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected List<GoalManager.GoalProgress> doInBackground(Void... params) {
            SQLiteDatabase db = DatabaseHelper.getInstance(getContext());
            return new GoalManager(getContext()).listGoals(db);
        }

        @Override
        protected void onPostExecute(List<GoalManager.GoalProgress> data) {
            // The result is applied only if isAdded() still holds and the activity is present.
            // Otherwise the views touched by onDataLoaded may be gone, and firstLoad stays true.
            if (isAdded() && getActivity() != null) {
                onDataLoaded(data);
                setLoading(false);
                firstLoad = false;
            }
        }
    }

    /**
     * Each call starts its own task. Clearing spinnerReady first means the spinner callback caused
     * by the new adapter is swallowed.
     */
    private void loadYears() {
        spinnerReady = false;
        new LoadYearsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each page receives the bundle returned by createArgs(), which carries the month date and the
     * "tipoOrcamento" value that the page reads in refreshPeriod.
     */
    @Override
    public PeriodFragment newFragment() {
        BudgetInnerFragment fragment = new BudgetInnerFragment();
        fragment.setArguments(createArgs());
        return fragment;
    }

    /**
     * Builds the millis of the twelve month starts of the year stored under getDateKey(), January
     * first, and hands them to setDates. With no budgeted year the list is empty. Because the read
     * goes through getDateKey(), the year comes from the alternate key while currentBudgetKey is
     * set.
     */
    private void refreshMonths() {
        List<Object> values = new ArrayList<Object>();
        if (availableYears.size() > 0) {
            Calendar cal = DateMoneyUtils.getFirstDayOfMonth(
                    createArgs().getLong(getDateKey()));
            cal.set(Calendar.MONTH, Calendar.JANUARY);
            for (int i = 0; i < 12; i++) {
                values.add(cal.getTime().getTime());
                cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
            }
        }
        setDates(values);
    }

    @Override
    protected boolean includesPastMonths() {
        return false;
    }

    /**
     * Does nothing when the view is gone or the fragment is detached, since a task can finish
     * after either happens.
     */
    private void setLoading(boolean loading) {
        if (loadingView != null && isAdded()) {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected boolean usesDayLabels() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_orcamentos;
    }

    @Override
    protected int getTitleResId() {
        return R.string.screen_orcamentos;
    }

    @Override
    protected boolean isFilterEnabled() {
        return true;
    }

    private void showShowcase() {

        ShowcaseView.Builder builder = new ShowcaseView.Builder(getActivity());

        builder.replaceEndButton(R.layout.showcase_custom_buttom);
        builder.withMaterialShowcase();
        builder.setStyle(R.style.CustomShowcaseTheme);

        builder.setContentTitle(getResources().getText(R.string.showcase_title_orcamento));
        builder.setContentText(getResources().getText(R.string.showcase_body_orcamento));
        // Passing 590 to singleShot makes ShowcaseView skip this introduction once it has been
        // shown for that id.
        builder.singleShot(590);

        builder.build().setButtonText(getResources().getText(R.string.showcase_entendi));
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On recreation the views and spinner are looked up again, and loadYears() is started
        // here as well.
        loadingView = view.findViewById(R.id.loading);
        // The FAB belongs to the activity layout, so it is looked up on the activity rather than
        // on this fragment's view.
        fabMenu = (FloatingActionMenu) getActivity().findViewById(R.id.fab_button);

        emptyView = view.findViewById(R.id.empty_data);
        TextView tv = (TextView) emptyView.findViewById(R.id.textViewTitle);
        tv.setText(R.string.txt_orcamento_sem_dados);
        ImageView iv = (ImageView) emptyView.findViewById(R.id.imageView);
        iv.setImageResource(R.drawable.sem_dados_orcamento);

        emptyView.findViewById(R.id.imageView).setPadding(0, 0, 0,
                getResources().getDimensionPixelSize(R.dimen.emptyview_image_bottom_large_subtitle));

        // spinner on toolbar
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            // If the toolbar or the spinner is missing, yearSpinner keeps its previous value and
            // updateYearSpinner skips every spinner step while it is null.
            Toolbar tb = (Toolbar) activity.findViewById(R.id.toolbar);
            if (tb != null) {
                yearSpinner = (Spinner) tb.findViewById(R.id.spinner_toolbar);
            }
        }

        // Configures the activity's FAB menu with mode 8. onDestroyView switches it back to 6.
        ActivityHelper.setupFabMenu(getContext(), fabMenu, 8);

        loadYears();
    }

    /**
     * Passes the base result through and reloads the budget years only when the base reports true.
     */
    @Override
    public boolean onResult(boolean force) {
        boolean retorno = super.onResult(force);
        if (retorno) {
            loadYears();
        }
        return retorno;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The budget type is always read from the args. Only a fresh start shows the
        // introduction.
        budgetType = createArgs().getInt("tipoOrcamento", 0);
        // Required so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        if (savedInstanceState == null) {
            showShowcase();
        }
    }

    /**
     * The month date is read and written through this key throughout the class. The only exception
     * is ensureYearSelected, which reads the base key directly to learn the last date picked.
     */
    @Override
    protected String getDateKey() {
        return currentBudgetKey == null ? super.getDateKey() : currentBudgetKey;
    }

    // sem orçamento no ano selecionado: usa a chave "orcamentoAtual" e avisa o usuário na primeira carga
    private void ensureYearSelected() {

        // Reads the date under the base key, bypassing currentBudgetKey, to find the year last
        // chosen.
        Calendar selectedCal = DateMoneyUtils.getFirstDayOfMonth(
                createArgs().getLong(super.getDateKey()));

        if (availableYears.contains(selectedCal.get(Calendar.YEAR))) {

            if (currentBudgetKey != null) {
                Calendar cal = DateMoneyUtils.getFirstDayOfMonth(
                        createArgs().getLong(getDateKey()));
                // Leaving the alternate key: if the alternate date falls in the same year as the
                // base date, the base date is kept; otherwise the alternate date is copied to the
                // base key. currentBudgetKey is cleared before the write so that getDateKey()
                // returns the base key.
                Calendar newDate = cal.get(Calendar.YEAR) == selectedCal.get(Calendar.YEAR) ? selectedCal : cal;
                currentBudgetKey = null;
                createArgs().putLong(getDateKey(), newDate.getTimeInMillis());

            }
        } else {
            // Already on the alternate key, so the year shown is taken from the date stored there.
            if (currentBudgetKey != null) {
                selectedCal = DateMoneyUtils.getFirstDayOfMonth(createArgs().getLong(getDateKey()));
            } else {
                // The switch to the alternate key happens once. While the key stays set, later
                // loads take the branch above and show no dialog.
                currentBudgetKey = "orcamentoAtual";
                if (firstLoad) {
                    int year = selectedCal.get(Calendar.YEAR);
                    // A past year only gets an informational dialog. The current year or a future
                    // one gets a create action, whose Bundle carries the year back to
                    // onPositiveClick.
                    if (year < DateMoneyUtils.getCurrentYear()) {
                        DialogUtils.showActionDialog(getChildFragmentManager(),
                                DialogUtils.DialogAction.NENHUMA,
                                R.string.txt_orcamento,
                                getString(R.string.msg_sem_orcamento, String.valueOf(year)),
                                R.string.txt_ok,
                                -1);
                    } else {
                        Bundle extras = new Bundle();
                        extras.putInt("anoOrcamento", year);
                        DialogUtils.showActionDialog(getChildFragmentManager(),
                                DialogUtils.DialogAction.ACAO_CRIAR,
                                R.string.txt_criar_orcamento,
                                getString(R.string.msg_sem_orcamento_criar_novo, String.valueOf(year)),
                                R.string.txt_criar_orcamento,
                                R.string.txt_cancelar,
                                extras);
                    }
                }
            }
        }
        // Set from selectedCal, which in the budgeted branch is the base date even when the
        // alternate date was written back; onDataLoaded replaces it when that year has no budget.
        selectedYear = selectedCal.get(Calendar.YEAR);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Handles only request 140 from openBudgetActivity with result code 100 and non-empty
        // extras; getInt returns 0 when "anoOrcamento" is absent. Only the args date changes here,
        // and the months are not rebuilt.
        if (resultCode == 100 && requestCode == 140 && intent != null && intent.getExtras() != null && !intent.getExtras().isEmpty()) {
            setYear(intent.getExtras().getInt("anoOrcamento"));
        }
    }

    /**
     * The item shows the type currently displayed: the expense title and a down arrow for 0, the
     * income title and an up arrow otherwise.
     */
    private void updateTypeMenuItem(MenuItem item) {
        if (budgetType == 0) {
            item.setTitle(R.string.txt_orcamento_despesa);
            item.setIcon(R.drawable.ic_arrow_downward_white_24dp);
        } else {
            item.setTitle(R.string.txt_orcamento_receita);
            item.setIcon(R.drawable.ic_arrow_upward_white_24dp);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_orcamentos, menu);

        if (getActivity() != null) {
            getActivity().onCreateOptionsMenu(menu);
        }

        // Uses selectedYear as left by the last load or spinner change. After teardown it is 0,
        // which hides the today item.
        int graphValue = selectedYear;
        Calendar today = DateMoneyUtils.getToday();
        boolean currentYear = graphValue == today.get(Calendar.YEAR);

        MenuItem miAdd = menu.findItem(R.id.menu_item_add);
        MenuItem miTipo = menu.findItem(R.id.menu_item_tipo);
        MenuItem miHoje = menu.findItem(R.id.menu_item_hoje);

        // Switching the type and adding a budget are offered only when at least one year has a
        // budget.
        if (miTipo != null) {
            if (availableYears.size() == 0) {
                miTipo.setVisible(false);
            } else {
                miTipo.setVisible(true);
                updateTypeMenuItem(miTipo);
            }
        }

        if (miAdd != null) {
            miAdd.setVisible(availableYears.size() > 0);
        }

        if (miHoje != null) {
            miHoje.setVisible(currentYear);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_item_tipo:
                // Flips between 0 and 1, stores the value in the args and rebuilds the month
                // pages, so each page picks up the new type in refreshPeriod.
                budgetType = budgetType == 0 ? 1 : 0;
                updateTypeMenuItem(item);
                createArgs().putInt("tipoOrcamento", budgetType);
                refreshMonths();
                return true;
            case R.id.menu_item_hoje:
                selectDate(selectedDate, true);
                return true;
            case R.id.menu_item_add:
                openBudgetActivity(-1);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Public entry that opens the budget editor preset to the year shown. A 0 year, as after
     * teardown, opens it with no year.
     */
    public void openNewBudget() {
        openBudgetActivity(selectedYear);
    }

    /**
     * With budgeted years, the toolbar title is hidden and the spinner shows one label per year,
     * selecting selectedYear or the first entry when that year is not listed. Without years, the
     * title comes back and the spinner is hidden. Its listener is removed before its adapter, so
     * no later selection reaches yearListener.
     */
    private void updateYearSpinner() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // spinner on toolbar
        if (availableYears.size() > 0) {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
            if (yearSpinner != null) {
                yearSpinner.setVisibility(View.VISIBLE);
                yearSpinner.setOnItemSelectedListener(yearListener);

                String[] spinnerItens = new String[availableYears.size()];
                for (int i = 0; i < availableYears.size(); i++) {
                    spinnerItens[i] = getString(R.string.txt_orcamento_de_ano,
                            availableYears.get(i));
                }

                ArrayAdapter<String> spinnerArrayAdapter = new YearSpinnerAdapter(
                        getContext(),
                        R.layout.toolbar_spinner_item,
                        spinnerItens);
                spinnerArrayAdapter
                        .setDropDownViewResource(R.layout.toolbar_spinner_dropdown_item);
                yearSpinner.setAdapter(spinnerArrayAdapter);

                // indexOf returns -1 for a year that is not listed; the count check bounds the
                // same index a second time.
                int selection = availableYears.indexOf(selectedYear);
                if (selection == -1 || selection >= spinnerArrayAdapter.getCount()) {
                    selection = 0;
                }
                yearSpinner.setSelection(selection);
            }
        } else {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            }
            if (yearSpinner != null) {
                yearSpinner.setOnItemSelectedListener(null);
                yearSpinner.setVisibility(View.GONE);
                yearSpinner.setAdapter(null);
            }
        }
    }

    /**
     * Rebuilds availableYears from the goals, keeping a year only when its expense or income
     * budget is non-null and non-zero; a goal with expense 0.00 and income null is dropped. It
     * then settles the date key and year, sets the empty view and FAB icon, and refreshes the menu
     * and spinner. The months are rebuilt last because they need the date written here.
     */
    private void onDataLoaded(List<GoalManager.GoalProgress> data) {
        availableYears.clear();
        for (GoalManager.GoalProgress yb : data) {
            if ((yb.getExpenseBudget() != null &&
                    yb.getExpenseBudget().compareTo(BigDecimal.ZERO) != 0)
                    ||
                    (yb.getIncomeBudget() != null &&
                            yb.getIncomeBudget().compareTo(BigDecimal.ZERO) != 0)) {
                availableYears.add(yb.getYear());
            }
        }

        ensureYearSelected();
        if (availableYears.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            if (fabMenu != null) {
                fabMenu.getMenuIconView().setImageResource(R.drawable.ic_add_white_24dp);
            }
        } else {
            emptyView.setVisibility(View.GONE);
            if (fabMenu != null) {
                fabMenu.getMenuIconView().setImageResource(R.drawable.ic_edit_white_24dp);
            }
            if (!availableYears.contains(selectedYear)) {
                selectedYear = availableYears.get(0);
                Calendar newFilter = DateMoneyUtils.getFirstDayOfCurrentMonth();
                int currentYear = DateMoneyUtils.getCurrentYear();

                // When the shown year has no budget, the current year wins if it is budgeted and
                // keeps the current month. Otherwise the loop walks the list and stops at the
                // first year not below the current one, keeping the last earlier year it saw. If
                // the first entry is already not below, the first listed year is kept. For the
                // list a, b, c with a < b < current < c, b is chosen and its January stored.
                if (!availableYears.contains(currentYear)) {
                    for (int i = 0; i < availableYears.size(); i++) {
                        int year = availableYears.get(i);
                        if (year < currentYear) {
                            selectedYear = year;
                        } else {
                            break;
                        }
                    }
                    newFilter.set(Calendar.YEAR, selectedYear);
                    newFilter.set(Calendar.MONTH, Calendar.JANUARY);
                } else {
                    selectedYear = currentYear;
                }
                // Written under getDateKey(), so while currentBudgetKey is set the base key keeps
                // its value.
                createArgs().putLong(getDateKey(),
                        newFilter.getTimeInMillis());
            }
        }

        // LoadYearsTask calls this only when the activity is present, so getActivity() is not
        // checked here.
        getActivity().invalidateOptionsMenu();

        updateYearSpinner();

        refreshMonths();
    }

    /**
     * Cancel answers from the dialogs are passed unchanged to ActivityHelper.showTaskResult.
     */
    @Override
    public void onCancelClick(DialogUtils.DialogAction act, Bundle extras) {
        ActivityHelper.showTaskResult(getActivity(), act, extras);
    }

    @Override
    public boolean onPositiveClick(DialogUtils.DialogAction act, Object... extras) {
        // Only the create action with exactly one extra is handled. That extra must be the Bundle
        // built in ensureYearSelected, and a missing year defaults to -1, which opens the editor
        // with no year. Every action returns true.
        if (DialogUtils.DialogAction.ACAO_CRIAR.matchesCode(act) && extras != null && extras.length == 1) {
            Bundle bundle = (Bundle) extras[0];
            int year = bundle.getInt("anoOrcamento", -1);
            openBudgetActivity(year);
        }
        return true;
    }

    @Override
    public boolean onNegativeClick(DialogUtils.DialogAction code, Object... m) {
        return true;
    }

    @Override
    public void onSingleChoiceClick(DialogUtils.DialogAction newcod, Bundle e, int m) {

    }

    @Override
    public void onMultiChoiceConfirm(DialogUtils.DialogAction act, Bundle retorno, boolean[] res) {

    }

    /**
     * Resets the load state before the base teardown so the next view starts as a first load.
     * Dialogs can show again and the base key is used. Because availableYears is empty,
     * updateYearSpinner takes its hiding branch and restores the toolbar title. The FAB menu is
     * set back to mode 6.
     */
    @Override
    public void onDestroyView() {

        firstLoad = true;
        selectedYear = 0;
        this.currentBudgetKey = null;
        this.availableYears.clear();

        updateYearSpinner();

        ActivityHelper.setupFabMenu(getContext(), fabMenu, 6);

        super.onDestroyView();
    }

    /**
     * Draws the closed spinner from the given layout and writes each label into its R.id.text1
     * view; drop-down rows are left to ArrayAdapter, using the resource set by
     * setDropDownViewResource.
     */
    private static class YearSpinnerAdapter extends ArrayAdapter<String> {

        private int layoutResId;
        private LayoutInflater inflater;
        private String[] items = null;

        private YearSpinnerAdapter(Context context, int layoutResourceId,
                                   String[] objects) {
            super(context, layoutResourceId, objects);

            items = objects;
            layoutResId = layoutResourceId;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            // A recycled view is reused when one is given; a null label returns the view
            // unchanged, still holding whatever text it had before.
            View view = cv;
            if (view == null) {
                view = inflater.inflate(layoutResId, parent, false);
            }

            String item = items[position];

            if (item == null) {
                return view;
            }

            TextView tv = (TextView) view.findViewById(R.id.text1);

            if (tv != null) {
                tv.setText(item);
            }
            return view;
        }
    }


    /**
     * A standalone fragment showing an expense SummaryCard and an income SummaryCard for one goal;
     * bindSummary may be called only after onCreateView has created both cards.
     */
    public static class BudgetOverviewFragment extends Fragment {

        private SummaryCard incomeCard;
        private SummaryCard expenseCard;
        private View emptyView;
        private View contentView;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_orcamentos_visaogeral, container, false);

            contentView = view.findViewById(R.id.view_orcamento);

            emptyView = view.findViewById(R.id.empty_data);
            emptyView.findViewById(R.id.textViewTitle).setPadding(0, 0, 0, 0);
            emptyView.findViewById(R.id.textViewSubtitle).setVisibility(View.GONE);

            ImageView iv = (ImageView) emptyView.findViewById(R.id.imageView);
            iv.setImageResource(R.drawable.sem_dados_orcamento);

            TextView tv = (TextView) emptyView.findViewById(R.id.textViewTitle);
            tv.setText(R.string.txt_orcamento_sem_dados_visaogeral);

            emptyView.findViewById(R.id.imageView).setPadding(0, 0, 0,
                    getResources().getDimensionPixelSize(R.dimen.emptyview_image_bottom));


            // Whether a card draws a line chart depends on whether its view contains
            // container_graph_line, which SummaryCard checks in its constructor.
            expenseCard = new SummaryCard(getResources(), this, view.findViewById(R.id.view_orcamento_despesa));
            incomeCard = new SummaryCard(getResources(), this, view.findViewById(R.id.view_orcamento_receita));

            return view;
        }

        public void bindSummary(
                long startTime, long endTime,
                GoalManager.GoalProgress goal, @NonNull List<Transaction> transactions) {
            // A goal with no budget id counts as no budget, so the content is hidden and the empty
            // view shown. Otherwise type 0 fills the expense card and type 1 the income card from
            // the same list, and each card filters by its own type and time range.
            if (goal == null || goal.getBudgetId() == null) {
                contentView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                return;
            } else {
                expenseCard.bind(startTime, endTime, 0, goal, transactions);
                incomeCard.bind(startTime, endTime, 1, goal, transactions);

                contentView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }


        }
    }

    /**
     * Holds the section title and the fragment whose child FragmentManager hosts the pie chart in
     * container_graph_pie.
     */
    private static class CategoryCard {

        private TextView titleView;
        private Resources resources;
        private Fragment fragment;

        public CategoryCard(Resources resources, Fragment fragment, View view) {
            this.fragment = fragment;
            this.resources = resources;
            titleView = (TextView) view.findViewById(
                    R.id.orc_gastoscategoria)
                    .findViewById(R.id.orc_gastoscategoria_title);
        }

        /**
         * Picks the expense pie for type 0 and the income pie otherwise, limits it to four slices
         * and fifteen-character names, and replaces any chart tagged "graph_pie". It then feeds
         * the chart the categories and transactions.
         */
        public void render(long startTime, long endTime, int pCodConta,
                           List<CategoryManager.CategoryNode> categorias,
                           List<Transaction> transactions) {

            titleView.setText(pCodConta == 0 ? R.string.txt_despesas_categoria :
                    R.string.txt_receitas_categoria);

            GraphFragment.PieGraphBase graphFragment;
            if (pCodConta == 0) {
                graphFragment = new GraphFragment.ExpenseCategoryGraph();
            } else {
                graphFragment = new GraphFragment.IncomeCategoryGraph();
            }

            graphFragment.setArguments(new Bundle());
            graphFragment.setMaxNameLength(15);
            graphFragment.setShowPath(false);
            graphFragment.setStartDate(startTime);
            graphFragment.setShowIcons(false);
            graphFragment.setShowLegend(true);
            graphFragment.setMaxSlices(4);
            graphFragment.setEndDate(endTime);

            FragmentTransaction trans = fragment.getChildFragmentManager().beginTransaction();
            trans.replace(R.id.container_graph_pie,
                    graphFragment, "graph_pie");
            // commitAllowingStateLoss lets the replace go through even after the host's state has
            // been saved, though the change can then be lost when that state is restored.
            trans.commitAllowingStateLoss();

            // setData and refresh run right after the transaction is committed on fragment.getChildFragmentManager();
            // the chart is not added to the container by the time they are called.
            graphFragment.buildData(resources, null, categorias, transactions);


            graphFragment.loadData(true);
        }
    }


    /**
     * Lists the categories whose totals for one type changed most between the previous period and
     * the current one. bind sums both periods per category into VariationItem entries, and
     * rebuildList sorts them and shows either increases (tag 0) or reductions (tag 1). The two
     * buttons pick the direction, and the choice is kept in the args under "orc_variacao".
     */
    private static class VariationCard {
        private TextView titleView;
        private int type;
        private long endDate;
        private long startDate;
        private String subtitle;
        private Resources resources;
        private Fragment fragment;
        private RelativeLayout downButton;
        private RelativeLayout upButton;
        private LinearLayout variationsContainer;
        private View emptyView;
        private Bundle args;
        /**
         * Maps category id to category node, filled from the categories in bind; only transactions
         * whose category is found here produce an entry.
         */
        private Map<Integer, CategoryManager.CategoryNode> accountTotals = new TreeMap<>();
        /**
         * Maps category id to its two-period totals; each bind clears and rebuilds it.
         */
        private Map<Integer, VariationItem> variationMap = new TreeMap<>();

        public VariationCard(Resources resources, Fragment fragment,
                             Bundle args,
                             View view) {
            this.fragment = fragment;
            this.resources = resources;
            this.args = args;

            View rootorcVariacao = view.findViewById(R.id.orc_maioresvariacoes);
            variationsContainer = (LinearLayout) rootorcVariacao.findViewById(R.id.container_variacoes);

            emptyView = rootorcVariacao.findViewById(R.id.empty_data);
            emptyView.findViewById(R.id.textViewTitle).setPadding(0, 0, 0, 0);
            emptyView.findViewById(R.id.textViewSubtitle).setVisibility(View.GONE);
            emptyView.findViewById(R.id.imageView).setPadding(0, 0, 0,
                    resources.getDimensionPixelSize(R.dimen.emptyview_image_bottom));

            upButton = (RelativeLayout) rootorcVariacao.findViewById(R.id.bt_orc_up);
            downButton = (RelativeLayout) rootorcVariacao.findViewById(R.id.bt_orc_down);
            titleView = (TextView) rootorcVariacao.findViewById(R.id.orc_maioresvariacoes_title);

            upButton.setOnClickListener(tagClickListener);
            downButton.setOnClickListener(tagClickListener);
        }

        /**
         * Each button's tag must be a numeric string, since Integer.valueOf throws otherwise. The
         * choice goes into the shared args bundle, so the next bind keeps it.
         */
        private View.OnClickListener tagClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = (String) v.getTag();
                        args.putInt("orc_variacao", Integer.valueOf(tag));
                        rebuildList();
                    }
                };

        /**
         * Removes the old rows, colours the first child of the selected button gray and that of
         * the other transparent, and adds one inflated row for each entry shown.
         */
        private void rebuildList() {
            variationsContainer.removeAllViews();

            int passedTag = args.getInt("orc_variacao", 0);

            int selected = ContextCompat.getColor(
                    fragment.getContext(), R.color.graph_gray);
            int unselected = ContextCompat.getColor(
                    fragment.getContext(), android.R.color.transparent);

            upButton.getChildAt(0).setBackgroundColor(
                    passedTag == 0 ? selected : unselected);

            downButton.getChildAt(0).setBackgroundColor(
                    passedTag == 1 ? selected : unselected);

            List<VariationItem> variationList = new ArrayList<VariationItem>();

            for (VariationItem v : variationMap.values()) {
                variationList.add(v);
            }

            // Sorted by VariationItem.compareTo: largest absolute percentage first, zero
            // percentages last, then ties broken by current total, previous total and name.
            Collections.sort(variationList);

            int maxItems = 3;

            for (int i = 0; i < variationList.size(); i++) {
                VariationItem item = variationList.get(i);
                int val = item.getVariationPercent();

                // Once four rows are added, maxItems is -1. From then on an entry is still
                // considered only while it ties the entry just before it on percentage and on the
                // current total (tag 0) or the previous total (tag 1), so ties at the cut are
                // kept. That previous entry is the one before it in the sorted list, even if the
                // direction filter skipped it.
                if (maxItems < 0) {
                    if (Integer.valueOf(
                            variationList.get(i - 1)
                                    .getVariationPercent()).compareTo(val) != 0
                            || (passedTag == 0 && variationList.get(i - 1).realValue
                            .compareTo(item.realValue) != 0)
                            || (passedTag == 1 && variationList.get(i - 1).plannedValue
                            .compareTo(item.plannedValue) != 0)) {
                        break;
                    }
                }

                // vPrev > 0 means the previous period was larger, which is a reduction. Tag 0
                // drops reductions and tag 1 drops increases; equal totals pass under both tags.
                int vPrev = item.plannedValue.compareTo(item.realValue);

                //so os maiores aumentos em UP, e as maiores reducoes em DOWN
                if ((passedTag == 0 && vPrev > 0)
                        || (passedTag == 1 && vPrev < 0)) {
                    continue;
                }

                String text;

                // Choosing the label: equal totals give the no-variation text. A zero percentage
                // with different totals, which happens when one side is zero, gives the generic
                // increase or reduction text for the type. An increase above 100 percent gets a
                // fixed text, and any other percentage is formatted, as an absolute value for
                // reductions.
                if (val == 0
                        && item.plannedValue
                        .compareTo(item.realValue) == 0) {
                    text = resources.getString(
                            R.string.txt_sem_variacao);
                } else if (passedTag == 0) {
                    if (val == 0) {
                        text = resources.getString(
                                type == 0 ?
                                        R.string.txt_aumento_despesas
                                        : R.string.txt_aumento_receitas);
                    } else {
                        if (val > 100) {
                            text = resources.getString(
                                    R.string.txt_aumento_maior_que_cem);
                        } else {
                            text = resources.getString(
                                    R.string.txt_aumento_de_valor, val);
                        }
                    }
                } else {
                    if (val == 0) {
                        text = resources.getString(
                                type == 0 ?
                                        R.string.txt_reducao_despesas
                                        : R.string.txt_reducao_receitas);
                    } else {
                        text = resources.getString(
                                R.string.txt_reducao_de_valor,
                                Math.abs(val));
                    }
                }

                LayoutInflater vi = fragment.getActivity()
                        .getLayoutInflater();
                View v = vi.inflate(R.layout.include_orcamentos_variacao,
                        variationsContainer,
                        false);

                TextView values = (TextView) v.findViewById(R.id.list_value);

                // Shows the previous total, a slash, then the current total; the previous part and
                // the separator are drawn at 80 percent size in light gray.
                String valorPlanejado = DateMoneyUtils.formatCurrency(item.plannedValue, true) + " / ";
                SpannableStringBuilder builder = new SpannableStringBuilder(valorPlanejado
                        + DateMoneyUtils.formatCurrency(item.realValue, true));
                builder.setSpan(new RelativeSizeSpan(0.8f), 0, valorPlanejado.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(
                        fragment.getContext(), R.color.light_gray)), 0, valorPlanejado.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                values.setText(builder);

                TextView text_name = (TextView) v.findViewById(R.id.list_text);
                text_name.setText(item.categoryName);

                TextView percent = (TextView) v.findViewById(R.id.list_percent);
                percent.setText(DateMoneyUtils.capitalize(text));

                CircleView circle = (CircleView) v.findViewById(
                        R.id.circleView);
                circle.setImageResourceId(item.iconResId);
                // Without a colour the CircleView keeps its default fill; Color.parseColor throws
                // on a string it cannot parse.
                if (item.colorHex != null) {
                    circle.setFillColor(Color.parseColor(item.colorHex));
                }

                //clique na mudanca, redireciona para transacoes da categoria no periodo
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens this category's transactions for the stored period with request
                        // 114. "tipoTransacao" carries only the first character of the type's
                        // value, as a string.
                        Intent it = new Intent(
                                fragment.getActivity(),
                                ParentActivity.class);
                        it.putExtra("dataFim", endDate);
                        it.putExtra("isFooter", true);
                        it.putExtra("dataInicio", startDate);
                        it.putExtra("title", R.string.txt_transacoes_categoria);
                        it.putExtra("subtitle", subtitle.replaceAll("\\s+", " "));
                        it.putExtra("contas", args.getIntegerArrayList("contas"));
                        it.putExtra("screenName", R.string.screen_orcamentos_transacoes);
                        it.putExtra("categorias",
                                new ArrayList<>(
                                        Collections.singletonList(item.categoryId)));
                        CharSequence realType =
                                String.valueOf(
                                        (type == 0 ?
                                                AccountTransactionType.DESPESA
                                                : AccountTransactionType.RECEITA)
                                                .getValue())
                                        .subSequence(0, 1);
                        it.putCharSequenceArrayListExtra("tipoTransacao",
                                new ArrayList(
                                        Collections.singletonList(

                                                realType
                                        )
                                ));
                        it.putExtra("view", 'C');

                        fragment.getActivity()
                                .startActivityForResult(it, 114);
                    }
                });
                // Only rows that are actually added count toward the limit; entries skipped by the
                // direction filter do not.
                maxItems -= 1;

                variationsContainer.addView(v);
            }

            // The first row gets top padding and the last row gets bottom padding and no divider.
            // With a single row the later setPadding call is the one that stands.
            if (variationsContainer.getChildCount() > 0) {
                int lastPosition = variationsContainer.getChildCount() - 1;
                int paddingTop = resources.getDimensionPixelOffset(R.dimen.value_five);
                int paddingLeft = resources.getDimensionPixelOffset(R.dimen.card_padding);
                variationsContainer.getChildAt(0).setPadding(paddingLeft, paddingTop, 0, 0);
                View lastItem = variationsContainer.getChildAt(lastPosition);
                lastItem.setPadding(paddingLeft, 0, 0, paddingTop);
                lastItem.findViewById(R.id.list_divider).setVisibility(View.GONE);
            }

            emptyView.setVisibility(variationsContainer.getChildCount() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Stores the range, type and subtitle for row clicks, then builds the entries.
         * Matching-type transactions from transactionsFiltered add to plannedValue with no date
         * check, because the caller already limits that list. Those from transactionsTotal add to
         * realValue only when they fall within startTime..endTime inclusive.
         */
        public void bind(long startTime, long endTime,
                         int pCodConta,
                         String subtitle,
                         List<CategoryManager.CategoryNode> categorias,
                         List<Transaction> transactionsFiltered,
                         List<Transaction> transactionsTotal) {

            this.endDate = endTime;
            this.type = pCodConta;
            this.startDate = startTime;
            this.subtitle = subtitle;
            accountTotals.clear();
            variationMap.clear();
            String dateStart = DateMoneyUtils.formatMonthShort(startTime);

            // A label for the month before startTime. This local name hides the endDate field,
            // which still holds the millis set above.
            String endDate = DateMoneyUtils.formatMonthShort(
                    DateMoneyUtils.addMonthsAndDays(startTime, -1, 0));

            titleView.setText(
                    resources.getString(R.string.txt_maiores_variacoes_periodo, endDate, dateStart));

            for (CategoryManager.CategoryNode categoriasFiltered : categorias) {
                accountTotals.put(categoriasFiltered.getCategoryId(), categoriasFiltered);
            }

            for (Transaction t : transactionsFiltered) {
                // Type 0 keeps only expense transactions and type 1 only income ones; any other
                // type value keeps them all.
                if ((pCodConta == 0 && !AccountTransactionType.DESPESA.matches(t.getType()))
                        || (pCodConta == 1 && !AccountTransactionType.RECEITA.matches(t.getType()))) {
                    continue;
                }
                int codCat = t.getCategoryId();
                VariationItem it = variationMap.get(codCat);

                // An entry is created the first time a known category appears, so a category seen
                // in only one period has zero on the other side and a 0 percent.
                if (it == null && accountTotals.get(codCat) != null) {
                    CategoryManager.CategoryNode cc = accountTotals.get(codCat);
                    it = new VariationItem(
                            cc, cc.getColor(), cc.getOrder());
                    variationMap.put(codCat, it);
                }

                if (it != null) {
                    it.plannedValue = it.plannedValue.add(
                            t.getAmount()
                    );
                }
            }

            for (Transaction t : transactionsTotal) {
                if ((pCodConta == 0 && !AccountTransactionType.DESPESA.matches(t.getType()))
                        || (pCodConta == 1 && !AccountTransactionType.RECEITA.matches(t.getType())) ||
                        (t.getDate() < startTime || t.getDate() > endTime)) {
                    continue;
                }

                int codCat = t.getCategoryId();
                VariationItem it = variationMap.get(codCat);

                if (it == null && accountTotals.get(codCat) != null) {
                    CategoryManager.CategoryNode cc = accountTotals.get(codCat);
                    it = new VariationItem(cc, cc.getColor(), cc.getOrder());
                    variationMap.put(codCat, it);
                }

                if (it != null) {
                    it.realValue = it.realValue.add(
                            t.getAmount());
                }
            }

            rebuildList();
        }
    }

    /**
     * Holds one category's totals for both periods: VariationCard.bind fills realValue from the
     * current period and plannedValue from the earlier one.
     */
    private static class VariationItem implements Comparable<VariationItem> {

        /**
         * Two-decimal constants used by getVariationPercent.
         */
        private static BigDecimal oneUnit = new BigDecimal("1.00");
        private static BigDecimal hundred = new BigDecimal("100.00");

        int categoryId;
        String categoryName;
        BigDecimal realValue = new BigDecimal("0.00");
        BigDecimal plannedValue = new BigDecimal("0.00");
        String colorHex;
        int iconResId;

        /**
         * Both callers pass the node's getColor() and getOrder(); the second is stored as
         * iconResId and later handed to CircleView.setImageResourceId.
         */
        public VariationItem(CategoryManager.CategoryNode cc, String categoryColor, int categoryIconResId) {
            this.categoryId = cc.getCategoryId();
            this.categoryName = cc.getName();
            this.colorHex = categoryColor;
            this.iconResId = categoryIconResId;
        }

        //maiores variacao ate menor, por ordem alfabetica
        @Override
        public int compareTo(@NonNull VariationItem b) {

            // Compares absolute percentages only, so a 30 percent increase and a 30 percent
            // reduction tie and go on to the value tie-breaks.
            int va = Math.abs(getVariationPercent());
            int vb = Math.abs(b.getVariationPercent());

            int res = Integer.valueOf(vb).compareTo(va);

            if (res == 0) {
                res = b.realValue.compareTo(realValue);
                if (res == 0) {
                    res = b.plannedValue.compareTo(plannedValue);
                    if (res == 0) {
                        res = categoryName.compareToIgnoreCase(b.categoryName);
                    }
                }
            } else {
                // Puts zero-percentage entries after all others. Descending order of absolute
                // values already gives the same sign, so these branches leave the result
                // unchanged.
                if (va == 0) {
                    res = 1;
                } else if (vb == 0) {
                    res = -1;
                }
            }
            return res;
        }

        /**
         * Returns 0 when either total is zero or the two are equal. Otherwise divide keeps
         * realValue's scale with HALF_UP; subtracting 1, multiplying by 100 and intValue give the
         * percent, truncated. With two-decimal totals, previous 300.00 and current 400.00 give
         * 1.33, then 0.33, then 33; previous 400.00 and current 300.00 give 0.75, then -0.25, then
         * -25.
         */
        public int getVariationPercent() {
            if (plannedValue.signum() == 0 || realValue.signum() == 0) {
                return 0;
            }

            if (plannedValue.compareTo(realValue) == 0) {
                return 0;
            }

            return realValue.divide(plannedValue, RoundingMode.HALF_UP)
                    .subtract(oneUnit)
                    .multiply(hundred).intValue();
        }
    }

    /**
     * Draws one type's planned total against its spent total as a bar with an animated width, plus
     * a today marker for the current month. When the view holds container_graph_line it also shows
     * a daily line chart that can be collapsed.
     */
    private static class SummaryCard {

        private TextView valueView;
        private TextView titleView;
        private TextView overviewTitle;
        private TextView resumeView;
        private View progressToday;
        private View progressTodayLine;
        private View lineContainer;
        private View progressBackground;
        private View progressMain;
        private View overviewMain;
        private Resources resources;
        private Fragment fragment;
        /**
         * Whether the line chart is shown; bind resets it for each type and toggleLine applies it.
         */
        private boolean expanded = true;

        public SummaryCard(Resources resources, Fragment fragment, View view) {

            this.fragment = fragment;
            this.resources = resources;


            this.lineContainer = view.findViewById(R.id.container_graph_line);
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.valueView = (TextView) view.findViewById(R.id.value);
            this.resumeView = (TextView) view.findViewById(R.id.resume);
            this.progressMain = view.findViewById(R.id.progress_main);
            this.progressToday = view.findViewById(R.id.progress_today);
            this.progressTodayLine = view.findViewById(R.id.progress_today_line);
            this.progressBackground = view.findViewById(R.id.progress_background);


            // Each bar gets its own GradientDrawable because bind later recolours progressMain's
            // background by casting it to GradientDrawable.
            GradientDrawable background = new GradientDrawable();
            background.setColor(ContextCompat.getColor(
                    fragment.getContext(), R.color.background_orcamento_view));
            background.setCornerRadius(6);
            progressMain.setBackgroundDrawable(background);

            background = new GradientDrawable();
            background.setColor(ContextCompat.getColor(
                    fragment.getContext(), R.color.background_orcamento_view));
            background.setCornerRadius(6);
            progressBackground.setBackgroundDrawable(background);

            // A view with a line container is the overview variant. The plain title is dropped,
            // the overview title carries the text and the expand icon, and tapping the title or
            // its container flips expanded.
            if (lineContainer != null) {
                this.titleView = null;
                this.overviewMain = view.findViewById(R.id.orc_visaogeral_main);
                this.overviewTitle = (TextView) view.findViewById(R.id.orc_visaogeral_title);

                if (overviewMain != null && overviewTitle != null) {
                    overviewTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            expanded = !expanded;
                            toggleLine(true);
                        }
                    });

                    overviewMain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            expanded = !expanded;
                            toggleLine(true);
                        }
                    });
                }
            }
        }

        /**
         * Sets the expand icon from expanded, then shows or hides the line container. Without
         * animation the change is immediate. With animation, a 250 ms fade-in makes the container
         * visible as it starts, or a fade-out sets it GONE when it ends.
         */
        private void toggleLine(boolean withAnimation) {
            overviewTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    expanded ? R.drawable.ic_expand_less_gray_24dp
                            : R.drawable.ic_expand_more_gray_24dp, 0
            );

            if (expanded) {
                if (!withAnimation) {
                    lineContainer.setVisibility(View.VISIBLE);
                } else {
                    lineContainer.animate().alphaBy(0)
                            .alpha(1).setDuration(250)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                    lineContainer.setVisibility(View.VISIBLE);
                                }
                            });
                }
            } else {
                if (!withAnimation) {
                    lineContainer.setVisibility(View.GONE);
                } else {
                    // setListener replaces the listener on the view's animator, so only the
                    // callback of the latest direction runs.
                    lineContainer.animate().alpha(0).setDuration(250)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    lineContainer.setVisibility(View.GONE);
                                }
                            });
                }
            }
        }

        /**
         * The today marker is shown only when the range runs exactly from the current month's
         * first-day millis to its last-day millis. Its offset is today's share of the month, in
         * percent, applied to the bar width: day 15 of 30 gives 50, so on a 400 px bar the marker
         * starts at 200 px. On the last day the offset is the full width.
         */
        private void positionToday(long startTime, long endTime) {
            RelativeLayout.LayoutParams rlp =
                    (RelativeLayout.LayoutParams) resumeView.getLayoutParams();
            RelativeLayout.LayoutParams rlTody =
                    (RelativeLayout.LayoutParams) progressToday.getLayoutParams();
            RelativeLayout.LayoutParams linep =
                    (RelativeLayout.LayoutParams) progressTodayLine.getLayoutParams();

            if (DateMoneyUtils.getCurrentFirstDayOfMonthMillis() == startTime &&
                    DateMoneyUtils.getCurrentLastDayOfMonthMillis() == endTime) {

                progressToday.setVisibility(View.VISIBLE);

                Calendar today = DateMoneyUtils.getToday();
                Calendar lastDayofMonth = DateMoneyUtils.getLastDayOfCurrentMonth();

                int percentagemDaBarra = 100;
                int todayAsInt = today.get(Calendar.DAY_OF_MONTH);
                int lastDayAsInt = lastDayofMonth.get(Calendar.DAY_OF_MONTH);

                int pos;
                if (todayAsInt == lastDayAsInt) {
                    pos = progressBackground.getWidth();
                } else {
                    percentagemDaBarra = (todayAsInt * 100) / lastDayAsInt;
                    pos = (percentagemDaBarra
                            * progressBackground.getWidth()) / 100;
                }

                // Past the middle, the marker's right edge sits at the offset, the resume text
                // moves left and the marker line aligns to the right of the today text. Otherwise
                // the left edge sits at the offset and the resume text moves right.
                if (percentagemDaBarra > 50) {

                    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    linep.addRule(RelativeLayout.ALIGN_LEFT, 0);
                    linep.addRule(RelativeLayout.ALIGN_RIGHT,
                            R.id.progress_today_text);

                    rlTody.setMargins(
                            pos - progressToday.getWidth(),
                            0, 0, 0);
                } else {
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    linep.addRule(RelativeLayout.ALIGN_RIGHT, 0);
                    linep.addRule(RelativeLayout.ALIGN_LEFT,
                            R.id.progress_today_text);
                    rlTody.setMargins(pos, 0, 0, 0);
                }
            } else {
                // Outside the current month the marker is hidden and the resume text stays on the
                // right.
                progressToday.setVisibility(View.GONE);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            }

        }


        /**
         * Sums the transactions of the card's type within startTime..endTime inclusive and
         * compares the sum with the goal's budget for that type. It then sets the value text, the
         * resume text and the bar's width and colour. goal must not be null here, since its budget
         * is read without a check.
         */
        public void bind(long startTime, long endTime,
                         int pCodConta, GoalManager.GoalProgress goal,
                         @NonNull List<Transaction> transactions) {

            // Expenses start expanded and incomes collapsed; when the range is a single instant,
            // the chart is collapsed below and its toggles disabled.
            expanded = pCodConta == 0;

            positionToday(startTime, endTime);

            BigDecimal planejadoTotal = new BigDecimal("0.00"), valorTotal = new BigDecimal("0.00");
            // Replaces the 0.00 default with the goal's budget of this type. A null budget keeps
            // the 0.00 default.
            BigDecimal budgetValue = pCodConta == 0 ? goal.getExpenseBudget() : goal.getIncomeBudget();
            if (budgetValue != null) {
                planejadoTotal = budgetValue;
            }

            List<Transaction> filteredTransactions = new ArrayList<>();

            for (Transaction t : transactions) {
                if (pCodConta == 0 && !AccountTransactionType.DESPESA.matches(t.getType())) {
                    continue;
                }
                if (pCodConta == 1 && !AccountTransactionType.RECEITA.matches(t.getType())) {
                    continue;
                }

                if (t.getDate() < startTime || t.getDate() > endTime) {
                    continue;
                }
                filteredTransactions.add(t);
                valorTotal = valorTotal.add(t.getAmount());
            }

            // Only the overview variant builds a daily line chart from the filtered transactions,
            // replacing any chart tagged "graph_line".
            if (lineContainer != null && overviewMain != null) {
                GraphFragment.DailyLineGraph graphFragment;

                graphFragment = new GraphFragment.DailyLineGraph();

                graphFragment.setArguments(new Bundle());
                graphFragment.setStartDate(startTime);
                graphFragment.setShowIcons(false);
                graphFragment.setShowTotals(false);

                graphFragment.setEndDate(endTime);

                FragmentTransaction trans = fragment.getChildFragmentManager().beginTransaction();
                trans.replace(R.id.container_graph_line,
                        graphFragment, "graph_line");
                trans.commitAllowingStateLoss();

                graphFragment.buildData(resources, null, null, filteredTransactions);

                graphFragment.loadData(true);

                if (startTime == endTime) {
                    expanded = false;
                    overviewMain.setEnabled(false);
                    overviewTitle.setEnabled(false);
                } else {
                    overviewMain.setEnabled(true);
                    overviewTitle.setEnabled(true);
                }

                // With the appear, disappear and change-disappearing animators removed, only the
                // change-appearing animation stays, so the siblings move when the chart appears
                // while the chart itself relies on the fade.
                LayoutTransition lt = new LayoutTransition();
                lt.setAnimator(LayoutTransition.APPEARING, null);
                lt.setAnimator(LayoutTransition.DISAPPEARING, null);
                lt.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null);

                ((LinearLayout) overviewMain).setLayoutTransition(lt);

                // Applies expanded without animation so a rebind starts in its final state.
                toggleLine(false);

            }

            if (titleView != null) {
                titleView.setText(
                        pCodConta == 0 ? R.string.txt_despesas : R.string.txt_receitas);
            }

            if (overviewTitle != null) {
                overviewTitle.setText(
                        pCodConta == 0 ? R.string.txt_despesas : R.string.txt_receitas);
            }

            valueView.setText(
                    resources.getString(R.string.txt_valor_barra_valor,
                            DateMoneyUtils.formatCurrency(valorTotal, true),
                            DateMoneyUtils.formatCurrency(planejadoTotal, true)));

            int fimBarra, cor = R.color.red_dark, resumo;

            // A budget of zero or less counts as undefined. The bar fills when anything was spent,
            // in dark red or dark green, and collapses otherwise, in red or green. The method then
            // returns before the remaining-amount text is set.
            if (planejadoTotal.signum() <= 0) {
                resumeView.setText(
                        resources.getString(R.string.txt_orcamento_nao_definido));

                fimBarra = valorTotal.signum() > 0 ? progressBackground.getWidth() : 0;
                ResizeAnimation a = new ResizeAnimation(progressMain,
                        fimBarra,
                        ResizeAnimation.Dimension.WIDTH, 1500);
                progressMain.startAnimation(a);

                GradientDrawable elementoAtualizar = (GradientDrawable)
                        progressMain.getBackground();
                if (valorTotal.signum() > 0) {
                    cor = pCodConta == 0 ?
                            R.color.red_dark : R.color.green_dark;
                    elementoAtualizar.setColor(ContextCompat.getColor(
                            fragment.getContext(), cor));
                } else {
                    cor = pCodConta == 0 ?
                            R.color.red : R.color.green;
                    elementoAtualizar.setColor(ContextCompat.getColor(
                            fragment.getContext(), cor));
                }
                return;
            }

            BigDecimal percent;
            BigDecimal restante = planejadoTotal.subtract(valorTotal);

            // Over budget, the bar fills and the overrun is shown as an absolute amount with the
            // exceeded text. Within budget, percent is spent times 100 over planned, rounded
            // HALF_UP at the product's scale and truncated by intValue. Planned 1000.00 and spent
            // 250.00 give 25, so a 400 px bar ends at 100 px and 750.00 is shown as remaining.
            if (restante.signum() < 0) {
                fimBarra = progressBackground.getWidth();
                resumo = R.string.txt_ultrapassou_valor;
                cor = (pCodConta == 0 ?
                        R.color.red_dark : R.color.green_dark);
            } else {
                percent = valorTotal
                        .multiply(new BigDecimal(100))
                        .divide(planejadoTotal, RoundingMode.HALF_UP)
                ;
                fimBarra = progressBackground.getWidth() * percent.intValue() / 100;
                resumo = (pCodConta == 0
                        ? R.string.txt_resta_valor
                        : R.string.txt_falta_valor);
                cor = (pCodConta == 0
                        ? R.color.red : R.color.green);
            }

            ResizeAnimation animation = new ResizeAnimation(progressMain,
                    fimBarra,
                    ResizeAnimation.Dimension.WIDTH, 1500);
            progressMain.startAnimation(animation);

            ((GradientDrawable) progressMain.getBackground())
                    .setColor(ContextCompat.getColor(
                            fragment.getContext(), cor));

            // restante.abs() lets the same amount text serve both the remaining message and the
            // exceeded message.
            resumeView.setText(resources.getString(resumo, DateMoneyUtils.formatCurrency(restante.abs(), true)));

        }
    }

    /**
     * One month page: refreshPeriod reads the type from the arguments and starts
     * LoadBudgetDataTask. loadData filters the result by account and period, then binds it into
     * the three cards created in onViewCreated.
     */
    public static class BudgetInnerFragment extends PeriodFragment {

        private SummaryCard summaryCard;
        private CategoryCard categoryCard;
        private VariationCard variationCard;
        private int type;
        /**
         * The accounts to include: those listed in the "contas" argument, or every active account
         * when none are listed.
         */
        private Set<Integer> accountIds = new TreeSet<>();
        /**
         * Current-month transactions of the chosen accounts, with transfers left out.
         */
        private List<Transaction> accountTransactions = new ArrayList<>();
        /**
         * Transactions from the previous window for the chosen accounts, used as the earlier side
         * of VariationCard.
         */
        private List<Transaction> periodTransactions = new ArrayList<>();
        /**
         * Holds the loaded category nodes; loadData copies them in.
         */
        private List<CategoryManager.CategoryNode> accounts = new ArrayList<>();
        /**
         * Goal for the page's year; bindCards reads its year for the variation subtitle.
         */
        private GoalManager.GoalProgress budget;
        private View loadingView;

        /**
         * Fetches everything in one background pass and returns a five-element array: goal,
         * accounts, categories, previous-month transactions, current-month transactions.
         * onPostExecute casts the elements back in that order.
         */
        private class LoadBudgetDataTask extends AsyncTask<Void, Void, Object[]> {

            @Override
            protected void onPreExecute() {
                setLoading(true);
            }

            @Override
            protected Object[] doInBackground(Void... params) {

                // The year of the page's month selects the goal; the previous month and the page's
                // own month give the two transaction lists.
                long startTime = getMonthMillis();

                Calendar month = DateMoneyUtils.getFirstDayOfMonth(startTime);

                int value = month.get(Calendar.YEAR);

                GoalManager.GoalProgress goal =
                        DataManager.getInstance().getGoal(value);

                List<AccountManager2.AccountBalance> accounts =
                        DataManager.getInstance().getAccounts();

                List<CategoryManager.CategoryNode> categorias =
                        DataManager.getInstance().getCategories();

                //pega as transacoes do mes anterior
                long startMonth = DateMoneyUtils.addMonthsAndDays(getMonthMillis(), -1, 0);

                List<Transaction> transactionsFiltered =
                        DataManager.getInstance().getTransactionsByMonth(startMonth);

                List<Transaction> transactionsTotal =
                        DataManager.getInstance().getTransactionsByMonth(getMonthMillis());

                return new Object[]{goal, accounts, categorias,
                        transactionsFiltered, transactionsTotal};
            }

            @Override
            protected void onPostExecute(Object[] result) {
                // Applies the result only for the full five-part array and when isAdded() holds, so a
                // finished task does not write to a torn-down view.
                if (result != null && result.length == 5 && isAdded()) {
                    loadData((GoalManager.GoalProgress) result[0],
                            (List<AccountManager2.AccountBalance>) result[1],
                            (List<CategoryManager.CategoryNode>) result[2],
                            (List<Transaction>) result[3],
                            (List<Transaction>) result[4]
                    );
                    setLoading(false);
                }
            }
        }

        /**
         * Works only when the goal has a budget id. Otherwise it just stores the goal and leaves
         * the cards as they were.
         */
        private void loadData(GoalManager.GoalProgress goal, List<AccountManager2.AccountBalance> accounts,
                              List<CategoryManager.CategoryNode> categorias,
                              List<Transaction> transactionsFiltered,
                              List<Transaction> transactionsTotal) {

            this.budget = goal;
            if (goal != null && goal.getBudgetId() != null) {

                this.accounts.clear();
                this.accounts.addAll(categorias);

                this.accountIds.clear();
                // Whether "contas" is absent or empty, the result is the same: accountIds stays
                // empty and falls back to the active accounts below.
                if (getArguments() != null && getArguments().getIntegerArrayList("contas") != null) {
                    List<Integer> valores = getArguments().getIntegerArrayList("contas");
                    if (valores != null) {
                        for (Integer id : valores) {
                            this.accountIds.add(id);
                        }
                    }
                }
                if (this.accountIds.isEmpty()) {
                    for (Account2 a : accounts) {
                        if (!a.isActive()) {
                            continue;
                        }
                        this.accountIds.add(a.getAccountId());
                    }
                }
                this.accountTransactions.clear();

                // Drops transfers, and checks only the source account against accountIds.
                for (Transaction t : transactionsTotal) {
                    if (AccountTransactionType.TRANSFERENCIA.matches(t.getType()) ||
                            !this.accountIds.contains(t.getSourceAccountId())
                    ) {
                        continue;
                    }
                    this.accountTransactions.add(t);
                }

                // The comparison window is the page's range moved back one month with clamping.
                // When the range ends on its month's last day, the moved end is also set to its
                // own month's last day. A page ending on the 30th of a 30-day month then compares
                // against a 31-day previous month up to the 31st.
                long previousMonth = DateMoneyUtils.addClampedField(getStartMillis(), Calendar.MONTH, -1);
                long lastDate = DateMoneyUtils.addClampedField(getEndMillis(), Calendar.MONTH, -1);

                if (getEndMillis() == DateMoneyUtils.getLastDayOfMonthMillis(getEndMillis())) {
                    lastDate = DateMoneyUtils.getLastDayOfMonthMillis(lastDate);
                }

                this.periodTransactions.clear();
                // Keeps previous-month transactions that fall inside the window, both ends
                // inclusive, and come from the chosen accounts.
                for (Transaction t : transactionsFiltered) {
                    if (t.getDate() < previousMonth || t.getDate() > lastDate) {
                        continue;
                    }
                    if (!this.accountIds.contains(t.getSourceAccountId())) {
                        continue;
                    }
                    this.periodTransactions.add(t);

                }

                bindCards();

            }
        }

        private void bindCards() {

            // All three cards receive getStartMillis() as their start and getEndMillis() as their
            // end, in this same order.
            summaryCard.bind(getStartMillis(), getEndMillis(),
                    type, budget, accountTransactions);

            categoryCard.render(getStartMillis(), getEndMillis(), type, accounts, accountTransactions);

            // periodTransactions are passed as the earlier side and accountTransactions as the
            // current side; the subtitle joins the screen title and the goal's year.
            variationCard.bind(getStartMillis(), getEndMillis(), type,
                    getScreenTitle() + " / " + budget.getYear(), accounts, periodTransactions, accountTransactions);
        }

        /**
         * The type is read before the task starts because bindCards passes it to every card once
         * the task finishes.
         */
        @Override
        public void refreshPeriod() {
            super.refreshPeriod();

            type = getArguments().getInt("tipoOrcamento", 0);

            new LoadBudgetDataTask()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private void setLoading(boolean loading) {
            if (loadingView != null && isAdded()) {
                loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_orcamentos_inner, container, false);

            loadingView = view.findViewById(R.id.loading);

            return view;
        }

        @Override
        protected boolean isLimitedToToday() {
            return true;
        }

        /**
         * The cards are created before any load can bind them; the summary card is built on
         * orc_visaogeral, so its constructor looks for the line container and overview title
         * inside that view.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            categoryCard =
                    new CategoryCard(getResources(), this, view);

            variationCard =
                    new VariationCard(getResources(), this, getArguments(), view);

            summaryCard =
                    new SummaryCard(getResources(), this, view.findViewById(R.id.orc_visaogeral));

            // Tapping the category section opens category view 'M' for this month and type with
            // request 151; "contas" is forwarded only when the arguments hold it.
            view.findViewById(R.id.orc_gastoscategoria_clickable)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent it = new Intent(
                                    getActivity(),
                                    ParentActivity.class);
                            it.putExtra("dataAtual", getMonthMillis());
                            it.putExtra("currentGraphValue", type);
                            it.putExtra("filtroTipoData", getPeriodType());
                            it.putExtra("subtitle", (getScreenTitle() + " / " +
                                    DateMoneyUtils.getFirstDayOfMonth(getMonthMillis()).get(Calendar.YEAR))
                                    .replaceAll("\\s+", " "));
                            it.putExtra("title",
                                    type == 0 ?
                                            R.string.txt_despesas_categoria :
                                            R.string.txt_receitas_categoria
                            );

                            if (getArguments().containsKey("contas")) {
                                it.putIntegerArrayListExtra(
                                        "contas", getArguments().getIntegerArrayList("contas"));
                            }
                            it.putExtra("view", 'M');
                            getActivity().startActivityForResult(it, 151);
                        }
                    });

            // A fresh view loads at once; when there is saved state this fragment does not start
            // the load itself.
            if (savedInstanceState == null) {
                refreshPeriod();
            }
        }

        /**
         * The page serves as its own content fragment.
         */
        @Override
        public Fragment createContentFragment() {
            return this;
        }
    }
}
