/*
 * Searches clues inside a market activity for a BaseSearchUtil search screen. doSearch stores the
 * text, clears the adapter and loads page 1; pull-down reloads page 1 and pull-up asks for the
 * next page. loadData cancels any request still running, then sends a new one through
 * HttpRequestProxy. The action it uses depends on currentType. Each success adds that response's
 * items to the adapter and updates the page counters that set whether more can load. Nothing is
 * requested while the search text is empty.
 */
package com.elvania.crm.mvp.market.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Window;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.Trail.TrailHomePageActivity;
import com.elvania.crm.activity.Trail.TrailSearchActivity;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.mvp.market.adapter.NewTrailAdapter;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.search.BaseSearchUtil;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * 线索搜索相关
 */
public class MarketActTrailSearch extends BaseSearchUtil {

    /**
     * Replaced in the constructor by a logger for the context's own class.
     */
    Logger logger = LoggerFactory.getLogger(TrailSearchActivity.class);

    private PullToRefreshListView mList;

    private NewTrailAdapter marketActAdapter;

    /**
     * Grows across every successful response, refreshes included; its size decides between adding
     * rows and showing a no-data toast.
     */
    List<TrailInfo> customers;
    /**
     * The page last shown; a load-more asks for this plus one.
     */
    int mCurrentPage = 1;
    int mTotalPage = 1;

    /**
     * Records the row of the clue last opened through toCustomerPreviewActivity.
     */
    private int mCurrentPosition = -1;  //当前选中
    private List<MarketActListInfo.DataBean.MarketActInfo> mSearchCustomers = new ArrayList<MarketActListInfo.DataBean.MarketActInfo>();
    private Context mContext;

    private Long employeeId; // 员工id
    private int currentType;  //根据请求的数据类型来分别展示对应list
    private String marketId;  //市场活动id
    private RequestResult<PageList<TrailInfo>> remoteDataRequestResult;
    private String searchContent; //筛选搜索的名称

    private boolean isFromNewTrail; //是否是线索

    public MarketActTrailSearch(Context mContext, PullToRefreshListView mList, Long employeeId, String marketActId, int currentType, Window window) {
        this.mContext = mContext;
        this.mList = mList;
        this.employeeId = employeeId;
        this.marketId = marketActId;
        this.currentType = currentType;
        logger = LoggerFactory.getLogger(mContext.getClass());
        // The context must be a FragmentActivity or this cast throws; the adapter starts with no
        // data.
        marketActAdapter = new NewTrailAdapter((FragmentActivity) mContext, null, mList, currentType, null, marketActId);
        mList.setAdapter(marketActAdapter);
    }

    @Override
    public void onPullDownToRefresh() {
        loadData(true);

    }

    @Override
    public void onPullUpToRefresh() {
        loadData(false);

    }

    @Override
    public void onItemClick(int position) {
        if (!isFromNewTrail) { //有可能是从关联线索进来
            if (position >= 0 && position < mSearchCustomers.size()) {
                MarketActListInfo.DataBean.MarketActInfo info = mSearchCustomers.get(position);

            }
        }
    }

    @Override
    public void doSearch(String searchContent) {
        this.searchContent = searchContent;
        if (marketActAdapter != null) {
            // Clearing first removes old results before the new search's first page arrives.
            marketActAdapter.clearData();
        }
        loadData(true);

    }

    /**
     * Opens the clue page with request code 40003, so the result comes back to the host activity.
     */
    public void toCustomerPreviewActivity(TrailInfo customer, int position) {
        mCurrentPosition = position;
        Intent intent = new Intent(mContext, TrailHomePageActivity.class);
        intent.putExtra("custId", String.valueOf(customer.getId()));
        intent.putExtra("custName", String.valueOf(customer.getName()));
        intent.putExtra("flag", true);
        ((FragmentActivity) mContext).startActivityForResult(intent, 40003);
    }

    /**
     * A refresh asks for page "1"; otherwise, with mCurrentPage 2, curpage is "3". Both owner keys
     * carry the same employee id, which becomes "null" when the id is null. The filters value is
     * inherited from the base class.
     */
    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (isRefresh) {
            paramsMap.put("curpage", String.valueOf(1));
        } else {
            paramsMap.put("curpage", String.valueOf(mCurrentPage + 1));
        }
        if (!TextUtils.isEmpty(searchContent))
            paramsMap.put("orname", searchContent);

