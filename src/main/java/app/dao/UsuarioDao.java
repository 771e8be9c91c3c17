/*
 * Holds the app's single user settings row in the usuario table. upgradeTable brings older schemas
 * up to date, toContentValues and usuarioFromCursor map the row in both directions, and the find
 * and save methods read or write it. Saving enforces one user: a new user without an id is refused
 * once a row exists, and a device id must be present. The insert methods clear the password, and
 * optionally the access code, on the caller's object before saving.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.obnotec.exception.MaisDeUmUsuarioException;
import com.obnotec.utils.Analytics;
import com.obnotec.utils.DateMoneyUtils;

import app.database.DatabaseHelper;
import app.model.UserSettings;

public class UsuarioDao extends BaseDao<Integer, UserSettings> {
	
	/**
	 * Used by findLoggedUser to obtain the database without the caller passing one.
	 */
	private Context context;
	
	public UsuarioDao(Context context) {
		this.context = context;
	}

	@Override
	public String getTableName() {
		return "usuario";
	}

	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

		try {
		// Version 1 or older: the table is rebuilt by creating usuario_tmp with the full schema,
		// copying the old columns, dropping usuario and renaming. deviceId is not copied, so it
		// becomes null, and notificacao and horarioNotif take their defaults.
		if (oldVersion <= 1) {
			final String createSql = "CREATE TABLE IF NOT EXISTS usuario ( "
					+ "\t\t_id integer primary key autoincrement, "
					+ "\t\temail text not null, "
					+ "\t\tsenha text, "
					+ "\t\tdeviceId text, "
					+ "\t\tsyncAuto integer not null, "
					+ "\t\tsyncWifi integer not null, "
					+ "\t\tcodAcesso text, "
					+ "\t\tnotificacao integer not null default 1, "
					+ "\t\thorarioNotif text not null default '09:00', "
					+ "\t\tlastUpdate long not null, "
					+ "\t\tlastUpdateId long not null default -1"
					+ " ); ";
			final String dropSql = "DROP TABLE usuario;";
			String copySql = "INSERT INTO usuario_tmp "
					+ "\t\t(_id, email, senha, syncAuto, syncWifi, codAcesso, lastUpdate, lastUpdateId) "
					+ "\t SELECT u._id, u.email, u.senha, u.syncAuto, u.syncWifi, u.codAcesso, "
					+ "\t\tu.lastUpdate, u.lastUpdateId FROM usuario u;";
			// replaceFirst changes only the first occurrence, the table name after CREATE TABLE IF
			// NOT EXISTS, so the column definitions stay intact.
			db.execSQL(createSql.replaceFirst("usuario", "usuario_tmp"));
			db.execSQL(copySql);
			db.execSQL(dropSql);
			db.execSQL("ALTER TABLE usuario_tmp RENAME TO usuario;");
		}
		// From version 1 both blocks run; the rebuilt table already has both columns, so this
		// block then adds nothing. From version 2 only this block runs.
		if (oldVersion <= 2) {
			// Add each column only if it does not exist yet
			Cursor c = null;
			try {
				boolean hasNotificacao = false;
				boolean hasHorarioNotif = false;
				// Each table_info row describes one column; its name field is checked so that
				// ALTER TABLE ADD COLUMN, which fails on a duplicate column, is issued only for
				// absent columns.
				c = db.rawQuery("PRAGMA table_info(usuario);", null);
				while (c != null && c.moveToNext()) {
					if (!hasNotificacao && c.getString(c.getColumnIndex("name")).equals("notificacao")) {
						hasNotificacao = true;
					}
					if (!hasHorarioNotif && c.getString(c.getColumnIndex("name")).equals("horarioNotif")) {
						hasHorarioNotif = true;
					}
					if (hasNotificacao && hasHorarioNotif) {
						break;
					}
				}
				if (!hasNotificacao) {
					db.execSQL("ALTER TABLE usuario ADD COLUMN notificacao integer not null default 1;");
				}
				if (!hasHorarioNotif) {
					db.execSQL("ALTER TABLE usuario ADD COLUMN horarioNotif text not null default '09:00';");
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		} catch (SQLException e) {
			// The failed upgrade is reported with the version pair, for example "1 > 3", and the
			// exception is rethrown so the upgrade still fails.
			Analytics.sendEvent("onUpgrade", "UsuarioDAO", oldVersion + " > " + newVersion, 1L);
			throw e;
		}
	}

	@Override
	protected ContentValues toContentValues(SQLiteDatabase db,
			UserSettings usuario) {
		ContentValues values = new ContentValues();
		DateMoneyUtils.putInteger(values, "_id", usuario.getUserId());
		DateMoneyUtils.putString(values, "email", usuario.getEmail());
		DateMoneyUtils.putString(values, "senha", usuario.getPassword());
		DateMoneyUtils.putString(values, "deviceId", usuario.getDeviceId());
		DateMoneyUtils.putBoolean(values, "syncAuto", usuario.isSyncAuto());
		DateMoneyUtils.putBoolean(values, "syncWifi", usuario.isSyncWifi());
		DateMoneyUtils.putString(values, "codAcesso", usuario.getAccessCode());
		DateMoneyUtils.putLong(values, "lastUpdate", usuario.getLastUpdate());
		DateMoneyUtils.putBoolean(values, "notificacao", usuario.isNotifications());
		DateMoneyUtils.putLong(values, "lastUpdateId", usuario.getLastUpdateId());
		DateMoneyUtils.putString(values, "horarioNotif", usuario.getNotificationTime());
		return values;
	}
	
	public UserSettings findLoggedUser() {
		SQLiteDatabase db = DatabaseHelper.getInstance(this.context);
		// Returns the first row in the table, or null when no user has been stored.
		return findFirst(db);
	}
	
	public UserSettings findFirst(SQLiteDatabase db) {
		Cursor c = null;
		try {
			c = queryAll(db);
			if (c != null && c.moveToNext()) {
				return usuarioFromCursor(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}
	
	protected UserSettings usuarioFromCursor(Cursor c) {
		UserSettings usuario = new UserSettings();
		usuario.setUserId(DateMoneyUtils.getInteger(c, c.getColumnIndex("_id")));
		usuario.setEmail(DateMoneyUtils.getNonEmptyString(c, c.getColumnIndex("email")));
		usuario.setPassword(DateMoneyUtils.getNonEmptyString(c, c.getColumnIndex("senha")));
		usuario.setDeviceId(DateMoneyUtils.getNonEmptyString(c, c.getColumnIndex("deviceId")));
		usuario.setSyncAuto(DateMoneyUtils.getBoolean(c, c.getColumnIndex("syncAuto")));
		usuario.setSyncWifi(DateMoneyUtils.getBoolean(c, c.getColumnIndex("syncWifi")));
		usuario.setAccessCode(DateMoneyUtils.getNonEmptyString(c, c.getColumnIndex("codAcesso")));
		usuario.setLastUpdate(DateMoneyUtils.getLong(c, c.getColumnIndex("lastUpdate")));
		usuario.setNotifications(DateMoneyUtils.getBoolean(c, c.getColumnIndex("notificacao")));
		usuario.setLastUpdateId(DateMoneyUtils.getLong(c, c.getColumnIndex("lastUpdateId")));
		usuario.setNotificationTime(DateMoneyUtils.getNonEmptyString(c, c.getColumnIndex("horarioNotif")));
		return usuario;
	}
	
	public void insertUser(SQLiteDatabase db, UserSettings usuario) {
		if (usuario == null || usuario.getUserId() == null) {
			throw new IllegalArgumentException();
		}
		// This mutates the caller's object, so its password is also null after the call.
		usuario.setPassword(null); // IMPORTANT: do not store the password
		super.save(db, usuario);
	}
	
	public void insertUserWithoutLogin(SQLiteDatabase db, UserSettings usuario) {
		if (usuario == null || usuario.getUserId() == null) {
			throw new IllegalArgumentException();
		}
		usuario.setPassword(null); // IMPORTANT: do not store the password
		usuario.setAccessCode(null); // also the access code
		super.save(db, usuario);
	}
	
	public long saveUser(SQLiteDatabase db, UserSettings usuario) {
		if (usuario != null) {
			// A null id means a new user; if any row already exists this throws instead of saving
			// a second user.
			if (usuario.getUserId() == null && findFirst(db) != null) {
				throw new MaisDeUmUsuarioException();
			}
			// A device id that is null, empty or only whitespace is rejected before anything is
			// written.
			if (usuario.getDeviceId() == null
					|| usuario.getDeviceId().trim().length() == 0) {
				throw new IllegalArgumentException();
			}
		}
		// When usuario is null both checks are skipped and null goes straight to the base save.
		return super.save(db, usuario);
	}
	
}
