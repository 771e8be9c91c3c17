/*
 * Saves an account, a category and an expense through their DAOs on the database singleton. It
 * then takes the singleton again and reads the account and the expense back by the ids their saves
 * returned. The test checks the account's name and the expense's description, amount and source
 * account.
 */
package app.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.model.types.ActionType;
import com.obnotec.model.types.PaymentMethod;
import com.obnotec.testing.AppState;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dao.AccountDao;
import app.dao.CategoryDao;
import app.dao.TransacaoDao;
import app.model.Account2;
import app.model.Category;
import app.model.Transaction;
import com.obnotec.utils.DateMoneyUtils;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @Test
    public void keepsAnAccountAndATransactionSavedThroughTheirDaos() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = DatabaseHelper.getInstance(context);

        Account2 account = new Account2();
        account.setName("Carteira");
        account.setActive(true);
        account.setTypeCode(PaymentMethod.DEBITO.getCode());
        account.setInitialValue(new BigDecimal("50.00"));
        // The DAO save returns a long id, which is narrowed to the int the model setters and
        // finders take.
        int accountId = (int) new AccountDao(context).save(db, account);

        Category category = new Category();
        category.setName("Alimentação");
        int categoryId = (int) new CategoryDao(context).save(db, category);

        Transaction expense = new Transaction();
        expense.setType(AccountTransactionType.DESPESA.getValue());
        expense.setDate(DateMoneyUtils.toMillis(2026, 0, 15));
        expense.setDescription("Mercado");
        expense.setCategoryId(categoryId);
        expense.setSourceAccountId(accountId);
        expense.setAmount(new BigDecimal("12.34"));
        TransacaoDao transactionDao = new TransacaoDao(context);
        int transactionId = (int) transactionDao.salvar(db, expense, ActionType.INSERIR);

        // A second getInstance call, so the reads go through the helper again and do not reuse the
        // handle the rows were written with.
        SQLiteDatabase reopened = DatabaseHelper.getInstance(context);
        assertEquals("Carteira", new AccountDao(context).findById(reopened, accountId).getName());
        Transaction stored = transactionDao.buscarPorIdNoBanco(reopened, transactionId);
        assertEquals("Mercado", stored.getDescription());
        // Compared with compareTo so that a stored scale other than two decimals still passes.
        assertEquals(0, new BigDecimal("12.34").compareTo(stored.getAmount()));
        assertEquals(Integer.valueOf(accountId), stored.getSourceAccountId());
    }
}
