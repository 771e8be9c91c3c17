/*
 * Stand-in for the in-app billing helper class com.android.vending.billing.IabHelper (the Play
 * Store billing sample helper the app shipped in its sources; not published as a library). Only
 * the members PurchaseActivity calls. There is no store here: setup succeeds, the inventory holds
 * no purchase (the user has paid nothing), and purchase results are not handled.
 */
package com.android.vending.billing;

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

    private boolean disposed;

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

    /** No purchase flow is ever started, so no result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }
}
