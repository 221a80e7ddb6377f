/*
 * Runs a paged server search for opportunities by name and shows them in a pull-to-refresh list.
 * doSearch stores the keyword, clears the adapter and loads page 1. Pull-down reloads page 1, and
 * pull-up asks for the next page and merges it by id. When setMarketParams has marked the search
 * as coming from a market activity with a positive id, loadData sends that id to a separate
 * action. Row clicks from the adapter open opportunity details via OppoUtil, while doUpdate and
 * doRemove change single rows in the adapter instead of searching again.
 */
package com.elvania.crm.util.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.customer.ContactDetialsFragment;
import com.elvania.crm.adapter.opportunity.OppoListAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.opportunity.OppoInfo;
import com.elvania.crm.data.model.opportunity.OppoPreInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.opportunity.OppoUtil;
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

/**
 * opportunity list search
 *
 */
public class SearchOppo extends BaseSearchUtil implements SwipeLayoutAdapter.ItemClickListener<OppoInfo> {

    private String keyString;
    private PullToRefreshListView xlvContacts;
    private final int REQUEST_CODE_DETIALS = 0x00;
    private Context mContext;
    private OppoListAdapter adapter;
    private Logger logger;
    private Long employeeId;
    /**
     * Handle of the last request sent; loadData cancels it before sending another.
     */
    private RequestResult<OppoPreInfo> listContactsRequestResult;
    /**
     * Page number from the last reply with items; pull-up asks for this plus one.
     */
    private int mCurrentPage;
    /**
     * Accumulated results: a fresh load replaces the list, and a load-more appends to it.
     */
    private List<OppoInfo> oppoList;
    /**
     * Set through setMarketParams. While activityId stays 0, the plain opportunity list action is
     * used.
     */
    private boolean isFromMarket = false;
    private Long activityId = 0L;

    /**
     * The context must be an Activity, because onItemClick casts it to one.
     */
    public SearchOppo(Context context, PullToRefreshListView pullToRefreshListView, Long empId) {
        super();
        mContext = context;
        xlvContacts = pullToRefreshListView;
        employeeId = empId;
        logger = LoggerFactory.getLogger(context.getClass());
    }

    @Override
    public void onPullUpToRefresh() {
        super.onPullUpToRefresh();
        loadData(false);
    }

    @Override
    public void onPullDownToRefresh() {
        super.onPullDownToRefresh();
        loadData(true);
    }

    @Override
    public void doSearch(String keyWord) {
        this.keyString = keyWord;
        if (adapter != null) {
            // Clears the rows on screen before page 1 of the new keyword loads; oppoList stays
            // until the fresh reply replaces it.
            adapter.setItems(null);
        }
        loadData(true);
    }

    @Override
    public void onItemClick(int position) {
        super.onItemClick(position);
        if (oppoList != null && xlvContacts != null) {
            // Header rows are subtracted: with one header, position 3 maps to oppoList index 2.
            int pos = position - xlvContacts.getRefreshableView().getHeaderViewsCount();
            if (pos >= 0 && pos < oppoList.size()) {

                OppoInfo oppoInfo = oppoList.get(pos);
                if (oppoInfo == null) {
                    return;
                }
                Intent contactDetailIntent = new Intent(mContext, ContactDetialsFragment.class);
                // This extra is the raw tapped position minus 2, not pos.
                contactDetailIntent.putExtra("position", position - 2);
                contactDetailIntent.putExtra("id", oppoInfo.getId());
                ((Activity) mContext).startActivityForResult(contactDetailIntent, REQUEST_CODE_DETIALS);
            }
        }
    }

