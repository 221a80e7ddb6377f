/*
 * Shows a server-loaded, paged list of customers in select mode so the user can pick several and
 * hand them back to the caller. onCreate starts the first load. loadData builds the request from
 * the current sort, page, market and search state, and its callback fills the shared mDatas list
 * that backs CustomerListAdapter. Sort-header clicks, filter confirmation and removal broadcasts
 * reset or edit that list. The search box toggles needShowData to hold back reloads until a
 * keyword is submitted. Confirming joins the selected ids with commas and returns them under
 * "relativing_ids" with RESULT_OK.
 */
package com.elvania.crm.activity.customer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.customer.CustomerListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.data.model.customer.saas.CustomerFilterData;
import com.elvania.crm.listener.Count.FilterSuerListener;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.ContactUtils;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.customer.XClearEditText;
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

/**
 * 活动选取客户界面
 */
public class CommonRelativeActivity extends CommonActivity implements PullToRefreshBase.OnRefreshListener2<ListView>,
        View.OnClickListener, SwipeLayoutAdapter.ItemClickListener<Customer>, FilterSuerListener, SearchDataSetAccessible<Employee> {
    Logger logger = LoggerFactory.getLogger(CommonRelativeActivity.class);
    private Context mContext;

    private PullToRefreshListView mList;

    /**
     * Page number of the last successful load, copied from the server result; a load-more request
     * asks for mCurpage + 1.
     */
    int mCurpage = 1;

    /**
     * Total page count from the last result; it is passed with mCurpage to
     * ListUtil.setListCanLoadMore after every successful load.
     */
    int totalPage = 1;

    /**
     * The single list that backs mAdapter. Loads, broadcasts and search all change it in place and
     * then push it back with setItems, so it is never replaced by a new list.
     */
    private List<Customer> mDatas = new ArrayList<Customer>();

    private CustomerListAdapter mAdapter;

    /**
     * Sent as the "orderBy" request parameter. Sort-header clicks switch it between "createdDate"
     * and "lastContactDate".
     */
    private String sortType = "createdDate";

    private static final int MSG_LOAD_LOACAL_DATA_SUCCESS = 1;
    private static final int MSG_LOAD_LOACAL_DATA_FAILED = 3;

    /**
     * False while the search box is open and no keyword has been submitted. clearAndLoadData and
     * pull-down refresh do nothing in that state, so the list stays empty until a search runs.
     */
    private boolean needShowData = true;

    private LinearLayout bottomBar;

    private TextView btnSelectAll, btnConfirm;

    /**
     * Set by the customer-update broadcast and cleared each time a child activity is started, so
     * onActivityResult only refreshes when an update arrived while the child was open.
     */
    private boolean isNeedToRefresh;

    private TextView tvSortUpdate, tvSortCreate;

    private BaseEmptyView emptyView;

    private View sortHead;

    private ImageView imgCenter;

    private ViewGroup rootView;

    /**
     * Handle of the customer-list request in flight. It is cancelled before each new load, so a
     * slower earlier response cannot be appended after a newer one.
     */
    private RequestResult<PageList<Customer>> customersRequestResult;
    private RequestResult<Object> deleteCustomerRequestResult;
    private RequestResult<CustomerFilterData> customerItemsRequestResult;

    private boolean isFromMarket;

    /**
     * Filled from the "marketId" extra, defaulting to 0. Only a positive value combined with
     * isFromMarket switches loadData to the market customer endpoint.
     */
    private Long activityId = 0L;

    private XClearEditText xSearch;

    private LinearLayout editLayout;

    private Button btnCacel;

    /**
     * On local-data success it shows mDatas with selections cleared; on local-data failure it
     * falls back to a server refresh. Of the negative codes, -1108 and -1102 also clear the list
     * and reload page 1, while -1109 and -1103 only close the dialog.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_LOACAL_DATA_SUCCESS:
                    dismissDialog();
                    notifyDataSetChanged(mDatas, true);
                    break;
                case MSG_LOAD_LOACAL_DATA_FAILED:
                    loadData(true, false);
                    break;
                /* 请求结果码 */
                case -1109:
                    dismissDialog();
                    break;
                case -1108:
                    dismissDialog();
                    clearAndLoadData(false);
                    break;
                case -1103:
                    dismissDialog();
                    break;
                case -1102:
                    dismissDialog();
                    clearAndLoadData(false);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Backing store for the SearchDataSetAccessible methods below, which only delegate to it.
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityId = getIntent().getLongExtra("marketId", 0);

        setTvLeft(0, R.mipmap.common_back);
        // employeeId is stamped as the user id on every customer that loadData adds.
        employeeId=DataUtils.getModuleEmpId(Common.ModuleName.CUSTOMER);

        // The empty view shows a loading state while the first page-1 request, started on the next
        // line, runs without a progress dialog.
        emptyView.showLoading();

        loadData(true, false);

        mContext = this;
    }

    @Override
    protected List<String> getActionsLocal() {
        // Broadcast actions this screen subscribes to. onBroadcastReceive acts on the remove and
        // update actions.
        List<String> actions = new ArrayList<String>();
        actions.add("com.action.customer.info.remove");
        actions.add("com.action.customer.info.update");
        actions.add("com.action.customer_tag_add");
        actions.add("com.action.customer_tag_edit");
        actions.add("com.action.customer_tag_delete");
        return actions;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onBroadcastReceive(String action, Bundle data) {
        // Each removed id string becomes an id-only Customer (Long.valueOf throws on a non-numeric
        // id), and removeAll matches them through Customer.equals. For example, ids ["12","40"]
        // drop any loaded entries equal to those two objects, and then every selection is cleared.
        if ("com.action.customer.info.remove".equals(action)) {
            /* 修改客户数据集 */
            List<String> customerIds = (List<String>) data.getSerializable("key_customers");
            if (mDatas != null && customerIds != null) {
                List<Customer> customers = new ArrayList<Customer>();
                for (int i = 0; i < customerIds.size(); i++) {
                    Customer customer = new Customer(Long.valueOf(customerIds.get(i)));
                    customers.add(customer);
                }
                mDatas.removeAll(customers);
                if (mAdapter != null) {
                    mAdapter.setItems(mDatas);
                    mAdapter.unCheckAllItems();
                }
            }
        } else if ("com.action.customer.info.update".equals(action)) {
            // Only sets the flag; the reload happens in onActivityResult once the child screen
            // returns.
            isNeedToRefresh = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Waits 250 ms after returning from a child screen, then starts a refresh of the list only
        // if an update broadcast set isNeedToRefresh.
        mList.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isNeedToRefresh) {
                    mList.setRefreshing();
                }
            }
        }, 250);
    }

    private void initTitle() {
        getTopbarTitle().setText(R.string.market_customer_connect_tip);
        getBtnCenter().setVisibility(View.GONE);
    }

    @Override
    protected void findView() {
        super.findView();
        // Read here because the adapter's list type and the sort-header labels below both depend
        // on it.
        isFromMarket = getIntent().getBooleanExtra("is_from_market", false);

        rootView = (ViewGroup) findViewById(R.id.root_view);

        mList = (PullToRefreshListView) findViewById(R.id.customer_list);

        mList.setDefaultEmptyView();

        mList.getRefreshableView().setCacheColorHint(0);

        // The adapter receives mDatas itself, so in-place changes to that list are what the
        // adapter shows after setItems or notifyDataSetChanged.
        mAdapter = new CustomerListAdapter(this, mDatas, this, employeeId);
        mAdapter.setSelectMode(true);
        if (isFromMarket) {
            mAdapter.setListType(4);
        } else {
            mAdapter.setListType(0);
        }
        mList.setAdapter(mAdapter);

        btnSelectAll = (TextView) findViewById(R.id.count_filter_reset);
        btnConfirm = (TextView) findViewById(R.id.count_filter_sure);
        btnSelectAll.setVisibility(View.VISIBLE);
        btnConfirm.setVisibility(View.VISIBLE);
        btnSelectAll.setText(R.string.mail_center_bottom_check);
        btnConfirm.setText(R.string.confirm);
        bottomBar = (LinearLayout) findViewById(R.id.customer_bottom_bar);
        bottomBar.setVisibility(View.VISIBLE);

        sortHead = findViewById(R.id.sort_header);
        sortHead.setVisibility(View.VISIBLE);
        tvSortUpdate = (TextView) findViewById(R.id.sort_header_update);
        tvSortCreate = (TextView) findViewById(R.id.sort_header_create);
        // Uses the same argument order as the "createdDate" branch in onClick, so the initial
        // header highlight matches the default sortType.
        ContactUtils.changeSelectedStuts(tvSortUpdate, tvSortCreate);

        emptyView = (BaseEmptyView) findViewById(R.id.emptyview);
        imgCenter = getBtnCenter();
        imgCenter.setImageResource(R.mipmap.customer_filter_down_new);
        editLayout = (LinearLayout) findViewById(R.id.edit_search);
        editLayout.setVisibility(View.GONE);

        initTitle();
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Pull-to-refresh starts disabled. After each successful load, ListUtil.setListCanLoadMore
        // receives the page counters.
        mList.setMode(PullToRefreshBase.Mode.DISABLED);
        mList.setOnRefreshListener(this);
        btnSelectAll.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        findViewById(R.id.ll_search).setOnClickListener(this);

        findViewById(R.id.sort_header_create_layout).setOnClickListener(this);
        findViewById(R.id.sort_header_update_layout).setOnClickListener(this);

        // The header labels depend on the entry point. The click handlers go by layout id: the
        // update layout sorts by "createdDate" and the create layout sorts by "lastContactDate".
        TextView tvCreateTime = (TextView) findViewById(R.id.sort_header_create);
        if (isFromMarket) {
            tvCreateTime.setText(getString(R.string.update_time));
        } else {
            tvCreateTime.setText(getString(R.string.market_customer_last_time));
        }
        TextView tvUpdateTime = (TextView) findViewById(R.id.sort_header_update);
        tvUpdateTime.setText(getString(R.string.create_time));

        // An error click on the page-level empty view only switches it to loading, while an error
        // click on the list's own empty view reloads page 1.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                emptyView.showLoading();
            }
        });
        mList.getEmptyView().setEmptyViewListener(
                new com.elvania.crm.widget.empty.BaseEmptyView.EmptyViewListener() {
                    @Override
                    public void onErrorViewClick(BaseEmptyView emptyView) {
                        loadData(true, false);
                    }
                });

    }

    @Override
    public void sureOnclick(List dataList) {
        if (dataList != null && dataList.size() > 0) {
            clearAndLoadData(true);
        }
    }

    /**
     * Does nothing while needShowData is false. Otherwise it drops selections and rows, redraws
     * the empty list, and requests page 1 without a dialog.
     */
    private void clearAndLoadData(boolean loadLocalData) {
        if (needShowData) {

            mAdapter.unCheckAllItems();

            if (mDatas != null)
                mDatas.clear();

            notifyDataSetChanged(mDatas, true);

            loadData(true, false);
        }
    }

    @Override
    protected void onTvLeftClick() {
        onBackPressed();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.common_connect;
    }

    /**
     * Callers pass unCheckAll = true on refresh so selections do not carry over to replaced rows;
     * load-more passes false so rows already picked stay selected.
     */
    private void notifyDataSetChanged(List<Customer> datas, boolean unCheckAll) {
        mList.showEmpty(null);
        if (unCheckAll) {
            mAdapter.unCheckAllItems();
        }

        mAdapter.setItems(datas);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        ViewHelper.retractKeyboard(this);
        isNeedToRefresh = false;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opening search hides the search entry, shows the edit box and relabels its button as
            // the submit action. It empties the current list, and setting needShowData to false
            // keeps pull-down and sort reloads from refilling it before a keyword is sent.
            case R.id.ll_search:
                /* 搜索功能 --- 点击事件 */
                MobclickAgent.onEvent(this, "q_search");
                findViewById(R.id.ll_search).setVisibility(View.GONE);
                editLayout.setVisibility(View.VISIBLE);
                xSearch = (XClearEditText) findViewById(R.id.xSearch);
                btnCacel = (Button) findViewById(R.id.btn_cancel);
                btnCacel.setText(getResources().getString(R.string.search));
                /* 设置搜索框自动获取焦点 */
                xSearch.requestFocus();
                /* 弹出键盘 */
                ViewHelper.showKeyboard(xSearch);
                /* 搜索的时候 清空数据 */
                if (mDatas != null && mDatas.size() > 0) {
                    mDatas.clear();
                    mAdapter.notifyDataSetChanged();
                }

                btnCacel.setOnClickListener(this);
                needShowData = false;

                break;
            // The button opened by search acts as submit. A keyword that is blank after trimming
            // only shows a toast; otherwise loadData runs with a dialog, and because the edit box
            // is visible it adds the text as the "name" parameter.
            case R.id.btn_cancel:
                /* 搜索功能 --- 提交数据 */
                String keyword = xSearch.getText().toString();
                /* 加载数据 */
                if (!StringUtils.hasLength(keyword.trim())) {
                    /* 搜索内容为空 */
                    Utils.showToast(R.string.search_null);
                    return;
                } else {
                    needShowData = true;
                    loadData(true, true);
                }
                break;

            // Toggles selection. If at least as many ids are selected as the adapter has rows,
            // everything is unchecked, otherwise everything is checked, and the label switches
            // between two fixed texts. For example, with 10 rows, 10 selected unchecks all and 3
            // selected checks all.
            case R.id.count_filter_reset:
                if (mAdapter != null) {
                    List<String> selectList = mAdapter.getSeletedItemsId();
                    if (selectList != null && selectList.size() >= mAdapter.getCount()) {
                        mAdapter.unCheckAllItems();
                        btnSelectAll.setText("\u5168\u9009");
                    } else {
                        mAdapter.checkAllItems();
                        btnSelectAll.setText("\u5168\u6e05");
                    }
                }
                break;
            case R.id.count_filter_sure:
                onConfirmClick();
                break;

            // sortType is updated even while needShowData is false, so a pending search still uses
            // the new order on its next load. setmTimeType runs after the reload has been
            // requested.
            case R.id.sort_header_update_layout:
                /* 选取创建时间排序规则 */
                MobclickAgent.onEvent(this, "q_Creation_time");
                sortType = "createdDate";
                ContactUtils.changeSelectedStuts(tvSortUpdate, tvSortCreate);
                clearAndLoadData(false);
                if (mAdapter != null)
                    mAdapter.setmTimeType(1);
                break;
            // Mirrors the branch above with "lastContactDate", the reversed highlight order and
            // time type 2.
            case R.id.sort_header_create_layout:
                /* 选取最后联系时间排序规则 */
                MobclickAgent.onEvent(this, "q_Last_contact_time");
                sortType = "lastContactDate";
                ContactUtils.changeSelectedStuts(tvSortCreate, tvSortUpdate);
                clearAndLoadData(false);
                if (mAdapter != null)
                    mAdapter.setmTimeType(2);
                break;
            default:
                break;
        }
    }

    /**
     * In search state the keyword is cleared and the box is hidden before loadData runs. Because
     * loadData only adds "name" while the box is visible, the reload fetches the unfiltered page
     * 1.
     */
    @Override
    public void onBackPressed() {
        /* 搜索状态 */
        if (editLayout.getVisibility() == View.VISIBLE) {
            xSearch.setText("");
            editLayout.setVisibility(View.GONE);
            ViewHelper.hideKeyboard(xSearch);
            findViewById(R.id.ll_search).setVisibility(View.VISIBLE);
            needShowData = true;
            loadData(true, false);
        } else {
            /* 普通状态 */
            super.onBackPressed();
        }
    }

    /**
     * Returns the selected ids to the caller. An empty selection or a missing adapter only shows a
     * toast and keeps the screen open.
     */
    private void onConfirmClick() {

        if (mAdapter != null) {

            List<String> selectList = mAdapter.getSeletedItemsId();

            if (selectList == null || selectList.size() == 0) {
                Utils.showToast(R.string.trail_select_member);
                return;
            }

            // Appends a comma after each id and then drops the last character; for example
            // ["5","9"] becomes "5,9," and then "5,9".
            String str = "";
            for (String s : selectList) {
                str += s + ",";
            }
            if (StringUtils.hasLength(str)) {
                str = str.substring(0, str.length() - 1);
                Intent intent = new Intent();
                intent.putExtra("relativing_ids", str);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            Utils.showToast(R.string.trail_select_member);
        }
    }

    @Override
    public List<Employee> getFilterDataSet() {
        return searchDataSetHolder.getFilterDataSet();
    }

    @Override
    public void setFilterDataSet(List<Employee> filterDataSet) {
        this.searchDataSetHolder.setFilterDataSet(filterDataSet);
    }

    @Override
    public List<Employee> getSelectedDataSet() {
        return searchDataSetHolder.getSelectedDataSet();
    }

    @Override
    public void setSelectedDataSet(List<Employee> selectedDataSet) {
        this.searchDataSetHolder.setSelectedDataSet(selectedDataSet);
    }

    @Override
    public void clear() {
        this.searchDataSetHolder.clear();
    }

    /**
     * Builds the paging and sort parameters. A refresh asks for curpage 1; a load-more after page
     * 2 asks for "3".
     */
    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {
        Map<String, String> paramsMap = new HashMap<>();
        if (isRefresh) {
            paramsMap.put("curpage", String.valueOf(1));
        } else {
            paramsMap.put("curpage", String.valueOf(mCurpage + 1));
        }
        paramsMap.put("orderBy", sortType);
        // "desc" is "1" when the highlighted header carries a tag stored under its own view id,
        // and "0" when it carries none.
        Object tag = tvSortUpdate.isSelected() ? tvSortUpdate.getTag(tvSortUpdate.getId()) : tvSortCreate.getTag(tvSortCreate.getId());
        paramsMap.put("desc", tag == null ? "0" : "1");

        return paramsMap;
    }

    /**
     * Every call cancels any earlier list request. isRefresh decides between page 1, which
     * replaces mDatas, and the next page, which appends to it; showProgress only adds the blocking
     * dialog.
     */
    private void loadData(final boolean isRefresh, boolean showProgress) {
        mList.showLoading(null);
        if (showProgress) {
            showDialog();
        }

        // 加载服务器数据
        if (customersRequestResult != null) {
            customersRequestResult.cancle();
            customersRequestResult = null;
        }

        int action = R.string.action_getCustomers;

        Map<String, String> paramsMap = getLoadDataParamsField(isRefresh);

        // In market mode with a positive activity id, the market customer action is used and the
        // activity id and "toLink" = true are added.
        if (isFromMarket && activityId > 0) {
            paramsMap.put("activityId", String.valueOf(activityId));
            paramsMap.put("toLink", String.valueOf(true));
            action = R.string.action_market_customer_list;
        }

        if (editLayout != null && editLayout.getVisibility() == View.VISIBLE) {
            if (xSearch != null && xSearch.getText() != null) {
                /* 搜索关键字 */
                paramsMap.put("name", xSearch.getText().toString());
            }
        }

        customersRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<PageList<Customer>>>() {
                }.getType(), action, paramsMap,
                new SubRequestCallback<PageList<Customer>>() {
                    @Override
                    public void success(PageList<Customer> result) {
                        try {
                            emptyView.showContent();
                            mList.onRefreshComplete(true);
                            List<Customer> reultDatas = result.getItems();
                            // A refresh empties mDatas before appending. On both paths, customers
                            // already in the list, by equals, are skipped, so overlapping pages do
                            // not duplicate rows.
                            if (isRefresh) {
                                mAdapter.unCheckAllItems();
                                mDatas.clear();
                            }
                            if (reultDatas != null && reultDatas.size() != 0) {
                                for (Customer custCustomer : reultDatas) {
                                    if (!mDatas.contains(custCustomer)) {
                                        /* 添加当前登陆人ID */
                                        custCustomer.setUserId(Long.valueOf(employeeId));
                                        mDatas.add(custCustomer);
                                    }
                                }
                            } else {
                                // An empty page shows "no data" on a refresh and "no more data" on
                                // a load-more.
                                if (isRefresh) {
                                    showToast(R.string.common_no_data_tips);
                                } else {
                                    showToast(R.string.common_no_more_data);
                                }
                            }

                        } catch (Exception e) {
                            logger.error("Exception: " + Utils.getStackTrace(e));
                        }  finally {
                            if (CommonRelativeActivity.this != null) {
                                dismissDialog();
                                if (isRefresh) {
                                    notifyDataSetChanged(mDatas, true);
                                } else {
                                    notifyDataSetChanged(mDatas, false);
                                }
                            }
                            if (result != null) {
                                mCurpage = result.getCurrentPage();
                                totalPage = result.getTotalPages();
                            }
                            ListUtil.setListCanLoadMore(mList, totalPage, mCurpage);
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        if (CommonRelativeActivity.this != null) {
                            mList.onRefreshComplete();
                            mList.showError(null);
                            dismissDialog();
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        if (CommonRelativeActivity.this != null) {
                            mList.onRefreshComplete();
                            mList.showError(null);
                            dismissDialog();
                        }
                    }
                }, true);
    }

    @Override
    public void onItemClick(View contentView, Customer data, int position) {
        if (position < 0 || position >= mDatas.size()) {
            return;
        }
        mAdapter.onItemLongClick(position);
    }

    @Override
    public void onItemLongClick(View contentView, Customer data, int position) {
        if (position < 0 || position >= mDatas.size()) {
            return;
        }
        mAdapter.onItemLongClick(position);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (needShowData) {
            loadData(true, false);
        } else {
            mList.onRefreshComplete(true);
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(false, false);
    }

    @Override
    protected void onDestroy() {
        if (customersRequestResult != null) {
            customersRequestResult.cancle();
            customersRequestResult = null;
        }

        if (deleteCustomerRequestResult != null) {
            deleteCustomerRequestResult.cancle();
            deleteCustomerRequestResult = null;
        }

        if (customerItemsRequestResult != null) {
            customerItemsRequestResult.cancle();
            customerItemsRequestResult = null;
        }

        super.onDestroy();
    }

}
