/*
 * Runs the app's sign-in and sync code against a SyncServer kept in target/sync-server. A second
 * device is simulated by resetting AppState and deleting mecon.db between sign-ins. The first two
 * tests create data on one device, let SyncActions.startSync or closing a form send it, then sign
 * in afresh and check the rows that come back. The third test checks that a wrong password shows
 * the server's message and leaves no user. The helpers build accounts, cards and entry forms the
 * way the screens do, and signIn waits until the progress dialog is gone and no service is queued.
 */
package com.obnotec.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.obnotec.R;
import com.obnotec.controller.activities.ActivityHelper;
import com.obnotec.controller.activities.CartaoCreditoActivity;
import com.obnotec.controller.activities.InicioActivity;
import com.obnotec.controller.activities.TransacaoActivity;
import com.obnotec.model.types.InstallmentType;
import com.obnotec.model.types.ReminderPeriod;
import com.obnotec.testing.AppState;
import com.obnotec.utils.DateMoneyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.billing.AccountManager2;
import app.billing.CategoryManager;
import app.dao.AccountDao;
import app.dao.CategoryDao;
import app.dao.TransacaoDao;
import app.dao.UsuarioDao;
import app.database.DatabaseHelper;
import app.events.EventHub;
import app.model.Account2;
import app.model.Category;
import app.model.Transaction;
import stubs.server.SyncServer;

