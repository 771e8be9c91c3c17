/*
 * Shows transactions one month per page. The outer fragment builds a TransactionsContainerFragment
 * for each period through newFragment. Each container hosts a TransactionListFragment, which loads
 * balances, categories and month transactions on a pool thread and hands them to the list. The
 * "saldoInicial" flag in "MeconPreferences" is shared state: isPreviousBalanceIncluded reads it,
 * and the menu toggle writes it and calls onResult(true). An "updateSaldoInicial" event also
 * triggers a refresh; it is subscribed in onCreate and unsubscribed in onDestroy. The
 * recurring-edit dialog callback picks which editor call to make.
 */
package app.transactions;

import com.github.amlcurran.showcaseview.ShowcaseView;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import app.cache.DataManager;
import app.events.EventHub;
import com.obnotec.R;
import com.obnotec.controller.activities.ActivityHelper;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.DialogUtils;

/**
 * Shows the transaction list, one page per period.
 */
public class TransactionsFragment2 extends DateTabFragment implements DialogUtils.DialogListener {

	/**
	 * Displays the transactions of one month.
	 */
	public static class TransactionListFragment extends RecyclerListFragment {

		/** Month selected for this tab. */
		private long selectedDate;

		/** Date used for months before the current one. */
		private long fallbackDate;

		/**
		 * Returns the selected date for future months, the fallback date for past months
		 * and today's date for the current month.
		 */
		@Override
		protected long getRowLimit() {
			// Both sides are normalized to the first day of their month, so only the month is
			// compared. For example, with selectedDate on the 20th of the current month, both
			// values equal that month's first day, neither branch is taken, and the inherited
			// todayMillis is returned.
			long currentDate = DateMoneyUtils.getCurrentFirstDayOfMonthMillis();
			long selectedMonth = DateMoneyUtils.getFirstDayOfMonthMillis(selectedDate);
			if (selectedMonth > currentDate) {
				return selectedDate;
			}
			if (selectedMonth < currentDate) {
				return fallbackDate;
			}
			return todayMillis;
		}

		/**
		 * Sets the date used for months before the current one.
		 */
		public void setFallbackDate(long fallbackDate) {
			this.fallbackDate = fallbackDate;
		}

		/**
		 * Defines the month shown by this fragment.
		 */
		public void setSelectedDate(long selectedDate) {
			this.selectedDate = selectedDate;
		}

        @Override
        public boolean isPreviousBalanceIncluded() {
            // This is the same preference file and key that the outer fragment's menu toggle
            // writes; when the key was never written, the previous balance is included.
            SharedPreferences prefs = getActivity().getSharedPreferences("MeconPreferences",
                    Context.MODE_PRIVATE);

            return prefs.getBoolean("saldoInicial", true);
        }

		@Override
		protected boolean hasRunningBalance() {
			return true;
		}

		@Override
		protected boolean hasPreviousBalanceRow() {
			return true;
		}

		@Override
		protected boolean keepsScrollPosition() {
			// The list keeps its scroll position only on the tab whose month start equals the
			// "dataAtual" argument; the arguments come from the container, which got them from
			// createArgs.
			return DateMoneyUtils.getFirstDayOfMonthMillis(selectedDate) == getArguments().getLong(
					"dataAtual");
		}

		/**
		 * Loads one month's data off the main thread and passes it to the list in a fixed
		 * positional order.
		 */
		private class LoadTransactionsTask extends AsyncTask<Void, Void, Object[]> {

			/** Selected month start. */
			private long periodStart;

			public LoadTransactionsTask() {
				// The month start is taken once, when the task is built, so changing selectedDate
				// while the task runs does not change what it queries.
				periodStart = DateMoneyUtils.getFirstDayOfMonthMillis(selectedDate);
			}

			@Override
			protected void onPreExecute() {
				setLoadingVisible(true);
			}

			@Override
			protected Object[] doInBackground(Void... params) {

				// The three queries run one after another on the worker thread; setData receives
				// them by array position, so this order must match the casts in onPostExecute.
				List<?> result = DataManager.getInstance().getBalancesByDate(periodStart);

				List<?> previa = DataManager.getInstance().getCategories();

				List<?> last = DataManager.getInstance().getTransactionsByMonth(periodStart);

				return new Object[]{result, previa, last};
			}

