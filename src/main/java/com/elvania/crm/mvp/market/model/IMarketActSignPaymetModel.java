/*
 * Contract for loading and saving sign payment records; loadData takes its filters as separate
 * arguments, while doAction and saveSignPayment take a parameter map and return a cancellable
 * Subscription.
 */
package com.elvania.crm.mvp.market.model;

import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;

import java.util.Map;

import rx.Subscription;

public interface IMarketActSignPaymetModel {
	void loadData(onLoadCompleteListener dataBean, String mActId, String mSignId, int signPayment, String search, String employeeId);
	Subscription doAction(onLoadListener listener, Map<String, String> mParamsMap, int action);
	Subscription saveSignPayment(onLoadListener listener, Map<String, String> mParamsMap);
}
