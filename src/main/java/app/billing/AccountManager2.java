/*
 * Manages account records on top of AccountDao. Public methods open the shared database from
 * DatabaseHelper and call a private or db-taking helper. Writes are wrapped in a
 * begin/commit/rollback transaction and recorded through SyncDao. Reads go through loadAccounts,
 * which turns each Account2 into an AccountBalance and fills in a missing letter and palette
 * color. AccountBalance carries debit and credit totals that BalanceCalculator fills in.
 */
package app.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obnotec.exception.NomeRepetidoException;
import com.obnotec.exception.ObjetoNaoEncontradoException;
import com.obnotec.utils.ColorPalettes;
import com.obnotec.utils.DateMoneyUtils;

import app.database.DatabaseHelper;
import app.dao.AccountDao;
import app.dao.SyncDao;
import app.model.Account2;
import com.obnotec.model.types.ActionType;
import com.obnotec.model.types.PaymentMethod;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class AccountManager2 {

    private Context context;

    public AccountManager2(Context context) {
        this.context = context;
    }

    /**
     * Queues a DELETAR sync action only when the account already has both a sync id and a sync
     * timestamp, so an account never synced is just removed locally; a missing account throws
     * ObjetoNaoEncontradoException.
     */
    private void deleteRecord(SQLiteDatabase db, int accountId) {
        AccountDao dao = new AccountDao(context);
        Account2 acc = dao.findById(db, accountId);
        if (acc != null && acc.getAccountId() != null) {
            dao.deleteById(db, accountId);
            if (acc.getSyncId() != null && acc.getSyncTimestamp() != null) {
                SyncDao syncDao = new SyncDao(context);
                syncDao.saveAccount(db, ActionType.DELETAR, acc);
            }
        } else {
            throw new ObjetoNaoEncontradoException();
        }
    }

    /**
     * Soft delete: the row stays and is saved with active set to false. The sync rule and the
     * missing-account exception match deleteRecord, with ATUALIZAR queued instead of DELETAR.
     */
    private void deactivateRecord(SQLiteDatabase db, int accountId) {
        AccountDao dao = new AccountDao(context);
        Account2 acc = dao.findById(db, accountId);
        if (acc != null && acc.getAccountId() != null) {
            acc.setActive(false);
            dao.save(db, acc);
            if (acc.getSyncId() != null && acc.getSyncTimestamp() != null) {
                SyncDao syncDao = new SyncDao(context);
                syncDao.saveAccount(db, ActionType.ATUALIZAR, acc);
            }
        } else {
            throw new ObjetoNaoEncontradoException();
        }
    }

    public void deleteAccount(int accountId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        // ret starts at -1 so the finally block has a value even if beginTransaction throws.
        // rollbackTransaction runs on every path, after a commit too, and receives the same ret.
        long ret = -1;
        try {
            ret = DatabaseHelper.beginTransaction(db);
            deleteRecord(db, accountId);
            DatabaseHelper.commitTransaction(db, ret);
        } finally {
            DatabaseHelper.rollbackTransaction(db, ret);
        }
    }

    public AccountBalance getAccount(int accountId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        return findAccount(db, accountId);
    }

    /**
     * Builds the full list through loadAccounts and scans it, so the result already has its letter
     * and color filled in; returns null when no id matches.
     */
    public AccountBalance findAccount(SQLiteDatabase db, int accountId) {
        List<AccountBalance> accounts = loadAccounts(db);
        for (AccountBalance acc : accounts) {
            if (acc.getAccountId().compareTo(accountId) == 0) {
                return acc;
            }
        }
        return null;
    }

    public List<AccountBalance> listAccounts() {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        return loadAccounts(db);
    }

    public List<AccountBalance> loadAccounts(SQLiteDatabase db) {
        AccountDao dao = new AccountDao(context);
        List<Account2> accounts = dao.findAll(db);

        // The palette length is doubled until it covers the account count, e.g. 8 colors and 10
        // accounts give 16. count then drops once per account, even when that account has its own
        // color. So the first account asks for index 15, the next for 14, and the index depends
        // only on the account's position in the list.
        int count = ColorPalettes.loadAccountColors().length;
        while (count < accounts.size()) {
            count *= 2;
        }

        List<AccountBalance> accountBalances = new ArrayList<AccountBalance>();
        for (Account2 acc : accounts) {
            AccountBalance account = new AccountBalance(acc);
            count--;

            // With no stored letter, the first two characters of the name are used, or the whole
            // name when it has one character, and the result is capitalized.
            if (account.getLetter() == null) {
                String letter = account.getName();
                if (letter.length() > 1) {
                    letter = account.getName().substring(0, 2);
                }
                letter = DateMoneyUtils.capitalize(letter);

                account.setLetter(letter);
            }

            if (account.getColor() == null) {
                account.setColor(ColorPalettes.getAccountColor(count));
            }

            accountBalances.add(account);
        }

        return accountBalances;
    }

    public void deactivateAccount(int accountId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        long ret = -1;
        try {
            ret = DatabaseHelper.beginTransaction(db);
            deactivateRecord(db, accountId);
            DatabaseHelper.commitTransaction(db, ret);
        } finally {
            DatabaseHelper.rollbackTransaction(db, ret);
        }
    }

    public long persistAccount(SQLiteDatabase db, Account2 account) {
        AccountDao dao = new AccountDao(context);
        Account2 oldAccount = null;
        if (account.getAccountId() != null) {
            oldAccount = dao.findById(db, account.getAccountId());
        } else {
            oldAccount = new Account2();
        }

        Integer foundId = dao.findIdByName(db, account.getName());
        // A name match on another id, or any match when inserting, throws NomeRepetidoException.
        // Example: saving id 5 as "Cash" passes when "Cash" is id 5 and fails when "Cash" is id 7.
        if (foundId != null && (account.getAccountId() == null || foundId.compareTo(account.getAccountId()) != 0)) {
            throw new NomeRepetidoException();
        }

        // Sync id and timestamp always come from the stored row, so values set by the caller are
        // discarded; a new account takes them from a fresh Account2. updatedAt keeps the caller's
        // value when it is set.
        account.setSyncId(oldAccount.getSyncId());
        account.setSyncTimestamp(oldAccount.getSyncTimestamp());
        account.setUpdatedAt(account.getUpdatedAt() != null ? account.getUpdatedAt() : oldAccount.getUpdatedAt());
        // An unset type code falls back to the stored one, then to the code of
        // PaymentMethod.DEBITO.
        if (account.getTypeCode() == null) {
            account.setTypeCode((oldAccount.getTypeCode() != null) ? oldAccount.getTypeCode() : PaymentMethod.DEBITO.getCode());
        }
        long result = dao.save(db, account);
        account.setAccountId(Long.valueOf(result).intValue());

        SyncDao syncDao = new SyncDao(context);
        // Every save is queued, unlike delete and deactivate: INSERIR while the account has no
        // sync id, ATUALIZAR once it has one.
        syncDao.saveAccount(db, account.getSyncId() == null ? ActionType.INSERIR : ActionType.ATUALIZAR, account);
        return result;
    }

    public void saveAccount(Account2 account) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        long ret = -1;
        try {
            ret = DatabaseHelper.beginTransaction(db);
            persistAccount(db, account);
            DatabaseHelper.commitTransaction(db, ret);
        } finally {
            DatabaseHelper.rollbackTransaction(db, ret);
        }
    }

    public static class AccountBalance extends Account2 implements Cloneable {

        private BigDecimal debitTotal = new BigDecimal("0.00");

        private BigDecimal creditTotal = new BigDecimal("0.00");

        public AccountBalance() {
            /* empty */
        }

        public AccountBalance(Account2 account) {
            if (account == null)
                return;
            this.setAccountId(account.getAccountId());
            this.setTimestamp(account.getTimestamp());
            this.setColor(account.getColor());
            this.setName(account.getName());
            this.setTypeCode(account.getTypeCode());
            this.setActive(account.isActive());
            this.setLetter(account.getLetter());
            this.setFlagId(account.getFlagId());
            this.setInitialValue(account.getInitialValue());
            this.setUpdatedAt(account.getUpdatedAt());
            this.setSyncId(account.getSyncId());
            this.setSyncTimestamp(account.getSyncTimestamp());
        }

        public BigDecimal getCreditTotal() {
            return creditTotal;
        }

        public BigDecimal getDebitTotal() {
            return debitTotal;
        }

        /**
         * True only when updatedAt is set and monthMillis is later than it. BalanceCalculator then
         * computes the balance as of the day after updatedAt instead of the given date.
         */
        public boolean isPastDue(long monthMillis) {
            return (this.getUpdatedAt() != null) && monthMillis > this.getUpdatedAt();
        }

        public void setCreditTotal(BigDecimal creditTotal) {
            this.creditTotal = creditTotal;
        }

        public void setDebitTotal(BigDecimal debitTotal) {
            this.debitTotal = debitTotal;
        }

        public void addDebit(BigDecimal... debits) {
            for (BigDecimal val : debits) {
                this.debitTotal = this.debitTotal.add(val);
            }
        }

        public void addCredit(BigDecimal... credits) {
            for (BigDecimal val : credits) {
                this.creditTotal = this.creditTotal.add(val);
            }
        }

        @Override
        public AccountBalance clone() {
            return (AccountBalance) super.clone();
        }
    }
}
