/*
 * Shows a paged, searchable list of products fetched from the server so the user can pick one for
 * a contract, hiding any product whose name already appears in Utils.getList(). onCreate loads
 * page one. Pulling down reloads page one without a filter, pulling up asks for the next page, and
 * the search button clears the adapter's selection and reloads page one filtered by the typed
 * name. getParams moves the shared curpage before each request, and the success callback merges
 * rows into values and turns load-more on or off. Tapping a row toggles it in the adapter's
 * selection, returns the selection and the row's unit as the result, and closes the screen.
 */
package com.elvania.crm.activity.contract;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.contract.ContractSelectProductAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.contract.ContractProduct;
import com.elvania.crm.data.model.contract.ContractProductInfo;
import com.elvania.crm.data.model.opportunity.OppoProduct;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class ContractSelectProductActivity extends CommonActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2 {
    private ContractSelectProductAdapter adapter;

    private PullToRefreshListView mList;

    private Button btnSearch;

    private XClearEditText etSearch;

    /**
     * Page count from the last successful response, compared with curpage to decide whether
     * pulling up may load more.
     */
    private int totalPages;

    /**
     * Page last requested: getParams sets it when the request is built, before any answer arrives.
     */
    private int curpage = 1;

    /**
     * Rows gathered across pages; showData also removes the name-matched products from this same
     * list in place.
     */
    private List<OppoProduct> values = new ArrayList<OppoProduct>();

    /**
     * Set by the search button and cleared by a pull-down; while it is true, every request built
     * by getParams carries the name filter.
     */
    private boolean isSearch = false;

    private String module;

    private Long id;

    private String mUnit = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.oppo_product_select);
        btnSearch.setText(R.string.search);
        // Falls back to -1 when the caller passes no id.
        id = getIntent().getLongExtra("id", -1l);
        module = getIntent().getStringExtra("module");

        loadData(true);
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void findView() {
        super.findView();
        etSearch = (XClearEditText) findViewById(R.id.xSearch);
        btnSearch = (Button) findViewById(R.id.btn_cancel);
        mList = (PullToRefreshListView) findViewById(R.id.select_product_list);
        mList.setDefaultEmptyView();
    }

    @Override
    protected void setListener() {
        super.setListener();

        btnSearch.setOnClickListener(this);
        mList.setOnItemClickListener(this);
        mList.setOnRefreshListener(this);
    }

    /**
     * 请求服务器
     */
    private void loadData(boolean isRefresh) {
        // The loading state shows before the request; each callback then ends the refresh and
        // shows either the list or an error.
        mList.showLoading(null);

        Type type = new TypeToken<Result<ContractProduct>>() {}.getType();
        HttpRequestProxy.getInstance().request(type, R.string.action_contract_product_list,
                getParams(isRefresh), new SubRequestCallback<ContractProduct>() {

                    @Override
                    public void success(ContractProduct oppoProduct) {
                        mList.onRefreshComplete();
                        mList.showEmpty(null);
                        if (oppoProduct != null) {
                            // A refresh replaces the rows, so one that returns nothing shows an
                            // empty list; an empty next page leaves them as they are.
                            if (isRefresh) {
                                values.clear();
                            }
                            if (oppoProduct.getItems() != null
                                    && oppoProduct.getItems().size() > 0) {
                                values.addAll(oppoProduct.getItems());
                            }
                            showData(values);
                            // Example: with totalPages 3, a pull-up that requested curpage 3 turns
                            // load-more off and shows the no-more-data toast; a refresh never
                            // shows that toast.
                            totalPages = oppoProduct.getTotalPages();
                            ListUtil.setListCanLoadMore(mList, totalPages, curpage);
                            if (!isRefresh && curpage >= totalPages) {
                                Utils.showToast(R.string.common_no_more_data);
                            }
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        mList.onRefreshComplete();
                        mList.showError(null);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        mList.onRefreshComplete();
                        mList.showError(null);
                    }
                }, true);

    }

    /**
     * 筛选请求参数
     */
    private Map<String, Object> getParams(boolean isRefresh) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The owner is the signed-in employee, so only that employee's products are requested.
        params.put("CONSTANT_OWNERID", employeeId + "");

        // Example: after pages 1 and 2 a pull-up sends curpage 3, while a refresh or a search
        // sends 1 again.
        if (isRefresh) {
            curpage = 1;
        } else {
            curpage++;
        }

        params.put("curpage", String.valueOf(curpage));

        if (isSearch) {
            // Sent for a search and its next pages; an empty box sends an empty name.
            params.put("name", etSearch.getText().toString());
        }

        // Sent on every request, whether refreshing, paging or searching.
        params.put("getOpportunityByContract", true);

        // Sent only when the caller passed a non-empty customer id.
        String custId = getIntent().getStringExtra("custId");
        if (!TextUtils.isEmpty(custId)) {
            params.put("custId", custId);
        }
        return params;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.oppo_select_product;
    }

    @Override
    public void onClick(View parentView) {
        switch (parentView.getId()) {
            // The search button is the view found under btn_cancel in findView.
            case R.id.btn_cancel:
                if (adapter != null) {
                    adapter.clearSelectItemValue();
                }
                isSearch = true;
                loadData(true);
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The pull-to-refresh list counts its header views in position, so with one header a tap
        // at position 1 is row 0. A negative index means a header was tapped: nothing is picked,
        // but the screen still closes.
        int index = position - mList.getRefreshableView().getHeaderViewsCount();
        if (index < 0) {
        } else {
            // 选中后赋值
            OppoProduct opp = (OppoProduct) adapter.getItem(index);// 当前选中的值
            List<OppoProduct> selectedItems = adapter.getSelectItemValue();// 已经选中的值
            Intent intent = new Intent();
            intent.putExtra("selectedItems", (Serializable) selectedItems);
            mUnit = opp.getUnit();
            intent.putExtra("unit", mUnit);
            setResult(RESULT_OK, intent);
            // The selected row is added to the selection if absent and removed if present, then
            // the adapter redraws.
            if (opp != null && selectedItems != null) {
                if (selectedItems.contains(opp)) {
                    selectedItems.remove(opp);
                } else {
                    selectedItems.add(opp);
                }
                adapter.setSelectItemValue(selectedItems);
                adapter.notifyDataSetChanged();
            }
        }

        // Reached on every tap, so the screen closes after one tap whether or not a row was
        // picked.
        finish();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // A search's next pages keep its name filter; pulling down reloads the list without it.
        isSearch = false;
        loadData(true);
    }

    /**
     * Only a pull-up asks for a further page; isSearch is left as it is, so a search's filter
     * stays on.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        loadData(false);
    }

    /**
     * Drops from items each product whose name equals the productName of an entry in
     * Utils.getList(), then shows what is left. For example, items A, B, C with B in that list
     * leave A and C. Because the removal changes items itself, the rows in values are changed too.
     */
    private void showData(List<OppoProduct> items) {

        if (items != null) {

            List<ContractProductInfo> list = Utils.getList();
            if (list.size() != 0) {
                List<OppoProduct> t = new ArrayList<OppoProduct>();
                for (int i = 0; i < items.size(); i++) {
                    String name = items.get(i).getName();
                    for (int n = 0; n < list.size(); n++) {
                        String productName = list.get(n).getProductName();
                        if (name.equals(productName)) {
                            t.add(items.get(i));
                        }
                    }
                }
                items.removeAll(t);
            }
            // The adapter is built on the first load, and later loads give it the new rows and
            // redraw.
            if (adapter == null) {
                adapter = new ContractSelectProductAdapter(this, items);
                mList.setAdapter(adapter);
            } else {
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
