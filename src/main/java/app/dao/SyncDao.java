/*
 * Keeps a queue of sync actions in the sincronizar table, one row per changed entity, where tipo
 * names the entity kind and localId points at the entity's local row. The save methods remove any
 * earlier row for the same kind and local id, then insert a new row with the action code. The list
 * methods read the rows of one kind and turn each row into a sync object. Deletions, and for most
 * kinds reloads, are built from the row alone, while other actions load the entity through its own
 * DAO. markPending, deleteSynced and the remove methods then flag or drop rows by record id, local
 * id or sync id.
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
import app.model.Account2;
import app.model.Category;
import app.model.Installment;
import app.model.Invoice;
import app.model.Movement;
import app.model.SyncRecord;
import app.model.Transaction;
import app.model.YearBudget;
import app.sync.SyncAccount;
import app.sync.SyncBudget;
import app.sync.SyncCategory;
import app.sync.SyncInstallment;
import app.sync.SyncInvoice;
import app.sync.SyncMovement;
import app.sync.SyncTransaction;
import com.obnotec.model.types.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * save, queryWhere and deleteWhere are inherited from BaseDao, while toContentValues and
 * cursorToRecord hold the mapping between SyncRecord fields and table columns.
 */
public class SyncDao extends BaseDao<Integer, SyncRecord> {

	/**
	 * Used to build the entity DAOs in the list methods and to get the database in
	 * hasPendingTransacao; it is set only by the constructor.
	 */
	private Context context = null;


	public SyncDao(Context context) {
		this.context = context;
	}

