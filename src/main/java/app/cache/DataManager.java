/*
 * Keeps process-wide in-memory copies of categories, accounts, pending installments, per-month
 * invoices, per-date balances, per-month transactions and goals, all reached through the one
 * instance from getInstance. Each getter loads from the database through the application context
 * on a miss, stores the result, and hands back a new list of clones (or a cloned goal), so callers
 * can change what they get without touching the cache. invalidate and resetCaches drop cached data
 * and bump a version counter that callers can compare through getVersion. Keyed caches live in
 * concurrent maps; the three plain list fields are read and reset only in methods synchronized on
 * the instance.
 */
package app.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obnotec.controller.activities.MeconApplication;
import com.obnotec.utils.DateMoneyUtils;

import app.billing.AccountManager2;
import app.billing.BalanceCalculator;
import app.billing.CategoryManager;
import app.billing.GoalManager;
import app.billing.InstallmentService;
import app.billing.InvoiceManager;
import app.dao.TransacaoDao;
import app.database.DatabaseHelper;
import app.model.Transaction;
import app.model.YearBudget;
import com.obnotec.model.types.GoalStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DataManager centraliza caches em memória dos principais "models".
 * Mantém um contador de versão incrementado a cada invalidação.
 */
public class DataManager {

    /**
     * Created eagerly; the constructor is private, so every caller shares these same caches.
     */
    private static final DataManager INSTANCE = new DataManager();

    /**
     * Balances keyed by the exact value passed to getBalancesByDate and on to BalanceCalculator.
     */
    private final ConcurrentHashMap<Long, List<AccountManager2.AccountBalance>> balancesByDate = new ConcurrentHashMap<>();

    /**
     * Goals keyed by goal id; only goals that have a budget id are ever stored here.
     */
    private final ConcurrentHashMap<Integer, GoalManager.GoalProgress> goalsById = new ConcurrentHashMap<>();

    /**
     * Keyed by the raw millisecond value given to getTransactionsByMonth, so two different
     * timestamps in the same month make two separate entries.
     */
    private final ConcurrentHashMap<Long, List<Transaction>> transactionsByMonth = new ConcurrentHashMap<>();

    /**
     * Null means not loaded yet; the next getter call reloads the list.
     */
    private List<AccountManager2.AccountBalance> accounts;
    private List<CategoryManager.CategoryNode> categories;
    private List<InstallmentService.InstallmentEntry> pendingOrders;

    /**
     * Invoices keyed by the first-day-of-month value passed to getSchedules.
     */
    private final ConcurrentHashMap<Long, List<InvoiceManager.Invoice>> schedules = new ConcurrentHashMap<>();

    /**
     * Raised by one on each invalidate or resetCaches call, whether or not anything was cached.
     */
    private Integer version = 0;

    private DataManager() {
    }

    private void clearSchedules() {
        schedules.clear();
    }

    /**
     * Nulling the field makes the next getCategories() reload from the database.
     */
    private synchronized void clearCategories() {
        if (categories != null) {
            categories.clear();
            categories = null;
        }
    }

    private synchronized void clearAccounts() {
        if (accounts != null) {
            accounts.clear();
            accounts = null;
        }
    }

    private void clearBalancesByDate() {
        balancesByDate.clear();
    }

    private void clearTransactionsByMonth() {
        transactionsByMonth.clear();
    }

    public static DataManager getInstance() {
        return INSTANCE;
    }

    /**
     * Clears all seven caches, including goals and pending installments, which resetCaches leaves
     * in place.
     */
    public void invalidate() {
        this.version++;
        clearPendingOrders();
        clearAccounts();
        clearBalancesByDate();
        clearSchedules();
        clearCategories();
        clearTransactionsByMonth();
        clearGoalsById();
    }

    public void clearGoalsById() {
        goalsById.clear();
    }

    public synchronized void clearPendingOrders() {
        if (pendingOrders != null) {
            pendingOrders.clear();
            pendingOrders = null;
        }
    }

    /**
     * Loads the list once through CategoryManager and returns a fresh list of clones on each call,
     * so edits to the result never reach the cached nodes.
     */
    public synchronized List<CategoryManager.CategoryNode> getCategories() {
        if (categories == null) {
            Context applicationContext = MeconApplication.getAppContext();
            CategoryManager categoryManager = new CategoryManager(applicationContext);
            categories = categoryManager.listCategories();
        }
        List<CategoryManager.CategoryNode> clones = new ArrayList<>();
        for(CategoryManager.CategoryNode a : categories) {
            clones.add(a.clone());
        }
        return clones;
    }

    /**
     * Same pattern as getCategories, loading through AccountManager2 on the shared database
     * handle.
     */
    public synchronized List<AccountManager2.AccountBalance> getAccounts() {
        if (accounts == null) {
            Context applicationContext = MeconApplication.getAppContext();
            SQLiteDatabase db = DatabaseHelper.getInstance(applicationContext);
            AccountManager2 accountManager = new AccountManager2(applicationContext);
            accounts = accountManager.loadAccounts(db);
        }
        List<AccountManager2.AccountBalance> clones = new ArrayList<>();
        for(AccountManager2.AccountBalance e : accounts) {
            clones.add(e.clone());
        }
        return clones;
    }

