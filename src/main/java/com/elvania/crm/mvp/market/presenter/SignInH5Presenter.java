/*
 * Drives a market activity's sign-in list. It builds request parameter maps, hands each to
 * SignInH5ModelImpl with a listener, and reports the result to ISignInH5View. Each list request
 * and batch action first calls the view's loading(). Its listener then gives the view data, an
 * empty state, an error or a refresh. Batch sign-up and sign-in send only the rows marked checked.
 * Payment and row taps instead open the payment screen or the customer or clue detail page.
 */
package com.elvania.crm.mvp.market.presenter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elvania.crm.activity.Trail.TrailHomePageActivity;
import com.elvania.crm.activity.customer.CustomerHomePageActivity2;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.bean.MarketSignUpStateEnum;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;
import com.elvania.crm.mvp.market.model.impl.SignInH5ModelImpl;
import com.elvania.crm.mvp.market.view.IMarketActDetailView;
import com.elvania.crm.mvp.market.view.ISignInH5View;
import com.elvania.crm.mvp.market.view.activity.MarketActSignPaymentActivity;
import com.elvania.crm.task.FunctionUpgradeTask;
import com.elvania.crm.util.filter.FilterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 签到处理
 */
public class SignInH5Presenter {

    /**
     * showDialog and dismissDialog check this for null but the load and action methods call it
     * directly, so the constructor must get a non-null view before any request is made.
     */
    private final ISignInH5View mMarketSignListView;

    /**
     * Created in the constructor with this presenter as its argument, so every request from this
     * presenter goes through one model instance.
     */
    private final SignInH5ModelImpl mMarketModel;
    /**
     * These codes match the literals 1, 2 and 3 used by dealJumpAction and fixedSignParamsMap;
     * changing a constant here does not change those literals.
     */
    public static final int SIGN_UP = 1;  //报名
    public static final int SIGN_PAY = 2;  //缴费
    public static final int SIGN_IN = 3;  //签到
    private boolean isFirstLogin = true;  //第一次
    private IMarketActDetailView mDetailView;

    public SignInH5Presenter(ISignInH5View mView) {
        this.mMarketSignListView = mView;
        this.mMarketModel = new SignInH5ModelImpl(this);
    }

    /**
     * A new list is built on each call, so the caller may change it freely; the keys 0, 1 and 2
     * stand for all, customer and clue.
     */
    public List<PopModel> loadPopData() {
        List<PopModel> mDatas = new ArrayList<>();
        mDatas.add(new PopModel(0, "全部"));
        mDatas.add(new PopModel(1, "客户"));
        mDatas.add(new PopModel(2, "线索"));
        return mDatas;
    }

    /**
     * 点击筛选加载数据
     *
     * @param Activity 上下文
     */
    public void loadFilterData(final Context Activity) {
        if (isFirstLogin) {
            isFirstLogin = false;
        }
        //再加载数据
        mMarketModel.loadFilterData(new onLoadListener<List<CustomItem>>() {
            @Override
            public void loadFail(int code, String error) {
                // Only code 999666 gets a response, a FunctionUpgradeTask showing the error text;
                // any other failure leaves the view as it is.
                if (code == 999666) {//权限异常
                    FunctionUpgradeTask upgradeTask = new FunctionUpgradeTask(Activity, error);
                    upgradeTask.execute();
                }
            }

            @Override
            public void loadComplete(List<CustomItem> data) {
                // The list goes to the view as received, with no empty check, unlike the list
                // loads below.
                mMarketSignListView.setFilterData(data);
            }
        });
    }

    /**
     * 加载列表数据
     *
     * @param id          市场活动主键id
     * @param currentPage 当前页
     */
    public void loadData(String id, int currentPage) {
        // Sends only activity id and page from fixedParamsMap, so no sort, filter or sign state
        // reaches the model from here.
        mMarketSignListView.loading();
        Map<String, String> mParamsMap = fixedParamsMap(currentPage, id);
        mMarketModel.loadData(new onLoadListener<MarketActListInfo.DataBean>() {
            @Override
            public void loadComplete(MarketActListInfo.DataBean data) {
                // Null data, null items and zero items all end in loadNotData; for example a page
                // with items of size 0 shows the empty state rather than an empty list.
                if (data != null) {
                    if (data.getItems() != null && data.getItems().size() != 0) {
                        mMarketSignListView.setLoadData(data);
                        return;
                    }
                }
                mMarketSignListView.loadNotData();
            }

            @Override
            public void loadFail(int resultCode, String errorMessage) {
                // The code and message are dropped; the view only learns that loading failed.
                mMarketSignListView.loadError();
            }
        }, mParamsMap);
    }

