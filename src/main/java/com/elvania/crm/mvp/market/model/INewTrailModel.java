/*
 * Contract for the trail list screen: paged loading filtered by business stage and employee,
 * assigning trails, loading filter items and member lists, and saving relations between trails.
 */
package com.elvania.crm.mvp.market.model;

import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;

import java.util.List;
import java.util.Map;

/**
 * Only loadFilterData and saveRelativeTrailReq receive an onLoadListener, so only they can report
 * failures through their callback.
 */
public interface INewTrailModel {
	void loadData(int pageNumber, String businessStage, String employeeId, onLoadCompleteListener<PageList<TrailInfo>> listener, Map<String, String> mParamsMap, int pageSize);
	void assignTrailReq(Map<String, String> mParamsMap, onLoadCompleteListener listener);
	void loadFilterData(Map<String, String> mParamsMap, onLoadListener<List<CustomItem>> listener);
	void loadMemberData(Map<String, String> mParamsMap, onLoadCompleteListener<List<Employee>> listener);
	void saveRelativeTrailReq(String parseStringToId, String ids, int menuType, Map<String, String> mParamsMap, onLoadListener<Integer> listener);
}
