/*
 * Runs a paged keyword search over market activities and shows the results in a pull-to-refresh
 * list. doSearch clears the adapter, resets the page counter and stores the keyword. loadData
 * sends the keyword, a search flag and the current page to the model, and handleSuccessData either
 * shows the empty state or appends the items, advancing the page and recording the total. A
 * pull-up reloads with the stored keyword until the page counter passes the total. Tapping an item
 * checks the detail permission before opening the detail screen for a result.
 */
package com.elvania.crm.mvp.market;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elvania.crm.mvp.market.adapter.MarketActiveListAdapter;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.model.MarketActiveModel;
import com.elvania.crm.mvp.market.model.impl.MarketActiveListModelImpl;
import com.elvania.crm.mvp.market.view.activity.MarketActiveDetailActivity;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.search.BaseSearchUtil;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

public class MarketActSearch extends BaseSearchUtil implements SwipeLayoutAdapter.ItemClickListener<MarketActListInfo.DataBean.MarketActInfo> {
    private Activity                 mContext;
    private PullToRefreshListView     mListView;
    private MarketActiveModel        marketActiveModel;
    private MarketActiveListAdapter  marketActiveListAdapter;
    /**
     * Stays 0 until the first non-empty response, so a pull-up before that only shows the
     * no-more-data toast.
     */
    private int                      totalPage;
    /**
     * Holds the next page to request. It starts at 1 and goes up only after a non-empty page
     * arrives.
     */
    private int                      currentPage    = 1;

    private String                   currentSearchContent;

    public MarketActSearch(Activity context, PullToRefreshListView listView){
        this.mContext = context;
        this.mListView = listView;
        marketActiveModel = new MarketActiveListModelImpl(null);
    }

    public void doSearch(String searchContent) {
        if (null != marketActiveListAdapter) {
            marketActiveListAdapter.clearData();
        }
        // The page must be reset before loadData, because fixedParamsMap reads currentPage when it
        // builds the request.
        currentPage = 1;
        currentSearchContent = searchContent;
        loadData(searchContent);
    }

    private void loadData(final String searchContent) {
        mListView.showLoading(null);//设置加载动画
        // The mode is set again on every load, so only pulling from the end triggers another load.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);//设置上拉加载更多
        Map<String, String> mParamsMap = fixedParamsMap(searchContent);

        marketActiveModel.loadData(new onLoadCompleteListener<MarketActListInfo.DataBean>() {
            @Override
            public void loadComplete(MarketActListInfo.DataBean data) {
                if (data != null) {
                    handleSuccessData(data);
                } else {
                    mListView.showEmpty(null);
                }
            }
        }, mParamsMap);
    }

    private void handleSuccessData(MarketActListInfo.DataBean data) {
        // On an empty page currentPage is not advanced, so the same page would be requested again.
        if (data.getItems() == null || data.getItems().size() == 0) {
            mListView.showEmpty("没有数据可以显示");
            Utils.showToast(R.string.common_no_data_tips);
        } else {
            totalPage = data.getTotalPages();
            // Example: page 1 arrives with totalPages 3, so currentPage becomes 2. Pull-ups then
            // load pages 2 and 3, and once currentPage reaches 4 it exceeds 3 and loading stops.
            currentPage++;
            mListView.onRefreshComplete();// 加载网络后释放控件
            // The adapter is created once, on the first non-empty result, and reused afterwards. A
            // new search clears it rather than replacing it, and later pages are appended.
            if (marketActiveListAdapter == null) {
                marketActiveListAdapter = new MarketActiveListAdapter(mContext, data.getItems(),mListView, "createdDate",mContext.getWindow());
                mListView.setAdapter(marketActiveListAdapter);
                marketActiveListAdapter.setItemCliclListener(this);
            } else {
                marketActiveListAdapter.addData(data.getItems());
            }
        }
    }

    private Map<String, String> fixedParamsMap(String searchContent) {
        Map<String, String> mParamsMap = new HashMap<String, String>();
        mParamsMap.put("name", searchContent);
        mParamsMap.put("search", "0");
        mParamsMap.put("curpage", currentPage + "");
        return mParamsMap;
    }

    /**
     * Only defers to the base class; no reload of search results happens here.
     */
    public void onPullDownToRefresh() {
        super.onPullDownToRefresh();
    }

    public void onPullUpToRefresh() {
        if (currentPage <= totalPage) {
            loadData(currentSearchContent);
        } else {
            mListView.onRefreshComplete();
            Utils.showToast(R.string.common_no_more_data);
        }
    }

    /**
     * Blocks the tap when the user lacks the MarketActivity detail privilege, or when the item's
     * deletePermissions list contains "detail".
     */
    @Override
    public void onItemClick(View contentView, MarketActListInfo.DataBean.MarketActInfo data, int position) {
        // 没有详情的权限
        if (!DataUtils.isPrivileged("MarketActivity", "detail",
                DataUtils.getUserId())
                || (data.getDeletePermissions() != null && data.getDeletePermissions()
                .contains("detail"))) {
            Utils.showToast("没有查看详情权限");
            return;
        }

        // The id is taken from the adapter's item at the tapped position, and the tapped object is
        // attached as "data". Request code 10 lets the host activity recognise the return.
        mContext.startActivityForResult(new Intent(
                        mContext, MarketActiveDetailActivity.class).putExtra(
                        MarketActiveDetailActivity.MARKET_ITEM_ID,
                        marketActiveListAdapter.getItem(position).getId()).putExtra(
                        "data", data),
                10);

    }

    /**
     * Long press is accepted but has no effect.
     */
    @Override
    public void onItemLongClick(View contentView, MarketActListInfo.DataBean.MarketActInfo data, int position) {

    }
}
