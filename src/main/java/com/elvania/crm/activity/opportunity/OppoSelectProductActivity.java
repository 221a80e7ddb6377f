/*
 * Lets the user choose products for an opportunity and save them. The list is paged:
 * loadData(true) starts again at page 1 and replaces the accumulated rows, while a pull-up calls
 * loadData(false) to append the next page. The server's hasNext flag decides whether pull-up stays
 * enabled. The search button instead fetches a name-filtered list and shows it directly, outside
 * the paged rows. Row taps toggle items in the adapter's selection. Confirm joins the selected ids
 * for the save request, and on success, when the caller's module is opportunity, opens the related
 * product list before closing.
 */
package com.elvania.crm.activity.opportunity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.customer.RelatedInfoActivity;
import com.elvania.crm.adapter.opportunity.OppoSelectProductAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.data.model.customer.OppoProduct;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

/**
 * 产品选择
 *
 */
public class OppoSelectProductActivity extends CommonActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
    private XClearEditText etSearch;
    private Button btnSearch;
    private PullToRefreshListView mList;
    private OppoSelectProductAdapter adapter;
    /**
     * Opportunity id from the intent, or -1 when none was passed; -1 leaves it out of the paging,
     * search and save requests.
     */
    private Long id;
    /**
     * Module name from the intent; it is used only after a successful save, to decide whether to
     * open the related-info screen.
     */
    private String module;
    /**
     * One-based number of the last page requested. loadData resets it or advances it before each
     * request.
     */
    private int curpage = 1;
    /**
     * Rows from all pages loaded so far. This same list object is passed to showData, so each new
     * page is appended here and then shown.
     */
    private List<FilterItemValue> values = new ArrayList<FilterItemValue>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.oppo_product_select);
        setTvRightNextText(R.string.confirm);
        btnSearch.setText(R.string.search);

        id = getIntent().getLongExtra("id", -1);
        module = getIntent().getStringExtra("module");
        // The first load counts as a refresh, so it requests page 1.
        loadData(true);
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        saveProduct();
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
     * <p>Description:分页加载产品数据</p>
     * @param isRefresh
     */
    private void loadData(final boolean isRefresh) {
        mList.showLoading(null);

        HashMap<String, String> paramsMap = new HashMap<String, String>();
        // Example: the first load asks for page 1, two pull-ups ask for pages 2 and 3, and a
        // pull-down asks for page 1 again and clears values when it succeeds.
        if (isRefresh) {
            curpage = 1;
        } else {
            curpage ++;
        }

        paramsMap.put("curpage", String.valueOf(curpage));
        if(id != -1){
            paramsMap.put("oppoId", String.valueOf(id));
        }

        // The anonymous TypeToken keeps the generic type Result<OppoProduct> for parsing the
        // response.
        TypeToken<Result<OppoProduct>> token = new TypeToken<Result<OppoProduct>>() {};
        HttpRequestProxy.getInstance().request(token.getType(), R.string.action_product_loadProducrListForOppo, paramsMap,
                new SubRequestCallback<OppoProduct>() {

                    @Override
                    public void success(OppoProduct result) {
                        mList.onRefreshComplete();
                        mList.showEmpty(null);
                        // A null result leaves both the rows and the pull mode unchanged.
                        if (result != null) {
                            // A refresh replaces the rows, so one that returns nothing shows an
                            // empty list; an empty next page leaves them as they are.
                            if (isRefresh) {
                                values.clear();
                            }
                            if (result.getResultList() != null && result.getResultList().size() > 0) {
                                values.addAll(result.getResultList());
                            }
                            showData(values);

                            // BOTH lets a pull-up load another page. PULL_FROM_START leaves only
                            // pull-down refresh once the last page has arrived.
                            if (result.isHasNext()) {
                                mList.setMode(PullToRefreshBase.Mode.BOTH);
                            } else {
                                mList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            }
                        }
                    }

                    @Override
                    public void responseError(int errorCode, String errorMsg) {
                        // The pull gesture's refreshing state is ended on errors too, not only on
                        // success.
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
     * <p>Description:查询产品</p>
     */
    private void searchProduct(String name) {
        mList.showLoading(null);

        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("module", "Opportunity");
        if(id != -1){
            paramsMap.put("id", String.valueOf(id));
        }

        // The typed text is sent as it is, and may be an empty string.
        paramsMap.put("name", name);
        paramsMap.put("CONSTANT_OWNERID", "" + employeeId);

        TypeToken<Result<List<FilterItemValue>>> token = new TypeToken<Result<List<FilterItemValue>>>() {};
        // No handle is kept for this request, so it is not cancelled by a later search or when the
        // activity closes.
        HttpRequestProxy.getInstance().request(token.getType(), R.string.action_product_getSimpleInfoBySearch, paramsMap,
                new SubRequestCallback<List<FilterItemValue>>() {
                    @Override
                    public void success(List<FilterItemValue> result) {
                        // The search result goes straight to the adapter and not into values. A
                        // later pull-down refresh clears values and shows the paged rows again.
                        showData(result);

                        mList.onRefreshComplete();
                        mList.showEmpty(null);
                    }

                    @Override
                    public void responseError(int errorCode, String errorMsg) {
                        mList.showError(null);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        mList.showError(null);
                    }
                }, true);
    }

    /**
     * 
     * <p>Description: 显示商机的产品列表</p>
     * @param values 商机产品列表
     */
    private void showData(List<FilterItemValue> values) {
        // The adapter is created on the first result and reused afterwards; both the paged and the
        // search results go through this method.
        if (adapter == null) {
            adapter = new OppoSelectProductAdapter(this, values);
            mList.setAdapter(adapter);
        } else {
            adapter.setItems(values);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.oppo_select_product;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                if (adapter != null) {
                    // The selection is cleared before searching because the selected rows belong
                    // to the list being replaced.
                    adapter.clearSelectItemValue();
                }
                searchProduct(etSearch.getText().toString());
                break;
            default:
                break;
        }
    }

    /**
     * 
     * <p>Description: 保存商机的产品</p>
     */
    private void saveProduct() {
        // With no adapter, no data has loaded, so there is nothing to save and the activity just
        // closes.
        if (adapter == null) {
            finish();
        } else {
            List<FilterItemValue> selItems = adapter.getSelectItemValue();

            if (selItems != null && selItems.size() > 0) {

                // Confirm is disabled while the save runs so that repeated taps don't send the
                // same selection twice; both error callbacks enable it again.
                getTvRightNext().setEnabled(false);

                mList.showLoading(null);

                HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("module", "Opportunity");

                if(id != -1){
                    paramMap.put("oppoId", String.valueOf(id));
                }

                // The ids are joined with commas and the trailing one removed: ids 5 and 9 give
                // "5,9," and then "5,9".
                StringBuilder builder = new StringBuilder();
                for (FilterItemValue value : selItems) {
                    builder.append(value.getId());
                    builder.append(",");
                }

                int index = builder.lastIndexOf(",");
                if (index > -1) {
                    builder.deleteCharAt(index);
                }
                paramMap.put("productId", builder.toString());
                paramMap.put("CONSTANT_OWNERID", "" + employeeId);

                TypeToken<Result<String>> token = new TypeToken<Result<String>>() {
                };
                HttpRequestProxy.getInstance().request(token.getType(), R.string.action_oppo_saveProducts, paramMap,
                        new SubRequestCallback<String>() {
                            @Override
                            public void success(String result) {
                                mList.onRefreshComplete();
                                mList.showEmpty(null);
                                showToast(R.string.contacts_save_success);
                                setResult(Activity.RESULT_OK);
                                // Only when the caller passed the opportunity module name does a
                                // successful save open RelatedInfoActivity. It receives the
                                // opportunity id as "itemId" together with the fixed "type" and
                                // "name" extras shown here.
                                if (Common.Module.opportunity.getName().equals(module)) {
                                    Intent intent = new Intent(OppoSelectProductActivity.this, RelatedInfoActivity.class);
                                    intent.putExtra("module", Common.Module.opportunity.getName());
                                    // The id is sent as text, so a missing id becomes "-1".
                                    intent.putExtra("itemId", "" + String.valueOf(id));
                                    intent.putExtra("type", 16);
                                    intent.putExtra("name", "产品列表");
                                    startActivity(intent);
                                }
                                // finish runs after startActivity, so the related list opens in
                                // place of this screen.
                                finish();
                            }

                            @Override
                            public void responseError(int errorCode, String errorMsg) {
                                getTvRightNext().setEnabled(true);
                                mList.onRefreshComplete();
                                mList.showError(null);
                            }

                            @Override
                            public void serverFailure(RetrofitError error) {
                                getTvRightNext().setEnabled(true);
                                mList.onRefreshComplete();
                                mList.showError(null);
                            }

                        }, true);
            } else {
                // With nothing selected, the activity closes without a request and without setting
                // a result code.
                finish();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows are counted in the list view's positions, so they are subtracted to get the
        // adapter position, and taps on headers are ignored.
        int headerCount = mList.getRefreshableView().getHeaderViewsCount();

        position -= headerCount;

        if (position < 0)
            return;

        FilterItemValue value = (FilterItemValue) adapter.getItem(position);
        List<FilterItemValue> selItems = adapter.getSelectItemValue();
        if (value != null && selItems != null) {
            // A second tap on an item removes it from the selection; this relies on
            // FilterItemValue equality.
            if (selItems.contains(value)) {
                selItems.remove(value);
            } else {
                selItems.add(value);
            }

            adapter.setSelectItemValue(selItems);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-down always reloads from page 1 and replaces the accumulated rows.
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-up is possible only in BOTH mode, which is set while the server reports more
        // pages; it requests the next page number.
        loadData(false);
    }
}
