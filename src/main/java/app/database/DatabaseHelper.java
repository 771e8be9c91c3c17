/*
 * Opens the app's single SQLite database, creates its schema on first run, and hands schema
 * migrations to the DAO classes when the version changes. Callers get the shared writable handle
 * from getInstance, then wrap writes in beginTransaction, commitTransaction and
 * rollbackTransaction. The session id returned by beginTransaction keys the balance months that
 * ScheduleCache collects during the transaction. commitTransaction recalculates those monthly
 * balances inside the still-open transaction, and rollbackTransaction ends the transaction and
 * discards that session's schedule. createAllTables empties the data tables through the DAOs
 * rather than creating anything.
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obnotec.controller.activities.MeconApplication;
import com.obnotec.utils.Analytics;

import app.dao.AccountDao;
import app.dao.CategoryDao;
import app.dao.CreditCardDao;
import app.dao.OrcamentoDao;
import app.dao.PurchaseDao;
import app.dao.SaldoDao;
import app.dao.SonhoDao;
import app.dao.SyncDao;
import app.dao.TransacaoDao;
import app.dao.UsuarioDao;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "mecon.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases with the
     * stored and new versions; a lower number leads to onDowngrade instead.
     */
    private static final int DB_VERSION = 16;

    private static DatabaseHelper instance;

    /**
     * Last session id handed out, shared by every caller. It is only reset when the helper is
     * first created, so ids start at 1 and grow by one per transaction.
     */
    private static long transactionCounter = 0;

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Lazily builds one helper for the process and returns its writable database; later calls
     * ignore the context argument and reuse the same helper.
     */
    public static synchronized SQLiteDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
            transactionCounter = 0;
        }
        return instance.getWritableDatabase();
    }

    /**
     * Inicia uma nova transação e retorna o id de uma nova sessão.
     * */
    public static long beginTransaction(SQLiteDatabase db) {
        if (db != null) {
            db.beginTransaction();
        }
        // The counter advances even for a null database, so a session id is still produced for
        // scheduling.
        transactionCounter++;
        return transactionCounter;
    }

    /**
     * Recalcula os saldos agendados na sessão e marca a transação como bem-sucedida.
     *
     * @param sessionId indica o id da sessão vigente, se o id for inválido não gera alterações no cache.
     * */
    public static void commitTransaction(SQLiteDatabase db, long sessionId) {
        if (db != null) {
            // Ids of 0 or less are skipped. ScheduleCache.buildSchedule uses -1 for its own
            // schedule and flushes and clears it itself.
            if (sessionId > 0) {
                // Runs before setTransactionSuccessful so the recalculated saldo rows are written
                // in the same transaction as the changes that scheduled them.
                ScheduleCache.flushAccount(db, sessionId);
            }
            // This only marks the transaction; it stays open until rollbackTransaction calls
            // endTransaction, which then commits instead of rolling back.
            db.setTransactionSuccessful();
        }
    }

    /**
     * Finaliza a transação e descarta o agendamento de saldos da sessão.
     *
     * @param sessionId indica o id da sessão vigente, se o id for inválido não gera alterações no cache.
     * */
    public static void rollbackTransaction(SQLiteDatabase db, long sessionId) {
        if (db != null) {
            // Without a prior commitTransaction this rolls back every change since
            // beginTransaction; after commitTransaction the same call commits them.
            db.endTransaction();
        }
        // The session's schedule is removed whether the transaction was committed or rolled back,
        // so the static map does not keep entries for finished sessions.
        if (sessionId > 0) {
            ScheduleCache.clearAccount(sessionId);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every statement uses IF NOT EXISTS, so running this again on an existing database leaves
        // current tables and indexes untouched.
        db.execSQL("CREATE TABLE IF NOT EXISTS sonho ( \t\t_id integer primary key autoincrement, \t\ttimestamp long not null, \t\tcategoriaSonhoId integer not null, \t\timagemId integer, \t\tstatus text not null, \t\tnome text not null, \t\tdescricao text, \t\tjuros real not null, \t\tdataFim text not null, \t\tdataRealizado text, \t\tvalorTotal real not null, \t\tdataAtual text not null, \t\tdataInicio text not null, \t\tmensalFuturo real not null, \t\tprevistoAtual real not null, \t\trealizadoAtual real not null, \t\tmensalAtual real not null, \t\tsyncId long, \t\tsyncTimestamp long  ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS saldo ( \t\t_id integer primary key autoincrement, \t\ttimestamp long not null, \t\tcontaId integer not null, \t\tvalorInicial real not null, \t\tvalorDelta real not null, \t\tdata text not null  ); ");
        // Index on account and date for the saldo table, covering lookups of balance rows for one
        // account from a given month.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sal_01 ON saldo (contaId, data);");
        db.execSQL("CREATE TABLE IF NOT EXISTS conta ( \t\t_id integer primary key autoincrement, \t\ttimestamp long not null, \t\tativo integer not null, \t\tnome text not null, \t\ttipo text not null, \t\tvalorInicial real not null, \t\tletra text, \t\tcor text, \t\tbandeira integer, \t\tdataBloqueado long, \t\tsyncId long, \t\tsyncTimestamp long  ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS usuario ( \t\t_id integer primary key autoincrement, \t\temail text not null, \t\tsenha text, \t\tdeviceId text, \t\tsyncAuto integer not null, \t\tsyncWifi integer not null, \t\tcodAcesso text, \t\tnotificacao integer not null default 1, \t\thorarioNotif text not null default '09:00', \t\tlastUpdate long not null, \t\tlastUpdateId long not null default -1 ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS purchase ( \t\t_id integer primary key autoincrement, \t\ttimestamp long not null, \t\tprovedor text not null, \t\tproductId text not null, \t\tpurchaseData text not null, \t\tstatus text not null, \t\tdataVencimento long, \t\tsyncId long, \t\tsyncTimestamp long  ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS categoria ( \t\t_id integer primary key autoincrement, \t\ttimestamp long not null, \t\tnome text not null, \t\ttipo text, \t\tpaiId integer, \t\tcor text, \t\ticoneId integer, \t\tsyncId long, \t\tsyncTimestamp long  ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS transacao ( \t\t_id integer primary key autoincrement, \t\ttimestamp long not null, \t\ttipo text not null, \t\tdata text not null, \t\tdescricao text not null, \t\tcategoriaId integer not null, \t\tcontaOrigemId integer not null, \t\tcontaDestinoId integer, \t\tvalor real not null, \t\tconsolidado integer not null, \t\tlembrete integer, \t\tnota text, \t\ttransferenciaId integer, \t\tunidade text, \t\tintervalo integer, \t\tnrOcorrencias integer, \t\tparcelaInicio integer, \t\tparcelaFim integer, \t\tdataFim text, \t\tdataFatura text, \t\tpgmFatura text, \t\tsyncId long, \t\tsyncTimestamp long, \t\tsyncReferencia long  ); ");
        // Same account-and-date index for transactions, keyed on the source account only.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_trs_01 ON transacao (contaOrigemId, data);");
        db.execSQL("CREATE TABLE IF NOT EXISTS orcamento ( \t\t_id integer primary key autoincrement, \t\ttimestamp long not null, \t\tano integer not null, \t\tdespesaPrevista real not null, \t\treceitaPrevista real not null, \t\tsyncId long, \t\tsyncTimestamp long  ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS sincronizar ( \t\t_id integer primary key autoincrement, \t\ttipo integer not null, \t\tsyncTipo text not null, \t\tlocalId integer not null, \t\tsyncId long, \t\tsyncTimestamp long, \t\tsyncReferencia long, \t\tstatus text  ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS cartaocredito ( \t\t_id integer primary key autoincrement, \t\ttimestamp long not null, \t\tdiaFechamento integer not null, \t\tdiaVencimento integer not null, \t\tvalorLimite real not null, \t\tdataReferencia text not null, \t\tcontaId integer not null, \t\tcontaDebitoId integer, \t\tsyncId long, \t\tsyncTimestamp long  ); ");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Analytics.sendEvent("onDowngrade", "SQLiteHelper", oldVersion + " > " + newVersion, 1L);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SonhoDao.createTable(db, oldVersion, newVersion);
        SaldoDao.createTable(db, oldVersion, newVersion);
        AccountDao.migrate(db, oldVersion, newVersion);
        UsuarioDao.upgradeTable(db, oldVersion, newVersion);
        PurchaseDao.createTable(db, oldVersion, newVersion);
        CategoryDao.migrate(db, oldVersion, newVersion);
        TransacaoDao.aplicarMigracao(db, oldVersion, newVersion);
        OrcamentoDao.createTable(db, oldVersion, newVersion);
        SyncDao.upgrade(db, oldVersion, newVersion);
        CreditCardDao.migrate(db, oldVersion, newVersion);
        Context context = MeconApplication.getAppContext();
        // The upgrade marker is only stored when the application context is available; for an
        // upgrade from 15 to 16 the preference holds "15_16". apply writes it asynchronously.
        if (context != null) {
            SharedPreferences p = context.getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = p.edit();
            editor.putString("database_upgrade", oldVersion + "_" + newVersion);
            editor.apply();
        }
    }

    /**
     * Despite the name, this runs deleteAll on nine DAOs, clearing their tables while keeping the
     * schema; the usuario table is not among them.
     */
    public static void createAllTables(Context context, SQLiteDatabase db) {
        new SonhoDao(context).deleteAll(db);
        new SaldoDao(context).deleteAll(db);
        new AccountDao(context).deleteAll(db);
        new PurchaseDao(context).deleteAll(db);
        new CategoryDao(context).deleteAll(db);
        new TransacaoDao(context).deleteAll(db);
        new OrcamentoDao(context).deleteAll(db);
        new SyncDao(context).deleteAll(db);
        new CreditCardDao(context).deleteAll(db);
    }
}
