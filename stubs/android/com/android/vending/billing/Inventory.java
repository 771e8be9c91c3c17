/*
 * Stand-in for com.android.vending.billing.Inventory (the billing sample helper's owned
 * purchases, by SKU). The IabHelper stand-in always hands out an empty one.
 */
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    /** The owned purchase of this SKU, or null when it was not bought. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
