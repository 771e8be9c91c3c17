/*
 * Lists the transactions that TransacaoDao.listarPendentesAte returns up to the end date passed in
 * the "dataFim" argument. fillData records the DataManager version and starts a background load of
 * accounts, categories and those transactions. The result goes through setData and then the
 * inherited loadData. onResume calls onResult, which reloads only when forced or when that version
 * has changed. setData copies the host bundle's "contas" list into the arguments. While attached,
 * the activity's app bar scrolls with the list, and it is reset on detach.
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

import app.database.DatabaseHelper;
import app.dao.TransacaoDao;
import app.model.Transaction;
import app.billing.AccountManager2.AccountBalance;
import app.billing.CategoryManager.CategoryNode;
import app.cache.DataManager;
import app.callback.Refreshable;
import com.github.amlcurran.showcaseview.ShowcaseView;

import java.util.List;

public class OverdueTransactionsFragment extends RecyclerListFragment implements Refreshable {
	
	private CoordinatorLayout coordinatorLayout;
	private AppBarLayout appBarLayout;
	private long endDate;
	/**
	 * DataManager version recorded by the last fillData, compared in onResult.
	 */
	private int lastSeenCount = 0;

	public OverdueTransactionsFragment() {
		Bundle args = new Bundle();
		setArguments(args);
	}

  /**
   * Returns the activity's app bar to offset 0 and runs a one-pixel nested pre-scroll through its
   * behavior, only when both views and the behavior exist.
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
	
	private void showTutorial() {
		ShowcaseView.Builder sequence = new ShowcaseView.Builder(getActivity());
		sequence.replaceEndButton(R.layout.showcase_custom_buttom);
		sequence.hideOnTouchOutside();
		sequence.setStyle(R.style.CustomShowcaseTheme);
		sequence.setContentTitle(getResources().getText(R.string.showcase_title_nconsolidadas));
		sequence.setContentText(getResources().getText(R.string.showcase_body_nconsolidadas));
		sequence.singleShot(530L);
		sequence.build().setButtonText(getResources().getText(R.string.showcase_entendi));
	}

	@Override
    protected void fillData() {
		lastSeenCount = DataManager.getInstance().getVersion();
		// Uses the thread pool executor, so this load does not queue behind other AsyncTasks on
		// the serial executor.
		new OverdueLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void setData(List<AccountBalance> accounts, List<CategoryNode> categories, List<Transaction> transactions) {
		// Copies the host's account selection into the arguments before super.setData; without the
		// key, earlier arguments stay.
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

		// Bundle.getLong yields 0 when "dataFim" is missing; onResume follows onCreate, so any
		// load started from the lifecycle sees this value.
		endDate = getArguments().getLong("dataFim");
		// Tutorial and analytics run only on a fresh creation, not on a restore.
		if (savedInstanceState == null) {
			showTutorial();
			String fragmentName = getResources().getString(R.string.screen_transacoes_atrasadas);
			Analytics.sendScreenName(getActivity().getClass().getSimpleName() + " - " + fragmentName);
		}
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_default, menu);

		if (getActivity() != null)
			getActivity().onCreateOptionsMenu(menu);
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
		// Reloads when forced or when DataManager's version differs from the one fillData
		// recorded; the return value tells whether a load started.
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

	private class OverdueLoadTask extends AsyncTask<Void, Void, Object[]> {

		public OverdueLoadTask() {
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
			// endDate is read from the fragment on the background thread.
			List<Transaction> transactions = dao.listarPendentesAte(db, endDate);

			return new Object[]{accounts, categories, transactions};
		}

		@Override
		protected void onPostExecute(Object[] result) {
			// Drops the result if the fragment was removed while loading, so setData and loadData
			// never run on a detached fragment.
			if(result == null || result.length != 3 || !isAdded())
				return;

			setData((List<AccountBalance>) result[0], (List<CategoryNode>) result[1], (List<Transaction>) result[2]);

			// loadData must follow setData so it sees the new lists and account selection.
			loadData();
			setLoadingVisible(false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		enableAppBarScrolling();
	}
	
}
