/*
 * Shows reminder transactions from a recent window, grouped by reminder date. A background task
 * reads accounts, categories and the reminders from six days before today up to today. setData
 * then stores them, and loadData builds one list section per reminder date. fillData records the
 * DataManager version, and onResult reloads only when forced or when that version has moved. The
 * account filter is the host bundle's "contas" list; with none, all active accounts are shown.
 * While attached, the activity's app bar scrolls with the list, and it is reset on detach.
 */
package app.transactions;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import com.obnotec.R;
import com.obnotec.utils.Analytics;
import com.obnotec.utils.DateMoneyUtils;

import app.database.DatabaseHelper;
import app.dao.TransacaoDao;
import app.model.Account2;
import app.model.Category;
import app.model.Transaction;
import app.billing.AccountManager2.AccountBalance;
import app.billing.CategoryManager.CategoryNode;
import com.obnotec.model.types.AccountTransactionType;
import app.cache.DataManager;
import app.callback.Refreshable;
import com.github.amlcurran.showcaseview.ShowcaseView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class NotificationsFragment extends RecyclerListFragment implements Refreshable {
	
	private CoordinatorLayout coordinatorLayout;
	private AppBarLayout appBarLayout;
	/**
	 * DataManager version recorded by the last fillData; onResult reloads only when the current
	 * version differs from it.
	 */
	private int lastSeenCount = 0;

	/**
	 * An empty arguments bundle lets setData put the "contas" list without a null check.
	 */
	public NotificationsFragment() {
		Bundle args = new Bundle();
		setArguments(args);
	}

  /**
   * Returns the activity's app bar to offset 0, then runs a one-pixel nested pre-scroll with a
   * null target through its behavior; it does nothing unless both views were found and the bar has
   * a CoordinatorLayout behavior.
   */
  private void scrollAppBarToTop() {
    if (appBarLayout != null && coordinatorLayout != null && appBarLayout.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
      CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
      AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();

      if (behavior != null) {
        behavior.setTopAndBottomOffset(0);
        behavior.onNestedPreScroll(coordinatorLayout, appBarLayout, null , 0, 1 , new int[2] );
      }
    }
  }
	
	@Override
	protected Map<String, Object> buildTransactionItem( Transaction t, BigDecimal amount, AccountBalance sourceAccount, AccountBalance targetAccount, CategoryNode category) {
		// Keeps the superclass item and replaces only its "descricao" title.
		Map<String, Object> item = super.buildTransactionItem(t, amount, sourceAccount, targetAccount, category);

		String title = DateMoneyUtils.formatMediumDateMillis(t.getDate());
		title += " | ";
		// Runs of whitespace, line breaks included, collapse to one space; the description must
		// not be null.
		title += t.getDescription().replaceAll("\\s+", " ");

		// A positive due day appends the due and closing days, e.g. due 10 and closing 3 give
		// "<date> | Rent (10 / 3)"; a null or zero due day adds nothing.
		if (t.getDueDay() != null && t.getDueDay().compareTo(0) > 0) {
			title += " (" + t.getDueDay() + " / " + t.getClosingDay() + ')';
		}

		item.put("descricao", title);
		return item;
	}
	
	private void showTutorial() {
		ShowcaseView.Builder sequence = new ShowcaseView.Builder(getActivity());
		sequence.replaceEndButton(R.layout.showcase_custom_buttom);
		sequence.hideOnTouchOutside();
		sequence.setStyle(R.style.CustomShowcaseTheme);
		sequence.setContentTitle(getResources().getText(R.string.showcase_title_notificacoes));
		sequence.setContentText(getResources().getText(R.string.showcase_body_notificacoes));
		// With singleShot the library shows this showcase only once for the given id.
		sequence.singleShot(520L);
		sequence.build().setButtonText(getResources().getText(R.string.showcase_entendi));
	}

	@Override
    protected void fillData() {
		// The version is recorded before loading starts, so a change made while the task runs
		// still triggers a reload on the next onResult.
		lastSeenCount = DataManager.getInstance().getVersion();
		new NotificationsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void setData(List<AccountBalance> accounts, List<CategoryNode> categories, List<Transaction> transactions) {
		// Copies the host's account selection into the arguments for loadData's filter; without
		// the key, earlier arguments are kept.
		if(getHostBundle().containsKey("contas"))
			getArguments().putIntegerArrayList("contas", getHostBundle().getIntegerArrayList("contas"));
		
		super.setData(accounts, categories, transactions);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appbar_layout);
		coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinator_layout);
		
		setHasOptionsMenu(true);
			
		// Tutorial and analytics run only on a fresh creation, not on a restore from saved state.
		if (savedInstanceState == null) {
			showTutorial();
			String fragmentName = getResources().getString(R.string.screen_transacoes_notificacoes);
			Analytics.sendScreenName(getActivity().getClass().getSimpleName() + " - " + fragmentName);
		}
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_default, menu);

		// The activity then adds its own items to the same menu.
		if (getActivity() != null)
			getActivity().onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void loadData() {
		adapter.clearItems();
		
		Map<Integer, Category> mapCategories = new TreeMap<Integer, Category>();
		for(Category c : getCategories())
			mapCategories.put(c.getCategoryId(), c);
		
		Set<Integer> selectedAccounts = new TreeSet<Integer>();
		if(getArguments() != null && getArguments().getIntegerArrayList("contas") != null)
			for(Integer i : getArguments().getIntegerArrayList("contas"))
				selectedAccounts.add(i);
		
		// Without an explicit account filter, every active account is shown
		boolean addAllAccounts = selectedAccounts.isEmpty();
		
		Map<Integer, Account2> mapAccounts = new TreeMap<Integer, Account2>();
		for(Account2 a : getAccounts()) {
			mapAccounts.put(a.getAccountId(), a);
			
			// Only the fallback skips inactive accounts; an explicit selection is used as given.
			if(addAllAccounts && a.isActive())
				selectedAccounts.add(a.getAccountId());
		}
		
		long lastDate = 0;
		List<Map<String, Object>> daySection = new ArrayList<Map<String,Object>>();
		
		// Transactions are grouped into one section per reminder date; a null transaction flushes the last section
		while(true) {
			// Removes transactions from the head of getTransactions, draining that list; once it
			// is empty t is null, which flushes the open section and ends the loop.
			Transaction t = getTransactions().isEmpty() ? null : getTransactions().remove(0);

			// Transactions whose source account is not selected are consumed and skipped; the null
			// sentinel always passes.
			if(t == null || selectedAccounts.contains(t.getSourceAccountId())) {
				Calendar calendar = null;
				
				if(t != null) {
					calendar = DateMoneyUtils.getCalendar(t.getDate());
					// The reminder date is the transaction date moved back by its order in days,
					// e.g. the 10th with order 3 groups under the 7th.
					calendar.add(Calendar.DATE, -t.getOrder());
				}
				
				// A changed reminder date closes the open section, and only consecutive
				// transactions share one, so the list must arrive ordered by that date; while
				// lastDate is still 0 no header is added.
				if(t == null || lastDate != calendar.getTimeInMillis()) {
					if(lastDate != 0) {
						String title = getString(R.string.txt_data_lembrete,
								DateMoneyUtils.formatMediumDateMillis(lastDate));
						
						adapter.addSection(title, null, false, daySection);
					}			
					
					// The last item of the closing section gets divider set to false.
					if(!daySection.isEmpty())
						daySection.get(daySection.size() - 1).put("divider", Boolean.FALSE);
				
					if(t == null)
						break;
					
					lastDate = calendar.getTimeInMillis();
					daySection = new ArrayList<Map<String,Object>>();
				}
	
				// DESPESA-type amounts are negated; other types keep their sign.
				BigDecimal amount = 
						AccountTransactionType.DESPESA.matches(t.getType()) ? t.getAmount().negate() : t.getAmount();
	
				AccountBalance targetAccount = t.getTargetAccountId() != null ? (AccountBalance) mapAccounts.get(t.getTargetAccountId()) : null;
				
				// Lookups give null for ids absent from the loaded accounts or categories.
				Map<String, Object> item = buildTransactionItem(t, amount, (AccountBalance) mapAccounts.get(t.getSourceAccountId()), targetAccount, (CategoryNode) mapCategories.get(t.getCategoryId()));
				daySection.add(item);			
			}
		}
		
		adapter.notifyDataSetChanged();
		
		restoreScrollPosition();
		setEmptyVisible(adapter.getItemCount() == 0);
	}

	protected void enableAppBarScrolling() {
		if (appBarLayout == null)
			return;

		final View firstChild = appBarLayout.getChildAt(0);


		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) firstChild.getLayoutParams();
		// Scroll plus enterAlways lets the bar hide as the list scrolls up and return on any
		// downward scroll; the first child must carry AppBarLayout.LayoutParams.
		params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
	}

	@Override
	public void onDetach() {
    scrollAppBarToTop();
		super.onDetach();
	}

	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			return super.onOptionsItemSelected(item);
		}

	@Override
	public boolean onResult(final boolean force) {
		// Returns whether a reload was started.
		if (force || DataManager.getInstance().getVersion() != lastSeenCount) {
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

		enableAppBarScrolling();
	}
	
	private class NotificationsLoadTask extends AsyncTask<Void, Void, Object[]> {

		private long startMillis;
		private long endMillis;
		
		public NotificationsLoadTask() {
			Calendar calendar = DateMoneyUtils.getToday();
			// The window runs from six days before today to today, both taken from getToday and
			// fixed when the task is constructed.
			calendar.add(Calendar.DATE, -6);
			startMillis = calendar.getTimeInMillis();
			
			endMillis = DateMoneyUtils.getToday().getTimeInMillis();
		}
		
		@Override
		protected void onPreExecute() {
			setLoadingVisible(true);
		}

		@Override
		protected Object[] doInBackground(Void... params) {
			List<AccountBalance> accounts = DataManager.getInstance().getAccounts();
			List<CategoryNode> categories = DataManager.getInstance().getCategories();

			SQLiteDatabase db = DatabaseHelper.getInstance(getActivity());

			TransacaoDao dao = new TransacaoDao(getActivity());
			List<Transaction> transactions = dao.listarLembretes(db, startMillis, endMillis);

			return new Object[]{accounts, categories, transactions};
		}

		@Override
		protected void onPostExecute(Object[] result) {
			// Drops the result if the fragment was removed while loading, so setData and loadData
			// never run on a detached fragment.
			if(result == null || result.length != 3 || !isAdded())
				return;

			setData((List<AccountBalance>) result[0], (List<CategoryNode>) result[1], (List<Transaction>) result[2]);

			// loadData must follow setData so it reads the new lists and account filter.
			loadData();
			setLoadingVisible(false);
		}
	}
	
	
	
}
