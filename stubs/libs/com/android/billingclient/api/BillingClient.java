// Stand-in for com.android.billingclient.api.BillingClient (Play Billing 1.x; the registry serves only 4.0+, which lacks the
// setSku/getSku API the code uses). This stand-in reaches no store and answers unpaid: no SKU details, every purchase flow
// fails with BILLING_UNAVAILABLE, nothing is owned to consume, and no purchase is ever reported to its listener.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.List;

public class BillingClient {
    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    protected final Context context;
    protected final PurchasesUpdatedListener listener;

    public BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public List<SkuDetails> querySkuDetails(String skuType, List<String> skus) {
        return Collections.emptyList();
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        return BillingResponse.BILLING_UNAVAILABLE;
    }

    public int consumePurchase(String purchaseToken) {
        return BillingResponse.ITEM_NOT_OWNED;
    }

    public void endConnection() {
    }
}
