/*
 * Drives the sign-up list screen of a marketing activity. It builds the state entries for the
 * filter pop-up and turns list, sort, search and filter choices into string request maps for
 * MarketSignListModelImpl. Each result goes to MarketActiveListView as a loading, data, empty or
 * error state. Batch sign-up and sign-in go through doAction, which packs the checked rows into
 * comma-joined id and source strings, while payment opens MarketActSignPaymentActivity for a
 * result instead. Tapping a row opens a customer page or a clue page, chosen by the row's source
 * value.
 */
package com.elvania.crm.mvp.market.presenter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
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
import com.elvania.crm.mvp.market.model.impl.MarketSignListModelImpl;
import com.elvania.crm.mvp.market.view.IMarketActDetailView;
import com.elvania.crm.mvp.market.view.MarketActiveListView;
import com.elvania.crm.mvp.market.view.activity.MarketActSignPaymentActivity;
import com.elvania.crm.task.FunctionUpgradeTask;
import com.elvania.crm.util.filter.FilterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 活动引擎-->新建活动-->报名名单列表
 *
 */
public class MarketSignListPresenter {

    /**
     * Request code for the payment screen that dealJumpAction starts with startActivityForResult;
     * the result from that screen comes back tagged with this value.
     */
    public static final int SIGN_PAY_CODE = 110;
    /**
     * Operation codes taken by dealJumpAction and doAction; only SIGN_PAY makes fixedSignParamsMap
     * add the amount and people lists.
     */
    public static final int SIGN_UP = 1;
    public static final int SIGN_PAY = 2;
    public static final int SIGN_IN = 3;
    private IMarketActDetailView mDetailView;
    private final MarketActiveListView mMarketSignListView;
    private final MarketSignListModelImpl mMarketModel;
    private boolean isFirstLogin = true;

    public MarketSignListPresenter(MarketActiveListView marketActiveListView) {
        mMarketSignListView = marketActiveListView;
        mMarketModel = new MarketSignListModelImpl(this);
    }

    /**
     * 加载顶部条件筛选POP条件数据
     *
     * @param needPay 是否是收费报名活动
     * @return
     */
    public List<PopModel> loadPopData(Boolean needPay) {
        List<PopModel> mDatas = new ArrayList<>();
        // Keys are state codes for the filter pop-up; the free-activity menu leaves out key 3
        // (paid but not signed in), so 已签到 keeps key 4 in both menus.
        if (needPay) {
            mDatas.add(new PopModel(0, "全部"));
            mDatas.add(new PopModel(1, "未报名"));//1
            mDatas.add(new PopModel(2, "已报名未付费"));//2
            mDatas.add(new PopModel(3, "已付费未签到"));//3
            mDatas.add(new PopModel(4, "已签到"));//4
        } else {
            mDatas.add(new PopModel(0, "全部"));
            mDatas.add(new PopModel(1, "未报名"));//1
            mDatas.add(new PopModel(2, "已报名"));//2
            mDatas.add(new PopModel(4, "已签到"));//4
        }
        return mDatas;
    }

    /**
     * 加载顶部筛选 条件
     *
     * @param Activity 上下文
     */
    public void loadFilterData(Context Activity) {
        if (isFirstLogin) {
            isFirstLogin = false;
        }
        mMarketModel.loadFilterData(new onLoadListener<List<CustomItem>>() {
            @Override
            public void loadFail(int code, String error) {
                // Only failure code 999666 gets a response: the server's message and the given
                // context are handed to FunctionUpgradeTask. Every other failure leaves the filter
                // bar unchanged.
                if (code == 999666) {
                    new FunctionUpgradeTask(Activity, error).execute();
                }
            }

            @Override
            public void loadComplete(List<CustomItem> data) {
                mMarketSignListView.setFilterData(data);
            }
        });
    }

