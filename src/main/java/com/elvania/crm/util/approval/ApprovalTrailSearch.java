/*
 * Runs a paged server search over trail records and shows the results in a pull-to-refresh list
 * for picking one in an approval form. doSearch stores the term and reloads from page 1; the pull
 * gestures reload or fetch the next page through loadData. loadData builds its parameters in
 * getLoadDataParamsField and merges each reply into mSearchCustomers, and notifyDataSetChanged
 * then pushes that list to the adapter created in the constructor. setMarketParams switches
 * loadData to marketing endpoints and adds the market id, so it must be called before a search for
 * those to apply. Picking a row returns a one-item CombboxValue list as the "data" result and
 * finishes the host Activity.
 */
package com.elvania.crm.util.approval;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Window;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.Trail.TrailHomePageActivity;
import com.elvania.crm.adapter.approval.ApprovalTrailListAdapter;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.crm.data.model.trail.TrailInfo;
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

public class ApprovalTrailSearch extends BaseSearchUtil{
    /**
     * Replaced in the constructor by a logger named after the host Context's class.
     */
    Logger logger = LoggerFactory.getLogger(ApprovalTrailSearch.class);

    private Context mContext;
    private PullToRefreshListView mList;
    private ApprovalTrailListAdapter mAdapter;
    /**
     * Kept so that loadData can cancel the previous request before sending a new one.
     */
    private RequestResult<PageList<TrailInfo>> remoteDataRequestResult;

    /**
     * Both counters start at 1 and change only when a non-null reply arrives; load more asks for
     * mCurrentPage plus one.
     */
    int mCurrentPage = 1; // 从数据取的当前页码
    int mTotalPage = 1; // 从数据取的总共页码
    private String searchContent; // 保存搜索文本

    /**
     * Results gathered across pages for the current term; never null, and cleared when a
     * refreshing reply arrives.
     */
    private List<TrailInfo> mSearchCustomers = new ArrayList<TrailInfo>();
    /**
     * Set by toCustomerPreviewActivity; -1 means no row has been opened.
     */
    private int mCurrentPosition = -1;

    // 营销专用参数
    private boolean isFromNewTrail;
    private String marketId;

    private Long employeeId;
	/**
	 * In marketing mode only the value 4 selects the relative-trail endpoint, and every other
	 * value uses the market trail list.
	 */
	private int currentType;

    public ApprovalTrailSearch(Context mContext, PullToRefreshListView mList, Long employeeId,SwipeLayoutAdapter.ItemClickListener listener) {
        this.mContext = mContext;
        this.mList = mList;
        this.employeeId = employeeId;
        // The constructor creates the adapter with no items and the given row listener, which
        // needs the Context to be a FragmentActivity, and attaches it once; every later render
        // only swaps its items.
        logger = LoggerFactory.getLogger(mContext.getClass());
        // Android 搜索搜索列表(ListView)共用adapter
        mAdapter = new ApprovalTrailListAdapter((FragmentActivity) mContext, null,listener, employeeId);
        mList.setAdapter(mAdapter);
    }

