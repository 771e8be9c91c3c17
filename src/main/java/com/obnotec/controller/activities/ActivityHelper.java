/*
 * Helpers shared by the activities and fragments: the floating action menu of each screen, the
 * transaction forms opened from lists and charts, the sync broadcast receiver and sync start, the
 * result of a progress task, the purchase checks and the account permissions of the sign-in.
 */
package com.obnotec.controller.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.obnotec.R;
import com.obnotec.controller.custom.ProgressTask;
import com.obnotec.model.types.CardTransactionType;
import com.obnotec.model.types.PaymentMethod;
import com.obnotec.sync.SyncActions;
import com.obnotec.utils.DialogUtils;

import app.billing.AccountManager2;
import app.dao.PurchaseDao;
import app.dao.TransacaoDao;
import app.dao.UsuarioDao;
import app.events.EventHub;
import app.model.Transaction;
import app.model.UserSettings;
import app.transactions.BudgetFragment;
import app.transactions.SonhosFragment;

import java.util.HashMap;
import java.util.Map;

public final class ActivityHelper {
    /** The card section, card accounts and card forms are on. */
    private static final boolean CARD_FEATURE_ENABLED = true;

    private static final Map<Activity, BroadcastReceiver> syncReceivers = new HashMap<>();

    private ActivityHelper() {
    }

    public static boolean isCardFeatureEnabled() {
        return CARD_FEATURE_ENABLED;
    }

    /** Card accounts leave the balance lists while the card feature is off. */
    public static boolean shouldHideCards() {
        return !isCardFeatureEnabled();
    }

    public static boolean isProductPurchased(Context context, String sku) {
        return new PurchaseDao(context).hasValidPurchase(sku);
    }

    /** A valid purchase of either card plan. */
    public static boolean hasCardPurchase(Context context) {
        return isProductPurchased(context, "com.obnotec.cartao_%");
    }

    /** Ads and the purchase offer show until ads are removed; the 12-month card plan removes them too. */
    public static boolean shouldShowAds(Context context) {
        return !isProductPurchased(context, "com.obnotec.remove_ads_12")
                && !isProductPurchased(context, "com.obnotec.cartao_12m");
    }

    // This build has no ad network: the banner calls have no ad view to drive.
    public static void setupBannerAd(Activity activity) {
    }

    public static void pauseBannerAd(Activity activity) {
    }

    public static void destroyBannerAd(Activity activity) {
    }

    /** The Google sign-in reads the device accounts and the owner's contact card. */
    public static boolean hasAccountPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /* ------------------------------------ floating action menu ------------------------------------ */

    /**
     * Fills the screen's menu with the buttons of one layout: 1 accounts (account, card), 2 balances
     * (account, expense, income, transfer), 3 goals (goal), 4 one card (purchase, invoice payment),
     * 5 invoices (card, purchase), 6 the drawer's default (expense, income, transfer, card purchase),
     * 7 categories (none: the screen handles the menu button), 8 budget (budget), 10 cards (purchase,
     * card). A null menu is ignored.
     */
    public static void setupFabMenu(final Context context, final FloatingActionMenu menu, int layout) {
        if (menu == null || context == null) {
            return;
        }
        menu.close(false);
        menu.removeAllMenuButtons();
        switch (layout) {
            case 1:
                // The accounts list opens these forms itself, for a result, on the events.
                addEventButton(context, menu, R.string.fab_conta, "actionButton_Conta");
                addEventButton(context, menu, R.string.fab_cartao, "actionButton_CartaoCredito");
                break;
            case 2:
                addButton(context, menu, R.string.fab_conta, ContaActivity.class, null);
                addTransactionButtons(context, menu);
                break;
            case 3:
                addScreenButton(context, menu, R.string.fab_sonho);
                break;
            case 4:
                addButton(context, menu, R.string.fab_compra_cartao, TransacaoCartaoActivity.class, null);
                // The invoice screen opens the payment of the invoice it shows, on the event.
                addEventButton(context, menu, R.string.fab_pagamento_fatura, "actionButton_Pagamento");
                break;
            case 5:
                addButton(context, menu, R.string.fab_cartao, CartaoCreditoActivity.class, null);
                addButton(context, menu, R.string.fab_compra_cartao, TransacaoCartaoActivity.class, null);
                break;
            case 7:
                break;
            case 8:
                addScreenButton(context, menu, R.string.fab_orcamento);
                break;
            case 10:
                addButton(context, menu, R.string.fab_compra_cartao, TransacaoCartaoActivity.class, null);
                addButton(context, menu, R.string.fab_cartao, CartaoCreditoActivity.class, null);
                break;
            default:
                addTransactionButtons(context, menu);
                if (isCardFeatureEnabled()) {
                    addButton(context, menu, R.string.fab_compra_cartao, TransacaoCartaoActivity.class, null);
                }
                break;
        }
    }

