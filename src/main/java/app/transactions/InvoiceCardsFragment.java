/*
 * Shows credit card invoices as cards in a date-paged list, filtered three ways by a spinner in
 * the toolbar. The outer fragment owns the spinner and the filter choice, and turns the choice
 * into a list of month dates for its date tabs; each page is a CardsListFragment that reads the
 * same "tipoFaturas" argument. Each page loads invoices on a background AsyncTask, sorts them,
 * splits them into active, blocked and inactive sections, and builds the row maps the adapter
 * shows. The card's overflow menu starts the payment flow. When a payment already exists, a choice
 * dialog is shown and its answer returns through onSingleChoiceClick.
 */
package app.transactions;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionMenu;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.obnotec.R;
import com.obnotec.controller.activities.ActivityHelper;
import com.obnotec.controller.activities.CartaoCreditoActivity;
import com.obnotec.controller.activities.MeconApplication;
import com.obnotec.controller.activities.ParentActivity;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.DialogUtils;
import com.obnotec.utils.NullSafeComparator;
import com.tonicartos.superslim.LayoutManager;

import app.accounts.list.AccountListAdapter2;
import app.cache.DataManager;
import app.database.DatabaseHelper;
import app.billing.InvoiceManager;
import app.model.Account2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvoiceCardsFragment extends DateTabFragment implements DialogUtils.DialogListener {

	/**
	 * The spinner's selected position is stored straight into filterType, so these values must
	 * stay equal to the positions of the spinner items built in setToolbarSpinnerVisible.
	 */
	public static int FILTER_ALL = 0;
	public static int FILTER_PAYABLE = 1;
	public static int FILTER_TODAY = 2;

	private DrawerLayout drawerLayout;
	private FloatingActionMenu fabMenu;
	private Spinner spinnerView;
	/**
	 * Holds one of the FILTER_* values; it is read from the "tipoFaturas" argument in
	 * onViewCreated and passed to each page through createArgs().
	 */
	private int filterType;
	/**
	 * Attaching the listener and then calling setSelection fires one callback that is not a user
	 * choice; this flag swallows that first call.
	 */
	private boolean spinnerInitialized = false;
	private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			// Ignore the first callback fired once the listener is attached
			if (!spinnerInitialized) {
				spinnerInitialized = true;
				return;
			}
			Spinner spinner = (Spinner) adapterView;
			if (spinner != null) {
				// The new position becomes the filter and is written into the shared args, so
				// pages created later by newFragment open with the same filter.
				filterType = spinner.getSelectedItemPosition();
				createArgs().putInt("tipoFaturas", filterType);
				reloadInvoices();
				// Rebuilds the options menu so onCreateOptionsMenu can show or hide the "hoje"
				// item for the new filter.
				getActivity().invalidateOptionsMenu();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
			spinnerInitialized = true;
		}
	};

	/**
	 * Builds the date list for the tabs: FILTER_TODAY passes null; FILTER_ALL passes one entry,
	 * the first day of the selected month; FILTER_PAYABLE passes two, that day and the same day
	 * one month later.
	 */
	private void reloadInvoices() {
		List<Object> dates = null;
		if (filterType != FILTER_TODAY) {
			dates = new ArrayList<>();
			dates.add(DateMoneyUtils.getFirstDayOfMonthMillis(selectedDate));
			if (filterType == FILTER_PAYABLE) {
				// Also add the next month
				dates.add(DateMoneyUtils.addMonthsAndDays(DateMoneyUtils.getFirstDayOfMonthMillis(selectedDate), 1, 0));
			}
		}
		setDates(dates);
	}

	@Override
	public boolean onNegativeClick(DialogUtils.DialogAction action, Object... params) {
		return true;
	}

	@Override
	public void onSingleChoiceClick(DialogUtils.DialogAction action, Bundle bundle, int which) {
		// Handles the choice dialog opened from CardsListFragment.onMenuItemClick, whose bundle
		// carries the "cntId", "dataVencimento" and "pagamento" keys set in onMoreClick.
		if (DialogUtils.DialogAction.ADICIONAR_PGMFATURA.matchesCode(action)) {
			Integer cntId = bundle.getInt("cntId", -1);
			Long dataVenc = bundle.getLong("dataVencimento");
			// A bundle with no "cntId" gives the default -1, and nothing is opened.
			if (cntId < 0) {
				return;
			}
			// Item 0 is always the "new payment" entry; item k maps to existing payment k-1, so
			// with two existing payments, which == 2 opens the second one.
			if (which == 0) {
				ActivityHelper.openPaymentTransaction(getActivity(), dataVenc, cntId);
			} else {
				List existingTransactions = DateMoneyUtils.castToList(bundle.get("pagamento"));
				if (which <= existingTransactions.size()) {
					// Each payment label has the form id_millis_amount; anything that does not
					// split into exactly three parts is ignored.
					String[] strings = ((String) existingTransactions.get(which - 1)).split("_");
					if (strings.length == 3) {
						Long millis = DateMoneyUtils.parseLong(strings[1]);
						Integer id = DateMoneyUtils.toInteger(strings[0]);
						// A part that does not parse as a number returns before anything is
						// opened.
						if (id == null || millis == null) {
							return;
						}
						ActivityHelper.openFutureTransaction(getActivity(), id, millis, false);
					}
				}
			}
		}
	}

	@Override
	public void onMultiChoiceConfirm(DialogUtils.DialogAction action, Bundle bundle, boolean[] checkedItems) {
	}

	@Override
	public boolean onPositiveClick(DialogUtils.DialogAction action, Object... params) {
		return true;
	}

	@Override
	public void onCancelClick(DialogUtils.DialogAction action, Bundle bundle) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These views belong to the host activity, not to this fragment's layout; onDestroyView
		// puts them back to their shared state.
		fabMenu = (FloatingActionMenu) getActivity().findViewById(R.id.fab_button);
		drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.filter_drawer_layout);
		setHasOptionsMenu(true);
		if (savedInstanceState == null) {
			// only show the tutorial when not restoring a saved state
			showTutorial();
		}
	}

	@Override
	protected boolean isFilterEnabled() { return false; }

	@Override
	protected boolean includesPastMonths() {
		return false;
	}

	@Override
	protected int getTitleResId() {
		return R.string.screen_fatura_cartoes;
	}

	@Override
	protected int getLayoutResId() { return R.layout.fragment_viewpager; }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.menu_fatura_cartoes, menu);
		if (getActivity() != null) {
			getActivity().onCreateOptionsMenu(menu);
		}
		// The "hoje" item is shown only while the FILTER_TODAY filter is selected.
		MenuItem item = menu.findItem(R.id.menu_item_hoje);
		if (item != null) {
			item.setVisible(filterType == FILTER_TODAY);
		}
	}

	@Override
	public void onDestroyView() {
		// Undoes what onViewCreated changed on the shared toolbar, FAB menu and drawer, because
		// the activity reuses them after this fragment's view is gone.
		setToolbarSpinnerVisible(true);
		ActivityHelper.setupFabMenu(getContext(), fabMenu, 6);
		if (drawerLayout != null) {
			// Unlocks the drawer that onResume locked closed.
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
		super.onDestroyView();
	}

	@Override
	public PeriodFragment newFragment() {
		// Each page gets the outer fragment's args, so its "tipoFaturas" filter matches the one
		// chosen in the spinner.
		CardsListFragment fragment = new CardsListFragment();
		fragment.setArguments(createArgs());
		return fragment;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_hoje:
				selectDate(selectedDate, true);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onResult(boolean changed) {
		// The date list is built again only when the parent reports that it actually refreshed.
		boolean refreshed = super.onResult(changed);
		if (refreshed) {
			reloadInvoices();
		}
		return refreshed;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (drawerLayout != null) {
			// Keeps the filter drawer closed and locked while this screen is showing.
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	/**
	 * Expects to be attached to an AppCompatActivity; the cast fails otherwise.
	 */
	private void setToolbarSpinnerVisible(boolean visible) {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (visible) {
			if (activity.getSupportActionBar() != null) {
				activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
			}
			if (spinnerView != null) {
				// The listener is removed before the adapter is cleared, so hiding the spinner
				// cannot fire a filter change.
				spinnerView.setOnItemSelectedListener(null);
				spinnerView.setVisibility(View.GONE);
				spinnerView.setAdapter(null);
			}
		} else {
			if (activity.getSupportActionBar() != null) {
				activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
			}
			if (spinnerView != null) {
				spinnerView.setVisibility(View.VISIBLE);
				// The listener is attached before setSelection, which is why spinnerListener skips
				// its first callback.
				spinnerView.setOnItemSelectedListener(spinnerListener);

				String[] spinnerItems = {
					getString(R.string.txt_faturas_abertas),
					getString(R.string.txt_faturas_a_pagar),
					getString(R.string.txt_todas_faturas)
				};
				ArrayAdapter<String> spinnerArrayAdapter = new ToolbarSpinnerAdapter(getContext(), R.layout.toolbar_spinner_item, spinnerItems);
				spinnerArrayAdapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdown_item);
				spinnerView.setAdapter(spinnerArrayAdapter);
				// Shows the filter that was already chosen, then applies it to the date tabs.
				spinnerView.setSelection(filterType);
				reloadInvoices();
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity != null) {
			fabMenu = (FloatingActionMenu) activity.findViewById(R.id.fab_button);
			Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
			if (toolbar != null) {
				spinnerView = (Spinner) toolbar.findViewById(R.id.spinner_toolbar);
			}
		}

		// Reads the filter before the spinner is shown, so setSelection can select the right item.
		filterType = createArgs().getInt("tipoFaturas", FILTER_ALL);
		// On restore the spinner is not set up again here.
		if (savedInstanceState == null) {
			setToolbarSpinnerVisible(false);
		}

		ActivityHelper.setupFabMenu(getContext(), fabMenu, 5);
	}

	/**
	 * Called only from onActivityCreated when there is no saved state, so recreating the activity
	 * does not show it again.
	 */
	private void showTutorial() {
		ShowcaseView.Builder showcaseBuilder = new ShowcaseView.Builder(getActivity());
		showcaseBuilder.replaceEndButton(R.layout.showcase_custom_buttom);
		showcaseBuilder.withMaterialShowcase();
		showcaseBuilder.setStyle(R.style.CustomShowcaseTheme);
		showcaseBuilder.setContentTitle(getResources().getText(R.string.showcase_title_faturas));
		showcaseBuilder.setContentText(getResources().getText(R.string.showcase_body_faturas));
		showcaseBuilder.singleShot(615L);
		showcaseBuilder.build().setButtonText(getResources().getText(R.string.showcase_entendi));
	}

	/**
	 * A single page of invoices. Its filterType comes from its own arguments, and its data is
	 * refreshed each time updatePeriod runs.
	 */
	public static class CardsListFragment extends PeriodFragment implements PopupMenu.OnMenuItemClickListener {

		private AccountListAdapter2 invoiceAdapter;
		private RecyclerView recyclerView;
		private View emptyView;
		private View loadingView;
		private Bundle menuBundle;
		private int filterType;
		/**
		 * Holds the sorted result of the last finished load; refreshSections reads it to build the
		 * sections.
		 */
		private List<InvoiceManager.Invoice> invoices = new ArrayList<>();
		private LoadInvoicesTask loadTask;

		AccountListAdapter2.OnCardClickListener itemListener = new AccountListAdapter2.OnCardClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				// A null item, such as a section header position, is ignored.
				Map<String, Object> element = invoiceAdapter.getItem(position);
				if (element == null) {
					return;
				}
				Intent intent = new Intent(getActivity(), ParentActivity.class);
				Integer cntId = (Integer) element.get("id");
				// The card's account id is sent as a one-item list together with its invoice date,
				// and the result comes back under request code 151.
				intent.putIntegerArrayListExtra("contas", new ArrayList<>(Collections.singleton(cntId)));
				intent.putExtra("dataAtual", (Long) element.get("dataFatura"));
				intent.putExtra("title", R.string.nav_cartao_credito);
				intent.putExtra("view", 'G');
				getActivity().startActivityForResult(intent, 151);
			}
			@Override
			public void onMoreClick(View v, int position) {
				Map<String, Object> element = invoiceAdapter.getItem(position);
				if (element == null) {
					return;
				}
				Bundle options = new Bundle();
				options.putInt("cntId", (Integer) element.get("id"));
				// The "id", "bloqueado" and "dataVencimento" entries are unboxed here, so
				// buildInvoiceMap must always fill them; a missing value throws
				// NullPointerException.
				options.putBoolean("bloqueado", (Boolean) element.get("bloqueado"));
				options.putLong("dataVencimento", (Long) element.get("dataVencimento"));
				ArrayList<String> pgm = (ArrayList<String>) DateMoneyUtils.castToList(element.get("pagamento"));
				// "pagamento" goes into the bundle only when it is not empty, so onMenuItemClick
				// can use its presence to tell whether a payment already exists.
				if (!pgm.isEmpty()) {
					options.putStringArrayList("pagamento", pgm);
				}
				showCardMenu(v, options);
			}
		};

		/**
		 * Builds the key-to-value row that one card reads, and the click listeners read "id",
		 * "dataFatura", "bloqueado", "dataVencimento" and "pagamento" back out of it.
		 */
		private Map<String, Object> buildInvoiceMap(InvoiceManager.Invoice invoice, BigDecimal displayedBalance) {
			InvoiceManager.CardInvoice cardInvoice = invoice.getCard();
			Map<String, Object> hm = new HashMap<>();
			hm.put("id", cardInvoice.getCardData().getAccountId());
			hm.put("nome", cardInvoice.getCardData().getName());
			hm.put("ativo", cardInvoice.getCardData().isActive());
			hm.put("dataFatura", invoice.getInvoiceDate());
			hm.put("faturaAtual", invoice.isOpen());
			hm.put("contaLetra", cardInvoice.getCardData().getLetter());
			hm.put("dataVencimento", invoice.getDueDate());
			hm.put("contaBandeira", cardInvoice.getCardData().getFlagId());
			hm.put("pagamento", invoice.getTransactionLabels());
			// Color.parseColor throws IllegalArgumentException when the stored color string cannot
			// be parsed.
			hm.put("contaCor", Color.parseColor(cardInvoice.getCardData().getColor()));
			hm.put("bloqueado", cardInvoice.getCardData().isPastDue(invoice.getInvoiceDate()));

			hm.put("negativo", displayedBalance.signum() >= 0);
			hm.put("saldo", DateMoneyUtils.formatCurrency(displayedBalance, true));

			// Limit figures are filled in only for FILTER_ALL; the other filters get a percentage
			// of 0.
			if (filterType == FILTER_ALL) {
				BigDecimal amountRemaining = invoice.getRemainingAmount();
				BigDecimal usedLimit = invoice.getTotals().getRemainder();
				hm.put("limiteUtilizado", DateMoneyUtils.formatCurrency(usedLimit, true));

				// "limiteDisponivel" is set only when the card has a positive credit limit.
				if (cardInvoice.getLimit().signum() > 0) {
					hm.put("limiteDisponivel", DateMoneyUtils.formatCurrency(amountRemaining, true));
				}
				int porcentagem = 100;
				// The percentage is the share of the limit that remains, computed at the scale of
				// the remaining amount and then cut to an int. For example, with a limit of
				// 1000.00 and 333.33 remaining, 33333.00 / 1000.00 gives 33.33, which becomes 33.
				// It stays 100 when there is no limit, nothing is used, or the remaining amount is
				// not below the limit.
				if (cardInvoice.getLimit().signum() > 0 && usedLimit.signum() > 0) {
					if (amountRemaining.compareTo(cardInvoice.getLimit()) < 0) {
						porcentagem = amountRemaining.multiply(new BigDecimal(100)).divide(cardInvoice.getLimit(), RoundingMode.HALF_UP).intValue();
					}
				}
				hm.put("limitePorcentagem", porcentagem);
			} else {
				hm.put("limitePorcentagem", 0);
			}
			// Statuses without a case here, such as NENHUM, leave "pgmCor" and "pgmStatus" unset.
			switch (invoice.getPaymentStatus(getNowMillis())) {
				case NAO_PAGO:
					hm.put("pgmCor", R.color.fatura_pgm_nao_pago);
					hm.put("pgmStatus", getString(R.string.txt_nao_pago));
					break;
				case PAGO:
					hm.put("pgmCor", R.color.fatura_pgm_pago);
					hm.put("pgmStatus", getString(R.string.txt_pago));
					break;
				case AGENDADO:
					hm.put("pgmCor", R.color.fatura_pgm_agendado);
					hm.put("pgmStatus", getString(R.string.txt_pagamento_agendado));
					break;
				case PARCIAL:
					hm.put("pgmCor", R.color.fatura_pgm_parcial);
					hm.put("pgmStatus", getString(R.string.txt_pagamento_parcial));
					break;
				case A_PAGAR:
					hm.put("pgmCor", R.color.fatura_pgm_a_pagar);
					hm.put("pgmStatus", getString(R.string.txt_a_pagar));
					break;
			}
			return hm;
		}

		private void setInvoices(List<InvoiceManager.Invoice> newInvoices) {
			invoices.clear();
			invoices.addAll(newInvoices);
			// Sort order: first by isActive with the arguments swapped, so that order is reversed;
			// then by updatedAt, but only when one of them is null or one is at or after
			// getMonthMillis(); then by payment status at the selected time; then by due date; and
			// finally by the cards' own ordering.
			Collections.sort(invoices, new Comparator<InvoiceManager.Invoice>() {
				@Override
				public int compare(InvoiceManager.Invoice invoice, InvoiceManager.Invoice invoice2) {
					Account2 card1 = invoice.getCard().getCardData();
					Account2 card2 = invoice2.getCard().getCardData();
					int result = NullSafeComparator.compareNullsFirst(card2.isActive(), card1.isActive());
					if (result != 0) {
						return result;
					}
					result = NullSafeComparator.compareNullsFirst(card1.getUpdatedAt(), card2.getUpdatedAt());
					if (result != 0) {
						// A card with a null updatedAt always sorts first in this step.
						if (card1.getUpdatedAt() == null) {
							return -1;
						}
						if (card2.getUpdatedAt() == null) {
							return 1;
						}
						if (card1.getUpdatedAt().compareTo(getMonthMillis()) >= 0 || card2.getUpdatedAt().compareTo(getMonthMillis()) >= 0) {
							return result;
						}
					}
					result = NullSafeComparator.compareNullsFirst(invoice.getPaymentStatus(getNowMillis()), invoice2.getPaymentStatus(getNowMillis()));
					if (result != 0) {
						return result;
					}
					result = NullSafeComparator.compareNullsFirst(invoice.getDueDate(), invoice2.getDueDate());
					if (result != 0) {
						return result;
					}
					return card1.compareTo(card2);
				}
			});
		}

		private void refreshSections() {
			List<Map<String, Object>> accounts = new ArrayList<>();
			List<Map<String, Object>> inactive = new ArrayList<>();
			List<Map<String, Object>> newlyBlocked = new ArrayList<>();
			for (InvoiceManager.Invoice invoice : invoices) {
				boolean isBlocked = invoice.getCard().getCardData().isPastDue(invoice.getInvoiceDate());

				// In FILTER_PAYABLE, invoices with status NENHUM or PAGO are dropped. The rest are
				// then limited by invoice date against getMonthMillis(): when it equals the first
				// day of the selected month, invoices after it are dropped; otherwise only an
				// exact match is kept.
				if (filterType == FILTER_PAYABLE) {
					InvoiceManager.Invoice.PaymentStatus paymentStatus = invoice.getPaymentStatus(getNowMillis());
					if (paymentStatus == InvoiceManager.Invoice.PaymentStatus.NENHUM || paymentStatus == InvoiceManager.Invoice.PaymentStatus.PAGO) {
						continue;
					}
					if (DateMoneyUtils.getFirstDayOfMonth(getNowMillis()).getTimeInMillis() == getMonthMillis()) {
						if (invoice.getInvoiceDate() > getMonthMillis()) {
							continue;
						}
					} else {
						if (invoice.getInvoiceDate() != getMonthMillis()) {
							continue;
						}
					}
				}
				// Except for FILTER_TODAY, blocked cards are not shown
				if (filterType != FILTER_TODAY && isBlocked) {
					continue;
				}
				// The balance shown on the card is the amount due at the selected time, not the
				// invoice total.
				BigDecimal displayedBalance = invoice.getAmountDueAt(getNowMillis());
				Map<String, Object> content = buildInvoiceMap(invoice, displayedBalance);

				// A non-null updatedAt puts the card in the blocked section whether or not it is
				// active; only cards with a null updatedAt are split into active and inactive.
				if (invoice.getCard().getCardData().getUpdatedAt() != null) {
					newlyBlocked.add(content);
				} else if (invoice.getCard().getCardData().isActive()) {
					accounts.add(content);
				} else {
					inactive.add(content);
				}
			}

			// Sections are added in a fixed order: active cards with no header first, then
			// blocked, then inactive. Empty groups add no section.
			invoiceAdapter.clear();
			if (!accounts.isEmpty()) {
				// Only expand the active invoices section for FILTER_ALL
				invoiceAdapter.addSection(null, accounts, filterType == FILTER_ALL);
			}

			if (!newlyBlocked.isEmpty()) {
				// Only expand the blocked invoices section for FILTER_ALL
				invoiceAdapter.addSection(getString(R.string.txt_cartoes_bloqueados), newlyBlocked, filterType == FILTER_ALL);
			}

			// Only expand the inactive invoices section for FILTER_ALL
			if (!inactive.isEmpty()) {
				invoiceAdapter.addSection(getString(R.string.txt_cartoes_inativos), inactive, filterType == FILTER_ALL);
			}
			invoiceAdapter.notifyDataSetChanged();
			// Set after notifyDataSetChanged, so the empty view reflects the rebuilt item count.
			emptyView.setVisibility((invoiceAdapter.getItemCount() == 0) ? View.VISIBLE : View.GONE);
		}

		@Override
		protected boolean isLimitedToToday() {
			return true;
		}
		@Override
		public void refreshPeriod() {
			super.refreshPeriod();
			// Starts a new load each time the period changes; it uses the thread pool, and a load
			// still running is cancelled, so only the newest one fills the list.
			if (loadTask != null) {
				loadTask.cancel(false);
			}
			loadTask = new LoadInvoicesTask(filterType);
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		private class LoadInvoicesTask extends AsyncTask <Void, Void, List<InvoiceManager.Invoice>> {

			/**
			 * The filter is copied when the task is created, so a later change to the page's
			 * filterType does not change a load that is already running.
			 */
			private int filterType;

			public LoadInvoicesTask(int type) {
				filterType = type;
			}

			@Override
			protected List<InvoiceManager.Invoice> doInBackground(Void... voids) {
				Context context = MeconApplication.getAppContext();
				SQLiteDatabase db = DatabaseHelper.getInstance(context);
				// FILTER_ALL lists closed invoices, FILTER_PAYABLE lists due invoices, and any
				// other value lists the schedules for getMonthMillis() from the DataManager cache.
				if (filterType == FILTER_ALL) {
					return new InvoiceManager(context).listClosedInvoices(db);
				} else if (filterType == FILTER_PAYABLE) {
					return new InvoiceManager(context).listDueInvoices(db);
				} else {
					return DataManager.getInstance().getSchedules(getMonthMillis());
				}
			}

			@Override
			protected void onPreExecute() {
				setLoading(true);
			}

			@Override
			protected void onPostExecute(List<InvoiceManager.Invoice> results) {
				// When the fragment is no longer added, the results are dropped so that no
				// detached views are touched.
				if (isAdded()) {
					setInvoices(results);
					refreshSections();
					setLoading(false);
				}
			}
		}

		protected void setLoading(boolean show) {
			if (loadingView != null && isAdded()) {
				loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		}

		protected void showCardMenu(View anchor, Bundle bundle) {
			if (anchor == null || bundle == null || bundle.isEmpty()) {
				return;
			}
			// A copy of the bundle is kept because the popup's click callback arrives later and
			// has no parameters of its own.
			menuBundle = new Bundle(bundle);
			PopupMenu popup = new PopupMenu(getActivity(), anchor, Gravity.RIGHT);
			popup.setOnMenuItemClickListener(this);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.menu_fatura_more, popup.getMenu());
			// Hides the second menu item by its position for blocked cards, so reordering
			// menu_fatura_more changes which item is hidden.
			popup.getMenu().getItem(1).setVisible(!menuBundle.getBoolean("bloqueado", false));
			popup.show();
		}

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
				Intent it = new Intent(getActivity(), CartaoCreditoActivity.class);
				it.putExtra("cntId", cntId);
				getActivity().startActivity(it);
			} else if (menuItem.getItemId() == R.id.menu_pagar_fatura){
				// When existing payments are present, the user chooses between a new payment and
				// one of them; otherwise a new payment opens directly.
				if (menuBundle.get("pagamento") != null) {
					List existingTransactions = DateMoneyUtils.castToList(menuBundle.get("pagamento"));
					String[] options = new String[existingTransactions.size() + 1];
					options[0] = getString(R.string.txt_novo_pagamento);
					for (int i = 0; i < existingTransactions.size(); i++) {
						String[] strings = ((String) existingTransactions.get(i)).split("_");
						if (strings.length == 3) {
							// Each label id_millis_amount is shown as the formatted date and the
							// formatted amount; a label that does not split into three parts
							// becomes an empty entry, so positions still line up with
							// onSingleChoiceClick.
							options[i + 1] = DateMoneyUtils.formatMediumDateMillis(DateMoneyUtils.parseLong(strings[1])) + "     " + DateMoneyUtils.formatCurrency(new BigDecimal(strings[2]), true);
						} else {
							options[i + 1] = "";
						}
					}
					DialogUtils.showSingleChoiceDialog(getActivity().getSupportFragmentManager(),
							DialogUtils.DialogAction.ADICIONAR_PGMFATURA, R.string.txt_pagamento_ja_existe_escolha_opcao, options, -1, new Bundle(menuBundle));
				} else {
					Long dataVenc = menuBundle.getLong("dataVencimento");
					ActivityHelper.openPaymentTransaction(getActivity(), dataVenc, cntId);
				}
			}
			return false;
		}

		@Override
		public Fragment createContentFragment() {
			// The page is its own content, so the PeriodFragment base shows this fragment
			// directly.
			return this;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// The first load happens only on a fresh view; on restore, loading is left to later
			// updatePeriod calls.
			if (savedInstanceState == null) {
				refreshPeriod();
			}
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
			recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
			emptyView = rootView.findViewById(R.id.empty_data);
			loadingView = rootView.findViewById(R.id.loading);

			invoiceAdapter = new AccountListAdapter2(recyclerView.getContext());
			recyclerView.setAdapter(invoiceAdapter);
			recyclerView.setLayoutManager(new LayoutManager(recyclerView.getContext()));
			invoiceAdapter.setListener(itemListener);

			// Arguments must be set, as newFragment does, or getArguments returns null and this
			// line throws.
			Bundle args = getArguments();
			filterType = args.getInt("tipoFaturas", FILTER_ALL);

			int paddingBottom = getResources().getDimensionPixelOffset(R.dimen.main_padding_bottom);
			int paddingTop = getResources().getDimensionPixelOffset(R.dimen.value_thirteen);
			recyclerView.setPadding(recyclerView.getPaddingLeft(), paddingTop, recyclerView.getPaddingRight(), paddingBottom);

			// The payable filter gets its own empty state with no subtitle; the other filters
			// share the generic one.
			if (filterType == FILTER_PAYABLE) {
				emptyView.findViewById(R.id.textViewSubtitle).setVisibility(View.INVISIBLE);
				((TextView) emptyView.findViewById(R.id.textViewTitle)).setText(R.string.txt_nao_ha_faturas_pagar);
				((ImageView) emptyView.findViewById(R.id.imageView)).setImageResource(R.drawable.sem_dados_fatura);
			} else {
				emptyView.findViewById(R.id.textViewSubtitle).setVisibility(View.VISIBLE);
				((TextView) emptyView.findViewById(R.id.textViewTitle)).setText(R.string.txt_nao_ha_dados);
				((ImageView) emptyView.findViewById(R.id.imageView)).setImageResource(R.drawable.sem_dados_cartao);
			}
			return rootView;
		}
	}

	/**
	 * Adapter for the toolbar spinner that inflates its own item layout
	 */
	private static class ToolbarSpinnerAdapter extends ArrayAdapter<String> {

		/**
		 * getView is overridden, but getDropDownView is not, so the dropdown rows use the resource
		 * set by setDropDownViewResource.
		 */
		private LayoutInflater inflater;
		private int layoutResId;
		private String[] items = null;

		ToolbarSpinnerAdapter(Context context, int resourceId, String[] spinnerItems) {
			super(context, resourceId, spinnerItems);
			items = spinnerItems;
			layoutResId = resourceId;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			// A recycled view is reused and only its text is replaced; a layout without R.id.text1
			// is returned unchanged.
			if (view == null) {
				view = inflater.inflate(layoutResId, viewgroup, false);
			}
			TextView spinnerText = (TextView) view.findViewById(R.id.text1);
			if (spinnerText != null) {
				spinnerText.setText(items[i]);
			}
			return view;
		}
	}
}
