// Stand-in for com.gen.rxbilling.lifecycle.Connectable (RxBilling 0.9.2, not served by any registry): a connection as a Flowable.
package com.gen.rxbilling.lifecycle;

import io.reactivex.Flowable;

public interface Connectable<T> {
    Flowable<T> connect();
}
