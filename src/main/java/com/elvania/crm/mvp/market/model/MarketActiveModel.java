/*
 * Contract for the marketing activity list: loading data and filter items, the manager transform
 * call, changing an activity's state and a delete request, each driven by a parameter map where it
 * takes input.
 */
package com.elvania.crm.mvp.market.model;

import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.mvp.market.bean.ModifyStateInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;

import java.util.List;
import java.util.Map;

public interface MarketActiveModel {

	void loadData(onLoadCompleteListener listener, Map<String, String> mParamsMap);
	void loadFilterData(onLoadListener<List<CustomItem>> listener);
	void transormManager(onLoadListener<Result> onLoadCompleteListener, Map<String, String> mParamsMap);
	void modifyState(onLoadCompleteListener<ModifyStateInfo> listener, Map<String, String> mParamsMap);
	void deleteDataReq(onLoadCompleteListener<Result> dataBean, Map<String, String> mParamsMap);
}
