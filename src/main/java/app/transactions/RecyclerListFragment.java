/*
 * Base fragment that shows transactions as date sections in a RecyclerView, with an optional
 * balance header row, filtered by values in its own arguments. Subclasses implement fillData,
 * which onViewCreated calls; loadData works on the lists stored by setData and pushes rows into
 * the adapter created in onCreateView. Hook methods near the end of the class turn on running
 * balances, a previous-balance row, reversed order, scroll targeting and sign flipping. The first
 * visible row is saved to a host bundle on pause and read back after each load. Taps on
 * transaction rows open the editor or, for recurring rows, a choice dialog whose answer comes back
 * through onSingleChoiceClick.
 */
package app.transactions;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dao.SyncDao;
import app.billing.AccountManager2.AccountBalance;
import app.billing.CategoryManager.CategoryNode;
import app.model.Transaction;
import com.obnotec.model.types.AccountTransactionType;
import app.accounts.list.SectionedListAdapter;

import com.obnotec.R;
import com.obnotec.controller.activities.ActivityHelper;
import com.obnotec.controller.activities.NavigationDrawerActivity;
import com.obnotec.controller.activities.ParentActivity;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.DialogUtils;
import com.obnotec.utils.DialogUtils.DialogAction;
import com.obnotec.utils.DialogUtils.DialogListener;
import com.tonicartos.superslim.LayoutManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class RecyclerListFragment extends Fragment implements DialogListener {
	
	/**
	 * Number of date sections added by the latest loadData; it drives the section limit and the
	 * empty state.
	 */
	private int shownCount = 0;
	/**
	 * Adapter index to scroll to after a load; loadData resets it to 0 and may set it from
	 * getRowLimit, and a value saved in the host bundle overrides it.
	 */
	private int scrollPosition = 0;
	private boolean showEmptyState = true;
	private String firstVisiblePositionKey = "com.obnotec.recycler.firstVisiblePosition";

	private List<AccountBalance> accounts = new ArrayList<AccountBalance>();
	/**
	 * Holds the rows to show; loadData removes each transaction as it goes, so this list is empty
	 * after a load and setData must fill it again before the next one.
	 */
	private List<Transaction> transactions = new ArrayList<Transaction>();
	private List<CategoryNode> categories = new ArrayList<CategoryNode>();
	/**
	 * Start of today, set in onViewCreated; buildTransactionItem marks unpaid rows dated before it
	 * as overdue.
	 */
	protected long todayMillis;
	
	protected SectionedListAdapter adapter;
	protected BigDecimal totalBalance;
	protected RecyclerView recyclerView;
	protected View emptyView;
	
	private View loadingView;

	public RecyclerListFragment() {
		// Appending the subclass's simple name gives each subclass its own key, so two list
		// fragments sharing one host bundle keep separate positions.
		firstVisiblePositionKey = firstVisiblePositionKey + "." + getClass().getSimpleName();
	}
	
	
	@Override
	public void onPause() {
		// The position is written each time the fragment pauses, so the next load can restore it.
		saveScrollPosition();
		super.onPause();
	}

	/**
	 * Stores the first visible adapter index only when the subclass keeps scroll position, a host
	 * bundle exists and the list has rows; with a layout manager other than the superslim one, 0
	 * is stored.
	 */
	private void saveScrollPosition() {
		boolean keepsScrollPosition = keepsScrollPosition();
		Bundle bundle = getHostBundle();
		if (keepsScrollPosition && bundle != null) {
			if (recyclerView != null &&  adapter != null && recyclerView.getLayoutManager() != null && adapter.getItemCount() > 0) {
				int position = 0;
				if (recyclerView.getLayoutManager() instanceof LayoutManager) {
					position = ((LayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
				}
				bundle.putInt(firstVisiblePositionKey, position);
			}
		}
	}

	/**
	 * Needs the adapter from onCreateView; loadData uses it for the previous-balance row.
	 */
	protected void addHeader(Map<String, Object> header) {
		adapter.addBalance(header);
	}
	/**
	 * Removing the key makes the next restoreScrollPosition fall back to the position found by
	 * loadData.
	 */
	protected void clearSavedPosition() {
		Bundle bundle = getHostBundle();
		if (bundle != null) {
			bundle.remove(firstVisiblePositionKey);
		}
	}

	/**
	 * Clears the stored lists and the adapter rows and redraws at once, so the list shows empty
	 * until new data is loaded.
	 */
	protected void resetLists() {
		accounts.clear();
		categories.clear();
		transactions.clear();
		if (adapter != null) {
			adapter.clearItems();
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Builds the map that the adapter reads for one transaction row; value is the signed amount,
	 * negative for expenses, and category and accOrigin must be non-null. The negativo flag is
	 * true for zero too, and isBalanceNegated flips only the formatted text, not that flag.
	 */
	protected Map<String, Object> buildTransactionItem(Transaction transacao, BigDecimal value, AccountBalance accOrigin, AccountBalance accDestiny, CategoryNode category) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("id", transacao.getTransactionId());
		item.put("tipo", transacao.getType());
		item.put("data", transacao.getDate());
		item.put("divider", true);
		item.put("nota", transacao.getReference() != null);
		item.put("negativo", value.signum() <= 0);
		item.put("consolidado", transacao.isPaid());
		item.put("alerta", transacao.getOrder() != null);
		// Overdue means unpaid and dated before the start of today.
		item.put("atrasado", !transacao.isPaid() && transacao.getDate() < todayMillis);
		item.put("valor", DateMoneyUtils.formatCurrency(isBalanceNegated() ? value.negate() : value, true));
		item.put("categoria", category.getName());
		item.put("categoriaImagem", category.getOrder());
		item.put("categoriaCor", Color.parseColor(category.getColor()));
		item.put("contaOrigem", accOrigin.getName());
		if (accDestiny != null) {
			item.put("contaDestino", accDestiny.getName());
		}
		// Runs of whitespace, line breaks included, collapse to one space, so Rent followed by a
		// line break and two spaces and then May shows as "Rent May".
		String desc = transacao.getDescription().replaceAll("\\s+", " ");
		// A positive due day appends both days in parentheses; due day 10 and closing day 3 add "
		// (10 / 3)".
		if (transacao.getDueDay() != null && transacao.getDueDay().compareTo(0) > 0) {
			desc += " (" + transacao.getDueDay() + " / " + transacao.getClosingDay() + ")";
		}
		item.put("descricao", desc);

		// A row without a target account is not a transfer and carries its group id, which the tap
		// handler passes to the pending-sync check.
		if (transacao.getTargetAccountId() == null) {
			item.put("transferencia", false);
			item.put("transfId", transacao.getGroupId());
		} else {
			item.put("transferencia", true);
		}
		// An invoice id marks the row as recurring; the start date stored here makes a tap open
		// the recurring-edit choice instead of the editor.
		if (transacao.getInvoiceId() != null) {
			item.put("recursiva", true);
			item.put("dataInicio", transacao.getDueDate());
			if (transacao.getBillingDate() != null) {
				item.put("dataFim", transacao.getBillingDate());
			}
		}

		// A payment date of null or 0 both count as no invoice payment.
		if (transacao.getInvoicePaymentDate() == null || transacao.getInvoicePaymentDate().compareTo(0L) == 0) {
			item.put("pgmFatura", false);
		} else {
			item.put("pgmFatura", true);
		}

		return item;
	}
	
	protected void openEditor(Integer trsId, Long trsData, boolean recursiva) {
		ActivityHelper.openTransactionEditor(getActivity(), trsId, trsData, recursiva);
	}
	
	public List<CategoryNode> getCategories() {
		return categories;
	}
	public List<AccountBalance> getAccounts() {
		return accounts;
	}
	protected String formatDate(long millis) {
		return DateMoneyUtils.formatMediumDateAndWeekday(millis);
	}
	
	/**
	 * Resolves where scroll state lives: the parent fragment's arguments first, then the state
	 * bundle of either supported activity type, otherwise null, in which case saving is skipped
	 * and restoring uses only the position from loadData.
	 */
	public Bundle getHostBundle() {
		if (getParentFragment() != null) {
			return getParentFragment().getArguments();
		} else if (getActivity() != null) {
			if (getActivity() instanceof ParentActivity) {
				return ((ParentActivity) getActivity()).getStateBundle();
			} else if (getActivity() instanceof NavigationDrawerActivity) {
				return ((NavigationDrawerActivity) getActivity()).getStateBundle();
			}
		}
		return null;
	}
	
	public List<Transaction> getTransactions() {
		return transactions;
	}
	/**
	 * Called from onCreateView; subclasses can return a different adapter or layout manager.
	 */
	protected SectionedListAdapter createAdapter(Context context) {
	    return new SectionedListAdapter(context);
	}
	protected RecyclerView.LayoutManager createLayoutManager(Context context) {
		return new LayoutManager(context);
	}
	/**
	 * A saved position other than -1 replaces the one computed by loadData; -1 is the default
	 * returned when the key is absent.
	 */
	protected void restoreScrollPosition() {
		if (recyclerView == null) {
			return;
		}
	    Bundle bundle = getHostBundle();
        boolean restauraScroll = keepsScrollPosition();
        if (restauraScroll && bundle != null) {
            int savedPosition = bundle.getInt(firstVisiblePositionKey, -1);
            if (savedPosition != -1) {
                scrollPosition = savedPosition;
            }
        }
        // Only positive positions scroll; a saved 10 with 5 rows is clamped to 4, and 0 leaves the
        // list at its top.
        if (scrollPosition > 0) {
            // The position is clamped to the last row index, and the scroll is posted so it runs after
            // the adapter has laid out the new rows.
            scrollPosition = Math.max(0, Math.min(scrollPosition, adapter.getItemCount() - 1));
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView != null) {
                    	recyclerView.scrollToPosition(scrollPosition);
                    }
                }
            });
        }
    }
	/**
	 * Copies the given lists' elements into this fragment's own lists, replacing earlier contents;
	 * the adapter is not touched until loadData.
	 */
	protected void setData(List<AccountBalance> accounts, List<CategoryNode> categories, List<Transaction> transactions) {
		this.accounts.clear();
		this.accounts.addAll(accounts);
		
		this.categories.clear();
		this.categories.addAll(categories);
		
		this.transactions.clear();
		this.transactions.addAll(transactions);
	}
	
	protected void setLoadingVisible(boolean visible) {
		// The change only applies while the fragment is added.
		if (loadingView != null && isAdded()) {
			loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	public void setShowEmptyState(boolean show) {
		showEmptyState = show;
	}
	/**
	 * Does nothing after setShowEmptyState(false), leaving the empty view as the layout set it.
	 */
	protected void setEmptyVisible(boolean visible) {
		if (emptyView != null && showEmptyState) {
			emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * Called from onViewCreated on a fresh creation; subclasses obtain their data here.
	 */
	protected abstract void fillData();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout from getLayoutId must contain a RecyclerView with id recyclerview; the
		// loading and empty views may be absent, since the methods using them check for null.
		View view = inflater.inflate(getLayoutId(), container, false);
		// Initialize progress bar
		loadingView = view.findViewById(R.id.loading);
		// Initialize empty data view
        emptyView = view.findViewById(R.id.empty_data);
        // Initialize RecyclerView
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.addOnItemTouchListener(new ItemTouchListener());
        // The adapter is created here, so loadData, addHeader and restoreScrollPosition work only
        // after the view exists.
        recyclerView.setAdapter(adapter = createAdapter(recyclerView.getContext()));
        recyclerView.setLayoutManager(createLayoutManager(recyclerView.getContext()));

        return view;
    }
	
	/**
	 * Rebuilds the adapter rows from the stored lists. Filters come from this fragment's
	 * arguments: an absent key means no filter for that field, a non-positive section count means
	 * no limit, and a dataFatura of -1 counts as absent.
	 */
	protected void loadData() {
		adapter.clearItems();
		
		Integer totalRows = getArguments() != null && getArguments().containsKey("totalTransacoes") ? getArguments().getInt("totalTransacoes") : null;
		if (totalRows != null && totalRows <=0 ) totalRows = null;
		Boolean reminder = getArguments() != null && getArguments().containsKey("lembrete") ? getArguments().getBoolean("lembrete") : null;
		Boolean consolidated = getArguments() != null && getArguments().containsKey("consolidado") ? getArguments().getBoolean("consolidado") : null;
		Long dataFim = getArguments() != null && getArguments().containsKey("dataFim") ? getArguments().getLong("dataFim") : null;
		Long dataInicio = getArguments() != null && getArguments().containsKey("dataInicio") ? getArguments().getLong("dataInicio") : null;
		Long faturaData = getArguments() != null && getArguments().containsKey("dataFatura") ? getArguments().getLong("dataFatura", -1) : null;
		if (faturaData != null && faturaData.compareTo(-1L) == 0) {
            faturaData = null;
        }
        // Each entry contributes only its first character as a type code; null means all types
        // pass.
        Set<Character> types = null;
		if (getArguments() != null && getArguments().getCharSequenceArrayList("tipoTransacao") != null) {
			types = new TreeSet<Character>();
		    ArrayList<CharSequence> temp = getArguments().getCharSequenceArrayList("tipoTransacao");
		    for (CharSequence c : temp) {
		    	types.add(c.charAt(0));
		    }
		}

		Set<Integer> categoryFilter = null;
		if (getArguments() != null && getArguments().getIntegerArrayList("categorias") != null) {
			categoryFilter = new TreeSet<Integer>();
		    ArrayList<Integer> temp = getArguments().getIntegerArrayList("categorias");
		    for (Integer c : temp) {
		    	categoryFilter.add(c);
		    }
		}

		// Only categories passing the filter enter the map, so transactions whose category is
		// filtered out or not in the list at all are dropped later.
		Map<Integer, CategoryNode> categoriesMap = new TreeMap<Integer, CategoryNode>();
		for (CategoryNode category : categories) {
			if (categoryFilter != null && !categoryFilter.contains(category.getCategoryId())) {
				continue;
			}
			categoriesMap.put(category.getCategoryId(), category);
		}
		
		Set<Integer> accountsFilter = new TreeSet<Integer>();
		if (getArguments() != null && getArguments().getIntegerArrayList("contas") != null) {
			ArrayList<Integer> temp = getArguments().getIntegerArrayList("contas");
		    for (Integer c : temp) {
		    	accountsFilter.add(c);
		    }
		}

		// Gather account balances
		totalBalance = new BigDecimal("0.00");
		
		// With no account list in the arguments, every active account becomes the filter;
		// otherwise only the listed ids count, active or not. Only filtered accounts add their
		// credit total to totalBalance, while the map holds all accounts for name lookups.
		boolean initializingAccountFilter = accountsFilter.isEmpty();
		Map<Integer, AccountBalance> accountsMap = new TreeMap<Integer, AccountBalance>();
		for (AccountBalance account : accounts) {
			accountsMap.put(account.getAccountId(), account);
			if (initializingAccountFilter) {
				if (!account.isActive()) continue;
				accountsFilter.add(account.getAccountId());
			} else if (!accountsFilter.contains(account.getAccountId())) {
				continue;
			}
			totalBalance = totalBalance.add(account.getCreditTotal());
		}
		
		// Process rows
		BigDecimal balance = new BigDecimal("0.00");
		
		// Add first row with previous balance
		if (hasPreviousBalanceRow()) {
			// When the previous balance is included, the running balance starts from the filtered
			// accounts' total, so section balances continue from it; otherwise only a note row is
			// added and balances start at 0.
			Map<String, Object> row = new HashMap<String, Object>();
			if (isPreviousBalanceIncluded()) {
				balance = new BigDecimal(totalBalance.toString());
				row.put("text", getString(R.string.txt_saldo_anterior));
				row.put("value", DateMoneyUtils.formatCurrency(totalBalance, true));
				row.put("negativo", totalBalance.signum() <= 0);
				
			} else {
				row.put("text", getString(R.string.txt_saldo_anterior_nao_incluido));
			}
			addHeader(row);
		}
		
		// Reversed mode flips the list as given without sorting it; normal mode sorts by date and,
		// within one date, unpaid rows before paid ones, since false orders before true.
		if (isReversed()) {
			Collections.reverse(transactions);
		} else {
			Collections.sort(transactions, new Comparator<Transaction>() {
				@Override
                public int compare(Transaction t1, Transaction t2) {
					int result = t1.getDate().compareTo(t2.getDate()); 
				    if (result != 0) {
				    	return result;
				    }
				    return Boolean.valueOf(t1.isPaid()).compareTo(t2.isPaid());
				}
			});
		}
		
		shownCount = 0;
		scrollPosition = 0;
		long limitDate = getRowLimit();
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

		long currentDate = 0L;
		// Each pass takes the head transaction; once the list is empty one more pass runs with
		// last set, to close the final section, and then the loop ends.
		while(true) {
			boolean last = transactions.size() == 0;
			Transaction t = last ? null : transactions.remove(0);
			// Filtro por data
			if (!last) {
				// With an invoice date filter, rows that have an invoice date must match it
				// exactly and rows without one fall back to the date range, which applies only
				// when both bounds are present and includes both ends.
				if (faturaData != null && t.getInvoiceDate() != null) {
					if (t.getInvoiceDate().compareTo(faturaData) != 0) {
						continue;
					}
				} else if (dataInicio != null && dataFim != null
						&& (t.getDate() < dataInicio || t.getDate() > dataFim)) {
					continue;
				}
			}
			// Filtro por lembrete
			if (!last && reminder != null) {
				// A null order counts as 0: reminder true keeps rows with a non-zero order, false
				// drops rows with a positive one.
				int alerta = t.getOrder() != null ? t.getOrder() : 0;  
				if ((reminder && alerta == 0) || (!reminder && alerta > 0)) {
					continue;
				}
			}
			// Checa status de consolidado
			if (!last && consolidated != null && consolidated.compareTo(t.isPaid()) != 0) {
				continue;
			}
			// Validacao de tipo
			if (!last && types != null && !types.contains(t.getType())) {
				continue;
			}
			// Validacao de conta
			if (!last && !accountsFilter.contains(t.getSourceAccountId())) {
				continue;
			}
			// Validacao de categoria
			if (!last && !categoriesMap.containsKey(t.getCategoryId())) {
				continue;
			}
			
			// Gerar nova linha de data
			if (last || isDifferentDate(currentDate, t.getDate())) {
				// A new date closes the open section. With a limit of 2, the second date's section
				// is added when the third date starts, and at the fourth date shownCount is 2 and
				// the loop stops, so the third date's rows are never shown.
				if (!last && totalRows != null && shownCount >= totalRows) { 
					break;
				}
				// currentDate 0 means no section is open yet, so the first date adds nothing. The
				// section gets the running balance after all its rows, shown only when
				// hasRunningBalance, and the scroll target becomes that section's last adapter row
				// while its date is before getRowLimit.
				if (currentDate != 0) {
					adapter.addSection(formatDate(currentDate), hasRunningBalance() ? DateMoneyUtils.formatCurrency(balance, true) : null, balance.signum() <= 0, items);
					shownCount++;
					if (limitDate != 1 && currentDate < limitDate) {
						scrollPosition = adapter.getItemCount() - 1;
					}
				}
				// The last row of the group just closed gets no divider.
				if (!items.isEmpty()) {
					items.get(items.size() - 1).put("divider", false);
				}
				if (last) {
					break;
				} else {
					currentDate = t.getDate();
					items = new ArrayList<Map<String, Object>>();
				}
			}
			
			// Expenses count negative: an expense of 50.00 lowers the running balance by 50.00 and
			// its row is flagged negative.
			BigDecimal value = AccountTransactionType.DESPESA.matches(t.getType()) ? t.getAmount().negate() : t.getAmount(); 
			// The category lookup finds an entry for every row reaching here, because rows outside
			// categoriesMap were skipped above.
			items.add(buildTransactionItem(t, value, accountsMap.get(t.getSourceAccountId()), t.getTargetAccountId() != null ? accountsMap.get(t.getTargetAccountId()) : null, categoriesMap.get(t.getCategoryId())));
			balance = balance.add(value);
		}
		
		adapter.notifyDataSetChanged();
		// The position found during this load is applied unless a position saved in the host
		// bundle replaces it.
		restoreScrollPosition();
		// The empty view shows when no section was added, even if a previous-balance row was.
		setEmptyVisible(shownCount == 0);
	}
	
	// Sections dated before this value move the scroll position; 1 disables it
    protected long getRowLimit() {
        // With -1, a section date would have to be below -1 to move the scroll, so for
        // non-negative dates the default leaves scrollPosition at 0.
        return -1;
    }
    protected boolean hasRunningBalance() { return false; }
	protected boolean hasPreviousBalanceRow() { return false; }
    protected boolean isReversed() { return false; }
    /**
     * Two rows share a section when this returns false for the open section's date and the row's
     * date; the default splits on any difference in the millisecond value.
     */
    protected boolean isDifferentDate(long date1, long date2) {
        return date1 != date2;
    }
    protected boolean isBalanceNegated() { return false; }
    public boolean isPreviousBalanceIncluded() { return false; }
	/**
	 * When false, positions are neither saved on pause nor read from the host bundle.
	 */
	protected boolean keepsScrollPosition() { 	return true; }
	@Override
	public void onSingleChoiceClick(DialogAction dlgAction, Bundle args, int selectedIndex) {
		// Handles the recurring-edit dialog opened by the tap listener: choice 0 edits only the
		// tapped occurrence, choice 1 edits the series from the tapped date, and any later choice
		// edits it from the start date held in trsDataInicio.
		if (DialogAction.EDITAR_RECURSIVA.matchesCode(dlgAction)) {
	        int trsId = args.getInt("trsId");
			long disabledDateMillis = args.getLong("trsData");
			long selectedDateMillis = args.getLong("trsDataInicio");
			
			switch (selectedIndex) {
				case 0:
					openEditor(trsId, disabledDateMillis , false);
					break;
				case 1:
					openEditor(trsId, disabledDateMillis, true);
					break;
				default:
					openEditor(trsId, selectedDateMillis, true);
			}
		}
	}
	/**
	 * Dialog callbacks other than the single choice do nothing here.
	 */
	@Override
    public boolean onPositiveClick(DialogAction dlgAction, Object... values) { return true; }
	@Override
    public boolean onNegativeClick(DialogAction dlgAction, Object... values) { return true; }
	@Override
    public void onCancelClick(DialogAction dlgAction, Bundle args) { }
	@Override
    public void onMultiChoiceConfirm(DialogAction dlgAction, Bundle args, boolean[] checked) { }
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		todayMillis = DateMoneyUtils.getToday().getTimeInMillis();
		// Data is loaded only on a fresh creation when shouldLoadData allows it; after a
		// recreation with saved state, fillData is not called here.
		if (savedInstanceState == null && shouldLoadData()) {
			fillData();
		}
	}
	/**
	 * Subclasses return false to skip the automatic fillData call.
	 */
	protected boolean shouldLoadData() {
		return true;
	}

	protected int getLayoutId() {
		return R.layout.fragment_recyclerview;
	}
	
	/**
	 * Turns single taps on rows into edit actions; because the gesture detector reports true only
	 * on a tap release, scrolls and flings pass through to the list.
	 */
	private class ItemTouchListener implements RecyclerView.OnItemTouchListener {
	    private final GestureDetector gestureDetector;

	    public ItemTouchListener() {
	        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
	            @Override
	            public boolean onSingleTapUp(MotionEvent e) {
	                return true;
	            }
	        });
	    }

	    @Override
	    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
	        View childView = rv.findChildViewUnder(e.getX(), e.getY());
	        if (childView != null && gestureDetector.onTouchEvent(e)) {
	        	int index = rv.getChildAdapterPosition(childView);
				// Only transaction rows react; taps on section or balance rows return false and
				// are not consumed.
				if (adapter.isTransaction(index)) {
					Map<String, Object> item = adapter.getItemData(index);
					if (item != null) {
						Long trsData = (Long)item.get("data");
						Integer trsId = (Integer)item.get("id");
						Integer transfId = (Integer)item.get("transfId");
						Long trsDataInicio = (Long)item.get("dataInicio");
		            	// Check for pending sync data
		            	SyncDao syncDao = new SyncDao(getActivity());
		            	// A row with unsynced changes, by its id or its transfer group, can't be
		            	// edited; the error dialog shows and the tap is consumed.
		            	if (syncDao.hasPendingTransacao(trsId, transfId)) {
		            		DialogUtils.showDefaultErrorDialog(getActivity().getSupportFragmentManager(), 
		            				getString(R.string.error_sincronizacao_transacao_antes_editar));
		            		return true;
		            	}

		            	// Only rows built with a start date, those with an invoice id, ask how to
		            	// edit; the third option appears only when the tapped date is after the
		            	// start date, matching the fallback branch in onSingleChoiceClick.
		            	if (trsDataInicio != null) {
		            		String[] opt = trsData > trsDataInicio ? 
		            				new String[]{ getString(R.string.txt_apenas_esta),
			        					getString(R.string.txt_apartir_desta),
			        					getString(R.string.txt_desde_primeira) } :
		        					new String[]{ getString(R.string.txt_apenas_esta),
			        					getString(R.string.txt_apartir_desta) };
		            		
			        		Bundle args = new Bundle();
			        		args.putInt("trsId", trsId);
			        		args.putLong("trsData", trsData);
			        		args.putLong("trsDataInicio", trsDataInicio);
			        		DialogUtils.showSingleChoiceDialog(getActivity().getSupportFragmentManager(), DialogAction.EDITAR_RECURSIVA, R.string.msg_editar_recursiva, opt, -1, args);		            		
		            	} else {
		            		openEditor(trsId, trsData, false);
		            	}					
					}
	            	// The tap is consumed even when no item data was found.
	            	return true;
				}
	        }
	        return false;
	    }

	    @Override 
	    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
	    }

	    @Override
	    public void onRequestDisallowInterceptTouchEvent (boolean disallowIntercept) {

    }}
}
