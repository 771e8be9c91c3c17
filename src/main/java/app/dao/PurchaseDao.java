/*
 * Persists purchase records in the purchase table, mapped to and from Invoice objects through
 * BaseDao. createTable builds the table on upgrades from version 3 or below, and the finders read
 * single rows through BaseDao cursors. hasValidPurchase opens the database itself, using the
 * context given to the constructor. insertAndRecord saves an invoice, reloads it by the returned
 * id and passes the stored copy to SyncDao with the given action, so the sync entry reflects what
 * the database holds.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.obnotec.utils.Analytics;
import com.obnotec.utils.DateMoneyUtils;

import app.database.DatabaseHelper;
import app.model.Invoice;
import com.obnotec.model.types.ActionType;
import com.obnotec.model.types.CardStatus;

import java.util.Date;

public class PurchaseDao extends BaseDao<Integer, Invoice> {

    private Context context = null;

    public PurchaseDao(Context context) {
        this.context = context;
    }

    public static void createTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // On failure an analytics event is sent with the version pair, for example "2 > 5", and
        // the SQLException is rethrown so the upgrade still aborts.
        if (oldVersion <= 3) { // cria tabela nova
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS purchase ( " +
                        "\t\t_id integer primary key autoincrement, " +
                        "\t\ttimestamp long not null, " +
                        "\t\tprovedor text not null, " +
                        "\t\tproductId text not null, " +
                        "\t\tpurchaseData text not null, " +
                        "\t\tstatus text not null, " +
                        "\t\tdataVencimento long, " +
                        "\t\tsyncId long, " +
                        "\t\tsyncTimestamp long  " +
                        "); ");

            } catch (SQLException e) {
                // Falha ao criar tabela
                Analytics.sendEvent("onUpgrade", "PurchaseDAO", oldVersion + " > " + newVersion, 1L);
                throw e;
            }
        }
    }

    public Invoice findById(SQLiteDatabase db, int id) {
        Invoice result = null;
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
     * Returns true as soon as one row matches the product id through LIKE and has a status equal
     * to the VALIDO card status code. The database comes from DatabaseHelper with the stored
     * context, not from the caller, so this needs a non-null context.
     */
    public boolean hasValidPurchase(String productId) {
        boolean result = false;
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        Cursor c = null;
        try {
            c = queryWhere(db, " p " +
                                " WHERE p.productId LIKE ? AND " +
                                "\t\tp.status = ? ",
                    new String[]{productId, String.valueOf(CardStatus.VALIDO.getCode())});
            if ((c != null) && (c.moveToNext())) {
                result = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Passes the condition and the bound syncId to deleteWhere instead of walking a cursor row by
     * row.
     */
    public void deleteBySyncId(SQLiteDatabase db, Long syncId) {
        super.deleteWhere(db, "syncId = ? ", new String[] {String.valueOf(syncId)});
    }

    /**
     * LIMIT 1 keeps at most one row; returns null when no row has this syncId.
     */
    public Invoice findBySyncId(SQLiteDatabase db, long syncId) {
        Invoice result = null;
        Cursor c = null;
        try {
            c = queryWhere(db, " p " +
                    " WHERE p.syncId = ? LIMIT 1 ", new String[] {String.valueOf(syncId)});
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
     * The field-to-column pairs here must stay in step with fromCursor. type goes to status,
     * description to provedor, name to productId and code to purchaseData. syncId goes to
     * dataVencimento, syncTimestamp to syncId and updatedAt to syncTimestamp. fromCursor reads
     * each of these columns back into the same property.
     */
    @Override
    protected ContentValues toContentValues(SQLiteDatabase db, Invoice purchase) {
        ContentValues values = new ContentValues();
        DateMoneyUtils.putInteger(values, "_id", purchase.getInvoiceId());
        // timestamp is set to the current time on every save, and fromCursor reads it back,
        // replacing whatever value the invoice held.
        DateMoneyUtils.putLong(values, "timestamp", new Date().getTime());
        DateMoneyUtils.putCharacter(values, "status", purchase.getType());
        DateMoneyUtils.putString(values, "provedor", purchase.getDescription());
        DateMoneyUtils.putString(values, "productId", purchase.getName());
        DateMoneyUtils.putString(values, "purchaseData", purchase.getCode());
        DateMoneyUtils.putLong(values, "dataVencimento", purchase.getSyncId());
        DateMoneyUtils.putLong(values, "syncId", purchase.getSyncTimestamp());
        DateMoneyUtils.putLong(values, "syncTimestamp", purchase.getUpdatedAt());
        return values;
    }

    protected Invoice fromCursor(Cursor c) {
        Invoice purchase = new Invoice();
        purchase.setInvoiceId(DateMoneyUtils.getInteger(c, c.getColumnIndex("_id")));
        purchase.setTimestamp(DateMoneyUtils.getLong(c, c.getColumnIndex("timestamp")));
        purchase.setType(DateMoneyUtils.getCharacter(c, c.getColumnIndex("status")));
        purchase.setDescription(DateMoneyUtils.getNonEmptyString(c, c.getColumnIndex("provedor")));
        purchase.setName(DateMoneyUtils.getNonEmptyString(c, c.getColumnIndex("productId")));
        purchase.setCode(DateMoneyUtils.getNonEmptyString(c, c.getColumnIndex("purchaseData")));
        purchase.setSyncId(DateMoneyUtils.getLong(c, c.getColumnIndex("dataVencimento")));
        purchase.setSyncTimestamp(DateMoneyUtils.getLong(c, c.getColumnIndex("syncId")));
        purchase.setUpdatedAt(DateMoneyUtils.getLong(c, c.getColumnIndex("syncTimestamp")));
        return purchase;
    }

    @Override
    public String getTableName() {
        return "purchase";
    }

    /**
     * When save reports -1, or when action is null, the invoice is only saved and no sync entry is
     * written. Otherwise the row is reloaded by its new id so that SyncDao receives the stored
     * record, including its generated _id and timestamp.
     */
    public long insertAndRecord(SQLiteDatabase db, Invoice invoice, ActionType action) {
        Long id = super.save(db, invoice);
        if (id != -1 && action != null) {
            Invoice newRecord = findById(db, id.intValue());
            new SyncDao(context).saveInvoice(db, action, newRecord);
        }
        return id.longValue();
    }
}