    @Override
    public void onPullDownToRefresh() {
        // Pull down restarts at page 1 and pull up appends the next page; neither handler calls
        // the base class version.
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh() {
        loadData(false);
    }

    @Override
    public void onItemClick(int position) {
        // In marketing mode taps are left to the adapter's listener; otherwise the position is
        // used directly as an index, with no header offset, and out-of-range taps are ignored.
        if(!isFromNewTrail){
	    	if (position >= 0 && position < mSearchCustomers.size()) {
	            TrailInfo item = mSearchCustomers.get(position);
	            ArrayList<CombboxValue> selectedItems = new ArrayList<CombboxValue>();
	            CombboxValue combboxValue = new CombboxValue();
	            combboxValue.setId(item.getId());
	            combboxValue.setLabel(item.getName());
	            selectedItems.add(combboxValue);
	            // The starting Intent is reused as the result, with the selection added under
	            // "data".
	            Intent intent = ((Activity) mContext).getIntent();
	            intent.putExtra("data", selectedItems);
	            ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
	            ((Activity) mContext).finish();
	        }
    	}else{
    		//跟进不需要处理点击
    	}
    }

    @Override
    public void doSearch(String keyString) {
        this.searchContent = keyString;
        if(mAdapter!=null){
            // The visible rows are cleared right away, but mSearchCustomers itself is cleared only
            // when the refreshing reply arrives.
            mAdapter.setItems(null);
        }
        loadData(true);
    }


    private void notifyDataSetChanged() {
        // Renders mSearchCustomers with the current term; called after every reply, success or
        // failure, and whenever the term is empty.
        mAdapter.setSearch(searchContent);
        mAdapter.setItems(mSearchCustomers);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 查看客户详情
     * 
     * @param customer
     */
    @SuppressWarnings("unused")
	public void toCustomerPreviewActivity(TrailInfo customer, int position) {
        // The opened position is remembered, and the result comes back to the host activity's
        // onActivityResult with request code 40003.
        mCurrentPosition = position;
        Intent i = new Intent(mContext, TrailHomePageActivity.class);
        i.putExtra("custId", String.valueOf(customer.getId()));
        i.putExtra("custName", String.valueOf(customer.getName()));
        i.putExtra("flag", true);
        ((FragmentActivity) mContext).startActivityForResult(i, 40003);
    }

    /**
     * 返回搜索列表加载数据URL参数
     * 
     * @param isRefresh
     * @return
     */
    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        // Load more falls back to page 1 while nothing is held; with mCurrentPage 2 and rows
        // present, a pull up asks for page 3.
        if (!isRefresh && mSearchCustomers != null && mSearchCustomers.size() != 0) {
            paramsMap.put("curpage", String.valueOf(mCurrentPage + 1));
        } else {
            paramsMap.put("curpage", String.valueOf(1));
        }
        // The term is sent as orname only when non-empty.
        if (!TextUtils.isEmpty(searchContent))
            paramsMap.put("orname", searchContent);
        paramsMap.put("owner", String.valueOf(employeeId));
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        if (StringUtils.hasLength(filters)) {
            paramsMap.put("filters", filters);
        }
        // Marketing mode also sends the market id as id.
        if (isFromNewTrail) {
            paramsMap.put("id", marketId);
        }
    	paramsMap.put("orderBy", "createdDate");
    	paramsMap.put("desc", "1");
        return paramsMap;
    }

    /**
     * 搜索搜索列表数据请求接口
     * 
     * @param isRefresh
     */
    private void loadData(final boolean isRefresh) {
        // With an empty term no request is made, and the rows already held are re-rendered.
        if (TextUtils.isEmpty(searchContent)) {
           notifyDataSetChanged();
        } else {
            if (remoteDataRequestResult != null) {
                remoteDataRequestResult.cancle();
                remoteDataRequestResult = null;
            }

            mList.showLoading(null);

            // In marketing mode currentType 4 lists relative trails and any other type lists the
            // activity's trails; outside marketing mode the general trail list is used.
            int action;
            if (isFromNewTrail) {
                if( currentType == 4){
                action = R.string.action_market_act_relative_trail_list;
                }else{
                action = R.string.action_market_act_list_trail;
                }
            } else {
                action = R.string.action_trail_list;
            }

            remoteDataRequestResult = HttpRequestProxy.getInstance().request(
                    new TypeToken<Result<PageList<TrailInfo>>>() {
                    }.getType(), // TypeToken 对象，这里用于解析抽象类的实例,org.json.JSONObject这样的非定制对象或者String对象，必须在这里指定
                    action, // 请求的Action ID
                    getLoadDataParamsField(isRefresh), // 请求参数
                    new SubRequestCallback<PageList<TrailInfo>>() { // 请求的返回对象

                        @Override
                        public void success(PageList<TrailInfo> result) {
                            try {
                                // result is used without a null check. If it is null, this throws,
                                // the catch logs it, and finally keeps the old page counters.
                                List<TrailInfo> customersOriginal = result.getItems();
                                // The items are copied into a new list, so the merge below works
                                // on its own list instead of the reply's.
                                List<TrailInfo> customers = new ArrayList<TrailInfo>();
                                if (customersOriginal != null) {
                                    for (TrailInfo customerInfo : customersOriginal) {
                                        customers.add(customerInfo);
                                    }
                                }
                                // A refreshing reply replaces earlier results; a load-more reply
                                // is merged on top of them.
                                if (isRefresh){
                                    mSearchCustomers.clear();
                                }
                                    if (customers != null && customers.size() != 0) {
                                        // Ids already held are compared as strings, so a page that
                                        // overlaps earlier ones adds only trails not yet present.
                                        ArrayList<String> tempKey = new ArrayList<String>();
                                        for (TrailInfo contact : mSearchCustomers) {
                                            tempKey.add(contact.getId().toString());
                                        }
                                        for (TrailInfo contact : customers) {
                                            if (!tempKey.contains(contact.getId().toString())) {
                                                mSearchCustomers.add(contact);
                                            }
                                        }
                                    } else {
                                        // An empty page shows "no data" on a refresh and "no more
                                        // data" on load more.
                                        if (isRefresh) {
                                            Utils.showToast(R.string.common_no_data_tips);
                                        } else {
                                            Utils.showToast(R.string.common_no_more_data);
                                        }
                                    }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // The finally block runs even if processing threw, so the
                                // indicator stops and the list is re-rendered either way.
                                mList.onRefreshComplete(true);
                                mList.showEmpty(null);
                                // 判断是否显示加载更多
                                if (result != null) {
                                    mCurrentPage = result.getCurrentPage();
                                    mTotalPage = result.getTotalPages();
                                }
                                ListUtil.setListCanLoadMore(mList, mTotalPage, mCurrentPage);
                                notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void responseError(int errorCode, String msg) {
                            // Failures stop the indicator, show the error state and re-render the
                            // rows already held.
                            mList.onRefreshComplete();
                            mList.showError(null);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void serverFailure(RetrofitError arg1) {
                            mList.onRefreshComplete();
                            mList.showError(null);
                            notifyDataSetChanged();
                        }
                    }, true);// 所需请求对象构建完成后，调用此方法发送请求
        }
    }

    // 页面被删除时触发
    @Override
    public void doRemove(Bundle bundle) {
        // Removal and update both ignore the bundle and rerun the current search from page 1, so
        // the list reloads from the server.
        doSearch(searchContent);
    }

    // 页面被更新时触发
    @Override
    public void doUpdate(Bundle bundle) {
        doSearch(searchContent);
    }

    @Override
    public void setMarketParams(boolean isFromNewTrail, String marketId,int currentType,Window w) {
        // Must be set before loadData for the marketing endpoint and the id parameter to apply;
        // the adapter also receives the mode and the market id.
        this.isFromNewTrail = isFromNewTrail;
        this.marketId = marketId;
        this.currentType = currentType;
        mAdapter.setMarketParams(isFromNewTrail, marketId);
    }
}