    /**
     * <p>Title: loadSignList</p>
     * <p>Description: 重新加载列表</p>
     *
     * @param filters         筛选参数
     * @param id              市场活动主键id
     * @param selectState     已签到 - 未签到
     * @param currentSortType 排序字段
     * @param currentSortDesc 正序 - 倒序
     * @param currentPage     当前页
     * @param filterItems     所选自定义筛选项
     * @param queryOwnerIds   所选负责人
     * @param orname          名称
     */
    public void loadSignList(String filters, String id, int selectState, String currentSortType, int currentSortDesc, int currentPage, List<FilterItem> filterItems, String queryOwnerIds, String orname) {
        //加载数据重新开始
        mMarketSignListView.loading();
        // Same result handling as loadData; only the parameter map is fuller.
        Map<String, String> mParamsMap = assembleParamsMap(filters, id, selectState, currentSortType, currentSortDesc, currentPage, filterItems, queryOwnerIds, orname);
        mMarketModel.loadSignList(new onLoadListener<MarketActListInfo.DataBean>() {
            @Override
            public void loadComplete(MarketActListInfo.DataBean data) {
                if (data != null) {
                    if (data.getItems() != null && data.getItems().size() != 0) {
                        mMarketSignListView.setLoadData(data);
                        return;
                    }
                }
                mMarketSignListView.loadNotData();
            }

            @Override
            public void loadFail(int resultCode, String errorMessage) {
                mMarketSignListView.loadError();
            }
        }, mParamsMap);

    }

    /**
     * 签到列表请求参数
     */
    private Map<String, String> assembleParamsMap(String filters, String id, int selectState, String currentSortType, int currentSortDesc, int currentPage, List<FilterItem> filterItems, String queryOwnerIds, String orname) {
        Map<String, String> mParamsMap = new HashMap<>();
        // Chosen filter items go in as "filters"; filters the page passed in take their place.
        FilterUtil.getFilterList(filterItems, mParamsMap);
        if (!TextUtils.isEmpty(filters)) {
            mParamsMap.put("filters", filters);
        }
        // orderBy is put even when the sort type is null or empty, since HashMap accepts null
        // values.
        mParamsMap.put("orderBy", currentSortType);

        mParamsMap.put("activityId", id);
        // Numbers become strings by concatenation, for example desc 1 and page 3 become "1" and
        // "3".
        mParamsMap.put("desc", currentSortDesc + "");
        mParamsMap.put("curpage", currentPage + "");
        mParamsMap.put("search", selectState + "");  //已签到 ――  0未签到1已签到
        // Owner ids and name are left out of the map entirely when null or empty, rather than sent
        // blank.
        if (!TextUtils.isEmpty(queryOwnerIds)) {
            mParamsMap.put("queryOwnerIds", queryOwnerIds);
        }
        if (!TextUtils.isEmpty(orname)) {
            mParamsMap.put("name", orname);
        }
        return mParamsMap;
    }

    /**
     * 固定参数添加
     *
     * @param currentPage 当前页
     * @param id          市场活动主键id
     * @return 请求参数
     */
    private Map<String, String> fixedParamsMap(int currentPage, String id) {
        // Holds only activityId and curpage, for example id "88" and page 2 give {activityId=88,
        // curpage=2}.
        Map<String, String> mParamsMap = new HashMap<>();
        mParamsMap.put("activityId", id);
        mParamsMap.put("curpage", currentPage + "");
        return mParamsMap;
    }

    /**
     * 显示dialog
     */
    public void showDialog() {
        if (mMarketSignListView != null) {
            mMarketSignListView.showDialog();
        }
    }

    /**
     * 关闭等待框
     */
    public void dismissDialog() {
        if (mMarketSignListView != null) {
            mMarketSignListView.dismissDialog();
        }
    }

