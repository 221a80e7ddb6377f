/*
 * Shows a paged, pull-to-refresh list of opportunities loaded from the server and lets the user
 * pick one to return to the caller. Tapping an item, if the employee has detail privilege, returns
 * it as a one-element CombboxValue list under the "data" extra with RESULT_OK. The search button
 * opens ApprovalSearchNetWorkActivity with type 30001, and any RESULT_OK coming back from it is
 * passed through unchanged. loadData cancels any request still running and sends the page number
 * from getLoadDataParamsField. On success it replaces the list or appends to it, records the
 * server's current page, updates whether more pages can load, and hands the list to the adapter.
 */
package com.elvania.crm.activity.approval;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.approval.ApprovalOppoListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.opportunity.OppoInfo;
import com.elvania.crm.data.model.opportunity.OppoPreInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.filter.FilterUtil;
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

public class ApprovalOppoListActivity extends CommonActivity implements PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener, SwipeLayoutAdapter.ItemClickListener<OppoInfo> {
    private ViewGroup rootView;
    private ApprovalOppoListAdapter adapter;
    private PullToRefreshListView listView;
    private BaseEmptyView emptyView;
    private List<OppoInfo> oppoList;
    private String title;
    private boolean isRadio;
    private List<CombboxValue> items;
    private Common.Module module;
    private FilterUtil filterUtil;
    private String filterString;
    final int TYPE_ALL = 0;// 全部
    /**
     * Sent as the orderBy parameter of every list request, always paired with desc=1.
     */
    private String sortType = "createdDate";
    /**
     * Holds the page number last reported by the server. A load-more request asks for the page
     * after it: after page 2, a pull-up sends curpage=3.
     */
    private int mCurrentPage = 1;
    private int mType = 0;
    private SearchDataSetHolder searchDataSetHolder = new SearchDataSetHolder<Object>();
    private List<FilterItem> filterItemsList;
    /**
     * Handle of the list request in flight, kept so the next loadData can cancel it before
     * starting another.
     */
    private RequestResult<OppoPreInfo> oppoRequestResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        Intent i = getIntent();
        if (null != i) {
            isRadio = i.getBooleanExtra("isRadio", false);
            title = i.getStringExtra("label");// 添加选项Title
            items = (ArrayList<CombboxValue>) i.getSerializableExtra("data");
            module = (Common.Module) i.getSerializableExtra("module");
        }
        // The topbar title and the search icon are set only when the caller passed a non-empty
        // "label" extra.
        if(!TextUtils.isEmpty(title)){
            getTopbarTitle().setText(title);
            setTvRightNextDraw(R.mipmap.common_search);
        }
        // employeeId is the inherited field; it feeds the adapter, the privilege check on tap and
        // the search_id passed to the search screen.
        employeeId = DataUtils.getModuleEmpId(Common.ModuleName.OPPORTUNITY);
        loadData(true);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.approvaloppo_list_activity;
    }

    @Override
    protected void findView() {
        super.findView();
        listView = (PullToRefreshListView) findViewById(R.id.oppo_list_listview);
        listView.setDefaultEmptyView();
        rootView = (ViewGroup) findViewById(R.id.oppo_root_view);
        emptyView = (BaseEmptyView) findViewById(R.id.emptyview);
    }

    @Override
    protected void setListener() {
        super.setListener();
        findViewById(R.id.et_cancel).setOnClickListener(this);
        findViewById(R.id.et_search).setOnClickListener(this);
        listView.setOnRefreshListener(this);
        // The activity's own empty view and the list's empty view both retry with a full refresh
        // from page 1.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData(true);
            }
        });
        listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData(true);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        finish();
    }

    private void loadData(boolean isRefresh) {
        listView.showLoading(null);
        // Cancelling the old request first keeps a slow older response from replacing or appending
        // to the list after a newer load has started.
        if (oppoRequestResult != null) {
            oppoRequestResult.cancle();
            oppoRequestResult = null;
        }
        Map<String, String> paramsMap = getLoadDataParamsField(isRefresh);
        oppoRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<OppoPreInfo>>() {
        }.getType(), R.string.action_oppo_list, paramsMap, new SubRequestCallback<OppoPreInfo>() {
            @Override
            public void success(OppoPreInfo result) {
                // The loading state and the refresh animation end on every success, even when the
                // result or its items are null; in that case the list and the page counter stay as
                // they were.
                listView.showEmpty(null);
                listView.onRefreshComplete(true);
                if (null == result || null == result.getItems()) {
                    return;
                }
                // A refresh replaces the list outright. A load-more appends only items not already
                // present by OppoInfo.equals, so an item that shifted between pages is not shown
                // twice.
                if (isRefresh) {
                    oppoList = result.getItems();
                } else {
                    List<OppoInfo> oppoInfosListMore = result.getItems();
                    if (oppoInfosListMore.size() > 0) {
                        if (null == oppoList) {
                            oppoList = new ArrayList<>();
                        }
                        for (OppoInfo oppoInfo : oppoInfosListMore) {
                            if (!oppoList.contains(oppoInfo)) {
                                oppoList.add(oppoInfo);
                            }
                        }
                    }
                }
                // The page is taken from the response rather than incremented locally; ListUtil
                // compares it with the total page count to decide whether pull-up loading stays
                // available.
                mCurrentPage = result.getCurrentPage();
                ListUtil.setListCanLoadMore(listView, result.getTotalPages(), mCurrentPage);
                showData();
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                if (ApprovalOppoListActivity.this != null) {
                    // Both failure paths end the refresh and show the error view, whose tap reruns
                    // loadData(true).
                    listView.onRefreshComplete(true);
                    listView.showError(null);
                }
            }

            @Override
            public void serverFailure(RetrofitError error) {
                if (ApprovalOppoListActivity.this != null) {
                    listView.onRefreshComplete(true);
                    listView.showError(null);
                }
            }
        }, true);
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        // A refresh always asks for page 1; a load-more asks for mCurrentPage + 1.
        if (isRefresh) {
            paramsMap.put("curpage", String.valueOf(1));
        } else {
            paramsMap.put("curpage", String.valueOf(mCurrentPage + 1));
        }
        paramsMap.put("orderBy", sortType);
        paramsMap.put("desc", "1");
        return paramsMap;
    }

    private void showData() {
        // The adapter is built once, on the first successful load; later loads only swap its
        // items.
        if (null == adapter) {
            adapter = new ApprovalOppoListAdapter(this, oppoList, this, employeeId, null);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(oppoList);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(View contentView, OppoInfo data, int position) {
        // The privilege check uses the module's employeeId. The chosen opportunity's id and name
        // are packed into a CombboxValue and put on the launching intent under "data", the same
        // key the caller used for its input, so the caller's other extras go back too.
        if (DataUtils.isPrivileged("Opportunity", "detail", employeeId)) {
            ArrayList<CombboxValue> selectedItems = new ArrayList<CombboxValue>();
            CombboxValue value = new CombboxValue();
            value.setId(data.getId());
            value.setLabel(data.getName());
            selectedItems.add(value);
            Intent intent = getIntent();
            intent.putExtra("data", selectedItems);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Utils.showToast("没有查看详情权限");
        }
    }

    @Override
    public void onItemLongClick(View contentView, OppoInfo data, int position) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.et_search: {// 搜索
            MobclickAgent.onEvent(this, "z_search");
            Intent intent = new Intent(this, ApprovalSearchNetWorkActivity.class);
            intent.putExtra("search_type", 30001);
            intent.putExtra("search_id", employeeId);
            // Request code 40004 is not checked in onActivityResult, so any RESULT_OK from the
            // search screen is forwarded.
            startActivityForResult(intent, 40004);
            break;
        }
        case R.id.et_cancel:// 取消
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * The topbar search icon opens the same search as et_search and logs a different analytics
     * event.
     */
    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        MobclickAgent.onEvent(this, "zz_search");

        Intent intent = new Intent(this, ApprovalSearchNetWorkActivity.class);
        intent.putExtra("search_type", 30001);
        intent.putExtra("search_id", employeeId);
        startActivityForResult(intent, 40004);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The search screen's result intent is handed straight to this screen's caller, and both
        // screens close.
        if (resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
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
    protected void onDestroy() {
        super.onDestroy();
        if (filterUtil != null) {
            filterUtil.cancelHttp();
            filterUtil = null;
        }
    }
}
