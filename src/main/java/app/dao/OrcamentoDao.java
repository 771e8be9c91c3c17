/*
 * Stores yearly budgets, each a planned expense and a planned income for one year, in the
 * orcamento table through the BaseDao helpers. createTable acts only when upgrading from schema
 * version 7 or below. The finders open a cursor, map its first row or every row with fromCursor,
 * and close the cursor in a finally block. toContentValues and fromCursor use the same column
 * names, so a saved budget reads back with the same values, except timestamp, which is reset on
 * each write.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnotec.controller.activities.MeconApplication;
import com.obnotec.utils.DateMoneyUtils;

import app.model.YearBudget;
import com.obnotec.model.types.ActionType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrcamentoDao extends BaseDao<Integer, YearBudget> {

    public OrcamentoDao(Context context) {}

    /**
     * Only schemas at version 7 or older get the table, and IF NOT EXISTS makes a rerun harmless
     * when it already exists. After creating the table, a RECARREGAR action with no budget is
     * recorded through SyncDao on the same db handle. The application context is used because this
     * static method has none of its own.
     */
    public static void createTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 7) {
            db.execSQL("CREATE TABLE IF NOT EXISTS orcamento ( " +
                       "\t\t_id integer primary key autoincrement, " +
                       "\t\ttimestamp long not null, " +
                       "\t\tano integer not null, " +
                       "\t\tdespesaPrevista real not null, " +
                       "\t\treceitaPrevista real not null, " +
                       "\t\tsyncId long, " +
                       "\t\tsyncTimestamp long  " +
                       "); ");
            new SyncDao(MeconApplication.getAppContext()).saveYearBudget(db, ActionType.RECARREGAR, null);
        }
    }

    /**
     * Returns the row with this _id mapped to a budget, or null when the cursor is null or has no
     * rows.
     */
    public YearBudget findById(SQLiteDatabase db, int id) {
        YearBudget result = null;
        Cursor c = null;
        try {
            c = queryById(db, id);
            if ((c != null) && (c.moveToNext())) {
                result = fromCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Walks every row with this syncId and deletes each one by its _id through deleteById,
     * skipping rows whose _id reads as null. When no row matches, nothing is deleted.
     */
    public void deleteBySyncId(SQLiteDatabase db, Long syncId) {
        Cursor c = null;
        try {
            c = queryWhere(db, " orc WHERE orc.syncId = ? ", new String[] {String.valueOf(syncId)});
            while (c.moveToNext()) {
                Integer orcId = DateMoneyUtils.getInteger(c, c.getColumnIndex("_id"));
                if (orcId != null) {
                    deleteById(db, orcId);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * If several rows share the syncId, only the first row the query returns is mapped. Returns
     * null when none match.
     */
    public YearBudget findBySyncId(SQLiteDatabase db, long syncId) {
        YearBudget result = null;
        Cursor c = null;
        try {
            c = queryWhere(db, " orc WHERE orc.syncId = ? ", new String[] {String.valueOf(syncId)});
            if ((c != null) && (c.moveToNext())) {
                result = fromCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Uses the same single-row pattern keyed by ano; when more than one budget exists for a year,
     * the first row returned wins.
     */
    public YearBudget findByYear(SQLiteDatabase db, int ano) {
        YearBudget result = null;
        Cursor c = null;
        try {
            c = queryWhere(db, " orc WHERE orc.ano = ? ", new String[] {String.valueOf(ano)});
            if ((c != null) && (c.moveToNext())) {
                result = fromCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Returns all budgets sorted by year ascending, or an empty list for an empty table. The
     * finally block still closes the cursor even though the return happens inside the try.
     */
    public List<YearBudget> findAll(SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.rawQuery("" +
                            " SELECT * FROM orcamento orc " +
                            "  ORDER BY orc.ano ASC ", null);
            List<YearBudget> result = new ArrayList<YearBudget>();
            while (c.moveToNext()) {
                result.add(fromCursor(c));
            }
            return result;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    protected ContentValues toContentValues(SQLiteDatabase db, YearBudget orcamento) {
        ContentValues values = new ContentValues();
        DateMoneyUtils.putInteger(values, "_id", orcamento.getBudgetId());
        // timestamp is always the time of this call, so it records the last write rather than any
        // value held on the budget.
        DateMoneyUtils.putLong(values, "timestamp", new Date().getTime());
        DateMoneyUtils.putLong(values, "syncId", orcamento.getSyncId());
        DateMoneyUtils.putLong(values, "syncTimestamp", orcamento.getSyncTimestamp());
        DateMoneyUtils.putInteger(values, "ano", orcamento.getYear());
        // The decimal amounts go into real columns, and fromCursor reads them back with
        // getBigDecimal.
        DateMoneyUtils.putDecimal(values, "despesaPrevista", orcamento.getExpenseBudget());
        DateMoneyUtils.putDecimal(values, "receitaPrevista", orcamento.getIncomeBudget());
        return values;
    }

    /**
     * Columns are found by name, so the mapping does not depend on the column order that SELECT *
     * returns.
     */
    protected YearBudget fromCursor(Cursor c) {
        YearBudget obj = new YearBudget();
        obj.setSyncId(DateMoneyUtils.getLong(c, c.getColumnIndex("syncId")));
        obj.setSyncTimestamp(DateMoneyUtils.getLong(c, c.getColumnIndex("syncTimestamp")));
        obj.setBudgetId(DateMoneyUtils.getInteger(c, c.getColumnIndex("_id")));
        obj.setTimestamp(DateMoneyUtils.getLong(c, c.getColumnIndex("timestamp")));
        obj.setYear(DateMoneyUtils.getInteger(c, c.getColumnIndex("ano")));
        obj.setExpenseBudget(DateMoneyUtils.getBigDecimal(c, c.getColumnIndex("despesaPrevista")));
        obj.setIncomeBudget(DateMoneyUtils.getBigDecimal(c, c.getColumnIndex("receitaPrevista")));
        return obj;
    }

    @Override
    public String getTableName() {
        return "orcamento";
    }

    /**
     * Delegates straight to BaseDao; deleteBySyncId calls this once for each matching row.
     */
    @Override
    public int deleteById(SQLiteDatabase db, int id) {
        return super.deleteById(db, id);
    }
}
