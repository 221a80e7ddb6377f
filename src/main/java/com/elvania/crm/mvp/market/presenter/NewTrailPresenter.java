/*
 * Runs the screen that lists clues for a marketing activity. It lets the user link the selected
 * clues to the activity or assign them to a department member, and it supplies the filter options.
 * Most public load and save methods build a string parameter map and pass it to INewTrailModel,
 * then forward the callback result to INewTrailView. loadData and saveRelativeTrailReq also pass a
 * string resource id that names the action, and loadData picks one of two request shapes by
 * currentType. The model is given this presenter at construction.
 */
package com.elvania.crm.mvp.market.presenter;

import android.text.TextUtils;

import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;
import com.elvania.crm.mvp.market.model.INewTrailModel;
import com.elvania.crm.mvp.market.model.impl.NewTrailModelImpl;
import com.elvania.crm.mvp.market.view.INewTrailView;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.filter.FilterUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 活动引擎-->新建活动-->关联线索列表
 *
 */
public class NewTrailPresenter {
    private final INewTrailView mView;
    private final INewTrailModel mModel;

    public NewTrailPresenter(INewTrailView v) {
        mView = v;
        mModel = new NewTrailModelImpl(this);
    }

    /**
     * 加载顶部条件筛选POP条件数据
     *
     */
    public List<PopModel> loadPopData() {
        // Key 2 labels all activity clues and key 0 labels the unassigned clues; neither is the
        // type 4 that loadData treats specially.
        List<PopModel> mDatas = new ArrayList<>();
        mDatas.add(new PopModel(2, "全部活动线索"));
        mDatas.add(new PopModel(0, "未分配线索"));
        return mDatas;
    }
    /**
     * 请求列表数据
     *
     * @param currentType 筛选类型，全部，未分配
     * @param macketActId 活动id
     * @param currentTrailParams 类型
     * @param currentSordTypes 排序字段
     * @param currentSordDecs 排序方式
     * @param currentPage 页码
     * @param searchName 搜索条件
     * @param filterItems 筛选条件，专用
     * @param isAC 是否销售线索，专用
     */
    public void loadData(int currentType, String macketActId, String currentTrailParams, String currentSordTypes, int currentSordDecs, int currentPage, String searchName, List<FilterItem> filterItems, int isAC) {
        mView.loading();
        int action;
        Map<String, String> mParamsMap;
        // Type 4 uses the linked-clue action and sends only id, owner, sort, page and name. Every
        // other type uses the activity clue list action, which also sends visitorType, filters and
        // isAC.
        if (currentType == 4) {
            action = R.string.action_market_act_relative_trail_list;
            mParamsMap = createParamsForTrail(macketActId, currentSordTypes, currentSordDecs, currentPage, searchName);
        } else {
            action = R.string.action_market_act_list_trail;
            mParamsMap = createParamsMap(macketActId, currentTrailParams, currentSordTypes, currentSordDecs, currentPage, filterItems, searchName, isAC);
        }
        mModel.loadData(currentType, macketActId, currentTrailParams, new onLoadCompleteListener<PageList<TrailInfo>>() {
                    @Override
                    public void loadComplete(PageList<TrailInfo> data) {
                        // loadContent runs before the data check, so the view leaves its loading
                        // state whether rows arrived or not. No failure callback is registered
                        // here.
                        mView.loadContent();
                        if (data.getItems() != null && data.getItems().size() != 0) {
                            mView.setData(data);
                        } else {
                            mView.loadNotData();
                        }
                    }
                }, mParamsMap,
                action);
    }

