// Stand-in for com.gen.rxbilling.lifecycle.arch.BillingConnectionManager (RxBilling 0.9.2, not served by any registry): a
// LifecycleObserver that holds the Connectable's connection from ON_CREATE to ON_DESTROY.
package com.gen.rxbilling.lifecycle.arch;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.gen.rxbilling.lifecycle.Connectable;

import io.reactivex.disposables.Disposable;

public class BillingConnectionManager<T> implements LifecycleObserver {
    private final Connectable<T> connectable;
    private Disposable connection;

    public BillingConnectionManager(Connectable<T> connectable) {
        this.connectable = connectable;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void connect() {
        if (connection == null) connection = connectable.connect().subscribe(client -> { }, error -> { });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void disconnect() {
        if (connection != null) connection.dispose();
        connection = null;
    }
}
