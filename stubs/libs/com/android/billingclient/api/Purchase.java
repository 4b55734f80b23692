// Stand-in for com.android.billingclient.api.Purchase (Play Billing 1.x, not served): a bought SKU.
package com.android.billingclient.api;

/**
 * Built from three fields here, unlike Play Billing, whose Purchase is parsed from JSON and a
 * signature.
 */
public class Purchase {
    private final String orderId;
    private final String sku;
    private final String purchaseToken;

    public Purchase(String orderId, String sku, String purchaseToken) {
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
