/*
 * One process-wide bus, created lazily with double-checked locking on a volatile field. Posted
 * events go into a PublishSubject, wrapped so posts from several threads are serialised. Each
 * subscriber filters with ofType, so it receives events posted after it subscribed that are
 * instances of its class, subclasses included.
 */
package com.elvania.crm.util;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * An event bus over RxJava: post an event, and every subscriber of its type receives it.
 */
public class RxBus {

    private static volatile RxBus defaultInstance;

    /**
     * A PublishSubject keeps no history, so an event posted before anyone subscribes is lost.
     */
    private final Subject<Object, Object> bus = new SerializedSubject<Object, Object>(PublishSubject.create());

    public static RxBus getDefault() {
        if (defaultInstance == null) {
            synchronized (RxBus.class) {
                if (defaultInstance == null) {
                    defaultInstance = new RxBus();
                }
            }
        }
        return defaultInstance;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    /**
     * The events of the type posted from now on.
     */
    public <T> Observable<T> toObservable(Class<T> eventType) {
        return bus.ofType(eventType);
    }
}