	// Rebuilds the table through a temporary copy for each schema step
	public static void upgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
			int newVersion) {
		// The two steps are cumulative: from version 1 both blocks run, from 2 or 3 only the
		// second runs, and from 4 on nothing changes.
		try {
			String sSql = null;

			if (oldVersion <= 1) {
				sSql = "CREATE TABLE IF NOT EXISTS sincronizar ( "
						+ "\t\t_id integer primary key autoincrement, "
						+ "\t\ttipo integer not null, "
						+ "\t\tsyncTipo text not null, "
						+ "\t\tlocalId integer not null, "
						+ "\t\tsyncId long, "
						+ "\t\tsyncTimestamp long, "
						+ "\t\tsyncReferencia long, " + "\t\tstatus text "
						+ " ); ";

				// The same DDL string is reused, and replaceFirst renames only the table in the
				// CREATE statement, so the copy gets the target schema before the old table is
				// dropped.
				sSql = sSql.replaceFirst("sincronizar", "sincronizar_tmp");
				sqLiteDatabase.execSQL(sSql);

				// The old table has no tipo column and the temporary table declares tipo not null
				// with no default, so every copied row is stamped as kind 1.
				sSql = "INSERT INTO sincronizar_tmp "
						+ " \t\t\t(tipo, localId, syncTipo, syncId, syncTimestamp, syncReferencia) "
						+ "\t\t\tSELECT 1 as tipo, s.localId, s.syncTipo, s.syncId, s.syncTimestamp, "
						+ "\t\t\t\ts.syncReferencia FROM sincronizar s;";
				sqLiteDatabase.execSQL(sSql);

				// The old table is dropped only after its rows are copied; renaming the copy then
				// restores the table name every query uses.
				sSql = "DROP TABLE sincronizar;";
				sqLiteDatabase.execSQL(sSql);

				sSql = "ALTER TABLE sincronizar_tmp RENAME TO sincronizar;";
				sqLiteDatabase.execSQL(sSql);
			}

			// This step also carries status across, but it still writes 1 into tipo for every
			// copied row, whatever kind the row had before.
			if (oldVersion <= 3) {
				sSql = "CREATE TABLE IF NOT EXISTS sincronizar ( "
						+ "\t\t_id integer primary key autoincrement, "
						+ "\t\ttipo integer not null, "
						+ "\t\tsyncTipo text not null, "
						+ "\t\tlocalId integer not null, "
						+ "\t\tsyncId long, "
						+ "\t\tsyncTimestamp long, "
						+ "\t\tsyncReferencia long, " + "\t\tstatus text "
						+ " ); ";

				sSql = sSql.replaceFirst("sincronizar", "sincronizar_tmp");
				sqLiteDatabase.execSQL(sSql);

				sSql = "INSERT INTO sincronizar_tmp "
						+ " \t(tipo, localId, syncTipo, syncId, syncTimestamp, syncReferencia, status) "
						+ "\tSELECT 1 as tipo,"
						+ "\t\ts.localId, s.syncTipo, s.syncId, s.syncTimestamp, "
						+ "\t\ts.syncReferencia, s.status FROM sincronizar s;";
				sqLiteDatabase.execSQL(sSql);

				sSql = "DROP TABLE sincronizar;";
				sqLiteDatabase.execSQL(sSql);

				sSql = "ALTER TABLE sincronizar_tmp RENAME TO sincronizar;";
				sqLiteDatabase.execSQL(sSql);
			}
		} catch (SQLException e) {
			// The failure is reported and then rethrown, so the caller still sees the upgrade
			// fail; the label shows both versions, e.g. "2 > 4".
			Analytics.sendEvent("onUpgrade", "SincronizarDAO", "" + oldVersion + " > "
					+ newVersion, 1L);
			throw e;
		}
	}

	/**
	 * Reads every kind-4 row. Deletions and reloads become SyncAccount objects built from the row
	 * alone, while other actions load the account and skip rows whose account is missing or has no
	 * id. Each result carries the record id and action code so it can be matched back to its row.
	 * An empty list is returned when no row of the kind exists.
	 */
	public List<SyncAccount> listContas(SQLiteDatabase db) {
		List<SyncAccount> contas = new ArrayList<SyncAccount>();

		Cursor cursor = null;
		try {
			cursor = queryWhere(db, " WHERE tipo = ? ",
					new String[] { String.valueOf(4) });

			if (cursor == null || !cursor.moveToFirst()) {
				return contas;
			}

			AccountDao dao = new AccountDao(context);
			SyncAccount sync = null;
			SyncRecord record = null;
			do {
				record = cursorToRecord(cursor);

				if (ActionType.DELETAR.matches(record.getSyncType())
						|| ActionType.RECARREGAR.matches(record.getSyncType())) {
					sync = new SyncAccount(record);
				} else {

					final Account2 c = dao.findById(db, record.getLocalId());
					if (c == null || c.getAccountId() == null) {
						// In a do-while, continue jumps to the moveToNext condition, so a skipped
						// row still advances the cursor instead of repeating.
						continue;
					}

					sync = new SyncAccount(c);
				}

				sync.setRecordId(record.getRecordId());
				sync.setSyncType(record.getSyncType());

				contas.add(sync);

			} while (cursor.moveToNext());

		} finally {
			// The cursor is closed on every path, including the early return and any exception
			// thrown by the entity lookup.
			if (cursor != null) {
				cursor.close();
			}
		}

		return contas;

	}

	/**
	 * Same flow as listContas for kind 6, loading the year budget through OrcamentoDao.
	 */
	public List<SyncBudget> listOrcamentos(SQLiteDatabase db) {
		List<SyncBudget> orcamentos = new ArrayList<SyncBudget>();

		Cursor cursor = null;
		try {
			cursor = queryWhere(db, " WHERE tipo = ? ",
					new String[] { String.valueOf(6) });

			if (cursor == null || !cursor.moveToFirst()) {
				return orcamentos;
			}

			OrcamentoDao dao = new OrcamentoDao(context);
			SyncBudget sync = null;
			SyncRecord record = null;
			do {
				record = cursorToRecord(cursor);

				if (ActionType.DELETAR.matches(record.getSyncType())
						|| ActionType.RECARREGAR.matches(record.getSyncType())) {
					sync = new SyncBudget(record);
				} else {

					final YearBudget o = dao.findById(db, record.getLocalId());
					if (o == null || o.getBudgetId() == null) {
						continue;
					}

					sync = new SyncBudget(o);
				}

				sync.setRecordId(record.getRecordId());
				sync.setSyncType(record.getSyncType());

				orcamentos.add(sync);

			} while (cursor.moveToNext());

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return orcamentos;
	}

	/**
	 * Kind 2 rows. Unlike most list methods, only deletions are built from the row alone, so a
	 * reload row goes through the invoice lookup and is dropped if the invoice is gone.
	 */
	public List<SyncInvoice> listCompras(SQLiteDatabase db) {
		List<SyncInvoice> compras = new ArrayList<SyncInvoice>();

		Cursor cursor = null;
		try {
			cursor = queryWhere(db, " WHERE tipo = ? ",
					new String[] { String.valueOf(2) });

			if (cursor == null || !cursor.moveToFirst()) {
				return compras;
			}

			PurchaseDao dao = new PurchaseDao(context);
			SyncInvoice sync = null;
			SyncRecord record = null;
			do {
				record = cursorToRecord(cursor);

				if (ActionType.DELETAR.matches(record.getSyncType())) {
					sync = new SyncInvoice(record);
				} else {

					final Invoice c = dao.findById(db, record.getLocalId());
					if (c == null || c.getInvoiceId() == null) {
						continue;
					}

					sync = new SyncInvoice(c);
				}

				sync.setRecordId(record.getRecordId());
				sync.setSyncType(record.getSyncType());

				compras.add(sync);

			} while (cursor.moveToNext());

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return compras;

	}

	/**
	 * Same flow as listContas for kind 3, building installment sync objects.
	 */
	public List<SyncInstallment> listSonhos(SQLiteDatabase db) {
		List<SyncInstallment> sonhos = new ArrayList<SyncInstallment>();

		Cursor cursor = null;
		try {
			cursor = queryWhere(db, " WHERE tipo = ? ",
					new String[] { String.valueOf(3) });

			if (cursor == null || !cursor.moveToFirst()) {
				return sonhos;
			}

			SonhoDao dao = new SonhoDao(context);
			SyncInstallment sync = null;
			SyncRecord record = null;
			do {
				record = cursorToRecord(cursor);

				if (ActionType.DELETAR.matches(record.getSyncType())
						|| ActionType.RECARREGAR.matches(record.getSyncType())) {
					sync = new SyncInstallment(record);
				} else {

					final Installment c = dao.findById(db, record.getLocalId());
					if (c == null || c.getInstallmentId() == null) {
						continue;
					}

					sync = new SyncInstallment(c);
				}

				sync.setRecordId(record.getRecordId());
				sync.setSyncType(record.getSyncType());

				sonhos.add(sync);

			} while (cursor.moveToNext());

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return sonhos;
	}

	/**
	 * Kind 1 rows. Only deletions skip the lookup; other actions load the transaction with
	 * buscarComSyncTransferencia. Besides building the list, it counts deletions, additions and
	 * edits, and reports each non-zero count once, after the cursor is closed.
	 */
	public List<SyncTransaction> listTransacoes(SQLiteDatabase db) {
		List<SyncTransaction> transacoes = new ArrayList<SyncTransaction>();

		Cursor cursor = null;
		long cAdd = 0;
		long cEdit = 0;
		long cDel = 0;
		try {
			cursor = queryWhere(db, " WHERE tipo = ? ",
					new String[] { String.valueOf(1) });

			if (cursor == null || !cursor.moveToFirst()) {
				return transacoes;
			}

			TransacaoDao dao = new TransacaoDao(context);
			SyncTransaction sync = null;
			SyncRecord record = null;
			do {
				record = cursorToRecord(cursor);

				if (ActionType.DELETAR.matches(record.getSyncType())) {
					sync = new SyncTransaction(record);
					cDel += 1;
				} else {

					final Transaction c = dao.buscarComSyncTransferencia(db, record.getLocalId());
					if (c == null || c.getTransactionId() == null) {
						continue;
					}

					sync = new SyncTransaction(c);
					// A transaction whose sync object has no sync id counts as an addition,
					// otherwise as an edit. For example, one deletion, one unsynced and two synced
					// transactions report deletar 1, adicionar 1 and editar 2; skipped rows count
					// nowhere.
					if (sync.getSyncId() == null) {
						cAdd += 1;
					} else {
						cEdit += 1;
					}
				}

				sync.setRecordId(record.getRecordId());
				sync.setSyncType(record.getSyncType());

				transacoes.add(sync);

			} while (cursor.moveToNext());

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (cAdd > 0) {
			Analytics.sendEvent("transacao", "adicionar", null, cAdd);
		}

		if (cDel > 0) {
			Analytics.sendEvent("transacao", "deletar", null, cDel);
		}
		if (cEdit > 0) {
			Analytics.sendEvent("transacao", "editar", null, cEdit);
		}

		return transacoes;
	}

	/**
	 * Returns true when at least one kind-1 row with status 'P' points at the transaction, or at
	 * either side when a transfer id is given; a first matching row is enough. It gets its
	 * database from DatabaseHelper instead of a parameter.
	 */
	public boolean hasPendingTransacao(Integer localId, Integer idTransferencia) {

		Cursor cursor = null;
		boolean hasPending = false;

		try {
			SQLiteDatabase db = DatabaseHelper.getInstance(context);
			String whereClause = "";
			String[] whereArgs = null;
			if (idTransferencia == null) {
				whereClause = " WHERE tipo = ? AND status = ? AND localId"
						+ " = ? ";
				// 'P' is bound as the one-letter string "P", the status markPending writes.
				whereArgs = new String[] {
						String.valueOf(1),
						String.valueOf('P'),
						String.valueOf(localId) };
			} else {

				// With a transfer, both linked transactions are checked, so a pending row on
				// either one counts.
				whereClause = " WHERE tipo = ? AND status = ? AND localId"
						+ " IN (?,?) ";
				whereArgs = new String[] {
						String.valueOf(1),
						String.valueOf('P'),
						String.valueOf(localId),
						String.valueOf(idTransferencia) };
			}

			cursor = queryWhere(db, whereClause, whereArgs);
			if (cursor != null && cursor.moveToFirst()) {
				hasPending = true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return hasPending;
	}

	/**
	 * Does nothing when action is null. Otherwise any kind-7 row for the movement's card id is
	 * removed first, so the new row replaces it. With a null movement or card id nothing is
	 * removed, but a row is still saved.
	 */
	public void saveMovement(SQLiteDatabase db, ActionType action,
						  Movement movement) {

		if (action == null) {
			return;
		}

		if (movement != null && movement.getCardId() != null) {
            super.deleteWhere(db, "tipo = ? AND localId = ? ",
                    new String[] { String.valueOf(7), String.valueOf(movement.getCardId()) });
        }
		save(db, new SyncRecord(action.getCode(), movement));
	}

	/**
	 * Same replace-then-save rule as saveMovement, for kind 5 and keyed by the category id.
	 */
	public void saveCategory(SQLiteDatabase db, ActionType action,
			Category categoria) {

		if (action == null) {
			return;
		}

		if (categoria != null && categoria.getCategoryId() != null) {
			super.deleteWhere(db, "tipo = ? AND localId = ? ",
					new String[] { String.valueOf(5), String.valueOf(categoria.getCategoryId()) });
		}
		save(db, new SyncRecord(action.getCode(), categoria));
	}

	/**
	 * Same replace-then-save rule, for kind 4 and keyed by the account id.
	 */
	public void saveAccount(SQLiteDatabase db, ActionType action,
			Account2 conta) {

		if (action == null) {
			return;
		}

		if (conta != null && conta.getAccountId() != null) {
			super.deleteWhere(db, "tipo = ? AND localId = ? ",
					new String[] { String.valueOf(4), String.valueOf(conta.getAccountId()) });
		}
		save(db, new SyncRecord(action.getCode(), conta));
	}

	/**
	 * Same replace-then-save rule, for kind 6 and keyed by the budget id.
	 */
	public void saveYearBudget(SQLiteDatabase db, ActionType action,
			YearBudget orcamento) {

		if (action == null) {
			return;
		}

		if (orcamento != null && orcamento.getBudgetId() != null) {
			super.deleteWhere(db, "tipo = ? AND localId = ? ",
					new String[] { String.valueOf(6), String.valueOf(orcamento.getBudgetId()) });
		}
		save(db, new SyncRecord(action.getCode(), orcamento));
	}

	/**
	 * Unlike the methods above, an invoice without an id saves nothing; otherwise its kind-2 row
	 * is replaced.
	 */
	public void saveInvoice(SQLiteDatabase db, ActionType action,
			Invoice compra) {

		if (action == null || compra.getInvoiceId() == null) {
			return;
		}

		super.deleteWhere(db, "tipo = ? AND localId = ? ",
				new String[] { String.valueOf(2), String.valueOf(compra.getInvoiceId()) });
		save(db, new SyncRecord(action.getCode(), compra));
	}

	/**
	 * Same replace-then-save rule as saveMovement, for kind 3 and keyed by the installment id.
	 */
	public void saveInstallment(SQLiteDatabase db, ActionType action,
			Installment sonho) {

		if (action == null) {
			return;
		}

		if (sonho != null && sonho.getInstallmentId() != null) {
			super.deleteWhere(db, "tipo = ? AND localId = ? ",
					new String[] { String.valueOf(3), String.valueOf(sonho.getInstallmentId()) });
		}
		save(db, new SyncRecord(action.getCode(), sonho));
	}

	/**
	 * Like saveInvoice, skips a transaction without an id and otherwise replaces its kind-1 row,
	 * which listTransacoes and hasPendingTransacao then read.
	 */
	public void saveTransaction(SQLiteDatabase db, ActionType action,
			Transaction transacao) {

		if (action == null || transacao.getTransactionId() == null) {
			return;
		}

		super.deleteWhere(db, "tipo = ? AND localId = ? ",
				new String[] { String.valueOf(1), String.valueOf(transacao.getTransactionId()) });
		save(db, new SyncRecord(action.getCode(), transacao));
	}

	/**
	 * For each kind, deletes the rows of one table whose _id appears as the localId of a sync row
	 * with _id up to lastId. The transaction delete also removes rows whose transferenciaId points
	 * at such a transaction. The sync rows themselves are deleted last, because every earlier
	 * subquery reads them; deleting them first would leave nothing to match.
	 */
	public void deleteSynced(SQLiteDatabase db, int lastId) {

		String sbWhere = "\t_id IN ( "
				+ "\t\tSELECT s.localId FROM sincronizar s " + "\t\t\tWHERE "
				+ "s.tipo = ? AND s._id <= ? " + "\t)"
				+ " OR transferenciaId IN ("
				+ "\t\tSELECT s.localId FROM sincronizar s " + "\t\t\tWHERE "
				+ "s.tipo = ? AND s._id <= ?  ) ";
		db.delete("transacao", sbWhere, new String[] { String.valueOf(1),
				String.valueOf(lastId), String.valueOf(1), String.valueOf(lastId) });

		sbWhere = "\t_id IN ( "
				+ "\t\tSELECT s.localId FROM sincronizar s " + "\t\t\tWHERE "
				+ "s.tipo = ? AND s._id <= ? " + "\t) ";
		db.delete("conta", sbWhere, new String[] { String.valueOf(4),
				String.valueOf(lastId) });

		sbWhere = "\t_id IN ( "
				+ "\t\tSELECT s.localId FROM sincronizar s " + "\t\t\tWHERE "
				+ "s.tipo = ? AND s._id <= ? " + "\t) ";
		db.delete("conta", sbWhere, new String[] { String.valueOf(7),
				String.valueOf(lastId) });

		sbWhere = "\t_id IN ( "
				+ "\t\tSELECT s.localId FROM sincronizar s " + "\t\t\tWHERE "
				+ "s.tipo = ? AND s._id <= ? " + "\t) ";
		db.delete("categoria", sbWhere, new String[] { String.valueOf(5),
				String.valueOf(lastId) });

		sbWhere = "\t_id IN ( "
				+ "\t\tSELECT s.localId FROM sincronizar s " + "\t\t\tWHERE "
				+ "s.tipo = ? AND s._id <= ? " + "\t) ";
		db.delete("sonho", sbWhere, new String[] { String.valueOf(3),
				String.valueOf(lastId) });

		sbWhere = "\t_id IN ( "
				+ "\t\tSELECT s.localId FROM sincronizar s " + "\t\t\tWHERE "
				+ "s.tipo = ? AND s._id <= ? " + "\t) ";
		db.delete("orcamento", sbWhere, new String[] { String.valueOf(6),
				String.valueOf(lastId) });

		sbWhere = "\t_id IN ( "
				+ "\t\tSELECT s.localId FROM sincronizar s " + "\t\t\tWHERE "
				+ "s.tipo = ? AND s._id <= ? " + "\t) ";
		db.delete("purchase", sbWhere, new String[] { String.valueOf(2),
				String.valueOf(lastId) });

		// Only now are the processed sync rows dropped; rows with _id above lastId stay queued.
		super.deleteWhere(db, "_id <= ? ",
				new String[] { String.valueOf(lastId) });
	}

	/**
	 * Drops rows of one kind for the given local ids. Ids of zero or below are ignored, and if
	 * none remain nothing is deleted. For example, tipo 2 with ids 5, 0 and 9 gives the clause
	 * tipo = 2 AND localId IN ( 5, 9 ).
	 */
	public void removeByLocalIds(SQLiteDatabase db, int tipo, long...localIds) {

		List<String> idList = new ArrayList<String>();

		for (long id : localIds) {
			if (id > 0) {
				idList.add(String.valueOf(id));
			}
		}

		if (idList.size() == 0) {
			return;
		}

		// List.toString() gives "[a, b]"; the brackets are stripped for the IN clause
		String clause = "tipo = " + tipo + " AND ";
		clause += "localId IN ( "
				+ idList.toString().replaceAll("[\\[\\]]", "") + " ) ";

		super.deleteWhere(db, clause, null);
	}

	/**
	 * Drops rows of one kind matched by syncId rather than localId.
	 */
	public void removeBySyncId(SQLiteDatabase db, int tipo, long syncId) {
		super.deleteWhere(db, "tipo = ? AND syncId = ? ",
				new String[] { String.valueOf(tipo), String.valueOf(syncId) });
	}

	/**
	 * Sets status 'P' on every row with _id up to lastId, the status hasPendingTransacao looks
	 * for; rows with higher ids keep their status.
	 */
	public void markPending(SQLiteDatabase db, int lastId) {
		ContentValues values = new ContentValues();
		DateMoneyUtils.putCharacter(values, "status", 'P');

		db.update("sincronizar", values, "_id <= ? ",
				new String[] { String.valueOf(lastId) });
	}

	/**
	 * Maps each SyncRecord field to its column, the inverse of cursorToRecord; _id comes from the
	 * record id and tipo from the kind.
	 */
	@Override
	protected ContentValues toContentValues(SQLiteDatabase db, SyncRecord sync) {

		ContentValues values = new ContentValues();
		DateMoneyUtils.putInteger(values, "_id", sync.getRecordId());
		DateMoneyUtils.putInteger(values, "tipo", sync.getKind());
		DateMoneyUtils.putLong(values, "syncId", sync.getSyncId());
		DateMoneyUtils.putCharacter(values, "status", sync.getStatus());

		DateMoneyUtils.putInteger(values, "localId", sync.getLocalId());
		DateMoneyUtils.putCharacter(values, "syncTipo", sync.getSyncType());
		DateMoneyUtils.putLong(values, "syncTimestamp", sync.getSyncTimestamp());
		DateMoneyUtils.putLong(values, "syncReferencia",
				sync.getSyncReference());

		return values;
	}

	/**
	 * Reads the cursor's current row by column name, so it does not depend on column order; it
	 * mirrors toContentValues.
	 */
	protected SyncRecord cursorToRecord(Cursor cursor) {
		SyncRecord sync = new SyncRecord();
		sync.setRecordId(DateMoneyUtils.getInteger(cursor,
				cursor.getColumnIndex("_id")));
		sync.setKind(DateMoneyUtils.getInteger(cursor,
				cursor.getColumnIndex("tipo")));
		sync.setSyncId(DateMoneyUtils.getLong(cursor,
				cursor.getColumnIndex("syncId")));
		sync.setStatus(DateMoneyUtils.getCharacter(cursor,
				cursor.getColumnIndex("status")));

		sync.setLocalId(DateMoneyUtils.getInteger(cursor,
				cursor.getColumnIndex("localId")));
		sync.setSyncType(DateMoneyUtils.getCharacter(cursor,
				cursor.getColumnIndex("syncTipo")));
		sync.setSyncTimestamp(DateMoneyUtils.getLong(cursor,
				cursor.getColumnIndex("syncTimestamp")));
		sync.setSyncReference(DateMoneyUtils.getLong(cursor,
				cursor.getColumnIndex("syncReferencia")));

		return sync;
	}

    /**
     * The same table name is written out in upgrade, markPending and the deleteSynced subqueries,
     * so all of these must agree.
     */
    @Override
    public String getTableName() {
        return "sincronizar";
    }

    /**
     * Same flow as listContas for kind 7, loading the movement through CreditCardDao.
     */
    public List<SyncMovement> listCartoes(SQLiteDatabase db) {
        List<SyncMovement> cartoes = new ArrayList<SyncMovement>();

        Cursor cursor = null;
        try {
            cursor = queryWhere(db, " WHERE tipo = ? ",
                    new String[] { String.valueOf(7) });

            if (cursor == null || !cursor.moveToFirst()) {
                return cartoes;
            }

            CreditCardDao dao = new CreditCardDao(context);
            SyncMovement sync = null;
            SyncRecord record = null;
            do {
                record = cursorToRecord(cursor);

                if (ActionType.DELETAR.matches(record.getSyncType())
                        || ActionType.RECARREGAR.matches(record.getSyncType())) {
                    sync = new SyncMovement(record);
                } else {

                    final Movement c = dao.findById(db, record.getLocalId());
                    // A movement without a card id is skipped. saveMovement uses the card id as the
                    // record's localId.
                    if (c == null || c.getCardId() == null) {
                        continue;
                    }

                    sync = new SyncMovement(c);
                }

                sync.setRecordId(record.getRecordId());
                sync.setSyncType(record.getSyncType());

                cartoes.add(sync);

            } while (cursor.moveToNext());

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return cartoes;

    }

	/**
	 * Same flow as listContas for kind 5, but the result is sorted by SyncCategory's natural
	 * order, so it can differ from table order.
	 */
	public List<SyncCategory> listCategorias(SQLiteDatabase db) {
		List<SyncCategory> categorias = new ArrayList<SyncCategory>();

		Cursor cursor = null;
		try {
			cursor = queryWhere(db, " WHERE tipo = ? ",
					new String[] { String.valueOf(5) });

			if (cursor == null || !cursor.moveToFirst()) {
				return categorias;
			}

			CategoryDao dao = new CategoryDao(context);
			SyncCategory sync = null;
			SyncRecord record = null;
			do {
				record = cursorToRecord(cursor);

				if (ActionType.DELETAR.matches(record.getSyncType())
						|| ActionType.RECARREGAR.matches(record.getSyncType())) {
					sync = new SyncCategory(record);
				} else {

					final Category c = dao.findById(db, record.getLocalId());
					if (c == null || c.getCategoryId() == null) {
						continue;
					}

					sync = new SyncCategory(c);
				}

				sync.setRecordId(record.getRecordId());
				sync.setSyncType(record.getSyncType());

				categorias.add(sync);

			} while (cursor.moveToNext());

            // Sorting runs only after every row has been read; the early return on an empty cursor
            // skips it, which changes nothing for an empty list.
            Collections.sort(categorias);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return categorias;

	}
}
