/*
 * Computes account balances as of a date by combining the latest SaldoDao snapshot, the current
 * month's movements from TransacaoDao and recurring totals. It applies this to every account
 * loaded through AccountManager2.loadAccounts.
 */
package app.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obnotec.utils.DateMoneyUtils;

import app.dao.SaldoDao;
import app.dao.TransacaoDao;
import app.model.BalanceEntry;

import java.math.BigDecimal;
import java.util.List;

public class BalanceCalculator {

    private Context context;

    public BalanceCalculator(Context context) {
        this.context = context;
    }

    public List<AccountManager2.AccountBalance> computeAccountBalances(SQLiteDatabase db, long date) {
        AccountManager2 am = new AccountManager2(context);
        List<AccountManager2.AccountBalance> accounts = am.loadAccounts(db);
        for (AccountManager2.AccountBalance account : accounts) {
            // The computed balance replaces the credit total, and the account's initial value is
            // added on top of it.
            long d = account.isPastDue(date) ? DateMoneyUtils.addMonthsAndDays(account.getUpdatedAt(), 0, 1) : date;
            BigDecimal credit = computeBalance(db, account.getAccountId(), d);
            account.setCreditTotal(credit);
            account.addCredit(account.getInitialValue());
        }

        return accounts;
    }

    public BigDecimal computeBalance(SQLiteDatabase db, int accountId, long date) {
        SaldoDao saldoDao = new SaldoDao(context);
        TransacaoDao transDao = new TransacaoDao(context);

        BigDecimal balance = new BigDecimal("0.00");
        long initialDay = DateMoneyUtils.getFirstDayOfMonthMillis(date);
        BalanceEntry entry = saldoDao.findLatestBefore(db, accountId, date);
        if (null != entry) {
            balance = entry.getInitialValue();
            // The snapshot's delta counts only when the snapshot is dated before the first day of
            // the month. Example: initial 100.00 and delta 20.00 from last month give 120.00,
            // while a snapshot from this month contributes 100.00 and this month's movements are
            // added next.
            if (entry.getDate() < initialDay) {
                balance = balance.add(entry.getDeltaValue());

            }
        }
        if (initialDay < date) {
            BigDecimal delta = transDao.calcularSaldoPeriodo(db, accountId, initialDay, date);
            balance = balance.add(delta);
        }

        long recurrenceDate = DateMoneyUtils.addMonthsAndDays(date, 0, -1);
        BigDecimal recTotal = transDao.calcularTotalRecorrentes(db, accountId, recurrenceDate);
        return balance.add(recTotal);
    }

}
