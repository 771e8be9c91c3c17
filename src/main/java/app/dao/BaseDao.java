/*
 * Generic base for the table DAOs. A subclass supplies the table name and the
 * model-to-ContentValues mapping, and inherits raw SELECT, delete and replace helpers built on
 * that name. Each method works on a database passed in by the caller, and any cursor it returns is
 * the caller's to close.
 */
package app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.Entity;

import java.io.Serializable;

public abstract class BaseDao<Id extends Serializable, T extends Entity<Id>> {

	/**
	 * Package-private, so only classes in app.dao can extend it.
	 */
	BaseDao() {
	}

	/**
	 * Nome da tabela que esse DAO está responsavel por tratar
	 */
	abstract public String getTableName();

	/**
	 * Converte a entidade para ContentValues
	 */
	protected abstract ContentValues toContentValues(
			SQLiteDatabase database, T entity);

	/**
	 * where and whereArgs go straight to SQLiteDatabase.delete, and passing both as null deletes
	 * every row, as deleteAll does. Returns the number of rows removed.
	 */
	protected int deleteWhere(SQLiteDatabase database, String where,
			String[] whereArgs) {
		return database.delete(getTableName(), where, whereArgs);
	}

	protected int deleteById(SQLiteDatabase database, int sortOrder) {
		StringBuilder where = new StringBuilder();
		where.append("_id = ? ");

		String[] whereArgs = new String[] { String.valueOf(sortOrder) };

		return database.delete(getTableName(), where.toString(), whereArgs);
	}

	public int deleteAll(SQLiteDatabase database) {
		return deleteWhere(database, null, null);
	}

	/**
	 * where is appended verbatim after SELECT * FROM and the table name. Callers may pass an alias
	 * with a WHERE clause, a bare WHERE clause, or ORDER BY text. A null where returns every row.
	 */
	protected Cursor queryWhere(SQLiteDatabase database, String where,
			String[] whereArgs) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ");
		sql.append(getTableName());
		sql.append(" ");
		if (where == null) {
			where = "";
		}

		sql.append(where);

		Cursor cursor = database.rawQuery(sql.toString(), whereArgs);
		return cursor;
	}

	protected Cursor queryById(SQLiteDatabase database, int sortOrder) {
		StringBuilder where = new StringBuilder();
		where.append(" WHERE ");
		where.append("_id = ? ");
		where.append("LIMIT 1 ");

		String[] whereArgs = new String[] { String.valueOf(sortOrder) };

		Cursor cursor = queryWhere(database, where.toString(), whereArgs);
		return cursor;
	}

	public Cursor queryAll(SQLiteDatabase database) {
		return queryWhere(database, null, null);
	}

	protected long insert(SQLiteDatabase database, ContentValues contentValues) {
		// replaceOrThrow replaces a row that conflicts on its key instead of failing, and throws
		// on an SQL error instead of returning -1. The result is the row id.
		long sortOrder = database.replaceOrThrow(getTableName(), null,
				contentValues);
		return sortOrder;
	}

	public long save(SQLiteDatabase database, T model) {
		// Converts the model and then runs the same replace as insert; the model's id field is not
		// updated afterwards.
		ContentValues contentValues = toContentValues(database, model);
		long sortOrder = database.replaceOrThrow(getTableName(), null,
				contentValues);
		return sortOrder;
	}
}
