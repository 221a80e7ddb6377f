/*
 * Lists the opportunities belonging to one customer or contact, given by the "module" and "id"
 * extras, as a paged pull-to-refresh list with an add button. onCreate runs initData to read the
 * extras, then loadData(true). loadData cancels any pending request and queries the listByModule
 * action with page, module, id and owner. Responses replace oppoList or extend it with rows whose
 * ids are new, and showData builds the adapter once. The add button opens OppoCreatActivity
 * prefilled for the record; a successful create later puts the list into its refreshing state, and
 * remove/update broadcasts edit or reload the list.
 */
package com.elvania.crm.activity.opportunity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.opportunity.OppoListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.opportunity.OppoInfo;
import com.elvania.crm.data.model.opportunity.OppoPreInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.Utils;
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

/**
 * 客户或联系人的商机列表
 */
public class OppoOtherActivity extends CommonActivity implements PullToRefreshBase.OnRefreshListener2<ListView>,
        SwipeLayoutAdapter.ItemClickListener<OppoInfo> {

    private PullToRefreshListView listView;
    private XCommonBottom bottomBar;

    /**
     * Any value other than the customer module name is treated as a contact when creating; module
     * is also sent as a request parameter and given to the adapter.
     */
    private String module;
    private String id;
    private String name;
    /**
     * Used only in the contact case, to pass the contact's customer on to the create screen.
     */
    private String customerId;
    private String customerName;

    /**
     * Page last reported by the server; load-more requests mCurrentPage + 1.
     */
    private int mCurrentPage = 1;

    private OppoListAdapter adapter;
    private List<OppoInfo> oppoList;
    /**
     * Unit reported by each refresh response; it reaches the adapter only when showData first
     * creates it.
     */
    private String currentUnit;

    private RequestResult<OppoPreInfo> oppoRequestResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        findViewById(R.id.oppo_ll_search).setVisibility(View.GONE);

        bottomBar = (XCommonBottom) findViewById(R.id.oppo_bottom_bar);
        bottomBar.setVisibility(View.GONE);
    }

    @Override
    protected void setListener() {
        super.setListener();
        listView.setOnRefreshListener(this);
        listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData(true);
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        this.finish();
    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        //new oppo
        if (!DataUtils.isPrivileged("Opportunity", "add", employeeId)) {
            Utils.showNoPrivilegesTips();
        } else {
            Intent intent = new Intent(OppoOtherActivity.this, OppoCreatActivity.class);
            // For a customer, the record itself is the customer. Otherwise the record is passed as
            // the contact and the separately supplied customer fields are passed along with it.
            if (Common.Module.CUSTOMER.getName().equals(module)) {
                intent.putExtra("customerId", id);
                intent.putExtra("customerName", name);
                intent.putExtra("module", Common.Module.CUSTOMER.getName());
            } else {
                intent.putExtra("customerId", customerId);
                intent.putExtra("customerName", customerName);
                intent.putExtra("contactId", id);
                intent.putExtra("contactName", name);
                intent.putExtra("module", Common.Module.CONTACT.getName());

            }
            // The OPPO_CREATE request code is what onActivityResult waits for before refreshing.
            startActivityForResult(intent, RequestCode.OPPO_CREATE);
        }
    }

    // module : customer/contact  联系人/客户
   
    private void initData() {
        // Sets up the top bar and reads the extras. It must run before loadData, because the
        // request parameters use module and id.
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.oppo_name);

        setTvRightNextDraw(R.mipmap.common_add);

        module = getIntent().getStringExtra("module");
        id = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name");
        customerId = getIntent().getStringExtra("customerId");
        customerName = getIntent().getStringExtra("customerName");
    }

    private void clearAndLoadData(boolean isRefresh) {
        if (adapter != null) {
            adapter.setItems(null);
        }
        oppoList = null;
        loadData(isRefresh);
    }

    private void loadData(final boolean isRefresh) {
        listView.showLoading(null);

        if (oppoRequestResult != null) {
            oppoRequestResult.cancle();
            oppoRequestResult = null;
        }

        Map<String, String> paramsMap = getLoadDataParamsField(isRefresh);
        oppoRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<OppoPreInfo>>() {}.getType(),
                R.string.action_oppo_listByModule, paramsMap, new SubRequestCallback<OppoPreInfo>() {

                    @Override
                    public void success(OppoPreInfo result) {

                        listView.onRefreshComplete(true);

                        // Paging and the empty state are updated for any non-null result. On
                        // refresh, even a null opportunity list is passed to showData, followed by
                        // a no-data toast.
                        if (result != null) {
                            mCurrentPage = result.getCurrentPage();
                            ListUtil.setListCanLoadMore(listView, result.getTotalPages(), mCurrentPage);
                            listView.showEmpty(null);
                            if (isRefresh) {
                                currentUnit = result.getUnit();
                                oppoList = result.getOpportunitys();
                                showData(oppoList);

                                if (oppoList == null) {
                                    Utils.showToast(R.string.common_no_data_tips);
                                }
                            } else {
                                List<OppoInfo> oppoInfosListMore = result.getOpportunitys();
                                if (oppoInfosListMore != null && oppoInfosListMore.size() > 0) {
                                    if (oppoList == null) {
                                        oppoList = new ArrayList<OppoInfo>();
                                    }

                                    // Existing ids are collected first, so duplicates are judged
                                    // by id alone. For example, existing ids [5, 7] and incoming
                                    // [7, 9] append only 9.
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
                                } else {
                                    // An empty or missing page leaves the list as it is and shows
                                    // a no-more-data toast.
                                    Utils.showToast(R.string.common_no_more_data);
                                }

                            }
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // Errors stop the refresh indicator and show the error view, whose click
                        // retries with a full refresh.
                        listView.onRefreshComplete(true);
                        listView.showError(null);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        listView.onRefreshComplete(true);
                        listView.showError(null);
                    }
                }, true);
    }

    /**
     * Refresh requests page 1 and load-more requests mCurrentPage + 1, together with the record's
     * module and id and the current employee as owner.
     */
    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (isRefresh) {
            paramsMap.put("curpage", String.valueOf(1)); // pageIndex，表示第几页数据，默认第1页
        } else {
            paramsMap.put("curpage", String.valueOf(mCurrentPage + 1)); // pageIndex，表示第几页数据，默认第1页
        }

        paramsMap.put("module", module);
        paramsMap.put("id", id);
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));

        return paramsMap;
    }

    /**
     * Builds the adapter on first use with currentUnit and module; afterwards it only swaps in the
     * given list.
     */
    private void showData(List<OppoInfo> oppoInfos) {
        // 初始化数据
        if (adapter == null) {
            adapter = new OppoListAdapter(this, oppoInfos, this, employeeId, module);
            adapter.setUnit(currentUnit);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(oppoInfos);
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

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(false);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case RequestCode.OPPO_CREATE:
            	// After a successful create, waits 250 ms and then puts the list into its
            	// refreshing state instead of calling loadData directly.
            	listView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						 listView.setRefreshing();
					}
				}, 250);
                break;
            default:
                break;
            }
        }
    }

    @Override
    protected List<String> getActionsLocal() {
        // Local broadcast actions this screen subscribes to, handled in onBroadcastReceive.
        List<String> actions = new ArrayList<String>();
        actions.add("com.action.oppo.info.remove");
        actions.add("com.action.oppo.info.update");
        return actions;
    }

    @Override
    protected void onBroadcastReceive(String action, Bundle bundle) {
        // A remove broadcast drops the opportunity carried under "data". An update broadcast
        // clears the list and reloads page 1.
        if ("com.action.oppo.info.remove".equals(action)) {
            OppoInfo oppoInfo = (OppoInfo) bundle.getSerializable("data");
            if (adapter != null) {
                adapter.romoveItem(oppoInfo);
            }
        } else if ("com.action.oppo.info.update".equals(action)) {
            clearAndLoadData(true);
        }
    }

}
