/*
 * Lets the user pick competitors for an opportunity and save them. On creation it reads the
 * opportunity id from the intent and loads the candidate list with an empty name. The search
 * button reloads the list filtered by the typed name, cancelling any list request still pending.
 * Row taps toggle items in the adapter's selection list. The confirm button joins the selected ids
 * into one comma-separated string for the save request, and on success sets RESULT_OK and closes.
 * Both pending requests are held in fields so that a newer call or onDestroy can cancel them.
 */
package com.elvania.crm.activity.opportunity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.opportunity.OppoSelectCompetitorAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

/**
 * 竞争对手选择
 */
public class OppoSelectCompetitorActivity extends CommonActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Handle of the current list request, kept so that a newer search or onDestroy can cancel it
     * before its callback updates the list.
     */
    private RequestResult<List<FilterItemValue>> fiterItemValuesRequestResult;
    private XClearEditText etSearch;
    private Button btnSearch;
    private PullToRefreshListView mList;
    private OppoSelectCompetitorAdapter adapter;
    /**
     * Opportunity id from the intent, or -1 when none was passed; -1 leaves the id out of both the
     * list request and the save request.
     */
    private Long id;
    /**
     * Handle of the pending save request, despite its name; saveCompetitor and onDestroy cancel
     * it.
     */
    private RequestResult<String> searchRequestResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.oppo_competitor_select_title);
        setTvRightNextText(R.string.confirm);
        // btnSearch is assigned in findView, so this line relies on findView having run before
        // this point.
        btnSearch.setText(R.string.search);

        id = getIntent().getLongExtra("id", -1);

        // A null name is sent as an empty string, so the first load carries no name text.
        loadData(null);

    }

    @Override
    protected void findView() {
        super.findView();

        etSearch = (XClearEditText) findViewById(R.id.xSearch);
        btnSearch = (Button) findViewById(R.id.btn_cancel);
        mList = (PullToRefreshListView) findViewById(R.id.select_competitor_list);
        mList.setDefaultEmptyView();
    }

    /**
     * 
     * <p>
     * Description:显示竞争对手列表
     * </p>
     * 
     * @param values
     */
    private void showData(List<FilterItemValue> values) {
        // The adapter is created on the first result and then reused; later results replace its
        // items and redraw the rows.
        if (adapter == null) {
            adapter = new OppoSelectCompetitorAdapter(this, values);
            mList.setAdapter(adapter);
        } else {
            adapter.setItems(values);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 
     * <p>
     * Description:按名称从服务器获取竞争对手
     * </p>
     */
    private void loadData(String str) {
        // Cancelling the earlier request keeps an older, slower response from overwriting the list
        // after a new search.
        if (fiterItemValuesRequestResult != null) {
            fiterItemValuesRequestResult.cancle();
            fiterItemValuesRequestResult = null;
        }

        mList.showLoading(null);

        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("module", "Opportunity");
        if (id != -1) {
            paramMap.put("id", String.valueOf(id));
        }
        // Null or empty input becomes "", so the "name" key is always present in the request.
        paramMap.put("name", !StringUtils.hasLength(str) ? "" : str);
        paramMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));

        TypeToken<Result<List<FilterItemValue>>> token = new TypeToken<Result<List<FilterItemValue>>>() {
        };
        // The anonymous TypeToken subclass keeps the full generic type
        // Result<List<FilterItemValue>>, which erasure would otherwise drop, so the response can
        // be parsed into FilterItemValue items.
        fiterItemValuesRequestResult = HttpRequestProxy.getInstance().request(token.getType(), R.string.action_oppo_competitor_getSimpleInfoBySearch, paramMap,
                new SubRequestCallback<List<FilterItemValue>>() {

                    @Override
                    public void success(List<FilterItemValue> result) {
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

    @Override
    protected void setListener() {
        super.setListener();

        btnSearch.setOnClickListener(this);
        mList.setOnItemClickListener(this);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.oppo_select_competitor;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // R.id.btn_cancel is the view that findView stores as btnSearch, so this case handles
            // the search button.
            case R.id.btn_cancel:
                // The selection is cleared before searching because the selected items belong to
                // the list that is about to be replaced.
                if (adapter != null && adapter.getSelectItemValue() != null) {
                    adapter.getSelectItemValue().clear();
                }
                loadData(etSearch.getText().toString());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        saveCompetitor();
    }

    /**
     * 
     * <p>
     * Description: 保存商机的竞争对手
     * </p>
     */
    private void saveCompetitor() {

        // The loading state is shown before the selection is checked, so it also appears briefly
        // when nothing is selected and the activity just closes.
        if (mList != null) {
            mList.showLoading(null);
        }

        // Cancelling a save that is still pending keeps at most one save request in flight when
        // confirm is tapped again.
        if (searchRequestResult != null) {
            searchRequestResult.cancle();
            searchRequestResult = null;
        }

        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("module", "Opportunity");
        paramMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));

        // The save request names the opportunity "oppoId", while the list request uses "id".
        if (id != -1) {
            paramMap.put("oppoId", String.valueOf(id));
        }

        if (adapter != null) {
            List<FilterItemValue> selItems = adapter.getSelectItemValue();

            // 保存选中的竞争对手到服务器
            if (selItems != null && selItems.size() > 0) {
                // The ids are joined with a trailing comma, which is then removed: ids 12 and 40
                // give "12,40," and then "12,40". Because the list is non-empty here, a comma is
                // always found.
                StringBuilder builder = new StringBuilder();
                for (FilterItemValue value : selItems) {
                    builder.append(value.getId());
                    builder.append(",");
                }

                int index = builder.lastIndexOf(",");
                if (index > -1) {
                    builder.deleteCharAt(index);
                }
                paramMap.put("competitorId", builder.toString());

                TypeToken<Result<String>> token = new TypeToken<Result<String>>() {
                };
                searchRequestResult = HttpRequestProxy.getInstance().request(token.getType(), R.string.action_oppo_saveCompetitors, paramMap,
                        new SubRequestCallback<String>() {

                            @Override
                            public void success(String result) {
                                if (mList != null) {
                                    mList.onRefreshComplete();
                                }
                                showToast(R.string.contacts_save_success);
                                // RESULT_OK tells the calling screen that the competitors were
                                // saved, before finish closes this one.
                                setResult(Activity.RESULT_OK);
                                finish();

                            }

                            @Override
                            public void responseError(int errorCode, String errorMsg) {
                                if (mList != null) {
                                    mList.showError(null);
                                }
                            }

                            @Override
                            public void serverFailure(RetrofitError error) {
                                if (mList != null) {
                                    mList.showError(null);
                                }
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
        // The list view's positions count its header rows, so they are shifted to adapter
        // positions. A tap on a header gives a negative value and is ignored.
        int headerCount = mList.getRefreshableView().getHeaderViewsCount();

        position -= headerCount;

        if (position < 0)
            return;

        FilterItemValue value = (FilterItemValue) adapter.getItem(position);
        List<FilterItemValue> selItems = adapter.getSelectItemValue();
        if (value != null && selItems != null) {
            // A second tap on the same item removes it again. Both contains and remove depend on
            // how FilterItemValue defines equality.
            if (selItems.contains(value)) {
                selItems.remove(value);
            } else {
                selItems.add(value);
            }

            // The same list is set back and the adapter notified so that the rows redraw with the
            // new checked state.
            adapter.setSelectItemValue(selItems);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Both pending requests are cancelled before teardown, because their callbacks update this
        // activity's list and call finish.
        if (fiterItemValuesRequestResult != null) {
            fiterItemValuesRequestResult.cancle();
            fiterItemValuesRequestResult = null;
        }

        if (searchRequestResult != null) {
            searchRequestResult.cancle();
            searchRequestResult = null;
        }

        super.onDestroy();
    }
}