    /**
     * 加载列表数据
     *
     * @param id 活动id
     */
    public void loadData(String id, int currentPage) {
        // loading() is shown before the request; setLoadData or loadNotData on completion, or
        // loadError on a failed request, ends that state.
        mMarketSignListView.loading();
        // Only the activity id and page are sent; unlike loadSignList, this request carries no
        // state, sort, owner, name or filter conditions.
        Map<String, String> mParamsMap = fixedParamsMap(currentPage, id);
        mMarketModel.loadData(new onLoadListener<MarketActListInfo.DataBean>() {
            @Override
            public void loadComplete(MarketActListInfo.DataBean data) {
                // A null bean, a null item list and an empty item list all count as no data, so
                // the view's empty state covers all three cases.
                if (data != null && data.getItems() != null && data.getItems().size() != 0) {
                    mMarketSignListView.setLoadData(data);
                } else {
                    mMarketSignListView.loadNotData();
                }
            }

            @Override
            public void loadFail(int resultCode, String errorMessage) {
                mMarketSignListView.loadError();
            }
        }, mParamsMap);
    }

    /**
     * 加载报名名单数据
     *
     * @param id            活动id
     * @param selectState   状态
     * @param sortTypes     排序字段
     * @param currentSortAs 排序方式
     * @param currentPage   页码
     * @param items         筛选条件
     * @param users         负责人id
     * @param searchName    名称
     */
    public void loadSignList(String id, int selectState, String sortTypes, int currentSortAs, int currentPage,
                             List<FilterItem> items, String users, String searchName) {
        mMarketSignListView.loading();
        // This request carries state, sort, owner, name and filter conditions, but its completion
        // and failure are handled exactly like loadData.
        Map<String, String> mParamsMap = assembleParamsMap(id, selectState, sortTypes, currentSortAs, currentPage, items, users,
                searchName);
        mMarketModel.loadSignList(new onLoadListener<MarketActListInfo.DataBean>() {
            @Override
            public void loadComplete(MarketActListInfo.DataBean data) {
                if (data != null && data.getItems() != null && data.getItems().size() != 0) {
                    mMarketSignListView.setLoadData(data);
                } else {
                    mMarketSignListView.loadNotData();
                }
            }

            @Override
            public void loadFail(int resultCode, String errorMessage) {
                mMarketSignListView.loadError();
            }
        }, mParamsMap);
    }

    /**
     * 拼装报名名单接口 参数
     *
     * @param id            活动id
     * @param selectState   状态
     * @param sortTypes     排序字段
     * @param currentSortAs 排序方式
     * @param currentPage   页码
     * @param items         筛选条件
     * @param users         负责人id
     * @param searchName    名称
     * @return
     */
    private Map<String, String> assembleParamsMap(String id, int selectState, String sortTypes, int currentSortAs, int currentPage,
                                                  List<FilterItem> items, String users, String searchName) {
        Map<String, String> mParamsMap = new HashMap<>();
        mParamsMap.put("orderBy", sortTypes);
        mParamsMap.put("activityId", id);
        // The ints go out as decimal text, e.g. currentSortAs 1 and page 2 give desc "1" and
        // curpage "2", and selectState goes under the key search. orderBy and activityId are put
        // as given.
        mParamsMap.put("desc", "" + currentSortAs);
        mParamsMap.put("curpage", "" + currentPage);
        mParamsMap.put("search", "" + selectState);
        // Owner ids and name are only added when non-empty, so a blank search leaves these keys
        // out of the request altogether.
        if (!TextUtils.isEmpty(users)) {
            mParamsMap.put("queryOwnerIds", users);
        }
        if (!TextUtils.isEmpty(searchName)) {
            mParamsMap.put("name", searchName);
        }
        // The filters entry is added only when at least one filter item exists; FilterUtil
        // receives the map being built as well as the items.
        if (null != items && items.size() != 0) {

            // 区间类条件：把“以上”“以下”转换成逗号分隔的区间
            for (int x = 0; x < items.size(); x++) {
                // Only items of type twoNumRow that have a mapping name and a non-null first
                // selected value are converted, and only that first value.
                if (items.get(x) != null && !TextUtils.isEmpty(items.get(x).getMappingName())
                        && items.get(x).getSelItemValue() != null
                        && items.get(x).getSelItemValue().size() != 0 && items.get(x).getSelItemValue().get(0) != null
                        && "twoNumRow".equals(items.get(x).getFtype())) {
                    // Worked example: "100以上" becomes "100," and "50以下" becomes ",50", an interval
                    // left open on the right or on the left.
                    String label = items.get(x).getSelItemValue().get(0).getLabel();
                    if (label.contains("以上")) {
                        label = label.replace("以上", "") + ",";
                    }
                    if (label.contains("以下")) {
                        label = "," + label.replace("以下", "");
                    }
                    // The converted label is written back into the caller's FilterItem itself, so
                    // after this call the caller's list holds the comma form.
                    items.get(x).getSelItemValue().get(0).setLabel(label);
                }
            }

            mParamsMap.put("filters", FilterUtil.getFilterList(items, mParamsMap));
        }
        return mParamsMap;
    }

