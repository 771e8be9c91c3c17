/*
 * Stores Category rows in the categoria table through BaseDao's helpers. migrate rebuilds the
 * table through a temporary copy for versions up to 6 and logs a RECARREGAR action through
 * SyncDao, or adds cor and iconeId for versions 7 and 8. toContentValues and cursorToCategory map
 * the same columns in opposite directions. Deleting a category by id first has TransacaoDao move
 * its linked rows with moverParaSemCategoria, then removes the row.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.Category;
import com.obnotec.model.types.ActionType;

import com.obnotec.controller.activities.MeconApplication;
import com.obnotec.utils.DateMoneyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CategoryDao extends BaseDao<Integer, Category>  {

	/**
	 * Used only to build the TransacaoDao in deleteById.
	 */
	private Context context;

	public CategoryDao(Context context) {
		this.context = context;
	}

	@Override
	public String getTableName() {
		return "categoria";
	}

	public static void migrate(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Only oldVersion is read, and the branches exclude each other. Version 6 or lower
		// rebuilds with cor and iconeId already in the schema, 7 or 8 adds just those two columns,
		// and 9 or higher does nothing here.
		if(oldVersion <= 6) {
			final long now = new Date().getTime();
			{ //Table categoria
				StringBuilder sql = new StringBuilder();
				sql.append("CREATE TABLE IF NOT EXISTS ").append("categoria").append(" ( ");
				sql.append("\t\t_id integer primary key autoincrement, ");
				sql.append("\t\ttimestamp long not null, ");
				sql.append("\t\tnome text not null, ");
				sql.append("\t\ttipo text, ");
				sql.append("\t\tpaiId integer, ");
				sql.append("\t\tcor text, ");
				sql.append("\t\ticoneId integer, ");
				sql.append("\t\tsyncId long, ");
				sql.append("\t\tsyncTimestamp long ");
				sql.append(" ); ");

				String categoryNewTable = sql.toString();
				// replaceFirst changes only the table name in CREATE TABLE, so the new schema is
				// created as categoria_tmp beside the old table.
				categoryNewTable = categoryNewTable.replaceFirst("categoria", "categoria_tmp");
				database.execSQL(categoryNewTable);

				StringBuilder insert = new StringBuilder();
				insert.append("INSERT INTO categoria_tmp ").append(" ");
				// Copies _id, nome, tipo, paiId and syncId. cor, iconeId and syncTimestamp start
				// as NULL, and the not-null timestamp gets now for every row.
				insert.append("\t\t\t(_id, nome, tipo, paiId, syncId, timestamp) ");
				insert.append("\t\t\tSELECT s._id, s.nome, s.tipo, s.paiId, ");
				insert.append("\t\t\t        s.syncId, ").append(now).append(" as timestamp FROM categoria s;");
				database.execSQL(insert.toString());

				StringBuilder drop = new StringBuilder();
				// The old table is dropped only after the copy; the rename then puts the new table
				// under the old name.
				drop.append("DROP TABLE categoria;");
				database.execSQL(drop.toString());

				StringBuilder rename = new StringBuilder();
				rename.append("ALTER TABLE categoria_tmp RENAME TO categoria;");
				database.execSQL(rename.toString());
			}

			{ //Log sync
				Context context = MeconApplication.getAppContext();
				new SyncDao(context).saveCategory(database, ActionType.RECARREGAR, null);
			}
		} else if(oldVersion <= 8) {
			String column = "ALTER TABLE categoria ADD COLUMN cor TEXT;";
			database.execSQL(column);

			column = "ALTER TABLE categoria ADD COLUMN iconeId TEXT;";
			database.execSQL(column);
		}
	}

	/**
	 * moverParaSemCategoria runs with the same id before the base delete, while the category row
	 * still exists. The return value counts only the categoria rows deleted.
	 */
	@Override
	public int deleteById(SQLiteDatabase database, int sortOrder) {
		new TransacaoDao(context).moverParaSemCategoria(database, sortOrder);
		return super.deleteById(database, sortOrder);
	}


	/**
	 * Deletes straight by syncId with no per-row step, so moverParaSemCategoria is not called on
	 * this path. A null syncId becomes the string null.
	 */
	public void deleteBySyncId(SQLiteDatabase database, Long syncId) {
		StringBuilder where = new StringBuilder();
		where.append("syncId = ? ");

		String[] whereArgs = new String[]{
				String.valueOf(syncId)
		};

		super.deleteWhere(database, where.toString(), whereArgs);
	}

	public Category findById(SQLiteDatabase database, int sortOrder) {
		Cursor cursor = null;
		Category _category = null;
		try {
			cursor = queryById(database, sortOrder);
			if (cursor != null && cursor.moveToNext()) {
				_category = cursorToCategory(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return _category;
	}

	/**
	 * Returns only the first row whose tipo equals the char, in whatever order SQLite yields rows,
	 * or null when no row matches.
	 */
	public Category findByType(SQLiteDatabase database, char type) {
		Cursor cursor = null;
		Category _category = null;
		try {
			String where = " cat \tWHERE cat.tipo = ? ";

			String[] whereArgs = new String[] {
					String.valueOf(type)
			};

			cursor = queryWhere(database, where, whereArgs);
			if (cursor != null && cursor.moveToNext()) {
				_category = cursorToCategory(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return _category;
	}


	/**
	 * No ORDER BY is applied, so rows come back in the order queryAll returns them.
	 */
	public List<Category> findAll(SQLiteDatabase database) {
		Cursor cursor = null;
		try {
			List<Category> _categorys = new ArrayList<Category>();
			cursor = queryAll(database);
			while (cursor.moveToNext()) {
				_categorys.add(cursorToCategory(cursor));
			}

			return _categorys;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	protected ContentValues toContentValues(SQLiteDatabase database, Category model) {
		final ContentValues values = new ContentValues();
		// timestamp is set to the conversion time on every save rather than copied from the model.
		final Long now = new Date().getTime();
		DateMoneyUtils.putInteger(values, "_id", model.getCategoryId());
		DateMoneyUtils.putLong(values, "timestamp", now);
		DateMoneyUtils.putLong(values, "syncId", model.getSyncId());
		DateMoneyUtils.putLong(values, "syncTimestamp", model.getSyncTimestamp());
		DateMoneyUtils.putString(values, "nome", model.getName());
		DateMoneyUtils.putCharacter(values, "tipo", model.getType());
		DateMoneyUtils.putInteger(values, "paiId", model.getParentId());
		DateMoneyUtils.putString(values, "cor", model.getColor());
		DateMoneyUtils.putInteger(values, "iconeId", model.getIconId());
		return values;
	}

	protected Category cursorToCategory(Cursor cursor) {
		Category model;
		model = new Category();
		model.setSyncId(DateMoneyUtils.getLong(cursor, cursor.getColumnIndex("syncId")));
		model.setSyncTimestamp(DateMoneyUtils.getLong(cursor, cursor.getColumnIndex("syncTimestamp")));
		model.setCategoryId(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("_id")));
		model.setTimestamp(DateMoneyUtils.getLong(cursor, cursor.getColumnIndex("timestamp")));
		model.setName(DateMoneyUtils.getNonEmptyString(cursor, cursor.getColumnIndex("nome")));
		model.setType(DateMoneyUtils.getCharacter(cursor, cursor.getColumnIndex("tipo")));
		model.setParentId(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("paiId")));
		model.setColor(DateMoneyUtils.getNonEmptyString(cursor, cursor.getColumnIndex("cor")));
		model.setIconId(DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("iconeId")));
		return model;
	}

	/**
	 * Scans all rows in Java. A row matches when nome equals categoryName ignoring case and both
	 * parent ids are null or both are equal. For example, Rent with parent 3 matches a row named
	 * rent with paiId 3, but not one whose paiId is null. categoryName must not be null. Returns
	 * the first match, or null.
	 */
	public Integer findIdByNameAndParent(SQLiteDatabase database, String categoryName, Integer categoryParentId) {
		Integer id = null;
		Cursor cursor = null;
		try {
			cursor = queryAll(database);
			while(cursor.moveToNext()) {
				final Integer _id = DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("_id"));
				final String dbCategoryName = DateMoneyUtils.getNonEmptyString(cursor, cursor.getColumnIndex("nome"));
				final Integer dbCategoryParentId = DateMoneyUtils.getInteger(cursor, cursor.getColumnIndex("paiId"));
				if(categoryName.equalsIgnoreCase(dbCategoryName)) {
					if(categoryParentId == null && dbCategoryParentId == null) {
						return _id;
					} else if(categoryParentId != null && dbCategoryParentId != null) {
						// Integer.compareTo compares values, not references, so two separate boxed
						// ids with the same value match.
						if(categoryParentId.compareTo(dbCategoryParentId) == 0) {
							return _id;
						}
					}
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