    /**
     * 创建请求参数
     *
     * @param macketActId 活动id
     * @param currentSortTypes 排序字段
     * @param currentSortDesc 排序方式
     * @param currentPage 页码
     * @param searchName 搜索条件
     * @return 返回参数
     */
    private Map<String, String> createParamsForTrail(String macketActId, String currentSortTypes, int currentSortDesc,
                                                     int currentPage, String searchName) {
        Map<String, String> mParamsForTrailMap = new HashMap<>();
        mParamsForTrailMap.put("id", macketActId);
        // The owner is always the logged-in user from DataUtils, and the activity goes under the
        // key id rather than activityId.
        mParamsForTrailMap.put("CONSTANT_OWNERID", "" + DataUtils.getUserId());
        mParamsForTrailMap.put("orderBy", currentSortTypes);
        mParamsForTrailMap.put("desc", "" + currentSortDesc);
        mParamsForTrailMap.put("curpage", "" + currentPage);
        // orname is sent only when the search text is non-empty.
        if (!TextUtils.isEmpty(searchName)) {
            mParamsForTrailMap.put("orname", searchName);
        }
        return mParamsForTrailMap;
    }

    /**
     * 创建请求参数
     *
     * @param macketActId 活动id
     * @param currentTrailParams 类型
     * @param currentSortTypes 排序字段
     * @param currentSortDesc 排序方式
     * @param currentPage 页码
     * @param filterItems 筛选条件
     * @param searchName 搜索条件
     * @param isAC 是否是销售线索
     * @return 返回参数
     */
    private Map<String, String> createParamsMap(String macketActId, String currentTrailParams, String currentSortTypes,
                                                int currentSortDesc,
                                                int currentPage, List<FilterItem> filterItems, String searchName, int isAC) {
        Map<String, String> mParamsMap = new HashMap<>();
        mParamsMap.put("id", "" + macketActId);
        // visitorType is left out when currentTrailParams is empty.
        if (!TextUtils.isEmpty(currentTrailParams)) {
            mParamsMap.put("visitorType", currentTrailParams);
        }
        mParamsMap.put("CONSTANT_OWNERID", "" + DataUtils.getUserId());
        mParamsMap.put("orderBy", currentSortTypes);
        mParamsMap.put("desc", "" + currentSortDesc);
        mParamsMap.put("curpage", "" + currentPage);
        // The filters key is put whatever filterItems holds, unlike the sign list, which skips it;
        // FilterUtil also receives the map being built.
        mParamsMap.put("filters", FilterUtil.getFilterList(filterItems, mParamsMap));
        mParamsMap.put("isAC", "" + isAC);
        if (!TextUtils.isEmpty(searchName)) {
            mParamsMap.put("orname", searchName);
        }
        return mParamsMap;
    }

    /**
     * 执行请求，保存关联线索
     *
     * @param selectedIdStringParams 本次选择的id列表，用逗号隔开
     * @param macketActId 活动id
     */
    public void saveRelativeTrailReq(String selectedIdStringParams, String macketActId) {
        int action = R.string.action_market_act_relative_trail;
        Map<String, String> mRelativeParams = createRelativeParams(selectedIdStringParams, macketActId);
        mModel.saveRelativeTrailReq(selectedIdStringParams, macketActId, action, mRelativeParams, new onLoadListener<Integer>() {
            @Override
            public void loadFail(int code, String error) {
                mView.dismissDialog();
            }

            @Override
            public void loadComplete(Integer resultCode) {
                // The dialog is dismissed on both failure and completion; only result code 200
                // closes the screen and shows the success toast.
                mView.dismissDialog();
                if (resultCode == 200) {
                    mView.finish();
                    Utils.showToast("关联线索成功");
                }
            }
        });
    }

    /**
     * 创建请求参数
     *
     * @param selectedIdStringParams 本次选择的id列表，用逗号隔开
     * @param macketActId 活动id
     */
    private Map<String, String> createRelativeParams(String selectedIdStringParams, String macketActId) {
        Map<String, String> mRelativeParams = new HashMap<>();
        // The comma-joined ids are sent unchanged as leadsIds, and here the activity uses the key
        // activityId, not id.
        mRelativeParams.put("activityId", macketActId);
        mRelativeParams.put("leadsIds", selectedIdStringParams);
        return mRelativeParams;
    }

