/*
 * Stores Account2 rows in the conta table on top of BaseDao's generic query, delete and replace
 * helpers. migrate builds or extends the table schema during an upgrade; for old versions it
 * rebuilds the table through a temporary copy and logs a RECARREGAR action through SyncDao. Reads
 * go through queryById, queryWhere, queryAll or a raw query, and each row becomes a model through
 * cursorToAccount, the mirror of toContentValues. Deleting an account first removes its linked
 * rows through TransacaoDao, SaldoDao and CreditCardDao, then removes its own row. Every method
 * uses the caller's open SQLiteDatabase and closes any cursor it opens.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.Account2;
import com.obnotec.model.types.ActionType;

import com.obnotec.controller.activities.MeconApplication;
import com.obnotec.utils.DateMoneyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccountDao extends BaseDao<Integer, Account2> {

	/**
	 * Passed to the TransacaoDao, SaldoDao and CreditCardDao instances built in deleteById;
	 * nothing else in this class reads it.
	 */
	private Context context;

	public AccountDao(Context context) {
		this.context = context;
	}

	@Override
	public String getTableName() {
		return "conta";
	}

	/**
	 * Chooses steps from oldVersion alone; newVersion is never read. Versions up to 6 take only
	 * the rebuild branch, whose schema already holds bandeira and dataBloqueado, so the ALTER
	 * steps are skipped there. For example, oldVersion 8 adds bandeira and then dataBloqueado,
	 * while oldVersion 12 adds only dataBloqueado.
	 */
	public static void migrate(SQLiteDatabase database, int oldVersion, int newVersion) {
        if(oldVersion <= 6) {
            // One time value shared by every copied row, written into the INSERT below as a
            // literal.
            final long now = new Date().getTime();
            { //Table conta
                StringBuilder sql = new StringBuilder();
                sql.append("CREATE TABLE IF NOT EXISTS ").append("conta").append(" ( ");
                sql.append("\t\t_id integer primary key autoincrement, ");
                sql.append("\t\ttimestamp long not null, ");
                sql.append("\t\tativo integer not null, ");
                sql.append("\t\tnome text not null, ");
                sql.append("\t\ttipo text not null, ");
                sql.append("\t\tvalorInicial real not null, ");
                sql.append("\t\tletra text, ");
                sql.append("\t\tcor text, ");
                sql.append("\t\tbandeira integer, ");
                sql.append("\t\tdataBloqueado long, ");
                sql.append("\t\tsyncId long, ");
                sql.append("\t\tsyncTimestamp long ");
                sql.append(" ); ");

                String accountNewTable = sql.toString();
                // replaceFirst swaps only the first conta, the table name in CREATE TABLE, so the
                // new schema is created as conta_tmp alongside the old table.
                accountNewTable = accountNewTable.replaceFirst("conta", "conta_tmp");
                database.execSQL(accountNewTable);

                StringBuilder insert = new StringBuilder();
                insert.append("INSERT INTO conta_tmp ").append(" ");
                // Only these columns are copied. letra, cor, bandeira, dataBloqueado and
                // syncTimestamp start as NULL, and the not-null timestamp gets now for every row.
                insert.append("\t\t\t(_id, ativo, nome, tipo, valorInicial, syncId, timestamp) ");
                insert.append("\t\t\tSELECT s._id, s.ativo, s.nome, s.tipo, s.valorInicial, ");
                insert.append("\t\t\t        s.syncId, ").append(now).append(" as timestamp FROM conta s;");
                database.execSQL(insert.toString());

                StringBuilder drop = new StringBuilder();
                // The old table is dropped only after its rows are in conta_tmp; the rename then
                // gives the new schema the old name.
                drop.append("DROP TABLE conta;");
                database.execSQL(drop.toString());

                StringBuilder rename = new StringBuilder();
                rename.append("ALTER TABLE conta_tmp RENAME TO conta;");
                database.execSQL(rename.toString());
            }

            { //Log sync
                // The method is static and has no instance context, so it takes the application
                // context from MeconApplication. The SyncDao call below passes null as its model.
                Context context = MeconApplication.getAppContext();
                new SyncDao(context).saveAccount(database, ActionType.RECARREGAR, null);
            }
        } else {
            if (oldVersion <= 9) {
                // The two checks are independent. An oldVersion from 7 to 9 runs both this step
                // and the next one.
                String flagColumn = "ALTER TABLE conta ADD COLUMN bandeira INTEGER;";
                database.execSQL(flagColumn);
            }
            if (oldVersion <= 16) {
                String activeDeactivateColumn = "ALTER TABLE conta ADD COLUMN dataBloqueado LONG;";
                database.execSQL(activeDeactivateColumn);
            }
        }
	}

	/**
	 * Removes rows linked to this id through three other DAOs before the base delete of the conta
	 * row. The method is widened from protected to public so that other code can run this cascade.
	 * The return value counts only the conta rows deleted by the base call.
	 */
	@Override
	public int deleteById(SQLiteDatabase database, int sortOrder) {
		new TransacaoDao(context).removerPorConta(database, sortOrder);
		new SaldoDao(context).deleteByAccountId(database, sortOrder);
        new CreditCardDao(context).deleteByAccountId(database, sortOrder);
		return super.deleteById(database, sortOrder);
	}

	public void deleteBySyncId(SQLiteDatabase database, Long syncId) {
		Cursor cursor = null;
		try {
			// queryWhere appends this after SELECT * FROM conta, so cnt becomes the table alias.
			// syncId is bound as text, and a null syncId becomes the string null.
			String where = " cnt WHERE cnt.syncId = ? ";

			String[] whereArgs = new String[]{
					String.valueOf(syncId)
			};

			cursor = queryWhere(database, where, whereArgs);
			// Each matching row goes through this class's deleteById, so its linked rows in the
			// other DAOs are removed along with the conta row.
			while (cursor.moveToNext()) {
				Integer _id = DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("_id"));
				if (_id != null) {
					deleteById(database, _id);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns null when no row has that _id. queryById already limits the result to one row.
	 */
	public Account2 findById(SQLiteDatabase database, int sortOrder) {
		Cursor cursor = null;
		Account2 _account = null;
		try {
			cursor = queryById(database, sortOrder);
			if (cursor != null && cursor.moveToNext()) {
				_account = cursorToAccount(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return _account;
	}


	/**
	 * The char is bound as a one-character string against tipo, the column toContentValues fills
	 * through putCharacter. Returns an empty list when no row matches.
	 */
	public List<Account2> findByType(SQLiteDatabase database, char type) {
		Cursor cursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(" cnt WHERE cnt.tipo = ? ");

			String[] whereArgs = new String[]{
					String.valueOf(type)
			};

			cursor = queryWhere(database, where.toString(), whereArgs);
			List<Account2> _accounts = new ArrayList<Account2>();
			while (cursor.moveToNext()) {
				_accounts.add(cursorToAccount(cursor));
			}

			return _accounts;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Uses its own raw query instead of queryAll so it can sort. Rows are ordered by ativo
	 * descending and then by nome ascending, so with ativo values 1 and 0 the rows holding 1 come
	 * first.
	 */
	public List<Account2> findAll(SQLiteDatabase database) {
		Cursor cursor = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT * FROM ").append(getTableName()).append(" cnt ");
			sql.append("  ORDER BY cnt.ativo DESC, cnt.nome ASC ");
			cursor = database.rawQuery(sql.toString(), null);
			List<Account2> _accounts = new ArrayList<Account2>();
			while (cursor.moveToNext()) {
				_accounts.add(cursorToAccount(cursor));
			}

			return _accounts;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	protected ContentValues toContentValues(SQLiteDatabase database, Account2 model) {
		final ContentValues values = new ContentValues();
		// timestamp always takes the time of this conversion rather than the model's own
		// timestamp, so every save refreshes it.
		final Long now = new Date().getTime();
		// The model's id goes into _id. When it is set, the replace in save overwrites the
		// existing row with that id.
		DateMoneyUtils.putInteger(values, "_id", model.getAccountId());
		DateMoneyUtils.putLong(values, "timestamp", now);
		DateMoneyUtils.putLong(values, "syncId", model.getSyncId());
		DateMoneyUtils.putLong(values, "syncTimestamp", model.getSyncTimestamp());
        DateMoneyUtils.putString(values, "cor", model.getColor());
		DateMoneyUtils.putString(values, "nome", model.getName());
		DateMoneyUtils.putBoolean(values, "ativo", model.isActive());
		DateMoneyUtils.putString(values, "letra", model.getLetter());
		DateMoneyUtils.putCharacter(values, "tipo", model.getTypeCode());
        DateMoneyUtils.putInteger(values, "bandeira", model.getFlagId());
		DateMoneyUtils.putDecimal(values, "valorInicial", model.getInitialValue());
        // dataBloqueado is written from getUpdatedAt and read back into setUpdatedAt by
        // cursorToAccount. findActiveUnblockedIds filters on this column being NULL.
        DateMoneyUtils.putCompactDate(values, "dataBloqueado", model.getUpdatedAt());
		return values;
	}

	/**
	 * Reads only the cursor's current row and never moves the cursor. Each column is looked up by
	 * name, so the cursor must include all of these columns, as the SELECT * queries here do.
	 */
	protected Account2 cursorToAccount(Cursor cursor) {
		Account2 model;
		model = new Account2();
		model.setSyncId(DateMoneyUtils.getLong(cursor, cursor.getColumnIndex("syncId")));
		model.setSyncTimestamp(DateMoneyUtils.getLong(cursor, cursor.getColumnIndex("syncTimestamp")));
		model.setAccountId(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("_id")));
		model.setTimestamp(DateMoneyUtils.getLong(cursor, cursor.getColumnIndex("timestamp")));
        model.setColor(DateMoneyUtils.getNonEmptyString(cursor, cursor.getColumnIndex("cor")));
		model.setName(DateMoneyUtils.getNonEmptyString(cursor, cursor.getColumnIndex("nome")));
		model.setLetter(DateMoneyUtils.getNonEmptyString(cursor, cursor.getColumnIndex("letra")));
		model.setTypeCode(DateMoneyUtils.getCharacter(cursor, cursor.getColumnIndex("tipo")));
		model.setActive(DateMoneyUtils.getBoolean(cursor, cursor.getColumnIndex("ativo")));
        model.setFlagId(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("bandeira")));
		model.setInitialValue(DateMoneyUtils.getBigDecimal(cursor, cursor.getColumnIndex("valorInicial")));
        model.setUpdatedAt(DateMoneyUtils.getParsedDateMillis(cursor, cursor.getColumnIndex("dataBloqueado")));
		return model;
	}

    /**
     * Returns the ids of rows with ativo 1 and a NULL dataBloqueado, in the order SQLite returns
     * them. A full model is built for each row only to read its id.
     */
    public List<Integer> findActiveUnblockedIds(SQLiteDatabase database) {
        List<Integer> ids = new ArrayList<Integer>();
        Cursor cursor = null;
        try {
            StringBuilder where = new StringBuilder();
            where.append("\tcnt WHERE cnt.ativo = 1 AND cnt.dataBloqueado IS NULL;");
            cursor = queryWhere(database, where.toString(), null);
            while (cursor.moveToNext()) {
                ids.add(cursorToAccount(cursor).getAccountId());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Scans every row and compares names case-insensitively in Java rather than in SQL. It returns
     * the first match in cursor order and ignores any later duplicates. accountName must not be
     * null because equalsIgnoreCase is called on it; a null stored name never matches. Returns
     * null when nothing matches.
     */
    public Integer findIdByName(SQLiteDatabase database, String accountName) {
        Integer id = null;

        Cursor cursor = null;
        try {
            cursor = queryAll(database);
            while(cursor.moveToNext()) {
                final Integer _id = DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("_id"));
                final String dbAccountName = DateMoneyUtils.getNonEmptyString(cursor, cursor.getColumnIndex("nome"));
                if(accountName.equalsIgnoreCase(dbAccountName)) {
                    // The finally block still closes the cursor on this early return.
                    return _id;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return id;
    }
}
