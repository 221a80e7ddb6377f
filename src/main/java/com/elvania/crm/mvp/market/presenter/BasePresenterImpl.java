/*
 * Gives presenters a CompositeSubscription field that each subclass sets through
 * addCompositeSubscription.
 */
package com.elvania.crm.mvp.market.presenter;

import rx.subscriptions.CompositeSubscription;

public abstract class BasePresenterImpl {
    protected CompositeSubscription mCompositeSubscription;
    public abstract void addCompositeSubscription(CompositeSubscription compositeSubscription);
}
