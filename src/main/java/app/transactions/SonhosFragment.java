/*
 * Shows a two-tab screen of installment goals. The outer fragment takes over the host activity's
 * app bar, inserts a tab strip and a ViewPager, and each page is a SonhosListFragment whose status
 * filter equals its tab position: status 0 lists DataManager's pending orders and status 1 lists
 * concluded entries. Each list loads on a background AsyncTask, turns the entries into
 * AsymmetricItem rows (an optional HeaderItem first, then SonhoItem cards) and hands them to
 * SonhoAdapter, whose view type picks a compact or an expanded card layout. Popup-menu actions and
 * the balance dialog write through InstallmentService, reset DataManager caches, start a sync and
 * call the parent's onResult(true), which notifies the pager so every page reloads. DataManager's
 * version number is the shared state that decides whether onResume must refresh, and the selected
 * tab is kept in a bundle owned by the host activity when one is available.
 */
package app.transactions;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.felipecsl.asymmetricgridview.AsymmetricRecyclerView;
import com.felipecsl.asymmetricgridview.AsymmetricItem;
import com.felipecsl.asymmetricgridview.AsymmetricRecyclerViewAdapter;
import com.felipecsl.asymmetricgridview.Utils;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.obnotec.R;
import com.obnotec.controller.activities.ActivityHelper;
import com.obnotec.controller.activities.NavigationDrawerActivity;
import com.obnotec.controller.activities.ParentActivity;
import com.obnotec.controller.activities.SonhoActivity;
import com.obnotec.controller.activities.SonhoCategoriaActivity;
import com.obnotec.sync.SyncActions;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.UiUtils;
import app.database.DatabaseHelper;
import app.database.SonhoCategory.SonhoCategoryFactory;
import app.billing.InstallmentService;
import app.billing.InstallmentService.InstallmentEntry;
import com.obnotec.model.types.GoalStatus;
import app.callback.Refreshable;
import app.cache.DataManager;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Works inside an activity that already owns the app bar, FAB menu, filter drawer and coordinator
 * layout. Those views are looked up on the activity rather than in this fragment's layout, and
 * they are changed in place; only appBarLayout, coordinatorLayout and drawerLayout are
 * null-checked before use.
 */
