/*
 * Robolectric tests that save accounts, categories, recurring entries and a goal through the app's
 * own managers, then check what the app computes from them: account balances, repeated rows, goal
 * progress and the category tree. setUp resets AppState and then takes the database singleton,
 * which computeAccountBalances and listarPorPeriodo read. The account and entry helpers save their
 * rows and return the account's id or an unsaved input. monthsFromNow builds every date from the
 * current month, so the expected values hold whatever day the tests run.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.model.types.ActionType;
import com.obnotec.model.types.RecurrenceUnit;
import com.obnotec.testing.AppState;
import com.obnotec.utils.DateMoneyUtils;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.billing.AccountManager2.AccountBalance;
import app.billing.CategoryManager.CategoryNode;
import app.billing.InstallmentService.InstallmentEntry;
import app.billing.RecurrenceService.RecurringEntryInput;
import app.dao.TransacaoDao;
import app.database.DatabaseHelper;
import app.model.Account2;
import app.model.Category;
import app.model.Installment;
import app.model.Transaction;

@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

    private Context context;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // The reset runs before the database is fetched, so each test starts from whatever state
        // AppState.reset leaves.
        AppState.reset();
        context = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(context);
    }

    private int account(String name, String initial) {
        Account2 account = new Account2();
        account.setName(name);
        account.setActive(true);
        account.setInitialValue(new BigDecimal(initial));
        new AccountManager2(context).saveAccount(account);
        return account.getAccountId();
    }

    private RecurringEntryInput entry(long date, int accountId, AccountTransactionType type, String amount) {
        Category category = new Category();
        // The category name joins the type and the date, so each entry gets its own category
        // unless two entries share both.
        category.setName(type.name() + date);
        new CategoryManager(context).saveCategory(category);
        RecurringEntryInput entry = RecurringEntryInput.createNew(date, accountId, category.getCategoryId(), type.getValue());
        entry.setDescription(type.name());
        entry.setAmount(new BigDecimal(amount));
        return entry;
    }

    /**
     * Shifts the 1st of the current month by months, then by day - 1 days: monthsFromNow(-1, 10)
     * is the 10th of last month, and day 1 stays on the 1st.
     */
    private static long monthsFromNow(int months, int day) {
        long month = DateMoneyUtils.addMonthsAndDays(DateMoneyUtils.getCurrentFirstDayOfMonthMillis(), months, 0);
        return DateMoneyUtils.addMonthsAndDays(month, 0, day - 1);
    }

    @Test
    public void balanceIsTheInitialValuePlusIncomeLessExpenses() {
        int accountId = account("Banco", "100.00");
        RecurrenceService service = new RecurrenceService(context);
        service.save(entry(monthsFromNow(-2, 5), accountId, AccountTransactionType.RECEITA, "40.00"));
        service.save(entry(monthsFromNow(-1, 10), accountId, AccountTransactionType.DESPESA, "12.34"));

        List<AccountBalance> balances = new BalanceCalculator(context).computeAccountBalances(db, DateMoneyUtils.getToday().getTimeInMillis());

        assertEquals(1, balances.size());
        // 100.00 initial + 40.00 income - 12.34 expense = 127.66; compareTo ignores scale, which
        // BigDecimal.equals would not.
        assertEquals(0, new BigDecimal("127.66").compareTo(balances.get(0).getCreditTotal()));
    }

    @Test
    public void installmentsRepeatMonthlyUpToTheirCount() {
        int accountId = account("Banco", "0.00");
        RecurringEntryInput purchase = entry(monthsFromNow(0, 3), accountId, AccountTransactionType.DESPESA, "30.00");
        purchase.setUnit(RecurrenceUnit.MES.getCode());
        purchase.setInvoiceId(1);
        purchase.setPayerId(3);
        purchase.setDueDay(1);
        purchase.setClosingDay(3);
        new RecurrenceService(context).save(purchase);

        List<Transaction> year = new TransacaoDao(context).listarPorPeriodo(db, accountId, monthsFromNow(0, 1), monthsFromNow(12, 1), -1);

        // The window runs from the 1st of this month to the 1st twelve months on, yet only three
        // rows are expected, so the repeat stops after three.
        assertEquals(3, year.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(monthsFromNow(i, 3), year.get(i).getDate().longValue());
            // The rows come back in date order on the 3rd of each month, and getDueDay carries
            // their 1-based position.
            assertEquals(Integer.valueOf(i + 1), year.get(i).getDueDay());
        }
    }

    @Test
    public void aRepeatWithoutCountGoesOnEveryIntervalInThePeriod() {
        int accountId = account("Banco", "0.00");
        RecurringEntryInput rent = entry(monthsFromNow(-3, 1), accountId, AccountTransactionType.DESPESA, "900.00");
        rent.setUnit(RecurrenceUnit.MES.getCode());
        rent.setInvoiceId(2);
        new RecurrenceService(context).save(rent);

        // The upper bound is one millisecond before the 1st six months on, so a row on that day
        // falls outside.
        List<Transaction> half = new TransacaoDao(context).listarPorPeriodo(db, accountId, monthsFromNow(0, 1), monthsFromNow(6, 1) - 1, -1);

        // A first row on month 1 and a third on month 5 means they are two months apart: from
        // month -3 the dates run -3, -1, 1, 3, 5, and only 1, 3 and 5 fall in the window.
        assertEquals(3, half.size());
        assertEquals(monthsFromNow(1, 1), half.get(0).getDate().longValue());
        assertEquals(monthsFromNow(5, 1), half.get(2).getDate().longValue());
    }

    @Test
    public void goalProgressIsTheSavedShareOfTheTarget() {
        Installment goal = new Installment();
        goal.setDescription("Viagem");
        goal.setNumber(1);
        goal.setValue(new BigDecimal("0.5"));
        goal.setPrincipal(new BigDecimal("100.00"));
        goal.setDiscount(new BigDecimal("250.00"));
        goal.setInterest(new BigDecimal("1000.00"));
        goal.setUpdatedAt(monthsFromNow(0, 1));
        goal.setCreatedAt(monthsFromNow(0, 1));
        goal.setDueDate(monthsFromNow(12, 1));
        InstallmentService service = new InstallmentService(context);
        service.saveEntry(goal, ActionType.INSERIR);

        InstallmentEntry entry = service.loadEntry(DateMoneyUtils.getToday().getTimeInMillis(), goal.getInstallmentId());

        // 25 is 250.00 of 1000.00, the values given to setDiscount and setInterest.
        assertEquals(25, entry.getPercentPaid());
        // The due date is twelve months after the creation date, yet 13 is expected, so both the
        // first and the last month are counted.
        assertEquals(13, entry.getElapsedMonths());
    }

    @Test
    public void subcategoriesHangUnderTheirParentAndTakeItsColour() {
        CategoryManager manager = new CategoryManager(context);
        Category parent = new Category();
        parent.setName("Casa");
        parent.setColor("#123456");
        manager.saveCategory(parent);
        Category child = new Category();
        child.setName("Aluguel");
        child.setParentId(parent.getCategoryId());
        manager.saveCategory(child);

        CategoryNode node = manager.findCategory(child.getCategoryId());
        CategoryNode root = manager.findCategory(parent.getCategoryId());

        // The child sits one level below the root, and the root reports one level of children
        // beneath it.
        assertEquals(1, node.getDepth());
        assertEquals(1, root.getChildDepth());
        assertTrue(root.getAncestors().contains(child.getCategoryId()));
        // The child had no colour set, so it shows its parent's.
        assertEquals("#123456", node.getColor());
    }
}
