/*
 * Lists the contracts linked to one record of another module, identified by the "module" and "id"
 * extras, and offers a button to create a contract. onCreate calls initData to read the extras and
 * set up the top bar, then loadData. loadData cancels any pending request, fetches a page from
 * action_contract_listByModule and merges new items into contractList by id. It then refreshes the
 * adapter and the paging counters. Remove and update broadcasts trigger a full reload instead of
 * editing rows.
 */
package com.elvania.crm.activity.contract;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.contract.ContractListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.contract.ContractInfo;
import com.elvania.crm.data.model.contract.ContractListInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.XCommonBottom;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 关联模块合同
 */
public class ContractOtherActivity extends CommonActivity
        implements PullToRefreshBase.OnRefreshListener2<ListView>, SwipeLayoutAdapter.ItemClickListener {

    private PullToRefreshListView listView;

    /**
     * Created once in findView around contractList, so the adapter and this activity share one
     * list.
     */
    private ContractListAdapter mAdapter;

    /**
     * Sent as the "module" parameter. It is also compared with the customer module name to decide
     * what the create screen receives.
     */
    private String module;

    /**
     * Id of the related record, sent as the "id" parameter and forwarded as customerId when
     * creating from a customer.
     */
    private String id;

    /**
     * Used only as customerName when the create screen is opened from a customer.
     */
    private String name;

    /**
     * Cleared on refresh and appended to on load-more by the success callback; the adapter reads
     * it too.
     */
    private List<ContractInfo> contractList = new ArrayList<ContractInfo>();

    /**
     * Page number from the last non-null response; a load-more request asks for one page beyond
     * it.
     */
    int mCurpage = 1;

    /**
     * Total pages from the last non-null response, checked with mCurpage by
     * ListUtil.setListCanLoadMore.
     */
    int totalPage = 1;

    private XCommonBottom bottomBar;

    /**
     * Copied from UserInfoUtil in initData and reapplied to the adapter on every
     * notifyDataSetChanged.
     */
    private String unit;

    /**
     * Handle of the request in flight, cancelled when loadData is called again.
     */
    private RequestResult<ContractListInfo> contractRequestResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run before loadData, because the request parameters read module and id.
        initData();
        loadData(true);

    }

    @Override
    protected int getLayoutResID() {
        return R.layout.oppo_list_activity;
    }

    @Override
    protected void findView() {
        super.findView();
        listView = (PullToRefreshListView) findViewById(R.id.oppo_list_listview);
        listView.setDefaultEmptyView();

        // The layout's search row and bottom bar are not used on this screen and are hidden.
        findViewById(R.id.oppo_ll_search).setVisibility(View.GONE);
        bottomBar = (XCommonBottom) findViewById(R.id.oppo_bottom_bar);
        bottomBar.setVisibility(View.GONE);
        mAdapter = new ContractListAdapter(this, contractList, this, employeeId);
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void setListener() {
        super.setListener();
        listView.setOnRefreshListener(this);
        listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                // Retries restart from page 1.
                loadData(true);
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        finish();
    }

    private void initData() {
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.contract_name);
        setTvRightNextDraw(R.mipmap.common_add);
        module = getIntent().getStringExtra("module");
        id = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name");
        unit = UserInfoUtil.unit;
    }

    @Override
    protected void onTvRightNextClick() {
        // The user needs the Contract "add" privilege to continue. Only when this list belongs to
        // a customer are the customer's id and name forwarded to the create screen.
        if (!DataUtils.isPrivileged("Contract", "add", employeeId)) { // 新建
            showToast(R.string.contract_no_add_permission);
        } else {
            Intent intent = new Intent(this, ContractCreatActivity.class);
            if (Common.Module.CUSTOMER.getName().equals(module)) {
                intent.putExtra("customerId", id);
                intent.putExtra("customerName", name);
                intent.putExtra("module", Common.Module.CUSTOMER.getName());
            }
            startActivityForResult(intent, RequestCode.CONTRACT_CREATE);
        }
    }

    /**
     * Shows the loading view, cancels any earlier request so only the latest response is merged,
     * and fetches one page. The callbacks update contractList, the adapter and the paging state.
     */
    private void loadData(final boolean isRefresh) {
        listView.showLoading(null);
        if (contractRequestResult != null) {
            contractRequestResult.cancle();
            contractRequestResult = null;
        }
        Map<String, String> paramsMap = getLoadDataParamsField(isRefresh);
        contractRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<ContractListInfo>>() {
        }.getType(), R.string.action_contract_listByModule, paramsMap, new SubRequestCallback<ContractListInfo>() {

            @Override
            public void success(ContractListInfo result) {
                try {
                    listView.onRefreshComplete(true);
                    // Clearing happens before the null check, so a refresh that returns a null
                    // result empties the list.
                    if (isRefresh) {// 刷新列表
                        contractList.clear();
                    }
                    if (result != null) {
                        // This endpoint returns its rows under getContractVO rather than a generic
                        // item list.
                        List<ContractInfo> reultDatas = result.getContractVO();
                        List<ContractInfo> datas = new ArrayList<ContractInfo>();
                        if (reultDatas != null) {
                            for (ContractInfo contractInfo : reultDatas) {
                                datas.add(contractInfo);
                            }
                        }
                        if (datas == null || datas.size() == 0) {
                            if (isRefresh) { // 刷新列表
                                showToast(R.string.common_no_data_tips);
                            } else {
                                showToast(R.string.common_no_more_data);
                            }
                        } else {
                            // Skips incoming items whose id, compared as a string, is already
                            // listed. For example, if the list holds 5 and 6 and the response
                            // brings 6 and 7, only 7 is added.
                            ArrayList<String> tempKey = new ArrayList<String>();
                            for (ContractInfo contractInfo : contractList) {
                                tempKey.add(String.valueOf(contractInfo.getId()));
                            }
                            for (ContractInfo contractInfo : datas) {
                                if (!tempKey.contains(String.valueOf(contractInfo.getId()))) {
                                    contractList.add(contractInfo);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("Exception: " + Utils.getStackTrace(e));
                } finally {
                    // The adapter is always refreshed, even after a caught exception. The page
                    // counters change only when the result is non-null.
                    if (ContractOtherActivity.this != null) {
                        if (isRefresh) {// 刷新列表
                            notifyDataSetChanged(contractList, true);
                        } else {
                            notifyDataSetChanged(contractList, false);
                        }
                        if (result != null) {
                            mCurpage = result.getCurrentPage();
                            totalPage = result.getTotalPages();
                        }
                        ListUtil.setListCanLoadMore(listView, totalPage, mCurpage);
                    }
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                // Failures leave contractList and the adapter as they were and show the error
                // view; clicking it reloads page 1.
                if (ContractOtherActivity.this != null) {
                    listView.onRefreshComplete();
                    listView.showError(null);
                }
            }

            @Override
            public void serverFailure(RetrofitError error) {
                if (ContractOtherActivity.this != null) {
                    listView.onRefreshComplete();
                    listView.showError(null);
                }
            }
        }, true);
    }

    /**
     * Page 1 on refresh, otherwise mCurpage + 1. The module, the related id and the current
     * employee as owner narrow the list to this record's contracts.
     */
    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (isRefresh) {// 刷新列表
            paramsMap.put("curpage", String.valueOf(1));
        } else { // 加载更多
            paramsMap.put("curpage", String.valueOf(mCurpage + 1));
        }
        paramsMap.put("module", module);
        paramsMap.put("id", id);
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        return paramsMap;
    }

    /**
     * Replaces the loading indicator with the empty view, then passes the list, the unit and the
     * employee id to the adapter.
     */
    private void notifyDataSetChanged(List<ContractInfo> datas, boolean unCheckAll) {
        listView.showEmpty(null);
        mAdapter.setListData(datas);
        mAdapter.setUnit(unit);
        mAdapter.setEmployeeId(employeeId);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(false);
    }

    @Override
    protected List<String> getActionsLocal() {
        List<String> actions = new ArrayList<String>();
        actions.add("com.action.contract.info.remove");
        actions.add("com.action.contract.info.update");
        return actions;
    }

    /**
     * Any remove or update broadcast with a bundle reloads page 1 instead of editing a single row.
     * On remove, the adapter's data is first set to null.
     */
    @Override
    protected void onBroadcastReceive(String action, Bundle data) {
        super.onBroadcastReceive(action, data);
        if (data != null) {
            if (mAdapter != null) {
                if ("com.action.contract.info.remove".equals(action)) {
                    mAdapter.setListData(null);
                    loadData(true);
                } else if ("com.action.contract.info.update".equals(action)) {
                    loadData(true);
                }
            }
        }
    }

    @Override
    public void onItemClick(View contentView, Object data, int position) {
        // Rows here are contracts themselves, so getId is the id sent to the home page.
        ContractInfo contractInfo = mAdapter.getItem(position);
        if (contractInfo != null) {
            Intent intent = new Intent(ContractOtherActivity.this, ContractHomePageActivity.class);
            intent.putExtra("id", String.valueOf(contractInfo.getId()));
            startActivity(intent);
        }
    }

    @Override
    public void onItemLongClick(View contentView, Object data, int position) {
    }
}
