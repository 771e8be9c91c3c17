/*
 * Runs a two-way sync between the local SQLite database and a server, as an Android IntentService.
 * onHandleIntent announces the start, calls performSync and broadcasts the outcome locally.
 * performSync reads the stored user and gathers pending local changes into one SyncRequest through
 * buildSyncRequest and the fill* methods, then posts it through ServerSync. Inside one database
 * transaction it applies the returned items through applyRemoteChanges and the toLocal* converters
 * and saves the new last update id. Local rows point at each other by local id while the protocol
 * uses sync ids, so id maps are built in both directions and records not yet synced travel with
 * negative ids. Afterwards a syncupdate request reports the new update id back to the server, and
 * the static running flag tells callers whether an instance exists.
 */
package com.obnotec.sync;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnotec.R;
import com.obnotec.sync.SyncProto.DatabaseUpgrade;
import com.obnotec.sync.SyncProto.ProtoResponse;
import com.obnotec.sync.SyncProto.SyncAccount;
import com.obnotec.sync.SyncProto.SyncBudget;
import com.obnotec.sync.SyncProto.SyncCategory;
import com.obnotec.sync.SyncProto.SyncGoal;
import com.obnotec.sync.SyncProto.SyncItem;
import com.obnotec.sync.SyncProto.SyncRecurring;
import com.obnotec.sync.SyncProto.SyncRequest;
import com.obnotec.sync.SyncProto.SyncTag;
import com.obnotec.sync.SyncProto.SyncTransaction;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.UiUtils;

import app.cache.DataManager;
import app.database.DatabaseHelper;
import app.dao.AccountDao;
import app.dao.CategoryDao;
import app.dao.CreditCardDao;
import app.dao.OrcamentoDao;
import app.dao.PurchaseDao;
import app.dao.SonhoDao;
import app.dao.SyncDao;
import app.dao.UsuarioDao;
import app.model.Account2;
import app.model.Category;
import app.model.Installment;
import app.model.Invoice;
import app.model.Movement;
import app.model.Transaction;
import app.model.UserSettings;
import app.model.YearBudget;
import app.billing.RecurrenceService;
import com.obnotec.model.types.AccountTransactionType;
import com.obnotec.model.types.ActionType;
import com.obnotec.model.types.PaymentMethod;
import com.obnotec.model.types.RecurrenceUnit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Because this extends IntentService, onHandleIntent runs on a worker thread and queued intents
 * are handled one after another, so two syncs from the same instance never overlap.
 */
