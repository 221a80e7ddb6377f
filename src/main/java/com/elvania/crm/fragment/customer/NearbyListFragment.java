/*
 * Shows the customers near the device's current location as a paged, pull-to-refresh list, with
 * tabs that filter it to all customers, customers with no owner id, or customers with an owner id.
 * The hosting activity must implement INearCustomerOperate, which supplies the location and
 * handles the back and map-switch actions. onActivityCreated relies on findView having already
 * bound the views and built the adapter. loadData cancels any in-flight request, asks the server
 * for a page around curLocation, saves the returned customers locally, accumulates them in
 * allCustomers and redraws through the selected tab filter. Broadcasts about removed or updated
 * customers either prune the shown lists or reload page one.
 */
package com.elvania.crm.fragment.customer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.SearchNetWorkActivity;
import com.elvania.crm.activity.customer.CustomerHomePageActivity2;
import com.elvania.crm.activity.customer.INearCustomerOperate;
import com.elvania.crm.activity.customer.MyCollectCustomerActivity;
import com.elvania.crm.adapter.customer.CustomerListAdapter;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.customer.CustomerDaoImpl;
import com.elvania.crm.task.FunctionUpgradeTask;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.customer.HighSeasCusomerOperation;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class NearbyListFragment extends CommonFragment implements SwipeLayoutAdapter.ItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener {

    private PullToRefreshListView listView;
    private TextView tvAll;
    private TextView tvHighSea;
    private TextView tvMine;
    /**
     * Selected tab, read by showData: 0 shows every customer, 1 only those whose owner id is null,
     * 2 only those whose owner id is set.
     */
    private int mCurrentType = 0;
    /**
     * Handle of the one outstanding request, if any; loadData and onDestroy cancel it so an older
     * response cannot land after a newer one or after teardown.
     */
    private RequestResult<PageList<Customer>> remoteDataRequestResult;
    private CustomerListAdapter mAdapter;
    /**
     * Page number last reported by the server; a pull-up asks for currentPage + 1.
     */
    private int currentPage;
    /**
     * Set by setLocation, or fetched from the host by loadData when still null; the request
     * parameters and the search screen both need it.
     */
    private AMapLocation curLocation;
    private RelativeLayout mLoading;
    private CustomerDaoImpl custDao;
    private HighSeasCusomerOperation highSeasCusomerOperation;
    /**
     * Stays false when no login is stored, and is false when isActivated is "N"; false hides the
     * tab header.
     */
    private boolean isHighSeaActived;
    /**
     * Customers from every page loaded so far, cleared when page 1 arrives; null until the first
     * successful response, which keeps the tab clicks inert.
     */
    private List<Customer> allCustomers;
    /**
     * The host activity cast to INearCustomerOperate; the cast fails if the activity does not
     * implement it.
     */
    INearCustomerOperate operater;

    public NearbyListFragment() {

        super();

    }

    /**
     * Request codes for the search screen and the customer page; only a RESULT_OK from the
     * customer page triggers a refresh.
     */
    static final int REQUEST_SEARCH_CODE = 40004;
    static final int REQUEST_CODE = 40003;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        getTopbarTitle().setText(R.string.customer_nearby);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextDraw(R.mipmap.nearby_map);
        setTvRightLastDraw(R.mipmap.my_collection_white);
        // Matches the initial mCurrentType of 0.
        tvAll.setSelected(true);

        // A failure here is only logged, leaving custDao null.
        try {
            custDao = (CustomerDaoImpl) DBHelper.getInstance().getDao(Customer.class);
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        highSeasCusomerOperation = new HighSeasCusomerOperation(getActivity(), employeeId);
        // The adapter is created in findView, so it normally exists by now and receives the
        // operation helper.
        if (mAdapter != null)
            mAdapter.setHighSeasCusomerOperation(highSeasCusomerOperation);

        operater = (INearCustomerOperate) getActivity();

        // This only checks that a location exists; loadData asks the host again because
        // curLocation is still null, then keeps the answer.
        AMapLocation location = operater.onNeedLocation(0);

        if (location != null) {
            loadData(true, true);
        }
    }

    @Override
    protected List<String> getActionsLocal() {

        // The three broadcast actions this fragment subscribes to, each handled in
        // onBroadcastReceive.
        List<String> actions = new ArrayList<String>();
        actions.add("com.action.customer.info.remove");
        actions.add("com.action.customer.info.update");
        actions.add("com.action.highseascustomer.info.update");
        return actions;
    }

    @Override
    protected void onBroadcastReceive(String action, Bundle data) {

        if ("com.action.customer.info.remove".equals(action)) {
            // Ids arrive as strings; Long.valueOf throws on a non-numeric one.
            List<String> customerIds = (List<String>) data.getSerializable("key_customers");
            if (allCustomers == null || customerIds == null)
                return;

            List<Customer> customers = new ArrayList<Customer>();
            for (int i = 0; i < customerIds.size(); i++) {
                // Id-only placeholders; removeAll matches them against loaded customers through
                // Customer.equals.
                Customer customer = new Customer(Long.valueOf(customerIds.get(i)));
                customers.add(customer);
            }
            allCustomers.removeAll(customers);
            if (mAdapter != null) {
                List<Customer> items = mAdapter.getItems();
                if (items != null) {
                    // Under tabs 1 and 2 the adapter holds its own filtered list, so both that
                    // list and allCustomers are pruned.
                    items.removeAll(customers);
                    mAdapter.notifyDataSetChanged();
                }
                mAdapter.unCheckAllItems();
            }

        } else if ("com.action.customer.info.update".equals(action) || "com.action.highseascustomer.info.update".equals(action)) {
            // Either update action reloads page 1 without the loading overlay.
            loadData(true, false);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SEARCH_CODE:
                    break;
                case REQUEST_CODE:
                    // A 250 ms delay before switching the list into its refreshing state on return
                    // from a customer page.
                    listView.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            listView.setRefreshing(true);
                        }
                    }, 250);
                    break;
            }

        }

    }

    @Override
    protected void findView(View contentView) {

        super.findView(contentView);
        Login login = MainApplication.getInstance().getPreferces().getLogin();
        if (login != null) {
            // Any value other than "N", including null, counts as activated.
            if ("N".equals(login.getIsActivated())) {
                isHighSeaActived = false;
            } else {
                isHighSeaActived = true;
            }
        }
        listView = (PullToRefreshListView) contentView.findViewById(R.id.list_listView);
        listView.setDefaultEmptyView();
        listView.setOnRefreshListener(this);
        // The adapter starts with no items; list type 1 is passed before the adapter is attached.
        mAdapter = new CustomerListAdapter(getActivity(), null, this, employeeId);
        mAdapter.setListType(1);
        listView.setAdapter(mAdapter);
        tvAll = (TextView) contentView.findViewById(R.id.list_all);
        tvHighSea = (TextView) contentView.findViewById(R.id.list_highsea);
        tvMine = (TextView) contentView.findViewById(R.id.list_mine);
        mLoading = (RelativeLayout) contentView.findViewById(R.id.nearby_list_loading);

        // Each tab and its separator line is shown only when the user holds the matching query
        // privilege.
        boolean customerPool = DataUtils.isPrivileged("CustomerPool", "query", DataUtils.getUserId());
        boolean customer = DataUtils.isPrivileged("Customer", "query", DataUtils.getUserId());
        if (customerPool) {
            tvHighSea.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.line_one).setVisibility(View.VISIBLE);
        } else {
            tvHighSea.setVisibility(View.GONE);
            contentView.findViewById(R.id.line_one).setVisibility(View.GONE);
        }

        if (customer) {
            tvMine.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.line_two).setVisibility(View.VISIBLE);
        } else {
            tvMine.setVisibility(View.GONE);
            contentView.findViewById(R.id.line_two).setVisibility(View.GONE);
        }

        if (!isHighSeaActived) {
            contentView.findViewById(R.id.header).setVisibility(View.GONE);
        }

        contentView.findViewById(R.id.ll_search).setOnClickListener(this);
    }

    @Override
    protected void setListener() {

        super.setListener();
        // Tapping the error view retries from page 1 with the loading overlay.
        listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {

                loadData(true, true);
            }
        });
        tvAll.setOnClickListener(this);
        tvMine.setOnClickListener(this);
        tvHighSea.setOnClickListener(this);
    }

    @Override
    protected void onTvLeftClick() {

        operater.OnFinish();
    }

    @Override
    protected void onTvRightNextClick() {
        MobclickAgent.onEvent(getActivity(), "ai_City_switch");
        // Hands control to the host to switch to the map view.
        operater.changeToMap();
    }

    @Override
    protected void onTvRightLastClick() {
        MobclickAgent.onEvent(getActivity(), "ai_My_collection_of_customers");
        Intent intent = new Intent(getActivity(), MyCollectCustomerActivity.class);
        startActivity(intent);
    }

    @Override
    protected int getLayoutResID() {

        return R.layout.nearby_list;
    }

    public void setLocation(AMapLocation location) {

        // A new location always restarts from page 1 with the overlay.
        curLocation = location;
        loadData(true, true);
    }

    private void loadData(boolean isRefresh, boolean showProgress) {

        // Without a location the pull spinner is stopped and no request is sent.
        if (curLocation == null) {
            AMapLocation location = operater.onNeedLocation(0);
            if (location == null) {
                listView.onRefreshComplete();
                return;
            }
            curLocation = location;

        }

        if (remoteDataRequestResult != null) {
            remoteDataRequestResult.cancle();
            remoteDataRequestResult = null;
        }

        if (showProgress) {
            listView.showLoading("正在搜索附近的客户...");
        }

        remoteDataRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<PageList<Customer>>>() {
        }.getType(), R.string.action_getNearByCustomers, getLoadNearByCustomerParamsField(isRefresh),
                new SubRequestCallback<PageList<Customer>>() {

                    @Override
                    public void success(PageList<Customer> result) {
                        mLoading.setVisibility(View.GONE);
                        try {
                            listView.onRefreshComplete(true);
                            // Pull-up stays enabled only while pages remain: page 2 of 3 gives
                            // BOTH, page 3 of 3 gives PULL_FROM_START.
                            if (result.getCurrentPage() < result.getTotalPages()) {
                                listView.setMode(PullToRefreshBase.Mode.BOTH);
                            } else {
                                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            }

                            // Clears a previous error or loading state so an empty result shows
                            // the empty view.
                            listView.showEmpty(null);
                            Log.e("附近的客户", "listView.showEmpty(null);");
                            currentPage = result.getCurrentPage();

                            List<Customer> items = result.getItems();
                            // Items are saved under the current user id before they are displayed.
                            custDao.saveOrUpdateCustomer(items, DataUtils.getUserId());
                            if (allCustomers == null) {
                                allCustomers = new ArrayList<Customer>();
                            }

                            // Page 1 replaces the accumulated list and later pages append: 20 on
                            // page 1 then 20 on page 2 leave 40.
                            if (currentPage == 1) {
                                allCustomers.clear();
                            }
                            if (items != null) {
                                allCustomers.addAll(items);
                            }

                            showData();

                        } catch (Exception e) {
                            // Any exception while handling the page is logged and the list keeps
                            // whatever it showed before.
                            logger.error("Exception:" + Utils.getStackTrace(e));
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        mLoading.setVisibility(View.GONE);
                        listView.onRefreshComplete();
                        // The error view carries the retry listener set in setListener.
                        listView.showError(null);
                        Log.e("附近的客户", "listView.showError(null);");
                        if (resultCode == 999666) { // 版本过低，提示升级
                            new FunctionUpgradeTask(getActivity(), errorMessage).execute();
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        mLoading.setVisibility(View.GONE);
                        listView.onRefreshComplete();
                        listView.showError(null);
                        Log.e("附近的客户", "listView.showError(null);");
                    }
                }, true);

    }

    /**
     * Needs curLocation to be non-null, which loadData ensures before calling this.
     */
    private Map<String, String> getLoadNearByCustomerParamsField(boolean isRefresh) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (isRefresh) {
            paramsMap.put("curpage", String.valueOf(1));
        } else {
            // With currentPage 2 this sends curpage "3".
            paramsMap.put("curpage", String.valueOf(currentPage + 1));
        }
        paramsMap.put("lat", String.valueOf(curLocation.getLatitude()));
        paramsMap.put("lng", String.valueOf(curLocation.getLongitude()));
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(DataUtils.getUserId()));
        return paramsMap;
    }

    private void showData(List<Customer> datas) {
        if (currentPage > 1) {
            List<Customer> items = mAdapter.getItems();
            if (items == null) {
                return;
            }
            if (datas != null) {
                items.addAll(datas);
                mAdapter.setItems(items);
                mAdapter.notifyDataSetChanged();
            }

        } else {
            mAdapter.setItems(datas);
            mAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Rebuilds the adapter contents from allCustomers for the selected tab; callers make sure
     * allCustomers is non-null.
     */
    private void showData() {

        switch (mCurrentType) {
            case 0: // 全部
                // Tab 0 hands over allCustomers itself rather than a filtered copy.
                mAdapter.setItems(allCustomers);
                mAdapter.notifyDataSetChanged();
                break;
            case 1: // highsea
            case 2: // mine
                List<Customer> hCustomers = new ArrayList<Customer>();
                for (Customer customer : allCustomers) {
                    // Owner id null versus set is the only difference between tabs 1 and 2.
                    if (mCurrentType == 1 && customer.getOwnerId() == null) {
                        hCustomers.add(customer);
                    } else if (mCurrentType == 2 && customer.getOwnerId() != null) {
                        hCustomers.add(customer);
                    }
                }
                mAdapter.setItems(hCustomers);
                mAdapter.notifyDataSetChanged();
                break;
        }

    }

    @Override
    public void onItemClick(View contentView, Object data, int position) {

        Customer customer = (Customer) data;
        Intent intent = new Intent(getActivity(), CustomerHomePageActivity2.class);
        // Id and name are both passed as strings; String.valueOf turns a null name into "null".
        intent.putExtra("custId", String.valueOf(customer.getId()));
        intent.putExtra("custName", String.valueOf(customer.getName()));
        // Started for a result so that a RESULT_OK return refreshes this list.
        startActivityForResult(intent, REQUEST_CODE);

    }

    @Override
    public void onItemLongClick(View contentView, Object data, int position) {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

        // Pull-down reloads page 1 without the overlay.
        loadData(true, false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

        // Pull-up fetches currentPage + 1 and appends it.
        loadData(false, false);
    }

    @Override
    public void onDestroy() {

        // Cancelling here keeps a late response from touching views after the fragment is
        // destroyed.
        if (remoteDataRequestResult != null) {

            remoteDataRequestResult.cancle();
            remoteDataRequestResult = null;
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ll_search:
                MobclickAgent.onEvent(getActivity(), "ai_search");
                // Search opens only once a location is known, passing its coordinates and the
                // employee id.
                if (curLocation != null) {
                    Intent intent = new Intent(getActivity(), SearchNetWorkActivity.class);
                    intent.putExtra("search_type", 100061);
                    intent.putExtra("search_id", employeeId);
                    intent.putExtra("lat", curLocation.getLatitude());
                    intent.putExtra("lng", curLocation.getLongitude());
                    startActivityForResult(intent, REQUEST_SEARCH_CODE);
                }

                break;
            case R.id.list_all:
                MobclickAgent.onEvent(getActivity(), "ai_All_customer");
                // Switching tabs refilters the loaded customers locally without a new request, and
                // only when data exists and the tab actually changes.
                if (allCustomers != null && mCurrentType != 0) {
                    mCurrentType = 0;
                    showData();
                    tvAll.setSelected(true);
                    tvHighSea.setSelected(false);
                    tvMine.setSelected(false);
                }
                break;
            case R.id.list_highsea:
                MobclickAgent.onEvent(getActivity(), "ai_High_seas_customer");
                if (allCustomers != null && mCurrentType != 1) {
                    mCurrentType = 1;
                    showData();
                    tvAll.setSelected(false);
                    tvHighSea.setSelected(true);
                    tvMine.setSelected(false);
                }

                break;
            case R.id.list_mine:
                MobclickAgent.onEvent(getActivity(), "ai_My_client");
                if (allCustomers != null && mCurrentType != 2) {
                    mCurrentType = 2;
                    showData();
                    tvAll.setSelected(false);
                    tvHighSea.setSelected(false);
                    tvMine.setSelected(true);
                }
                break;

        }
    }

}
