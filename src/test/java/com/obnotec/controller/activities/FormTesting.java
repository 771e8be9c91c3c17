package com.obnotec.controller.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.obnotec.R;
import com.obnotec.model.types.CategoryType;
import com.obnotec.testing.AppState;
import com.obnotec.utils.DateMoneyUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.List;

import app.billing.AccountManager2;
import app.billing.BalanceCalculator;
import app.billing.InvoiceManager;
import app.dao.CategoryDao;
import app.dao.TransacaoDao;
import app.database.DatabaseHelper;
import app.model.Account2;
import app.model.Category;
import app.model.Transaction;

/** Data and steps the form tests share: accounts, cards, the drawer, the calculator answer. */
final class FormTesting {
    private FormTesting() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SQLiteDatabase db() {
        return DatabaseHelper.getInstance(context());
    }

    /** A fresh database with the two categories every user has: no category and transfer. */
    static void reset() throws Exception {
        AppState.reset();
        // Spinners report a selection as the platform does (on layout, and only when it changes),
        // not on every setSelection call: the calculator re-selects its type from its listener.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        semCategoria = category("Sem categoria", CategoryType.SEM_CATEGORIA.getCode(), -1);
        category("Transferência", CategoryType.TRANSFERENCIA.getCode(), -2);
    }

    static void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    static int semCategoria;

    static int category(String name, Character type, int iconId) {
        Category category = new Category();
        category.setName(name);
        category.setType(type);
        category.setIconId(iconId);
        category.setColor("#607D8B");
        // Typed categories come with the user's data (the sync); the category screens can't make them.
        return (int) new CategoryDao(context()).save(db(), category);
    }

    static int account(String name, String initial) {
        Account2 account = new Account2();
        account.setName(name);
        account.setActive(true);
        account.setInitialValue(new BigDecimal(initial));
        new AccountManager2(context()).saveAccount(account);
        return account.getAccountId();
    }

    /** A credit card falling due on dueDay, closing on closingDay, paid from debitAccountId. */
    static int card(String name, int dueDay, int closingDay, Integer debitAccountId) {
        InvoiceManager.CardInvoice card = new InvoiceManager.CardInvoice();
        card.getCardData().setName(name);
        card.getCardData().setActive(true);
        card.setDueDay(dueDay);
        card.setClosingDay(closingDay);
        card.setLimit(new BigDecimal("5000.00"));
        card.setDebitAccountId(debitAccountId);
        new InvoiceManager(context()).saveInvoiceEntry(card);
        return card.getAccountId();
    }

    /** The drawer as the app starts it. */
    static NavigationDrawerActivity drawer() {
        return Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
    }

    static String money(String amount) {
        return DateMoneyUtils.formatCurrencyWithoutSymbol(new BigDecimal(amount), true);
    }

    /** Answers the calculator the form opened (request 111) with the type and amount. */
    static void answerCalculator(Activity form, char type, String amount) {
        Intent calculator = shadowOf(form).getNextStartedActivity();
        shadowOf(form).receiveResult(calculator, Activity.RESULT_OK, new Intent().putExtra("tipo", type).putExtra("valor", money(amount)));
        ShadowLooper.idleMainLooper();
    }

    /** Answers the account or category picker the form opened with the picked id. */
    static void answerPicker(Activity form, int id) {
        Intent picker = shadowOf(form).getNextStartedActivity();
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent(String.valueOf(id)));
        ShadowLooper.idleMainLooper();
    }

    static void save(Activity form) {
        shadowOf(form).clickMenuItem(R.id.menu_item_salvar);
        ShadowLooper.idleMainLooper();
    }

    static long monthsFromNow(int months) {
        return DateMoneyUtils.addMonthsAndDays(DateMoneyUtils.getCurrentFirstDayOfMonthMillis(), months, 0);
    }

    static List<Transaction> transactions(int accountId) {
        return new TransacaoDao(context()).listarPorPeriodo(db(), accountId, monthsFromNow(-12), monthsFromNow(24), -1);
    }

    /** The account's balance a few months on, after every entry of the tests. */
    static BigDecimal balance(int accountId) {
        for (AccountManager2.AccountBalance account : new BalanceCalculator(context()).computeAccountBalances(db(), DateMoneyUtils.addMonthsAndDays(monthsFromNow(3), 0, 14))) {
            if (account.getAccountId() == accountId) {
                return account.getCreditTotal();
            }
        }
        return null;
    }
}