    /** The charts call the same menu set-up by this name. */
    public static void configureFloatingMenu(Context context, FloatingActionMenu menu, int layout) {
        setupFabMenu(context, menu, layout);
    }

    private static void addTransactionButtons(Context context, FloatingActionMenu menu) {
        addButton(context, menu, R.string.fab_despesa, TransacaoActivity.class, 'D');
        addButton(context, menu, R.string.fab_receita, TransacaoActivity.class, 'R');
        addButton(context, menu, R.string.fab_transferencia, TransacaoActivity.class, 'T');
    }

    private static void addButton(final Context context, final FloatingActionMenu menu, int label,
                                  final Class<?> activityClass, final Character type) {
        newMenuButton(context, menu, label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.close(true);
                Intent intent = new Intent(context, activityClass);
                if (type != null) {
                    intent.putExtra("trsTipo", type.charValue());
                }
                context.startActivity(intent);
            }
        });
    }

    private static void addEventButton(Context context, final FloatingActionMenu menu, int label, final String event) {
        newMenuButton(context, menu, label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.close(true);
                EventHub.publish(event, event);
            }
        });
    }

    /** The goals and budget screens open their forms themselves: the goal through its category. */
    private static void addScreenButton(final Context context, final FloatingActionMenu menu, int label) {
        newMenuButton(context, menu, label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.close(true);
                Fragment shown = ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (shown instanceof SonhosFragment) {
                    ((SonhosFragment) shown).openCategories();
                } else if (shown instanceof BudgetFragment) {
                    ((BudgetFragment) shown).openNewBudget();
                }
            }
        });
    }

    private static FloatingActionButton newMenuButton(Context context, FloatingActionMenu menu, int label) {
        FloatingActionButton button = new FloatingActionButton(context);
        button.setButtonSize(FloatingActionButton.SIZE_MINI);
        button.setLabelText(context.getString(label));
        button.setImageResource(R.drawable.ic_fab_item);
        menu.addMenuButton(button);
        return button;
    }

    /* ------------------------------------ transaction forms ------------------------------------ */

    /**
     * Opens the form that edits the transaction: a card account's payment opens the invoice
     * payment, its other entries the card purchase, anything else the account transaction.
     * isInstance marks one occurrence of a repeating transaction.
     */
    public static void openFutureTransaction(Activity activity, Integer trsId, Long date, boolean isInstance) {
        if (activity == null || trsId == null) {
            return;
        }
        Class<?> target = TransacaoActivity.class;
        Transaction trs = new TransacaoDao(activity).buscarPorId(trsId);
        if (trs != null && isCardAccount(activity, trs.getSourceAccountId())) {
            target = CardTransactionType.PAGAMENTO.matches(trs.getType()) ? TransacaoPagamentoActivity.class : TransacaoCartaoActivity.class;
        }
        Intent intent = new Intent(activity, target);
        intent.putExtra("trsId", trsId.intValue());
        if (date != null) {
            intent.putExtra("trsData", date.longValue());
        }
        intent.putExtra("trsFuturas", isInstance);
        activity.startActivity(intent);
    }

    public static void openTransactionEditor(Activity activity, Integer trsId, Long date, boolean isInstance) {
        openFutureTransaction(activity, trsId, date, isInstance);
    }

    /** A new transaction of the type, account and category picked on a chart. */
    public static void openNewTransaction(Activity activity, char type, Integer accountId, int categoryId) {
        if (activity == null) {
            return;
        }
        Class<?> target = isCardAccount(activity, accountId) ? TransacaoCartaoActivity.class : TransacaoActivity.class;
        Intent intent = new Intent(activity, target);
        intent.putExtra("trsTipo", type);
        if (accountId != null) {
            intent.putExtra("contaId", accountId.intValue());
        }
        intent.putExtra("categoriaId", categoryId);
        activity.startActivity(intent);
    }

    /** The payment of the card's invoice due on the date. */
    public static void openPaymentTransaction(Activity activity, Long dueDate, Integer cardId) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, TransacaoPagamentoActivity.class);
        if (cardId != null) {
            intent.putExtra("contaId", cardId.intValue());
        }
        if (dueDate != null) {
            intent.putExtra("trsData", dueDate.longValue());
        }
        activity.startActivity(intent);
    }

    private static boolean isCardAccount(Context context, Integer accountId) {
        if (accountId == null) {
            return false;
        }
        AccountManager2.AccountBalance account = new AccountManager2(context).getAccount(accountId);
        return account != null && PaymentMethod.CARTAO.matches(account.getTypeCode());
    }

    /* ------------------------------------ sync ------------------------------------ */

    /**
     * Turns SyncService's broadcasts into hub events while the activity is resumed: "doSync" when a
     * sync ends well (with the user-request flag), "doSyncError" with the message when it fails.
     */
    public static void registerSyncReceiver(final Activity activity) {
        unregisterSyncReceiver(activity);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int code = intent.getIntExtra("com.obnotec.extra.RESULT_CODE", 0);
                if (code == 3) {
                    EventHub.publish("doSync", intent.getBooleanExtra("com.obnotec.extra.USER_REQUEST", false));
                } else if (code == 2) {
                    Bundle data = intent.getBundleExtra("com.obnotec.extra.RESULT_DATA");
                    Object text = data == null ? null : data.get(Intent.EXTRA_TEXT);
                    String message = text instanceof Integer ? activity.getString((Integer) text) : (String) text;
                    EventHub.publish("doSyncError", message);
                }
            }
        };
        syncReceivers.put(activity, receiver);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("com.obnotec.extra.BROADCAST"));
    }

    public static void unregisterSyncReceiver(Activity activity) {
        BroadcastReceiver receiver = syncReceivers.remove(activity);
        if (receiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        }
    }

    /** Sends what the screen changed: an automatic sync, subject to the user's sync settings. */
    public static void runSync(Context context) {
        SyncActions.startSync(context, false);
    }

    public static void onActivityDestroyed(Activity activity) {
        runSync(activity);
    }

    /**
     * A signed-in user whose password and sign-in token are both gone can no longer sync: the app
     * starts over from the launcher, which sends the person to sign in again.
     */
    public static void notifyLoginExpired(Activity activity) {
        UserSettings user = new UsuarioDao(activity).findLoggedUser();
        SharedPreferences prefs = activity.getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE);
        if (user != null && user.getUserId() != null && user.getUserId() > 0
                && user.getLastUpdateId() != null && user.getLastUpdateId() > 0
                && user.getPassword() == null && !prefs.contains("authToken")) {
            Intent intent = new Intent(activity, MeconActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
    }

    /* ------------------------------------ progress tasks ------------------------------------ */

    /** A progress dialog kept across recreation delivers its result to the new activity. */
    public static void notifyProgressTask(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("progress_task");
        if (fragment instanceof ProgressTask.ProgressDialogFragment) {
            ((ProgressTask.ProgressDialogFragment) fragment).setHostActivity(activity);
        }
    }

    /** Shows the message a finished task left: an error when it failed, else its success text. */
    public static void showTaskResult(FragmentActivity activity, DialogUtils.DialogAction action, Bundle result) {
        if (activity == null || result == null) {
            return;
        }
        String message = result.getString("message");
        if (message == null || message.length() == 0) {
            return;
        }
        if (result.getBoolean("success", false)) {
            DialogUtils.showSuccessDialog(activity.getSupportFragmentManager(), action, message);
        } else {
            DialogUtils.showErrorDialog(activity.getSupportFragmentManager(), action, message);
        }
    }
}
