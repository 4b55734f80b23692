// Stand-in for com.gen.rxbilling.client.PurchasesUpdate (RxBilling 0.9.2, not served by any registry): one report of the
// billing client's PurchasesUpdatedListener.
package com.gen.rxbilling.client;

import com.android.billingclient.api.Purchase;

import java.util.Collections;
import java.util.List;

public class PurchasesUpdate {
    private final int code;
    private final List<Purchase> purchases;

    public PurchasesUpdate(int code, List<Purchase> purchases) {
        this.code = code;
        this.purchases = purchases != null ? purchases : Collections.emptyList();
    }

    public int getCode() {
        return code;
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }
}
