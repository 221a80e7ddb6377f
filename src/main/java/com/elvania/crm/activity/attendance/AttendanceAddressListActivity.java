/*
 * Shows the list of attendance addresses loaded from the server, and lets the user add one through
 * the customer location picker. Each load shows a loading state, cancels any request still in
 * flight and starts a new one. On success the result is copied into the static
 * AttendanceCheckingInActivity.addrInfoList, which this screen shares with the check-in screen,
 * and is then bound to the adapter. Failures show an error view, and tapping it reloads. When the
 * picker returns RESULT_OK, the list is emptied and fetched again.
 */
package com.elvania.crm.activity.attendance;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.customer.CustomerLocationActivity;
import com.elvania.crm.adapter.attendance.AttendanceAddressAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.attendance.AttendanceAddressInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.guide.AttendanceListGuideView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

public class AttendanceAddressListActivity extends CommonActivity {

    PullToRefreshListView listView;
    /**
     * Handle of the latest list request, kept so a new load can cancel it before it starts
     * another.
     */
    RequestResult<List<AttendanceAddressInfo>> request;
    private AttendanceAddressAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getTopbarTitle().setText(R.string.attendance_addr);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNext(0, R.mipmap.common_add);
        // Binds an empty adapter first, so the list has an adapter while the first load is still
        // running.
        setData(null);
        loadData();

        AttendanceListGuideView attendanceAddressListGuide = new AttendanceListGuideView(this);
        attendanceAddressListGuide.showView(this, 1);
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        Intent it = new Intent(AttendanceAddressListActivity.this, CustomerLocationActivity.class);
        it.putExtra("type", 101);
        it.putExtra("isReportLocation", true);
        // The picker is started for a result with code 40010. onActivityResult checks only
        // resultCode, so any OK result reloads the list.
        startActivityForResult(it, 40010);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.attendance_address_activity;
    }

    @Override
    protected void findView() {
        super.findView();
        listView = (PullToRefreshListView) findViewById(R.id.attendance_address_list);
        listView.setDefaultEmptyView();
        // Pull gestures are turned off, so the list reloads only from the error-view tap or after
        // a new address is added.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    @Override
    protected void setListener() {
        super.setListener();

        // Tapping the error placeholder retries the whole load, including the loading state and
        // the cancel of any pending request.
        listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData();
            }
        });
    }

    private void loadData() {
        listView.showLoading(null);
        HashMap<String, String> params = new HashMap<String, String>();
        // Cancelling the previous request stops a slower, older response from calling success or
        // showError after a newer load has begun.
        if (request != null) {
            request.cancle();
            request = null;
        }
        request = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<List<AttendanceAddressInfo>>>() {
                }.getType(),
                R.string.action_attendance_signinSetting_list, params,
                new SubRequestCallback<List<AttendanceAddressInfo>>() {

                    @Override
                    public void success(List<AttendanceAddressInfo> data) {
                        listView.showEmpty(null);
                        // The shared list is created on first use, then cleared and refilled so it
                        // mirrors the latest server result. A null response leaves it empty rather
                        // than stale.
                        if (AttendanceCheckingInActivity.addrInfoList == null) {
                            AttendanceCheckingInActivity.addrInfoList = new ArrayList<AttendanceAddressInfo>();
                        }
                        AttendanceCheckingInActivity.addrInfoList.clear();
                        if (data != null) {
                            AttendanceCheckingInActivity.addrInfoList.addAll(data);
                        }
                        // Data may be null here, as on the initial call from onCreate.
                        setData(data);
                    }

                    @Override
                    public void responseError(int errorCode, String errorDesc) {
                        listView.showError(null);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        listView.showError(null);
                    }
                }, true);
    }

    /**
     * The first call creates the adapter and attaches it to the list. Later calls only replace its
     * items, so the same adapter instance stays bound to the list.
     */
    private void setData(List<AttendanceAddressInfo> data) {
        if (adapter == null) {
            adapter = new AttendanceAddressAdapter(this, data);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(data);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            // Clears the shown items before the reload, so old rows do not stay visible while the
            // request runs.
            setData(null);
            loadData();
        }
    }
}
