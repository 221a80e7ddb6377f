/*
 * Loads one page of trail records from a parameter map and delivers it as a PageList.
 */
package com.elvania.crm.mvp.market.model;

import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;

import java.util.Map;

public interface ITrailH5Model {
	void loadListData(Map<String, String> mParamsMap, onLoadCompleteListener<PageList<TrailInfo>> listener);
}