    /**
     * 跳转到客户或线索详情
     */
    public void jumpToOtherPart(Context context, MarketActListInfo.DataBean.MarketActInfo data, String activityId) {
        // Any exception in this block is caught and dropped, so a failed jump leaves the user on
        // the current screen with no message.
        try {
            Intent intent = null;
            if (data != null) {
                // A customer row opens the customer page with its id under "marketId" as a long,
                // using 0 when activityId is null; a non-numeric id throws NumberFormatException,
                // which the catch absorbs. A clue row uses the key "activityId" as a string and
                // adds isFromNewTrail.
                if (data.getSource() == MarketSignUpStateEnum.CUSTOMER.getKey()) {
                    intent = new Intent(context, CustomerHomePageActivity2.class);
                    intent.putExtra("custId", String.valueOf(data.getId()));
                    intent.putExtra("marketId", Long.parseLong(activityId == null ? "0" : activityId));
                } else if (data.getSource() == MarketSignUpStateEnum.CLUES.getKey()) {
                    intent = new Intent(context, TrailHomePageActivity.class);
                    intent.putExtra("custId", String.valueOf(data.getId()));
                    intent.putExtra("activityId", activityId == null ? "0" : activityId);
                    intent.putExtra("isFromNewTrail", true);
                }
                // Both paths mark the target page as opened from a market activity.
                intent.putExtra("is_from_market", true);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            // 跳转失败时忽略
        }

    }

    /**
     * 执行批量操作
     *
     * @param datas      列表数据
     * @param activityId 活动id
     * @param type       操作类型
     */
    public void doAction(final List<MarketActListInfo.DataBean.MarketActInfo> datas, String activityId, int type) {
        // A null list does nothing at all, not even the loading state.
        if (datas != null) {
            mMarketSignListView.loading();
            // Only rows marked checked go into the request.
            Map<String, String> mParamsMap = fixedSignParamsMap(datas, activityId, type);
            mMarketModel.doAction(new onLoadListener<Object>() {
                @Override
                public void loadComplete(Object data) {
                    // A success carrying null data makes no view call, so refreshUI runs only when
                    // the model returns an object.
                    if (data != null) {
                        mMarketSignListView.refreshUI();
                    }
                }

                @Override
                public void loadFail(int resultCode, String errorMessage) {
                    // Errors reuse the list's error state.
                    mMarketSignListView.loadError();
                }
            }, mParamsMap, type);
        }
    }

    /**
     * 添加固定参数
     *
     * @param datas      列表数据
     * @param activityId 活动id
     * @param type       操作类型
     * @return 请求参数
     */
    private Map<String, String> fixedSignParamsMap(List<MarketActListInfo.DataBean.MarketActInfo> datas, String activityId, int type) {
        // Joins the checked rows into parallel comma lists with a trailing comma, one entry per
        // row at the same index. For example, checked rows id 11 source 1 pay 50 and id 12 source
        // 2 pay 80 with type 2 give id "11,12,", source "1,2,", amount "50,80," and people "1,1,".
        // With no checked rows the lists are sent empty.
        Map<String, String> mParamsMap = new HashMap<>();
        StringBuilder idListSb = new StringBuilder();
        StringBuilder sourceListSb = new StringBuilder();
        StringBuilder amountListSb = new StringBuilder();  //缴费总数
        StringBuilder paidPeopleListSb = new StringBuilder();  //缴费
        for (MarketActListInfo.DataBean.MarketActInfo item : datas) {
            if (item.isChecked()) {
                idListSb.append(item.getId() + "").append(",");
                sourceListSb.append(item.getSource() + "").append(",");
                // Amount and people are collected only for the payment type, matching the keys
                // added further down.
                if (type == 2) {  //缴费
                    amountListSb.append(item.getPayStandar() + "").append(",");
                    paidPeopleListSb.append("1").append(",");  //默认缴费一个人
                }

            }
        }
        mParamsMap.put("activityId", activityId);
        mParamsMap.put("id", idListSb.toString());
        mParamsMap.put("source", sourceListSb.toString());
        if (type == 2) {
            mParamsMap.put("people", paidPeopleListSb.toString());
            mParamsMap.put("amount", amountListSb.toString());
        }
        return mParamsMap;
    }

    /**
     * @param context
     * @param list        勾选列表
     * @param activityId  活动id
     * @param item        单个item
     * @param mChargeMode 收费模式
     * @param type        报名，签到，缴费
     */
    public void dealJumpAction(Context context, List<MarketActListInfo.DataBean.MarketActInfo> list, String activityId, MarketActListInfo.DataBean.MarketActInfo item, String mChargeMode, int type) {
        // Sign-up and sign-in send a batch request for the checked rows in list. Payment makes no
        // request: it opens the payment screen with the activity id and charge mode, plus the row
        // when item is non-null. A null list or any other type does nothing, and exceptions are
        // dropped.
        try {
            if (list != null) {
                if (type == SignInH5Presenter.SIGN_UP) {  //报名
                    doAction(list, activityId, 1);
                } else if (type == SignInH5Presenter.SIGN_PAY) {  //缴费
                    Intent intent = new Intent(context, MarketActSignPaymentActivity.class);
                    intent.putExtra("intent_param_activity_id", activityId);
                    intent.putExtra("intent_param_charge_mode", mChargeMode);
                    if (item != null) {
                        intent.putExtra("intent_param_sign_list_item", item);

                    }
                    context.startActivity(intent);
                } else if (type == SignInH5Presenter.SIGN_IN) {  //签到
                    doAction(list, activityId, 3);

                }
            }
        } catch (Exception ex) {
            // 跳转失败时忽略
        }
    }
}
