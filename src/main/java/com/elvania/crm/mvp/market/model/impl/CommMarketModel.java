/*
 * Holds the manager transform request reused by the detail model; it sends the parameter map
 * through the HTTP proxy and maps the proxy's three callback outcomes onto the listener's two
 * methods.
 */
package com.elvania.crm.mvp.market.model.impl;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.mvp.market.callback.onLoadListener;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.saas.crm.R;

import java.util.Map;

import retrofit.RetrofitError;

public class CommMarketModel {

	public void transormManager(final onLoadListener<Result> listener, Map<String, String> mParamsMap) {
		HttpRequestProxy.getInstance().request(new TypeToken<Result>(){}.getType(), R.string.action_market_act_transform_manager, mParamsMap, new SubRequestCallback<Result>() {
			@Override
			public void success(Result result) {
				listener.loadComplete(result);
			}

			@Override
			public void responseError(int resultCode, String errorMessage) {
				listener.loadFail(resultCode, errorMessage);
			}

			@Override
			public void serverFailure(RetrofitError error) {
				// A transport failure has no server code, so -1 is sent along with the error's
				// text.
				listener.loadFail(-1, error.toString());
			}
		}, true);
	}
}
