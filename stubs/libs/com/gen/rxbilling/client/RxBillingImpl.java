// Stand-in for com.gen.rxbilling.client.RxBillingImpl (RxBilling 0.9.2, not served by any registry): runs the RxBilling calls
// on the BillingClient that the factory connects (one shared connection); its purchase reports become observeUpdates().
// A call whose response code is not OK ends in a BillingException.
package com.gen.rxbilling.client;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.gen.rxbilling.connection.BillingClientFactory;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.processors.PublishProcessor;

public class RxBillingImpl implements RxBilling {
    private final PublishProcessor<PurchasesUpdate> updates = PublishProcessor.create();
    private final Flowable<BillingClient> connection;

    public RxBillingImpl(BillingClientFactory factory) {
        connection = factory.createBillingFlowable((code, purchases) -> updates.onNext(new PurchasesUpdate(code, purchases)))
                .replay(1).refCount();
    }

    @Override
    public Flowable<BillingClient> connect() {
        return connection;
    }

    @Override
    public Flowable<PurchasesUpdate> observeUpdates() {
        return updates;
    }

    @Override
    public Single<List<SkuDetails>> getPurchaseSkuDetails(List<String> ids) {
        return connection.firstOrError().map(client -> client.querySkuDetails(BillingClient.SkuType.INAPP, ids));
    }

    @Override
    public Completable consumeProduct(String purchaseToken) {
        return connection.firstOrError().flatMapCompletable(client -> check(client.consumePurchase(purchaseToken)));
    }

    @Override
    public Completable launchFlow(Activity activity, BillingFlowParams params) {
        return connection.firstOrError().flatMapCompletable(client -> check(client.launchBillingFlow(activity, params)));
    }

    private static Completable check(int code) {
        return code == BillingClient.BillingResponse.OK ? Completable.complete() : Completable.error(new BillingException(code));
    }

    public static class BillingException extends RuntimeException {
        public final int code;

        public BillingException(int code) {
            super("Billing response code " + code);
            this.code = code;
        }
    }
}
