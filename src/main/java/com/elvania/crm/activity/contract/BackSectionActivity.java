/*
 * Shows a pull-to-refresh list of payment records for one contract, whose id comes from the intent
 * extra "id". onCreate reads the id and calls loadData, which puts the list into its loading
 * state, cancels any tracked request, and posts the contract id with the current employee as
 * owner. A successful response goes to setData; both failure callbacks switch the list to its
 * error view. Tapping that error view and pulling to refresh both call loadData again, so every
 * reload takes the same path.
 */
package com.elvania.crm.activity.contract;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.contract.BackSetionAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.contract.BackSectionInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 回款
 * 
 */
public class BackSectionActivity extends CommonActivity implements PullToRefreshBase.OnRefreshListener {
    private PullToRefreshListView listView;
    private BackSetionAdapter adapter;
    private String id;
    private RequestResult<List<BackSectionInfo>> sectionRequest;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.contract_back_section);
        id = getIntent().getStringExtra("id");
        // loadData calls methods on listView, so it has to run after findView has assigned it.
        loadData();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.contract_activity_back_section;
    }

    @Override
    protected void findView() {
        super.findView();
        listView = (PullToRefreshListView) findViewById(R.id.contract_activity_lsv_back_section);
        listView.setDefaultEmptyView();
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    @Override
    protected void setListener() {
        super.setListener();
        listView.setOnRefreshListener(this);
        listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView baseEmptyView) {
                loadData();
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    private void loadData() {
        listView.showLoading(null);
        // Cancels the earlier request before starting a new one, so sectionRequest tracks at most
        // one request at a time.
        if (null != sectionRequest) {
            sectionRequest.cancle();
            sectionRequest = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("contractId", id);
        // employeeId is turned into a String because this map holds only String values.
        paramsMap.put("CONSTANT_OWNERID", employeeId + "");

        // The anonymous TypeToken subclass keeps the full generic type
        // Result<List<BackSectionInfo>> for Gson to parse, which erasure would otherwise lose.
        Type type = new TypeToken<Result<List<BackSectionInfo>>>() {
        }.getType();

        sectionRequest = HttpRequestProxy.getInstance().request(type, R.string.action_contract_mobilePaymentlist, paramsMap, new SubRequestCallback<List<BackSectionInfo>>() {
            @Override
            public void success(List<BackSectionInfo> result) {
                // A null result skips setData, so the list keeps the loading state set at the
                // start of loadData.
                if (null != result) {
                    setData(result);
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                if (listView != null) {
                    listView.showError(null);
                }
            }

            @Override
            public void serverFailure(RetrofitError error) {
                if (listView != null) {
                    listView.showError(null);
                }
            }
        }, true);
    }

    private void setData(List<BackSectionInfo> list) {
        // The adapter is built only on the first successful load; later loads reuse it and just
        // replace its data on the next line.
        if (null == adapter) {
            adapter = new BackSetionAdapter(this, list);
            listView.setAdapter(adapter);
        }
        adapter.setListData(list);
        listView.showEmpty(null);
        // Puts the mode back to PULL_FROM_START, the same mode findView sets, after each data
        // update.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        loadData();
    }

}