			@Override
			protected void onPostExecute(Object[] result) {
				// Guards the positional casts below against a missing or short result array.
				if (result == null || result.length != 3) {
					return;
				}
				// The fragment may have been detached while the queries ran; in that case nothing
				// is touched and the loading indicator is left as it was.
				if (!isAdded()) {
					return;
				}
				// The lists are stored before loadData runs, so loadData works on the freshly
				// fetched data.
				setData((List) result[0], (List) result[1] , (List) result[2]);
                loadData();
				setLoadingVisible(false);
			}
		}

        @Override
        protected void fillData() {
            // The thread pool executor lets several month tabs load at the same time instead of
            // queuing on AsyncTask's default serial executor.
            new LoadTransactionsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

	/**
	 * Hosts the list fragment for the selected month.
	 */
	public static class TransactionsContainerFragment extends PeriodFragment {

		/** Inner transaction list fragment. */
		private TransactionListFragment fragment;

		@Override
		public void refreshPeriod() {
			// The inner list is null until onViewCreated has run, so a refresh before that only
			// updates the period.
			super.refreshPeriod();
			if (fragment != null) {
				fragment.fillData();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_frame, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// The inner fragment is built only on first creation; after a restore the existing one
			// is looked up by its tag.
			if (savedInstanceState == null) {
				fragment = new TransactionListFragment();
				// The fallback date is the period end and the selected date is the period start,
				// which getRowLimit compares against the current month.
				fragment.setFallbackDate(getEndMillis());
				fragment.setArguments(getArguments());
				fragment.setSelectedDate(getStartMillis());
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				// The tag lets the else branch below find this same child fragment after the state
				// is restored.
				transaction.replace(R.id.fragment_frame_container, fragment, "current_name");
				transaction.commit();
			} else {
				// A restored child keeps its arguments but not its date fields, so both dates are
				// set again here. If no child is found, fragment stays null and refreshPeriod and
				// onPeriodReset skip it.
				fragment = (TransactionListFragment) getChildFragmentManager().findFragmentByTag(
						"current_name");
				if (fragment != null) {
					fragment.setFallbackDate(getEndMillis());
					fragment.setSelectedDate(getStartMillis());
				}
			}
		}

		@Override
		public void onPeriodReset() {
			if (fragment != null) {
				// Resetting the period drops the remembered scroll position, so the list does not
				// jump back to an old row.
				fragment.clearSavedPosition();
			}
		}

		@Override
		protected boolean isLimitedToToday() {
			return false;
		}

		@Override
		public Fragment createContentFragment() {
			// The container is its own content fragment.
			return this;
		}
	}

	/**
	 * Opens the correct transaction editor for the selected entry.
	 */
	private void openTransactionEditor(Integer transactionId, Long selectedDate, boolean recursive) {
		ActivityHelper.openFutureTransaction(getActivity(), transactionId, selectedDate, recursive);
	}

	/**
	 * Displays the onboarding tutorial for this screen.
	 */
	private void showTutorial() {
		ShowcaseView.Builder showCaseBuilder = new ShowcaseView.Builder(this.getActivity());
		showCaseBuilder.replaceEndButton(R.layout.showcase_custom_buttom);
		showCaseBuilder.hideOnTouchOutside();
		showCaseBuilder.setStyle(R.style.CustomShowcaseTheme);
		showCaseBuilder.setContentTitle(getResources().getText(R.string.showcase_title_transacoes));
		showCaseBuilder.setContentText(getResources().getText(R.string.showcase_body_transacoes));
		// singleShot makes ShowcaseView record this id once the tutorial has been shown, so later
		// calls do not show it again.
		showCaseBuilder.singleShot(510L);
		ShowcaseView showcase = showCaseBuilder.build();
		showcase.setButtonText(getResources().getText(R.string.showcase_entendi));
		LayoutInflater li = LayoutInflater.from(getActivity());
		// The showcase is passed as parent only so the layout params resolve; the view is attached
		// by the addView call below with full-size params.
		View swipeAction = li.inflate(R.layout.swipe_gesture, showcase, false);
		swipeAction.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT));
		showcase.addView(swipeAction);
	}

	@Override
    protected int getLayoutResId() {
        return R.layout.fragment_viewpager;
    }