@SuppressWarnings("deprecation")
public class SonhosFragment extends TitledFragment implements Refreshable {
    private AppBarLayout appBarLayout;
    private CoordinatorLayout coordinatorLayout;
    private DrawerLayout drawerLayout;
    private FloatingActionMenu fabMenu;
    /**
     * Kept from onCreateView so that addTabLayout, which runs later in onViewCreated, can inflate
     * the tab strip into the activity's app bar.
     */
    private LayoutInflater inflater;
    /**
     * DataManager version recorded at the last tab selection. onResult compares the current
     * version against it, and selectSavedTab updates it after each refresh.
     */
    private int savedStatus = 0;
    /**
     * Index of the visible tab. It is restored from the state bundle in onCreate and updated by
     * pageListener; 0 is the first tab.
     */
    private int currentItem = 0;
    private TabLayout tabLayout;
    /**
     * Created in setupPager. It stays null if the pager or the tab layout was missing, which is
     * why onResult checks it before notifying.
     */
    private SonhosPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Only page selection matters here. It records the new index both in memory and in the state
     * bundle, so a recreated fragment reopens the same tab.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            currentItem = position;
            // The page is stored under "sonho_currentItem", which onCreate reads back on creation.
            getStateBundle().putInt("sonho_currentItem", currentItem);
        }
    };

    /**
     * Starting with an empty arguments bundle gives getStateBundle a non-null fallback, unless the
     * arguments are later replaced. onCreate relies on that fallback when it reads the saved tab.
     */
    public SonhosFragment() {
        super();
        setArguments(new Bundle());
    }

    /**
     * Inserts the tab strip at index 1 of the app bar. resetAppBar leaves only Toolbar children,
     * so child 0 is the toolbar whose scroll flags are changed here. The strip itself never
     * scrolls, while the toolbar scrolls away and returns on any downward scroll
     * (SCROLL_FLAG_ENTER_ALWAYS). Calling this without resetAppBar first would leave a strip from
     * an earlier call next to the new one.
     */
    private void addTabLayout() {
        if (appBarLayout == null)
            return;
        View tabView = inflater.inflate(R.layout.include_tablayout, appBarLayout, false);
        tabLayout = (TabLayout) tabView.findViewById(R.id.tab_layout1);
        appBarLayout.addView(tabView, 1);
        AppBarLayout.LayoutParams tabParams = (AppBarLayout.LayoutParams) tabView.getLayoutParams();
        tabParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
        AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) appBarLayout
                .getChildAt(0).getLayoutParams();
        toolbarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
    }

    /**
     * Needs both the pager from onCreateView and the tab strip from addTabLayout; if either is
     * missing it returns and pagerAdapter stays null. The child fragment manager makes the two
     * list pages children of this fragment, which is what lets them reach it through
     * getParentFragment().
     */
    private void setupPager() {
        if (viewPager == null || tabLayout == null)
            return;
        pagerAdapter = new SonhosPagerAdapter(getContext(),
                getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageListener);
        tabLayout.setupWithViewPager(viewPager);
    }
    /**
     * Marks the current DataManager version as seen, so a later onResult(false) refreshes only
     * after another change. It then jumps to currentItem without a scroll animation.
     */
    private void selectSavedTab() {
        DataManager dataManager = DataManager.getInstance();
        savedStatus = dataManager.getVersion();
        viewPager.setCurrentItem(currentItem, false);
    }
    /**
     * Removes every app bar child that is not a Toolbar, such as a tab strip added by an earlier
     * addTabLayout. The children are collected first because removing by index while iterating
     * would skip the child that shifts into the removed slot. Afterwards the AppBarLayout
     * behaviour gets its offset set back to 0 and is passed a nested pre-scroll of dy 1 with the
     * coordinator as parent.
     */
    private void resetAppBar() {
        if (appBarLayout == null || coordinatorLayout == null)
            return;

        List<View> viewsToRemove = new ArrayList<>();
        for (int i = 0; i < appBarLayout.getChildCount(); i++) {
            View child = appBarLayout.getChildAt(i);
            if (child instanceof Toolbar)
                continue;
            viewsToRemove.add(child);
        }
        for (View view : viewsToRemove) {
            appBarLayout.removeView(view);
        }
        if (appBarLayout.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) appBarLayout
                    .getLayoutParams();
            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) lp.getBehavior();
            if (behavior != null) {
                behavior.setTopAndBottomOffset(0);
                behavior.onNestedPreScroll(coordinatorLayout, appBarLayout,
                        null, 0, 1, new int[2]);
            }
        }
    }
    /**
     * Builds a material-style ShowcaseView over the activity with a custom end button, style,
     * title and body. singleShot gives it an id so the library shows it only once for that id. It
     * is called from onCreate only when there is no saved instance state.
     */
    private void showShowcase() {
        ShowcaseView.Builder builder;
        builder = new ShowcaseView.Builder(this.getActivity());
        builder.replaceEndButton(R.layout.showcase_custom_buttom);
        builder.withMaterialShowcase();
        builder.setStyle(R.style.CustomShowcaseTheme);
        builder.setContentTitle(getResources().getText(R.string.showcase_title_sonhos));
        builder.setContentText(getResources().getText(R.string.showcase_body_sonhos));
        builder.singleShot(580L);
        builder.build().setButtonText(getResources().getText(R.string.showcase_entendi));
    }

    /**
     * Returns the host activity's bundle when the activity is a ParentActivity or a
     * NavigationDrawerActivity and that bundle is non-null. In every other case, including before
     * the fragment is attached, it returns this fragment's arguments.
     */
    protected Bundle getStateBundle() {
        if (getActivity() != null) {
            Bundle bundle = null;

            // The host activity's bundle is preferred so the tab choice survives this fragment
            // being recreated. getArguments() is the fallback.
            if (getActivity() instanceof ParentActivity) {
                ParentActivity activity = (ParentActivity) getActivity();
                bundle = activity.getHostBundle();
            } else if (getActivity() instanceof NavigationDrawerActivity) {
                NavigationDrawerActivity activity = (NavigationDrawerActivity) getActivity();
                bundle = activity.getDrawerBundle();
            }

            if (bundle != null)
                return bundle;
        }

        return getArguments();
    }
    /**
     * Opens the category screen for a result, using request code 130, the same code the edit
     * action uses.
     */
    public void openCategories() {
        Intent intent = new Intent(getActivity(), SonhoCategoriaActivity.class);
        this.startActivityForResult(intent, 130);
    }

    /**
     * The activity's views are looked up here, before onCreateView, so onViewCreated can already
     * use them. The saved tab index defaults to 0 when the key is absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appbar_layout);
        fabMenu = (FloatingActionMenu) getActivity().findViewById(R.id.fab_button);
        drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.filter_drawer_layout);
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinator_layout);

        Bundle bundle = getStateBundle();
        currentItem = bundle.getInt("sonho_currentItem", 0);

        // Without this call, onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);

        // Only a fresh creation shows the showcase; a recreation from saved state skips it.
        if (savedInstanceState == null) {
            showShowcase();
        }
    }

    /**
     * Inflates this screen's menu, then passes the same menu to the activity's onCreateOptionsMenu
     * so activity-level items are added to it as well.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_sonhos, menu);

        if (getActivity() != null)
            getActivity().onCreateOptionsMenu(menu);
    }

    /**
     * Only inflates the pager layout. The tabs and the adapter are attached in onViewCreated
     * because they also need the activity's app bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_viewpager, container, false);
        this.inflater = inflater;

        viewPager = (ViewPager) root.findViewById(R.id.viewpager);

        return root;
    }

    /**
     * Undoes this screen's changes to shared activity views. The FAB menu is set up again with
     * argument 6 instead of the 3 used in onViewCreated, and the drawer lock applied in onResume
     * is lifted.
     */
    @Override
    public void onDestroyView() {
        ActivityHelper.setupFabMenu(getContext(), fabMenu, 6);
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        super.onDestroyView();
    }

    /**
     * Only the superclass handles items; anything it does not consume is reported as not handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return true;

        return false;
    }

    /**
     * Returns whether a refresh happened. A refresh is either forced by the caller or triggered by
     * a DataManager version that differs from savedStatus. For example, savedStatus 4 with current
     * version 5 refreshes, while 5 and 5 with force false does nothing. Notifying the pager makes
     * it call getItemPosition on each page, which reloads that list, and selectSavedTab then
     * stores the new version.
     */
    @Override
    public boolean onResult(boolean force) {
        boolean changed = (force || DataManager.getInstance()
                .getVersion().intValue() != savedStatus);
        if (changed) {
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
            selectSavedTab();
        }
        return changed;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The filter drawer is locked closed while this screen is shown and unlocked again in onDestroyView.
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // Returning to this screen reloads the lists only if DataManager's version has moved since
        // the last refresh.
        onResult(false);
    }

    /**
     * The order matters. resetAppBar clears old strips, addTabLayout creates the tabLayout that
     * setupPager needs, and the pager must have its adapter before selectSavedTab sets the current
     * item.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActivityHelper.setupFabMenu(getContext(), fabMenu, 3);

        resetAppBar();
        addTabLayout();
        setupPager();

        // With saved state present this step is skipped, leaving the new instance's savedStatus at
        // 0. The next onResume then refreshes unless the version is also 0.
        if (savedInstanceState == null) {
            selectSavedTab();
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.screen_sonhos;
    }

    /**
     * Two fixed pages, each position doubling as the status filter of the list fragment it
     * creates: position 0 is status 0 and position 1 is status 1. titleIds must keep that same
     * order.
     */
    private class SonhosPagerAdapter extends FragmentPagerAdapter {
        private Context context;
        private Integer[] titleIds = { R.string.txt_em_andamento,
                R.string.txt_concluido };

        public SonhosPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        /**
         * Used as a refresh hook. When the pager is notified, each existing list page starts a
         * reload, and the superclass answer keeps the page in place instead of recreating it.
         */
        @Override
        public int getItemPosition(Object object) {
            if (object instanceof SonhosListFragment)
                ((SonhosListFragment) object).loadData();

            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Index into titleIds; only 0 and 1 are valid, matching getCount. Uppercasing uses the
            // default locale.
            return (context.getString(titleIds[position])).toUpperCase();
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for the position, so
         * the filter is set before the fragment is added and read when it loads.
         */
        @Override
        public Fragment getItem(int position) {
            SonhosListFragment fragment = new SonhosListFragment();
            fragment.setStatusFilter(position);

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * One page of goals. viewMode and emptyClickListener shape the view in onCreateView, and
     * loadOnStart decides whether onViewCreated loads, so those setters must run before the view
     * is created. Data flows from LoadSonhosTask to populateList to SonhoAdapter. Popup-menu
     * actions and the balance dialog write changes and ask the parent SonhosFragment to refresh.
     */
    public static class SonhosListFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {
        private View emptyView;
        private View emptyViewParent;
        private View.OnClickListener emptyClickListener;
        /**
         * When false, onViewCreated skips the automatic load, and the list stays empty until
         * setItems is called or the pager triggers a reload.
         */
        private boolean loadOnStart = true;
        private View loadingView;
        private AsymmetricRecyclerView gridView;
        /**
         * First day of the current month. It is set in onCreate and passed to InstallmentService
         * as the reference time for loading and for new payments.
         */
        private long todayMillis;
        /**
         * 1 gives the list with headers and card popup menus. 0 gives a list without headers or
         * menu buttons, and it is also passed to LinearLayoutManager as the orientation.
         */
        private int viewMode = 1;
        /**
         * 0 loads pending entries and 1 loads concluded ones. The value also changes the row spans
         * and the header chosen in populateList.
         */
        private int statusFilter = 0;
        private SonhoAdapter adapter;
        /**
         * Copy of the tapped card's details, kept between showMoreMenu and the later
         * onMenuItemClick callback.
         */
        private Bundle moreMenuBundle;

        /**
         * Runs on the thread pool executor instead of the default serial one, so a load from one
         * page does not queue behind other AsyncTasks.
         */
        private void loadData() {
            new LoadSonhosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        /**
         * Ignored before the view exists or once the fragment is detached, because the task's
         * callbacks can arrive at either time.
         */
        private void showLoading(boolean show) {
            if (loadingView == null || !isAdded())
                return;

            loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        /**
         * Expects the keys written by the card click listener: sonId, sonRealizadoAtual as a
         * decimal string, and sonDataAtual in millis. The user chooses between two dates: the last
         * day of this month, or the date addMonthsAndDays derives from the first day of this month
         * with arguments 0 and -1. The amount is stored as a payment for the chosen date. The
         * parent fragment is captured before the dialog opens so the click handler can refresh it.
         */
        private void showSaldoDialog(Bundle bundle) {
            final Fragment targetFragment = getParentFragment();
            final int id = bundle.getInt("sonId");
            final long dataAtual = DateMoneyUtils.getCurrentLastDayOfMonthMillis();
            final BigDecimal realizadoAtual = new BigDecimal(bundle.getString("sonRealizadoAtual"));
            final long dataRealizado = DateMoneyUtils.getLastDayOfMonthMillis(bundle.getLong("sonDataAtual"));
            final long dataAnterior = DateMoneyUtils.addMonthsAndDays(DateMoneyUtils.getCurrentFirstDayOfMonthMillis(), 0, -1);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View customView = getActivity().getLayoutInflater().inflate(R.layout.fragment_sonho_saldo, null, false);
            builder.setView(customView);

            // The watcher is attached before the initial text is set, so the starting amount also
            // passes through its reformatting: separators are stripped and the last two digits are
            // read as cents.
            final EditText fieldValor = (EditText) customView.findViewById(R.id.field_valor);
            fieldValor.addTextChangedListener(new AmountWatcher(fieldValor));
            fieldValor.setText(DateMoneyUtils.formatCurrencyWithoutSymbol(realizadoAtual, true));

            final RadioButton radioAnterior = (RadioButton) customView.findViewById(R.id.radio_anterior);
            radioAnterior.setText(getString(R.string.txt_saldo_em, DateMoneyUtils.formatMediumDateMillis(dataAnterior)));
            final RadioButton radioAtual = (RadioButton) customView.findViewById(R.id.radio_atual);
            radioAtual.setText(getString(R.string.txt_saldo_em, DateMoneyUtils.formatMediumDateMillis(dataAtual)));
            // The current-month radio starts checked only when the stored date's month-end equals
            // this month's last day.
            radioAtual.setChecked(dataAtual == dataRealizado);

            builder.setTitle(R.string.txt_atualizar_saldo);
            builder.setPositiveButton(R.string.btn_pronto, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BigDecimal valor = DateMoneyUtils.parseBigDecimal(fieldValor.getText());
                    InstallmentService service = new InstallmentService(getActivity());
                    // Any state other than radioAnterior being checked, including nothing checked,
                    // records the payment at the current month's last day.
                    service.addPayment(todayMillis, id, valor, radioAnterior.isChecked() ? dataAnterior : dataAtual);

                    // Caches are reset and invalidated before the parent's forced refresh, so the
                    // reload reads the new payment.
                    DataManager.getInstance().resetCaches(false);
                    DataManager.getInstance().invalidate();
                    SyncActions.startSync(getActivity(), false);
                    if (targetFragment instanceof SonhosFragment) {
                        SonhosFragment fragment = (SonhosFragment) targetFragment;
                        fragment.onResult(true);
                    }

                    Toast.makeText(getActivity(), R.string.txt_sonho_salvo_sucesso, Toast.LENGTH_LONG).show();
                }
            });
            AlertDialog dialog = builder.create();

            // Focus and the soft keyboard are requested from onShow, once the dialog and its field
            // are on screen.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    fieldValor.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(fieldValor, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            dialog.show();
        }
        /**
         * Rebuilds the adapter's rows. Each entry becomes a SonhoItem, and in view mode 1 one
         * HeaderItem is placed in front. For status 0 the header is chosen in this order: overdue
         * unpaid entries with a positive amount (their count and summed total), else entries at
         * 100 percent, else a plain title saying nothing is in progress. Status 1 always gets a
         * header counting all entries. An empty result shows the empty view and leaves the adapter
         * empty.
         */
        private void populateList(List<InstallmentService.InstallmentEntry> installments) {
            // Only clears the list, without notifying. The filled branch's setItems and the empty
            // branch's notifyDataSetChanged both report the change afterwards.
            adapter.clearItems();

            // Pixel widths handed to the asymmetric grid: cards get 200dp and the header 100dp.
            int standardSpan = Utils.dpToPx(getContext(), 200.0F);
            int headerSpan = Utils.dpToPx(getContext(), 100.0F);

            int swappedCounter = 0;
            int dataCounter = 0;
            BigDecimal dataJuros = new BigDecimal("0.00");
            List<InstallmentService.InstallmentEntry> items = installments;
            long gridTodayMillis = 0;
            // Due date of the first entry; in status 0 with view mode 1, entries sharing it keep
            // tall cards. It stays 0 for an empty list, where the loop does not run.
            if (items.size() > 0)
                gridTodayMillis = items.get(0).getDueDate();

            boolean selectableGrid = (viewMode == 1);
            // Side-by-side spans apply only with two or more entries and a screen size category
            // above 1 from UiUtils.
            boolean showSideBySide = items.size() > 1
                    && UiUtils.getScreenSizeCategory(getResources()) > 1;

            // Tall cards until the first one that can't share the row
            int span = 2;
            List<AsymmetricItem> adapterItems = new ArrayList<AsymmetricItem>();
            // Once span drops to 1 it never returns to 2. With side-by-side on, status 0, view
            // mode 1 and due dates D1, D1, D2, D1, the row spans are 2, 2, 1, 1. With status 1 or
            // view mode 0 even the first entry gets 1, and with side-by-side off every entry stays
            // at 2.
            for (int i = 0; i < items.size(); i++) {
                InstallmentService.InstallmentEntry installment = items.get(i);

                if (showSideBySide && span == 2
                        && (statusFilter == 1 || viewMode == 0
                                || installment.getDueDate().compareTo(gridTodayMillis) != 0)) {
                    span = 1;
                }

                // Entries at exactly 100 percent paid feed the header that announces goals ready
                // to be completed.
                if (installment.getPercentPaid() == 100)
                    swappedCounter++;
                // Only overdue unpaid entries with an amount above zero count toward the overdue
                // header. For example, two overdue entries of 50.00 and 0.00 give a count of 1 and
                // a total of 50.00.
                if (installment.isOverdueUnpaid()
                        && installment.getTotalAmount().signum() > 0) {
                    dataJuros = dataJuros.add(installment.getTotalAmount());
                    dataCounter += 1;
                }

                // Every card is one column wide, with the row span decided above. selectable
                // follows view mode 1 and controls the card's more button.
                adapterItems.add(
                        new SonhoItem(selectableGrid,
                                standardSpan, span, 1, installment));
            }

            if (adapterItems.size() > 0) {
                emptyView.setVisibility(View.GONE);
                emptyViewParent.setVisibility(View.GONE);

                if (viewMode == 1) {
                    if (statusFilter == 0) {
                        // The overdue header wins over the ready-to-complete header even when both
                        // counts are positive.
                        if (dataCounter > 0) {
                            adapterItems.add(0, new HeaderItem(headerSpan,
                                    R.color.dark_gray, dataCounter, DateMoneyUtils.formatCurrency(dataJuros, true)));
                        } else if (swappedCounter > 0) {
                            String title = getResources().getString(R.string.txt_ja_pode_realizar_sonho);
                            String desc;

                            if (swappedCounter == 1)
                                desc = getResources().getString(R.string.txt_um_sonho);
                            else
                                desc = getResources().getString(R.string.txt_varios_sonhos, swappedCounter);

                            adapterItems.add(0, new HeaderItem(headerSpan,
                                    R.color.sonho_finalizado, title, desc));
                        } else {
                            String title = getResources().getString(R.string.txt_nenhum_sonho_andamento);
                            // Color -1 is never looked up, because bind resolves the header color
                            // only when a subtitle is present, and this header has none.
                            adapterItems.add(0, new HeaderItem(headerSpan, -1, title, null));
                        }
                    } else {
                        String title = getResources().getString(R.string.txt_ja_realizou_sonho);
                        String desc;

                        // Counts every loaded entry, since on status 1 all entries are counted
                        // rather than only those at 100 percent.
                        if (items.size() == 1)
                            desc = getResources().getString(R.string.txt_um_sonho);
                        else
                            desc = getResources().getString(R.string.txt_varios_sonhos, items.size());

                        adapterItems.add(0, new HeaderItem(headerSpan,
                                R.color.sonho_realizado, title, desc));
                    }
                }

                adapter.setItems(adapterItems);
            } else {
                // The adapter was already emptied by clearItems, so this notify makes the grid
                // drop the old rows before the empty view is shown.
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
                emptyViewParent.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Lets a caller supply entries directly, bypassing LoadSonhosTask. It must run after
         * onCreateView, because populateList uses the adapter and the empty views.
         */
        public void setItems(List<InstallmentService.InstallmentEntry> items) {
            populateList(items);

        }

        /**
         * Only has an effect if set before onViewCreated.
         */
        public void setLoadOnStart(boolean loadOnStart) {
            this.loadOnStart = loadOnStart;
        }

        /**
         * Read each time a load runs and in populateList. SonhosPagerAdapter sets it right after
         * constructing the fragment.
         */
        public void setStatusFilter(int status) {
            this.statusFilter = status;
        }

        /**
         * Read in onCreateView, so changing it later affects populateList but not the orientation
         * or the click handling.
         */
        public void setViewMode(int viewMode) {
            this.viewMode = viewMode;
        }

        /**
         * Applied only in onCreateView, where the empty view also receives the theme's selectable
         * background.
         */
        public void setEmptyClickListener(View.OnClickListener emptyClickListener) {
            this.emptyClickListener = emptyClickListener;
        }

        /**
         * Ignores missing views and empty bundles. The bundle is copied because the menu answer
         * arrives later through onMenuItemClick. Status 'A' selects the regular menu, and any
         * other status selects the reopen menu.
         */
        protected void showMoreMenu(View view, final Bundle bundle) {
            if (view == null || bundle == null || bundle.isEmpty())
                return;

            moreMenuBundle = new Bundle(bundle);

            PopupMenu popup = new PopupMenu(
                    getActivity(), view, Gravity.RIGHT);
            popup.setOnMenuItemClickListener(this);

            boolean menuAberto = bundle.getChar("sonStatus") == 'A';
            int menuResId = menuAberto ? R.menu.menu_sonho_more
                    : R.menu.menu_sonho_more_reabrir;

            popup.getMenuInflater().inflate(menuResId, popup.getMenu());

            popup.show();
        }

        /**
         * todayMillis is fixed at creation, so a fragment that stays alive into a new month keeps
         * using the month it was created in.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            todayMillis = DateMoneyUtils.getCurrentFirstDayOfMonthMillis();
        }

        @SuppressLint("WrongConstant")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_sonhos, container, false);

            gridView = (AsymmetricRecyclerView) view.findViewById(R.id.listView);
            loadingView = view.findViewById(R.id.loading);
            emptyView = view.findViewById(R.id.empty_data);
            emptyViewParent = view.findViewById(R.id.empty_data_parent);

            TextView text = (TextView) emptyView.findViewById(R.id.textViewTitle);
            text.setText(R.string.txt_sonho_nao_ha_dados);
            ImageView image = (ImageView) emptyView.findViewById(R.id.imageView);
            image.setImageResource(R.drawable.sem_dados_sonhos);

            adapter = new SonhoAdapter(getContext());
            // AsymmetricRecyclerViewAdapter wraps SonhoAdapter and lays rows out by their spans.
            // SonhoAdapter remains the source of items and view types.
            AsymmetricRecyclerViewAdapter<SonhoAdapter.SonhoViewHolder> asyncAdapter = new AsymmetricRecyclerViewAdapter<SonhoAdapter.SonhoViewHolder>(
                    getContext(), gridView, adapter);
            gridView.setAdapter(asyncAdapter);
            // viewMode becomes the orientation: 1 is LinearLayoutManager.VERTICAL and 0 is
            // HORIZONTAL, which is why the WrongConstant lint check is suppressed.
            gridView.setLayoutManager(new LinearLayoutManager(getContext(), viewMode, false));
            gridView.setRequestedHorizontalSpacing(0);
            gridView.setRequestedColumnCount(2);
            gridView.setDebugging(false);
            // Tapping a card toggles its selection by installment id and fades the card out over
            // 100ms. The adapter then rebinds so the card switches between selected and unselected
            // layouts, and 500ms later selectPosition is toggled with the same id. Header rows are
            // ignored.
            gridView.setOnItemClickListener(new AsymmetricRecyclerView.OnItemClickListener() {

                @Override
                public void onItemClick(View view, int position, long id) {
                    final AsymmetricItem item = adapter.getItem(position);
                    if (!(item instanceof SonhoItem))
                        return;

                    final int installmentId = ((SonhoItem) item).sonho
                            .getInstallmentId();
                    adapter.setCurrentStatus(installmentId);

                    Animation animation = AnimationUtils.loadAnimation(getContext(),
                            android.R.anim.fade_out);
                    animation.setDuration(100);
                    final View clickedView = view;
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation aAnimation) {
                            // The card stays hidden until bind makes it visible again, either
                            // immediately or at the start of a fade-in.
                            clickedView.setVisibility(View.INVISIBLE);
                            adapter.notifyDataSetChanged();

                            // The Handler is created on the main thread here, so the delayed
                            // selection runs there too.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    adapter.selectPosition(installmentId);
                                }
                            }, 500);
                        }

                        @Override
                        public void onAnimationRepeat(Animation aAnimation) {
                        }

                        @Override
                        public void onAnimationStart(Animation aAnimation) {
                        }
                    });

                    view.startAnimation(animation);
                }
            });

            if (viewMode == 1) {
                // Only view mode 1 gets the more-button listener. It packs the card's id, status
                // char, creation time and discount string into the keys that showMoreMenu and
                // showSaldoDialog read.
                adapter.setItemClickListener(new SonhoAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        AsymmetricItem item = adapter.getItem(position);
                        if (!(item instanceof SonhoItem))
                            return;

                        Bundle bundle = new Bundle();
                        bundle.putInt("sonId", ((SonhoItem) item).sonho
                                .getInstallmentId());
                        bundle.putChar("sonStatus", ((SonhoItem) item).sonho
                                .getStatus());
                        bundle.putLong("sonDataAtual", ((SonhoItem) item).sonho
                                .getCreatedAt());
                        bundle.putString("sonRealizadoAtual", ((SonhoItem) item).sonho
                                .getDiscount().toString());

                        showMoreMenu(view, bundle);
                    }
                });

                ((CardView) emptyViewParent).setCardElevation(0);
                ((CardView) emptyViewParent).setMaxCardElevation(0);
                // In view mode 1 the empty view's card loses its elevation and gets a transparent
                // background.
                emptyViewParent.setBackgroundColor(ContextCompat.getColor(getContext(),
                        R.color.transparent));
                ((CardView) emptyViewParent).setCardBackgroundColor(ContextCompat.getColor(getContext(),
                        R.color.transparent));
            } else {
                // The other mode removes the grid's margins and padding and reshapes the empty
                // view: the subtitle is hidden, and fixed paddings from dimension resources
                // surround the title and the image.
                RelativeLayout.LayoutParams asymParams = (RelativeLayout.LayoutParams) gridView
                        .getLayoutParams();
                asymParams.setMargins(0, 0, 0, 0);
                ((CardView) emptyViewParent).setContentPadding(0, 0, 0, 0);
                gridView.setPadding(0, 0, 0, 0);

                int padding10 = getResources().getDimensionPixelSize(R.dimen.value_ten);
                int padding20 = getResources().getDimensionPixelSize(R.dimen.value_twenty);
                int bottomPadding = getResources().getDimensionPixelSize(R.dimen.emptyview_image_bottom)
                        + padding20;

                emptyView.setPadding(0, 0, 0, 0);
                emptyView.findViewById(R.id.textViewSubtitle).setVisibility(View.GONE);
                emptyView.findViewById(R.id.textViewTitle).setPadding(0, 0, 0, padding20);
                emptyView.findViewById(R.id.imageView).setPadding(
                        padding10, padding20, padding10, bottomPadding);
            }

            if (emptyClickListener != null) {
                emptyView.setClickable(true);
                emptyView.setOnClickListener(emptyClickListener);

                // The theme's selectableItemBackground gives the clickable empty view touch
                // feedback. The TypedArray is recycled as soon as the resource id is read.
                TypedArray attributes = getContext().obtainStyledAttributes(
                        new int[]{R.attr.selectableItemBackground});
                int selectableItemBackground = attributes.getResourceId(0, 0);
                attributes.recycle();

                emptyView.setBackgroundResource(selectableItemBackground);
            }

            return view;
        }

        /**
         * Returns false even for handled items. Nothing happens without a saved bundle or when the
         * id is 0 or less. Editing opens SonhoActivity with request code 130. menu_sonho_realizar
         * toggles the status through InstallmentService and then refreshes, and menu_sonho_saldo
         * opens the balance dialog with the saved bundle.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (moreMenuBundle == null)
                return false;

            int id = moreMenuBundle.getInt("sonId");
            if (id <= 0)
                return false;

            if (item.getItemId() == R.id.menu_sonho_editar) {
                Intent selectedIntent = new Intent(getActivity(), SonhoActivity.class);
                selectedIntent.putExtra("sonId", id);

                startActivityForResult(selectedIntent, 130);
            } else if (item.getItemId() == R.id.menu_sonho_realizar) {
                InstallmentService installmentService = new InstallmentService(getActivity());
                installmentService.toggleStatus(id);

                // Same refresh sequence as the balance dialog: reset and invalidate the
                // DataManager caches, start a sync, and force the parent to reload every page.
                DataManager.getInstance().resetCaches(false);
                DataManager.getInstance().invalidate();
                SyncActions.startSync(getActivity(), false);

                Fragment targetFragment = getParentFragment();
                if (targetFragment instanceof SonhosFragment) {
                    SonhosFragment fragment = (SonhosFragment) targetFragment;
                    fragment.onResult(true);
                }

                Toast.makeText(getActivity(), R.string.txt_sonho_salvo_sucesso, Toast.LENGTH_LONG).show();
            } else if (item.getItemId() == R.id.menu_sonho_saldo) {
                showSaldoDialog(moreMenuBundle);
            }

            return false;
        }

        /**
         * Skipped when restoring from saved state or when loadOnStart is false; such a page loads
         * only when the pager's getItemPosition later calls loadData.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            if (savedInstanceState == null && loadOnStart) {
                loadData();
            }
        }
        /**
         * Keeps the field formatted as an amount with two implied decimals while the user types.
         * The field is held weakly, so the watcher alone does not keep it alive.
         */
        public class AmountWatcher implements TextWatcher {
            private final WeakReference<EditText> fieldRef;
            /**
             * Upper limit for any typed amount; larger values are replaced by it.
             */
            private final BigDecimal maxAmount = new BigDecimal("9999999.00");
            public AmountWatcher(EditText field) {
                fieldRef = new WeakReference<EditText>(field);
            }

            /**
             * Strips whitespace, commas and periods, reads the remaining digits as a whole number
             * and shifts the point two places, so each typed digit enters as the lowest cent. For
             * example, typing 5 after 12,34 gives 12345, which becomes 123.45, while 123456789012
             * becomes 1234567890.12 and is capped at 9999999.00. Null or empty text gives 0.00.
             */
            private BigDecimal parseAmount(String str) {
                if (str == null || str.isEmpty())
                    str = "0";
                else
                    // Somente os números
                    str = str.trim().replaceAll("[\\s,.]", "");

                BigDecimal value = new BigDecimal(str);
                value = value.movePointLeft(2);
                // Valor máximo
                if (value.compareTo(maxAmount) > 0)
                    value = maxAmount;

                return value;
            }

            @Override
            public void afterTextChanged(Editable s) {
                EditText editText = fieldRef.get();
                if (editText == null)
                    return;

                // Neutralizar o watcher para prevenir um loop infinito
                editText.removeTextChangedListener(this);

                BigDecimal value = parseAmount(s.toString());
                String format = DateMoneyUtils.formatCurrencyWithoutSymbol(value, true);

                // Reformatar o texto
                editText.setText(format);
                // The cursor is moved to the end because the reformatted text can differ in length
                // from what was typed.
                editText.setSelection(format.length());

                editText.addTextChangedListener(this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count,
                    int before) {
            }

        }
        /**
         * Reads entries off the main thread and applies them on it. statusFilter and todayMillis
         * are read on the background thread when the task runs. The list is wrapped in a
         * one-element array, which onPostExecute checks before unpacking.
         */
        private class LoadSonhosTask extends AsyncTask<Void, Void, Object[]> {
            @Override
            protected Object[] doInBackground(Void... params) {
                List<InstallmentEntry> list = null;
                // The database handle is used only by the status 1 query; status 0 reads
                // DataManager's pending orders.
                SQLiteDatabase db = DatabaseHelper.getInstance(getContext());

                if (statusFilter == 0) {
                    list = DataManager.getInstance().getPendingOrders();
                } else {
                    InstallmentService installmentService = new InstallmentService(
                            getContext());
                    list = installmentService.listByStatus(db, todayMillis,
                            GoalStatus.CONCLUIDO);
                }

                return new Object[] { list };
            }
            @Override
            protected void onPostExecute(Object[] result) {
                // Results that arrive after the fragment no longer passes isAdded(), or that have an
                // unexpected shape, are dropped.
                if (result == null || result.length != 1 || !isAdded())
                    return;

                @SuppressWarnings("unchecked")
                List<InstallmentEntry> list = (List<InstallmentEntry>) result[0];
                populateList(list);

                showLoading(false);
            }

            @Override
            protected void onPreExecute() {
                showLoading(true);
            }
        }
    }

    /**
     * Summary row placed first in the list. The text constructor fills titleText and an optional
     * subtitle, while the count constructor fills count and valueText and leaves titleText null,
     * which is how bind tells the two forms apart. It always spans 2 rows and 1 column, and
     * getWidth reports the width passed in as colSpan.
     */
    private static class HeaderItem implements AsymmetricItem {
        private String subtitleText;
        private String titleText;
        private String valueText;
        int colSpanHeader = -1;
        private int count = 0;
        private int color = -1;

        public HeaderItem(int colSpan, int color, String titleText,
                String subTitleText) {
            this.color = color;
            this.titleText = titleText;
            this.subtitleText = subTitleText;
            this.colSpanHeader = colSpan;
        }

        public HeaderItem(int colSpan, int color, int count, String totalText) {
            this.color = color;
            this.count = count;
            this.valueText = totalText;
            this.colSpanHeader = colSpan;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public int getWidth() {
            return colSpanHeader;
        }

        @Override
        public int getRowSpan() {
            return 2;
        }

        @Override
        public int getColumnSpan() {
            return 1;
        }

        /**
         * Writes count, valueText and colSpanHeader, in that order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(count);
            dest.writeString(valueText);
            dest.writeInt(colSpanHeader);

        }
    }

    /**
     * Card row wrapping one InstallmentEntry with the spans decided in populateList. selectable
     * controls whether bind shows the more button.
     */
    private static class SonhoItem implements AsymmetricItem {
        private int colSpan;
        InstallmentEntry sonho;
        private int rowSpan;
        private boolean selectable;
        private int width;

        public SonhoItem(boolean selectable, int width, int rowSpan, int colSpan,
                InstallmentEntry sonho) {
            this.sonho = sonho;
            this.selectable = selectable;
            this.colSpan = colSpan;
            this.width = width;
            this.rowSpan = rowSpan;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getRowSpan() {
            return rowSpan;
        }

        @Override
        public int getColumnSpan() {
            return colSpan;
        }

        /**
         * Writes selectable as 1 or 0, then the width, column span and row span, in that order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(selectable ? 1 : 0);
            dest.writeInt(width);
            dest.writeInt(colSpan);
            dest.writeInt(rowSpan);
        }
    }

    /**
     * Holds the rows and two selection markers, both keyed by installment id. selectedStatus
     * decides which card uses an expanded layout, and selectedPosition is handed to each view
     * holder to decide whether the card fades in. Both toggle: setting the same id twice clears
     * them to -1.
     */
    public static class SonhoAdapter extends com.felipecsl.asymmetricgridview.AGVRecyclerViewAdapter<SonhosFragment.SonhoAdapter.SonhoViewHolder> {
        private final List<AsymmetricItem> items = new ArrayList<>();

        private Context context;
        /**
         * Installment id of the expanded card, or -1 for none; set through setCurrentStatus.
         */
        private int selectedStatus = -1;
        /**
         * Installment id passed to view holders as their bound position, or -1; toggled by
         * selectPosition.
         */
        private int selectedPosition = -1;
        protected OnItemClickListener itemClickListener;

        public SonhoAdapter(Context context) {
            this.context = context;
        }
        /**
         * Copies the given elements into the adapter's own list, so later changes to the caller's
         * list do not affect it, then notifies.
         */
        public void setItems(List<AsymmetricItem> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
        public void selectPosition(int position) {
            selectedPosition = selectedPosition == position ? -1 : position;
        }
        public void setItemClickListener(OnItemClickListener listener) {
            itemClickListener = listener;
        }
        @Override
        public int getItemCount() {
            return items.size();
        }
        @Override
        public AsymmetricItem getItem(int position) {
            return items.get(position);
        }
        /**
         * Maps each row to one of four layouts; any row that is not a HeaderItem is cast to
         * SonhoItem. Example: with selectedStatus 7, a card for id 7 with row span 2 is type 2,
         * one with row span 1 is type 3, and a card for id 8 is type 1.
         */
        @Override
        public int getItemViewType(int position) {
            final AsymmetricItem item = getItem(position);

            // Cabeçalho
            if (item instanceof HeaderItem)
                return 0;
            // Não selecionado
            if (((SonhoItem) item).sonho.getInstallmentId() != selectedStatus)
                return 1;

            // Selecionado Total
            if (item.getRowSpan() == 2)
                return 2;

            // Selecionado meio-tamanho
            return 3;
        }
        public void clearItems() {
            items.clear();
        }
        /**
         * The selection marker is set before bind, because bind reads it to choose between showing
         * the card at once and fading it in.
         */
        @Override
        public void onBindViewHolder(SonhoViewHolder viewHolder, final int position) {
            final int viewType = getItemViewType(position);

            viewHolder.setBoundPosition(selectedPosition);
            viewHolder.bind(context, viewType, position, items.get(position));
        }
        /**
         * Every holder gets a listener that forwards to whatever itemClickListener is set at click
         * time, so a listener set after the holders exist still receives clicks.
         */
        @Override
        public SonhoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SonhoViewHolder holder = new SonhoViewHolder(parent, viewType);
            holder.setClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(view, position);
                }
            });

            return holder;
        }
        /**
         * Toggles: calling with the current id clears the selection, and any other id replaces it.
         */
        public void setCurrentStatus(int status) {
            selectedStatus = selectedStatus == status ? -1 : status;
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }

        /**
         * Holds the views of one of four layouts chosen by view type: 0 for headers, 1 for compact
         * cards, 2 and 3 for expanded cards. Fields that do not belong to the inflated layout stay
         * null, so bind must receive the same view type the holder was created with.
         */
        public static class SonhoViewHolder extends RecyclerView.ViewHolder {
            private View headerBadge;
            private TextView headerTitle;
            public View moreButton;
            private TextView nameView;
            private TextView percentageView;
            private TextView dateView;
            private TextView resumeView;
            private ImageView sonhoImage;
            private ImageView statusImage;
            private View valuesView;
            private TextView savedView;
            private TextView remainingView;
            private SeekBar progressBar;
            private ImageView doneImage;
            private TextView headerValue;
            private TextView headerCount;
            private OnItemClickListener clickListener;
            private int boundPosition = -1;

            public SonhoViewHolder(ViewGroup parent, int viewType) {

                // Type 2 is a selected card with row span 2, and type 3 a selected card with any
                // other row span.
                super(LayoutInflater.from(parent.getContext()).inflate(
                        viewType == 0 ? R.layout.list_item_header_sonhos
                                : viewType == 1 ? R.layout.list_item_sonho
                                        : viewType == 2 ? R.layout.list_item_sonho_selected
                                                : R.layout.list_item_sonho_col_selected,
                        parent, false));

                // Header layouts use only the view_header container. Its child 0 is the title and
                // its child 1 the badge holding the value and count texts; nothing else is looked
                // up for headers.
                if (viewType == 0) {
                    View header = itemView.findViewById(R.id.view_header);
                    if (header != null) {
                        headerBadge = ((LinearLayout) header).getChildAt(1);
                        headerTitle = (TextView) ((LinearLayout) header).getChildAt(0);
                        headerValue = (TextView) header.findViewById(R.id.text_valor);
                        headerCount = (TextView) header.findViewById(R.id.text_count);
                    }

                    return;
                }

                moreButton = itemView.findViewById(R.id.image_more);
                nameView = (TextView) itemView.findViewById(R.id.text_name);
                percentageView = (TextView) itemView.findViewById(R.id.text_percentage);
                dateView = (TextView) itemView.findViewById(R.id.text_date);
                statusImage = (ImageView) itemView.findViewById(R.id.image_status);

                // Type 1 uses the compact card with its image and done badge. Types 2 and 3 use
                // the expanded layouts with values, progress and summary text.
                if (viewType == 1) {
                    if (itemView instanceof CardView)
                        ((CardView) itemView).setPreventCornerOverlap(UiUtils.isLollipopOrLater());

                    doneImage = (ImageView) itemView.findViewById(R.id.image_concluido);
                    sonhoImage = (ImageView) itemView.findViewById(R.id.image_view);
                } else {
                    valuesView = itemView.findViewById(R.id.view_valores);
                    progressBar = (SeekBar) itemView.findViewById(R.id.progress);
                    resumeView = (TextView) itemView.findViewById(R.id.text_resume);
                    savedView = (TextView) itemView.findViewById(R.id.text_poupe_value);
                    remainingView = (TextView) itemView.findViewById(R.id.text_falta_value);

                    // Read-only progress: swallow touches
                    progressBar.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                }
            }
            @SuppressWarnings("deprecation")
            public void bind(Context context, int viewType, final int position, AsymmetricItem dataItem) {
                // Fills the holder from either a HeaderItem or a SonhoItem. Visibility is set
                // explicitly on every path because holders are recycled and would otherwise keep
                // the previous row's state.
                if (dataItem instanceof HeaderItem) {
                    HeaderItem header = (HeaderItem) dataItem;
                    if (header.titleText != null) {
                        headerTitle.setVisibility(View.VISIBLE);
                        headerBadge.setVisibility(View.GONE);

                        if (header.subtitleText == null) {
                            headerTitle.setText(header.titleText);
                        } else {
                            // The subtitle is appended after a space and styled larger, bold and
                            // in the header color. Example: title Abc and subtitle 2 x give the
                            // text Abc 2 x; start is 3 and pos0 is 3 + 3 + 1 = 7, so the spans
                            // cover the space and the subtitle.
                            headerTitle.setText(header.titleText + " " + header.subtitleText,
                                    TextView.BufferType.SPANNABLE);

                            Spannable span = (Spannable) headerTitle.getText();
                            int start = header.titleText.length(), pos0 = start
                                    + header.subtitleText.length()
                                    + 1;
                            span.setSpan(new RelativeSizeSpan(1.3f), start, pos0, 33);
                            span.setSpan(new StyleSpan(Typeface.BOLD), start, pos0, 33);
                            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, header.color)), start, pos0, 33);
                        }

                        return;
                    } else {
                        headerTitle.setVisibility(View.GONE);
                        headerBadge.setVisibility(View.VISIBLE);
                        headerValue.setText(header.valueText);
                        headerCount.setText(String.valueOf(header.count));
                        // Count-form headers color both the value and the count with header.color,
                        // so that value must be a valid color resource.
                        headerValue.setTextColor(ContextCompat.getColor(context, header.color));
                        headerCount.setTextColor(ContextCompat.getColor(context, header.color));
                    }
                } else {
                    SonhoItem sonhoItem = (SonhoItem) dataItem;
                    InstallmentEntry sonho = sonhoItem.sonho;

                    nameView.setText(sonho.getDescription());
                    percentageView.setText(String.valueOf(sonho.getPercentPaid() + "%"));
                    dateView.setText(DateMoneyUtils.formatMonthSlashShortYearUpper(sonho
                            .getDueDate()));

                    if (viewType == 1) {
                        // Cards with row span 2 get an 80sp percentage and shorter ones 60sp.
                        sonhoImage.setImageResource(SonhoCategoryFactory.getDrawableResId(sonho.getNumber()));
                        percentageView.setTextSize(dataItem.getRowSpan() == 2 ? 80 : 60);

                        // The paid-early warning takes precedence over the exceeded-limit one;
                        // with neither, the icon is hidden.
                        if (sonho.isPaidEarly()) {
                            statusImage.setVisibility(View.VISIBLE);
                            statusImage.setImageResource(R.drawable.ic_warning_circle_red_48dp);
                        } else if (sonho.isExceededLimit()) {
                            statusImage.setVisibility(View.VISIBLE);
                            statusImage.setImageResource(R.drawable.ic_warning_circle_yellow_48dp);
                        } else {
                            statusImage.setVisibility(View.GONE);
                        }
                        // Paid goals show the realized badge, fully paid ones show the concluded
                        // badge, and all others show none.
                        if (sonho.isPaid()) {
                            doneImage.setVisibility(View.VISIBLE);
                            doneImage.setImageResource(R.drawable.sonho_realizado);
                        } else if (sonho.getPercentPaid() == 100) {
                            doneImage.setVisibility(View.VISIBLE);
                            doneImage.setImageResource(R.drawable.sonho_concluido);
                        } else {
                            doneImage.setVisibility(View.GONE);
                        }
                    } else {
                        percentageView.setTextSize(12);

                        // Expanded cards show either a one-line summary or the values block,
                        // checked in this order: paid, past due, not yet overdue (showing the
                        // start month from getUpdatedAt), fully paid. Only an entry that fails all
                        // four checks shows the values and the month counts.
                        if (sonho.isPaid()) {
                            resumeView.setVisibility(View.VISIBLE);
                            valuesView.setVisibility(View.INVISIBLE);
                            resumeView.setText(R.string.txt_parabens_voce_realizou_sonho);
                        } else if (sonho.isPastDue()) {
                            resumeView.setVisibility(View.VISIBLE);
                            valuesView.setVisibility(View.INVISIBLE);
                            resumeView.setText(context.getString(R.string.txt_este_sonho_terminou_em,
                                    DateMoneyUtils.formatMonthSlashShortYearUpper(sonho.getDueDate())));
                        } else if (!sonho.isOverdue()) {
                            resumeView.setVisibility(View.VISIBLE);
                            valuesView.setVisibility(View.INVISIBLE);
                            resumeView.setText(context.getString(R.string.txt_este_sonho_inicia_em,
                                    DateMoneyUtils.formatMonthSlashShortYearUpper(sonho.getUpdatedAt())));
                        } else if (sonho.getPercentPaid() == 100) {
                            resumeView.setVisibility(View.VISIBLE);
                            valuesView.setVisibility(View.INVISIBLE);
                            resumeView.setText(R.string.txt_voce_pode_realizar_sonho);
                        } else {
                            resumeView.setVisibility(View.GONE);
                            valuesView.setVisibility(View.VISIBLE);

                            if (sonho.isPaidEarly()) {
                                Drawable icon = ContextCompat.getDrawable(context,
                                        R.drawable.ic_warning_circle_red_48dp);
                                if (icon != null) {
                                    int size = context.getResources().getDimensionPixelSize(
                                            R.dimen.sonho_status_image);
                                    icon.setBounds(0, 0, size, size);
                                    savedView.setCompoundDrawables(icon, null, null, null);
                                }

                                savedView.setText(R.string.txt_atualizar_saldo);
                            } else if (sonho.isExceededLimit()) {
                                Drawable icon = ContextCompat.getDrawable(context,
                                        R.drawable.ic_warning_circle_yellow_48dp);

                                if (icon != null) {
                                    int size = context.getResources().getDimensionPixelSize(
                                            R.dimen.sonho_status_image);
                                    icon.setBounds(0, 0, size, size);
                                    savedView.setCompoundDrawables(icon, null, null, null);
                                }

                                savedView.setText(R.string.txt_atualizar_saldo);
                            } else {
                                // Clears any icon left by a recycled holder before showing the
                                // monthly amount.
                                savedView.setCompoundDrawables(null, null, null, null);
                                savedView.setText(context.getString(R.string.txt_valor_mes,
                                        DateMoneyUtils.formatCurrency(sonho.getTotalAmount(), true)));
                            }

                            // Shows getInterest() minus getDiscount(); for example, 1000.00 and
                            // 250.00 give 750.00.
                            remainingView.setText(DateMoneyUtils.formatCurrency(sonho.getInterest()
                                    .subtract(
                                            sonho.getDiscount()), true));
                            // dateView already holds the formatted due date from above, and the
                            // month counts are appended in bold black. Example: 4 remaining and 8
                            // elapsed months add "   (4 / 8)", with the spans running from the end
                            // of the date text to the end of the string.
                            String dateString = dateView.getText().toString();
                            String monthsString = "   (" + sonho.getRemainingMonths() + " / "
                                    + sonho.getElapsedMonths() + ")";

                            SpannableStringBuilder sb = new SpannableStringBuilder(dateString
                                    + monthsString);
                            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLACK);
                            sb.setSpan(colorSpan, dateString.length(),
                                    dateString.length() + monthsString.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                            sb.setSpan(boldSpan, dateString.length(),
                                    dateString.length() + monthsString.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            dateView.setText(sb);
                        }

                        // Set for every expanded card, even when the values block is hidden.
                        progressBar.setProgress(sonho.getPercentPaid());
                    }

                    // Compact cards whose id differs from boundPosition appear immediately. Every
                    // expanded card, and a compact card matching boundPosition, fades in and
                    // becomes visible when the fade starts, which also undoes the INVISIBLE set by
                    // the click animation.
                    if (viewType == 1
                            && sonho.getInstallmentId()
                                    .compareTo(Integer.valueOf(boundPosition)) != 0) {
                        itemView.setVisibility(View.VISIBLE);
                    } else {
                        Animation animation = AnimationUtils.loadAnimation(context,
                                android.R.anim.fade_in);

                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                                itemView.setVisibility(View.VISIBLE);
                            }
                        });

                        itemView.startAnimation(animation);
                    }

                    // The more button reports the adapter position captured at bind time.
                    // Non-selectable cards hide the button but keep its space.
                    if (sonhoItem.selectable) {
                        moreButton.setVisibility(View.VISIBLE);
                        moreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (clickListener != null)
                                    clickListener.onItemClick(v, position);
                            }
                        });
                    } else {
                        moreButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
            /**
             * Set by the adapter before each bind, using its selectedPosition value.
             */
            public void setBoundPosition(int position) {
                boundPosition = position;
            }

            public void setClickListener(OnItemClickListener listener) {
                clickListener = listener;
            }
        }
    }
}
