/*
 * Shows a month-by-month ViewPager whose tab strip is injected into the host activity's
 * AppBarLayout, and lets the tab of the selected date open a popup that filters the period (up to
 * today, from tomorrow or the whole month). onViewCreated clears the app bar, builds the strip and
 * then the pager, so the strip must exist before pages are attached. The current page's month and
 * the chosen filter type are stored in the bundle returned by createArgs, which page changes,
 * selectDate and the menu handler all read and write. onResume compares a DataManager version with
 * the value saved by selectDate to decide whether to rebuild the tabs.
 */
package app.transactions;

import androidx.core.content.ContextCompat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.material.appbar.AppBarLayout;
import com.obnotec.R;
import com.obnotec.controller.activities.NavigationDrawerActivity;
import com.obnotec.controller.activities.ParentActivity;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.UiUtils;

import app.accounts.list.MonthPagerAdapter;
import app.cache.DataManager;
import app.callback.Refreshable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class DateTabFragment extends TitledFragment implements MonthPagerAdapter.MonthPagerCallbacks, Refreshable, PopupMenu.OnMenuItemClickListener {

    /**
     * DataManager version captured by the last selectDate call; onResult(false) refreshes only
     * when the current version differs from it.
     */
    private int lastSettingValue = 0;
    private MonthPagerAdapter adapter;

    protected LayoutInflater layoutInflater;
    protected ViewPager viewPager;
    protected AppBarLayout appBarLayout;
    private CoordinatorLayout coordinatorLayout;
    private PagerSlidingTabStrip tabStrip;
    protected long selectedDate;
    /**
     * Index of the tab currently painted white, so the next selection can repaint it with the
     * dimmed color first.
     */
    private int selectedTabIndex;
    /*
     * Stores the date of the selected page, notifies its fragment
     * and updates the tab colors.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // The adapter may not have a fragment bound for this position yet; in that case
            // nothing is stored and the tab colors are left unchanged.
            PeriodFragment fragment = ((MonthPagerAdapter) viewPager.getAdapter()).getBoundFragment(position);
            if(fragment == null) {
                return;
            }

            // Writes the page's month under getDateKey(), so later selectDate and onMenuItemClick
            // calls return to this month.
            createArgs().putLong(getDateKey(), fragment.getMonthMillis());
            fragment.onPeriodReset();
            // The old tab is dimmed before the new one is highlighted; selectedTabIndex is updated
            // last so the next change knows which tab to dim.
            setTabSelected(selectedTabIndex, false);
            setTabSelected(position, true);
            selectedTabIndex = position;

        }
    };

    public DateTabFragment() {
        // Starts with an empty bundle so createArgs always has one to fall back on when the
        // activity supplies none.
        setArguments(new Bundle());
    }

    protected boolean includesPastMonths() {
        return true;
    }

    protected boolean usesDayLabels() {
        return false;
    }

    protected String getDateKey() {
        return "dataAtual";
    }

    @Override
    public long getSelectedMillis() {
        return selectedDate;
    }

    /**
     * Whether the tabs can filter their lists by present date
     */
    protected abstract boolean isFilterEnabled();

    @Override
    public Bundle createArgs() {
        // Prefers the activity's state bundle when the activity is a ParentActivity or
        // NavigationDrawerActivity and returns a non-null one; otherwise falls back to this
        // fragment's own arguments.
        if(getActivity() != null) {
            Bundle args = null;
            if (getActivity() instanceof ParentActivity) {
                args = ((ParentActivity) getActivity()).getStateBundle();
            } else if (getActivity() instanceof NavigationDrawerActivity) {
                args = ((NavigationDrawerActivity) getActivity()).getStateBundle();
            }
            if (args != null) {
                return args;
            }
        }
        return getArguments();
    }

    protected abstract int getLayoutResId();

    /**
     * Wires a click handler onto the single tab holding selectedDate's month. A tap on that tab
     * when it is not the current page scrolls to it, and a tap while it is current opens the
     * filter menu. For example, if that month sits at index 64 while page 10 is shown, the first
     * tap animates to 64 and a second tap shows the menu.
     */
    private void setupTabClicks() {
        if(tabStrip == null || !isFilterEnabled()) {
            return;
        }

        // Handlers are attached only when selectedDate differs from the last-day-of-month millis
        // that DateMoneyUtils derives from it.
        if (selectedDate != DateMoneyUtils.getLastDayOfMonthMillis(selectedDate)) {
            int position = indexOfDate(DateMoneyUtils.getFirstDayOfMonthMillis(selectedDate));
            if (position < 0) {
                return;
            }

            ViewGroup strip = (ViewGroup) tabStrip.getChildAt(0);
            for (int i = 0; i < strip.getChildCount(); i++) {
                View viewTab = strip.getChildAt(i);
                if (i == position) {
                    // The index is kept as the view's tag so the listener can compare it against
                    // the pager's current item.
                    viewTab.setTag(i);
                    viewTab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getTag() == null) {
                                return;
                            }
                            Integer tag = (Integer) v.getTag();
                            if (tag.compareTo(viewPager.getCurrentItem()) != 0) {
                                viewPager.setCurrentItem(tag, true);
                            } else {
                                showFilterMenu(v);
                            }
                        }
                    });
                }

            }
        }
    }

    private int indexOfDate(long date) {
        // The date is normalized to its month's first day before lookup, so any time within a
        // month maps to that month's page; a negative result means no page matches.
        return ((MonthPagerAdapter) viewPager.getAdapter()).findPosition(DateMoneyUtils.getFirstDayOfMonthMillis(date));
    }

    /**
     * Checks direct children only, which is how setupTabStrip decides whether an existing strip
     * container must be re-added.
     */
    private boolean isInAppBar(View v) {
        for (int i = 0; i < appBarLayout.getChildCount(); i++) {
            if (appBarLayout.getChildAt(i) == v) {
                return true;
            }
        }
        return false;
    }

    private void setupPager() {
        if(viewPager == null || tabStrip == null) {
            return;
        }
        // With includesPastMonths() false the list stays empty and the adapter receives no dates.
        List<Object> dates = new ArrayList<>();
        if(includesPastMonths()) {
            Calendar firstDay = DateMoneyUtils.getFirstDayOfMonth(selectedDate);
            // Moves back five years and to January. For a date in year Y the loop adds months from
            // January Y-5 through December Y+4, which is 120 entries.
            firstDay.set(Calendar.YEAR, firstDay.get(Calendar.YEAR) - 5);
            firstDay.set(Calendar.MONTH, 0);
            //adds 120 months, starting in January five years back
            for (int i = 0; i < 120; i++) {
                dates.add(firstDay.getTime().getTime());
                // Calendar is lenient by default, so setting MONTH to 12 rolls over to January of
                // the next year.
                firstDay.set(Calendar.MONTH, firstDay.get(Calendar.MONTH) + 1);
            }
        }
        adapter = new MonthPagerAdapter(getContext(), getChildFragmentManager(), this, dates);
        adapter.setShortFormat(usesDayLabels());
        adapter.setHighlightToday(isFilterEnabled());
        viewPager.setAdapter(adapter);
        // Listener registration must follow setAdapter, because onPageSelected casts the pager's
        // adapter to MonthPagerAdapter.
        viewPager.addOnPageChangeListener(pageChangeListener);

        tabStrip.setViewPager(viewPager);
        // setupTabClicks reads the strip's child views, so it runs after setViewPager has created
        // the tabs.
        setupTabClicks();
    }

    private void saveFilterType(int type) {
        createArgs().putInt("filtroTipoData", type);
    }

    @Override
    public int getMode() {
        // When filtering is disabled the mode is fixed at 2, the same type that the whole-month
        // menu item stores; otherwise it is the saved type, defaulting to 0.
        return isFilterEnabled() ? createArgs().getInt("filtroTipoData", 0): 2;
    }

    private void showFilterMenu(View v) {
        View bridgedView = v;
        int gravity = 0;

        //anchors the menu to the end of the strip when it would overflow the screen
        if(getActivity() != null && v.getParent() != null) {
            int location[] = new int[2];
            v.getLocationOnScreen(location);
            // The tab's left screen coordinate plus fixed offsets is compared with the display
            // width. For example, on a 1080-pixel-wide screen a tab at x=500 gives 1120, so the
            // menu opens end-aligned from the tab's grandparent view instead of from the tab
            // itself.
            int menuPoint = location[0] + 420 + 200;
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            if(menuPoint > metrics.widthPixels) {
                gravity = Gravity.END;
                bridgedView = (View) v.getParent().getParent();
            }
        }


        PopupMenu popup = new PopupMenu(getActivity(), bridgedView, gravity);
        popup.setOnMenuItemClickListener(this);
        popup.getMenuInflater().inflate(R.menu.menu_filtro_data, popup.getMenu());

        MenuItem todayMenu = popup.getMenu().findItem(R.id.menu_data_ate_hoje);
        MenuItem tomorrowMenu = popup.getMenu().findItem(R.id.menu_data_apartir_amanha);
        MenuItem monthMenu = popup.getMenu().findItem(R.id.menu_data_mes_inteiro);

        // The menu titles depend on selectedDate's day of month: day 1, the day before the month's
        // last day, or any other day. Each case picks between a plain "today/tomorrow" label and a
        // label that names the month.
        Calendar selectedCalendar = DateMoneyUtils.getCalendar(selectedDate);
        int amountOfDays = DateMoneyUtils.getLastDayOfMonth(selectedDate).get(Calendar.DAY_OF_MONTH);
        int firstDayOfMonth = DateMoneyUtils.getFirstDayOfMonth(selectedDate).get(Calendar.DAY_OF_MONTH);

        String monthName = DateMoneyUtils.formatLongMonth(selectedDate).toUpperCase(DateMoneyUtils.getLocale());

        int mode = getMode();

        if (selectedCalendar.get(Calendar.DAY_OF_MONTH) == 1) {
            todayMenu.setTitle(getString(R.string.txt_hoje));
            tomorrowMenu.setTitle(getString(R.string.txt_amanha_ate_final_mes, monthName));
            // The whole-month title is formatted with the month's first and last day-of-month
            // numbers.
            monthMenu.setTitle(getString(R.string.txt_mes_de_dia_a_dia, monthName, firstDayOfMonth, amountOfDays));
        } else if (selectedCalendar.get(Calendar.DAY_OF_MONTH) == DateMoneyUtils.getLastDayOfMonth(selectedDate).get(Calendar.DAY_OF_MONTH) - 1) {
            todayMenu.setTitle(getString(R.string.txt_inicio_mes_ate_hoje, monthName));
            tomorrowMenu.setTitle(getString(R.string.txt_amanha));
            monthMenu.setTitle(getString(R.string.txt_mes_de_dia_a_dia, monthName, firstDayOfMonth, amountOfDays));
        } else {
            todayMenu.setTitle(getString(R.string.txt_inicio_mes_ate_hoje, monthName));
            tomorrowMenu.setTitle(getString(R.string.txt_amanha_ate_final_mes, monthName));
            monthMenu.setTitle(getString(R.string.txt_mes_de_dia_a_dia, monthName, firstDayOfMonth, amountOfDays));
        }

        // Checks the item at index mode, so the order of items in menu_filtro_data must match the
        // type numbers 0, 1 and 2 that onMenuItemClick assigns.
        popup.getMenu().getItem(mode).setChecked(true);
        popup.show();
    }


    private void setTabSelected(int index, boolean selected) {
        if(tabStrip == null) return;
        ViewGroup strip = (ViewGroup) tabStrip.getChildAt(0);
        // Skips the change when the strip has no tabs yet, as happens before the pager is
        // attached.
        if(strip == null || strip.getChildCount() == 0 || index > strip.getChildCount()) {
            return;
        }

        TextView tab = (TextView) strip.getChildAt(index);
        if (tab != null) {
            // The selected tab is drawn in white and every other tab in the dimmed
            // transparent_white.
            tab.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.white : R.color.transparent_white));
        }
    }

    /**
     * Reuses a strip already present in the app bar, re-adding its container if it was detached,
     * or otherwise inflates and styles a new one. In both paths the container ends up at index 1,
     * directly after the toolbar.
     */
    protected void setupTabStrip() {
        if(appBarLayout == null) {
            return;
        }

        View tabLayout;
        if (appBarLayout.findViewById(R.id.tab_layout) != null) {
            tabStrip = (PagerSlidingTabStrip) appBarLayout.findViewById(R.id.tab_layout);

            tabLayout = (View) tabStrip.getParent();
            // A strip found by id may sit deeper than a direct child; it is added again only when
            // its parent is not itself a child of the app bar.
            if(!isInAppBar(tabLayout)) {
                appBarLayout.addView(tabLayout, 1);
            }
        } else {
            tabLayout = layoutInflater.inflate(R.layout.include_pagerslidingtabstrip, appBarLayout, false);

            tabStrip = (PagerSlidingTabStrip) tabLayout.findViewById(R.id.tab_layout);
            tabStrip.setAllCaps(false);
            tabStrip.setUnderlineHeight(0);
            tabStrip.setIndicatorColorResource(R.color.white);//deixar branco
            tabStrip.setDividerColorResource(R.color.transparent);
            tabStrip.setUnderlineColorResource(R.color.transparent);
            tabStrip.setIndicatorHeight(UiUtils.dpToPx(getContext(), 2));
            tabStrip.setTabPaddingLeftRight(UiUtils.dpToPx(getContext(), 15));
            tabStrip.setTabBackground(R.drawable.selectable_item_background_general);
            tabStrip.setTextColor(ContextCompat.getColor(getContext(), R.color.transparent_white));//deixar transparente
            tabStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_micro));
            tabStrip.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL), Typeface.NORMAL);

            appBarLayout.addView(tabLayout, 1);
        }


        AppBarLayout.LayoutParams tabLayoutParams = (AppBarLayout.LayoutParams) tabLayout.getLayoutParams();
        // Flags of 0 keep the tab row from scrolling with the content. The first app bar child,
        // treated here as the toolbar, receives scroll flags 5.
        tabLayoutParams.setScrollFlags(0);
        View toolbar = appBarLayout.getChildAt(0);
        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        toolbarLayoutParams.setScrollFlags(5);
    }


    protected void selectDate(long date, boolean animate) {
        if(viewPager == null || tabStrip == null) {
            return;
        }
        // The current setting value is saved so onResult(false) can tell when it changes
        // later.
        lastSettingValue = DataManager.getInstance().getVersion();
        int position = indexOfDate(date);
        if (position < 0) {
            return;
        }
        // The position from indexOfDate is applied and the tab colors are updated directly,
        // because onPageSelected may not fire, for example when the page is already current.
        viewPager.setCurrentItem(position, animate);
        setTabSelected(selectedTabIndex, false);
        setTabSelected(position, true);
        selectedTabIndex = position;
    }

    /**
     * Sets the dates for the pager adapter. A null list is replaced by 120 months,
     * starting in January five years back.
     */
    protected void setDates(List<Object> dates) {
        // Requires both the pager and the app bar; a null list is filled with the same 120-month
        // range that setupPager builds.
        if(viewPager == null || appBarLayout == null) {
            return;
        }
        if(dates == null) {
            dates = new ArrayList<>();
            Calendar firstDay = DateMoneyUtils.getFirstDayOfMonth(selectedDate);
            firstDay.set(Calendar.YEAR, firstDay.get(Calendar.YEAR) - 5);
            firstDay.set(Calendar.MONTH, 0);
            //adds 120 months, starting in January five years back
            for (int i = 0; i < 120; i++) {
                dates.add(firstDay.getTime().getTime());
                firstDay.set(Calendar.MONTH, firstDay.get(Calendar.MONTH) + 1);
            }
        }

        adapter = new MonthPagerAdapter(getContext(), getChildFragmentManager(), this, dates);
        adapter.setShortFormat(usesDayLabels());
        adapter.setHighlightToday(isFilterEnabled());
        viewPager.setAdapter(adapter);
        //Se tem um mês de intervalo, coloca as datas no ActionBar
        if (adapter.getCount() > 0) {
            // The strip is rebuilt and re-bound to the new adapter, its click handler is
            // re-attached, and the stored date is reselected.
            setupTabStrip();
            tabStrip.setViewPager(viewPager);
            adapter.notifyDataSetChanged();
            tabStrip.notifyDataSetChanged();
            setupTabClicks();
            selectDate(createArgs().getLong(getDateKey()), false);
            if(adapter.getCount() == 1) {
                // With a single month there is nothing to switch between, so the strip is hidden
                // and the app bar behavior's offset is reset to 0, followed by a one-pixel nested
                // pre-scroll.
                tabStrip.setVisibility(View.GONE);

                if(appBarLayout.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {

                    AppBarLayout.Behavior appBarLayoutBehavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                    if (appBarLayoutBehavior != null) {
                        appBarLayoutBehavior.setTopAndBottomOffset(0);
                        appBarLayoutBehavior.onNestedPreScroll(coordinatorLayout, appBarLayout, null, 0, 1, new int[2]);
                    }
                }
            } else {
                tabStrip.setVisibility(View.VISIBLE);
            }
        } else {
            // An empty adapter removes every non-toolbar view from the app bar.
            removeTabStrip();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks the views up in the activity, so the activity must already have its layout set
        // when this fragment is created.
        appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appbar_layout);
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinator_layout);
        // selectedDate starts at DateMoneyUtils' today; it decides which tab gets the filter-menu
        // click handler and which month the menu titles describe.
        selectedDate = DateMoneyUtils.getToday().getTimeInMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(getLayoutResId(), container, false);
        layoutInflater = inflater;

        // The layout from getLayoutResId must contain a view with id viewpager, which setupPager
        // and selectDate depend on.
        viewPager = (ViewPager) layout.findViewById(R.id.viewpager);

        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        item.setChecked(true);
        // Any item other than the three filter items leaves type at -1, so the click is reported
        // as unhandled.
        int type = -1;
        switch (item.getItemId()) {
            case R.id.menu_data_ate_hoje:
                type = 0;
                break;
            case R.id.menu_data_apartir_amanha:
                type = 1;
                break;
            case R.id.menu_data_mes_inteiro:
                type = 2;
                break;
        }

        if(type == -1) {
            return false;
        }

        saveFilterType(type);

        // Forcing the refresh skips the version comparison, so tabs are rebuilt and the stored
        // date is reselected even when DataManager has not changed.
        onResult(true);

        int position = indexOfDate(createArgs().getLong(getDateKey()));
        if(position >= 0) {
            // The current month's fragment, if one is bound, receives the tab title and is told to
            // reload its period under the new filter.
            PeriodFragment fragment = ((MonthPagerAdapter) viewPager.getAdapter()).getBoundFragment(position);
            if (fragment != null) {
                //o fragment deve se atualizar
                fragment.setScreenTitle(String.valueOf(viewPager.getAdapter().getPageTitle(position)));
                fragment.refreshPeriod();
            }
        }

        return true;
    }

    @Override
    public boolean onResult(boolean forceRefresh) {
        // Returns true when a change is detected, whether or not a refresh actually happened;
        // onResume then skips its own selectDate.
        boolean changed = forceRefresh;
        if(!forceRefresh) {
            int setting = DataManager.getInstance().getVersion();
            changed = (setting != lastSettingValue);
        }
        if(!changed) {
            return false;
        }

        // A version change without a forced refresh does nothing else when the fragment shows no
        // past months.
        if(!forceRefresh && !includesPastMonths()) {
            return true;
        }

        if(adapter == null) {
            return true;
        }

        adapter.notifyDataSetChanged();

        if (tabStrip != null) {
            if (viewPager != null) {
                // The strip is re-bound to the pager before notifyDataSetChanged, and click
                // handlers are re-attached because the tab views may have been rebuilt.
                tabStrip.setViewPager(viewPager);
            }
            tabStrip.notifyDataSetChanged();

            setupTabClicks();

        }
        selectDate(createArgs().getLong(getDateKey()), false);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When onResult reports a change it has already reselected the date or chosen to skip it,
        // so only the unchanged case selects the stored date here.
        if(onResult(false)) {
            return;
        }

        selectDate(createArgs().getLong(getDateKey()), false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clearing first drops any strip or views left in the shared app bar by another screen, so
        // setupTabStrip always starts from the toolbar alone.
        removeTabStrip();
        setupTabStrip();
        setupPager();
    }

    protected void removeTabStrip() {
        if(appBarLayout == null) {
            return;
        }

        List<View> toRemove = new ArrayList<>();
        // Removals are collected first and applied afterwards, because removing inside the index
        // loop would shift the remaining children.
        for (int i = 0; i < appBarLayout.getChildCount(); i++) {
            View ablChild = appBarLayout.getChildAt(i);
            if (!(ablChild instanceof Toolbar)) {
                toRemove.add(ablChild);
            }
        }

        for (View view : toRemove) {
            appBarLayout.removeView(view);
        }

        // Nulling the field makes every strip-dependent method return early until setupTabStrip
        // runs again.
        tabStrip = null;
        if (appBarLayout.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            AppBarLayout.Behavior appBarLayoutBehavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
            if (appBarLayoutBehavior != null) {
                appBarLayoutBehavior.setTopAndBottomOffset(0);
                appBarLayoutBehavior.onNestedPreScroll(coordinatorLayout, appBarLayout, null, 0, 1, new int[2]);
            }
        }
    }

}