	@Override
	protected int getTitleResId() {
		return R.string.screen_transacoes;
	}

	@Override
	protected boolean isFilterEnabled() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setHasOptionsMenu(true);
		// The tutorial is shown only on first creation, so a restore does not show it again; the
		// "updateSaldoInicial" listener is registered on every creation because onDestroy removes it.
		if (savedInstanceState == null) {
			showTutorial();
		}
            EventHub.subscribe("updateSaldoInicial", getActivity(), new EventHub.SyncListener() {
                @Override
                public void onEvent(androidx.fragment.app.FragmentActivity activity, Object... args) {
                    // Invalidating the menu makes onCreateOptionsMenu run again and reread the
                    // checked state from preferences; onResult(true) then refreshes as the menu
                    // toggle does.
                    getActivity().supportInvalidateOptionsMenu();
                    onResult(true);
                }
            });

	}


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_transacoes, menu);
        // The menu is inflated before this check, so a detached fragment still gets its own items
        // but skips the activity's items and the preference lookup.
        if(getActivity() == null) return;
        getActivity().onCreateOptionsMenu(menu);
        // The item count is read once; the loop only looks for the initial-balance item.
        for (int i = 0, l = menu.size(); i < l; i++) {
            final MenuItem menuItem = menu.getItem(i);
            if (menuItem.getItemId() == R.id.menu_item_saldoinicial) {
                SharedPreferences prefs = getActivity().getSharedPreferences("MeconPreferences",
                    Context.MODE_PRIVATE);
                boolean isChecked = prefs.getBoolean("saldoInicial", true);

                menuItem.setChecked(isChecked);
                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Android does not toggle checkable options-menu items by itself, so the
                        // state is flipped here and the new value is then stored.
                        item.setChecked(!item.isChecked());
                        SharedPreferences prefs = getActivity().getSharedPreferences("MeconPreferences",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editPrefs = prefs.edit();

                        editPrefs.putBoolean("saldoInicial", item.isChecked());
                        editPrefs.apply();
                        // Reloads the pages so they read the updated preference through
                        // isPreviousBalanceIncluded.
                        onResult(true);
                        // Returning true marks the click as handled, so it is not passed on to onOptionsItemSelected.
                        return true;
                    }
                });
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in onCreate for the same event name and activity.
        EventHub.unsubscribe("updateSaldoInicial", getActivity());
    }

    @Override
	public PeriodFragment newFragment() {
		TransactionsContainerFragment newFragment = new TransactionsContainerFragment();
		// These arguments are later copied to the inner list fragment, where keepsScrollPosition
		// reads "dataAtual" from them.
		newFragment.setArguments(createArgs());
		return newFragment;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_hoje:
				// Reselects the outer fragment's current selectedDate, passing true as
				// selectDate's second argument.
				selectDate(selectedDate, true);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onMultiChoiceConfirm(DialogUtils.DialogAction type, Bundle values, boolean[] selected) {

	}

	@Override
	public void onSingleChoiceClick(DialogUtils.DialogAction type, Bundle values, int selectedIndex) {
		// Only the recurring-edit choice dialog is handled; answers from any other dialog type are
		// ignored.
		if (!DialogUtils.DialogAction.EDITAR_RECURSIVA.matchesCode(type)) {
			return;
		}
		int trsId = values.getInt("trsId");
		long trsData = values.getLong("trsData");
		long trsDataInicio = values.getLong("trsDataInicio");
		// Index 0 opens a non-recursive edit at the occurrence date and index 1 a recursive edit
		// at that date. Any other index opens a recursive edit at the start date trsDataInicio.
		switch (selectedIndex) {
			case 0:
				openTransactionEditor(trsId, trsData, false);
				break;
			case 1:
				openTransactionEditor(trsId, trsData, true);
				break;
			default:
				openTransactionEditor(trsId, trsDataInicio, true);
				break;
		}
	}

	@Override
	public void onCancelClick(DialogUtils.DialogAction type, Bundle values) {

	}

	@Override
	public boolean onPositiveClick(DialogUtils.DialogAction type, Object... values) {
		return false;
	}

	@Override
	public boolean onNegativeClick(DialogUtils.DialogAction type, Object... values) {
		return false;
	}

}
