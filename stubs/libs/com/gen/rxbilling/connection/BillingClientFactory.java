// Stand-in for com.gen.rxbilling.connection.BillingClientFactory (RxBilling 0.9.2, not served by any registry): connects the
// (stand-in, unpaid) BillingClient, ending the connection when the last subscriber goes.
package com.gen.rxbilling.connection;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

public class BillingClientFactory {
    protected final Context context;

    public BillingClientFactory(Context context) {
        this.context = context;
    }

    public Flowable<BillingClient> createBillingFlowable(PurchasesUpdatedListener listener) {
        return Flowable.create(emitter -> {
            BillingClient client = new BillingClient(context, listener);
            emitter.setCancellable(client::endConnection);
            emitter.onNext(client);
        }, BackpressureStrategy.LATEST);
    }
}