        paramsMap.put("owner", String.valueOf(employeeId));

        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));

        if (StringUtils.hasLength(filters))
            paramsMap.put("filters", filters);

        paramsMap.put("id", marketId);
        return paramsMap;
    }

    private void loadData(final boolean isRefresh) {
        // With empty search text no request is made and the list is not touched.
        if (!TextUtils.isEmpty(searchContent)) {
            // Cancelling first stops an older response from arriving after, and mixing into, the
            // new one.
            if (remoteDataRequestResult != null) {
                remoteDataRequestResult.cancle();
                remoteDataRequestResult = null;
            }
            mList.showLoading(null);
            int action;  //获取对应的状态请求参数
            // currentType 4 uses the related-clue action; every other value uses the plain clue
            // list action.
            if (currentType == 4)  //关联线索列表
                action = R.string.action_market_act_relative_trail_list;
            else   //线索列表
                action = R.string.action_market_act_list_trail;
            remoteDataRequestResult = HttpRequestProxy.getInstance().request(
                    new TypeToken<Result<PageList<TrailInfo>>>() {
                    }.getType(),
                    action,
                    getLoadDataParamsField(isRefresh), new SubRequestCallback<PageList<TrailInfo>>() {

                        @Override
                        public void success(PageList<TrailInfo> result) {
                            try {
                                List<TrailInfo> customersOriginal = result.getItems();
                                if (customers == null) {
                                    customers = new ArrayList<TrailInfo>();
                                }
                                if (customersOriginal != null)
                                    for (TrailInfo trailInfo : customersOriginal) {
                                        customers.add(trailInfo);
                                    }
                                // On refresh the adapter is cleared only once the response
                                // arrives, so old rows stay visible until then.
                                if (isRefresh) {
                                    mCurrentPage = 1;
                                    marketActAdapter.clearData();
                                }
                                // Only this response's items are added to the adapter, not the
                                // accumulated list.
                                if (customers != null && customers.size() != 0) {

                                    marketActAdapter.addData(customersOriginal, currentType);
                                } else {
                                    // A refresh with nothing found shows "no data"; an empty
                                    // load-more shows "no more data".
                                    if (isRefresh) {
                                        Utils.showToast(R.string.common_no_data_tips);
                                    } else {
                                        Utils.showToast(R.string.common_no_more_data);
                                    }

                                }

                            } catch (Exception e) {
                                // The exception is printed and the finally block below still runs.
                                e.printStackTrace();
                            } finally {
                                // The finally block runs even after an exception. If result were
                                // null, the getItems call above throws and the page counters here
                                // keep their old values.
                                mList.onRefreshComplete(true);
                                mList.showEmpty(null);
                                if (result != null) {
                                    // The page counters come from the response, so a refresh that
                                    // starts at 1 is corrected to whatever page the server
                                    // reports.
                                    mTotalPage = result.getTotalPages();
                                    mCurrentPage = result.getCurrentPage();
                                }
                                // ListUtil sets from these counters whether pull-up may load more.
                                ListUtil.setListCanLoadMore(mList, mTotalPage, mCurrentPage);
                            }
                        }

                        @Override
                        public void responseError(int resultCode, String errorMessage) {
                            // Page counters are not changed on error, so with mCurrentPage 2 a
                            // failed pull-up asks for page 3 again next time. Only a failed
                            // refresh shows the error state.
                            mList.onRefreshComplete();
                            if (isRefresh)
                                mList.showError(null);
                            Utils.showToast(errorMessage);
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            mList.onRefreshComplete();
                            if (isRefresh)
                                mList.showError(null);
                            // A network failure shows a fixed message instead of the server's
                            // text.
                            Utils.showToast("请求出错，请稍后再试");

                        }
                    }, true);
        }
    }

    @Override
    public void doRemove(Bundle bundle) {
        // The bundle is ignored; the current search is rerun from page 1.
        doSearch(searchContent);  //重新加载
    }

    @Override
    public void doUpdate(Bundle bundle) {
        //更新不知道位置，只能刷新全局
        doSearch(searchContent);
    }

    @Override
    public void setMarketParams(boolean isFromNewTrail, String marketActId,  int currentType, Window window) {

    }
}
