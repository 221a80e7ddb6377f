/*
 * Contract for the activity sign screen: loading data, the sign list and filter items, and running
 * an int-coded action; every method reports through an onLoadListener, which also carries
 * failures.
 */
package com.elvania.crm.mvp.market.model;

import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;

import java.util.List;
import java.util.Map;

public interface IMarketActSignModel {
	void loadData(onLoadListener listener, Map<String, String> mParamsMap);
	void loadSignList(onLoadListener dataBean, Map<String, String> mParamsMap);
	void loadFilterData(onLoadListener<List<CustomItem>> listener);
	void doAction(onLoadListener listener, Map<String, String> mParamsMap, int action);
}
