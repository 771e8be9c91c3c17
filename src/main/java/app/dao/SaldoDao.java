/*
 * Keeps per-account balance entries in the saldo table, each with an initial value, a delta and a
 * date stored as text, and answers date-window queries on them. toContentValues checks through
 * AccountDao that the referenced account exists before storing its id, and fromCursor maps rows
 * back. findByAccountFrom and findLatestBefore filter saldo by account and date.
 * summarizeTransactions aggregates the transacao table over the same kind of account and date
 * window. Date bounds are always bound as strings made by DateMoneyUtils.formatCompactDate.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnotec.exception.ObjetoNaoEncontradoException;
import com.obnotec.utils.DateMoneyUtils;

import app.database.ScheduleCache;
import app.model.Account2;
import app.model.BalanceEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SaldoDao extends BaseDao<Integer, BalanceEntry> {

    private Context context;

    public SaldoDao(Context context) {
        this.context = context;
    }

    public static void createTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades from version 4 or below create the table and an index on (contaId, data). Both
        // saldo queries filter on that pair, and findLatestBefore also sorts by it.
        // ScheduleCache.buildSchedule then runs on the same db.
        if (oldVersion <= 4) {
            db.execSQL("CREATE TABLE IF NOT EXISTS saldo ( " +
                       "\t\t_id integer primary key autoincrement, " +
                       "\t\ttimestamp long not null, " +
                       "\t\tcontaId integer not null, " +
                       "\t\tvalorInicial real not null, " +
                       "\t\tvalorDelta real not null, " +
                       "\t\tdata text not null  " +
                       "); ");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_sal_01 ON saldo (contaId, data);");
            ScheduleCache.buildSchedule(db);
        }
    }

    @Override
    public int deleteById(SQLiteDatabase db, int id) {
        return super.deleteById(db, id);
    }

    /**
     * Removes every entry whose contaId equals accountId in a single deleteWhere call.
     */
    public void deleteByAccountId(SQLiteDatabase db, long accountId) {
        super.deleteWhere(db, "contaId = " + accountId, null);
    }

    @Override
    protected ContentValues toContentValues(SQLiteDatabase db, BalanceEntry saldo) {
        ContentValues values = new ContentValues();
        DateMoneyUtils.putInteger(values, "_id", saldo.getEntryId());
        DateMoneyUtils.putLong(values, "timestamp", new Date().getTime());
        DateMoneyUtils.putCompactDate(values, "data", saldo.getDate());
        DateMoneyUtils.putDecimal(values, "valorDelta", saldo.getDeltaValue());
        DateMoneyUtils.putDecimal(values, "valorInicial", saldo.getInitialValue());
        // Only a positive account id is checked and written. The AccountDao lookup must return an
        // account that has an id, otherwise ObjetoNaoEncontradoException stops the save. A null or
        // non-positive id leaves contaId out of the values entirely.
        if (saldo.getAccountId() != null && saldo.getAccountId().compareTo(0) > 0) {
            // Conta existe?
            AccountDao cdt = new AccountDao(context);
            Account2 conta = cdt.findById(db, saldo.getAccountId());
            if (conta == null || conta.getAccountId() == null) {
                throw new ObjetoNaoEncontradoException();
            }
            DateMoneyUtils.putInteger(values, "contaId", saldo.getAccountId());
        }
        return values;
    }

    protected BalanceEntry fromCursor(Cursor c) {
        BalanceEntry obj = new BalanceEntry();
        obj.setEntryId(DateMoneyUtils.getInteger(c, c.getColumnIndex("_id")));
        obj.touchDate(DateMoneyUtils.getLong(c, c.getColumnIndex("timestamp")));
        // data is stored as compact date text and is parsed back to milliseconds here.
        obj.setDate(DateMoneyUtils.getParsedDateMillis(c, c.getColumnIndex("data")));
        obj.setAccountId(DateMoneyUtils.getInteger(c, c.getColumnIndex("contaId")));
        obj.setDeltaValue(DateMoneyUtils.getBigDecimal(c, c.getColumnIndex("valorDelta")));
        obj.setInitialValue(DateMoneyUtils.getBigDecimal(c, c.getColumnIndex("valorInicial")));
        return obj;
    }

    @Override
    public String getTableName() {
        return "saldo";
    }

    /**
     * Returns the account's entries dated on or after minDate, oldest first, or an empty list when
     * none match. The bound is text from formatCompactDate, so both the filter and the ORDER BY
     * compare the text of the data column.
     */
    public List<BalanceEntry> findByAccountFrom(SQLiteDatabase db, int accountId, long minDate) {
        List<BalanceEntry> result = new ArrayList<BalanceEntry>();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM saldo " +
                            "WHERE contaId = ? " +
                            "     AND data >= ? " +
                            " ORDER BY data",
                    new String[] {String.valueOf(accountId), DateMoneyUtils.formatCompactDate(minDate)});
            while (c.moveToNext()) {
                result.add(fromCursor(c));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Returns the newest entry dated on or before maxDate by sorting descending and keeping one
     * row. Returns null when the account has no entry that early.
     */
    public BalanceEntry findLatestBefore(SQLiteDatabase db, int accountId, long maxDate) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM saldo " +
                            "WHERE contaId = ? " +
                            "     AND data <= ? " +
                            " ORDER BY data DESC " +
                            " LIMIT 1",
                    new String[] {String.valueOf(accountId), DateMoneyUtils.formatCompactDate(maxDate)});
            if (c.moveToNext()) {
                return fromCursor(c);
            }
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns {count as Integer, net delta as BigDecimal} over the account's transacao rows dated
     * from fromDate to toDate inclusive with intervalo NULL. Debits (tipo 'D') are subtracted and
     * every other type is added, so a debit of 50 and a credit of 120 give {2, 70}. With no
     * matching rows the count is 0 and SUM yields NULL, which is then read by getBigDecimal.
     */
    public Object[] summarizeTransactions(SQLiteDatabase db, long accountId, long fromDate, long toDate) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT SUM( "+
                            "\t\tCASE WHEN trs.tipo = 'D' THEN -trs.valor ELSE trs.valor END " +
                            "\t) AS valorDelta,  count(1) as qtde " +
                            "\t  FROM transacao trs " +
                            "   WHERE trs.contaOrigemId = ? " +
                            "     AND trs.intervalo IS NULL " +
                            "     AND trs.data >= ? AND trs.data <= ? ",
                            new String[] {String.valueOf(accountId),
                            DateMoneyUtils.formatCompactDate(fromDate), DateMoneyUtils.formatCompactDate(toDate)});
            // An aggregate query without GROUP BY yields one row even when nothing matches, so
            // this branch is the normal path.
            if (c.moveToNext()) {
                return new Object[] {
                    DateMoneyUtils.getInteger(c, c.getColumnIndex("qtde")),
                    DateMoneyUtils.getBigDecimal(c, c.getColumnIndex("valorDelta")) };
            }
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
