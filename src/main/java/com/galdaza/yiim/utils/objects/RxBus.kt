/*
 * App-wide event bus: subscribers of listen receive matching-type events published after
 * subscribing.
 */
package com.galdaza.yiim.utils.objects

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object RxBus {

    private val publisher: PublishSubject<Any> = PublishSubject.create()

    fun publish(event: Any) {
        publisher.onNext(event)
    }

    fun <T> listen(eventType: Class<T>): Observable<T> = publisher.ofType(eventType)
}
