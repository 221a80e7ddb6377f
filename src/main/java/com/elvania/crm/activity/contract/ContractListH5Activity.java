/*
 * Shows a paged list of contracts for an analysis screen, using the intent's "action" extra to
 * choose the server action, the query parameters, the adapter class and which id a row click
 * opens. onCreate reads the extras, sets the title and calls loadData. loadData builds the
 * parameter map, cancels any pending request and starts a new one. Its success callback merges the
 * returned items into mDatas by id, hands the list to the adapter and updates the paging counters.
 * Remove and update broadcasts edit single rows in the adapter without reloading.
 */
package com.elvania.crm.activity.contract;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.contract.BackSectionListAdapter;
import com.elvania.crm.adapter.contract.CommonContractAdapter;
import com.elvania.crm.adapter.contract.ContractListAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.contract.ContractInfo;
import com.elvania.crm.data.model.contract.ContractListInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.XCommonBottom;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * 合同列表
 */
public class ContractListH5Activity extends CommonActivity
        implements PullToRefreshBase.OnRefreshListener2<ListView>, SwipeLayoutAdapter.ItemClickListener {

    /**
     * Used only to record exceptions thrown while a successful response is being merged.
     */
    Logger logger = LoggerFactory.getLogger(ContractListH5Activity.class);

    private PullToRefreshListView mList;

    private CommonContractAdapter mAdapter;

    private XCommonBottom bottomBar;

    /**
     * Page number from the last non-null response; a load-more request asks for mCurpage + 1.
     */
    int mCurpage = 1;

    /**
     * Total pages from the last non-null response, compared with mCurpage by
     * ListUtil.setListCanLoadMore after each successful load.
     */
    int totalPage = 1;

    /**
     * Backing list shared with the adapter: it is passed to the adapter's constructor, and the
     * success callback clears and extends it in place.
     */
    private List<ContractInfo> mDatas = new ArrayList<ContractInfo>();

    /**
     * Read once from the intent in handleIntent and may be null; it drives getLoadDataAction,
     * getLoadDataParamsField, the adapter choice and onItemClick.
     */
    String action;

    private String topBarName;

    /**
     * Sent as the "filters" parameter only when action is actTrailAnalysis.
     */
    private String filters;

    /**
     * Handle of the request in flight, kept so that the next loadData can cancel it before issuing
     * another.
     */
    private RequestResult<ContractListInfo> contractRequestResult;

    /**
     * Tapping it closes the screen with the slide-out animation that pairs with the slide-in used
     * in onCreate.
     */
    private LinearLayout expendList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.push_bottom_in_emp, 0);
        // The extras must be read before the title is chosen and before loadData, because both
        // depend on topBarName and action.
        handleIntent(getIntent());
        if (StringUtils.hasLength(topBarName)) {
            getTopbarTitle().setText(topBarName);
        } else {
            getTopbarTitle().setText(R.string.contract_all);
        }
        loadData(true);
    }

    private void handleIntent(Intent intent) {
        action = intent.getStringExtra("action");
        topBarName = intent.getStringExtra("topBarName");
        filters = intent.getStringExtra("filters");
    }

    @Override
    protected void findView() {
        super.findView();
        mList = (PullToRefreshListView) findViewById(R.id.customer_list);
        mList.setDefaultEmptyView();
        // A cache colour hint of 0 is transparent, so the list keeps the layout's background while
        // it scrolls.
        mList.getRefreshableView().setCacheColorHint(0);

        bottomBar = (XCommonBottom) findViewById(R.id.customer_bottom_bar);
        // The shared customer-list layout carries a bottom bar and a search row that this screen
        // does not use, so both are hidden.
        bottomBar.setVisibility(View.GONE);

        findViewById(R.id.ll_search).setVisibility(View.GONE);
        expendList = (LinearLayout) findViewById(R.id.expend_list);
        expendList.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Pull gestures start disabled, so the first load comes from onCreate and retries come
        // from the error view's click.
        mList.setMode(PullToRefreshBase.Mode.DISABLED);
        mList.setOnRefreshListener(this);
        mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                // Retries always restart from page 1.
                loadData(true);
            }
        });
        expendList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.anim.push_bottom_out_emp);
            }
        });
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.customer;
    }

    /**
     * Creates the adapter on the first call, bound directly to mDatas, and on later calls passes
     * it the given list. contractAmountAnalysis gets a ContractListAdapter. Any other action,
     * including null, gets a BackSectionListAdapter that also receives the action. Both adapters
     * get the user's unit. Because action is not reassigned after onCreate, the adapter type never
     * changes.
     */
    private void notifyDataSetChanged(List<ContractInfo> datas, boolean unCheckAll) {
        if (mAdapter == null) {
            if ("contractAmountAnalysis".equals(action)) {
                mAdapter = new ContractListAdapter(this, mDatas, this, employeeId);
                ((ContractListAdapter) mAdapter).setUnit(UserInfoUtil.unit);
            } else {
                mAdapter = new BackSectionListAdapter(this, mDatas, this, employeeId, action);
                ((BackSectionListAdapter) mAdapter).setUnit(UserInfoUtil.unit);
            }

            mList.setAdapter(mAdapter);
            mAdapter.setEmployeeId(employeeId);
        } else {
            mAdapter.setListData(datas);
        }
    }

    /**
     * Maps action to the string resource naming the server action. A null or empty action, an
     * unrecognised value and contractAmountAnalysis all resolve to action_contract_list_H5.
     */
    private int getLoadDataAction() {
        int actionId = R.string.action_contract_list_H5;
        if (!StringUtils.hasLength(action)) {
            return actionId;
        }
        switch (action) {
            case "contractAmountAnalysis":
                actionId = R.string.action_contract_list_H5;
                break;
            case "backSectionAnalysis":
                actionId = R.string.action_back_section_list_h5;
                break;
            case "billingAnalysis":
                actionId = R.string.action_billing_list_h5;
                break;
            case "actTrailAnalysis":
                actionId = R.string.action_market_act_trail_analysis;
                break;
        }
        return actionId;
    }

    /**
     * A refresh asks for page 1; a load-more asks for mCurpage + 1, so after a response reporting
     * current page 2 the next request sends curpage 3.
     */
    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (isRefresh) {// 刷新列表
            paramsMap.put("curpage", String.valueOf(1));
        } else { // 加载更多
            paramsMap.put("curpage", String.valueOf(mCurpage + 1));
        }
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        // A null "action" extra is treated as empty here, so it and any unrecognised value fall
        // to performanceType "2".
        switch (action == null ? "" : action) {
            case "backSectionAnalysis":
                paramsMap.put("performanceType", "3");
                break;
            case "billingAnalysis":
                paramsMap.put("performanceType", "4");
                break;
            case "actTrailAnalysis":
                // actTrailAnalysis sends the filters extra in place of a performanceType.
                paramsMap.put("filters", filters);
                break;
            default:
                paramsMap.put("performanceType", "2");
                break;
        }
        // These extras are copied even when absent, so their keys can map to null. startDate and
        // endDate are added only when they are non-empty.
        paramsMap.put("performanceStyle", getIntent().getStringExtra("performanceStyle"));
        paramsMap.put("depIds", getIntent().getStringExtra("depIds"));
        paramsMap.put("createByIds", getIntent().getStringExtra("createByIds"));
        paramsMap.put("filterTime", getIntent().getStringExtra("filterTime"));
        paramsMap.put("city", getIntent().getStringExtra("city"));
        paramsMap.put("products", getIntent().getStringExtra("products"));
        paramsMap.put("cooperationStatus", getIntent().getStringExtra("cooperationStatus"));
        paramsMap.put("contractPaytype", getIntent().getStringExtra("contractPaytype"));
        paramsMap.put("contractStatus", getIntent().getStringExtra("contractStatus"));
        paramsMap.put("deptId", getIntent().getStringExtra("deptId"));
        if (StringUtils.hasLength(getIntent().getStringExtra("startDate"))) {
            paramsMap.put("startDate", getIntent().getStringExtra("startDate"));
        }
        if (StringUtils.hasLength(getIntent().getStringExtra("endDate"))) {
            paramsMap.put("endDate", getIntent().getStringExtra("endDate"));
        }
        return paramsMap;
    }

    /**
     * Shows the loading view first, then fetches a page and parses the body as
     * Result<ContractListInfo>. The callbacks below update mDatas, the adapter and the paging
     * state.
     */
    private void loadData(final boolean isRefresh) {
        mList.showLoading(null);
        // Cancelling the earlier request first keeps an older, slower page from being merged after
        // a newer refresh.
        if (contractRequestResult != null) {
            contractRequestResult.cancle();
            contractRequestResult = null;
        }
        Map<String, String> paramsMap = getLoadDataParamsField(isRefresh);
        contractRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<ContractListInfo>>() {
        }.getType(), getLoadDataAction(), paramsMap, new SubRequestCallback<ContractListInfo>() {

            @Override
            public void success(ContractListInfo result) {
                // The empty view replaces the loading indicator before merging, so an empty final
                // list shows the empty state.
                mList.showEmpty(null);
                try {
                    mList.onRefreshComplete(true);
                    // A null result throws here, before mDatas is cleared, so a refresh with no
                    // body leaves the previous rows in place.
                    List<ContractInfo> reultDatas = result.getItems();
                    List<ContractInfo> datas = new ArrayList<ContractInfo>();
                    if (reultDatas != null) {
                        for (ContractInfo contractInfo : reultDatas) {
                            datas.add(contractInfo);
                        }
                    }
                    if (isRefresh) {// 刷新列表
                        // Clearing on refresh makes page 1 replace the list instead of being
                        // appended to it.
                        mDatas.clear();
                    }
                    if (datas == null || datas.size() == 0) {
                        if (isRefresh) { // 刷新列表
                            showToast(R.string.common_no_data_tips);
                        } else {
                            showToast(R.string.common_no_more_data);
                        }
                    } else {
                        // Ids already in mDatas are collected as strings, and incoming items with
                        // a matching id are skipped so overlapping pages do not duplicate rows.
                        // For example, if the list holds ids 1, 2, 3 and the response brings 3 and
                        // 4, only 4 is appended. tempKey is not updated while appending, so
                        // duplicates within a single response are all kept.
                        ArrayList<String> tempKey = new ArrayList<String>();
                        for (ContractInfo contractInfo : mDatas) {
                            tempKey.add(String.valueOf(contractInfo.getId()));
                        }
                        for (ContractInfo contractinfo : datas) {
                            if (!tempKey.contains(String.valueOf(contractinfo.getId()))) {
                                mDatas.add(contractinfo);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("Exception: " + Utils.getStackTrace(e));
                } finally {
                    // The finally block runs even after an exception above, so the adapter and
                    // paging still update; a null result keeps the old page counters.
                    if (ContractListH5Activity.this != null) {
                        if (isRefresh) {// 刷新列表
                            notifyDataSetChanged(mDatas, true);
                        } else {
                            notifyDataSetChanged(mDatas, false);
                        }
                        if (result != null) {
                            mCurpage = result.getCurrentPage();
                            totalPage = result.getTotalPages();
                        }
                        // Runs after the counters are updated, so the load-more decision uses the
                        // page numbers from this response.
                        ListUtil.setListCanLoadMore(mList, totalPage, mCurpage);
                    }
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                // Both failure callbacks stop the refresh indicator and push the current mDatas to
                // the adapter, which creates the adapter if the first load failed. They then show
                // the error view, whose click retries with loadData(true).
                if (ContractListH5Activity.this != null) {
                    mList.onRefreshComplete();
                    notifyDataSetChanged(mDatas, true);
                    mList.showError(null);
                }
            }

            @Override
            public void serverFailure(RetrofitError error) {
                if (ContractListH5Activity.this != null) {
                    mList.onRefreshComplete();
                    notifyDataSetChanged(mDatas, true);
                    mList.showError(null);
                }
            }
        }, true);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(false);
    }

    /**
     * Names the two local broadcast actions that onBroadcastReceive handles.
     */
    @Override
    protected List<String> getActionsLocal() {
        List<String> actions = new ArrayList<String>();
        actions.add("com.action.contract.info.remove");
        actions.add("com.action.contract.info.update");
        return actions;
    }

    /**
     * Applies a removal or status change carried as the Serializable "data" extra directly to the
     * adapter, without a reload. Broadcasts arriving before the adapter exists, or without a
     * bundle, are ignored. The action parameter shadows the field of the same name.
     */
    @Override
    protected void onBroadcastReceive(String action, Bundle data) {
        super.onBroadcastReceive(action, data);
        if (data != null) {
            if (mAdapter != null) {
                if ("com.action.contract.info.remove".equals(action)) {
                    Serializable serializable = data.getSerializable("data");
                    if (serializable != null) {
                        ContractInfo contractInfo = (ContractInfo) serializable;
                        mAdapter.removeItem(contractInfo);
                    }
                } else if ("com.action.contract.info.update".equals(action)) {
                    Serializable serializable = data.getSerializable("data");
                    if (serializable != null) {
                        ContractInfo contractInfo = (ContractInfo) serializable;
                        mAdapter.updateContractStatus(contractInfo);
                    }
                }
            }
        }
    }

    /**
     * contractAmountAnalysis rows are keyed by getId, while the other analysis lists keep the
     * contract under getContractId. The id test follows the same action check that chose the
     * adapter. A null id is sent as the string "null".
     */
    @Override
    public void onItemClick(View contentView, Object data, int position) {
        ContractInfo contractInfo = mAdapter.getItem(position);
        if (contractInfo != null) {
            Long contractId;
            if ("contractAmountAnalysis".equals(action)) {
                contractId = contractInfo.getId();
            } else {
                contractId = contractInfo.getContractId();
            }
            Intent intent = new Intent(ContractListH5Activity.this, ContractHomePageActivity.class);
            intent.putExtra("id", String.valueOf(contractId));
            startActivity(intent);
        }
    }

    @Override
    public void onItemLongClick(View contentView, Object data, int position) {

    }

}