/**
 * Sign-in on InicioActivity against the stand-in server, SyncService started by
 * SyncActions.startSync, and an account carried from one device to another.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's own TLS reaches the stand-in server; with Robolectric's Conscrypt installed the JDK's
// TLS classes fail to initialise.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started before each test on the same folder, so registrations persist. Each test registers
     * an e-mail made unique with System.nanoTime, so tests never collide over an account.
     */
    private SyncServer server;

    @Before
    public void startServer() throws Exception {
        // Clears app state left by an earlier test before the server starts.
        AppState.reset();
        server = SyncServer.start(Paths.get("target", "sync-server"));
    }

    @Test
    public void anAccountAddedOnOneDeviceReachesASecondDeviceSigningIn() throws Exception {
        String email = "sync" + System.nanoTime() + "@example.com";
        // Registers the account on the server only. The device has no local user until it signs
        // in.
        server.store().register(email, "segredo1", null, null);

        // Device 1: sign in; the first sync makes the user a local one.
        InicioActivity first = signIn(email, "segredo1");
        // The first sync after sign-in is what creates the local user.
        assertTrue(SyncActions.hasLocalUser(app));

        List<Object> syncEvents = new ArrayList<>();
        ActivityHelper.registerSyncReceiver(first);
        // Records the first argument of each doSync event delivered to this screen. A true value
        // marks a successful sync result.
        EventHub.subscribe("doSync", first, (owner, args) -> syncEvents.add(args[0]));

        Account2 account = new Account2();
        account.setName("Poupança");
        account.setColor("#2E7D32");
        account.setFlagId(2);
        account.setInitialValue(new BigDecimal("250.00"));
        new AccountManager2(app).saveAccount(account);
        Category market = new Category();
        market.setName("Mercado");
        market.setColor("#2E7D32");
        new CategoryManager(app).saveCategory(market);
        Category fair = new Category();
        fair.setName("Feira");
        // Feira's parent id exists only once Mercado has been saved, so the two saves must run in
        // this order.
        fair.setParentId(market.getCategoryId());
        new CategoryManager(app).saveCategory(fair);
        SyncActions.startSync(app, true);
        // Lets the started SyncService run and its result broadcast reach the listener registered
        // above.
        AppState.settle();

        assertTrue("the service's result broadcast reaches the screen's listener", syncEvents.contains(true));
        Account2 sent = new AccountDao(app).findById(DatabaseHelper.getInstance(app), account.getAccountId());
        // The row is reloaded from the database, and its sync id is later compared with the second
        // device's copy.
        assertNotNull("the server's echo gives the local row its sync id", sent.getSyncId());

        // An expense saved in the form reaches the server when the form closes (sync is on Wi-Fi only).
        wifi();
        close(form('D', "12.34", "Padaria", account.getAccountId()));
        // Matches whether the server holds the expense as a recurring entry or as a plain
        // transaction.
        assertTrue(server.store().liveItems(email).toString(), server.store().liveItems(email).stream()
                .anyMatch(item -> "Padaria".equals(item.getRecurring().getDescription()) || "Padaria".equals(item.getTransaction().getDescription())));

        // Device 2: a fresh database; signing in and its first sync bring the account.
        AppState.reset();
        // After the reset, deleting the database leaves no local user, which the next line checks,
        // just like a fresh install.
        app.deleteDatabase("mecon.db");
        assertFalse(SyncActions.hasLocalUser(app));
        signIn(email, "segredo1");

        assertTrue(SyncActions.hasLocalUser(app));
        List<Account2> accounts = new AccountDao(app).findAll(DatabaseHelper.getInstance(app));
        // Exactly one account must arrive: the one saved on the first device.
        assertEquals(1, accounts.size());
        Account2 received = accounts.get(0);
        assertEquals("Poupança", received.getName());
        assertEquals("#2E7D32", received.getColor());
        assertEquals(Integer.valueOf(2), received.getFlagId());
        assertEquals(0, new BigDecimal("250.00").compareTo(received.getInitialValue()));
        // An identical sync id shows the received row is the server's copy of the sent one, not a
        // new record.
        assertEquals(sent.getSyncId(), received.getSyncId());
        CategoryDao categories = new CategoryDao(app);
        // The parent is looked up with a null parent id, then the child by the parent's new local
        // id on this device.
        Integer marketId = categories.findIdByNameAndParent(DatabaseHelper.getInstance(app), "Mercado", null);
        assertNotNull(marketId);
        assertNotNull("the subcategory arrives under its parent",
                categories.findIdByNameAndParent(DatabaseHelper.getInstance(app), "Feira", marketId));
    }

    @Test
    public void theDevicesOwnSyncKeepsWhatItHoldsAndASecondDeviceGetsTheTransferPair() throws Exception {
        String email = "ida" + System.nanoTime() + "@example.com";
        server.store().register(email, "segredo1", null, null);
        signIn(email, "segredo1");
        wifi();
        // Saved directly through AccountManager2, not through a form.
        int banco = account("Banco", "100.00");
        int carteira = account("Carteira", "0.00");
        Category market = new Category();
        market.setName("Mercado");
        market.setColor("#D85656");
        new CategoryManager(app).saveCategory(market);
        // Without the plan, a second card blocks the first; both are saved in the card form.
        int blocked = card("Cartão A");
        card("Cartão B");

        ActivityController<TransacaoActivity> transfer = form('T', "40.00", "Reserva", banco);
        pick(transfer.get(), carteira); // a new transfer goes on to ask the destination
        close(transfer);
        ActivityController<TransacaoActivity> internet = form('D', "100.00", "Internet", banco);
        // Consolidated, with a two-day reminder and three installments, this expense is stored as
        // an installment series.
        internet.get().findViewById(R.id.trsConsolidada).performClick();
        ((Spinner) internet.get().findViewById(R.id.trsLembrete)).setSelection(ReminderPeriod.DOIS_DIAS.getIndex());
        internet.get().findViewById(R.id.btMaisOpcoes).performClick();
        ((Spinner) internet.get().findViewById(R.id.trsRepeticao)).setSelection(InstallmentType.PARCELAMENTO.getIndex());
        ShadowLooper.idleMainLooper();
        ((EditText) internet.get().findViewById(R.id.trsParcelaFim)).setText("3");
        close(internet);
        close(form('D', "5.00", "Pão", banco));

        SQLiteDatabase db = DatabaseHelper.getInstance(app);
        for (Transaction row : rows(db, "Reserva")) {
            // Both rows of the transfer must have been sent during the device's own syncs.
            assertNotNull("each side of the transfer has its sync id", row.getSyncId());
        }
        // transferPair sorts its "account amount" strings, so the expected text does not depend on
        // row order: "Banco -40.00" sorts before "Carteira 40.00".
        assertEquals("[Banco -40.00, Carteira 40.00]", transferPair(db));
        assertNotNull("the expense after the transfer syncs", rows(db, "Pão").get(0).getSyncId());
        Transaction first = rows(db, "Internet").get(0);
        // These values of the first Internet row must survive the device's own sync. The due and
        // closing days are checked again on the second device.
        assertEquals(Integer.valueOf(2), first.getOrder());
        assertEquals("1 / 3", first.getDueDay() + " / " + first.getClosingDay());
        assertEquals("#D85656", new CategoryDao(app).findById(db, market.getCategoryId()).getColor());
        // Blocking is marked by a non-null updatedAt, which the sync must not clear.
        assertNotNull("the card stays blocked", new AccountDao(app).findById(db, blocked).getUpdatedAt());

        // Device 2 signs in and gets the transfer pair, the instalments and the colour.
        AppState.reset();
        app.deleteDatabase("mecon.db");
        // A fresh database on the same server store acts as the second device.
        signIn(email, "segredo1");
        db = DatabaseHelper.getInstance(app);
        assertEquals("[Banco -40.00, Carteira 40.00]", transferPair(db));
        first = rows(db, "Internet").get(0);
        assertEquals("1 / 3", first.getDueDay() + " / " + first.getClosingDay());
        assertEquals("#D85656", new CategoryDao(app).findById(db,
                new CategoryDao(app).findIdByNameAndParent(db, "Mercado", null)).getColor());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndKeepsNoUser() throws Exception {
        String email = "errada" + System.nanoTime() + "@example.com";
        server.store().register(email, "segredo1", null, null);

        // Signs in with a password that does not match the registered one.
        InicioActivity inicio = signIn(email, "outra-senha");

        DialogFragment error = (DialogFragment) inicio.getSupportFragmentManager().findFragmentByTag("dialog_error");
        assertNotNull(error);
        // The server's text is shown verbatim in the dialog's standard message view.
        assertEquals("E-mail ou senha inválidos.",
                ((TextView) error.getDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(SyncActions.hasLocalUser(app));
        // A failed sign-in must store neither a local user nor a logged-in user.
        assertNull(new UsuarioDao(app).findLoggedUser());
    }

    private static void wifi() {
        // Reports a connected Wi-Fi network as active, the condition under which close() syncs.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private int account(String name, String initial) {
        Account2 account = new Account2();
        account.setName(name);
        account.setColor("#2E7D32");
        account.setInitialValue(new BigDecimal(initial));
        new AccountManager2(app).saveAccount(account);
        // The id is assigned when the account is saved and is read back from the same object.
        return account.getAccountId();
    }

    /** A new card saved in the card form, which starts its own sync. */
    private int card(String name) throws Exception {
        CartaoCreditoActivity form = Robolectric.buildActivity(CartaoCreditoActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.ctcNome)).setText(name);
        ((EditText) form.findViewById(R.id.ctcValorLimite)).setText("150000");
        // Saves through the menu item the way a user does. The id is then looked up by name, since
        // the form does not return one.
        shadowOf(form).clickMenuItem(R.id.menu_item_salvar);
        AppState.settle();
        return new AccountDao(app).findIdByName(DatabaseHelper.getInstance(app), name);
    }

    /** The entry form of the type, with the calculator's amount, a description and the account picked. */
    private ActivityController<TransacaoActivity> form(char type, String amount, String description, int account) {
        // trsTipo selects the entry type. setup runs the form, which starts its calculator
        // straight away.
        ActivityController<TransacaoActivity> form = Robolectric.buildActivity(TransacaoActivity.class,
                new Intent(app, TransacaoActivity.class).putExtra("trsTipo", type)).setup();
        // Answers that calculator with the type and the amount, formatted the way the app shows
        // money without a currency symbol.
        shadowOf(form.get()).receiveResult(shadowOf(form.get()).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("tipo", type).putExtra("valor", DateMoneyUtils.formatCurrencyWithoutSymbol(new BigDecimal(amount), true)));
        ((EditText) form.get().findViewById(R.id.trsDescricao)).setText(description);
        // Opens the account picker so pick can answer it.
        form.get().findViewById(R.id.trsContaNome).performClick();
        pick(form.get(), account);
        return form;
    }

    private static void pick(Activity form, int id) {
        // The picker's answer carries the chosen id as the intent's action string: account 7
        // becomes new Intent("7").
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent(String.valueOf(id)));
        ShadowLooper.idleMainLooper();
    }

    /** Saves and leaves the form; on Wi-Fi leaving it syncs. */
    private static void close(ActivityController<TransacaoActivity> form) throws Exception {
        shadowOf(form.get()).clickMenuItem(R.id.menu_item_salvar);
        // Pausing, stopping and destroying the form is the leaving step that syncs on Wi-Fi.
        // settle then lets that sync finish.
        form.pause().stop().destroy();
        AppState.settle();
    }

    private List<Transaction> rows(SQLiteDatabase db, String description) {
        List<Transaction> rows = new ArrayList<>();
        // The window runs from 12 months before to 24 months after the first day of the current
        // month, wide enough for all three monthly Internet installments.
        for (Transaction row : new TransacaoDao(app).listarPorPeriodo(db, -1,
                DateMoneyUtils.addMonthsAndDays(DateMoneyUtils.getCurrentFirstDayOfMonthMillis(), -12, 0), DateMoneyUtils.addMonthsAndDays(DateMoneyUtils.getCurrentFirstDayOfMonthMillis(), 24, 0), -1)) {
            if (row.getDescription().equals(description)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Each side of the transfer "Reserva": its account and signed amount. */
    private String transferPair(SQLiteDatabase db) {
        List<String> pair = new ArrayList<>();
        for (Transaction row : rows(db, "Reserva")) {
            // Each side is named by its own source account, so the pair shows both accounts
            // involved.
            pair.add(new AccountDao(app).findById(db, row.getSourceAccountId()).getName() + " " + row.getAmount());
        }
        Collections.sort(pair);
        return pair.toString();
    }

    /** Types the e-mail and password on the sign-in screen and waits for the task and its sync. */
    private InicioActivity signIn(String email, String password) throws Exception {
        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
        // Lets the screen's start-up work finish before the fields are typed into.
        AppState.settle();
        ((EditText) inicio.findViewById(R.id.campo_email)).setText(email);
        ((EditText) inicio.findViewById(R.id.campo_senha)).setText(password);
        inicio.findViewById(R.id.btn_entrar).performClick();
        AppState.settle();
        // Up to 50 further settle rounds until the attempt is answered. A rejected password
        // finishes the same way, showing the error dialog instead of starting a sync.
        for (int i = 0; i < 50 && !answered(inicio); i++) {
            AppState.settle();
        }
        AppState.settle();
        return inicio;
    }

    private static boolean answered(FragmentActivity activity) {
        // Answered means the progress_task dialog is gone and no started service is waiting to
        // run.
        return activity.getSupportFragmentManager().findFragmentByTag("progress_task") == null
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null;
    }
}
