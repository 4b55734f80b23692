// Stand-in for com.gen.rxbilling.flow.RxBillingFlow (RxBilling 0.9.2, not served by any registry): the purchase-flow side of
// RxBilling, a Connectable over the connection of its BillingServiceFactory.
package com.gen.rxbilling.flow;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.gen.rxbilling.connection.BillingServiceFactory;
import com.gen.rxbilling.lifecycle.Connectable;

import io.reactivex.Flowable;

public class RxBillingFlow implements Connectable<BillingClient> {
    private final Flowable<BillingClient> connection;

    public RxBillingFlow(Context context, BillingServiceFactory factory) {
        connection = factory.createConnection().replay(1).refCount();
    }

    @Override
    public Flowable<BillingClient> connect() {
        return connection;
    }
}