    public void loadData(final boolean isFresh) {
        // With no keyword no request is sent, and the current oppoList is shown as it is, possibly
        // null.
        if (!StringUtils.hasLength(keyString)) {
            showData(oppoList);
            return;
        }
        if (listContactsRequestResult != null) {
            // The earlier request is cancelled and dropped so that only one handle is kept.
            listContactsRequestResult.cancle();
            listContactsRequestResult = null;
        }
        xlvContacts.showLoading(null);

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("employeeId", String.valueOf(employeeId));
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        // A fresh load always asks for page 1. Otherwise, if the last reply was page 2, the
        // request asks for page 3.
        if (isFresh) {
            paramsMap.put("curpage", String.valueOf(1));
        } else {
            paramsMap.put("curpage", String.valueOf((mCurrentPage + 1)));
        }
        paramsMap.put("name", keyString);
        // The inherited filters string is sent only when it has length.
        if (StringUtils.hasLength(filters)) {
            paramsMap.put("filters", filters);
        }
        int action = R.string.action_oppo_list;
        // Both conditions are needed. For example, setMarketParams(true, "15", ...) gives
        // activityId 15, so the request goes to the market action with activityId=15. A market
        // flag with activityId 0 keeps the plain action.
        if (isFromMarket && activityId > 0) {
            paramsMap.put("activityId", String.valueOf(activityId));
            action = R.string.action_market_oppo_list;
        }
        //请求成功或失败都停止刷新动画,查询成功则更新商机数据
        listContactsRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<OppoPreInfo>>() {
        }.getType(), action, paramsMap, new SubRequestCallback<OppoPreInfo>() {
            @Override
            public void success(OppoPreInfo data) {
                xlvContacts.onRefreshComplete(true);
                // A reply that is null or has null items is ignored past stopping the animation:
                // the page number and list stay unchanged.
                if (data != null && data.getItems() != null) {
                    //1、设置当前页码
                    mCurrentPage = data.getCurrentPage();
                    //2、设置列表的可加载状态
                    ListUtil.setListCanLoadMore(xlvContacts, data.getTotalPages(), mCurrentPage);
                    xlvContacts.showEmpty(null);
                    //3、处理查询结果数据
                    if (isFresh) {
                        //3.1 首次查询，直接显示结果数据
                        oppoList = data.getItems();
                        showData(oppoList);
                        if (oppoList == null) {
                            Utils.showToast(R.string.common_no_data_tips);
                        }
                    } else {
                        //3.2 非首次查询，即加载更多数据，需做重复性处理
                        List<OppoInfo> oppoInfosListMore = data.getItems();
                        // An empty next page only shows a toast, but mCurrentPage has already
                        // moved to the reply's page.
                        if (oppoInfosListMore == null || oppoInfosListMore.size() <= 0) {
                            //3.2.1 没有查询到数据，则提示
                            Utils.showToast(R.string.common_no_more_data);
                        } else {
                            //3.2.2 查询到数据，则显示数据
                            if (oppoList == null) {
                                oppoList = new ArrayList<OppoInfo>();
                            }
                            // Merges by id. With ids 1,2,3 shown and a next page of 3,4, only 4 is
                            // appended, because 3 is already among the collected ids.
                            ArrayList<Long> tempKey = new ArrayList<Long>();
                            for (OppoInfo oppoInfo : oppoList) {
                                tempKey.add(oppoInfo.getId());
                            }
                            for (OppoInfo oppoInfo : oppoInfosListMore) {
                                if (!tempKey.contains(oppoInfo.getId())) {
                                    oppoList.add(oppoInfo);
                                }
                            }
                            showData(oppoList);
                        }
                    }
                }
            }

            @Override
            public void responseError(int code, String errorMsg) {
                // On a failed response the list and page number stay unchanged, and an error state
                // and toast are shown.
                xlvContacts.onRefreshComplete();
                xlvContacts.showError(null);
                Utils.showToast(R.string.common_load_fail);
            }

            @Override
            public void serverFailure(RetrofitError error) {
                xlvContacts.onRefreshComplete();
                xlvContacts.showError(null);
                Utils.showToast(R.string.common_load_fail);
            }
        }, true);
    }

    /**
     * The market flag is applied only when the adapter is created. Later calls just pass the new
     * list to setItems.
     */
    private void showData(List<OppoInfo> oppoInfo) {
        if (adapter == null) {
            adapter = new OppoListAdapter(mContext, oppoInfo, this, employeeId, null);
            if (isFromMarket) {
                adapter.setFromMarket(true);
            }
            xlvContacts.setAdapter(adapter);
        } else {
            adapter.setItems(oppoInfo);
        }
    }


    @Override
    public void doRemove(Bundle extras) {
        super.doRemove(extras);
        // extras is read without a null check, so callers must pass a Bundle; the removed
        // opportunity comes from its "data" entry.
        OppoInfo oppoInfo = (OppoInfo) extras.getSerializable("data");
        if (adapter != null) {
            adapter.romoveItem(oppoInfo);
        }
    }

    /**
     * For callers that hold the opportunity directly; it does nothing before the first showData
     * has created the adapter.
     */
    public void doRemove(OppoInfo oppoInfo) {
        if (adapter != null) {
            adapter.romoveItem(oppoInfo);
        }
    }


    @Override
    public void doUpdate(Bundle bundle) {
        super.doUpdate(bundle);
        // The row is updated only when both the bundle and its "data" entry are present and the
        // adapter exists.
        if (bundle != null) {
            if (bundle.getSerializable("data") != null) {
                OppoInfo oppoInfo = (OppoInfo) bundle.getSerializable("data");
                if (adapter != null) {
                    adapter.updateItem(oppoInfo);
                }
            }
        }
    }

    @Override
    public void onItemClick(View v, OppoInfo t, int position) {
        // Row clicks reported by the adapter open the opportunity's details, passing the employee
        // id along.
        OppoUtil.oppoToDetail(mContext, employeeId, t);
    }

    @Override
    public void onItemLongClick(View v, OppoInfo t, int position) {

    }

    @Override
    public void setMarketParams(boolean isFromMarket, String actId, int currentType, Window window) {
        // actId is parsed with Long.valueOf, which throws NumberFormatException for non-numeric
        // text. An empty or null actId leaves the previous activityId in place.
        this.isFromMarket = isFromMarket;
        if (StringUtils.hasLength(actId)) {
            this.activityId = Long.valueOf(actId);
        }
    }


}