    /**
     * 固定参数
     *
     * @param currentPage
     * @param id
     * @return
     */
    private Map<String, String> fixedParamsMap(int currentPage, String id) {
        Map<String, String> mParamsMap = new HashMap<>();
        mParamsMap.put("activityId", id);
        mParamsMap.put("curpage", "" + currentPage);
        return mParamsMap;
    }

    public void showDialog() {
        if (mMarketSignListView != null) {
            mMarketSignListView.showDialog();
        }
    }

    public void dismissDialog() {
        if (mMarketSignListView != null) {
            mMarketSignListView.dismissDialog();
        }
    }


    /**
     * 报名名单 source 的不同跳转不同的界面
     */
    public void jumpToOtherPart(Context context, MarketActListInfo.DataBean.MarketActInfo dataBean, String activityId) {
        // Any exception while building or starting the intent is caught and discarded, and the
        // user stays on this screen.
        try {
            Intent intent = null;
            if (dataBean != null) {
                // A customer row opens the customer page with marketId as a long, and a clue row
                // opens the trail page with activityId as a string. A null activityId becomes 0 or
                // "0" in each case.
                if (dataBean.getSource() == MarketSignUpStateEnum.CUSTOMER.getKey()) {
                    //客户 跳转到客户详情
                    intent = new Intent(context, CustomerHomePageActivity2.class);
                    intent.putExtra("custId", String.valueOf(dataBean.getId()));
                    // Long.parseLong throws for a non-numeric activityId; the catch above absorbs
                    // it, so the page does not open.
                    intent.putExtra("marketId", Long.parseLong(activityId == null ? "0" : activityId));
                } else if (dataBean.getSource() == MarketSignUpStateEnum.CLUES.getKey()) {
                    //线索 跳转到线索详情
                    intent = new Intent(context, TrailHomePageActivity.class);
                    intent.putExtra("custId", String.valueOf(dataBean.getId()));
                    intent.putExtra("activityId", (activityId == null ? "0" : activityId));
                    intent.putExtra("isFromNewTrail", true);
                }
                intent.putExtra("is_from_market", true);
            }
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }


    /**
     * 类似 点击微跟进  报名  付费 等按钮  批量操作 取消 付费
     *
     * @param list       集合
     * @param activityId 活动Id
     * @param type       操作
     */
    public void doAction(List<MarketActListInfo.DataBean.MarketActInfo> list, String activityId, int type) {
        // A null list does nothing, not even the loading state. A non-null list with no checked
        // rows still sends a request, with empty id and source strings.
        if (list != null) {
            mMarketSignListView.loading();
            // type is used twice: here it decides whether the payment lists are packed, and it is
            // also passed to the model along with the map.
            Map<String, String> mParamsMap = fixedSignParamsMap(list, activityId, type);
            mMarketModel.doAction(new onLoadListener<Object>() {
                @Override
                public void loadComplete(Object data) {
                    // Only non-null response data triggers refreshUI; a null result makes no view
                    // call, and a failure shows the error state.
                    if (data != null) {
                        mMarketSignListView.refreshUI();
                    }
                }

                @Override
                public void loadFail(int resultCode, String errorMessage) {
                    mMarketSignListView.loadError();
                }
            }, mParamsMap, type);
        }
    }

    /**
     * 点击微跟进  报名  付费 等按钮  批量操作 取消 参数
     *
     * @param list       集合数据
     * @param activityId
     * @param type
     */
    private Map<String, String> fixedSignParamsMap(List<MarketActListInfo.DataBean.MarketActInfo> list, String activityId, int type) {
        Map<String, String> mParamsMap = new HashMap<>();
        StringBuilder idListSb = new StringBuilder();
        StringBuilder sourceListSb = new StringBuilder();
        StringBuilder amountListSb = new StringBuilder();
        StringBuilder paidPeopleListSb = new StringBuilder();

        // Only rows whose isChecked is true count. Each value is followed by a comma, so every
        // packed string keeps a trailing comma.
        for (MarketActListInfo.DataBean.MarketActInfo item : list) {
            if (item.isChecked()) {
                idListSb.append("" + item.getId()).append(",");
                sourceListSb.append("" + item.getSource()).append(",");

                // Worked example with type SIGN_PAY and two checked rows (ids 5 and 7, sources 1
                // and 2, payStandar 30 and 40): id "5,7,", source "1,2,", amount "30,40,", people
                // "1,1,". Each row adds exactly one 1 to people, so the lists line up position by
                // position.
                if (type == SIGN_PAY) {
                    amountListSb.append("" + item.getPayStandar()).append(",");
                    paidPeopleListSb.append("1").append(",");
                }
            }
        }

        mParamsMap.put("activityId", activityId);
        mParamsMap.put("id", idListSb.toString());
        mParamsMap.put("source", sourceListSb.toString());

        // For sign-up and sign-in the map holds only activityId, id and source.
        if (type == SIGN_PAY) {
            mParamsMap.put("people", paidPeopleListSb.toString());
            mParamsMap.put("amount", amountListSb.toString());
        }

        return mParamsMap;
    }

    /**
     * 点击微跟进  报名  付费 等按钮  批量操作 取消 事件填充
     *
     * @param context    上下文
     * @param list       集合
     * @param activityId 活动Id
     * @param dataBean
     * @param chargeMode 收费方式
     * @param type       操作
     */
    public void dealJumpAction(Context context, List<MarketActListInfo.DataBean.MarketActInfo> list, String activityId, MarketActListInfo.DataBean.MarketActInfo dataBean, String chargeMode, int type) {
        // Exceptions are swallowed here as well. For example, if context is not a FragmentActivity
        // the cast throws a ClassCastException and the payment screen does not open.
        try {
            if (list != null) {
                // list must be non-null for any branch to run, even SIGN_PAY, which does not read
                // it. An unknown type does nothing.
                if (type == SIGN_UP) {
                    //报名
                    doAction(list, activityId, SIGN_UP);
                } else if (type == SIGN_PAY) {
                    //付费
                    Intent intent = new Intent(context, MarketActSignPaymentActivity.class);
                    // The payment screen receives the activity id and charge mode, and it receives
                    // the row only when dataBean is non-null.
                    intent.putExtra("intent_param_activity_id", activityId);
                    intent.putExtra("intent_param_charge_mode", chargeMode);
                    if (dataBean != null) {
                        intent.putExtra("intent_param_sign_list_item", dataBean);
                    }
                    ((FragmentActivity) context).startActivityForResult(intent, SIGN_PAY_CODE);
                } else if (type == SIGN_IN) {
                    //签到
                    doAction(list, activityId, SIGN_IN);
                }
            }
        } catch (Exception e) {
        }
    }
}
