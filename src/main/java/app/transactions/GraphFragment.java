/*
 * Draws the charts screen for a chosen period or invoice: a date-tab host creates
 * MainGraphFragment, which loads accounts, categories and transactions on a background task,
 * filters them to the selected accounts and dates, and hands them to one chart fragment. Three pie
 * charts sum transaction amounts into a category tree and let the user drill down through a stack
 * of selected category ids. Two line charts turn transactions into one DayEntry per day. Every
 * chart follows the same call order: setters for dates and flags, then buildData, then loadData,
 * which calls refreshView. The pie-or-line choice travels in the createArgs() bundle under
 * "currentGraphType", and the "saldoInicial" preference decides whether the starting balance is
 * added to the line.
 */
package app.transactions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionMenu;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.material.appbar.AppBarLayout;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.obnotec.R;
import com.obnotec.controller.activities.ActivityHelper;
import com.obnotec.controller.activities.ParentActivity;
import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.model.types.CategoryType;
import com.obnotec.utils.DateMoneyUtils;

import app.accounts.list.LegendAdapter;
import app.accounts.list.LineItemAdapter;
import app.billing.AccountManager2;
import app.billing.CategoryManager;
import app.cache.DataManager;
import app.dao.TransacaoDao;
import app.database.DatabaseHelper;
import app.model.Category;
import app.model.Transaction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Host screen with date tabs. graphType is flipped from the options menu and written into the
 * createArgs() bundle, which MainGraphFragment reads to choose between a pie chart and the balance
 * line chart.
 */
public class GraphFragment extends DateTabFragment {

	/**
	 * Filled in onCreate from the current configuration. setupTabStrip reads it to decide the landscape
	 * case.
	 */
	protected int screenOrientation;
	/**
	 * Written back into createArgs() on every toggle in onOptionsItemSelected and read again in onCreate, so the choice
	 * survives re-creation of the fragment.
	 */
	protected int graphType = 0; //0 - pizza; 1 - linha

	@Override
	protected int getTitleResId() {
		return R.string.screen_graficos;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_viewpager;
	}

	@Override
	protected boolean isFilterEnabled() {
		return true;
	}

	/**
	 * InvoiceGraphFragment and BudgetGraphFragment show one embedded chart host without date tabs.
	 */
	protected boolean hasTabs() {
		return true;
	}

	/**
	 * The account ids chosen in the filter, kept in the shared arguments under "contas".
	 */
	protected ArrayList<Integer> getAccountSelection() {
		return createArgs().getIntegerArrayList("contas");
	}

	/**
	 * InvoiceGraphFragment and BudgetGraphFragment return false, so the guide only appears on the
	 * main charts screen.
	 */
	protected boolean shouldShowShowcase() {
		return true;
	}

	/**
	 * Called from onCreate only when there is no saved state, so the guide is built on a fresh creation
	 * and not again after a rotation.
	 */
	private void showShowcase() {
		final ShowcaseView.Builder view = new ShowcaseView.Builder(getActivity());

		view.replaceEndButton(R.layout.showcase_custom_buttom);
		view.withMaterialShowcase();
		view.setStyle(R.style.CustomShowcaseTheme);
		view.setContentTitle(getResources().getText(R.string.showcase_title_graficos_1));
		view.setContentText(getResources().getText(R.string.showcase_body_graficos_1));
		view.singleShot(570L);

		view.build().setButtonText(getResources().getText(R.string.showcase_entendi));
	}

	/**
	 * The item offers the chart type the user would switch to: while the pie (0) is showing it
	 * carries the line title and icon, and while the line (1) is showing it carries the pie ones.
	 */
	private void updateGraphTypeItem(MenuItem item){
		if (graphType == 0){
			item.setTitle(R.string.txt_grafico_linha);
			item.setIcon(R.drawable.ic_menu_line_white);
		} else {
			item.setTitle(R.string.txt_grafico_pizza);
			item.setIcon(R.drawable.ic_menu_pie_white);
		}
	}

	/*******************************************
	 * Public methods
	 *******************************************/

	@Override
	protected void setupTabStrip() {
		super.setupTabStrip();

		// The app bar may not exist yet when the tab strip is first set up. Returning here leaves
		// the layout params untouched.
		if (appBarLayout == null) {
			return;
		}

		// Only in pie mode and landscape, and only when the view from getView() carries the
		// sw600dp_land string as its tag, is d(0) called on the params of the first app bar child.
		// Any other combination keeps the parent's setup.
		if (graphType == 0 && screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (getView() != null && getString(R.string.sw600dp_land).equals(getView().getTag())) { //landscape
				AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) appBarLayout.getChildAt(0).getLayoutParams();
				params.setScrollFlags(0);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read before anything else so that setupTabStrip, which can run later in the lifecycle,
		// sees the orientation. graphType defaults to 0 (pie) when the bundle has no saved value.
		screenOrientation = getResources().getConfiguration().orientation;
		graphType = createArgs().getInt("currentGraphType", 0);

		setHasOptionsMenu(true);

		// Skipped on re-creation from saved state and for subclasses that return false from
		// shouldShowShowcase.
		if (savedInstanceState == null && shouldShowShowcase()) {
			showShowcase();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_graficos, menu);

		if (getActivity() == null) {
			return;
		}

		// The activity adds its own items after menu_graficos has been inflated. The loop below
		// then adjusts only the two items this screen owns.
		getActivity().onCreateOptionsMenu(menu);

		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == R.id.menu_item_tipo) {
				updateGraphTypeItem(item);

			} else if (item.getItemId() == R.id.menu_item_saldoinicial) {
				// The checked state comes from the same private "MeconPreferences" key,
				// "saldoInicial", that LineGraphBase.loadData reads, with the same default of
				// true. The menu and the chart therefore agree before anything has been saved.
				item.setChecked(getActivity().getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE).getBoolean("saldoInicial", true));
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// The new state is saved first and then a forced refresh is requested.
						// This order matters because the line chart re-reads the preference when
						// it loads, and the reload must see the new value.
						item.setChecked(!item.isChecked());

						SharedPreferences.Editor editor = getActivity().getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE).edit();
						editor.putBoolean("saldoInicial", item.isChecked());
						editor.apply();

						onResult(true);

