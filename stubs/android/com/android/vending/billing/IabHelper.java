/*
 * Stand-in for the in-app billing helper class com.android.vending.billing.IabHelper (the Play
 * Store billing sample helper the app shipped in its sources; not published as a library). Only
 * the members PurchaseActivity calls. There is no store here: setup succeeds, the inventory holds
 * no purchase (the user has paid nothing), and a purchase flow asks for the store's screen (which
 * no app answers here) and ends unpaid whatever result comes back.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private boolean disposed;
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable, String tag) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (disposed) return;
        listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /** Answers an empty inventory: nothing has been bought. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        if (disposed) return;
        listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory());
    }

    /** Nothing can have been bought, so there is nothing to consume. */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        if (disposed) return;
        listener.onConsumeFinished(purchase, new IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                "Item not owned: " + purchase.getSku()));
    }

    /** Asks for the store's purchase screen, as the real helper does, for a result under requestCode. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) {
        if (disposed) return;
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
    }

    /** The result of the purchase flow started here: nothing was paid, whatever the answer. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (disposed || purchaseListener == null || requestCode != purchaseRequestCode) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "Nothing was paid."), null);
        return true;
    }

    public void dispose() {
        disposed = true;
    }
}
