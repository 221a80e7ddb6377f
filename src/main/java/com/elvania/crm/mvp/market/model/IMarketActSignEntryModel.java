/*
 * Contract for the sign-in entry flow: paged loading, sign-in confirmation and a sign request,
 * where the last two return a cancellable Subscription.
 */
package com.elvania.crm.mvp.market.model;

import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;

import java.util.Map;

import rx.Subscription;

public interface IMarketActSignEntryModel {
	void loadData(onLoadCompleteListener listener, int pageIndex);
	Subscription confirmSignIn(onLoadListener listener, Map<String, String> paramsMap);
	Subscription goToSign(onLoadListener listener, Map<String, String> paramsMap);
}
