// Stand-in for com.gen.rxbilling.connection.BillingServiceFactory (RxBilling 0.9.2, not served by any registry): connects a
// (stand-in, unpaid) BillingClient for an activity's purchase flows (it reports no purchases), ended when the
// last subscriber goes.
package com.gen.rxbilling.connection;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

public class BillingServiceFactory {
    protected final Activity activity;

    public BillingServiceFactory(Activity activity) {
        this.activity = activity;
    }

    public Flowable<BillingClient> createConnection() {
        return Flowable.create(emitter -> {
            BillingClient client = new BillingClient(activity, (code, purchases) -> { });
            emitter.setCancellable(client::endConnection);
            emitter.onNext(client);
        }, BackpressureStrategy.LATEST);
    }
}
