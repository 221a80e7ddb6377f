/*
 * Shows a multi-select list of activity types loaded from a server dictionary, with an "all" entry
 * added at the top, and hands the chosen entries back through ChangeFilterFragmentLister. The
 * first onCreateView builds the view, wires listeners, creates the adapter and starts the request;
 * a later call reuses the cached view and only reapplies the selection. The loaded list passes
 * through setDateAdatper, which prepends the "all" item (value "-1"), and then setAdpterSelData,
 * which matches any selection given earlier through setSelData by value. The confirm button puts
 * the adapter's selection in a Bundle under "data_list" and calls sure with flag 1000, the flag
 * CountFilterFragment.setSortData reads for this list.
 */
package com.elvania.crm.fragment.Count;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.adapter.Count.ActiveTypeAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.CboValue;
import com.elvania.crm.listener.Count.ChangeFilterFragmentLister;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class ActiveTypeFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private ListView listView;
    private ActiveTypeAdapter adapter;
    private BaseEmptyView emptyView;
    /**
     * Handle of the in-flight dictionary request, kept so getActiveType can cancel it before
     * starting another, for example when the user taps the error view to retry.
     */
    private RequestResult<List<CboValue>> cboValuesRequestResult;
    /**
     * 编辑进来时选中的数据集合
     */
    private List<CboValue> selDataList;
    //　列表数据集合
    private List<CboValue> cboValueList;
    private ChangeFilterFragmentLister changeFilterFragmentLister;
    private TextView mCancelTv;
    private TextView mSureTv;
    // 请求字典数据时使用的类型id
    private int CUST_LABEL_TYPE_RELEASE_TYPE = 7;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across calls, so setup and the network load run only the first time.
        // Later calls reapply the selection to cboValueList, which already holds the "all" entry.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutResID(), null);
            findView(rootView);
            setListener();
            initData();
            getActiveType();
        } else {
            setAdpterSelData(cboValueList);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected int getLayoutResID() {
        return R.layout.count_active_type_fragment;
    }

    protected void findView(View contentView) {
        this.listView = (ListView) contentView.findViewById(R.id.count_active_type_frag_listview);
        mCancelTv = (TextView) contentView.findViewById(R.id.count_filter_reset);
        mCancelTv.setVisibility(View.GONE);
        mSureTv = (TextView) contentView.findViewById(R.id.count_filter_sure);
        emptyView = (BaseEmptyView) contentView.findViewById(R.id.emptyview);
    }

    protected void setListener() {
        this.mSureTv.setOnClickListener(this);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CboValue cboValue = (CboValue) adapter.getItem(position);
                // Row 0 is the "all" item that setDateAdatper inserts. Choosing it passes that
                // item to setSelectData and turns on the select-all state.
                if (position == 0) {
                    // 全部
                    adapter.setSelectData(cboValue);
                    adapter.setSelAll(true);
                } else {
                    // Picking a concrete type while "all" is active first removes item 0 from the
                    // selection and clears select-all, so "all" and single types are not left
                    // selected together.
                    if (adapter.isSelAll()) {
                        adapter.delSelectData((CboValue) adapter.getItem(0));
                        adapter.setSelAll(false);
                    }
                    // Tapping a concrete type toggles it: a selected type is removed, an
                    // unselected one is added.
                    if (adapter.isSelectData(cboValue)) {
                        adapter.delSelectData(cboValue);
                    } else {
                        adapter.addSelectData(cboValue);
                    }
                }
            }

        });
        // The empty view doubles as a retry button and reruns the load after an error.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActiveType();
            }
        });

    }

    private void initData() {
        // The adapter starts without data. Rows arrive later through addListData once the request
        // succeeds.
        adapter = new ActiveTypeAdapter(getActivity(), null);
        listView.setAdapter(adapter);
        mCancelTv.setText(getResources().getString(R.string.cancel));
    }

    private void getActiveType() {
        // Cancels any earlier request so a late response cannot overwrite the newer list.
        if (cboValuesRequestResult != null) {
            cboValuesRequestResult.cancle();
            cboValuesRequestResult = null;
        }
        emptyView.showLoading();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", String.valueOf(CUST_LABEL_TYPE_RELEASE_TYPE));
        // 标记这是统计模块发送请求
        paramsMap.put("fromFlag", "statistics");
        // The TypeToken keeps the full generic type so the response can be parsed as
        // Result<List<CboValue>>. The callback receives the unwrapped list.
        this.cboValuesRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<List<CboValue>>>() {
                }.getType(), R.string.action_common_loadCboValue,
                paramsMap, new SubRequestCallback<List<CboValue>>() {
                    @Override
                    public void success(List<CboValue> cboValuesList) {
                        // Any exception while filling the adapter is swallowed. The finally block
                        // still swaps the loading state for the content view.
                        try {
                            setDateAdatper(cboValuesList);
                        } catch (Exception e) {
                            // ignore
                        } finally {
                            emptyView.showContent();
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        emptyView.showError();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        emptyView.showError();
                    }
                }, true);
    }

    /**
     * Mutates the server list in place. Example: [A, B] becomes [all(-1), A, B]. The selection is
     * applied before the rows reach the adapter. A null list skips the insert.
     */
    private void setDateAdatper(List<CboValue> cboValueList) {
        this.cboValueList = cboValueList;
        if (cboValueList != null) {
            // 添加全部
            CboValue cboValue = new CboValue();
            cboValue.setValue("-1");
            cboValue.setLabel(getString(R.string.all));
            // 在最前面添加全部
            cboValueList.add(0, cboValue);
        }
        setAdpterSelData(cboValueList);
        adapter.addListData(cboValueList);
    }

    /**
     * Does nothing until both the list and the adapter exist. When an earlier selection exists,
     * only entries whose value is still in the list are kept; otherwise "all" is selected by
     * default.
     */
    private void setAdpterSelData(List<CboValue> cboValueList) {
        if (cboValueList != null && adapter != null) {
            if (selDataList != null && selDataList.size() > 0) {
                List<CboValue> newDataList = getSelDataList(selDataList, cboValueList);
                if (newDataList != null && newDataList.size() > 0) {
                    adapter.setSelectData(newDataList);
                    // getSelDataList returns matches in list order, and "all" sits at index 0, so
                    // a selected "all" is always first. Example: a saved [-1, A] gives [all, A]
                    // and select-all is turned on.
                    if (newDataList.get(0).getValue().equals("-1")) {
                        adapter.setSelAll(true);
                    }
                }
            } else {
                // 没有选择过类型，默认为全部
                if (cboValueList != null) {
                    // 选中全部的第一个值
                    adapter.setSelectData(cboValueList.get(0));
                }
                adapter.setSelAll(true);
            }
        }
    }

    public void setChangeFilterFragmentLister(ChangeFilterFragmentLister changeFilterFragmentLister) {
        this.changeFilterFragmentLister = changeFilterFragmentLister;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.count_filter_reset:
                // 取消
                changeFilterFragmentLister.cancel();
                break;
            case R.id.count_filter_sure:

                List<CboValue> selectData = adapter.getSelectData();
                // An empty selection only shows a toast and does not confirm.
                if (selectData == null || (selectData != null && selectData.size() == 0)) {
                    // 提示选择数据
                    Utils.showToast(getString(R.string.count_tip_sel_active));
                } else {
                    Bundle bundle = new Bundle();
                    // The cast makes the list Serializable for the Bundle. It succeeds only when
                    // getSelectData returns an ArrayList at runtime.
                    bundle.putSerializable("data_list", (ArrayList) selectData);
                    changeFilterFragmentLister.sure(1000, bundle);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The stored list is read the next time setAdpterSelData runs, which is after a load or when
     * onCreateView reuses the view.
     */
    public void setSelData(List<CboValue> selDataList) {
        this.selDataList = selDataList;
    }

    /**
     * 获取保留选中状态的集合
     */
    private List<CboValue> getSelDataList(List<CboValue> selDataList, List<CboValue> resultList) {
        // Returns null if either input is null; otherwise a list, possibly empty, in resultList
        // order. Values are compared as strings, and the instance from resultList is kept.
        // Example: saved [B'] against [all, A, B] gives [B].
        List<CboValue> newSelDataList = null;
        if (selDataList != null && resultList != null) {
            newSelDataList = new ArrayList<CboValue>();
            for (CboValue resultInfo : resultList) {
                for (CboValue selCboValueInfo : selDataList) {
                    if (resultInfo.getValue().equals(selCboValueInfo.getValue())) {
                        newSelDataList.add(resultInfo);
                        break;
                    }
                }
            }
        }
        return newSelDataList;
    }
}
