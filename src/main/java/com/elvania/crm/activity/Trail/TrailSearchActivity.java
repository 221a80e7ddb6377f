/*
 * Runs a keyword search for leads (TrailInfo) page by page and feeds the results into the list's
 * adapters. doSearch stores the query, clears the adapter and reloads from page 1, and the pull
 * gestures reload or fetch the next page through loadData. loadData cancels any request still
 * running and builds parameters from the page counters, query, employee, inherited filters and
 * market settings. On success it merges new rows into mSearchCustomers, skipping ids already
 * present. That shared list is pushed into mAdapter and, once setMarketParams has run, into the
 * market adapter, so market settings must be set before searching to change the request.
 */
package com.elvania.crm.activity.Trail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Window;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.adapter.trail.TrailListAdapter;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.mvp.market.adapter.NewTrailAdapter;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.search.BaseSearchUtil;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class TrailSearchActivity extends BaseSearchUtil {

    /**
     * Sent as both "owner" and "CONSTANT_OWNERID" in every search, and handed to the lead adapter.
     */
    private Long employeeId;
    private TrailListAdapter mAdapter;
    private NewTrailAdapter marketActAdapter;
    private PullToRefreshListView mList;
    private SwipeLayoutAdapter.ItemClickListener mListener;

    Logger logger = LoggerFactory.getLogger(TrailSearchActivity.class);

    private Context mContext;
    /**
     * Page counters copied from the last successful response; they pick the next "curpage" and
     * decide whether pull-up loading stays available.
     */
    int mCurrentPage = 1;
    int mTotalPage = 1;
    private int mCurrentPosition = -1;
    /**
     * Rows collected across all loaded pages. Both adapters are filled from this one list, and it
     * is cleared only when a refresh response arrives.
     */
    private List<TrailInfo> mSearchCustomers = new ArrayList<TrailInfo>();

    private String searchContent;
    /**
     * Handle to the request in flight, kept so that a new load can cancel it first.
     */
    private RequestResult<PageList<TrailInfo>> remoteDataRequestResult;
    private boolean isFromNewTrail;
    private String marketId;
    /**
     * Market list type; the value 4 selects the related-lead action in loadData.
     */
    private int currentType;

    /**
     * The context must be a FragmentActivity, because it is cast for the adapter and for
     * startActivityForResult. The logger is replaced with one named after the host class.
     */
    public TrailSearchActivity(Context context, PullToRefreshListView list, Long employeeId, SwipeLayoutAdapter.ItemClickListener listener) {
        this.mContext = context;
        this.mList = list;
        this.employeeId = employeeId;
        this.mListener = listener;
        logger = LoggerFactory.getLogger(context.getClass());
        mAdapter = new TrailListAdapter((FragmentActivity) mContext, null, mListener, this.employeeId);
        mList.setAdapter(mAdapter);
    }

    /**
     * 下拉刷新的时候执行的方法，用于重新加载数据.<br>
     * 子类实现
     */
    @Override
    public void onPullDownToRefresh() {
        // Pull-down and a new search restart from page 1 (loadData(true)), while pull-up asks for
        // the next page (loadData(false)).
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh() {
        loadData(false);
    }

    /**
     * 列表项的点击事件需要实现
     *
     * @param position
     */
    @Override
    public void onItemClick(int position) {
        // In the market flow taps do nothing here. Otherwise the bounds check ignores positions
        // outside the current results.
        if (!isFromNewTrail) {
            if (position >= 0 && position < mSearchCustomers.size()) {
                TrailInfo item = mSearchCustomers.get(position);
                toCustomerPreviewActivity(item, position);
            }
        }

    }

    /**
     * 加载数据的方法<br>
     * 子类实现<br>
     *
     * @param content
     */
    @Override
    public void doSearch(String content) {
        searchContent = content;
        // Emptying the adapter removes the previous query's rows from view while the new request
        // runs.
        if (mAdapter != null) {
            mAdapter.setItems(null);
        }
        loadData(true);
    }

    /**
     * Called after every load outcome, including errors and an empty query, so the list always
     * shows what mSearchCustomers currently holds.
     */
    private void notifyDataSetChanged() {
        mAdapter.setItems(mSearchCustomers);
        mAdapter.notifyDataSetChanged();
        // In the market flow the list shows the market adapter, so it gets the same rows.
        if (marketActAdapter != null) {
            marketActAdapter.clearData();
            marketActAdapter.addData(mSearchCustomers, currentType);
        }
    }

    /**
     * 根据传递过来的线索信息跳转到线索预览界面.<br>
     *
     * @param customer
     */
    public void toCustomerPreviewActivity(TrailInfo customer, int position) {
        // Remembers which row was opened. Request code 40003 routes the result back to the host
        // activity's onActivityResult.
        mCurrentPosition = position;
        Intent intent = new Intent(mContext, TrailHomePageActivity.class);
        intent.putExtra("custId", String.valueOf(customer.getId()));
        intent.putExtra("custName", String.valueOf(customer.getName()));
        intent.putExtra("flag", true);
        ((FragmentActivity) mContext).startActivityForResult(intent, 40003);
    }

    /**
     * 加载线索信息需要的参数列表.<br>
     *
     * @param isRefresh
     * @return
     */
    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {

        Map<String, String> paramsMap = new HashMap<String, String>();

        // Example: after page 2 has loaded (mCurrentPage 2), a pull-up asks for curpage=3. A
        // refresh, or an empty result list, asks for curpage=1 whatever the counters say.
        if (isRefresh || mSearchCustomers == null || mSearchCustomers.size() == 0) {
            paramsMap.put("curpage", String.valueOf(1));
        } else {
            paramsMap.put("curpage", String.valueOf(mCurrentPage + 1));
        }

        if (!TextUtils.isEmpty(searchContent)) {
            paramsMap.put("orname", searchContent);
        }
        paramsMap.put("owner", String.valueOf(employeeId));
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        if (StringUtils.hasLength(filters)) {
            paramsMap.put("filters", filters);
        }
        // The market id is sent only in the market flow.
        if (isFromNewTrail) {
            paramsMap.put("id", marketId);
        }

        return paramsMap;
    }

    private void loadData(final boolean isRefresh) {
        // With an empty query no request is made. The list is just redrawn from whatever
        // mSearchCustomers already holds.
        if (TextUtils.isEmpty(searchContent)) {
            notifyDataSetChanged();
        } else {
            // Cancelling first stops a late response from an older query or page from merging into
            // the current results.
            if (remoteDataRequestResult != null) {
                remoteDataRequestResult.cancle();
                remoteDataRequestResult = null;
            }
            mList.showLoading(null);
            int action;
            // Market flow with type 4 uses the related-lead list, other market types use the
            // market lead list, and everything else uses the general lead list.
            if (isFromNewTrail) {
                if (currentType == 4) {
                    action = R.string.action_market_act_relative_trail_list;
                } else {
                    action = R.string.action_market_act_list_trail;
                }
            } else {
                action = R.string.action_trail_list;
            }

            remoteDataRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<PageList<TrailInfo>>>() {
            }.getType(), action, getLoadDataParamsField(isRefresh), new SubRequestCallback<PageList<TrailInfo>>() {
                @Override
                public void success(PageList<TrailInfo> result) {
                    try {
                        // Items are copied into a new list so that a null item list is treated as
                        // an empty page.
                        List<TrailInfo> customersOriginal = result.getItems();
                        List<TrailInfo> customers = new ArrayList<TrailInfo>();

                        if (customersOriginal != null) {
                            for (TrailInfo trailInfo : customersOriginal) {
                                customers.add(trailInfo);
                            }
                        }

                        // Old rows are cleared only once a refresh response arrives, so they stay
                        // visible while loading.
                        if (isRefresh) {
                            mSearchCustomers.clear();
                        }

                        // An empty page shows "no data" after a refresh and "no more data" after a
                        // pull-up, and leaves the collected rows unchanged.
                        if (customers == null || customers.size() == 0) {
                            if (isRefresh) {
                                Utils.showToast(R.string.common_no_data_tips);
                            } else {
                                Utils.showToast(R.string.common_no_more_data);
                            }
                        } else {
                            // Ids already shown are collected first, and incoming rows with those
                            // ids are skipped. Example: if page 2 repeats id 57 from page 1, it is
                            // not added again. Order of first appearance is kept.
                            ArrayList<String> tempKey = new ArrayList<String>();
                            for (TrailInfo trailInfo : mSearchCustomers) {
                                tempKey.add(trailInfo.getId().toString());
                            }
                            for (TrailInfo cusTrailInfo : customers) {
                                if (!tempKey.contains(cusTrailInfo.getId().toString())) {
                                    mSearchCustomers.add(cusTrailInfo);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // This runs whether or not parsing threw. It ends the refresh animation,
                        // updates the counters, lets ListUtil set pull-up availability from total
                        // versus current page, and redraws.
                        mList.onRefreshComplete(true);
                        mList.showEmpty(null);
                        // A null result keeps the old page counters.
                        if (result != null) {
                            mCurrentPage = result.getCurrentPage();
                            mTotalPage = result.getTotalPages();
                        }
                        ListUtil.setListCanLoadMore(mList, mTotalPage, mCurrentPage);
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void responseError(int resultCode, String errorMessage) {
                    // On error the counters and collected rows stay as they were. The list shows
                    // its error state and redraws the existing rows.
                    mList.onRefreshComplete();
                    mList.showError(null);
                    notifyDataSetChanged();
                }

                @Override
                public void serverFailure(RetrofitError error) {
                    mList.onRefreshComplete();
                    mList.showError(null);
                    notifyDataSetChanged();
                }
            }, true);
        }
    }

    @Override
    public void doRemove(Bundle bundle) {
        // A removal or update reruns the current query from page 1, discarding pages loaded so
        // far.
        doSearch(searchContent);
    }

    @Override
    public void doUpdate(Bundle bundle) {
        doSearch(searchContent);
    }

    @Override
    public void setMarketParams(boolean isFromNewTrail, String id, int currentType, Window window) {
        this.isFromNewTrail = isFromNewTrail;
        this.marketId = id;
        this.currentType = currentType;
        // Swaps the list's adapter for the market lead adapter; notifyDataSetChanged fills it from
        // the same results as mAdapter.
        marketActAdapter = new NewTrailAdapter((FragmentActivity) mContext, null, mList, currentType, null, marketId);
        mList.setAdapter(marketActAdapter);
        // mAdapter also receives the market settings, though the list now displays the market
        // adapter.
        mAdapter.setMarketParams(isFromNewTrail, marketId);
    }
}
