/*
 * Stores an installment-like record in the SQLite table sonho and mirrors changes into a sync log
 * through SyncDao. toContentValues and sonhoFromCursor are a matched pair: each model property is
 * written to one column and read back from that same column, so a saved object reloads with the
 * same values except for timestamp. Delete and insert record a sync entry alongside the row
 * change. The find methods always close their cursor in a finally block, and each returns null or
 * an empty list when nothing matches.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnotec.controller.activities.MeconApplication;
import com.obnotec.utils.DateMoneyUtils;

import app.model.Installment;
import com.obnotec.model.types.ActionType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SonhoDao extends BaseDao<Integer, Installment> {
	
	/**
	 * Kept so deleteSonho and insertSonho can build a SyncDao; the static createTable cannot use
	 * it and takes the application context instead.
	 */
	private Context context;
	
	public SonhoDao(Context context) {
		this.context = context;
	}
	
	@Override
	public String getTableName() {
		return "sonho";
	}
	
	public static void createTable(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Runs only when upgrading from schema version 5 or lower; for later versions the table is
		// assumed to exist already.
		if (oldVersion <= 5) {
			String sql = "CREATE TABLE IF NOT EXISTS sonho ( "
					+ "\t\t_id integer primary key autoincrement, "
					+ "\t\ttimestamp long not null, "
					+ "\t\tcategoriaSonhoId integer not null, "
					+ "\t\timagemId integer, "
					+ "\t\tstatus text not null, "
					+ "\t\tnome text not null, "
					+ "\t\tdescricao text, "
					+ "\t\tjuros real not null, "
					+ "\t\tdataFim text not null, "
					+ "\t\tdataRealizado text, " // nullable
					+ "\t\tvalorTotal real not null, "
					+ "\t\tdataAtual text not null, "
					+ "\t\tdataInicio text not null, "
					+ "\t\tmensalFuturo real not null, "
					+ "\t\tpreviewstoAtual real not null, ".replace("preview", "previ")
					+ "\t\trealizadoAtual real not null, "
					+ "\t\tmensalAtual real not null, "
					+ "\t\tsyncId long, "
					+ "\t\tsyncTimestamp long "
					+ " ); ";
			db.execSQL(sql);
			Context context = MeconApplication.getAppContext();
			SyncDao syncDao = new SyncDao(context);
			// After the table is created, a RECARREGAR action with no installment is queued in the
			// sync log.
			syncDao.saveInstallment(db, ActionType.RECARREGAR, null);
		}
	}

	@Override
	protected ContentValues toContentValues(SQLiteDatabase db,
			Installment sonho) {
		ContentValues values = new ContentValues();
		
		DateMoneyUtils.putLong(values, "syncId", sonho.getSyncId());
		DateMoneyUtils.putLong(values, "syncTimestamp", sonho.getSyncTimestamp());
		DateMoneyUtils.putInteger(values, "_id", sonho.getInstallmentId());
		// The stored timestamp is always the time of this call, not the value held by the object,
		// so every save stamps the row afresh.
		DateMoneyUtils.putLong(values, "timestamp", new Date().getTime());
		DateMoneyUtils.putString(values, "nome", sonho.getDescription());
		DateMoneyUtils.putCharacter(values, "status", sonho.getStatus());
		DateMoneyUtils.putString(values, "descricao", sonho.getNote());
		DateMoneyUtils.putInteger(values, "imagemId", sonho.getQuantity());
		DateMoneyUtils.putInteger(values, "categoriaSonhoId", sonho.getNumber());
		DateMoneyUtils.putCompactDate(values, "dataFim", sonho.getDueDate());
		DateMoneyUtils.putCompactDate(values, "dataAtual", sonho.getCreatedAt());
		DateMoneyUtils.putCompactDate(values, "dataInicio", sonho.getUpdatedAt());
		DateMoneyUtils.putCompactDate(values, "dataRealizado", sonho.getPaymentDate());
		DateMoneyUtils.putDecimal(values, "juros", sonho.getValue());
		DateMoneyUtils.putDecimal(values, "valorTotal", sonho.getInterest());
		DateMoneyUtils.putDecimal(values, "mensalAtual", sonho.getPrincipal());
		DateMoneyUtils.putDecimal(values, "mensalFuturo", sonho.getTotalAmount());
		DateMoneyUtils.putDecimal(values, "previstoAtual", sonho.getFee());
		DateMoneyUtils.putDecimal(values, "realizadoAtual", sonho.getDiscount());

		return values;
	}
	
	public boolean deleteSonho(SQLiteDatabase db, Installment sonho) {
		// A DELETAR sync entry is logged only for rows that carry both a syncId and a
		// syncTimestamp; rows lacking either are deleted without one.
		if (sonho.getSyncId() != null && sonho.getSyncTimestamp() != null) {
			SyncDao syncDao = new SyncDao(context);
			syncDao.saveInstallment(db, ActionType.DELETAR, sonho);
		}
		// Returns true only when exactly one row was removed; a missing id yields false.
		return super.deleteById(db, sonho.getInstallmentId()) == 1;
	}
	
	public void deleteBySyncId(SQLiteDatabase db, Long syncId) {
		super.deleteWhere(db, "syncId = ? ", new String[] { String.valueOf(syncId) });
	}
	
	public long insertSonho(SQLiteDatabase db, Installment sonho, ActionType actionType) {
		ContentValues values = toContentValues(db, sonho);
		Long idInserted = super.insert(db, values);
		// With a null actionType the row is inserted but no sync entry is written and the object's
		// id is left untouched.
		if (actionType != null) {
			// The generated key is copied into the object before logging, so the sync entry refers
			// to the new row.
			sonho.setInstallmentId(idInserted.intValue());
			SyncDao syncDao = new SyncDao(context);
			syncDao.saveInstallment(db, actionType, sonho);
		}
		return idInserted;
	}
	
	public Installment findById(SQLiteDatabase db, int id) {
		Cursor c = null;
		Installment sonho = null;
		try {
			c = queryById(db, id);
			if (c != null && c.moveToNext()) {
				sonho = sonhoFromCursor(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return sonho;
	}
	
	public Installment findBySyncId(SQLiteDatabase db, long syncId) {
		Cursor c = null;
		Installment sonho = null;
		try {
			// The fragment begins with the alias son, which the WHERE clause refers to; LIMIT 1
			// means at most one row, the first match, is used.
			c = queryWhere(db, " son \t"
					+ "WHERE son.syncId = ? LIMIT 1 ",
					new String[] { String.valueOf(syncId) });
			if (c != null && c.moveToNext()) {
				sonho = sonhoFromCursor(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return sonho;
	}
	
	public List<Installment> findAll(SQLiteDatabase db) {
		Cursor c = null;
		try {
			// Rows are sorted by the text stored in dataInicio, ascending; an empty table gives an
			// empty list.
			c = db.rawQuery(
					"SELECT * FROM sonho cnt "
					+ " ORDER BY cnt.dataInicio ASC",
					null);
			List<Installment> list = new ArrayList<Installment>();
			while (c.moveToNext()) {
				list.add(sonhoFromCursor(c));
			}
			return list;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	protected Installment sonhoFromCursor(Cursor c) {
		Installment sonho = new Installment();
		sonho.setSyncId(DateMoneyUtils.getLong(c, c.getColumnIndex("syncId")));
		sonho.setSyncTimestamp(DateMoneyUtils.getLong(c, c.getColumnIndex("syncTimestamp")));
		sonho.setInstallmentId(DateMoneyUtils.getInteger(c, c.getColumnIndex("_id")));
		sonho.setTimestamp(DateMoneyUtils.getLong(c, c.getColumnIndex("timestamp")));
		sonho.setDescription(DateMoneyUtils.getNonEmptyString(c, c.getColumnIndex("nome")));
		sonho.setStatus(DateMoneyUtils.getCharacter(c, c.getColumnIndex("status")));
		sonho.setNote(DateMoneyUtils.getNonEmptyString(c, c.getColumnIndex("descricao")));
		sonho.setQuantity(DateMoneyUtils.getInteger(c, c.getColumnIndex("imagemId")));
		sonho.setNumber(DateMoneyUtils.getInteger(c, c.getColumnIndex("categoriaSonhoId")));
		sonho.setDueDate(DateMoneyUtils.getParsedDateMillis(c, c.getColumnIndex("dataFim")));
		sonho.setCreatedAt(DateMoneyUtils.getParsedDateMillis(c, c.getColumnIndex("dataAtual")));
		sonho.setUpdatedAt(DateMoneyUtils.getParsedDateMillis(c, c.getColumnIndex("dataInicio")));
		sonho.setPaymentDate(DateMoneyUtils.getParsedDateMillis(c, c.getColumnIndex("dataRealizado")));
		sonho.setValue(DateMoneyUtils.getBigDecimal(c, c.getColumnIndex("juros")));
		sonho.setInterest(DateMoneyUtils.getBigDecimal(c, c.getColumnIndex("valorTotal")));
		sonho.setPrincipal(DateMoneyUtils.getBigDecimal(c, c.getColumnIndex("mensalAtual")));
		sonho.setTotalAmount(DateMoneyUtils.getBigDecimal(c, c.getColumnIndex("mensalFuturo")));
		sonho.setFee(DateMoneyUtils.getBigDecimal(c, c.getColumnIndex("previstoAtual")));
		sonho.setDiscount(DateMoneyUtils.getBigDecimal(c, c.getColumnIndex("realizadoAtual")));
		return sonho;
	}
}
