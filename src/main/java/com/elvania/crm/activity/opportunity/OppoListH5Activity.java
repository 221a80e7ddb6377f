/*
 * Shows a paged, pull-to-refresh list of opportunities from the H5 list action, filtered by values
 * passed as extras in the launching Intent. onCreate sets the title and calls loadData(true).
 * loadData cancels any pending request, builds the parameters in getLoadDataParamsField, and on
 * success either replaces oppoList (refresh) or appends unseen items (load more). It then records
 * the server's page and hands the list to showData, which creates the adapter once and afterwards
 * only swaps its items. Pull gestures, the error view, local broadcasts and a transfer result feed
 * back into loadData or the adapter.
 */
package com.elvania.crm.activity.opportunity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.opportunity.OppoListAdapter;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.opportunity.OppoInfo;
import com.elvania.crm.data.model.opportunity.OppoPreInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.OperationListener;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.opportunity.OppoUtil;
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

public class OppoListH5Activity extends CommonActivity implements PullToRefreshBase.OnRefreshListener2<ListView>,
        SwipeLayoutAdapter.ItemClickListener<OppoInfo>, View.OnClickListener{


    private PullToRefreshListView listView;
    private XCommonBottom bottomBar;
    private LinearLayout expendList;

    /**
     * Last page number the server reported, not a local counter; a load-more asks for mCurrentPage
     * + 1, so after page 2 is shown a pull-up requests curpage 3.
     */
    private int mCurrentPage = 1;

    private OppoListAdapter adapter;
    /**
     * Accumulated rows shown by the adapter; null before the first successful load and again after
     * clearAndLoadData.
     */
    private List<OppoInfo> oppoList;

    /**
     * Handle of the in-flight list request, kept so the next loadData can cancel it before
     * starting another.
     */
    private RequestResult<OppoPreInfo> oppoRequestResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.push_bottom_in_emp, 0);
        // An absent or empty "topBarName" extra falls back to the generic oppo_all title.
        String topBarName = getIntent().getStringExtra("topBarName");
        if (StringUtils.hasLength(topBarName)) {
            getTopbarTitle().setText(topBarName);
        } else {
            getTopbarTitle().setText(R.string.oppo_all);
        }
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
        // Installs the empty view whose error click is wired in setListener to retry with a full
        // refresh.
        listView.setDefaultEmptyView();

        bottomBar = (XCommonBottom) findViewById(R.id.oppo_bottom_bar);
        // The bottom bar is hidden and expend_list is shown instead, acting as the close control
        // handled in onClick.
        bottomBar.setVisibility(View.GONE);        
        
        expendList = (LinearLayout) findViewById(R.id.expend_list);
        expendList.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setListener() {
        super.setListener();
        findViewById(R.id.oppo_ll_search).setVisibility(View.GONE);
        listView.setOnRefreshListener(this);
        listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData(true);
            }
        });
        
        expendList.setOnClickListener(this);
    }

    /**
     * Drops both the adapter's rows and oppoList before reloading, so the update broadcast
     * rebuilds from scratch instead of merging into stale rows.
     */
    private void clearAndLoadData(boolean isRefresh) {
        if (adapter != null) {
            adapter.setItems(null);
        }
        oppoList = null;
        loadData(isRefresh);
    }

    private void loadData(final boolean isRefresh) {
        // Cancelling the earlier request keeps only the latest response able to touch oppoList;
        // otherwise a slow load-more could land after a refresh and append to the new list.
        listView.showLoading(null);
        if (oppoRequestResult != null) {
            oppoRequestResult.cancle();
            oppoRequestResult = null;
        }

        Map<String, String> paramsMap = getLoadDataParamsField(isRefresh);
        oppoRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<OppoPreInfo>>() {}.getType(),
                R.string.action_oppo_H5_list, paramsMap, new SubRequestCallback<OppoPreInfo>() {

                    @Override
                    public void success(OppoPreInfo result) {

                        listView.showEmpty(null);
                        listView.onRefreshComplete(true);

                        // When the result or its items are null, oppoList, mCurrentPage and the
                        // adapter are all left unchanged.
                        if (result != null && result.getItems()!= null) {
                            if (isRefresh) {
                                oppoList = result.getItems();
                            } else {
                                List<OppoInfo> oppoInfosListMore = result.getItems();
                                // Load-more skips rows already present using OppoInfo equality, so
                                // a row that shifted across a page boundary is not shown twice.
                                if (oppoInfosListMore.size() > 0) {

                                    if (oppoList == null) {
                                        oppoList = new ArrayList<OppoInfo>();
                                    }

                                    for (OppoInfo oppoInfo : oppoInfosListMore) {
                                        if (!oppoList.contains(oppoInfo)) {
                                            oppoList.add(oppoInfo);
                                        }
                                    }

                                }
                            }
                            // Taking the page from the response keeps the next request in step
                            // with the server, and setListCanLoadMore uses the total page count to
                            // decide whether pull-up stays available.
                            mCurrentPage = result.getCurrentPage();
                            ListUtil.setListCanLoadMore(listView, result.getTotalPages(), mCurrentPage);
                            showData();
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // Stops the refresh indicator and shows the error view; tapping it reruns
                        // loadData(true).
                        if (OppoListH5Activity.this != null) {
                            listView.onRefreshComplete(true);
                            listView.showError(null);
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        if (OppoListH5Activity.this != null) {
                            listView.onRefreshComplete(true);
                            listView.showError(null);
                        }
                    }
                }, true);
    }

    /**
     * Refresh always asks for page 1, load-more for the page after mCurrentPage. The filter extras
     * are copied from the Intent as they are, so an absent extra is put in as null. startDate and
     * endDate are added only when non-empty. performanceType is always "1".
     */
    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (isRefresh) {
            paramsMap.put("curpage", String.valueOf(1)); // pageIndex，表示第几页数据，默认第1页
        } else {
            paramsMap.put("curpage", String.valueOf(mCurrentPage + 1)); // pageIndex，表示第几页数据，默认第1页
        }
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        paramsMap.put("performanceType", "1");
        paramsMap.put("performanceStyle", getIntent().getStringExtra("performanceStyle"));
        paramsMap.put("depIds", getIntent().getStringExtra("depIds"));
        paramsMap.put("createByIds", getIntent().getStringExtra("createByIds"));
        paramsMap.put("filterTime", getIntent().getStringExtra("filterTime"));
        paramsMap.put("city", getIntent().getStringExtra("city"));
        paramsMap.put("products", getIntent().getStringExtra("products"));
        paramsMap.put("cooperationStatus", getIntent().getStringExtra("cooperationStatus"));
        paramsMap.put("contractPaytype", getIntent().getStringExtra("contractPaytype"));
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
     * The first call creates the adapter with the unit from UserInfoUtil and a null module; later
     * calls only replace its items with the current oppoList.
     */
    private void showData() {
        // 初始化数据
        if (adapter == null) {
            adapter = new OppoListAdapter(this, oppoList, this, employeeId, null);
            adapter.setUnit(UserInfoUtil.unit);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(oppoList);
        }
    }

    /**
     * Opens the detail screen for the tapped opportunity through OppoUtil.
     */
    @Override
    public void onItemClick(View contentView, OppoInfo data, int position) {
        // opportunity detail
        OppoUtil.oppoToDetail(this, employeeId, data);
    }

    @Override
    public void onItemLongClick(View contentView, OppoInfo data, int position) {
    }

    /**
     * Pull-down reloads from page 1, replacing the list.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(true);
    }

    /**
     * Pull-up fetches the next page and appends it.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(false);
    }

    /**
     * Only a RESULT_OK return from OPPO_TRANSFER is handled. It needs the OppoInfo under "data"
     * and the Employee list under "employees". The employees are joined by DataUtils and sent with
     * the opportunity id, and the row is removed from the adapter once the transfer succeeds.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case RequestCode.OPPO_TRANSFER:
                if (data != null && data.getSerializableExtra("data") != null) {
                    final OppoInfo oppoInfo = (OppoInfo) data.getSerializableExtra("data");
                    @SuppressWarnings("unchecked")
                    List<Employee> eList = (List<Employee>) data.getSerializableExtra("employees");
                    if (eList != null) {
                        OppoUtil.oppoToTransferHttp(this, oppoInfo.getId() + "", employeeId,
                                DataUtils.employeeListToString(eList), new OperationListener() {

                                    @Override
                                    public void successful() {
                                        adapter.romoveItem(oppoInfo);

                                    };
                                });
                    }
                }
                break;
            }
        }
    }

    /**
     * Local broadcast actions this screen subscribes to; each is handled in onBroadcastReceive.
     */
    @Override
    protected List<String> getActionsLocal() {
        List<String> actions = new ArrayList<String>();
        actions.add("com.action.oppo.info.remove");
        actions.add("com.action.oppo.info.update");
        return actions;
    }

    @Override
    protected void onBroadcastReceive(String action, Bundle bundle) {
        // A remove broadcast drops the single opportunity carried under "data". An update
        // broadcast clears everything and reloads page 1.
        if ("com.action.oppo.info.remove".equals(action)) {
            OppoInfo oppoInfo = (OppoInfo) bundle.getSerializable("data");
            if (adapter != null) {
                adapter.romoveItem(oppoInfo);
            }
        } else if ("com.action.oppo.info.update".equals(action)) {
            clearAndLoadData(true);
        }
    }

    /**
     * expend_list closes the screen, and the transition set right after finish applies the
     * slide-out exit animation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.expend_list:
            this.finish();
            overridePendingTransition(0, R.anim.push_bottom_out_emp);
            break;
        }
    }

}
