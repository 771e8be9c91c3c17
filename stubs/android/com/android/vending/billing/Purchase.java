/*
 * Stand-in for com.android.vending.billing.Purchase (the billing sample helper's purchase record,
 * read from the store's purchase JSON). Only the getters PurchaseActivity calls; the IabHelper
 * stand-in never reports one, as nothing is bought here.
 */
package com.android.vending.billing;

public class Purchase {
    private String itemType;
    private String originalJson;
    private String orderId;
    private String packageName;
    private String sku;
    private long purchaseTime;
    private int purchaseState;
    private String developerPayload;

    public String getItemType() { return itemType; }
    public String getOrderId() { return orderId; }
    public String getPackageName() { return packageName; }
    public String getSku() { return sku; }
    public long getPurchaseTime() { return purchaseTime; }
    public int getPurchaseState() { return purchaseState; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getOriginalJson() { return originalJson; }
}
