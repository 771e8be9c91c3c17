/*
 * Stores Movement rows in the cartaocredito table, each tied to a conta row through contaId, using
 * BaseDao's helpers. migrate creates the table when upgrading from version 9 or lower.
 * toContentValues and cursorToCreditCard map the same columns in opposite directions.
 * insertWithSync saves through BaseDao.insert and then logs the saved model through SyncDao, and
 * AccountDao calls deleteByAccountId when it deletes an account.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.Movement;
import com.obnotec.model.types.ActionType;

import com.obnotec.utils.DateMoneyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CreditCardDao extends BaseDao<Integer, Movement> {

    /**
     * Used only to build the SyncDao in insertWithSync.
     */
    private Context context;

    public CreditCardDao(Context context) {
        this.context = context;
    }

    @Override
    public String getTableName() {
        return "cartaocredito";
    }

    /**
     * Only oldVersion is read. Any version up to 9 runs the CREATE TABLE, and IF NOT EXISTS keeps
     * it from failing on a database that already has the table.
     */
    public static void migrate(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion <= 9) {
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE IF NOT EXISTS ").append("cartaocredito").append(" ( ");
            sql.append("\t\t_id integer primary key autoincrement, ");
            sql.append("\t\ttimestamp long not null, ");
            sql.append("\t\tdiaFechamento integer not null, ");
            sql.append("\t\tdiaVencimento integer not null, ");
            sql.append("\t\tvalorLimite real not null, ");
            sql.append("\t\tdataReferencia text not null, ");
            sql.append("\t\tcontaId integer not null, ");
            sql.append("\t\tcontaDebitoId integer, ");
            sql.append("\t\tsyncId long, ");
            sql.append("\t\tsyncTimestamp long ");
            sql.append(" ); ");
            database.execSQL(sql.toString());
        }
    }

    /**
     * The id is concatenated into the condition; a long renders as plain digits, so 42 gives
     * contaId = 42. The deleted-row count from deleteWhere is discarded.
     */
    public void deleteByAccountId(SQLiteDatabase database, long accountId) {
        super.deleteWhere(database, "contaId = "+ accountId, null);
    }

    /**
     * Because of the LIMIT 1 in the query, at most one row is read, so each call deletes at most
     * one card even when several rows share the syncId. This class does not override deleteById,
     * so only the cartaocredito row is removed.
     */
    public void deleteBySyncId(SQLiteDatabase database, Long syncId) {
        Cursor cursor = null;
        try {
            String where = " ctc \tWHERE ctc.syncId = ? LIMIT 1 ";

            String[] whereArgs = new String[]{
                    String.valueOf(syncId)
            };

            cursor = queryWhere(database, where, whereArgs);
            while (cursor.moveToNext()) {
                Integer _id = DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("_id"));
                if (_id != null) {
                    deleteById(database, _id);
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sorts the account's rows by dataReferencia descending and keeps the first. Returns null when
     * the account has no rows.
     */
    public Movement findLastByAccountId(SQLiteDatabase database, int accountId) {
        Cursor cursor = null;
        Movement _creditCard = null;
        try {
            StringBuilder where = new StringBuilder();
            where.append(" WHERE contaId = ? ");
            where.append(" ORDER BY dataReferencia DESC LIMIT 1;");

            String[] whereArgs = new String[]{
                    String.valueOf(accountId)
            };

            cursor = queryWhere(database, where.toString(), whereArgs);
            if (cursor != null && cursor.moveToNext()) {
                _creditCard = cursorToCreditCard(cursor);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return _creditCard;
    }

    /**
     * Returns null when no row has that _id.
     */
    public Movement findById(SQLiteDatabase database, int cardId) {
        Cursor cursor = null;
        Movement _creditCard = null;
        try {
            cursor = queryById(database, cardId);
            if (cursor != null && cursor.moveToNext()) {
                _creditCard = cursorToCreditCard(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return _creditCard;
    }

    /**
     * Returns the first row with that syncId, bound as text, or null when none exists.
     */
    public Movement findBySyncId(SQLiteDatabase database, long syncId) {
        Cursor cursor = null;
        Movement _creditCard = null;
        try {
            String where = " ctc \tWHERE ctc.syncId = ? LIMIT 1 ";

            String[] whereArgs = new String[]{
                    String.valueOf(syncId)
            };

            cursor = queryWhere(database, where, whereArgs);
            if (cursor != null && cursor.moveToNext()) {
                _creditCard = cursorToCreditCard(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return _creditCard;
    }

    /**
     * A raw query ordered by dataReferencia descending, then by contaId ascending among equal
     * dataReferencia values.
     */
    public List<Movement> findAll(SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            StringBuilder where = new StringBuilder();
            where.append(" SELECT * FROM ").append(getTableName()).append("  ");
            where.append(" ORDER BY dataReferencia DESC, contaId ASC;");

            cursor = database.rawQuery(where.toString(), null);
            List<Movement> _creditCards = new ArrayList<Movement>();
            while (cursor.moveToNext()) {
                _creditCards.add(cursorToCreditCard(cursor));
            }
            return _creditCards;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected ContentValues toContentValues(SQLiteDatabase database, Movement model) {
        final ContentValues values = new ContentValues();
        // A null card id is expected to leave _id for the table to assign. A set one makes the
        // replace in save or insert overwrite that row.
        final Integer cardId = model.getCardId();
        final Long now = new Date().getTime();
        DateMoneyUtils.putInteger(values, "_id", cardId);
        DateMoneyUtils.putLong(values, "timestamp", now);
        // Column-to-getter pairs here must match the setters in cursorToCreditCard exactly, or
        // values will move between fields on a round trip. For example, syncId is stored from
        // getSyncId and read back into setSyncId.
        DateMoneyUtils.putLong(values, "syncId", model.getSyncId());
        DateMoneyUtils.putLong(values, "syncTimestamp", model.getSyncTimestamp());
        DateMoneyUtils.putInteger(values, "contaId", model.getAccountId());
        DateMoneyUtils.putDecimal(values, "valorLimite", model.getLimit());
        DateMoneyUtils.putInteger(values, "diaFechamento", model.getClosingDay());
        DateMoneyUtils.putInteger(values, "diaVencimento", model.getDueDay());
        DateMoneyUtils.putInteger(values, "contaDebitoId", model.getDebitAccountId());
        DateMoneyUtils.putCompactDate(values, "dataReferencia", model.getReferenceDate());
        return values;
    }

    /**
     * Reads only the cursor's current row. Each column is looked up by name, so the cursor must
     * carry all of them, as the SELECT * queries in this class do.
     */
    protected Movement cursorToCreditCard(Cursor cursor) {
        Movement model = new Movement();
        model.setSyncId(DateMoneyUtils.getLong(cursor, cursor.getColumnIndex("syncId")));
        model.setSyncTimestamp(DateMoneyUtils.getLong(cursor, cursor.getColumnIndex("syncTimestamp")));
        model.setCardId(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("_id")));
        model.setTimestamp(DateMoneyUtils.getLong(cursor, cursor.getColumnIndex("timestamp")));
        model.setAccountId(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("contaId")));
        model.setLimit(DateMoneyUtils.getBigDecimal(cursor, cursor.getColumnIndex("valorLimite")));
        model.setClosingDay(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("diaFechamento")));
        model.setDueDay(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("diaVencimento")));
        model.setDebitAccountId(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("contaDebitoId")));
        model.setReferenceDate(DateMoneyUtils.getParsedDateMillis(cursor, cursor.getColumnIndex("dataReferencia")));
        return model;
    }

    /**
     * insert runs replaceOrThrow, so a failed write throws before any sync logging happens. The
     * returned value is the row id from that replace.
     */
    public long insertWithSync(SQLiteDatabase database, Movement model, ActionType actionType) {
        // The row id returned by the replace is written back as the card id before logging, so
        // the sync log sees the stored id. With a null actionType nothing is logged and the model
        // is left unchanged.
        final Long result = super.insert(database, toContentValues(database, model));
        if(actionType != null) {
            model.setCardId(result.intValue());
            new SyncDao(context).saveMovement(database, actionType, model);
        }
        return result;
    }
}
