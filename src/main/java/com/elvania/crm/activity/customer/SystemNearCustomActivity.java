/*
 * Shows the customers the server reports as near a given customer. onCreate reads an optional
 * Customer from the "data" extra, puts the list into its loading state and calls loadData.
 * loadData sends that customer's coordinates and id plus the current user id, and the reply fills
 * the CustomerListAdapter built in findView. A pull-down refresh and each of the three local
 * customer broadcasts run loadData again. Tapping a row opens that customer's home page.
 */
package com.elvania.crm.activity.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.customer.CustomerListAdapter;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.customer.HighSeasCusomerOperation;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 系统内附近客户
 *
 */
public class SystemNearCustomActivity extends CommonActivity implements SwipeLayoutAdapter.ItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener, AMapLocationListener {
    /**
     * The list also shows the loading, empty and error states, and only pull-down refresh is
     * handled.
     */
    private PullToRefreshListView listView;

    private CustomerListAdapter mAdapter;

    private HighSeasCusomerOperation highSeasCusomerOperation;

    /**
     * This is the centre customer taken from the "data" extra. It stays null when the extra is
     * absent, and then loadData sends no lat, lng or id.
     */
    private Customer customer;

    private AMapLocation curLocation;

    /**
     * This is the pending nearby request, kept so that loadData can drop it before starting
     * another one.
     */
    private RequestResult<PageList<Customer>> nearRequestResult;;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTopbarTitle().setText(R.string.customer_nearby);
        setTvLeft(0, R.mipmap.common_back);
        Serializable serial = getIntent().getSerializableExtra("data");
        // The extra is cast only when it is present, so otherwise customer keeps its null default.
        if (serial != null) {
            customer = (Customer) getIntent().getSerializableExtra("data");
        }
        // The list shows the loading state until one of the request callbacks replaces it with the
        // empty or error state.
        listView.showLoading(null);
        loadData();
    }

    @Override
    protected void findView() {
        super.findView();
        listView = (PullToRefreshListView) findViewById(R.id.list_listView);
        listView.setDefaultEmptyView();
        listView.setOnRefreshListener(this);
        // The adapter starts with no items and sends row clicks back to this activity.
        mAdapter = new CustomerListAdapter(this, null, this, employeeId);
        highSeasCusomerOperation = new HighSeasCusomerOperation(this, employeeId);
        if (mAdapter != null) {
            mAdapter.setHighSeasCusomerOperation(highSeasCusomerOperation);
        }
        mAdapter.setListType(1);
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.system_nearby_list;
    }

    private void loadData() {
        // Any earlier request is cancelled first, so only one nearby request is pending at a time.
        if(nearRequestResult != null){
            nearRequestResult.cancle();
            nearRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (customer != null) {
            paramsMap.put("lat", String.valueOf(customer.getLat()));
            paramsMap.put("lng", String.valueOf(customer.getLng()));
            paramsMap.put("id", String.valueOf(customer.getId()));
        }
        // The owner id is always sent, even when there is no centre customer.
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(DataUtils.getUserId()));
        // The anonymous TypeToken subclass captures the generic type Result<PageList<Customer>>,
        // which a plain class literal cannot express, so the reply can be parsed into a page of
        // customers.
        Type type = new TypeToken<Result<PageList<Customer>>>() {
        }.getType();
        nearRequestResult = HttpRequestProxy.getInstance().request(type, R.string.action_system_getNearByCustomers, paramsMap,
                new SubRequestCallback<PageList<Customer>>() {
                    @Override
                    public void success(PageList<Customer> pageList) {
                        // This leaves the loading state and ends the pull gesture before the new
                        // rows are bound.
                        listView.showEmpty(null);
                        listView.onRefreshComplete(true);
                        // Refresh is limited to pulling from the start, the only direction that
                        // onPullDownToRefresh acts on.
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        // The page's items replace the adapter's rows rather than being added to
                        // them, so each reload shows a single page.
                        mAdapter.setItems(pageList.getItems());
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void responseError(int code, String msg) {
                        // Both failure paths end the pull gesture and show the error state, and
                        // the adapter's earlier rows are not changed.
                        listView.onRefreshComplete();
                        listView.showError(null);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        listView.onRefreshComplete();
                        listView.showError(null);
                    }
                }, true);
    }

    @Override
    public void onItemClick(View view, Object obj, int type) {
        // The adapter passes the clicked row's Customer. This local variable hides the
        // centre-customer field.
        Customer customer = (Customer) obj;
        Intent intent = new Intent(this, CustomerHomePageActivity2.class);
        intent.putExtra("custId", String.valueOf(customer.getId()));
        intent.putExtra("custName", String.valueOf(customer.getName()));
        startActivity(intent);
    }

    @Override
    public void onItemLongClick(View view, Object obj, int type) {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private AMapLocationClientOption mLocationOption = null;

    private AMapLocationClient mlocationClient;

    /**
     * The null check means the client is built and started only once. It uses high-accuracy mode
     * with a 30000 ms interval, so a fix is requested every 30 seconds.
     */
    private void startLocation() {
        if (mlocationClient == null) {
            // 初始化定位
            mlocationClient = new AMapLocationClient(this);
            // 初始化定位参数
            mLocationOption = new AMapLocationClientOption();
            // 设置定位监听
            mlocationClient.setLocationListener(this);
            // 设置定位模式为高精度模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位间隔,单位毫秒
            mLocationOption.setInterval(30000);
            // 设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            // 启动定位
            mlocationClient.startLocation();
        }
    }

    /**
     * The client is stopped and destroyed, then cleared, so a later startLocation builds a fresh
     * one.
     */
    private void stopLocation() {
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
    }

    /**
     * These are the local broadcast actions this screen listens for, and onBroadcastReceive
     * handles all three.
     */
    @Override
    protected List<String> getActionsLocal() {
        List<String> actions = new ArrayList<String>();
        actions.add("com.action.customer.info.remove");
        actions.add("com.action.customer.info.update");
        actions.add("com.action.highseascustomer.info.update");
        return actions;
    }

    @Override
    protected void onBroadcastReceive(String action, Bundle param) {
        // A removal and either kind of update all reload the list from the server.
        if ("com.action.customer.info.remove".equals(action)) {
            loadData();
        } else if ("com.action.customer.info.update".equals(action)
                || "com.action.highseascustomer.info.update".equals(action)) {
            loadData();
        }
    }
}