						return true;
					}
				});
			}
		}
	}

	@Override
	public PeriodFragment newFragment() {
		// The content fragment gets the createArgs() bundle through setArguments. This is how selectGraph
		// later reads "currentGraphType" and how category selection state reaches the chart.
		MainGraphFragment mainFragment = new MainGraphFragment();
		mainFragment.setArguments(createArgs());

		return mainFragment;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_hoje:
				// Moves the date selection to dataFim through selectDate. The second argument is
				// passed as true, as the code shows.
				selectDate(selectedDate, true);
				return true;

			case R.id.menu_item_tipo:
				// The order matters here. setupTabStrip must see the new type, the menu item is
				// relabelled, and the bundle is updated before the forced refresh.
				// MainGraphFragment.selectGraph compares the bundle value against its cached type
				// to decide whether to build a new chart fragment.
				graphType = graphType == 0 ? 1 : 0;

				setupTabStrip();
				updateGraphTypeItem(item);
				createArgs().putInt("currentGraphType", graphType);

				onResult(true);

				return true;

			default:
				// Items not handled here, such as the filter, go to the parent.
				return super.onOptionsItemSelected(item);
		}

	}

	//***********************************************************************************************

	public static abstract class GraphFragmentBase extends Fragment implements PopupMenu.OnMenuItemClickListener {

		/**
		 * Scale-2 zero used as the starting value for every sum. BigDecimal is immutable, so
		 * sharing one instance across fields and slices cannot leak changes between them.
		 */
		protected static final BigDecimal ZERO_AMOUNT = new BigDecimal("0.00");

		/**
		 * Period bounds in epoch millis. They are set by MainGraphFragment.updateGraph before
		 * buildData runs.
		 */
		protected long dataInicio;
		protected long dataFim;
		/**
		 * -1 means no invoice filter. Any other value makes the expense chart match transactions
		 * by invoice date instead of by date range.
		 */
		protected long dataFatura = -1;

		/**
		 * Found in the enclosing CardView, not inside this fragment's own view. It stays null when
		 * no card encloses the fragment, and every user checks for that.
		 */
		protected LinearLayout pathLayout;
		private View emptyView;

		/**
		 * Only forwarded as an extra to the transactions screen opened from a chart.
		 */
		private CharSequence subtitle;
		/**
		 * Holds the arguments of the row whose "more" button was tapped, until the popup reports
		 * which item was chosen.
		 */
		private Bundle moreMenuBundle;

		protected boolean hideMenuFilter;
		protected int floatingActionButtonRes;
		/**
		 * Returned by isShowingAllCategories. When false, the pie list gets no touch listener and
		 * the breadcrumb gets no click handlers, so drilling down is disabled.
		 */
		private boolean showIcons = true;
		private boolean showPathEnabled = true;

		/*******************************************
		 * Getters / Setters
		 *******************************************/

		public boolean isShowingAllCategories() {
			return showIcons;
		}

		public boolean showPath() {
			return showPathEnabled;
		}

		public void setHideMenuFilter(boolean hideMenuFilter) {
			this.hideMenuFilter = hideMenuFilter;
		}

		public void setShowIcons(boolean showIcons) {
			this.showIcons = showIcons;
		}

		public void setShowPath(boolean showPath) {
			this.showPathEnabled = showPath;
		}

		public void setSubtitle(CharSequence subtitle) {
			this.subtitle = subtitle;
		}

		public void setSubtitleDate(long dataFatura) {
			this.dataFatura = dataFatura;
		}

		public void setEndDate(long dataFim) {
			this.dataFim = dataFim;
		}

		public void setStartDate(long dataInicio) {
			this.dataInicio = dataInicio;
		}

		public void setFloatingActionButton(int res) {
			this.floatingActionButtonRes = res;
		}

	    /**
	     * The base version only shows or hides the empty view. Subclasses call it last, after
	     * rebuilding their data, so isEmpty already reflects the new content.
	     */
	    protected void refreshView(boolean scrollToPosition){
			if (emptyView != null) {
				emptyView.setVisibility(isEmpty() ? View.VISIBLE : View.GONE);
			}
		}

		/**
		 * Only aggregates the given lists into fields. MainGraphFragment.updateGraph always calls
		 * it before loadData, so views are drawn from already computed totals.
		 */
		protected abstract void buildData(Resources resources, List<AccountManager2.AccountBalance> contas, List<CategoryManager.CategoryNode> categorias, List<Transaction> transacoes);

		protected abstract void loadData(boolean reload);

		protected abstract boolean isEmpty();

		/**
		 * Walks up the parent chain of getView() until it meets a CardView. It returns null when getView()
		 * or its parent is null, or when the top of the hierarchy is reached without finding a
		 * card.
		 */
		private View findCardView() {
			View cardView = null;

			if (getView() == null || getView().getParent() == null) {
				return cardView;
			}

			cardView = (View) getView().getParent();
			while (cardView != null && !(cardView instanceof CardView)) {
				if (cardView.getParent() != null) {
					cardView = (View) cardView.getParent();
				} else {
					cardView = null;
				}
			}

			return cardView;
		}

		/**
		 * Looks up the breadcrumb and empty view in the surrounding card. The empty view is
		 * restyled for charts: title padding removed, subtitle hidden, and a bottom padding set on
		 * the image.
		 */
		protected void bindViews(){
			View cardView = findCardView();

			if (cardView != null) {
				pathLayout = (LinearLayout) cardView.findViewById(R.id.path);
				if (pathLayout != null) {
					pathLayout.setVisibility(showPath() ? View.VISIBLE : View.GONE);
				}

				emptyView = cardView.findViewById(R.id.empty_data);
				if (emptyView != null) {
					emptyView.findViewById(R.id.textViewTitle).setPadding(0, 0, 0, 0);
					emptyView.findViewById(R.id.textViewSubtitle).setVisibility(View.GONE);
					emptyView.findViewById(R.id.imageView).setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.emptyview_image_bottom));
				}
			}
		}

		/**
		 * Opens the new-transaction screen, defaulting to expense when the bundle has no type. The
		 * category id is passed through Math.abs because a chart's own-category slice uses the
		 * negated id. An account is preset only when the "contas" list from getArguments() holds exactly one
		 * id.
		 */
		private void openTransactionsForCategory(Bundle args) {
			int categoria = args.getInt("categoriaId", 0);
			char tipo = args.getChar("tipoTransacao", AccountTransactionType.DESPESA.getValue());

			Integer accountId = null;
			if (getArguments().getIntegerArrayList("contas") != null && getArguments().getIntegerArrayList("contas").size() == 1) {
				accountId = getArguments().getIntegerArrayList("contas").get(0);
			}

			ActivityHelper.openNewTransaction(getActivity(), tipo, accountId, Math.abs(categoria));
		}

		/**
		 * Builds the intent for the transactions list from a bundle filled by the pie or line
		 * chart. Dates, title and account list are always sent. Keys below are forwarded only when
		 * present, so absent values are not turned into defaults.
		 */
		protected void openTransactions(Bundle args) {
			Intent in = new Intent(getActivity(), ParentActivity.class);
			in.putExtra("isFooter", true);
			in.putExtra("subtitle", subtitle);
			in.putExtra("title", args.getInt("title"));
			in.putExtra("hideMenuFilter", hideMenuFilter);
			in.putExtra("dataFim", args.getLong("dataFim"));
			in.putExtra("dataInicio", args.getLong("dataInicio"));
			in.putExtra("dataFatura", args.getLong("dataFatura"));
			in.putExtra("screenName", R.string.screen_graficos_transacoes);
			in.putExtra("contas", getArguments().getIntegerArrayList("contas"));

			if (this.floatingActionButtonRes != 0) {
				in.putExtra("floatingActionButton", this.floatingActionButtonRes);
			}
			if (args.containsKey("isHeaderSaldo")){
				in.putExtra("isHeaderSaldo", args.getBoolean("isHeaderSaldo"));
			}
			if (args.containsKey("moveToDate")){
				in.putExtra("moveToDate", args.getLong("moveToDate"));
			}
			if (args.containsKey("categorias")){
				in.putExtra("categorias", args.getIntegerArrayList("categorias"));
			}
			if (args.containsKey("tipoTransacao")) {
				// The single type char becomes a one-element CharSequence list, because the extra
				// is sent as a CharSequence array list.
				CharSequence tipoTransacao = String.valueOf(args.getChar("tipoTransacao")).subSequence(0, 1);
				in.putCharSequenceArrayListExtra("tipoTransacao", new ArrayList<>(Collections.singletonList(tipoTransacao)));
			}

			in.putExtra("view", 'C');
			getActivity().startActivityForResult(in, 114);
		}

		/**
		 * The bundle is copied so that later changes to the caller's bundle do not affect the
		 * pending popup choice. The popup reports back through onMenuItemClick on this fragment.
		 */
		protected void showMoreMenu(View button, Bundle args) {
			moreMenuBundle = new Bundle(args);

			PopupMenu popupMenu = new PopupMenu(getActivity(), button, Gravity.RIGHT);
			popupMenu.setOnMenuItemClickListener(this);
			popupMenu.getMenuInflater().inflate(R.menu.menu_graph_more, popupMenu.getMenu());
			popupMenu.show();
		}

		/**
		 * Returns false when no popup has been opened yet. "menu_graph_transacoes" lists the
		 * category's transactions, and "menu_graph_transacao" starts a new transaction in that
		 * category.
		 */
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (moreMenuBundle == null) {
				return false;
			}

			switch (item.getItemId()) {
				case R.id.menu_graph_transacoes:
					openTransactions(moreMenuBundle);
					return true;

				case R.id.menu_graph_transacao:
					openTransactionsForCategory(moreMenuBundle);
					return true;
			}

			return false;
		}

		/*******************************************
		 * Lifecycle methods
		 *******************************************/

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			// Subclasses override bindViews, so the super call here reaches the most derived
			// binding once the view exists.
			super.onViewCreated(view, savedInstanceState);

			bindViews();
		}
	}

	//***********************************************************************************************
	// Fragment base para gráficos de categorias
	//***********************************************************************************************

	public static abstract class CategoryGraphBase extends GraphFragmentBase{

		/**
		 * Despite its name, this list holds category nodes. It is refilled from scratch on every
		 * buildData, and null input leaves it empty.
		 */
		private List<CategoryManager.CategoryNode> contas = new ArrayList<>();
		/**
		 * Maps a category id to a list. For a real category, element 0 is that category's own
		 * totals and the rest are its direct children. Key 0 is the root, and its list holds only
		 * the top-level categories.
		 */
		protected Map<Integer, List<CategoryTotals>> categoriesById = new TreeMap<>();

		/**
		 * A stack of drilled-down ids. Index 0 is the level being shown and the last element is
		 * the root 0. For example, [c, p, 0] means the user went from the root into p and then
		 * into c.
		 */
		private ArrayList<Integer> selectedCategoryIds = null;

		/*******************************************
		 * Getters / Setters
		 *******************************************/

		// Categorias atualmente selecionadas
		public ArrayList<Integer> getSelectedCategoryIds() {
			// The first call reads the stack from the selection key in the bundle from getArguments(), or
			// creates an empty list and stores it under that key. Later calls return the cached
			// field.
			final Bundle args = getArguments();
			if (selectedCategoryIds != null) { //memory cache
				return selectedCategoryIds;
			}

			if (args.containsKey("com.obnotec.graph.selected")) {
				selectedCategoryIds = args.getIntegerArrayList("com.obnotec.graph.selected");
			} else {
				selectedCategoryIds = new ArrayList<>();
				args.putIntegerArrayList("com.obnotec.graph.selected", selectedCategoryIds);
			}

			return selectedCategoryIds;
		}

		public List<CategoryManager.CategoryNode> getContas() {
			return contas;
		}

		protected abstract char getCategoryType();

		protected abstract String[] getColors();

		/*******************************************
		 * Public methods
		 *******************************************/

		@Override
		protected void buildData(Resources resources, List<AccountManager2.AccountBalance> contas, List<CategoryManager.CategoryNode> categorias, List<Transaction> transacoes){
			this.contas.clear();

			if (categorias != null) {
				this.contas.addAll(categorias);
			}
		}

		/**
		 * Totals attached to one category. Expense and income charts add each amount to total only
		 * for the category the transaction is booked to, and add it to balance for that category
		 * and every ancestor, so balance is the subtree sum.
		 */
		protected static class CategoryTotals extends CategoryManager.CategoryNode {

			private BigDecimal totalValue = ZERO_AMOUNT;
			private BigDecimal balanceValue = ZERO_AMOUNT;

			/**
			 * Copies the node's fields so the tree holds its own objects with fresh zero totals.
			 */
			CategoryTotals(CategoryManager.CategoryNode category) {
				this.setCategoryId(category.getCategoryId());
				this.setColor(category.getColor());
				this.setName(category.getName());
				this.setType(category.getType());
				this.setParentId(category.getParentId());
				this.setOrder(category.getOrder());
			}

			public void addToBalance(BigDecimal value) {
				this.balanceValue = this.balanceValue.add(value);
			}

			public void addToTotal(BigDecimal value) {
				this.totalValue = this.totalValue.add(value);
			}

			public void setBalance(BigDecimal value) {
				this.balanceValue = value;
			}

			public void setTotal(BigDecimal value) {
				this.totalValue = value;
			}

			public BigDecimal getBalance() {
				return this.balanceValue;
			}

			public BigDecimal getTotal() {
				return this.totalValue;
			}

		}

	}

	//***********************************************************************************************

	public static abstract class PieGraphBase extends CategoryGraphBase {

		/**
		 * -1 disables grouping. A positive value caps the pie at that many slices, the smallest
		 * being merged into one "other categories" slice.
		 */
		private int maxSlices = -1;
		/**
		 * -1 keeps names whole. A positive value truncates longer names and appends "...".
		 */
		private int maxNameLength = -1;

		protected PieChart pieChart;
		/**
		 * Optional. When the layout has it, the total is written there. Otherwise the total is
		 * written in the pie's center.
		 */
		protected View descriptionView;

		private RecyclerView recyclerView;
		private LegendAdapter adapter;

		/**
		 * When true, the chart's own legend is used and the category list and description are
		 * hidden, so no drill-down is possible.
		 */
		private boolean showLegend = false;

		/*******************************************
		 * Getters / Setters
		 *******************************************/

		public void setMaxSlices(int maxSlices) {
			this.maxSlices = maxSlices;
		}

		public void setMaxNameLength(int maxNameLength) {
			this.maxNameLength = maxNameLength;
		}

		public void setShowLegend(boolean showLegend) {
			this.showLegend = showLegend;
		}

		protected abstract boolean isIncomeType();

		protected abstract int getExpenseTotalLabel();

		protected abstract int getExpenseTotalInnerLabel();

		/**
		 * Rebuilds categoriesById from getContas() and skips transfer categories. A category whose
		 * parent has not been placed yet is moved to the back of the queue and retried. The loop
		 * stops after at most 2n-1 removals for n categories, so a category whose parent never
		 * appears cannot loop forever.
		 */
		private void buildCategoryTree() {
			categoriesById.clear();
			categoriesById.put(0, new ArrayList<CategoryTotals>());

			if (getContas() == null || getContas().isEmpty()) {
				return;
			}

			//criar cópia
			List<CategoryManager.CategoryNode> categorias = new ArrayList<>(getContas());

			//construir tree
			int interator = categorias.size() * 2;

			// Example with n = 1: interator starts at 2, the first check makes it 1 and runs once,
			// the second makes it 0 and stops.
			while (!categorias.isEmpty() && --interator > 0) {
				CategoryManager.CategoryNode _categorias = categorias.remove(0); //first

				CategoryTotals cat = new CategoryTotals(_categorias);
				if (cat.getType() != null && CategoryType.TRANSFERENCIA.matches(cat.getType())) {
					continue; //ignora transferencia
				}
				// The id key is created only once, so a category retried after waiting for its
				// parent keeps its first entry.
				if (categoriesById.get(cat.getCategoryId()) == null) {
					List<CategoryTotals> child = new ArrayList<>();
					child.add(cat);

					categoriesById.put(cat.getCategoryId(), child);
				}
				cat = categoriesById.get(cat.getCategoryId()).get(0);

				// A category with no parent id is attached to the root list under key 0.
				List<CategoryTotals> parentList = categoriesById.get(cat.getParentId() != null ? cat.getParentId() : 0);
				if (parentList == null) {
					categorias.add(_categorias);
				} else {
					parentList.add(cat);
				}
			}

			// After a reload, the stack is reset to the root when it is empty or when the category
			// it was showing no longer exists in the tree.
			if (getSelectedCategoryIds().isEmpty() || categoriesById.get(getSelectedCategoryIds().get(0)) == null) {
				getSelectedCategoryIds().clear();
				getSelectedCategoryIds().add(0);
			}

			//Clean categoryTotals
			for (List<CategoryTotals> list : categoriesById.values()) {
				list.get(0).setTotal(GraphFragmentBase.ZERO_AMOUNT);
				list.get(0).setBalance(GraphFragmentBase.ZERO_AMOUNT);
			}
		}

		/**
		 * Uses the legend row's "id" and "filhos" values. A negative id (the current category's
		 * own slice, or the income/expense slices) or a row without children opens the
		 * transactions. Any other row is pushed onto the selection stack and the pie is redrawn
		 * one level deeper.
		 */
		private void onCategoryClick(int index) {
			Map<String, Object> item = ((LegendAdapter) recyclerView.getAdapter()).getItem(index);
			if (item == null) {
				return;
			}

			Integer categoryId = (Integer) item.get("id");
			Character categoryType = (Character) item.get("tipo");
			Boolean hasChildren = (Boolean) item.get("filhos");

			// Every non-current slice is marked as having children, so tapping a leaf drills into
			// it. That level then shows only its bracketed own slice.
			if (categoryId < 0 || !hasChildren) {
				openCategoryTransactions(categoryId, categoryType);

			} else {
				getSelectedCategoryIds().add(0, categoryId);
				refreshView(false);
			}
		}

		// Etiqueta/Valor de cada slice
		private Map<String, Object> buildPieItem(PieSlice pieSlice, String value, String extra) {
			Map<String, Object> item = new HashMap<>();
			item.put("id", pieSlice.getId());
			item.put("cor", pieSlice.getColor());
			item.put("tipo", pieSlice.getType());
			item.put("text", pieSlice.getLabel());
			item.put("filhos", pieSlice.hasChildren());
			item.put("icone", pieSlice.getIcon());
			item.put("value", value);
			item.put("percent", extra);
			item.put("divider", true);

			return item;
		}

		// Ids da categoria e de todas as subcategorias
		private void collectChildIds(List<Integer> childrenIds, int categoryId) {
			List<CategoryTotals> list = categoriesById.get(categoryId);
			if (list == null || list.isEmpty()) {
				return;
			}

			childrenIds.add(list.get(0).getCategoryId());
			for (int i = 1; i < list.size(); i++) {
				collectChildIds(childrenIds, list.get(i).getCategoryId());
			}
		}

		/**
		 * A non-zero type means a category pie. A positive id includes its whole subtree, and a
		 * negative own-slice id includes only that category. Type '\0' comes from the
		 * income/expense pie. There, -2 becomes expense, any other id becomes income, and no
		 * category list is sent, so all transactions of that kind are listed.
		 */
		private void openCategoryTransactions(int categoryId, char type) {
			final Bundle args = new Bundle();

			if (type != '\0') {
				final ArrayList<Integer> categorias = new ArrayList<>();
				if (categoryId > 0) {
					collectChildIds(categorias, categoryId);
				} else {
					categorias.add(Math.abs(categoryId));
				}

				args.putInt("categoriaId", categoryId);
				args.putIntegerArrayList("categorias", categorias);

			} else {

				if (categoryId == -2) {
					type = AccountTransactionType.DESPESA.getValue();

				} else {
					type = AccountTransactionType.RECEITA.getValue();
				}
			}

			args.putLong("dataFim", dataFim);
			args.putLong("dataInicio", dataInicio);
			args.putLong("dataFatura", dataFatura);
			args.putChar("tipoTransacao", type);
			args.putInt("title", R.string.txt_transacoes_categoria);

			openTransactions(args);
		}

		@Override
		protected void refreshView(boolean scrollToPosition) {
			// Nothing can be drawn until bindViews has found both the chart and the list.
			if (pieChart == null || recyclerView == null) {
				return;
			}
			// Guards against a stack longer than the tree, which can happen when the bundle keeps
			// a selection after the categories change.
			if (getSelectedCategoryIds().isEmpty() || categoriesById.size() < getSelectedCategoryIds().size()) {
				return;
			}
			buildPathView();

			// The level being shown. At the root this is the list of top-level categories. Deeper
			// down it is the selected category followed by its children.
			final List<CategoryTotals> listAtCurrentIndex = categoriesById.get(getSelectedCategoryIds().get(0));
			if (listAtCurrentIndex == null) {
				return;
			}

			BigDecimal totalSum = GraphFragmentBase.ZERO_AMOUNT;
			int idx = 0;

			String[] colors = getColors();
			List<PieSlice> categorias = new ArrayList<>();
			//Construir dataSet

			for (CategoryTotals cat : listAtCurrentIndex) {

				// Categories with no amount in their own total or in their subtree get no slice.
				if (cat.getTotal().signum() == 0 && cat.getBalance().signum() == 0) {
					continue;
				}

				PieSlice slice = new PieSlice();
				slice.setType(getCategoryType());
				slice.setCategory(cat.getType());

				// Top-level categories that have a stored color keep it, and their getOrder()
				// value is used as the icon. All others take the next palette color.
				if (cat.getParentId() == null && cat.getColor() != null) {
					slice.setIcon(cat.getOrder());
					slice.setColor(Color.parseColor(cat.getColor()));
				} else {
					slice.setColor(Color.parseColor(colors[idx]));
				}

				// The palette index advances for every slice, even one that uses its own color.
				// After the last color it jumps to the middle of the palette. With 8 colors the
				// sequence is 0 to 7, then 4, 5, 6, 7, 4 and so on.
				if (idx < colors.length - 1) {
					idx++;
				} else {
					idx = colors.length / 2;
				}

				String label = cat.getName();
				// Example: with maxNameLength 10, a 21-character name keeps its first 10
				// characters followed by "...".
				if (maxNameLength > 0 && label.length() > maxNameLength) {
					label = label.substring(0, maxNameLength) + "...";
				}

				// Element 0 of a deeper level is the selected category itself. It is shown in
				// brackets with a negated id and only its own total, and is dropped when that
				// total is zero even if its children have amounts. Children show their subtree
				// balance and keep positive ids.
				if (cat.getCategoryId().compareTo(getSelectedCategoryIds().get(0)) == 0) {

					if (cat.getTotal().signum() == 0) {
						continue;
					}

					slice.setHasChildren(false);
					slice.setLabel("[" + label + "]");
					slice.setId(cat.getCategoryId() * -1);
					slice.setValue(cat.getTotal());

				} else {

					slice.setHasChildren(true);
					slice.setLabel(label);
					slice.setId(cat.getCategoryId());
					slice.setValue(cat.getBalance());
				}

				totalSum = totalSum.add(slice.getValue());
				categorias.add(slice);
			}

			// Agrupa as menores fatias em "outras categorias"
			if (maxSlices > 0 && categorias.size() > maxSlices) {

				//sort by value
				Collections.sort(categorias, new Comparator<PieSlice>() {
					@Override
					public int compare(PieSlice a, PieSlice b) {
						return b.getValue().compareTo(a.getValue());
					}
				});

				PieSlice pieSlice = new PieSlice();
				pieSlice.setColor(ContextCompat.getColor(getContext(), R.color.corCatOutras));
				pieSlice.setLabel(getString(R.string.txt_outras_categorias));
				pieSlice.setValue(GraphFragmentBase.ZERO_AMOUNT);
				pieSlice.setHasChildren(true);
				pieSlice.setId(0);

				for (int i = categorias.size() - 1; i >= maxSlices - 1; i--) {
					pieSlice.setValue(pieSlice.getValue().add(categorias.get(i).getValue()));
				}

				categorias = categorias.subList(0, maxSlices - 1);

				//sort by name
				Collections.sort(categorias, new Comparator<PieSlice>() {
					@Override
					public int compare(PieSlice a, PieSlice b) {
						if (a.getCategory() != null && b.getCategory() == null) {
							return -1;
						}
						if (b.getCategory() != null && a.getCategory() == null) {
							return 1;
						}

						return a.getLabel().toUpperCase().compareTo(b.getLabel().toUpperCase());
					}
				});

				categorias.add(pieSlice);
			}

			// Each entry stores its PieSlice as data, which the totals loop below reads back. The
			// x index is the slice's position.
			ArrayList<Entry> entries = new ArrayList<>();
			ArrayList<String> labels = new ArrayList<>();
			ArrayList<Integer> entryColor = new ArrayList<>();

			for (int i = 0; i < categorias.size(); i++) {

				PieSlice item = categorias.get(i);

				labels.add(item.getLabel());
				entryColor.add(item.getColor());

				entries.add(new Entry(item.getValue().floatValue(), i, item));
			}

			PieDataSet dataSet = new PieDataSet(entries, "");
			// Values are drawn on the slices only in legend mode, where no list shows them.
			dataSet.setDrawValues(showLegend);
			dataSet.setSelectionShift(5);
			dataSet.setSliceSpace(0f);

			dataSet.setColors(entryColor); // set the color

			PieData data = new PieData(labels, dataSet);
			data.setDrawValues(false);

			// The animation is set before the data and the highlight is cleared, so a redraw after
			// drilling down does not keep a selection from the previous level.
			pieChart.animateX(1500, Easing.EasingOption.EaseInOutQuart);
			pieChart.setData(data);
			pieChart.highlightValues(null);
			pieChart.invalidate();

			adapter.clear();

			if (scrollToPosition && !showLegend) {
				adapter.notifyDataSetChanged();
			}

			// With no slices, the chart, the list and the description are all hidden, and the
			// empty view is handled by super.refreshView at the end.
			if (entries.isEmpty()) {
				pieChart.setVisibility(View.GONE);
				recyclerView.setVisibility(View.GONE);

				if (descriptionView != null) {
					descriptionView.setVisibility(View.GONE);
				}

			} else {
				pieChart.setVisibility(View.VISIBLE);

				recyclerView.setVisibility(showLegend ? View.GONE : View.VISIBLE);

				if (descriptionView != null) {
					descriptionView.setVisibility(showLegend ? View.GONE : View.VISIBLE);
				}

				// totais

				BigDecimal total = new BigDecimal("0.00");
				List<Map<String, Object>> items = new ArrayList<>();

				for (Entry entry : entries) {
					PieSlice item = (PieSlice) entry.getData();

					// Valor
					items.add(buildPieItem(item, DateMoneyUtils.formatCurrency(item.getValue(), true),
							isIncomeType() ? ("(" + item.getValue().movePointRight(2).divide(totalSum, 1, RoundingMode.HALF_EVEN) + "%)") : null));

					// In the income/expense pie, a negative-id slice is subtracted when its
					// category type is set and is neither SEM_CATEGORIA nor RECEITA. Every other
					// slice is added to the total.
					if (item.getType() == '\0' && item.getId() < 0 && item.getCategory() != null && !CategoryType.SEM_CATEGORIA.matches(item.getCategory()) && !AccountTransactionType.RECEITA.matches(item.getCategory())) {
						total = total.add(item.getValue().negate());
					} else {
						total = total.add(item.getValue());
					}
				}

				// The last row is drawn without a divider.
				if (!items.isEmpty()) {
					items.get(items.size() - 1).put("divider", false);
				}

				adapter.addItems(items);

				// Label

				showCenterTotal(total);
			}

			if (!showLegend) {
				adapter.notifyDataSetChanged();
			}

			// Runs after the adapter is filled, so isEmpty sees the new row count.
			super.refreshView(scrollToPosition);
		}

		@Override
		protected void loadData(boolean forceReload) {
			// The totals were already computed by buildData, so loading only redraws from them.
			refreshView(forceReload);
		}

		@Override
		protected boolean isEmpty() {
			// Also empty before bindViews has created the adapter.
			return adapter == null || adapter.getItemCount() == 0;
		}

		@Override
		protected void buildData(Resources resources, List<AccountManager2.AccountBalance> contas, List<CategoryManager.CategoryNode> categorias, List<Transaction> transacoes) {
			super.buildData(resources, contas, categorias, transacoes);

			// The tree must be built before subclasses add amounts, which is why they call
			// super.buildData first.
			buildCategoryTree();
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			// Any returned extras reset the stack to the root. For category pies, the walk then
			// goes from the returned categoriaId up through its parents, inserting each one at
			// index 1, and reverses the list.
			if (data != null && data.getExtras() != null && !data.getExtras().isEmpty()) {
				getSelectedCategoryIds().clear();
				getSelectedCategoryIds().add(0);

				if (getCategoryType() > 0) {
					Integer categoriaId = data.getIntExtra("categoriaId", 0);
					// Example: c's parent is p, and p has no parent. The stack goes [0] → [0, c] →
					// [0, p, c], then reverses to [c, p, 0], so the pie reopens on c.
					while (categoriaId != null && categoriesById.get(categoriaId) != null && !categoriesById.get(categoriaId).isEmpty()) {
						getSelectedCategoryIds().add(1, categoriaId);

						categoriaId = categoriesById.get(categoriaId).get(0).getParentId();
					}

					Collections.reverse(getSelectedCategoryIds());
				}
			}
		}

		/**
		 * Builds a breadcrumb in pathLayout. With only the root on the stack it shows the "all
		 * categories" text. Otherwise it shows an underlined "all" followed by the ancestors, from
		 * the outermost down to the current category.
		 */
		protected void buildPathView() {
			if (pathLayout == null) {
				return;
			}
			pathLayout.removeAllViews();

			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			final TextView txtPath = new TextView(getActivity());
			txtPath.setSingleLine(true);
			txtPath.setLayoutParams(params);
			txtPath.setGravity(Gravity.CENTER);
			txtPath.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));

			if (getSelectedCategoryIds().size() == 1) {
				txtPath.setText(getString(R.string.txt_todas_categorias));
				pathLayout.addView(txtPath);

			} else {
				final String todas = getString(R.string.txt_todas);
				final SpannableString ss1 = new SpannableString(todas);
				ss1.setSpan(new UnderlineSpan(), 0, todas.length(), 0); // set underline
				txtPath.setText(ss1);
				pathLayout.addView(txtPath);

				// Tapping "all" clears the stack back to [0] and redraws. The handler is only
				// attached while drilling is allowed.
				if (isShowingAllCategories()) {
					txtPath.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getSelectedCategoryIds().clear();
							getSelectedCategoryIds().add(0);

							refreshView(false);
						}
					});
				}

				List<CategoryTotals> parentList;
				CategoryTotals parentCategory;
				// Starts at size-2 to skip the root 0 at the end of the stack. For [c, p, 0] it
				// adds " > p" and then " > c".
				for (int i = getSelectedCategoryIds().size() - 2; i >= 0; i--) {

					final TextView txtSeparator = new TextView(getActivity());
					txtSeparator.setText(" > ");
					txtSeparator.setSingleLine(true);
					txtSeparator.setLayoutParams(params);
					txtSeparator.setPadding(10, 0, 10, 0);
					txtSeparator.setGravity(Gravity.CENTER);
					txtSeparator.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));

					pathLayout.addView(txtSeparator);

					parentList = categoriesById.get(getSelectedCategoryIds().get(i));
					parentCategory = parentList.get(0);
					String name = parentCategory.getName();

					final TextView txtCategory = new TextView(getActivity());
					SpannableString ss2 = new SpannableString(name);
					// Only ancestors (i > 0) are underlined and clickable. The current category at
					// index 0 is plain text.
					if (i > 0) {
						ss2.setSpan(new UnderlineSpan(), 0, name.length(), 0); //underline

						if (isShowingAllCategories()) {
							txtCategory.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Pops the stack until the tapped id is at the front. With [c,
									// p, 0], tapping p leaves [p, 0].
									int categoryId = (Integer) v.getTag();
									while (!getSelectedCategoryIds().isEmpty() && getSelectedCategoryIds().get(0).compareTo(categoryId) != 0) {
										getSelectedCategoryIds().remove(0);
									}

									refreshView(false);
								}
							});
						}
					}

					txtCategory.setText(ss2);
					txtCategory.setSingleLine(true);
					txtCategory.setLayoutParams(params);
					// The tag stores the category id, which the click handler reads back.
					txtCategory.setTag(parentCategory.getCategoryId());
					txtCategory.setGravity(Gravity.CENTER);
					txtCategory.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));

					pathLayout.addView(txtCategory);
				}
			}
		}

		/**
		 * Writes label plus formatted amount, with the label at 0.8 size and the amount bold. The
		 * amount uses the negative color for the expense chart or any total of zero or less, and
		 * the positive color otherwise. It does nothing in legend mode.
		 */
		protected void showCenterTotal(BigDecimal total) {
			if (showLegend) {
				return;
			}

			// The label resource depends on where the text goes. The description view uses
			// getExpenseTotalLabel, and the chart center uses the inner variant.
			int type = descriptionView != null ? getExpenseTotalLabel() : getExpenseTotalInnerLabel();
			String a = getString(type);
			String b = DateMoneyUtils.formatCurrency(total, true);
			int color = AccountTransactionType.DESPESA.matches(getCategoryType()) || total.signum() <= 0 ? R.color.valor_negativo : R.color.valor_positivo;

			// Span bounds come from string lengths. For a 7-character label and a 9-character
			// amount, the label covers 0–7 and the amount covers 7–16.
			int aLength = a.length();
			int bLength = (a + b).length();

			SpannableStringBuilder ssb = new SpannableStringBuilder(a + b);
			ssb.setSpan(new RelativeSizeSpan(.8f), 0, aLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
			ssb.setSpan(new StyleSpan(Typeface.BOLD), aLength, bLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), color)), aLength, bLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (descriptionView != null) {
				if (descriptionView instanceof TextView) {
					((TextView) descriptionView).setText(ssb);
				}
			} else {
				pieChart.setCenterText(ssb);
			}
		}

		/*******************************************
		 * Public methods
		 *******************************************/

		@Override
		protected void bindViews() {
			// The adapter is created here, so refreshView and isEmpty depend on this method
			// having run. It returns early when getView() is null, leaving the chart fields null.
			super.bindViews();

			if (getView() == null) {
				return;
			}
			recyclerView = (RecyclerView) getView().findViewById(R.id.recyclerview);

			descriptionView = getView().findViewById(R.id.piegraph_description);

			pieChart = (PieChart) getView().findViewById(R.id.piegraph);
			pieChart.animateX(1500, Easing.EasingOption.EaseInOutQuart);
			pieChart.setHoleColor(Color.TRANSPARENT);
			pieChart.setUsePercentValues(false);
			pieChart.setRotationEnabled(false);
			pieChart.setDrawSliceText(false);
			// The chart itself ignores touches. All interaction goes through the legend list and
			// its touch listener.
			pieChart.setTouchEnabled(false);
			pieChart.setDescription("");
			pieChart.setNoDataText("");

			recyclerView.setNestedScrollingEnabled(false);
			recyclerView.setVerticalScrollBarEnabled(false);
			recyclerView.setHorizontalScrollBarEnabled(false);
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
			recyclerView.setAdapter(adapter = new LegendAdapter(getActivity()));

			// Legend mode uses the chart's circle legend to the right of the center, and hides the
			// list and the description.
			if (showLegend) {
				recyclerView.setVisibility(View.GONE);

				if (descriptionView != null) {
					descriptionView.setVisibility(View.GONE);
				}

				pieChart.getLegend().setEnabled(true);
				pieChart.getLegend().setFormSize(12f);
				pieChart.getLegend().setTextSize(12f);
				pieChart.getLegend().setMaxSizePercent(0.6f);
				pieChart.getLegend().setForm(Legend.LegendForm.CIRCLE);
				pieChart.getLegend().setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);

			} else {

				recyclerView.setVisibility(View.VISIBLE);

				pieChart.getLegend().setEnabled(false);
				pieChart.setCenterTextColor(ContextCompat.getColor(getContext(), R.color.black));
				pieChart.setCenterTextSizePixels(getResources().getDimensionPixelSize(R.dimen.font_size_medium));

				if (descriptionView != null) {
					descriptionView.setVisibility(View.VISIBLE);
				}

				// Drill-down taps are wired only when showIcons is true, through addOnItemTouchListener with a
				// PieTouchListener.
				if (isShowingAllCategories()) {
					recyclerView.addOnItemTouchListener(new PieTouchListener());
				}
			}
		}

		/*******************************************
		 * Lifecycle methods
		 *******************************************/

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_graph_pie, container, false);
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// After a state restore no data is loaded here. When the view is first created, data
			// is loaded only if setStartDate has already given dataInicio a nonzero value.
			if (savedInstanceState != null) {
				return;
			}

			// This covers the case where updateGraph ran before the views existed and its
			// refreshView returned at the null check. The load then happens here.
			if (dataInicio != 0) {
				loadData(true);
			}
		}

		/*******************************************
		 * Helper class
		 *******************************************/

		private static class PieSlice {

			/**
			 * A positive category id for drillable slices, a negated id for the current category's
			 * own slice, 0 for the merged slice, and -1 or -2 for the income/expense slices.
			 */
			private int id = 0;
			/**
			 * The chart's transaction type from getCategoryType. It stays '\0' for the
			 * income/expense pie and for the merged slice, which never sets it.
			 */
			private char type = '\0';
			/**
			 * Stays -1 unless the slice is a top-level category with its own color.
			 */
			private int icon = -1;
			private int color = Color.BLACK;
			private boolean hasChildren = false;

			/**
			 * The category's own type, used by the totals sign rule and the name sort.
			 */
			private Character category;
			private String label;
			/**
			 * Null until set. Every slice built in refreshView sets it before it is summed.
			 */
			private BigDecimal value;

			public PieSlice() {
			}

			public int getColor() {
				return color;
			}

			public int getId() {
				return id;
			}

			public int getIcon() {
				return icon;
			}

			public char getType() {
				return type;
			}

			public Character getCategory() {
				return category;
			}

			public String getLabel() {
				return label;
			}

			public BigDecimal getValue() {
				return value;
			}

			public boolean hasChildren() {
				return hasChildren;
			}

			public void setHasChildren(boolean hasChildren) {
				this.hasChildren = hasChildren;
			}

			public void setColor(int color) {
				this.color = color;
			}

			public void setId(int id) {
				this.id = id;
			}

			public void setIcon(int icon) {
				this.icon = icon;
			}

			public void setType(char type) {
				this.type = type;
			}

			public void setCategory(Character category) {
				this.category = category;
			}

			public void setLabel(String label) {
				this.label = label;
			}

			public void setValue(BigDecimal value) {
				this.value = value;
			}

		}

		/**
		 * Handles taps on the legend rows. A tap on or to the right of the row's "more" view opens
		 * the popup. A tap elsewhere drills down or opens transactions.
		 */
		private class PieTouchListener implements RecyclerView.OnItemTouchListener {

			/**
			 * The detector's listener returns true only on onSingleTapUp, so b() reacts to the
			 * finishing up-event of a tap and lets scrolls through.
			 */
			private final GestureDetector gestureDetector = new GestureDetector(PieGraphBase.this.getActivity(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent event) {
					return true;
				}
			});

			public PieTouchListener() {
			}

			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

			}

			@Override
			public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

				// The row under the touch point is found with findChildViewUnder, and its position with
				// getChildAdapterPosition.
				View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

				if (child != null && this.gestureDetector.onTouchEvent(motionEvent)) {

					final int adapNumber = recyclerView.getChildAdapterPosition(child);

					View moreView = child.findViewById(R.id.more);
					if (moreView != null && motionEvent.getX() > moreView.getX()) {

						final Map<String, Object> item = ((LegendAdapter) PieGraphBase.this.recyclerView.getAdapter()).getItem(adapNumber);
						// A missing row still returns true, so the tap is consumed without doing
						// anything.
						if (item == null || !(item instanceof HashMap)) {
							return true;
						}

						HashMap<String, Object> map = (HashMap<String, Object>) item;

						Bundle bundle = new Bundle();
						bundle.putLong("dataFim", PieGraphBase.this.dataFim);
						bundle.putLong("dataInicio", PieGraphBase.this.dataInicio);
						bundle.putLong("dataFatura", PieGraphBase.this.dataFatura);
						bundle.putInt("title", R.string.txt_transacoes_categoria);

						int categoriaId = (int) map.get("id");
						char tipoTransacao = (char) map.get("tipo");

						// Builds the same bundle as openCategoryTransactions: a subtree or
						// own-category list for category pies, or a type derived from -2 or -1 for
						// the income/expense pie.
						if (tipoTransacao != '\0') {
							final ArrayList<Integer> categorias = new ArrayList<>();
							if (categoriaId > 0) {
								collectChildIds(categorias, categoriaId);
							} else {
								categorias.add(Math.abs(categoriaId));
							}

							bundle.putInt("categoriaId", categoriaId);
							bundle.putIntegerArrayList("categorias", categorias);

						} else {

							if (categoriaId == -2) {
								tipoTransacao = AccountTransactionType.DESPESA.getValue();

							} else {
								tipoTransacao = AccountTransactionType.RECEITA.getValue();
							}
						}

						bundle.putChar("tipoTransacao", tipoTransacao);
						showMoreMenu(moreView, bundle);

					} else {

						onCategoryClick(adapNumber);
					}

					return true;
				}

				// Touches not on a row, or not yet a completed tap, are left to the RecyclerView.
				return false;
			}

			@Override
			public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
			}

		}
	}

	//#################################################################################

	public static class ExpenseCategoryGraph extends PieGraphBase {

		@Override
		protected String[] getColors() {
			return getResources().getStringArray(R.array.coresCategorias);
		}

		// Soma as despesas do período (ou da fatura) por categoria
		@Override
		protected void buildData(Resources resources, List<AccountManager2.AccountBalance> contas, List<CategoryManager.CategoryNode> categorias, List<Transaction> transacoes) {
			super.buildData(resources, contas, categorias, transacoes);

			for (Transaction t : transacoes) {
				if (!AccountTransactionType.DESPESA.matches(t.getType())) {
					continue;
				}
				// The ternary groups as (invoice mode and has invoice date) ? invoice mismatch :
				// outside the date range. A transaction without an invoice date is therefore still
				// tested by date, even in invoice mode.
				if (dataFatura != -1 && t.getInvoiceDate() != null ? t.getInvoiceDate().compareTo(dataFatura) != 0 : t.getDate() < dataInicio || t.getDate() > dataFim) {
					continue;
				}

				// Transactions in categories missing from the tree, such as transfers, are
				// skipped.
				List<CategoryTotals> list = categoriesById.get(t.getCategoryId());
				if (list == null || list.isEmpty()) {
					continue;
				}

				// Example: 30.00 in x, whose parent is a, whose parent is c. Total becomes 30.00
				// on x only. Balance becomes 30.00 on x, a and c. The climb stops at a null parent
				// or at an id missing from the tree.
				list.get(0).addToTotal(t.getAmount());

				list.get(0).addToBalance(t.getAmount());
				Integer parentId = list.get(0).getParentId();
				while (parentId != null) {
					list = categoriesById.get(parentId);
					if (list == null || list.isEmpty()) {
						break;
					}

					list.get(0).addToBalance(t.getAmount());
					parentId = list.get(0).getParentId();
				}
			}
		}

		@Override
		protected char getCategoryType() {
			return AccountTransactionType.DESPESA.getValue();
		}

		@Override
		protected boolean isIncomeType() {
			return true;
		}

		@Override
		protected int getExpenseTotalLabel() {
			return R.string.txt_total_despesa_periodo;
		}

		@Override
		protected int getExpenseTotalInnerLabel() {
			return R.string.txt_total_despesa_periodo_inner;
		}

	}

	//#################################################################################

	public static class IncomeCategoryGraph extends PieGraphBase {

		@Override
		protected String[] getColors() {
			return getResources().getStringArray(R.array.coresCategorias);
		}

		// Soma as receitas do período por categoria
		@Override
		protected void buildData(Resources resources, List<AccountManager2.AccountBalance> contas, List<CategoryManager.CategoryNode> categorias, List<Transaction> transacoes) {
			super.buildData(resources, contas, categorias, transacoes);

			for (Transaction t : transacoes) {
				if (!AccountTransactionType.RECEITA.matches(t.getType())) {
					continue;
				}
				if (t.getDate() < dataInicio || t.getDate() > dataFim) {
					continue;
				}

				List<CategoryTotals> list = categoriesById.get(t.getCategoryId());
				if (list == null || list.isEmpty()) {
					continue;
				}

				list.get(0).addToTotal(t.getAmount());

				list.get(0).addToBalance(t.getAmount());
				Integer parentId = list.get(0).getParentId();
				while (parentId != null) {
					list = categoriesById.get(parentId);
					if (list == null || list.isEmpty()) {
						break;
					}

					list.get(0).addToBalance(t.getAmount());
					parentId = list.get(0).getParentId();
				}
			}
		}

		@Override
		protected char getCategoryType() {
			return AccountTransactionType.RECEITA.getValue();
		}

		@Override
		protected boolean isIncomeType() {
			return true;
		}

		@Override
		protected int getExpenseTotalLabel() {
			return R.string.txt_total_receita_periodo;
		}

		@Override
		protected int getExpenseTotalInnerLabel() {
			return R.string.txt_total_receita_periodo_inner;
		}

	}

	//#################################################################################

	public static class IncomeExpenseGraph extends PieGraphBase {

		@Override
		protected String[] getColors() {
			return getResources().getStringArray(R.array.coresDespRece);
		}

		/**
		 * Has no levels to walk, so it always shows the single "all categories" label with no
		 * click handler.
		 */
		@Override
		protected void buildPathView() {
			if(pathLayout == null){
				return;
			}
			pathLayout.removeAllViews();

			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			final TextView txtPath = new TextView(getActivity());
			txtPath.setSingleLine(true);
			txtPath.setLayoutParams(params);
			txtPath.setGravity(Gravity.CENTER);
			txtPath.setText(getString(R.string.txt_todas_categorias));
			txtPath.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
			pathLayout.addView(txtPath);
		}

		// Duas categorias fixas: receitas (-1) e despesas (-2)
		@Override
		protected void buildData(Resources resources, List<AccountManager2.AccountBalance> contas, List<CategoryManager.CategoryNode> categorias, List<Transaction> transacoes) {

            Category incomeCategory = new CategoryManager.CategoryNode();
            incomeCategory.setName(resources.getString(R.string.txt_receitas));
            incomeCategory.setType(AccountTransactionType.RECEITA.getValue());
            incomeCategory.setCategoryId(-1);

            Category expenseCategory = new CategoryManager.CategoryNode();
            expenseCategory.setName(resources.getString(R.string.txt_despesas));
            expenseCategory.setType(AccountTransactionType.DESPESA.getValue());
			expenseCategory.setCategoryId(-2);

            List incomeExpenseCategories = new ArrayList<>();
			incomeExpenseCategories.clear();
            incomeExpenseCategories.add(expenseCategory);
            incomeExpenseCategories.add(incomeCategory);

			super.buildData(resources, contas, incomeExpenseCategories, transacoes);

			for(Transaction t : transacoes){

                // Transfers and transactions outside the date range are ignored. There is no
                // invoice rule here.
                if(AccountTransactionType.TRANSFERENCIA.matches(t.getType())){
					continue;
				}
				if(t.getDate() < dataInicio || t.getDate() > dataFim){
					continue;
				}

                // Any non-income type is booked to -2. Both balance and total are updated, because
                // the root level draws balance.
                int categoryId = AccountTransactionType.RECEITA.matches(t.getType()) ? -1 : -2;
                List<CategoryTotals> list = categoriesById.get(categoryId);

                list.get(0).addToBalance(t.getAmount());
                list.get(0).addToTotal(t.getAmount());

            }
		}

		@Override
		protected char getCategoryType() {
			// '\0' makes openCategoryTransactions pick the type from the slice id, and makes onActivityResult
			// skip rebuilding the category path.
			return '\0';
		}

		@Override
		protected boolean isIncomeType() {
			return false;
		}

		@Override
		protected int getExpenseTotalLabel() {
			return R.string.txt_total_diferencao_periodo;
		}

		@Override
		protected int getExpenseTotalInnerLabel() {
			return R.string.txt_total_diferencao_periodo_inner;
		}

	}

	//***********************************************************************************************

	public static abstract class LineGraphBase extends GraphFragmentBase {

		/**
		 * Formats Y-axis labels. Values under 1000 in size use the normal currency format, and
		 * larger ones use a short form with a suffix.
		 */
		public static class CompactValueFormatter implements ValueFormatter, YAxisValueFormatter {

			private static String suffix[] = {
					"", "k", "M", "b", "t"
			};
			private DecimalFormat decimalFormat = new DecimalFormat("###E0");

			/**
			 * Every "." in the short form is replaced by this character.
			 */
			Character separator = DateMoneyUtils.getGroupingSeparator();

			private String formatValue(float value) {
				// Rounds to cents first, so 999.996 becomes 1000.0 and takes the short path.
				double number = (double) Math.round(value * 100d) / 100d; //round;

				if (number > -1000 && number < 1000) {
					return DateMoneyUtils.formatCurrencyValue(number);
				}

				String formattedValue = decimalFormat.format(number);

				// Only the exponent's last digit is used, divided by 3: E3 gives "k", E6 gives
				// "M", and E9 gives "b".
				formattedValue = formattedValue.replaceAll("E[0-9]", suffix[Character.getNumericValue(formattedValue.charAt(formattedValue.length() - 1)) / 3]);

				// The sign is removed before trimming so that it does not count toward the
				// 5-character limit, and is put back at the end.
				String signal = formattedValue.indexOf('-') > -1 ? "-" : "";
				formattedValue = formattedValue.replaceAll("-", "");

				// Drops the character just before the suffix until the text fits. "12.34k" (6
				// characters) becomes "12.3k". "1.k" matches the digits-dot-letter pattern and
				// becomes "1k".
				while (formattedValue.length() > 5 || formattedValue.matches("[0-9]+\\.[a-z]")){
					formattedValue = formattedValue.substring(0, formattedValue.length() - 2) + formattedValue.substring(formattedValue.length() - 1);
				}

				return (signal + formattedValue).replaceAll("\\.", String.valueOf(separator));
			}

			@Override
			public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
				return formatValue(value);
			}

			@Override
			public String getFormattedValue(float value, YAxis yAxis) {
				return formatValue(value);
			}

		}

		private LineChart chart;
		private RecyclerView recyclerView;

		private LineItemAdapter adapter;
		private CheckBox checkBox;
		private TextView checkBoxText;
		private TextView checkBoxValue;

		private View checkBoxView;

        /**
         * Sent as "isHeaderSaldo" when a row is tapped. refreshView sets it to true only when
         * totals are shown and the period starts on the first of the month.
         */
        private boolean headerVisible = true;

		private boolean showTotals = true; // se verdadeiro exibe os totais de receitas / despesas

		/** Whether the line marks each day with a point (OverviewFragment turns them off). */
		private boolean showPoints = false;

		protected boolean showInitialBalance; // config, usuário pode selecionar exibir ou não o saldo inicial
		/**
		 * Added to every day's balance only when the preference is on, the period starts on the
		 * first of the month, and the value is not zero.
		 */
		protected BigDecimal initialBalance = new BigDecimal("0.00"); // calculado através do saldo de crédito das contas
		/**
		 * One entry per day in chart order. LineTouchListener indexes into it by the "id" of the
		 * tapped row.
		 */
		protected List<DayEntry> dayEntries = new ArrayList<>();

		public static class DayEntry {
			/**
			 * The number of transactions that day. Days with count 0 get a list row only when they
			 * are the first or last entry.
			 */
			int count = 0;

			long date;
			BigDecimal income;
			BigDecimal expense;
			BigDecimal balance;

			public DayEntry(long date, int count, BigDecimal income, BigDecimal expense, BigDecimal balance) {
				this.date = date;
				this.count = count;

				this.income = new BigDecimal(income.toString());
				this.expense = new BigDecimal(expense.toString());
				this.balance = new BigDecimal(balance.toString());
			}
		}

		/*******************************************
		 * Getters / Setters
		 *******************************************/

		public void setShowTotals(boolean val) {
			this.showTotals = val;
		}

		public void setShowPoints(boolean showPoints) {
			this.showPoints = showPoints;
		}

		/**
		 * "first" and "last" start false, and refreshView sets them on the two end rows.
		 * "negativo" marks a balance of zero or less.
		 */
		protected Map<String, Object> createEntryMap(Integer id, String day, String text, String in, String out, String value, boolean negativo) {
			Map<String, Object> item = new HashMap<>();
			item.put("id", id);
			item.put("in", in);
			item.put("day", day);
			item.put("out", out);
			item.put("text", text);
			item.put("value", value);
			item.put("first", false);
			item.put("last", false);
			item.put("negativo", negativo);

			return item;
		}

		protected int getLayoutRes() {
			return R.layout.fragment_graph_line;
		}

		/*******************************************
		 * Public methods
		 *******************************************/

		@Override
		protected void refreshView(boolean scrollToPosition) {
			if (chart == null) {
				return;
			}
			// Both the list and the chart are cleared first, so switching periods never mixes old
			// points with new ones.
			adapter.clear();

			if (!chart.isEmpty()) {
				chart.clear();
			}

			final boolean isDateFirstDayMonth = this.dataInicio == DateMoneyUtils.getFirstDayOfMonthMillis(dataInicio);
			final boolean showInitialBalanceValue = showInitialBalance && isDateFirstDayMonth && initialBalance.signum() != 0;

			ArrayList<String> xVals = new ArrayList<>();
			ArrayList<Entry> yVals = new ArrayList<>();
			List<Map<String, Object>> items = new ArrayList<>();

			for (int i = 0; i < dayEntries.size(); i++) {
				final DayEntry dayEntry = dayEntries.get(i);

				//Eixo X
				int day = DateMoneyUtils.getDayOfMonth(dayEntry.date);
				// Zero-pads to two digits, so day 7 becomes "07". The month is padded the same
				// way.
				String dayText = "" + (day < 10 ? "0" + day : day);
				int month = DateMoneyUtils.getMonth(dayEntry.date) + 1;
				String monthText = "" + (month < 10 ? "0" + month : month);

				//Saldo
				BigDecimal balance = new BigDecimal(dayEntry.balance.toString());
				if (showInitialBalanceValue) {
					balance = balance.add(initialBalance);
				}

				xVals.add(dayText + "/" + monthText);
				yVals.add(new Entry(balance.floatValue(), i));

				//Linhas
				if (dayEntry.date < this.dataInicio) {
					continue;
				}

				String text = DateMoneyUtils.capitalize(DateMoneyUtils.formatWeekday(dayEntry.date));
				String incomeText = DateMoneyUtils.formatCurrencyWithoutSymbol(dayEntry.income, true);
				String expenseText = DateMoneyUtils.formatCurrencyWithoutSymbol(dayEntry.expense, true);
				String gasto = DateMoneyUtils.formatCurrency(balance, true);

				// Example: a 30-entry month with transactions on days 5 and 12 gets rows for
				// entries 0, 4, 11 and 29.
				if (i == 0 || i == dayEntries.size() - 1 || dayEntry.count > 0) {
					items.add(createEntryMap(i, dayText, text, incomeText, expenseText, gasto, balance.signum() <= 0));
				}
			}

			// Marks the two end rows.
			if (!items.isEmpty()) {
				items.get(0).put("first", true);
				items.get(items.size() - 1).put("last", true);
			}

			LineDataSet dataSet = new LineDataSet(yVals, getString(R.string.txt_saldo_contas));
			dataSet.setLineWidth(2f);
			dataSet.setDrawValues(false);
			dataSet.setDrawCircles(showPoints);
			dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSet.setColor(ContextCompat.getColor(getContext(), R.color.chart_line));

			ArrayList<ILineDataSet> dataSets = new ArrayList<>();
			dataSets.add(dataSet);

			XAxis xAxis = chart.getXAxis();
			xAxis.setDrawAxisLine(false);
			xAxis.setDrawGridLines(false);
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

			YAxis yAxis = chart.getAxisLeft();
			yAxis.setStartAtZero(false);
			yAxis.setDrawAxisLine(false);
			yAxis.setDrawGridLines(false);
			yAxis.enableGridDashedLine(10f, 10f, 0f);
			yAxis.setValueFormatter(new CompactValueFormatter());

			if (recyclerView != null) {
				recyclerView.setVisibility(showTotals ? View.VISIBLE : View.GONE);
			}

			// The initial-balance row appears only for month-aligned periods with totals on. It
			// shows either the amount, colored by sign, or the "not included" text.
			headerVisible = showTotals && isDateFirstDayMonth;
			if (!headerVisible) {

				if (checkBoxView != null) {
					checkBoxView.setVisibility(View.GONE);
				}

			} else if (checkBoxView != null) {
				checkBoxView.setVisibility(View.VISIBLE);
				checkBox.setChecked(showInitialBalance);

				if (showInitialBalance) {
					checkBoxText.setText(getString(R.string.txt_saldo_anterior));
					checkBoxValue.setText(DateMoneyUtils.formatCurrency(initialBalance, true));
					checkBoxValue.setTextColor(ContextCompat.getColor(getContext(), initialBalance.signum() <= 0 ? R.color.valor_negativo : R.color.valor_positivo));
				} else {
					checkBoxValue.setText("");
					checkBoxText.setText(getString(R.string.txt_saldo_anterior_nao_incluido));
				}
			}

			chart.animateX(3000, Easing.EasingOption.EaseInOutQuart);
			chart.setData(new LineData(xVals, dataSets));
			chart.invalidate();

			// The list is filled only when totals are shown and the layout has a list.
			if (showTotals && recyclerView != null) {
				adapter.addItems(items);
				adapter.notifyDataSetChanged();
			}

			super.refreshView(scrollToPosition);
		}

		@Override
		public void loadData(boolean forceReload) {
			// Does nothing before the view and the activity exist. The preference is read on every
			// load, so a toggle from the menu or the checkbox row takes effect on the next
			// refresh.
			if (getView() == null || getActivity() == null) {
				return;
			}

			showInitialBalance = getActivity().getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE).getBoolean("saldoInicial", true);
			refreshView(forceReload);
		}

		@Override
		protected boolean isEmpty() {
			// True when buildData produced no days.
			return dayEntries.size() == 0;
		}

		@Override
		protected void bindViews() {
			super.bindViews();

			if (getView() == null) {
				return;
			}

			recyclerView = (RecyclerView) getView().findViewById(R.id.recyclerview);
			chart = (LineChart) getView().findViewById(R.id.linegraph);

			checkBoxView = getView().findViewById(R.id.checkbox_view);
			if (checkBoxView != null) {
				checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
				checkBoxText = (TextView) checkBoxView.findViewById(R.id.checkbox_text);
				checkBoxValue = (TextView) checkBoxView.findViewById(R.id.checkbox_value);
			}

			// The adapter is created even when the layout has no list, so refreshView can always
			// call clear on it.
			adapter = new LineItemAdapter(getActivity());
			if (recyclerView != null) {
				recyclerView.setAdapter(adapter);
				recyclerView.setHasFixedSize(false);
				recyclerView.setNestedScrollingEnabled(false);
				recyclerView.setVerticalScrollBarEnabled(false);
				recyclerView.setHorizontalScrollBarEnabled(false);
				recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
			}

			chart.setNoDataText("");
			chart.setDescription("");
			chart.setPinchZoom(false);
			chart.setDragEnabled(false);
			chart.setDrawBorders(false);
			chart.setScaleEnabled(false);
			chart.setTouchEnabled(false);
			chart.setDrawGridBackground(false);
			chart.getAxisRight().setDrawLabels(false); //hide right axis
			chart.animateX(3000, Easing.EasingOption.EaseInOutQuart);
			chart.setGridBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));

			// Without totals, the legend, the initial-balance row and the list are hidden, and no
			// row touch listener is added.
			if (showTotals == false) {
				chart.getLegend().setEnabled(false);

				if (checkBoxView != null) {
					checkBoxView.setVisibility(View.GONE);
				}
				if (recyclerView != null) {
					recyclerView.setVisibility(View.GONE);
				}
			} else {

				chart.getLegend().setEnabled(true);
				chart.getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_RIGHT);

				if (recyclerView != null) {
					recyclerView.setVisibility(View.VISIBLE);
					recyclerView.addOnItemTouchListener(new LineTouchListener());
				}
				if (checkBoxView != null) {
					checkBoxView.setVisibility(View.VISIBLE);
					checkBoxView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Walks up getParentFragment() until it finds the GraphFragment host. If none is
							// found the click changes nothing, because the refresh must go through
							// that host.
							Fragment fragment = getParentFragment();

							while (fragment != null && !(fragment instanceof GraphFragment)) {
								fragment = fragment.getParentFragment();
							}

							if (fragment != null) {
								// Flips the stored flag, mirrors it on the checkbox, saves it
								// under "saldoInicial", and forces the host to reload.
								LineGraphBase.this.showInitialBalance = !LineGraphBase.this.checkBox.isChecked();
								LineGraphBase.this.checkBox.setChecked(LineGraphBase.this.showInitialBalance);

								SharedPreferences.Editor editor = LineGraphBase.this.getActivity().getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE).edit();
								editor.putBoolean("saldoInicial", LineGraphBase.this.showInitialBalance);
								editor.apply();

								((GraphFragment) fragment).onResult(true);
							}
						}
					});
				}
			}
		}

		/*******************************************
		 * Lifecycle methods
		 *******************************************/

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Subclasses can swap the layout, as DailyLineGraph does.
			return inflater.inflate(getLayoutRes(), container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			if (savedInstanceState != null) {
				return;
			}

			// Same rule as the pie chart: load only on a fresh view whose start date has already
			// been set.
			if (dataInicio != 0) {
				loadData(true);
			}
		}

		/*******************************************
		 * Helper class
		 *******************************************/

		private class LineTouchListener implements RecyclerView.OnItemTouchListener {

			private final GestureDetector gestureDetector = new GestureDetector(LineGraphBase.this.getActivity(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent event) {
					return true;
				}
			});

			public LineTouchListener() {
			}

			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
			}

			/**
			 * A completed tap on a row opens the transactions screen positioned at that entry's
			 * date. Positions outside dayEntries, or a null entry, are consumed without doing
			 * anything.
			 */
			@Override
			public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
				View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

				if (child != null && this.gestureDetector.onTouchEvent(motionEvent)) {

					final int adapNumber = recyclerView.getChildAdapterPosition(child);
					if (adapNumber < 0 || adapNumber >= LineGraphBase.this.adapter.getItemCount()) {
						return true;
					}
					final int entryIndex = (Integer) LineGraphBase.this.adapter.getItem(adapNumber).get("id");
					if (entryIndex < 0 || entryIndex >= LineGraphBase.this.dayEntries.size()) {
						return true;
					}

					DayEntry dayEntry = LineGraphBase.this.dayEntries.get(entryIndex);
					if (dayEntry == null) {
						return true;
					}

					Bundle bundle = new Bundle();
					bundle.putLong("dataFim", LineGraphBase.this.dataFim);
					bundle.putLong("moveToDate", dayEntry.date);
					bundle.putLong("dataInicio", LineGraphBase.this.dataInicio);
					bundle.putLong("dataFatura", LineGraphBase.this.dataFatura);
					bundle.putInt("title", R.string.txt_transacoes);
					// Tells the transactions screen whether the balance header applies, with the
					// same value used for this chart's header.
					bundle.putBoolean("isHeaderSaldo", headerVisible);

					openTransactions(bundle);
					return true;
				}

				return false;
			}

			@Override
			public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
			}
		}

	}

	//#################################################################################

	public static class DailyLineGraph extends LineGraphBase {

		/**
		 * Creates one zero entry per calendar day from dataInicio to dataFim, then adds each
		 * transaction's amount to its day's balance and count. Income and expense are never filled
		 * here.
		 */
		@Override
		protected void buildData(Resources resources, List<AccountManager2.AccountBalance> contas, List<CategoryManager.CategoryNode> categorias, List<Transaction> transacoes) {
			dayEntries.clear();

			final Calendar endDate = DateMoneyUtils.getCalendar(this.dataFim);
			final Calendar beginDate = DateMoneyUtils.getCalendar(this.dataInicio);

			// Safe to share across days because DayEntry builds its own BigDecimals from the
			// value's text.
			final BigDecimal temp = new BigDecimal("0.00");

			while (beginDate.compareTo(endDate) <= 0) {
				dayEntries.add(new DayEntry(
						beginDate.getTimeInMillis(),
						0,
						temp, //income
						temp, //expense
						temp  //balance
				));

				//Próximo dia
				beginDate.add(Calendar.DAY_OF_MONTH, 1);
			}

			// The index is the day of month minus the start day. For a start on the 10th, a
			// transaction on the 12th lands at 12-1-9 = 2. This holds only while the range stays
			// within one month.
			final int i = DateMoneyUtils.getDayOfMonth(dataInicio) - 1;
			for (Transaction t : transacoes) {

				// Uses break, not continue, so transactions must arrive in ascending date order.
				// Everything after the first one past dataFim is ignored.
				if (t.getDate() > dataFim) {
					break;
				}
				if (t.getDate() < dataInicio) {
					continue;
				}

				int day = DateMoneyUtils.getDayOfMonth(t.getDate());
				DayEntry dayEntryValue = this.dayEntries.get(day - 1 - i);

				dayEntryValue.balance = dayEntryValue.balance.add(t.getAmount());
				dayEntryValue.count++;
			}
		}

		@Override
		protected int getLayoutRes() {
			return R.layout.fragment_orcamentos_graph_line;
		}
	}

	//#################################################################################

	public static class BalanceLineGraph extends LineGraphBase {

		/**
		 * Builds a running daily balance by walking transactions in date order. Days are compared
		 * by day of month only. The line starts from zero, and initialBalance is kept separately
		 * for refreshView to add.
		 */
		@Override
		protected void buildData(Resources resources, List<AccountManager2.AccountBalance> contas, List<CategoryManager.CategoryNode> categorias, List<Transaction> transacoes){
			dayEntries.clear();

			//Inicializar 'initialBalance'
			initialBalance = new BigDecimal("0.00");

			for (AccountManager2.AccountBalance accountBalance : contas) {
				// The starting balance is the sum of getCreditTotal over the accounts passed in.
				initialBalance = initialBalance.add(accountBalance.getCreditTotal());
			}

			BigDecimal income = new BigDecimal("0.00");
			BigDecimal expense = new BigDecimal("0.00");
			BigDecimal balance = new BigDecimal("0.00");

			final Calendar beginDate = DateMoneyUtils.getCalendar(dataInicio);
			int beginDate_oldDay = beginDate.get(Calendar.DAY_OF_MONTH);

			int lastDay = 0;
			int day;
			DayEntry dayEntryValue;

			for (Transaction t : transacoes) {
				day = DateMoneyUtils.getDayOfMonth(t.getDate());

				// Transactions before the start day are skipped.
				if (day < beginDate_oldDay) {
					continue;
				}

				// A new day closes the previous one. An entry is written with that day's count,
				// income and expense, those two reset, and the running balance carries on. Gap
				// days get zero-count entries with the same balance.
				if (beginDate_oldDay != day) {

					//add
					beginDate.set(Calendar.DAY_OF_MONTH, beginDate_oldDay);

					dayEntryValue = new DayEntry(
							beginDate.getTimeInMillis(),
							lastDay,

							income,
							expense,
							balance
					);
					this.dayEntries.add(dayEntryValue);

					lastDay = 0;

					income = new BigDecimal("0.00");
					expense = new BigDecimal("0.00");
					// balance mantem o saldo anterior

					// dias sem transações
					while (++beginDate_oldDay < day) {
						beginDate.set(Calendar.DAY_OF_MONTH, beginDate_oldDay);

						this.dayEntries.add(new DayEntry(
								beginDate.getTimeInMillis(),
								0,

								income,
								expense,
								balance
						));
					}
				}

				// Expense type or a negative amount subtracts the absolute value. Anything else
				// adds. Example: +100 on day 1 and -40 on day 3, ending on day 4, give balances
				// 100, 100, 60, 60.
				if (AccountTransactionType.DESPESA.matches(t.getType()) || t.getAmount().signum() < 0) {
					expense = expense.add(t.getAmount().abs());
					balance = balance.subtract(t.getAmount().abs());
				} else {
					income = income.add(t.getAmount());
					balance = balance.add(t.getAmount());
				}

				lastDay++;
			}

			// After the loop, the day still open is written using oldDay-1, and the days up to
			// dataFim's day of month are filled. lastDay is reused here as that end day.
			beginDate_oldDay++; //increment OldDay

			//add Last
			beginDate.set(Calendar.DAY_OF_MONTH, beginDate_oldDay - 1);

			dayEntryValue = new DayEntry(
					beginDate.getTimeInMillis(),
					lastDay,

					income,
					expense,
					balance
			);

			this.dayEntries.add(dayEntryValue);

			income = new BigDecimal("0.00");
			expense = new BigDecimal("0.00");
			// balance mantem o saldo anterior

			lastDay = DateMoneyUtils.getDayOfMonth(dataFim);
			while (beginDate_oldDay <= lastDay) {
				beginDate.set(Calendar.DAY_OF_MONTH, beginDate_oldDay);

				this.dayEntries.add(new DayEntry(
						beginDate.getTimeInMillis(),
						0,

						income,
						expense,
						balance
				));

				//Próximo dia
				beginDate_oldDay++;
			}

			// A lone entry cannot draw a line, so a zero entry is put in front. Setting
			// DAY_OF_MONTH to 0 on a lenient Calendar rolls back to the last day of the previous
			// month, before dataInicio, so the entry is charted but not listed.
			if (this.dayEntries.size() == 1) {

				//add extra first
				income = new BigDecimal("0.00");
				expense = new BigDecimal("0.00");
				balance = new BigDecimal("0.00");

				beginDate.set(Calendar.DAY_OF_MONTH, 0);

				this.dayEntries.add(0, new DayEntry(
						beginDate.getTimeInMillis(),
						0,

						income,
						expense,
						balance
				));
			}
		}
	}

	//***********************************************************************************************

	public static class MainGraphFragment extends PeriodFragment {

		private RelativeLayout outButton;
		private RelativeLayout outInButton;
		private boolean hideMenuFilter;
		private int floatingActionButtonRes;
		private GraphFragmentBase currentGraph;
		private View iconsView;
		private View loadingView;
		private RelativeLayout inButton;
		/**
		 * -1 never matches a real value, so the first selectGraph always creates a chart.
		 */
		private int currentGraphType = -1;
		private int currentGraphValue = -1;
		private boolean showIcons = true;
		/**
		 * The filtered data is kept so that switching charts can rebuild without reloading from
		 * storage.
		 */
		private List<AccountManager2.AccountBalance> contas = new ArrayList<>();
		private List<Transaction> transacoes = new ArrayList<>();
		private List<CategoryManager.CategoryNode> categorias = new ArrayList<>();

		// A tag de cada botão guarda o tipo de gráfico
		private View.OnClickListener graphButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String tag = (String) view.getTag();
				MainGraphFragment.this.selectGraph(Integer.valueOf(tag));
				MainGraphFragment.this.updateGraph();
			}
		};

		/**
		 * Dates must be set before buildData, because the filters, DailyLineGraph and
		 * BalanceLineGraph all read dataInicio, dataFim and dataFatura while aggregating.
		 */
		private void updateGraph() {
			if (currentGraph == null) {
				return;
			}

			if (getScreenTitle() != null) {
				currentGraph.setSubtitle(getScreenTitle());
			}
			currentGraph.setEndDate(getEndMillis());
			currentGraph.setStartDate(getStartMillis());
			currentGraph.setSubtitleDate(getSelectedId());
			currentGraph.setHideMenuFilter(hideMenuFilter);
			currentGraph.setFloatingActionButton(floatingActionButtonRes);
			currentGraph.buildData(getResources(), contas, categorias, transacoes);
			currentGraph.loadData(true);
		}

		private void showLoading(boolean show) {
			// Changes visibility only while isAdded() is true, so a late task result does not touch a
			// detached layout.
			if (loadingView != null && isAdded()) {
				loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		}

		/**
		 * Reuses the current chart when both the value and the type from getArguments() are unchanged.
		 * Otherwise it creates a new chart, stores "currentGraphValue" in the bundle, and replaces
		 * the fragment in fragment_container. It returns whether the chart changed.
		 */
		private boolean selectGraph(int graphValue) {
			int graphType = getArguments().getInt("currentGraphType");
			GraphFragmentBase graph = currentGraph;
			boolean changed;

			if (graph != null && currentGraphValue == graphValue && currentGraphType == graphType) {
				changed = false;
			} else {
				currentGraphType = graphType;
				currentGraphValue = graphValue;
				getArguments().putInt("currentGraphValue", currentGraphValue);

				// Type 1 always means the balance line, whatever button is selected, with
				// breadcrumb and drill-down disabled. For pies, value 0 is expenses, 1 is income,
				// and any other value is the income/expense pie.
				if (currentGraphType == 1) {
					(currentGraph = new BalanceLineGraph()).setShowPath(false);
					currentGraph.setShowIcons(false);
				} else {
					int value = currentGraphValue;
					if (value == 0) {
						currentGraph = new ExpenseCategoryGraph();
					} else if (value == 1) {
						currentGraph = new IncomeCategoryGraph();
					} else {
						currentGraph = new IncomeExpenseGraph();
					}
				}

				// If updateGraph reaches the new chart before its views are bound, the chart's
				// refreshView returns at its null check. Its onViewCreated later calls loadData,
				// because dataInicio is then nonzero.
				currentGraph.setArguments(getArguments());

				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment_container, currentGraph, "current_name");
				transaction.commitAllowingStateLoss();

				changed = true;
			}

			int selectedColor = ContextCompat.getColor(getContext(), R.color.graph_gray);
			int transparentColor = ContextCompat.getColor(getContext(), android.R.color.transparent);

			// Highlights the button that matches currentGraphValue and clears the other two.
			outButton.getChildAt(0).setBackgroundColor(currentGraphValue == 0 ? selectedColor : transparentColor);
			inButton.getChildAt(0).setBackgroundColor(currentGraphValue == 1 ? selectedColor : transparentColor);
			outInButton.getChildAt(0).setBackgroundColor(currentGraphValue != 2 ? transparentColor : selectedColor);

			// The button row is hidden when the host turned icons off or the line chart is shown.
			iconsView.setVisibility(!showIcons || currentGraphType == 1 ? View.GONE : View.VISIBLE);

			return changed;
		}

		@Override
		public void refreshPeriod() {
			super.refreshPeriod();

			// The chart fragment is chosen before loading starts. The task then supplies the data
			// and calls updateGraph.
			selectGraph(getArguments().getInt("currentGraphValue", 0));
			new LoadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}

		// Mantém só as contas filtradas (ou as ativas) e as transações do período / fatura dessas contas
		public void setData(List<AccountManager2.AccountBalance> contas, List<CategoryManager.CategoryNode> categorias, List<Transaction> transacoes) {
			this.categorias.clear();
			if (categorias != null) {
				this.categorias.addAll(categorias);
			}

			Set<Integer> accountIds = new TreeSet<>();
			if (getArguments() != null && getArguments().getIntegerArrayList("contas") != null) {
				List<Integer> ids = getArguments().getIntegerArrayList("contas");
				if (ids != null) {
					for (Integer id : ids) {
						accountIds.add(id);
					}
				}
			}

			this.contas.clear();
			if (contas != null) {
				// With no explicit list, the ids of the active accounts become the account filter
				// for transactions.
				if (accountIds.isEmpty()) {
					Iterator<AccountManager2.AccountBalance> iterator = contas.iterator();
					while (iterator.hasNext()) {
						AccountManager2.AccountBalance account = iterator.next();
						if (!account.isActive()) {
							continue;
						}

						accountIds.add(account.getAccountId());
						this.contas.add(account);
					}
				} else {
					Iterator<AccountManager2.AccountBalance> iterator = contas.iterator();
					while (iterator.hasNext()) {
						AccountManager2.AccountBalance account = iterator.next();
						if (!accountIds.contains(account.getAccountId())) {
							continue;
						}

						this.contas.add(account);
					}
				}
			}

			this.transacoes.clear();
			for (Transaction t : transacoes) {
				// The ternary groups as (invoice mode and has invoice date) ? invoice date equals
				// dataFatura : date in range, and the account check applies to both cases.
				// Example: with accounts {1, 2}, a transaction of account 3 is always dropped.
				if ((getSelectedId() != -1L && t.getInvoiceDate() != null ? t.getInvoiceDate().compareTo(getSelectedId()) == 0 : t.getDate() >= getStartMillis() && t.getDate() <= getEndMillis()) && accountIds.contains(t.getSourceAccountId())) {
					this.transacoes.add(t);
				}
			}
		}

		/*******************************************
		 * Getters / Setters
		 *******************************************/

		public void setFloatingActionButton(int res) {
			floatingActionButtonRes = res;
		}

		/**
		 * The account filter that setData reads from the arguments under "contas".
		 */
		public void setSelectedAccounts(ArrayList<Integer> accounts) {
			getArguments().putIntegerArrayList("contas", accounts);
		}

		public void setHideMenuFilter(boolean hideMenuFilter) {
			this.hideMenuFilter = hideMenuFilter;
		}

		public void setShowIcons(boolean showIcons) {
			this.showIcons = showIcons;
		}

		/*******************************************
		 * Lifecycle methods
		 *******************************************/

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_graph, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			loadingView = view.findViewById(R.id.loading);
			iconsView = view.findViewById(R.id.view_icons);
			inButton = (RelativeLayout) view.findViewById(R.id.bt_graph_in);
			outButton = (RelativeLayout) view.findViewById(R.id.bt_graph_out);
			outInButton = (RelativeLayout) view.findViewById(R.id.bt_graph_out_in);

			inButton.setOnClickListener(graphButtonClickListener);
			outButton.setOnClickListener(graphButtonClickListener);
			outInButton.setOnClickListener(graphButtonClickListener);

			// Loading starts only on a fresh view. A restored view relies on its existing
			// fragments.
			if (savedInstanceState == null) {
				refreshPeriod();
			}
		}

		@Override
		protected void onPeriodReset() {
			// Rebuilds only when selectGraph created a new chart. An unchanged chart keeps its
			// data.
			if (selectGraph(getArguments().getInt("currentGraphValue", 0))) {
				updateGraph();
			}
		}

		@Override
		public Fragment createContentFragment() {
			return this;
		}

		@Override
		protected boolean isLimitedToToday() {
			return true;
		}

		/*******************************************
		 * Helper class
		 *******************************************/

		private class LoadDataTask extends AsyncTask<Void, Void, Object[]> {

			public LoadDataTask() {
			}

			/**
			 * Runs off the main thread. Accounts and categories come from DataManager. In invoice
			 * mode, transactions are queried by range and invoice through TransacaoDao. Otherwise
			 * they come from DataManager for the selected accounts.
			 */
			@Override
			protected Object[] doInBackground(Void... params) {
				List<AccountManager2.AccountBalance> contas = DataManager.getInstance().getBalancesByDate(MainGraphFragment.this.getMonthMillis());
				List<CategoryManager.CategoryNode> categorias = DataManager.getInstance().getCategories();
				List<Transaction> transacoes;

				if (MainGraphFragment.this.getSelectedId() != -1L) {
					SQLiteDatabase database = DatabaseHelper.getInstance(MainGraphFragment.this.getContext());
					transacoes = new TransacaoDao(MainGraphFragment.this.getContext())
							.listarPorPeriodo(database, -1, MainGraphFragment.this.getStartMillis(), MainGraphFragment.this.getEndMillis(), MainGraphFragment.this.getSelectedId());
				} else {
					transacoes = DataManager.getInstance().getTransactionsByMonth(MainGraphFragment.this.getMonthMillis());
				}

				// The array order must match the casts in onPostExecute.
				return new Object[]{contas, categorias, transacoes};
			}

			@Override
			protected void onPostExecute(Object[] result) {
				// Only applies the data when the result is complete and isAdded() holds, then builds
				// the chart and hides the loading view.
				if (result != null && result.length == 3 && MainGraphFragment.this.isAdded()) {
					MainGraphFragment.this.setData((List) result[0], (List) result[1], (List) result[2]);
					MainGraphFragment.this.updateGraph();
					MainGraphFragment.this.showLoading(false);
				}
			}

			@Override
			protected void onPreExecute() {
				// Shows the loading view before the query starts.
				MainGraphFragment.this.showLoading(true);
			}
		}
	}

	//***********************************************************************************************

	public static class InvoiceGraphFragment extends GraphFragment {

		private MainGraphFragment mainFragment;
		private DrawerLayout drawerLayout;
		private FloatingActionMenu floatingActionMenu;

		/**
		 * In landscape, d(0) is always applied, without the pie-mode and tag conditions of the
		 * parent.
		 */
		@Override
		protected void setupTabStrip() {
			super.setupTabStrip();

			if (appBarLayout == null) {
				return;
			}
			if (screenOrientation != Configuration.ORIENTATION_LANDSCAPE) {
				return;
			}

			((AppBarLayout.LayoutParams) appBarLayout.getChildAt(0).getLayoutParams()).setScrollFlags(0);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// These views belong to the activity and are looked up after super.onCreate. onDestroyView and onResume
			// expect them, and check for a null drawer layout.
			super.onCreate(savedInstanceState);

			floatingActionMenu = (FloatingActionMenu) getActivity().findViewById(R.id.fab_button);
			drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.filter_drawer_layout);
		}

		/**
		 * Does not call super, so the chart-type toggle and initial-balance items are never added.
		 * The filter item is hidden as well.
		 */
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.menu_default, menu);

			if (getActivity() != null) {
				getActivity().onCreateOptionsMenu(menu);
			}

			MenuItem item = menu.findItem(R.id.menu_item_filter);
			if (item != null) {
				item.setVisible(false);
			}
		}

		@Override
		public void onDestroyView() {
			// This sets up the floating menu with 6 and unlocks the filter drawer. onResume locks it
			// closed again.
			ActivityHelper.configureFloatingMenu(getContext(), floatingActionMenu, 6);

			if (drawerLayout != null) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}

			super.onDestroyView();
		}

		@Override
		public boolean onResult(boolean force) {
			// The embedded chart host is reloaded when the parent reports a change, or always when
			// forced.
			if (!super.onResult(force) && !force) {
				return false;
			}

			if (mainFragment != null) {
				mainFragment.refreshPeriod();
			}

			return true;
		}

		@Override
		public void onResume() {
			super.onResume();

			if (drawerLayout != null) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// Builds the embedded host with no tabs, filter or icons. It takes the account
			// selection and the period and invoice dates from getArguments(), and puts it in
			// fragment_frame_container. The floating menu is then set up with 4.
			removeTabStrip();

			(mainFragment = new MainGraphFragment()).setMonthMillis(-1L);
			// Hiding the filter is also passed down to each chart through updateGraph.
			mainFragment.setHideMenuFilter(true);
			mainFragment.setShowIcons(false);
			mainFragment.setArguments(createArgs());
			mainFragment.setSelectedAccounts(getAccountSelection());
			mainFragment.setEndMillis(getArguments().getLong("dataFim"));
			mainFragment.setScreenTitle(getArguments().getString("subtitle"));
			mainFragment.setStartMillis(getArguments().getLong("dataInicio"));
			mainFragment.setSelectedId(getArguments().getLong("dataFatura"));
			mainFragment.setFloatingActionButton(4);

			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_frame_container, mainFragment, "fragment_container");
			transaction.commit();

			ActivityHelper.configureFloatingMenu(getContext(), floatingActionMenu, 4);
		}

		@Override
		protected boolean hasTabs() {
			return false;
		}

		@Override
		protected int getLayoutResId() {
			return R.layout.fragment_frame;
		}

		@Override
		protected boolean shouldShowShowcase() {
			return false;
		}

		@Override
		protected int getTitleResId() {
			return R.string.screen_fatura_grafico;
		}
	}

	//***********************************************************************************************

	public static class BudgetGraphFragment extends GraphFragment {

		private MainGraphFragment mainFragment;

		@Override
		protected void setupTabStrip() {
			// Same landscape rule as the invoice screen.
			super.setupTabStrip();

			if (appBarLayout == null) {
				return;
			}
			if (screenOrientation != Configuration.ORIENTATION_LANDSCAPE) {
				return;
			}

			((AppBarLayout.LayoutParams) appBarLayout.getChildAt(0).getLayoutParams()).setScrollFlags(0);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// Does not call super, so no chart-type or initial-balance items are added. Unlike the
			// invoice screen, the filter item stays visible.
			inflater.inflate(R.menu.menu_default, menu);

			if (getActivity() != null) {
				getActivity().onCreateOptionsMenu(menu);
			}
		}

		@Override
		public boolean onResult(boolean force) {
			// Same rule as the invoice screen: reload the embedded host on change or when forced.
			if (!super.onResult(force) && !force) {
				return false;
			}

			if (mainFragment != null) {
				mainFragment.refreshPeriod();
			}

			return true;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// The embedded host takes the account selection, dataAtual and subtitle from getArguments(). No
			// invoice date is set, so the charts filter by date range only.
			removeTabStrip();

			(mainFragment = new MainGraphFragment()).setShowIcons(false);
			mainFragment.setArguments(createArgs());
			mainFragment.setSelectedAccounts(getAccountSelection());
			mainFragment.setMonthMillis(getArguments().getLong("dataAtual"));
			mainFragment.setScreenTitle(getArguments().getString("subtitle"));

			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_frame_container, mainFragment, "fragment_container");
			transaction.commit();
		}

		@Override
		protected boolean hasTabs() {
			return false;
		}

		@Override
		protected int getLayoutResId() {
			return R.layout.fragment_frame;
		}

		@Override
		protected boolean shouldShowShowcase() {
			return false;
		}

		@Override
		protected int getTitleResId() {
			return R.string.screen_orcamentos_graficos;
		}
	}

}
