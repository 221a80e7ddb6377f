/*
 * Lets the user pick one lead from a paged list and hands it back to the caller as the selection.
 * Pages come from the trail-list action sorted by creation date in descending order; they are
 * merged into mDatas by id and pushed to the adapter, while mCurpage and totalPage track paging.
 * Tapping a permitted row returns its id and name as a single CombboxValue in the "data" extra.
 * The search button opens a search screen, and an OK result from it is passed straight back to
 * this screen's caller. One list request at a time is held, and it is cancelled on destroy.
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
import com.elvania.crm.adapter.approval.ApprovalTrailListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.trail.TrailInfo;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class ApprovalTrailListActivity extends CommonActivity implements PullToRefreshBase.OnRefreshListener2<ListView>,
        View.OnClickListener, SwipeLayoutAdapter.ItemClickListener<TrailInfo> {

    public static final String TRAIL_ID = "trail_id";

    Logger logger = LoggerFactory.getLogger(ApprovalTrailListActivity.class);

    private final int TYPE_ALL = 1;

    private ViewGroup rootView;

    private PullToRefreshListView mList;

    private ApprovalTrailListAdapter mAdapter;

    /**
     * Page number of the last successful load, taken from the server reply; a load-more asks for
     * the page after it.
     */
    int mCurpage = 1;

    /**
     * Total pages reported by the server; together with mCurpage it is handed to
     * ListUtil.setListCanLoadMore after each successful load.
     */
    int totalPage = 1;

    /**
     * Rows shown in the list. The same list object goes to the adapter at construction and on each
     * update, and each load either clears it or adds to it.
     */
    private List<TrailInfo> mDatas = new ArrayList<TrailInfo>();

    private RequestResult<PageList<TrailInfo>> customersRequestResult;

    /**
     * Sent as orderBy, always together with desc = 1.
     */
    private String sortType = "createdDate";

    private int mType = TYPE_ALL;

    /** 筛选项 */
    private List<FilterItem> filterItems;
    private BaseEmptyView emptyView;

    private boolean isRadio;
    private List<CombboxValue> items;
    private String title;
    private Common.Module module;
    /**
     * Filter string built by FilterUtil during the last load and passed to the search screen under
     * "filter".
     */
    private String filtersString;

    private SearchDataSetHolder<TrailInfo> searchDataSetHolder = new SearchDataSetHolder<TrailInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        Intent i = this.getIntent();
        if (null != i) {

            isRadio = i.getBooleanExtra("isRadio", false);
            title = i.getStringExtra("label");
            @SuppressWarnings("unchecked")
            ArrayList<CombboxValue> list = (ArrayList<CombboxValue>) i.getSerializableExtra("data");
            items = list;
            module = (Common.Module) i.getSerializableExtra("module");

        }

        if (!TextUtils.isEmpty(title)) {
            getTopbarTitle().setText(title);
            setTvRightNextDraw(R.mipmap.common_search);
        }

        // This employee id is stamped onto each newly merged row and sent to the search screen as
        // search_id.
        this.employeeId = DataUtils.getModuleEmpId(Common.ModuleName.LEADS);

        // The first load asks for page 1.
        loadData(true);
    }

    private void initTitle() {
        boolean add = DataUtils.isPrivileged("Leads", "add", DataUtils.getUserId());
        boolean scan = DataUtils.isPrivileged("Leads", "scan", DataUtils.getUserId());
        if (add || scan) {// 拥有新增权限才显示新增按钮
            setTvRightNextDraw(R.mipmap.common_add);
        }
        getTopbarTitle().setText(R.string.trail_mine);
        getBtnCenter().setVisibility(View.VISIBLE);
        getBtnCenter().setImageResource(R.mipmap.customer_filter_down_new);
    }

    @Override
    protected void findView() {
        super.findView();
        rootView = (ViewGroup) findViewById(R.id.root_view);
        mList = (PullToRefreshListView) findViewById(R.id.customer_list);
        mList.setDefaultEmptyView();
        mList.getRefreshableView().setCacheColorHint(0);
        mAdapter = new ApprovalTrailListAdapter(this, mDatas, this, employeeId);
        mList.setAdapter(mAdapter);
        emptyView = (BaseEmptyView) findViewById(R.id.emptyview);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Pull gestures are switched off here; paging state is applied afterwards through
        // ListUtil.setListCanLoadMore after each successful load.
        mList.setMode(PullToRefreshBase.Mode.DISABLED);
        mList.setOnRefreshListener(this);
        findViewById(R.id.et_cancel).setOnClickListener(this);
        findViewById(R.id.et_search).setOnClickListener(this);
        // A retry from the outer empty view shows its loading state and reloads page 1; the list's
        // own empty view below reloads page 1 without that step.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                ApprovalTrailListActivity.this.emptyView.showLoading();
                loadData(true);
            }

        });

        mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                loadData(true);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    };

    @Override
    protected void onTvLeftClick() {

        onBackPressed();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.approvalrelatedsearch;
    }

    /**
     * Calls showEmpty on the list before refreshing the rows and clears checked marks only when
     * asked. It pushes the current employeeId into the adapter on every update so the adapter
     * matches the value onCreate assigned.
     */
    private void notifyDataSetChanged(List<TrailInfo> datas, boolean unCheckAll) {
        mList.showEmpty(null);
        // 重置所有选项
        if (unCheckAll) {
            mAdapter.unCheckAllItems();
        }
        mAdapter.setItems(datas);
        mAdapter.setEmployeeId(employeeId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // This button and the top-bar right icon open the same search screen with the current
        // employee id and filter string; its result arrives in onActivityResult.
        case R.id.et_search:
            MobclickAgent.onEvent(ApprovalTrailListActivity.this, "ll_search");
            Intent intent = new Intent(ApprovalTrailListActivity.this, ApprovalSearchNetWorkActivity.class);
            intent.putExtra("search_type", 10009);
            intent.putExtra("search_id", employeeId);
            intent.putExtra("filter", filtersString);
            startActivityForResult(intent, 40004);

            break;
        case R.id.et_cancel:
            this.finish();
            break;

        default:
            break;
        }
    }

    @Override
    protected void onTvRightNextClick() {
        Intent intent;
        super.onTvRightNextClick();
        MobclickAgent.onEvent(ApprovalTrailListActivity.this, "ll_search");
        intent = new Intent(ApprovalTrailListActivity.this, ApprovalSearchNetWorkActivity.class);
        intent.putExtra("search_type", 10009);
        intent.putExtra("search_id", employeeId);
        intent.putExtra("filter", filtersString);
        startActivityForResult(intent, 40004);

    }

    /**
     * A refresh always asks for page 1 and a load-more asks for mCurpage + 1: after a reply with
     * currentPage 3, the next load-more sends curpage "4". FilterUtil adds any filter parameters
     * to the map, and the string it returns is kept for the search screen.
     */
    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {

        Map<String, String> paramsMap = new HashMap<String, String>();

        if (isRefresh) {
            paramsMap.put("curpage", String.valueOf(1));
        } else {
            paramsMap.put("curpage", String.valueOf(mCurpage + 1));
        }
        paramsMap.put("orderBy", sortType);
        paramsMap.put("desc", "1");
        filtersString = FilterUtil.getFilterList(filterItems, paramsMap);

        return paramsMap;
    }

    /**
     * 加载数据
     * 
     * @param isRefresh
     *            是否是刷新,false为加载更多
     */
    private void loadData(final boolean isRefresh) {
        // The previous request is cancelled before the new one is sent, so only the latest request
        // handle is held.
        mList.showLoading(null);
        if (null != customersRequestResult) {
            customersRequestResult.cancle();
            customersRequestResult = null;
        }

        Map<String, String> paramsMap = getLoadDataParamsField(isRefresh);

        customersRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<PageList<TrailInfo>>>() {
                }.getType(), R.string.action_trail_list, paramsMap, new SubRequestCallback<PageList<TrailInfo>>() {
                    public void success(PageList<TrailInfo> result) {

                        try {
                            mList.onRefreshComplete(true);

                            // A null reply leaves mDatas untouched; the finally block still
                            // redraws the list and keeps the old page counters.
                            if (null != result) {
                                List<TrailInfo> reultDatas = result.getItems();
                                List<TrailInfo> datas = new ArrayList<TrailInfo>();
                                if (null != reultDatas) {
                                    for (TrailInfo customer : reultDatas) {
                                        datas.add(customer);
                                    }
                                }
                                // A refresh drops the old rows and checks before merging, so page
                                // 1 replaces the list instead of adding to it.
                                if (isRefresh) {
                                    mAdapter.unCheckAllItems();
                                    mDatas.clear();
                                }

                                if (null != datas && datas.size() != 0) {
                                    // Ids already in mDatas are collected once before the loop, so
                                    // a row whose id came in an earlier load is skipped. With ids
                                    // 1 and 2 shown and a reply of 2 and 3, only 3 is appended.
                                    // Each added row is tagged with employeeId.
                                    ArrayList<String> tempKey = new ArrayList<String>();
                                    for (TrailInfo custCustomer : mDatas) {
                                        tempKey.add(custCustomer.getId().toString());
                                    }
                                    for (TrailInfo custCustomer : datas) {
                                        if (!tempKey.contains(custCustomer.getId().toString())) {
                                            custCustomer.setUserId(employeeId);
                                            mDatas.add(custCustomer);
                                        }
                                    }
                                } else {
                                    // An empty page gives a no-data toast on refresh and a
                                    // no-more-data toast on load-more; the rows already shown
                                    // stay.
                                    if (isRefresh) {
                                        showToast(R.string.common_no_data_tips);
                                    } else {
                                        showToast(R.string.common_no_more_data);

                                    }
                                }

                            }

                        } catch (Exception e) {
                            // Any exception during the merge, such as a row with a null id, is
                            // only logged; the finally block still refreshes the adapter and the
                            // paging state.
                            logger.error("Exception: " + Utils.getStackTrace(e));
                        } finally {
                            if (ApprovalTrailListActivity.this != null) {

                                if (isRefresh) {
                                    notifyDataSetChanged(mDatas, true);
                                } else {
                                    notifyDataSetChanged(mDatas, false);
                                }
                                // Page counters change only on a non-null reply. A reply of
                                // currentPage 2 with totalPages 5 stores 2 and 5, so the next
                                // load-more asks for page 3.
                                if (null != result) {
                                    mCurpage = result.getCurrentPage();
                                    totalPage = result.getTotalPages();
                                }

                                ListUtil.setListCanLoadMore(mList, totalPage, mCurpage);

                            }
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        if (ApprovalTrailListActivity.this != null) {
                            // On either failure the rows already loaded are redrawn with all
                            // checks cleared, and the list shows its error view. mCurpage is
                            // unchanged, so a later load-more requests the same page again.
                            mList.onRefreshComplete();
                            notifyDataSetChanged(mDatas, true);
                            mList.showError(null);

                        }

                    }

                    @Override
                    public void serverFailure(RetrofitError error) {

                        if (ApprovalTrailListActivity.this != null) {
                            mList.onRefreshComplete();
                            notifyDataSetChanged(mDatas, true);
                            mList.showError(null);

                        }
                    }
                }, true);

    }

    @Override
    public void onItemClick(View contentView, TrailInfo data, int position) {
        // Without the Leads detail privilege only a toast is shown. Out-of-range positions are
        // ignored, and a row is returned only when the adapter's onItemClick returns false.
        if (DataUtils.isPrivileged("Leads", "detail", DataUtils.getUserId())) {
            if (position >= 0 && position < mDatas.size()) {
                if (!mAdapter.onItemClick(position)) {

                    TrailInfo item = mDatas.get(position);
                    ArrayList<CombboxValue> selectedItems = new ArrayList<CombboxValue>();
                    CombboxValue value = new CombboxValue();
                    value.setId(item.getId());
                    value.setLabel(item.getName());
                    selectedItems.add(value);
                    // The incoming intent is reused as the result, so its original extras go back
                    // too, with "data" replaced by a one-element list holding the row's id and
                    // name.
                    Intent intent = getIntent();
                    intent.putExtra("data", selectedItems);
                    setResult(RESULT_OK, intent);
                    finish();

                }
            }
        } else {
            Utils.showToast("没有查看详情权限");
        }

    }

    @Override
    public void onItemLongClick(View contentView, TrailInfo data, int position) {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down reloads page 1, and pull-up asks for the next page.
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any unfinished list request before the screen is destroyed.
        if (null != customersRequestResult) {
            customersRequestResult.cancle();
            customersRequestResult = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result, whatever its request code, is passed on unchanged as this screen's result
        // and the screen closes; other result codes leave it open.
        if (resultCode == RESULT_OK) {
            setResult(resultCode, data);
            this.finish();
        }
    }

}
