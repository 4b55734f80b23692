// Stand-in for com.gen.rxbilling.client.RxBilling (RxBilling 0.9.2, not served by any registry): Play Billing as Rx streams.
package com.gen.rxbilling.client;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.gen.rxbilling.lifecycle.Connectable;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

public interface RxBilling extends Connectable<BillingClient> {
    Flowable<PurchasesUpdate> observeUpdates();

    Single<List<SkuDetails>> getPurchaseSkuDetails(List<String> ids);

    Completable consumeProduct(String purchaseToken);

    Completable launchFlow(Activity activity, BillingFlowParams params);
}