    /**
     * 处理发生错误时情况，主要是调用view层方法
     */
    public void loadError() {
        // Only forwards to the view's error state, since loadData itself registers no failure
        // callback.
        mView.loadError();
    }

    /**
     * 执行请求，分配线索，专用
     *
     * @param currentSelectedEmployee 当前被选中的部门成员
     * @param selectedIdParamsString 当前分配线索的id列表，用逗号隔开
     * @param macketActId 活动id
     */
    public void assignTrailReq(Employee currentSelectedEmployee, String selectedIdParamsString, String macketActId) {
        Map<String, String> mParamsMap = createAssignTrailReqParams(currentSelectedEmployee, selectedIdParamsString,
                macketActId);
        // Only code 200 shows the toast and refreshes the page. No failure callback is supplied,
        // so a failed assignment makes no call on the view.
        mModel.assignTrailReq(mParamsMap, new onLoadCompleteListener<Integer>() {
            @Override
            public void loadComplete(Integer resultCode) {
                if (resultCode == 200) {
                    Utils.showToast("线索分配成功");
                    mView.refreshPage();
                }
            }
        });
    }

    /**
     * 创建请求参数，分配线索，专用
     *
     * @param currentSelectedEmployee 当前被选中的部门成员
     * @param selectedIdParamsString 当前分配线索的id列表，用逗号隔开
     * @param macketActId 活动id
     */
    private Map<String, String> createAssignTrailReqParams(Employee currentSelectedEmployee,
                                                           String selectedIdParamsString,
                                                           String macketActId) {
        Map<String, String> mParamsMap = new HashMap<>();
        // currentSelectedEmployee must be non-null, because its user id is read here and sent as
        // text.
        mParamsMap.put("userId", "" + currentSelectedEmployee.getUserId());
        mParamsMap.put("leadsIds", selectedIdParamsString);
        mParamsMap.put("activityId", macketActId);
        return mParamsMap;
    }

    /**
     * 请求部门成员数据
     *
     * @param macketActId 活动id
     */
    public void loadMemberData(String macketActId) {
        Map<String, String> mLoadMemberParamsMap = createLoadMemberParams(macketActId);
        // Only completion is handled, and the member list goes to the view as received.
        mModel.loadMemberData(mLoadMemberParamsMap, new onLoadCompleteListener<List<Employee>>() {
            @Override
            public void loadComplete(List<Employee> data) {
                mView.loadMemberSuccess(data);
            }
        });
    }

    /**
     * 创建请求参数
     *
     * @param macketActId 活动id
     */
    private Map<String, String> createLoadMemberParams(String macketActId) {
        Map<String, String> mMemberParamsMap = new HashMap<>();
        mMemberParamsMap.put("id", macketActId);
        return mMemberParamsMap;
    }

    /**
     * Hands the reload to the view, since this presenter keeps no list state to rebuild the
     * request from.
     */
    public void refreshData() {
        mView.loadData();
    }

    /**
     * 请求筛选条件数据
     *
     */
    public void loadFilterData() {
        Map<String, String> mFilterMap = createFilterParams();
        mModel.loadFilterData(mFilterMap, new onLoadListener<List<CustomItem>>() {
            @Override
            public void loadFail(int code, String error) {
                // A failure shows the returned error text as a toast, and the filter bar is left
                // unchanged.
                Utils.showToast("" + error);
            }

            @Override
            public void loadComplete(List<CustomItem> data) {
                mView.setFilterData(data);
            }
        });
    }

    /**
     * 创建筛选条件请求参数
     *
     * @return 返回参数
     */
    private Map<String, String> createFilterParams() {
        Map<String, String> mFilterParams = new HashMap<>();
        // All three values are constants, so every call asks for the same filter set, independent
        // of the activity.
        mFilterParams.put("isNew", "1");
        mFilterParams.put("isLinkage", "1");
        mFilterParams.put("source", "activity");
        return mFilterParams;
    }

}