    /**
     * The query runs outside the lock, so two threads may both load the same month, but the
     * synchronized recheck stores only the first list. If invalidate empties the map between that
     * store and the read below, get returns null and the caller receives an empty list.
     */
    public List<InvoiceManager.Invoice> getSchedules(long firstDayOfYearMonth) {
        if (!schedules.containsKey(firstDayOfYearMonth))
        {
            Context applicationContext = MeconApplication.getAppContext();
            SQLiteDatabase db = DatabaseHelper.getInstance(applicationContext);
            InvoiceManager invoiceManager = new InvoiceManager(applicationContext);
            List<InvoiceManager.Invoice> schedules = invoiceManager.listInvoicesForDate(db, firstDayOfYearMonth);
            synchronized (this.schedules) {
                if (!this.schedules.containsKey(firstDayOfYearMonth)) {
                    this.schedules.put(firstDayOfYearMonth, schedules);
                }
            }
        }
        List<InvoiceManager.Invoice> clones = new ArrayList<>();
        List<InvoiceManager.Invoice> list = schedules.get(firstDayOfYearMonth);
        if (list != null) for(InvoiceManager.Invoice a : list) {
            clones.add(a.clone());
        }
        return clones;
    }

    /**
     * A caller that saved 3 and later reads 4 knows that at least one invalidation or reset
     * happened in between.
     */
    public Integer getVersion() {
        return this.version;
    }

    /**
     * Loads through GoalManager on a miss but stores the goal only when it exists and has a budget
     * id. The return reads the map, so a missing goal or one without a budget id yields null, and
     * a stored one yields a clone.
     */
    public GoalManager.GoalProgress getGoal(int id) {
        if (!goalsById.containsKey(id))
        {
            Context applicationContext = MeconApplication.getAppContext();
            GoalManager orderManager = new GoalManager(applicationContext);
            GoalManager.GoalProgress item = orderManager.getGoal(id);
            if (item != null && item.getBudgetId() != null) {
                synchronized (goalsById) {
                    if (!goalsById.containsKey(id)) {
                        goalsById.put(id, item);
                    }
                }
            }
        }
        GoalManager.GoalProgress tmp = goalsById.get(id);
        if (tmp != null) {
            return tmp.clone();
        }
        return tmp;
    }

    /**
     * Same double-checked load as getSchedules, with BalanceCalculator computing the balances for
     * the given value.
     */
    public List<AccountManager2.AccountBalance> getBalancesByDate(long id) {
        if (!balancesByDate.containsKey(id))
        {
            Context applicationContext = MeconApplication.getAppContext();
            SQLiteDatabase db = DatabaseHelper.getInstance(applicationContext);
            BalanceCalculator calculator = new BalanceCalculator(applicationContext);
            List<AccountManager2.AccountBalance> balancesByDate = calculator.computeAccountBalances(db, id);
            synchronized (this.balancesByDate) {
                if (!this.balancesByDate.containsKey(id)) {
                    this.balancesByDate.put(id, balancesByDate);
                }
            }
        }
        List<AccountManager2.AccountBalance> clones = new ArrayList<>();
        List<AccountManager2.AccountBalance> list = balancesByDate.get(id);
        if (list != null) for(AccountManager2.AccountBalance e : list) {
            clones.add(e.clone());
        }
        return clones;
    }

    /**
     * Loads installments with status NAOCONCLUIDO for the month current at load time; later calls
     * reuse that list even after the month changes, until clearPendingOrders or invalidate runs.
     */
    public synchronized List<InstallmentService.InstallmentEntry> getPendingOrders() {
        if (pendingOrders == null)
        {
            Context applicationContext = MeconApplication.getAppContext();
            SQLiteDatabase db = DatabaseHelper.getInstance(applicationContext);
            long selectedMonthInMillis = DateMoneyUtils.getCurrentFirstDayOfMonthMillis();
            InstallmentService orderManager = new InstallmentService(applicationContext);
            pendingOrders = orderManager.listByStatus(db, selectedMonthInMillis, GoalStatus.NAOCONCLUIDO);
        }
        List<InstallmentService.InstallmentEntry> clones = new ArrayList<>();
        for(InstallmentService.InstallmentEntry p : pendingOrders) {
            clones.add(p.clone());
        }
        return clones;
    }

    public List<Transaction> getTransactionsByMonth(long monthInMillis) {
        if (!transactionsByMonth.containsKey(monthInMillis))
        {
            Context applicationContext = MeconApplication.getAppContext();
            SQLiteDatabase db = DatabaseHelper.getInstance(applicationContext);
            // The DAO query spans the first through the last day of the month containing
            // monthInMillis, while the cache key stays the raw value.
            long lastDayOfMonth = DateMoneyUtils.getLastDayOfMonthMillis(monthInMillis);
            long firstDayOfMonth = DateMoneyUtils.getFirstDayOfMonthMillis(monthInMillis);
            TransacaoDao itemOrderDao = new TransacaoDao(applicationContext);
            List<Transaction> items = itemOrderDao.listarFiltrandoContas(db, firstDayOfMonth, lastDayOfMonth);
            synchronized (transactionsByMonth) {
                if (!transactionsByMonth.containsKey(monthInMillis)) {
                    transactionsByMonth.put(monthInMillis, items);
                }
            }
        }
        List<Transaction> clones = new ArrayList<>();
        List<Transaction> list = transactionsByMonth.get(monthInMillis);
        if (list != null) for(Transaction i : list) {
            clones.add(i.clone());
        }
        return clones;
    }

    /**
     * Same as resetCaches(true).
     */
    public void reset() {
        resetCaches(true);
    }

    /**
     * With clearAll false only the version changes. With true it clears accounts, balances,
     * invoices, categories and transactions, but keeps goals and pending installments.
     */
    public void resetCaches(boolean clearAll) {
        this.version++;
        if (clearAll) {
            clearAccounts();
            clearBalancesByDate();
            clearSchedules();
            clearCategories();
            clearTransactionsByMonth();
        }
    }

}