public class SyncService
extends IntentService {
    /**
     * Template for every broadcast. Each broadcast sends a fresh copy of it, so extras set for
     * one broadcast, such as RESULT_DATA or USER_REQUEST, do not carry over to later ones.
     */
    private static Intent resultBroadcast = new Intent("com.obnotec.extra.BROADCAST");
    // Orders incoming items so that records others depend on are applied first; a parent category precedes its children.
    private Comparator<SyncItem> sessionComparator = new Comparator<SyncItem>(){

        // Ranks each item by the first payload it has: budget, then account, then category, then
        // recurring, then transaction, then goal, then anything else. For example, a budget
        // against a category returns -1, and a goal against a recurring item returns 1.
        // Collections.sort is stable, so items that compare as 0 keep the order the server sent
        // them in.
        @Override
        public int compare(SyncItem record1, SyncItem record2) {
            if (record1.hasBudget() && record2.hasBudget()) {
                return 0;
            }
            if (record1.hasBudget()) {
                return -1;
            }
            if (record2.hasBudget()) {
                return 1;
            }
            if (record1.hasAccount() && record2.hasAccount()) {
                return 0;
            }
            if (record1.hasAccount()) {
                return -1;
            }
            if (record2.hasAccount()) {
                return 1;
            }
            // Between two categories, one without a parent comes before one with a parent, and a
            // category comes before its direct child. For example, sync id 10 with no parent sorts
            // before a category whose parent id is 10. Two unrelated child categories compare as 0
            // and keep their received order.
            if (record1.hasCategory() && record2.hasCategory()) {
                if (!record1.getCategory().hasParentId() && !record2.getCategory().hasParentId()) {
                    return 0;
                }
                if (!record1.getCategory().hasParentId()) {
                    return -1;
                }
                if (!record2.getCategory().hasParentId()) {
                    return 1;
                }
                if (record1.getCategory().getSyncId() == record2.getCategory().getParentId()) {
                    return -1;
                }
                if (record2.getCategory().getSyncId() == record1.getCategory().getParentId()) {
                    return 1;
                }
                return 0;
            }
            if (record1.hasCategory()) {
                return -1;
            }
            if (record2.hasCategory()) {
                return 1;
            }
            if (record1.hasRecurring() && record2.hasRecurring()) {
                return 0;
            }
            if (record1.hasRecurring()) {
                return -1;
            }
            if (record2.hasRecurring()) {
                return 1;
            }
            // Two transactions or two goals compare as equal. Otherwise transactions come before
            // goals, and goals before the remaining items.
            if (record1.hasTransaction() && record2.hasTransaction()) {
                return 0;
            }
            if (record1.hasTransaction()) {
                return -1;
            }
            if (record2.hasTransaction()) {
                return 1;
            }
            if (record1.hasGoal() && record2.hasGoal()) {
                return 0;
            }
            if (record1.hasGoal()) {
                return -1;
            }
            if (record2.hasGoal()) {
                return 1;
            }
            return 0;
        }
    };
    /**
     * Set in onCreate and cleared in onDestroy, so it is true only while a service instance
     * exists. IntentService stops itself once its queue is empty, which clears the flag again
     * between batches of work.
     */
    public static boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    public SyncService() {
        super("SyncService");
    }

    /**
     * Going to the foreground here happens before the first intent reaches onHandleIntent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        this.startForegroundSync();
    }

    /**
     * Clears the flag once the service is torn down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    /**
     * Sends up to two local broadcasts built from the resultBroadcast template: RESULT_CODE 1
     * before any work, then 3 or 2 depending on what performSync returns.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Listeners hear about the start even if performSync later throws, because it is sent
        // before any work begins.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(resultBroadcast).putExtra("com.obnotec.extra.RESULT_CODE", 1));
        // A null intent, or one without the extra, counts as not requested by the user.
        boolean isUserRequest = workIntent != null && workIntent.getBooleanExtra("com.obnotec.extra.USER_REQUEST", false);
        // FORCE_SYNC defaults to true, and a null intent also gives true. performSync receives the
        // value as isAutoSync, and only false lets it stop early when nothing local is pending.
        Object response = this.performSync(this, workIntent == null || workIntent.getBooleanExtra("com.obnotec.extra.FORCE_SYNC", true));
        // A null result covers three cases: no stored user, nothing to send while the flag was
        // false, and a sync that finished without error. Each of them broadcasts code 3 along with
        // the USER_REQUEST flag.
        if (response == null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(resultBroadcast).putExtra("com.obnotec.extra.RESULT_CODE", 3).putExtra("com.obnotec.extra.USER_REQUEST", isUserRequest));
        } else {
            // Any non-null result becomes code 2. Integers are string resource ids from
            // performSync or an Integer passed through from ServerSync, and Strings are server
            // messages. Both travel under TEXT inside the RESULT_DATA bundle, and any other type
            // would leave the bundle empty.
            Bundle resultData = new Bundle();
            if (response instanceof Integer) {
                resultData.putInt("android.intent.extra.TEXT", ((Integer)response).intValue());
            } else if (response instanceof String) {
                resultData.putString("android.intent.extra.TEXT", (String)response);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(resultBroadcast).putExtra("com.obnotec.extra.RESULT_CODE", 2).putExtra("com.obnotec.extra.RESULT_DATA", resultData));
        }
    }

    /**
     * Repeats the foreground call on every start command, not only on the first creation. On Oreo
     * and later createNotificationChannel with an existing id updates that channel instead of
     * adding another.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startForegroundSync();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on success or when there is nothing to do; otherwise it returns a string
     * resource id or a message. The steps run in a required order: build the request, mark
     * records, post, verify the user, apply changes in a transaction, then report back.
     */
    private Object performSync(Context context, boolean isAutoSync) {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context);
            UsuarioDao userDao = new UsuarioDao(context);
            UserSettings settings = userDao.findFirst(db);
            // Without a stored user id, no request is built and nothing is sent.
            if (settings == null || settings.getUserId() == null) {
                return null;
            }
            SyncRequest.Builder request = SyncRequest.newBuilder();
            request.setDeviceType("ANDROID");
            request.setDeviceId(settings.getDeviceId());
            request.setEmail(settings.getEmail());
            request.setAction("syncall");
            // A stored password takes priority. Otherwise an auth token and its service
            // (defaulting to "google") come from MeconPreferences. If neither exists the request
            // carries only the email and device fields.
            if (settings.getPassword() != null) {
                request.setPassword(settings.getPassword());
            } else {
                SharedPreferences prefs = context.getSharedPreferences("MeconPreferences", 0);
                if (prefs.contains("authToken")) {
                    request.setAuthToken(prefs.getString("authToken", null));
                    request.setAuthService(prefs.getString("authServico", "google"));
                }
            }
            int firstUpdateDate;
            // Local changes go out only once a positive last update id is stored. On a first sync
            // no items are added, and firstUpdateDate stays -1 so marking and purging are skipped.
            if (settings.getLastUpdateId() != null && settings.getLastUpdateId() > 0L) {
                request.setLastUpdateId(settings.getLastUpdateId());
                firstUpdateDate = this.buildSyncRequest(context, db, request);
                // buildSyncRequest returns the highest updateId among pending records, or at least
                // 1 when a database upgrade is pending. A value of zero or less therefore means
                // nothing needs sending, and the sync stops when the flag is false.
                if (firstUpdateDate <= 0 && !isAutoSync) {
                    return null;
                }
                // Marking commits in its own transaction before the network call, so the mark
                // persists even if posting fails.
                this.markRecordsAsSending(context, db, firstUpdateDate);
            } else {
                firstUpdateDate = -1;
            }
            // The response may be a ProtoResponse, an Integer, a String, or something else; each
            // non-proto kind maps to a return value below.
            Object response = ServerSync.postProtoRequest(request);
            if (!(response instanceof ProtoResponse)) {
                if (response instanceof Integer) {
                    return response;
                }
                if (response instanceof String) {
                    // A blank server message becomes the generic sync error, and a non-blank one
                    // is returned trimmed for display.
                    String errorMessage = ((String)response).trim();
                    if (errorMessage.length() == 0) {
                        return R.string.error_syncerror;
                    }
                    return errorMessage;
                }
                return R.string.error_comunicacao;
            }
            // The user row is read again after the round trip. If the user id or email changed
            // meanwhile, the response is not applied to the local data.
            if (!this.isSameAccountState(context, db, settings)) {
                return R.string.error_comunicacao;
            }
            ProtoResponse protoResponse = (ProtoResponse)response;
            Long lastUpdateId = protoResponse.getLastUpdateId();
            long transactionId = -1L;
            try {
                db = DatabaseHelper.getInstance(context);
                // Applying remote items, purging synced records and saving the new update id share
                // one database transaction. Any exception among them returns error_syncerror, and
                // the finally block calls rollbackTransaction on every exit path.
                transactionId = DatabaseHelper.beginTransaction(db);
                this.applyRemoteChanges(context, db, transactionId, protoResponse);
                // Uses the same bound that markRecordsAsSending received before the request went
                // out.
                this.purgeSyncedRecords(context, db, firstUpdateDate);
                // The new last update id is saved only with the rest of the transaction. If
                // applying fails, the old id stays stored and the next sync requests from that
                // same point again.
                settings.setLastUpdateId(lastUpdateId);
                settings.setLastUpdate(new Date().getTime());
                userDao.saveUser(db, settings);
                DatabaseHelper.commitTransaction(db, transactionId);
            }
            catch (Exception e) {
                e.printStackTrace();
                return R.string.error_syncerror;
            }
            finally {
                DatabaseHelper.rollbackTransaction(db, transactionId);
            }
            // The upgrade marker is removed only after a successful apply. Until then every
            // request built by buildSyncRequest keeps carrying the upgrade versions.
            SharedPreferences prefs = this.getSharedPreferences("MeconPreferences", 0);
            if (prefs.contains("database_upgrade")) {
                prefs.edit().remove("database_upgrade").apply();
            }
            // Runs after the local commit. Any failure inside it is only printed and does not
            // change the result.
            this.sendSyncUpdate(request, lastUpdateId);
            // The server error string is checked only after its items have been applied.
            // "outofsync" maps to its own message, and any other non-empty error maps to the
            // generic sync error.
            if (protoResponse.getError() != null && protoResponse.getError().length() > 0) {
                if (protoResponse.getError().compareTo("outofsync") == 0) {
                    return R.string.error_outofsync;
                }
                return R.string.error_syncerror;
            }
            return null;
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Tells the server the update id this device now holds, reusing the credentials and device
     * fields of the main request. Any exception is printed and swallowed.
     */
    private void sendSyncUpdate(SyncRequest.Builder request, long updateId) {
        SyncRequest.Builder builder;
        // No report is sent when the server id equals the one sent. On a first sync no last update
        // id was set, so the builder returns the protobuf default 0 and the report goes out unless
        // the server returned 0 as well.
        if (request.getLastUpdateId() == updateId) {
            return;
        }
        try {
            builder = SyncRequest.newBuilder();
            builder.setAction("syncupdate");
            builder.setPassword(request.getPassword());
            builder.setEmail(request.getEmail());
            builder.setAuthToken(request.getAuthToken());
            builder.setLastUpdateId(updateId);
            builder.setAuthService(request.getAuthService());
            builder.setDeviceId(request.getDeviceId());
            builder.setDeviceType("ANDROID");
            ServerSync.postProtoRequest(builder);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called inside performSync's transaction after remote changes are applied. A bound of zero or
     * less means nothing was marked, so nothing is deleted.
     */
    private void purgeSyncedRecords(Context context, SQLiteDatabase db, int firstUpdateDate) {
        if (firstUpdateDate <= 0) {
            return;
        }
        SyncDao syncDao = new SyncDao(context);
        syncDao.deleteSynced(db, firstUpdateDate);
    }

    /**
     * A bound of zero or less means no pending records were collected, so there is nothing to
     * mark.
     */
    private void markRecordsAsSending(Context context, SQLiteDatabase db, int firstUpdateDate) {
        if (firstUpdateDate <= 0) {
            return;
        }
        // Uses a plain SQLiteDatabase transaction of its own, separate from the DatabaseHelper
        // transaction that performSync opens later.
        db.beginTransaction();
        new SyncDao(context).markPending(db, firstUpdateDate);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Reads pending records from SyncDao in a fixed order: budget, account, category, recurring,
     * transaction, goal, then tag. Each record becomes one SyncItem whose record id is its action
     * as a string. Returns the highest updateId seen, -1 when there are none, or 1 when only a
     * database upgrade is pending.
     */
    private int buildSyncRequest(Context context, SQLiteDatabase db, SyncRequest.Builder request) {
        // Each builder is reused for every record. addItem builds a message from the builder at
        // that moment, so clearing it afterwards does not change items already added, and each
        // fill* method clears its payload builder before filling it.
        SyncItem.Builder item = SyncItem.newBuilder();
        SyncDao syncDao = new SyncDao(context);
        // Starts at -1, so any record with a positive updateId raises it. For example, pending
        // updateIds 4, 9 and 7 in any order give 9.
        int firstUpdateDate = -1;
        SyncBudget.Builder budget = SyncBudget.newBuilder();
        SyncTransaction.Builder transaction = SyncTransaction.newBuilder();
        SyncTag.Builder tag = SyncTag.newBuilder();
        SyncCategory.Builder category = SyncCategory.newBuilder();
        SyncGoal.Builder goal = SyncGoal.newBuilder();
        SyncRecurring.Builder recurring = SyncRecurring.newBuilder();
        SyncAccount.Builder account = SyncAccount.newBuilder();
        // Maps local account id to sync id for every local account. Accounts never synced map to
        // null, which the lookups below treat as not found.
        TreeMap<Long, Long> accoutSyncIds = new TreeMap<Long, Long>();
        AccountDao accountDao = new AccountDao(context);
        for (Account2 oldAccount : accountDao.findAll(db)) {
            accoutSyncIds.put(oldAccount.getAccountId().longValue(), oldAccount.getSyncId());
        }
        // Same mapping for categories, used below to translate parent ids and recurring category
        // ids.
        TreeMap<Long, Long> categorySyncIds = new TreeMap<Long, Long>();
        CategoryDao categoryDao = new CategoryDao(context);
        for (Category oldCategory : categoryDao.findAll(db)) {
            categorySyncIds.put(oldCategory.getCategoryId().longValue(), oldCategory.getSyncId());
        }
        for (app.sync.SyncAccount accountRecord : syncDao.listContas(db)) {
            if (accountRecord.getUpdateId() > firstUpdateDate) {
                firstUpdateDate = accountRecord.getUpdateId();
            }
            this.fillBudgetRequest(budget, accountRecord);
            item.setRecordId(String.valueOf(accountRecord.getAction()));
            item.setBudget(budget);
            request.addItem(item);
            item.clear();
        }
        for (app.sync.SyncMovement accountRecord2 : syncDao.listCartoes(db)) {
            if (accountRecord2.getUpdateId() > firstUpdateDate) {
                firstUpdateDate = accountRecord2.getUpdateId();
            }
            this.fillAccountRequest(account, accountRecord2);
            // Translates a local account reference into the id the protocol uses. For example,
            // local account 5 with sync id 300 goes out as 300, while local account 8 without a
            // sync id goes out as -8, the same negative form the fill* methods give records
            // without a sync id.
            if (account.hasAccountId()) {
                long syncId = account.getAccountId();
                Long synced = accoutSyncIds.get(syncId);
                account.setAccountId(synced != null ? synced.longValue() : syncId * -1L);
            }
            // The payment account reference is translated in the same way.
            if (account.hasPaymentAccountId()) {
                long syncId = account.getPaymentAccountId();
                Long synced = accoutSyncIds.get(syncId);
                account.setPaymentAccountId(synced != null ? synced.longValue() : syncId * -1L);
            }
            item.setRecordId(String.valueOf(accountRecord2.getAction()));
            item.setAccount(account);
            request.addItem(item);
            item.clear();
        }
        for (app.sync.SyncCategory categoryRecord : syncDao.listCategorias(db)) {
            if (categoryRecord.getUpdateId() > firstUpdateDate) {
                firstUpdateDate = categoryRecord.getUpdateId();
            }
            this.fillCategoryRequest(category, categoryRecord);
            // A parent category reference is translated with the category map, so a parent with no
            // sync id goes out as the negated local id.
            if (category.hasParentId()) {
                long syncId = category.getParentId();
                Long categorySyncId = categorySyncIds.get(syncId);
                category.setParentId(categorySyncId != null ? categorySyncId.longValue() : syncId * -1L);
            }
            item.setRecordId(String.valueOf(categoryRecord.getAction()));
            item.setCategory(category);
            request.addItem(item);
            item.clear();
        }
        for (app.sync.SyncTransaction recurringRecord : syncDao.listTransacoes(db)) {
            if (recurringRecord.getUpdateId() > firstUpdateDate) {
                firstUpdateDate = recurringRecord.getUpdateId();
            }
            this.fillRecurringRequest(recurring, recurringRecord);
            // A recurring record can carry three references: the account, the transfer account and
            // the category. Each one is translated independently, so any mix of synced and
            // unsynced targets is possible.
            if (recurring.hasAccountId()) {
                long syncId = recurring.getAccountId();
                Long accountSyncId = accoutSyncIds.get(syncId);
                recurring.setAccountId(accountSyncId != null ? accountSyncId.longValue() : syncId * -1L);
            }
            if (recurring.hasTransferAccountId()) {
                long syncId = recurring.getTransferAccountId();
                Long accountSyncId = accoutSyncIds.get(syncId);
                recurring.setTransferAccountId(accountSyncId != null ? accountSyncId.longValue() : syncId * -1L);
            }
            if (recurring.hasCategoryId()) {
                long syncId = recurring.getCategoryId();
                Long categorySyncId = categorySyncIds.get(syncId);
                recurring.setCategoryId(categorySyncId != null ? categorySyncId.longValue() : syncId * -1L);
            }
            item.setRecordId(String.valueOf(recurringRecord.getAction()));
            item.setRecurring(recurring);
            request.addItem(item);
            item.clear();
        }
        // No ids are translated for these records; any card id goes out as its local value.
        for (app.sync.SyncInstallment transactionRecord : syncDao.listSonhos(db)) {
            if (transactionRecord.getUpdateId() > firstUpdateDate) {
                firstUpdateDate = transactionRecord.getUpdateId();
            }
            this.fillTransactionRequest(transaction, transactionRecord);
            item.setRecordId(String.valueOf(transactionRecord.getAction()));
            item.setTransaction(transaction);
            request.addItem(item);
            item.clear();
        }
        // The goal's category id goes out as its local value, without the translation used for
        // recurring records.
        for (app.sync.SyncBudget goalRecord : syncDao.listOrcamentos(db)) {
            if (goalRecord.getUpdateId() > firstUpdateDate) {
                firstUpdateDate = goalRecord.getUpdateId();
            }
            this.fillGoalRequest(goal, goalRecord);
            item.setRecordId(String.valueOf(goalRecord.getAction()));
            item.setGoal(goal);
            request.addItem(item);
            item.clear();
        }
        for (app.sync.SyncInvoice tagRecord : syncDao.listCompras(db)) {
            if (tagRecord.getUpdateId() > firstUpdateDate) {
                firstUpdateDate = tagRecord.getUpdateId();
            }
            this.fillTagRequest(tag, tagRecord);
            item.setRecordId(String.valueOf(tagRecord.getAction()));
            item.setTag(tag);
            request.addItem(item);
            item.clear();
        }
        // The upgrade marker holds two versions joined by an underscore, for example "41_42" for
        // version 41 to 42.
        SharedPreferences prefs = this.getSharedPreferences("MeconPreferences", 0);
        if (prefs.contains("database_upgrade")) {
            String[] dbVersions;
            String databaseUpgradeStr = prefs.getString("database_upgrade", "");
            if (databaseUpgradeStr.length() > 0) {
                dbVersions = databaseUpgradeStr.split("_");
            } else {
                dbVersions = new String[0];
            }
            // Anything other than exactly two parts is ignored. A non-numeric part makes
            // Integer.valueOf throw NumberFormatException, which leaves performSync through its
            // outer catch.
            if (dbVersions.length == 2) {
                DatabaseUpgrade.Builder upgrade = DatabaseUpgrade.newBuilder();
                upgrade.setFromVersion(Integer.valueOf(dbVersions[0]));
                upgrade.setToVersion(Integer.valueOf(dbVersions[1]));
                request.setDatabaseUpgrade(upgrade);
                // Raising the result to 1 keeps performSync from stopping early, so the upgrade is
                // sent even with no pending records. Marking and purging then run with a bound of
                // 1.
                if (firstUpdateDate < 0) {
                    firstUpdateDate = 1;
                }
                System.out.println("databaseUpgrade: " + upgrade.getFromVersion() + " | " + upgrade.getToVersion());
            }
        }
        return firstUpdateDate;
    }

    /**
     * Does nothing before Oreo. From Oreo on it registers the channel and puts the service in the
     * foreground with notification id 1 and an empty title and text.
     */
    private void startForegroundSync() {
        if (!UiUtils.isOreoOrLater()) {
            return;
        }
        NotificationChannel channel = this.createSyncNotificationChannel();
        ((NotificationManager)this.getSystemService("notification")).createNotificationChannel(channel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "SYNC_SERVICE");
        builder.setContentTitle("");
        builder.setContentText("");
        Notification notification = builder.build();
        this.startForeground(1, notification);
    }

    /**
     * Importance 0 is NotificationManager.IMPORTANCE_NONE. The null branch is never reached from
     * startForegroundSync, which returns early before Oreo.
     */
    private NotificationChannel createSyncNotificationChannel() {
        if (UiUtils.isOreoOrLater()) {
            String channelName = this.getString(R.string.txt_notificacao_channel);
            String description = this.getString(R.string.txt_notificacao_description);
            NotificationChannel notificationChannel = new NotificationChannel("SYNC_SERVICE", channelName, 0);
            notificationChannel.setDescription(description);
            return notificationChannel;
        }
        return null;
    }

    /**
     * Turns one pending budget record into its protocol message. The other fill* methods follow
     * the same pattern: clear the builder, set the identity, and add the payload fields unless the
     * action is a delete or a reload.
     */
    private void fillBudgetRequest(SyncBudget.Builder syncAccount, app.sync.SyncAccount localAccount) {
        // Clearing matters because buildSyncRequest passes the same builder for every record, and
        // a field left over from the previous record would otherwise be sent again.
        syncAccount.clear();
        // A record never synced is identified by its negated local id, for example local id 12
        // becomes sync id -12. A version is sent only together with a real sync id.
        if (localAccount.getSyncId() == null) {
            syncAccount.setSyncId(-1 * localAccount.getId().intValue());
        } else {
            syncAccount.setSyncId(localAccount.getSyncId());
            if (localAccount.getVersion() != null) {
                syncAccount.setVersion(localAccount.getVersion());
            }
        }
        // A delete or a reload sends only the identity, without the record's data.
        if (!ActionType.DELETAR.matches(localAccount.getAction()) && !ActionType.RECARREGAR.matches(localAccount.getAction())) {
            syncAccount.setLocalId(localAccount.getId().intValue());
            syncAccount.setName(localAccount.getName());
            syncAccount.setColor(localAccount.getColor());
            syncAccount.setIcon(localAccount.getIcon());
            syncAccount.setBalance(localAccount.getBalance().toString());
            syncAccount.setType(localAccount.getType().toString());
            // A missing bank id or position is sent as 0, while a missing status or notes field is
            // left out of the message.
            if (localAccount.getBankId() != null) {
                syncAccount.setBankId(localAccount.getBankId());
            } else {
                syncAccount.setBankId(0L);
            }
            if (localAccount.getPosition() != null) {
                syncAccount.setPosition(localAccount.getPosition().intValue());
            } else {
                syncAccount.setPosition(0L);
            }
            if (localAccount.getStatus() != null) {
                syncAccount.setStatus(localAccount.getStatus());
            }
            if (localAccount.getNotes() != null) {
                syncAccount.setNotes(localAccount.getNotes());
            }
        }
    }

    /**
     * Besides the usual identity and action rules, the account id is required here: it is unboxed
     * without a null check. Name and payment account are optional.
     */
    private void fillAccountRequest(SyncAccount.Builder syncCard, app.sync.SyncMovement localCard) {
        syncCard.clear();
        if (localCard.getSyncId() == null) {
            syncCard.setSyncId(-1 * localCard.getId().intValue());
        } else {
            syncCard.setSyncId(localCard.getSyncId());
            if (localCard.getVersion() != null) {
                syncCard.setVersion(localCard.getVersion());
            }
        }
        if (!ActionType.DELETAR.matches(localCard.getAction()) && !ActionType.RECARREGAR.matches(localCard.getAction())) {
            syncCard.setLocalId(localCard.getId().intValue());
            if (localCard.getName() != null) {
                syncCard.setName(localCard.getName());
            }
            // This is still the local id; buildSyncRequest replaces it with the sync id or the
            // negated local id afterwards.
            syncCard.setAccountId(localCard.getAccountId().intValue());
            syncCard.setClosingDay(localCard.getClosingDay());
            syncCard.setDueDay(localCard.getDueDay());
            syncCard.setLimit(localCard.getLimit().toString());
            syncCard.setDate(DateMoneyUtils.formatCompactDateOrNull(localCard.getDate()));
            if (localCard.getPaymentAccountId() != null) {
                syncCard.setPaymentAccountId(localCard.getPaymentAccountId().intValue());
            }
        }
    }

    /**
     * Name is always sent for a non-delete, non-reload record; color, type, parent, icon and
     * position are sent only when present.
     */
    private void fillCategoryRequest(SyncCategory.Builder syncCat, app.sync.SyncCategory localCat) {
        syncCat.clear();
        if (localCat.getSyncId() == null) {
            syncCat.setSyncId(-1 * localCat.getId().intValue());
        } else {
            syncCat.setSyncId(localCat.getSyncId());
            if (localCat.getVersion() != null) {
                syncCat.setVersion(localCat.getVersion());
            }
        }
        if (!ActionType.DELETAR.matches(localCat.getAction()) && !ActionType.RECARREGAR.matches(localCat.getAction())) {
            syncCat.setLocalId(localCat.getId().intValue());
            syncCat.setName(localCat.getName());
            if (localCat.getColor() != null) {
                syncCat.setColor(localCat.getColor());
            }
            if (localCat.getType() != null) {
                syncCat.setType(localCat.getType().toString());
            }
            if (localCat.getParentId() != null) {
                syncCat.setParentId(localCat.getParentId().intValue());
            }
            if (localCat.getIcon() != null) {
                syncCat.setIcon(localCat.getIcon());
            }
            if (localCat.getPosition() != null) {
                syncCat.setPosition(localCat.getPosition().intValue());
            }
        }
    }

    /**
     * Unlike most of the fill* methods, only a delete skips the payload here, so a reload still
     * sends every field.
     */
    private void fillRecurringRequest(SyncRecurring.Builder syncRec, app.sync.SyncTransaction localRec) {
        syncRec.clear();
        if (localRec.getSyncId() == null) {
            syncRec.setSyncId(-1 * localRec.getId().intValue());
        } else {
            syncRec.setSyncId(localRec.getSyncId());
            syncRec.setVersion(localRec.getVersion());
        }
        // The origin id is sent even for deletes, because it is set before the action check.
        if (localRec.getOriginId() != null) {
            syncRec.setOriginId(localRec.getOriginId());
        }
        if (!ActionType.DELETAR.matches(localRec.getAction())) {
            syncRec.setLocalId(localRec.getId().intValue());
            syncRec.setDescription(localRec.getDescription());
            if (localRec.getNotes() != null) {
                syncRec.setNotes(localRec.getNotes());
            }
            syncRec.setTransactionType(localRec.getTransactionType().toString());
            syncRec.setAmount(localRec.getAmount().toString());
            syncRec.setStatus(localRec.getStatus());
            syncRec.setDate(DateMoneyUtils.formatCompactDateOrNull(localRec.getDate()));
            if (localRec.getAccountId() != null) {
                syncRec.setAccountId(localRec.getAccountId().intValue());
            }
            if (localRec.getCategoryId() != null) {
                syncRec.setCategoryId(localRec.getCategoryId().intValue());
            }
            if (localRec.getReference() != null && localRec.getReference().length() > 0) {
                syncRec.setReference(localRec.getReference());
            }
            // The installment count is sent only when positive, while the number and group are
            // sent whenever they are non-null.
            if (localRec.getInstallmentCount() != null && localRec.getInstallmentCount().compareTo(0) > 0) {
                syncRec.setInstallmentCount(localRec.getInstallmentCount());
            }
            if (localRec.getInstallmentNumber() != null) {
                syncRec.setInstallmentNumber(localRec.getInstallmentNumber());
            }
            if (localRec.getInstallmentGroup() != null) {
                syncRec.setInstallmentGroup(localRec.getInstallmentGroup());
            }
            // Transfer fields are sent only for a transfer that has a target account; the transfer
            // id additionally needs to be non-null.
            if (AccountTransactionType.TRANSFERENCIA.matches(localRec.getTransactionType()) && localRec.getTransferAccountId() != null) {
                syncRec.setTransferAccountId(localRec.getTransferAccountId().intValue());
                if (localRec.getTransferId() != null) {
                    syncRec.setTransferId(localRec.getTransferId().intValue());
                }
            }
            // A missing due or payment date is sent as the string "0" instead of being left out of
            // the message.
            if (localRec.getDueDate() != null) {
                syncRec.setDueDate(DateMoneyUtils.formatCompactDateOrNull(localRec.getDueDate()));
            } else {
                syncRec.setDueDate("0");
            }
            if (localRec.getPaymentDate() != null) {
                syncRec.setPaymentDate(DateMoneyUtils.formatCompactDateOrNull(localRec.getPaymentDate()));
            } else {
                syncRec.setPaymentDate("0");
            }
            // Recurrence fields are sent only with a positive interval. Within that, count, day
            // and month are each sent only when positive, so for example interval 1 with count 0
            // sends no count.
            if (localRec.getRecurrenceInterval() != null && localRec.getRecurrenceInterval().compareTo(0) > 0) {
                syncRec.setRecurrenceInterval(localRec.getRecurrenceInterval());
                syncRec.setRecurrenceUnit(String.valueOf(localRec.getRecurrenceUnit()));
                if (localRec.getRecurrenceCount() != null && localRec.getRecurrenceCount().compareTo(0) > 0) {
                    syncRec.setRecurrenceCount(localRec.getRecurrenceCount());
                }
                if (localRec.getRecurrenceDay() != null && localRec.getRecurrenceDay().compareTo(0) > 0) {
                    syncRec.setRecurrenceDay(localRec.getRecurrenceDay());
                }
                if (localRec.getRecurrenceMonth() != null && localRec.getRecurrenceMonth().compareTo(0) > 0) {
                    syncRec.setRecurrenceMonth(localRec.getRecurrenceMonth());
                }
            }
        }
    }

    /**
     * Every amount getter must return a value, since each one is converted with toString without a
     * null check. Card id, reference and settled date are optional.
     */
    private void fillTransactionRequest(SyncTransaction.Builder syncInst, app.sync.SyncInstallment localInst) {
        syncInst.clear();
        if (localInst.getSyncId() == null) {
            syncInst.setSyncId(-1 * localInst.getId().intValue());
        } else {
            syncInst.setSyncId(localInst.getSyncId());
            syncInst.setVersion(localInst.getVersion());
        }
        // A delete or a reload sends only the identity, without the record's data.
        if (!ActionType.DELETAR.matches(localInst.getAction()) && !ActionType.RECARREGAR.matches(localInst.getAction())) {
            syncInst.setLocalId(localInst.getId().intValue());
            syncInst.setDescription(localInst.getDescription());
            if (localInst.getNotes() != null) {
                syncInst.setNotes(localInst.getNotes());
            }
            syncInst.setType(localInst.getType().toString());
            syncInst.setPurchaseDate(DateMoneyUtils.formatCompactDateOrNull(localInst.getPurchaseDate()));
            syncInst.setFirstDueDate(DateMoneyUtils.formatCompactDateOrNull(localInst.getFirstDueDate()));
            syncInst.setLastDueDate(DateMoneyUtils.formatCompactDateOrNull(localInst.getLastDueDate()));
            syncInst.setTotalAmount(localInst.getTotalAmount().toString());
            syncInst.setInstallmentAmount(localInst.getInstallmentAmount().toString());
            syncInst.setEntryAmount(localInst.getEntryAmount().toString());
            syncInst.setFeeAmount(localInst.getFeeAmount().toString());
            syncInst.setPaidAmount(localInst.getPaidAmount().toString());
            syncInst.setBalanceAmount(localInst.getBalanceAmount().toString());
            if (localInst.getCardId() != null) {
                syncInst.setCardId(localInst.getCardId().intValue());
            }
            if (localInst.getReference() != null && !localInst.getReference().isEmpty()) {
                syncInst.setReference(localInst.getReference());
            }
            if (localInst.getSettledDate() != null) {
                syncInst.setSettledDate(DateMoneyUtils.formatCompactDateOrNull(localInst.getSettledDate()));
            }
        }
    }

    /**
     * Only a delete skips the payload, so a reload sends every field. The target date is the only
     * optional field.
     */
    private void fillTagRequest(SyncTag.Builder syncTag, app.sync.SyncInvoice localTag) {
        syncTag.clear();
        if (localTag.getSyncId() == null) {
            syncTag.setSyncId(-1 * localTag.getId().intValue());
        } else {
            syncTag.setSyncId(localTag.getSyncId());
            syncTag.setVersion(localTag.getVersion());
        }
        if (!ActionType.DELETAR.matches(localTag.getAction())) {
            syncTag.setLocalId(localTag.getId().intValue());
            syncTag.setName(localTag.getName());
            syncTag.setDescription(localTag.getDescription());
            syncTag.setTargetAmount(localTag.getTargetAmount());
            syncTag.setImage(localTag.getImage());
            syncTag.setType(localTag.getType().toString());
            if (localTag.getTargetDate() != null) {
                syncTag.setTargetDate(DateMoneyUtils.formatCompactDateOrNull(localTag.getTargetDate()));
            }
        }
    }

    /**
     * Sends month, category id, and planned and actual amounts for a non-delete, non-reload
     * record. The category id and both amounts must be non-null.
     */
    private void fillGoalRequest(SyncGoal.Builder syncGoal, app.sync.SyncBudget localGoal) {
        syncGoal.clear();
        if (localGoal.getSyncId() == null) {
            syncGoal.setSyncId(-1 * localGoal.getId().intValue());
        } else {
            syncGoal.setSyncId(localGoal.getSyncId());
            syncGoal.setVersion(localGoal.getVersion());
        }
        if (!ActionType.DELETAR.matches(localGoal.getAction()) && !ActionType.RECARREGAR.matches(localGoal.getAction())) {
            syncGoal.setLocalId(localGoal.getId().intValue());
            syncGoal.setMonth(localGoal.getMonth());
            syncGoal.setCategoryId(localGoal.getCategoryId().intValue());
            syncGoal.setPlannedAmount(localGoal.getPlannedAmount().toString());
            syncGoal.setActualAmount(localGoal.getActualAmount().toString());
        }
    }

    /**
     * Writes the server's items into the local tables inside the caller's transaction. A response
     * type other than "UPDATE" is a full replace: tables are recreated and every item is written.
     * Otherwise each item is updated or deleted by its action.
     */
    private void applyRemoteChanges(Context context, SQLiteDatabase db, long transactionId, ProtoResponse protoResponse) {
        boolean clearDatabase;
        clearDatabase = protoResponse.getType().compareTo("UPDATE") != 0;
        // An "UPDATE" response with no items leaves the database untouched.
        if (!(clearDatabase || protoResponse.getItemsCount() != 0)) {
            return;
        }
        AccountDao accountDao = new AccountDao(context);
        SonhoDao goalDao = new SonhoDao(context);
        RecurrenceService recurrenceService = new RecurrenceService(context);
        PurchaseDao purchaseDao = new PurchaseDao(context);
        CategoryDao categoryDao = new CategoryDao(context);
        OrcamentoDao budgetDao = new OrcamentoDao(context);
        SyncDao syncDao = new SyncDao(context);
        CreditCardDao creditCardDao = new CreditCardDao(context);
        ArrayList<SyncItem> sessionItems = new ArrayList<SyncItem>();
        TreeMap<Long, Long> syncAccountIds = new TreeMap<Long, Long>();
        TreeMap<Long, Long> syncCategoryIds = new TreeMap<Long, Long>();
        for (SyncItem remoteItem : protoResponse.getItemsList()) {
            // Items without any of the seven known payloads are skipped.
            if (!(remoteItem.hasRecurring() || remoteItem.hasCategory() || remoteItem.hasBudget() || remoteItem.hasTransaction() || remoteItem.hasGoal() || remoteItem.hasAccount() || remoteItem.hasTag())) continue;
            // Reload items are only logged and never applied.
            if (ActionType.RECARREGAR.matches(remoteItem.getAction())) {
                System.out.println("RECARREGAR: " + remoteItem.hasRecurring() + " | " + remoteItem.hasCategory() + " | " + remoteItem.hasBudget() + " | " + remoteItem.hasTransaction() + " | " + remoteItem.hasGoal() + " | " + remoteItem.hasAccount() + " | " + remoteItem.hasTag());
                continue;
            }
            sessionItems.add(remoteItem);
        }
        // For a full replace the id maps start empty and the list is not sorted, so items are
        // written in received order and the maps fill only with rows saved during this pass.
        if (clearDatabase) {
            DatabaseHelper.createAllTables(context, db);
        } else if (protoResponse.getItemsCount() > 0) {
            // For an incremental update, existing synced accounts and categories are preloaded
            // into the maps. Sorting then puts accounts and categories before the recurring items
            // that refer to them.
            this.loadSyncIdMappings(context, db, syncAccountIds, syncCategoryIds);
            Collections.sort(sessionItems, this.sessionComparator);
        }
        // The cache is invalidated once, before the first write, whenever at least one item will
        // be processed.
        if (sessionItems.size() > 0) {
            DataManager.getInstance().invalidate();
        }
        // Items are taken from the head of the list. Each item is handled by the first payload it
        // has, in the order recurring, category, budget, account, transaction, goal, tag, and each
        // branch ends with continue.
        while (!sessionItems.isEmpty()) {
            long syncId;
            SyncItem remoteItem = sessionItems.remove(0);
            String remoteAction = remoteItem.getAction();
            if (remoteItem.hasRecurring()) {
                syncId = remoteItem.getRecurring().getSyncId();
                // On a full replace every item is written whatever its action. Otherwise ATUALIZAR
                // writes, DELETAR deletes, and any other action is ignored.
                if (clearDatabase || ActionType.ATUALIZAR.matches(remoteAction)) {
                    long parentLocalId = -1L;
                    long localId = remoteItem.getRecurring().getLocalId();
                    long installmentId = remoteItem.getRecurring().getTransferId();
                    Transaction parent = null;
                    if (!clearDatabase) {
                        // The existing row is looked up first by the server's copy of the local
                        // id, then by sync id and transfer id. A row found this way supplies the
                        // local id and group id; otherwise localId becomes 0 and a new row is
                        // inserted.
                        parent = localId > 0L ? recurrenceService.loadById(db, Long.valueOf(localId).intValue()) : null;
                        if (parent == null) {
                            parent = recurrenceService.findByParentAndDate(db, syncId, installmentId);
                        }
                        if (parent == null) {
                            localId = 0L;
                        } else {
                            localId = parent.getTransactionId().longValue();
                            if (parent.getGroupId() != null) {
                                parentLocalId = parent.getGroupId().longValue();
                            }
                        }
                    }
                    // On a full replace no lookup happens, so the server's local id is used
                    // directly as the row id, with no group id.
                    Transaction rec = this.toLocalRecurring(localId, parentLocalId, syncAccountIds, syncCategoryIds, remoteItem.getRecurring());
                    // The protocol carries no reminder: the row keeps the one this device holds.
                    if (parent != null) {
                        rec.setOrder(parent.getOrder());
                    }
                    recurrenceService.persist(db, transactionId, rec, null);
                    // For transfers, occurrences tied to the saved row and its transfer id are
                    // removed after saving.
                    if (AccountTransactionType.TRANSFERENCIA.matches(rec.getType())) {
                        recurrenceService.deleteOccurrences(db, rec.getTransactionId().intValue(), installmentId);
                    }
                    // Clears the change records for the saved row and its group under code 1. The
                    // delete path below uses the same code.
                    syncDao.removeByLocalIds(db, 1, rec.getTransactionId().intValue(), parentLocalId);
                    continue;
                }
                // A delete removes the whole series by sync id, together with its change records.
                if (!ActionType.DELETAR.matches(remoteAction)) continue;
                recurrenceService.removeSeries(db, transactionId, syncId);
                syncDao.removeBySyncId(db, 1, syncId);
                continue;
            }
            if (remoteItem.hasCategory()) {
                syncId = remoteItem.getCategory().getSyncId();
                if (clearDatabase || ActionType.ATUALIZAR.matches(remoteAction)) {
                    // The local id comes from the map if the sync id is known. Otherwise it comes
                    // from the server's copy of the local id, but only if that row exists here; if
                    // neither works, 0 makes a new row.
                    Long localId = syncCategoryIds.get(syncId);
                    if (localId == null) {
                        Long storedId = remoteItem.getCategory().getLocalId();
                        Category existing = storedId > 0L ? categoryDao.findById(db, storedId.intValue()) : null;
                        localId = existing == null ? 0L : existing.getCategoryId().longValue();
                    }
                    Category parent = this.toLocalCategory(localId, remoteItem.getCategory());
                    // The parent id arrives as a sync id and is converted to a local id. If the
                    // parent is not in the map yet it becomes null, which is why the sort places
                    // parents before their children.
                    if (parent.getParentId() != null) {
                        Long parentLocalId = syncCategoryIds.get(parent.getParentId().longValue());
                        parent.setParentId(parentLocalId != null ? Integer.valueOf(parentLocalId.intValue()) : null);
                    }
                    Long savedId = categoryDao.save(db, parent);
                    // Recording the new mapping lets child categories and recurring items later in
                    // the same pass resolve this category.
                    syncCategoryIds.put(parent.getSyncId(), savedId);
                    syncDao.removeByLocalIds(db, 5, savedId);
                    continue;
                }
                if (!ActionType.DELETAR.matches(remoteAction)) continue;
                categoryDao.deleteBySyncId(db, syncId);
                syncDao.removeBySyncId(db, 5, syncId);
                continue;
            }
            if (remoteItem.hasBudget()) {
                syncId = remoteItem.getBudget().getSyncId();
                if (clearDatabase || ActionType.ATUALIZAR.matches(remoteAction)) {
                    // Budgets resolve their local id like categories, using the account map.
                    Long localId = syncAccountIds.get(syncId);
                    if (localId == null) {
                        Long storedId = remoteItem.getBudget().getLocalId();
                        Account2 existing = storedId > 0L ? accountDao.findById(db, storedId.intValue()) : null;
                        localId = existing == null ? 0L : existing.getAccountId().longValue();
                    }
                    Account2 parent = this.toLocalBudget(localId, remoteItem.getBudget());
                    // The protocol carries no block date: the account keeps the one this device holds.
                    if (localId > 0L) {
                        parent.setUpdatedAt(accountDao.findById(db, localId.intValue()).getUpdatedAt());
                    }
                    Long savedId = accountDao.save(db, parent);
                    // Recording the mapping lets accounts and recurring items later in the pass
                    // refer to this budget by its sync id.
                    syncAccountIds.put(parent.getSyncId(), savedId);
                    syncDao.removeByLocalIds(db, 4, savedId);
                    continue;
                }
                if (!ActionType.DELETAR.matches(remoteAction)) continue;
                accountDao.deleteBySyncId(db, syncId);
                syncDao.removeBySyncId(db, 4, syncId);
                continue;
            }
            // For ATUALIZAR the row is found by local id, then by sync id; on a full replace the
            // server's local id is kept as it is. Account references are resolved inside
            // toLocalAccount.
            if (remoteItem.hasAccount()) {
                syncId = remoteItem.getAccount().getSyncId();
                if (clearDatabase || ActionType.ATUALIZAR.matches(remoteAction)) {
                    long localId = remoteItem.getAccount().getLocalId();
                    if (ActionType.ATUALIZAR.matches(remoteAction)) {
                        Movement movement = localId > 0L ? creditCardDao.findById(db, Long.valueOf(localId).intValue()) : null;
                        if (movement == null) {
                            movement = creditCardDao.findBySyncId(db, syncId);
                        }
                        localId = movement == null ? 0L : movement.getCardId().longValue();
                    }
                    Movement localRecord = this.toLocalAccount(localId, syncAccountIds, remoteItem.getAccount());
                    // The id returned by insertWithSync is used to clear that row's change records
                    // under code 7.
                    syncDao.removeByLocalIds(db, 7, creditCardDao.insertWithSync(db, localRecord, null));
                    continue;
                }
                if (!ActionType.DELETAR.matches(remoteAction)) continue;
                creditCardDao.deleteBySyncId(db, syncId);
                syncDao.removeBySyncId(db, 7, syncId);
                continue;
            }
            // Transactions follow the same lookup pattern as accounts, with change records cleared
            // under code 3.
            if (remoteItem.hasTransaction()) {
                syncId = remoteItem.getTransaction().getSyncId();
                if (clearDatabase || ActionType.ATUALIZAR.matches(remoteAction)) {
                    long localId = remoteItem.getTransaction().getLocalId();
                    if (ActionType.ATUALIZAR.matches(remoteAction)) {
                        Installment parent = localId > 0L ? goalDao.findById(db, Long.valueOf(localId).intValue()) : null;
                        if (parent == null) {
                            parent = goalDao.findBySyncId(db, syncId);
                        }
                        localId = parent == null ? 0L : parent.getInstallmentId().longValue();
                    }
                    Installment localRecord = this.toLocalTransaction(localId, remoteItem.getTransaction());
                    syncDao.removeByLocalIds(db, 3, goalDao.insertSonho(db, localRecord, null));
                    continue;
                }
                if (!ActionType.DELETAR.matches(remoteAction)) continue;
                goalDao.deleteBySyncId(db, syncId);
                syncDao.removeBySyncId(db, 3, syncId);
                continue;
            }
            // Goals follow the same lookup pattern, with change records cleared under code 6.
            if (remoteItem.hasGoal()) {
                syncId = remoteItem.getGoal().getSyncId();
                if (clearDatabase || ActionType.ATUALIZAR.matches(remoteAction)) {
                    long localId = remoteItem.getGoal().getLocalId();
                    if (ActionType.ATUALIZAR.matches(remoteAction)) {
                        YearBudget parent = localId > 0L ? budgetDao.findById(db, Long.valueOf(localId).intValue()) : null;
                        if (parent == null) {
                            parent = budgetDao.findBySyncId(db, syncId);
                        }
                        localId = parent == null ? 0L : parent.getBudgetId().longValue();
                    }
                    YearBudget localRecord = this.toLocalGoal(localId, remoteItem.getGoal());
                    syncDao.removeByLocalIds(db, 6, budgetDao.save(db, localRecord));
                    continue;
                }
                if (!ActionType.DELETAR.matches(remoteAction)) continue;
                budgetDao.deleteBySyncId(db, syncId);
                syncDao.removeBySyncId(db, 6, syncId);
                continue;
            }
            // Only tag items remain at this point; any other item is skipped.
            if (!remoteItem.hasTag()) continue;
            syncId = remoteItem.getTag().getSyncId();
            if (clearDatabase || ActionType.ATUALIZAR.matches(remoteAction)) {
                long localId = remoteItem.getTag().getLocalId();
                // Unlike the account, transaction and goal branches, the lookup here runs for any
                // action other than a full replace. It falls back to the sync id when the local id
                // finds nothing.
                if (!clearDatabase) {
                    Invoice parent = localId > 0L ? purchaseDao.findById(db, Long.valueOf(localId).intValue()) : null;
                    Invoice parent2 = parent;
                    if (parent == null) {
                        parent2 = purchaseDao.findBySyncId(db, syncId);
                    }
                    localId = parent2 == null ? 0L : parent2.getInvoiceId().longValue();
                }
                Invoice localRecord = this.toLocalTag(localId, remoteItem.getTag());
                // The id returned by insertAndRecord clears that row's change records under code
                // 2.
                syncDao.removeByLocalIds(db, 2, purchaseDao.insertAndRecord(db, localRecord, null));
                continue;
            }
            if (!ActionType.DELETAR.matches(remoteAction)) continue;
            purchaseDao.deleteBySyncId(db, syncId);
            syncDao.removeBySyncId(db, 2, syncId);
        }
    }

    /**
     * Fills maps from sync id to local id, the reverse direction of the maps in buildSyncRequest.
     * Rows without a positive sync id are left out.
     */
    private void loadSyncIdMappings(Context context, SQLiteDatabase db, Map<Long, Long> accoutSyncIds, Map<Long, Long> categorySyncIds) {
        AccountDao accountDao = new AccountDao(context);
        CategoryDao categoryDao = new CategoryDao(context);
        Cursor accountsCursor = null;
        try {
            accountsCursor = accountDao.queryAll(db);
            int accountIdColIndex = accountsCursor.getColumnIndex("_id");
            int accountSyncColIndex = accountsCursor.getColumnIndex("syncId");
            while (accountsCursor.moveToNext()) {
                long syncId = accountsCursor.getLong(accountSyncColIndex);
                // Rows not yet synced have no positive sync id and cannot match anything the
                // server sends.
                if (syncId <= 0L) continue;
                accoutSyncIds.put(syncId, Integer.valueOf(accountsCursor.getInt(accountIdColIndex)).longValue());
            }
            // The first cursor is closed before the variable is reused. The finally block then
            // closes the category cursor, or the account cursor if the first loop threw.
            accountsCursor.close();
            accountsCursor = categoryDao.queryAll(db);
            int categoryIdColIndex = accountsCursor.getColumnIndex("_id");
            int categorySyncColIndex = accountsCursor.getColumnIndex("syncId");
            while (accountsCursor.moveToNext()) {
                long categorySyncId;
                if ((categorySyncId = accountsCursor.getLong(categorySyncColIndex)) <= 0L) continue;
                categorySyncIds.put(categorySyncId, Integer.valueOf(accountsCursor.getInt(categoryIdColIndex)).longValue());
            }
        }
        finally {
            if (accountsCursor != null) {
                accountsCursor.close();
            }
        }
    }

    /**
     * Returns false if the user row is gone, has no user id, or its user id or email differs from
     * the values read before the request.
     */
    private boolean isSameAccountState(Context context, SQLiteDatabase db, UserSettings settings) {
        boolean sameState;
        UsuarioDao userDao = new UsuarioDao(context);
        UserSettings currentSettings = userDao.findFirst(db);
        if (currentSettings == null) {
            return false;
        }
        if (currentSettings.getUserId() == null || currentSettings.getUserId().compareTo(settings.getUserId()) != 0 || currentSettings.getEmail().compareTo(settings.getEmail()) != 0) {
            sameState = false;
        } else {
            sameState = true;
        }
        return sameState;
    }

    /**
     * The first argument becomes the category's own id, where zero or less means a new row with a
     * null id. The type keeps only its first character, and an empty type becomes null.
     */
    private Category toLocalCategory(long parentLocalId, SyncCategory remoteCategory) {
        Category localCategory = new Category();
        localCategory.setSyncId(remoteCategory.getSyncId());
        localCategory.setSyncTimestamp(remoteCategory.getVersion());
        localCategory.setCategoryId(parentLocalId <= 0L ? null : Integer.valueOf(Long.valueOf(parentLocalId).intValue()));
        localCategory.setName(remoteCategory.getName());
        localCategory.setType(remoteCategory.getType() == null || remoteCategory.getType().isEmpty() ? null : Character.valueOf(remoteCategory.getType().charAt(0)));
        // A parent id is copied only when positive. It is still a sync id at this point;
        // applyRemoteChanges converts it afterwards.
        if (remoteCategory.hasParentId() && remoteCategory.getParentId() > 0L) {
            localCategory.setParentId(Long.valueOf(remoteCategory.getParentId()).intValue());
        }
        if (remoteCategory.hasIcon()) {
            localCategory.setIconId(remoteCategory.getIcon());
        }
        if (remoteCategory.hasColor()) {
            localCategory.setColor(remoteCategory.getColor());
        }
        return localCategory;
    }

    /**
     * The first argument becomes the account id, where zero or less means a new row.
     */
    private Account2 toLocalBudget(long parentLocalId, SyncBudget remoteAccount) {
        Account2 localAccount = new Account2();
        localAccount.setSyncId(remoteAccount.getSyncId());
        localAccount.setSyncTimestamp(remoteAccount.getVersion());
        localAccount.setAccountId(parentLocalId <= 0L ? null : Integer.valueOf(Long.valueOf(parentLocalId).intValue()));
        localAccount.setName(remoteAccount.getName());
        localAccount.setColor(remoteAccount.getColor());
        localAccount.setFlagId(remoteAccount.getIcon());
        // Only the status "I" marks the account inactive; any other value, including an empty one,
        // keeps it active.
        localAccount.setActive(!"I".equals(remoteAccount.getStatus()));
        // A balance that is not a decimal string throws NumberFormatException, which aborts the
        // whole apply, and performSync returns the sync error.
        localAccount.setInitialValue(new BigDecimal(remoteAccount.getBalance()));
        if (remoteAccount.hasNotes()) {
            localAccount.setLetter(remoteAccount.getNotes());
        }
        // An empty type falls back to the DEBITO code; otherwise only the first character is kept.
        localAccount.setTypeCode(remoteAccount.getType() == null || remoteAccount.getType().isEmpty() ? PaymentMethod.DEBITO.getCode() : remoteAccount.getType().charAt(0));
        return localAccount;
    }

    /**
     * A positive first argument becomes the row id, and zero or less inserts a new row. An empty
     * type string or a non-decimal amount throws and aborts the apply.
     */
    private Installment toLocalTransaction(long installmentLocalId, SyncTransaction remoteInstallment) {
        Installment inst = new Installment();
        inst.setSyncId(remoteInstallment.getSyncId());
        inst.setSyncTimestamp(remoteInstallment.getVersion());
        inst.setInstallmentId(installmentLocalId <= 0L ? null : Integer.valueOf(Long.valueOf(installmentLocalId).intValue()));
        inst.setDescription(remoteInstallment.getDescription());
        inst.setNote(remoteInstallment.getNotes());
        inst.setStatus(remoteInstallment.getType().charAt(0));
        inst.setCreatedAt(DateMoneyUtils.parseCompactDate(remoteInstallment.getPurchaseDate()));
        inst.setUpdatedAt(DateMoneyUtils.parseCompactDate(remoteInstallment.getFirstDueDate()));
        inst.setDueDate(DateMoneyUtils.parseCompactDate(remoteInstallment.getLastDueDate()));
        inst.setInterest(new BigDecimal(remoteInstallment.getTotalAmount()));
        inst.setPrincipal(new BigDecimal(remoteInstallment.getInstallmentAmount()));
        inst.setTotalAmount(new BigDecimal(remoteInstallment.getEntryAmount()));
        inst.setFee(new BigDecimal(remoteInstallment.getFeeAmount()));
        inst.setDiscount(new BigDecimal(remoteInstallment.getPaidAmount()));
        inst.setValue(new BigDecimal(remoteInstallment.getBalanceAmount()));
        // A card id or category id of zero or less is stored as null.
        inst.setNumber(remoteInstallment.getCardId() <= 0L ? null : Integer.valueOf(Long.valueOf(remoteInstallment.getCardId()).intValue()));
        inst.setQuantity(remoteInstallment.getCategoryId() <= 0L ? null : Integer.valueOf(Long.valueOf(remoteInstallment.getCategoryId()).intValue()));
        if (remoteInstallment.getSettledDate() != null) {
            inst.setPaymentDate(DateMoneyUtils.parseCompactDate(remoteInstallment.getSettledDate()));
        }
        return inst;
    }

    /**
     * The first two arguments become the row id and the group id; zero or less for either stores
     * null.
     */
    private Transaction toLocalRecurring(long recurringLocalId, long accountTransferLocalId, Map<Long, Long> syncAccountIds, Map<Long, Long> syncCategoryIds, SyncRecurring remoteRecurring) {
        Transaction localRecurring = new Transaction();
        localRecurring.setSyncId(remoteRecurring.getSyncId());
        localRecurring.setSyncTimestamp(remoteRecurring.getVersion());
        localRecurring.setTransactionId(recurringLocalId <= 0L ? null : Integer.valueOf(Long.valueOf(recurringLocalId).intValue()));
        localRecurring.setGroupId(accountTransferLocalId <= 0L ? null : Integer.valueOf(Long.valueOf(accountTransferLocalId).intValue()));
        localRecurring.setDescription(remoteRecurring.getDescription());
        localRecurring.setReference(remoteRecurring.getNotes());
        // Boolean.parseBoolean treats only "true", in any case, as paid; any other status means
        // unpaid.
        localRecurring.setPaid(Boolean.parseBoolean(remoteRecurring.getStatus()));
        localRecurring.setSyncReference(remoteRecurring.hasOriginId() ? remoteRecurring.getOriginId() : null);
        // The amount is stored as a positive number. The direction comes from the transaction
        // type, except for a transfer, whose sign tells its direction (set below).
        localRecurring.setAmount(new BigDecimal(remoteRecurring.getAmount()).abs());
        localRecurring.setDate(DateMoneyUtils.parseCompactDate(remoteRecurring.getDate()));
        if (remoteRecurring.getTransactionType() != null) {
            AccountTransactionType accountTransactionType = AccountTransactionType.parse(remoteRecurring.getTransactionType());
            if (accountTransactionType != null) {
                localRecurring.setType(accountTransactionType.getValue());
            }
        }
        // A missing account or category mapping makes intValue throw NullPointerException. That
        // aborts the whole apply, and performSync returns the sync error.
        localRecurring.setSourceAccountId(syncAccountIds.get(remoteRecurring.getAccountId()).intValue());
        localRecurring.setCategoryId(syncCategoryIds.get(remoteRecurring.getCategoryId()).intValue());
        if (AccountTransactionType.TRANSFERENCIA.matches(localRecurring.getType())) {
            localRecurring.setTargetAccountId(syncAccountIds.get(remoteRecurring.getTransferAccountId()).intValue());
            // For a transfer the signed amount replaces the absolute one, so "-45.90" is stored as
            // -45.90 instead of 45.90. The target account needs a mapping just like the source
            // account.
            localRecurring.setAmount(new BigDecimal(remoteRecurring.getAmount()));
        }
        if (remoteRecurring.hasDueDate()) {
            localRecurring.setInvoiceDate(DateMoneyUtils.parseCompactDate(remoteRecurring.getDueDate()));
        }
        if (remoteRecurring.hasPaymentDate()) {
            localRecurring.setInvoicePaymentDate(DateMoneyUtils.parseCompactDate(remoteRecurring.getPaymentDate()));
        }
        // An unrecognized unit skips every recurrence and installment field.
        RecurrenceUnit recurrenceUnit = RecurrenceUnit.parse(remoteRecurring.getRecurrenceUnit());
        if (recurrenceUnit != null) {
            localRecurring.setUnit(recurrenceUnit.getCode());
            localRecurring.setInvoiceId(remoteRecurring.getRecurrenceInterval());
            // Installment fields are copied only when the installment count is positive.
            if (remoteRecurring.getInstallmentCount() > 0) {
                localRecurring.setDueDay(remoteRecurring.getInstallmentNumber());
                localRecurring.setPayerId(remoteRecurring.getInstallmentCount());
                localRecurring.setClosingDay(remoteRecurring.getInstallmentGroup());
            }
        }
        return localRecurring;
    }

    /**
     * A positive first argument becomes the row id, and zero or less inserts a new row.
     */
    private YearBudget toLocalGoal(long goalLocalId, SyncGoal remoteGoal) {
        YearBudget localGoal = new YearBudget();
        localGoal.setSyncId(remoteGoal.getSyncId());
        localGoal.setSyncTimestamp(remoteGoal.getVersion());
        localGoal.setBudgetId(goalLocalId <= 0L ? null : Integer.valueOf(Long.valueOf(goalLocalId).intValue()));
        localGoal.setYear(Long.valueOf(remoteGoal.getCategoryId()).intValue());
        // A missing amount is stored as zero with two decimal places.
        if (remoteGoal.hasPlannedAmount()) {
            localGoal.setExpenseBudget(new BigDecimal(remoteGoal.getPlannedAmount()));
        } else {
            localGoal.setExpenseBudget(new BigDecimal("0.00"));
        }
        if (remoteGoal.hasActualAmount()) {
            localGoal.setIncomeBudget(new BigDecimal(remoteGoal.getActualAmount()));
        } else {
            localGoal.setIncomeBudget(new BigDecimal("0.00"));
        }
        return localGoal;
    }

    /**
     * A positive first argument becomes the row id. An empty type string makes charAt throw, which
     * aborts the apply.
     */
    private Invoice toLocalTag(long tagLocalId, SyncTag remoteTag) {
        Invoice localTag = new Invoice();
        localTag.setSyncTimestamp(remoteTag.getSyncId());
        localTag.setUpdatedAt(remoteTag.getVersion());
        localTag.setInvoiceId(tagLocalId <= 0L ? null : Integer.valueOf(Long.valueOf(tagLocalId).intValue()));
        localTag.setName(remoteTag.getName());
        localTag.setDescription(remoteTag.getDescription());
        localTag.setType(remoteTag.getType().charAt(0));
        localTag.setCode(remoteTag.getImage());
        if (remoteTag.getTargetDate() != null) {
            localTag.setSyncId(DateMoneyUtils.parseCompactDate(remoteTag.getTargetDate()));
        }
        return localTag;
    }

    /**
     * Account references are translated through the map and left unset when no mapping exists, so
     * unlike toLocalRecurring a missing mapping does not throw.
     */
    private Movement toLocalAccount(long movementLocalId, Map<Long, Long> syncAccountIds, SyncAccount remoteAccount) {
        Movement localAccount = new Movement();
        localAccount.setSyncId(remoteAccount.getSyncId());
        localAccount.setSyncTimestamp(remoteAccount.getVersion());
        localAccount.setCardId(movementLocalId <= 0L ? null : Integer.valueOf(Long.valueOf(movementLocalId).intValue()));
        localAccount.setClosingDay(remoteAccount.getClosingDay());
        localAccount.setDueDay(remoteAccount.getDueDay());
        localAccount.setLimit(new BigDecimal(remoteAccount.getLimit()));
        localAccount.setReferenceDate(DateMoneyUtils.parseCompactDate(remoteAccount.getDate()));
        if (syncAccountIds.get(remoteAccount.getAccountId()) != null) {
            localAccount.setAccountId(syncAccountIds.get(remoteAccount.getAccountId()).intValue());
        }
        if (syncAccountIds.get(remoteAccount.getPaymentAccountId()) != null) {
            localAccount.setDebitAccountId(syncAccountIds.get(remoteAccount.getPaymentAccountId()).intValue());
        }
        return localAccount;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the compiler allows the throw without a throws clause,
        // and the original throwable is thrown unchanged.
        throw (T) thrown;
    }
}
