/*
 * Shows a paged, sortable and filterable list of customers held in shared customer pools, and lets
 * the user claim, delete, allocate or move checked rows. Loading runs as a chain: loadFilterData
 * fetches filter definitions, then getHighSeas fetches the pools, and then loadData requests page
 * one. Every page request is built from shared state: the current pool, sortType, the selected
 * sort label, filterItems and the page counters. The results accumulate in mDatas, which also
 * backs the adapter. Bulk actions check privileges and then go through HighSeasCusomerOperation or
 * the local operation/operation2 requests, and each ends by reloading page one. Broadcasts keep
 * the tag filter and the rows in sync while child screens are open.
 */
package com.elvania.crm.activity.customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.FilterActivity;
import com.elvania.crm.activity.SearchNetWorkActivity;
import com.elvania.crm.adapter.DialogItemStrAdapter;
import com.elvania.crm.adapter.customer.CustomerListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.data.model.customer.HighSeaCustomerResult;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.data.model.customer.saas.CustomerFilterData;
import com.elvania.crm.data.model.customer.saas.CustomerWithFilter;
import com.elvania.crm.data.model.customer.saas.HighSea;
import com.elvania.crm.data.model.customer.saas.HighSeasUsers;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.crm.listener.Count.FilterSuerListener;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.task.FunctionUpgradeTask;
import com.elvania.crm.util.ContactUtils;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.customer.HighSeasCusomerOperation;
import com.elvania.crm.util.filter.FilterUtil;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.multichoice.MultiChoiceUIListener;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.crm.widget.popupwindow.PopupWindowFactory;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * Acts as the refresh listener for paging, the click handler, the receiver of multi-choice bar and
 * filter-confirm callbacks, and the row tap handler. Through SearchDataSetAccessible it also
 * exposes the employee selection used by the allocation flow.
 */
public class HighSeasCustomerListActivity extends CommonActivity
        implements PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener, MultiChoiceUIListener, FilterSuerListener, SwipeLayoutAdapter.ItemClickListener<Customer>, SearchDataSetAccessible<Employee> {
    Logger logger = LoggerFactory.getLogger(HighSeasCustomerListActivity.class);
    private PullToRefreshListView mList;
    private CustomerListAdapter mAdapter;

    /**
     * Holds the single list instance given to the adapter as its item source. Loads clear it or
     * append to it, and showData then pushes it back to the adapter.
     */
    private List<Customer> mDatas = new ArrayList<Customer>();
    private View sortHead;
    private BaseEmptyView emptyView;
    private View searchHeaderView;

    /**
     * Hold the in-flight page, filter-definition and combined-init requests. Each one is cancelled
     * and replaced before its request is sent again.
     */
    private RequestResult<PageList<Customer>> customersRequestResult;
    private RequestResult<CustomerFilterData> customerItemsRequestResult;
    private RequestResult<CustomerWithFilter> customerInitItemsRequestResult;

    // 排序
    private TextView tvSortUpdate;
    private TextView tvSortCreate;

    // 筛选
    private View filterBtn;
    /**
     * Holds the filter definitions sent to and returned from FilterActivity, and it is null until
     * filter data loads. The tag broadcasts treat its last entry as the tag filter.
     */
    private List<FilterItem> filterItems;

    private Context mContext;

    /**
     * Holds the pools visible to the user and stays null until getHighSeas or loadInitData
     * succeeds. A null mCurrentHighSea means all pools are listed.
     */
    private List<HighSea> mHighSeas;
    private HighSea mCurrentHighSea;
    private NormalListPopupWindow centerPopupWindow;

    // bottom bar
    private View bottomBar;
    private View btnClaim;
    private View btnDelete;
    private View btnAllocation;
    private View btnTranslate;

    private int mType = -1;
    /**
     * These operation codes feed the local request builders and are also passed to
     * HighSeasCusomerOperation.
     */
    private static final int OPERATION_DELETE = 0;
    private static final int OPERATION_CLAIM = 1;
    private static final int OPERATION_TRANSFER = 2;
    private static final int OPERATION_ALLOCATE = 3;

    /**
     * Sent as orderBy. The default matches the update-time label that findView selects.
     */
    private String sortType = "updatedDate";
    /**
     * Holds the last page number the server reported. A load-more request asks for mCurrentPage +
     * 1, and mTotalPage decides whether pull-up stays enabled.
     */
    private int mCurrentPage = 1;
    private int mTotalPage = 1;

    /**
     * Hold the pool-list, claim/allocate and delete/transfer requests. Each is cancelled before
     * reuse and again in onDestroy.
     */
    private RequestResult<List<HighSea>> highSeasRequestResult;
    private RequestResult<HighSeaCustomerResult> highSeaCustomerResultRequestResult;
    private RequestResult<String> operaDeleteOrTransferRequestResult;
    private ListDialog mDialog;
    /**
     * Holds the target pool for a transfer. It is chosen in the pool dialog and read when the
     * transfer parameters are built.
     */
    private HighSea mSelectHighSea;

    /**
     * Hold the permitted customers, stored when a confirm dialog is accepted so that the next step
     * (an employee pick or a pool pick) can act on them.
     */
    private List<Customer> allocateCustomers;
    private List<Customer> deleteCustomers;
    private List<Customer> moveCustomers;

    private View rootView;
    private String mPpoolId ;
    private String allocateUserId;
    /**
     * Set when a customer update broadcast arrives and cleared whenever a child screen is started
     * for a result. onActivityResult checks it to decide whether to pull-refresh.
     */
    private boolean isNeedToRefresh;
    private HighSeasCusomerOperation highSeasCusomerOperation;

    /**
     * Stores the filtered and selected employee sets exposed through SearchDataSetAccessible. The
     * allocate flow clears it before opening the contact list and reads its first selected
     * employee afterward.
     */
    private SearchDataSetHolder searchDataSetHolder = new SearchDataSetHolder<Employee>();
    /**
     * Holds the filter text produced while building the last page request, which is forwarded to
     * the search screen.
     */
    private String filterString;
    
    /**
     * Holds the customer tags from the filter-definition response, sorted by descending tag id.
     */
    private ArrayList<Tag> allTags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTvLeft(0, R.mipmap.common_back);
        highSeasCusomerOperation = new HighSeasCusomerOperation(this, employeeId);

        // The adapter is created in setListener, so the operation helper is handed to it only if
        // that has already run by this point.
        if (mAdapter != null) {
            mAdapter.setHighSeasCusomerOperation(highSeasCusomerOperation);
        }

        // Starts the load chain: filter definitions first, then pools, then page one.
        loadFilterData();
        mContext = this;
    }

    @Override
    protected List<String> getActionsLocal() {
        // Lists the broadcast actions this screen subscribes to. onBroadcastReceive branches on
        // exactly these strings.
        List<String> actions = new ArrayList<String>();

        actions.add("com.action.customer.info.remove");
        actions.add("com.action.customer.info.update");
        actions.add("com.action.customer_tag_add");
        actions.add("com.action.customer_tag_edit");
        actions.add("com.action.customer_tag_delete");
        actions.add("com.action.highseascustomer.info.update");
        return actions;
    }

    @Override
    protected void onBroadcastReceive(String action, Bundle data) {
        if ("com.action.customer.info.remove".equals(action)) {
            // Customer ids arrive as strings in the key_customers extra.
            List<String> customerIds = (List<String>) data.getSerializable("key_customers");

            if (mDatas != null && customerIds != null) {
                List<Customer> customers = new ArrayList<Customer>();
                for (int i = 0; i < customerIds.size(); i++) {
                    // Each id is wrapped in an id-only Customer so that removeAll can match it
                    // against list entries through Customer.equals.
                    Customer customer = new Customer(Long.valueOf(customerIds.get(i)));
                    customers.add(customer);
                }
                mDatas.removeAll(customers);

                if (mAdapter != null) {
                    mAdapter.setItems(mDatas);
                    // Selection is cleared after removal so that no checked state refers to a row
                    // that is gone.
                    mAdapter.unCheckAllItems();
                }
            }
        } else if ("com.action.customer.info.update".equals(action)) {
            // Only marks the list stale. The refresh itself happens when the user comes back
            // through onActivityResult.
            isNeedToRefresh = true;
        } else if ("com.action.highseascustomer.info.update".equals(action)) {
            // A pool customer update clears selection and rows and reloads page one at once.
            clearAndLoadData();
        } else if (filterItems != null && filterItems.size() != 0) {
            Common.Module module = (Common.Module) data.getSerializable("module");
            // Only tag changes for the customer module affect the filter.
            if (Common.Module.CUSTOMER == module) {
                Tag tag = (Tag) data.getSerializable("tag");
                // Assumes the tag filter is the last filter item, as produced by the filter setup.
                FilterItem tagItem = filterItems.get(filterItems.size() - 1);
                List<FilterItemValue> values = tagItem.getItems();
                // Edit and delete look up the existing value by tag id and stop at the first
                // match, so removing at index i never skips a later element.
                if (!"com.action.customer_tag_add".equals(action)) {
                    for (int i = 0; i < values.size(); i++) {
                        FilterItemValue value = values.get(i);
                        if (value.getId().equals(tag.getTagid())) {
                            if ("com.action.customer_tag_edit".equals(action)) {
                                value.setLabel(tag.getTagname());
                            } else if ("com.action.customer_tag_delete".equals(action)) {
                                // A deleted tag is also dropped from the current selection, so it
                                // is not sent with the next filtered request.
                                values.remove(i);
                                List<FilterItemValue> setValue = tagItem.getSelItemValue();
                                if (setValue != null && setValue.contains(value)) {
                                    setValue.remove(value);
                                }

                            }
                            break;
                        }
                    }
                } else {
                    // An added tag is appended with parent id -1, the same shape that
                    // getTagFilterItem builds for each tag.
                    FilterItemValue value = new FilterItemValue();
                    value.setId(tag.getTagid());
                    value.setLabel(tag.getTagname());
                    value.setParentId(-1L);
                    values.add(value);
                }
            }
        }
    }

    /**
     * Builds a single-choice filter item with id -1 whose selection maps to the tagId request key.
     * A null tag list gives an item with no values.
     */
    private FilterItem getTagFilterItem(List<Tag> tags) {
        FilterItem item = new FilterItem();
        item.setId(-1L);
        item.setLabel(getResources().getString(R.string.task_tag));
        item.setEnable(true);
        item.setRadio(true);
        item.setMappingName("tagId");

        List<FilterItemValue> values = new ArrayList<>();
        if (tags != null) {
            for (Tag tag : tags) {
                FilterItemValue value = new FilterItemValue();
                value.setId(tag.getTagid());
                value.setLabel(tag.getTagname());
                value.setParentId(-1L);
                values.add(value);
            }
        }
        item.setItems(values);
        return item;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are acted on. The delayed refresh check at the end still runs
        // for any result code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Result from FilterActivity, which onClick opens with this code. The chosen items
                // are applied through sureOnclick, exactly like a direct confirmation.
                case 10002:
                    if (data != null) {
                        ArrayList<FilterItem> filterItems = (ArrayList<FilterItem>) data.getSerializableExtra("data");
                        if (filterItems != null) {
                            this.sureOnclick(filterItems);
                        }
                    } else {
                        // Returning here also skips the delayed refresh check at the end of the
                        // method.
                        return;
                    }
                    break;
                // RequestCode.CUSTOMER_HOMEPAGE is the code used by toCustomerDynamicActivity.
                // Coming back from the detail page reloads page one.
                case RequestCode.CUSTOMER_HOMEPAGE:
                    loadData(true);
                    break;
                case 40004:
                    loadData(true);
                    break;
                case RequestCode.CUSTOMER_CREATE:
                    // After a customer is created, the list starts a pull-refresh programmatically
                    // 250 ms later instead of calling loadData directly.
                    mList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mList.setRefreshing(true);
                        }
                    }, 250);
                    break;
                // Second step of allocation: the contact list has returned. The helper then sends
                // the allocation for the customers it returns from getAllocateCustomers.
                case RequestCode.HIGHSEA_CUSTOMER_ALLOCATE:
                    if (data != null) {
                        List<Employee> eList = searchDataSetHolder.getSelectedDataSet();
                        if (eList != null && eList.size() > 0) {
                            // Only the first selected employee is used. For example, a user id of
                            // 42 becomes allocateUserId "42", which is stored here and also given
                            // to the helper.
                            allocateUserId = eList.get(0).getUserId()+"";
                            showDialog();
                            if (highSeasCusomerOperation != null) {
                                highSeasCusomerOperation.setAllocateUserId(allocateUserId);
                                highSeasCusomerOperation.operation(OPERATION_ALLOCATE, highSeasCusomerOperation.getAllocateCustomers());
                            }
                        }
                    }
                    break;
            }
        }

        // Runs 250 ms later for every result that reaches this point. If an update broadcast
        // arrived while the child screen was open, the list pull-refreshes.
        mList.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isNeedToRefresh) {
                    mList.setRefreshing(true);
                }
            }
        }, 250);
    }

    /**
     * Shows the add icon, the default title and the center button that opens the pool menu. It is
     * called once filter or pool data has loaded.
     */
    private void initTitle() {
        setTvRightNextDraw(R.mipmap.common_add);
        getTopbarTitle().setText(R.string.highSeas_customer);
        getBtnCenter().setVisibility(View.VISIBLE);
    }

    @Override
    public void sureOnclick(List dataList) {
        // A null or empty list leaves the current filters untouched. Otherwise the list replaces
        // filterItems and page one is reloaded with it.
        if (dataList != null && dataList.size() > 0) {
            this.filterItems = dataList;
            clearAndLoadData();
        }
    }

    @Override
    protected void findView() {
        super.findView();

        rootView = findViewById(R.id.root_view);
        mList = (PullToRefreshListView) findViewById(R.id.customer_list);
        mList.setDefaultEmptyView();

        // The general customer layout is reused here: its open and transfer buttons are hidden and
        // the four pool actions are shown instead.
        findViewById(R.id.btn_customer_open).setVisibility(View.GONE);
        findViewById(R.id.btn_customer_transfer).setVisibility(View.GONE);
        findViewById(R.id.common_bottom_action).setVisibility(View.VISIBLE);

        btnClaim = findViewById(R.id.btn_customer_claim);
        btnDelete = findViewById(R.id.common_bottom_delete);
        btnAllocation = findViewById(R.id.common_bottom_allocation);
        btnTranslate = findViewById(R.id.common_bottom_transfer_highsea);
        btnClaim.setVisibility(View.VISIBLE);
        btnDelete.setVisibility(View.VISIBLE);
        btnTranslate.setVisibility(View.VISIBLE);
        btnAllocation.setVisibility(View.VISIBLE);

        bottomBar = findViewById(R.id.customer_bottom_bar);
        // The action bar stays hidden until multi-choice starts in showMultiChoiceUI.
        bottomBar.setVisibility(View.GONE);
        findViewById(R.id.common_bottom_normal).setVisibility(View.GONE);

        sortHead = findViewById(R.id.sort_header);
        sortHead.setVisibility(View.VISIBLE);
        tvSortUpdate = (TextView) findViewById(R.id.sort_header_update);
        tvSortCreate = (TextView) findViewById(R.id.sort_header_create);
        // Update time is selected by default to match the initial sortType. getLoadDataParamsField
        // reads this selection for the desc flag.
        tvSortUpdate.setSelected(true);
        filterBtn = findViewById(R.id.search_filter_layout);
        filterBtn.setVisibility(View.VISIBLE);

        searchHeaderView = findViewById(R.id.ll_search);

        emptyView = (BaseEmptyView) findViewById(R.id.emptyview);
    }

    @Override
    protected void setListener() {
        super.setListener();
        mList.setOnRefreshListener(this);
        // The list's own empty view retries only the page request.
        mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                loadData(true);
            }
        });
        // The page-level empty view shows a spinner and retries the whole chain, starting from
        // filter definitions.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                HighSeasCustomerListActivity.this.emptyView.showLoading();
                loadFilterData();
            }
        });
        btnAllocation.setOnClickListener(this);
        btnTranslate.setOnClickListener(this);
        btnClaim.setOnClickListener(this);
        btnDelete.setOnClickListener(this);

        searchHeaderView.setOnClickListener(this);
        filterBtn.setOnClickListener(this);

        findViewById(R.id.sort_header_create_layout).setOnClickListener(this);
        findViewById(R.id.sort_header_update_layout).setOnClickListener(this);

        // The adapter shares mDatas and reports row taps and multi-choice changes back to this
        // activity. Time type 0 matches the default update-time sort.
        mAdapter = new CustomerListAdapter(this, mDatas, this, employeeId);
        mAdapter.setUIListener(this);
        mAdapter.setListType(3);
        mAdapter.setmTimeType(0);
        mList.setAdapter(mAdapter);
    }

    @Override
    protected void onTvLeftClick() {
        // Hides the keyboard and goes through onBackPressed, so with rows checked the first tap
        // only clears the selection.
        ViewHelper.retractKeyboard(this);
        this.onBackPressed();
    }

    @Override
    protected void onTvRightNextClick() {
        // Each action sends an analytics event before its privilege check.
        MobclickAgent.onEvent(this, "ag_Newly_build");
        // Creating a customer requires the CustomerPool add privilege. The current pool, if any,
        // is passed along with the isHighSea flag, and the CUSTOMER_CREATE result triggers a
        // refresh.
        if (DataUtils.isPrivileged("CustomerPool", "add", employeeId)) {
            Intent intent = new Intent(this, CustomerCreateActivity.class);
            intent.putExtra("isHighSea", true);
            if (mCurrentHighSea != null) {
                intent.putExtra("highSea", mCurrentHighSea);
            }
            startActivityForResult(intent, RequestCode.CUSTOMER_CREATE);
        } else {
            Utils.showNoPrivilegesTips();
        }
    }

    private void getHighSeas() {
        // A new pool request cancels any one still pending.
        if (highSeasRequestResult != null) {
            highSeasRequestResult.cancle();
            highSeasRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("userId", String.valueOf(employeeId));

        mList.showLoading(null);

        highSeasRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<List<HighSea>>>() {
        }.getType(), R.string.action_highSeas_listPool, paramsMap, new SubRequestCallback<List<HighSea>>() {

            @Override
            public void success(List<HighSea> result) {
                // Any exception while handling the pools is swallowed, and the finally block loads
                // page one, so rows appear even if the pool list is empty or processing failed.
                try {
                    emptyView.showContent();
                    initTitle();
                    List<HighSea> reultDatas = result;
                    // mHighSeas becomes an empty list rather than null when the server returns no
                    // pools. That is enough to enable the pool menu in onBtnCenterClick.
                    mHighSeas = new ArrayList<HighSea>();
                    if (reultDatas != null && reultDatas.size() > 0) {
                        mHighSeas.addAll(reultDatas);
                    }

                    if (highSeasCusomerOperation != null) {
                        highSeasCusomerOperation.setmHighSeas(mHighSeas);
                    }
                } catch (Exception e) {
                } finally {
                    loadData(true);
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                // On failure only the page-level error view is shown, and tapping it restarts from
                // loadFilterData. Page one is not requested in this case.
                emptyView.showError();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                emptyView.showError();
            }

        }, true);
    }

    /**
     * Builds the title menu with an extra first row for all pools, so menu position n maps to
     * mHighSeas index n - 1. For example, with pools A and B, position 2 selects B.
     */
    private void setHighSeas() {
        List<PopModel> items = new ArrayList<PopModel>();
        items.add(new PopModel(getResources().getString(R.string.highSeas_customer)));
        if (mHighSeas.size() > 0) {
            for (HighSea highSea : mHighSeas) {
                items.add(new PopModel(highSea.getName()));
            }
        }

        centerPopupWindow = PopupWindowFactory.createCenterListPopupWindow(this, getCommonBar(), items,
                getTopbarTitle().getText().toString());
        centerPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // The all-pools row reloads only when a specific pool was selected before.
                        // Otherwise it just closes the menu.
                        if (mCurrentHighSea != null) {
                            mCurrentHighSea = null;
                            getTopbarTitle().setText(R.string.highSeas_customer);
                            refreshData();
                        }
                        break;
                    default:
                        // Bounds check plus a reference comparison: picking the pool that is
                        // already current only closes the menu.
                        if (position > 0 && position - 1 < mHighSeas.size()
                                && (mHighSeas.get(position - 1) != mCurrentHighSea)) {
                            mCurrentHighSea = mHighSeas.get(position - 1);
                            getTopbarTitle().setText(mCurrentHighSea.getName());
                            refreshData();
                        }
                        break;
                }
                centerPopupWindow.dismiss();
            }
        });
    }

    @Override
    protected void onBtnCenterClick() {
        MobclickAgent.onEvent(this, "ag_choice");
        // The menu opens only after pools have loaded.
        if (mHighSeas != null) {
            setHighSeas();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.customer;
    }

    private void showData(List<Customer> datas) {
        mAdapter.setItems(datas);
    }

    private void showBottomAction(boolean isShow) {
        if (isShow) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(false);
    }

    @Override
    public void onBackPressed() {
        // With rows checked, back clears the selection instead of leaving the screen.
        if (mAdapter != null && mAdapter.getCheckedItemCount() > 0) {
            mAdapter.unCheckAllItems();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void showMultiChoiceUI(int position) {
        // Shows the action bar, then scrolls when the row that started the selection sits near the
        // bottom of the list.
        showBottomAction(true);

        ListView listView = mList.getRefreshableView();
        int lastVisiblePosition = listView.getLastVisiblePosition();

        // For example, with a last visible position of 20, rows 18 and 19 scroll to position minus
        // 5 at offset -240. The row three from the adapter's end is excluded here and instead uses
        // position minus 6 at offset -440, so only one scroll is issued.
        if ((position == lastVisiblePosition - 2) || (position == lastVisiblePosition - 1)) {
            if (position != (listView.getAdapter().getCount() - 3)) {
                listView.smoothScrollToPositionFromTop(position - 5, -240);
            }
        }
        if (position == (listView.getAdapter().getCount() - 3)) {
            listView.smoothScrollToPositionFromTop(position - 6, -440);
        }
    }

    @Override
    public void dismisMultiChoiceUI() {
        showBottomAction(false);
    }

    /**
     * Checking all or some rows triggers nothing on this screen.
     */
    @Override
    public void onAllItemChecked() {

    }

    @Override
    public void onNotAllItemChecked(int checkedNum) {

    }

    /**
     * Opens the customer detail page in pool mode and does nothing for a null customer. The
     * context is cast to Activity, so it must be one, and the CUSTOMER_HOMEPAGE result reloads
     * page one here.
     */
    public static void toCustomerDynamicActivity(Customer customer, Context mContent) {
        if (customer != null) {
            Intent intent = new Intent(mContent, CustomerHomePageActivity2.class);
            intent.putExtra("custId", String.valueOf(customer.getId()));
            intent.putExtra("custName", String.valueOf(customer.getName()));
            intent.putExtra("isHighSea", true);
            ((Activity) mContent).startActivityForResult(intent, RequestCode.CUSTOMER_HOMEPAGE);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every for-result launch from this activity passes through here. Clearing isNeedToRefresh
        // means only update broadcasts received after the launch cause the refresh on return.
        ViewHelper.retractKeyboard(this);
        isNeedToRefresh = false;
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Joins customer ids with commas and trims the trailing comma: ids 5 and 9 give "5,9". Null or
     * empty input gives an empty string.
     */
    private String getSelectedCustIdsStr(List<Customer> custItems) {
        if (custItems == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (Customer item : custItems) {
            builder.append(item.getId().toString());
            builder.append(",");
        }

        String str = builder.toString();
        if (!TextUtils.isEmpty(str)) {
            str = str.substring(0, str.length() - 1);
        }

        return str;
    }

    /**
     * Splits the checked rows into customers the user may act on and the rest. It confirms with
     * counts and passes only the permitted customers onward.
     */
    private void confirmOperation(final int type) {
        int hasPermissionNum = 0;
        final List<Customer> hasPermissionCustomers = new ArrayList<>();
        List<Customer> selectedItems = mAdapter.getSelectedItems();
        if (selectedItems != null) {
            int totalNum = selectedItems.size();
            for (Customer customer : selectedItems) {
                String poolId = customer.getPoolId();
                boolean hasPermission = false;
                // Admins are permitted for every customer. Other users must be the creator of the
                // customer's pool or a visible user of it flagged as manager.
                if (DataUtils.isAdmin()) {
                    hasPermission = true;
                } else {
                    // The pool is found by indexOf with an id-only HighSea probe, so matching
                    // depends on HighSea.equals. A pool missing from mHighSeas leaves the customer
                    // unpermitted.
                    HighSea highSea = new HighSea();
                    highSea.setId(poolId);
                    int index = mHighSeas.indexOf(highSea);
                    if (index != -1) {
                        HighSea highSea1 = mHighSeas.get(index);
                        if (employeeId.equals(highSea1.getCreatedBy())) {
                            hasPermission = true;
                        }

                        List<HighSeasUsers> users = highSea1.getVisibleUsers();
                        if (users != null) {
                            for (HighSeasUsers user : users) {
                                if (employeeId.equals(user.getUserId()) && user.ismanager()) {
                                    hasPermission = true;
                                }
                            }
                        }
                    }
                }

                if (hasPermission) {
                    hasPermissionNum++;
                    hasPermissionCustomers.add(customer);
                }
            }
            int noPermissionNum = totalNum - hasPermissionNum;
            // If at least one customer is permitted, the user confirms first. If none are, only a
            // toast with the total and the action name is shown.
            if (noPermissionNum != totalNum) {
                String tipString = null;
                // When all are permitted, the message names the total and the action. Otherwise it
                // states the total, refused and permitted counts: 5 checked with 3 permitted
                // formats 5, 2, 3.
                if (noPermissionNum == 0) {
                    if (type == OPERATION_DELETE) {
                        tipString = String.format(getResources().getString(R.string.tips_all_permission), totalNum,
                                getResources().getString(R.string.highSea_customer_operate_delete));
                    } else if (type == OPERATION_ALLOCATE) {
                        tipString = String.format(getResources().getString(R.string.tips_all_permission), totalNum,
                                getResources().getString(R.string.highSea_customer_operate_allocate));
                    } else if (type == OPERATION_TRANSFER) {
                        tipString = String.format(getResources().getString(R.string.tips_all_permission), totalNum,
                                getResources().getString(R.string.highSea_customer_operate_move));
                    }
                } else {
                    if (type == OPERATION_DELETE) {
                        tipString = String.format(getResources().getString(R.string.highseacust_delete_multi_tips), totalNum, noPermissionNum, hasPermissionNum);
                    } else if (type == OPERATION_ALLOCATE) {
                        tipString = String.format(getResources().getString(R.string.allocate_multi_tips),totalNum, noPermissionNum, hasPermissionNum);
                    } else if (type == OPERATION_TRANSFER) {
                        tipString = String.format(getResources().getString(R.string.move_multi_tips), totalNum, noPermissionNum, hasPermissionNum);
                    }
                }
                final ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.setMessageText(tipString);
                confirmDialog.setShowConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        // Delete is sent at once. Transfer and allocate first store the permitted
                        // customers and then ask for a target pool or a target employee.
                        if (type == OPERATION_DELETE) {
                            operation2(type, hasPermissionCustomers);
                        } else if (type == OPERATION_TRANSFER) {
                            moveCustomers = hasPermissionCustomers;
                            showHighSeas();
                        } else if (type == OPERATION_ALLOCATE) {
                            allocateCustomers = hasPermissionCustomers;
                            toContactsActivity();
                        }
                    }
                });
                confirmDialog.show();
            } else {
                showToast(String.format(getResources().getString(R.string.operate_multi_no_permission), totalNum,
                        type == OPERATION_DELETE ? getResources().getString(R.string.highSea_customer_operate_delete): (type == OPERATION_ALLOCATE ? getResources().getString(R.string.highSea_customer_operate_allocate) : getResources().getString(R.string.highSea_customer_operate_move))));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_search:
                MobclickAgent.onEvent(this, "ag_search");
                // The search screen receives the current pool ("all" when none), the filter text
                // from the last page request and the pool list.
                Intent intent = new Intent(this, SearchNetWorkActivity.class);
                intent.putExtra("search_type", 10005);
                intent.putExtra("search_id", employeeId);
                intent.putExtra("poolId", mCurrentHighSea == null ? "all" : mCurrentHighSea.getId());
                intent.putExtra("filter", filterString);
                if (mHighSeas != null) {
                    intent.putExtra("highSeasData", (ArrayList) mHighSeas);
                }
                
                startActivity(intent);
                break;
            case R.id.common_bottom_delete:
                // Delete, allocate and transfer each check their own CustomerPool privilege and
                // then let the operation helper run its confirmation on the checked rows.
                if (DataUtils.isPrivileged("CustomerPool", "delete", employeeId)) {
                    if (highSeasCusomerOperation != null) {
                        highSeasCusomerOperation.confirmOperation(OPERATION_DELETE, mAdapter.getSelectedItems());
                    }
                } else {
                    Utils.showToast("没有删除权限");
                }
                break;
            case R.id.common_bottom_allocation:
                if (DataUtils.isPrivileged("CustomerPool", "assignment", employeeId)) {
                    if (highSeasCusomerOperation != null) {
                        highSeasCusomerOperation.confirmOperation(OPERATION_ALLOCATE, mAdapter.getSelectedItems());
                    }
                } else {
                    Utils.showNoPrivilegesTips();
                }
                break;
            case R.id.common_bottom_transfer_highsea:
                if (DataUtils.isPrivileged("CustomerPool", "move", employeeId)) {
                    if (highSeasCusomerOperation != null) {
                        highSeasCusomerOperation.confirmOperation(OPERATION_TRANSFER, mAdapter.getSelectedItems());
                    }
                } else {
                    Utils.showNoPrivilegesTips();
                }
                break;
            case R.id.btn_customer_claim:
                // Claiming needs the receive privilege and goes straight to the helper's request,
                // with no confirmation step.
                if (DataUtils.isPrivileged("CustomerPool", "receive", employeeId)) {
                    if (highSeasCusomerOperation != null) {
                        highSeasCusomerOperation.operation(OPERATION_CLAIM, mAdapter.getSelectedItems());
                    }
                } else {
                    Utils.showNoPrivilegesTips();
                }
                break;
            case R.id.search_filter_layout:
                MobclickAgent.onEvent(this, "ag_screen");
                // The current filter items go to the filter screen, and its result comes back
                // under code 10002 in onActivityResult.
                intent = new Intent(this, FilterActivity.class);
                if (filterItems != null) {
                    intent.putExtra("data", (ArrayList) filterItems);
                }
                intent.putExtra("module", Common.Module.CUSTOMER_HIGHSEA.getName());
                startActivityForResult(intent, 10002);
                break;
            case R.id.sort_header_update_layout:
                MobclickAgent.onEvent(this, "ag_Update_time");
                // Switching sort sets orderBy, moves the selected state between the two labels and
                // reloads page one. It also sets the adapter time type to 0 for update sort or 1
                // for create sort.
                sortType = "updatedDate";
                ContactUtils.changeSelectedStuts(tvSortUpdate, tvSortCreate);
                clearAndLoadData();
                if (mAdapter != null) {
                    mAdapter.setmTimeType(0);
                }
                break;
            case R.id.sort_header_create_layout:
                MobclickAgent.onEvent(this, "ag_Creation_time");
                sortType = "createdDate";
                ContactUtils.changeSelectedStuts(tvSortCreate, tvSortUpdate);
                clearAndLoadData();
                if (mAdapter != null) {
                    mAdapter.setmTimeType(1);
                }
                break;
            default:
                break;
        }
    }

    private void clearAndLoadData() {
        // Clears selection and rows, shows the empty list at once, then reloads page one. Unlike
        // refreshData, it also unchecks rows.
        mAdapter.unCheckAllItems();
        if (mDatas != null) {
            mDatas.clear();
        }
        showData(mDatas);
        loadData(true);
    }

    @Override
    public List<Employee> getFilterDataSet() {
        return searchDataSetHolder.getFilterDataSet();
    }

    @Override
    public void setFilterDataSet(List<Employee> filterDataSet) {
        searchDataSetHolder.setFilterDataSet(filterDataSet);
    }

    @Override
    public List<Employee> getSelectedDataSet() {
        return searchDataSetHolder.getSelectedDataSet();
    }

    @Override
    public void setSelectedDataSet(List<Employee> selectedDataSet) {
        searchDataSetHolder.setSelectedDataSet(selectedDataSet);
    }

    @Override
    public void clear() {
        searchDataSetHolder.clear();
    }

    private void toContactsActivity() {
        // Clears earlier picks so the allocation result reads only the new choice. It then opens
        // the contact list for the customer module with the radio flag, and the result returns as
        // HIGHSEA_CUSTOMER_ALLOCATE.
        searchDataSetHolder.clear();
        Intent intent = new Intent(this, ContactsActivity.class);
        intent.putExtra("module", Common.Module.CUSTOMER.getValue());
        intent.putExtra("radio", true);
        startActivityForResult(intent, RequestCode.HIGHSEA_CUSTOMER_ALLOCATE);
    }

    /**
     * Every known type sends custIds. Claim adds type "0"; allocate adds type "1" plus the target
     * user and pool; transfer adds the chosen pool when one is set. Unknown types give an empty
     * map.
     */
    private Map<String, String> getOperationParamsField(int type, List<Customer> selectedCusts) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        switch (type) {
            case OPERATION_DELETE:
                paramsMap.put("custIds", getSelectedCustIdsStr(selectedCusts));
                break;
            case OPERATION_CLAIM:
                paramsMap.put("type", "0");
                paramsMap.put("custIds", getSelectedCustIdsStr(selectedCusts));
                break;
            case OPERATION_TRANSFER:
                paramsMap.put("custIds", getSelectedCustIdsStr(selectedCusts));
                if (mSelectHighSea != null) {
                    paramsMap.put("poolId", mSelectHighSea.getId());
                }
                break;
            case OPERATION_ALLOCATE:
                paramsMap.put("type", "1");
                paramsMap.put("custIds", getSelectedCustIdsStr(selectedCusts));
                paramsMap.put("userId", allocateUserId);
                paramsMap.put("poolId", mPpoolId);
                break;
            default:
                break;
        }
        return paramsMap;
    }

    /**
     * Delete and transfer share one endpoint, and claim and allocate share another, so the
     * parameters from getOperationParamsField tell them apart. Any other type gives -1.
     */
    private int getOperationAction(int type) {
        int action = -1;
        switch (type) {
            case OPERATION_DELETE:
            case OPERATION_TRANSFER:
                action = R.string.action_highSeas_moveCustomer;
                break;
            case OPERATION_CLAIM:
            case OPERATION_ALLOCATE:
                action = R.string.action_highSeas_setCustomerHead;
                break;
            default:
                break;
        }
        return action;
    }

    /**
     * Sends a delete or transfer, cancelling any earlier one still pending. On success it shows
     * the matching toast and then always reloads page one and closes the progress dialog.
     */
    private void operation2(final int type, List<Customer> selectedItems) {
        if (operaDeleteOrTransferRequestResult != null) {
            operaDeleteOrTransferRequestResult.cancle();
            operaDeleteOrTransferRequestResult = null;
        }
        showDialog();
        operaDeleteOrTransferRequestResult = HttpRequestProxy.getInstance().request(String.class, getOperationAction(type),
                getOperationParamsField(type, selectedItems), new SubRequestCallback<String>() {

                    @Override
                    public void success(String s) {
                        try {
                            switch (type) {
                                case OPERATION_DELETE:
                                    showToast(R.string.customer_delete_success);
                                    break;
                                case OPERATION_TRANSFER:
                                    showToast(R.string.customer_transfer_success);
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            logger.error("Exception: " + Utils.getStackTrace(e));
                        } finally {
                            clearAndLoadData();
                            dismissDialog();
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // Errors only close the dialog, leaving rows and selection as they were.
                        dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                    }
                }, true);
    }

    /**
     * Sends a claim or allocate request, cancelling any earlier one still pending, and shows a
     * progress dialog until a callback arrives.
     */
    private void operation(final int type, List<Customer> selectedItems) {
        if (highSeaCustomerResultRequestResult != null) {
            highSeaCustomerResultRequestResult.cancle();
            highSeaCustomerResultRequestResult = null;
        }
        showDialog();
        int action = getOperationAction(type);
        highSeaCustomerResultRequestResult = HttpRequestProxy.getInstance().request(HighSeaCustomerResult.class, action,
                getOperationParamsField(type, selectedItems), new SubRequestCallback<HighSeaCustomerResult>() {
                    @Override
                    public void success(HighSeaCustomerResult result) {
                        String msg = null;
                        try {
                            // A non-empty server message is shown as is; otherwise a fixed claim
                            // or allocate text is used. A null result throws here, the catch logs
                            // it, and finally still reloads and closes the dialog.
                            msg = result.getResult();
                            if (!TextUtils.isEmpty(msg)) {
                                showToast(msg);
                            } else if (type == OPERATION_CLAIM) {
                                showToast(R.string.claim_success);
                            } else {
                                showToast(R.string.allocate_success);
                            }
                        } catch (Exception e) {
                            logger.error("Exception: " + Utils.getStackTrace(e));
                        } finally {
                            clearAndLoadData();
                            dismissDialog();
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                    }

                }, true);
    }

    /**
     * Builds page request parameters from the current state. With refresh false and mCurrentPage 2
     * it asks for curpage 3; with refresh true it always asks for 1.
     */
    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {
        boolean isRefreshValue = isRefresh;
        Map<String, String> paramsMap = new HashMap<String, String>();

        if (isRefreshValue) {
            paramsMap.put("curpage", String.valueOf(1));
        } else {
            paramsMap.put("curpage", String.valueOf(mCurrentPage + 1));
        }
        if (mCurrentHighSea == null) {
            paramsMap.put("poolId", "all");
        } else {
            paramsMap.put("poolId", mCurrentHighSea.getId());
        }

        paramsMap.put("orderBy", sortType);

        // FilterUtil receives the map so it can add filter parameters to it, and it returns the
        // text kept in filterString for the search screen.
        filterString = FilterUtil.getFilterList(filterItems, paramsMap);

        // This is put after the filter step, so this owner value is the one sent even if the
        // filter step wrote the same key.
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));

        // desc is "1" when the selected sort label carries a tag under its own view id and "0"
        // otherwise. That tag is set outside this class.
        Object tag;
        if (tvSortUpdate.isSelected()) {
            tag = tvSortUpdate.getTag(tvSortUpdate.getId());
        } else {
            tag = tvSortCreate.getTag(tvSortCreate.getId());
        }
        paramsMap.put("desc", tag == null ? "0" : "1");
        return paramsMap;
    }

    private void refreshData() {
        // Used after a pool change: it recreates the list if null, shows it empty and reloads page
        // one. Selection is not cleared here.
        if (mDatas == null) {
            mDatas = new ArrayList<Customer>();
        } else {
            mDatas.clear();
        }
        showData(mDatas);
        loadData(true);
    }

    /**
     * Fetches filter definitions, pools and page one in a single request built with page-one
     * parameters, cancelling any earlier one.
     */
    private void loadInitData() {
        if (customerInitItemsRequestResult != null) {
            customerInitItemsRequestResult.cancle();
            customerInitItemsRequestResult = null;
        }
        customerInitItemsRequestResult = HttpRequestProxy.getInstance()
                .request(new TypeToken<Result<CustomerWithFilter>>() {
                }.getType(), R.string.action_listViewMobile, getLoadDataParamsField(true),
                        new SubRequestCallback<CustomerWithFilter>() {
                            @Override
                            public void serverFailure(RetrofitError error) {
                                emptyView.showError();
                            }

                            @Override
                            public void success(CustomerWithFilter result) {
                                try {
                                    emptyView.showContent();
                                    initTitle();
                                    if (result != null) {
                                        // Filter items and pools are each replaced when present.
                                        // The pool list becomes empty rather than null when none
                                        // come back.
                                        CustomerFilterData filterData = result.getCreateSearchView();
                                        if (filterData != null) {
                                            filterItems = FilterUtil.initFilterData(filterData.getItems(),
                                                    filterData.getTags(), true);
                                        }

                                        List<HighSea> pools = result.getListPool();
                                        mHighSeas = new ArrayList<HighSea>();
                                        if (pools != null && pools.size() > 0) {
                                            mHighSeas.addAll(pools);
                                        }

                                        // Rows are replaced only when the page has items, so an
                                        // empty page keeps the rows already shown.
                                        PageList<Customer> pageList = result.getData();
                                        if (pageList != null && pageList.getItems() != null
                                                && pageList.getItems().size() > 0) {
                                            List<Customer> items = pageList.getItems();
                                            mDatas.clear();
                                            mDatas.addAll(items);
                                            showData(mDatas);
                                        }
                                    }
                                } catch (Exception e) {
                                    logger.error(Utils.getStackTrace(e));
                                } finally {
                                    mList.showEmpty(null);
                                    // Page counters and load-more are updated whenever the
                                    // response carries page data, even if handling the rows threw.
                                    if (result != null && result.getData() != null) {
                                        mCurrentPage = result.getData().getCurrentPage();
                                        mTotalPage = result.getData().getTotalPages();
                                    }

                                    ListUtil.setListCanLoadMore(mList, mTotalPage, mCurrentPage);
                                }
                            }

                            @Override
                            public void responseError(int resultCode, String errorMessage) {
                                emptyView.showError();
                            }
                        }, true);
    }

    /**
     * First step of the load chain, which sends isNewversion and isLinkage as "1". On success it
     * calls getHighSeas, which in turn loads page one.
     */
    private void loadFilterData() {
        if (customerItemsRequestResult != null) {
            customerItemsRequestResult.cancle();
            customerItemsRequestResult = null;
        }
        HashMap<String,String> params = new HashMap<>();
        params.put("isNewversion","1");
        params.put("isLinkage", "1");
        customerItemsRequestResult = HttpRequestProxy.getInstance()
                .request(new TypeToken<Result<CustomerFilterData>>() {
                }.getType(), R.string.action_customer_filter, params,
                        new SubRequestCallback<CustomerFilterData>() {
                            @Override
                            public void serverFailure(RetrofitError error) {
                                emptyView.showError();
                            }

                            @Override
                            public void success(CustomerFilterData result) {
                                try {
                                    emptyView.showContent();
                                    initTitle();
                                    if (result != null) {
                                        allTags = (ArrayList<Tag>) result.getTags();
                                        if(allTags != null){
                                            // Sorts tags by descending tag id, because rhs is
                                            // compared to lhs.
                                            Collections.sort(allTags,new Comparator<Tag>() {
    
                                                @Override
                                                public int compare(Tag lhs, Tag rhs) {
                                                    return rhs.getTagid().compareTo(lhs.getTagid());
                                                }
                                            });
                                        }
                                        // filterItems is rebuilt from the fresh definitions, which
                                        // replaces any earlier selection.
                                        filterItems = FilterUtil.initFilterData(result.getItems(),
                                                result.getTags(), true);
                                        
                                    }
                                    // Called inside the try, so an exception here also shows the
                                    // page error.
                                    getHighSeas();
                                } catch (Exception e) {
                                    logger.error(Utils.getStackTrace(e));
                                    emptyView.showError();
                                }
                            }

                            @Override
                            public void responseError(int resultCode, String errorMessage) {
                                emptyView.showError();
                                // Result code 999666 additionally starts FunctionUpgradeTask with
                                // the server message.
                                if (resultCode == 999666) {
                                    new FunctionUpgradeTask(mContext, errorMessage).execute();
                                }
                            }
                        }, true);
    }

    /**
     * Requests one page for the current pool, sort and filters. A new call cancels the previous
     * page request, so only the last one's result is applied.
     */
    private void loadData(final boolean isRefresh) {
        mList.showLoading(null);

        if (customersRequestResult != null) {
            customersRequestResult.cancle();
            customersRequestResult = null;
        }

        mList.showLoading(null);
        customersRequestResult = HttpRequestProxy.getInstance()
                .request(new TypeToken<Result<PageList<Customer>>>() {
                }.getType(), R.string.action_highSeas_customers, getLoadDataParamsField(isRefresh),
                        new SubRequestCallback<PageList<Customer>>() {
                            @Override
                            public void success(PageList<Customer> result) {
                                try {
                                    List<Customer> reultDatas = new ArrayList<Customer>();

                                    reultDatas = result.getItems();

                                    // A refresh drops selection and rows before adding; load-more
                                    // keeps both.
                                    if (isRefresh) {
                                        mAdapter.unCheckAllItems();
                                        mDatas.clear();
                                    }

                                    // Rows already present are skipped through Customer.equals, so
                                    // overlapping pages do not create duplicates. For example, 20
                                    // items with one already shown append 19.
                                    for (Customer custCustomer : reultDatas) {
                                        if (!mDatas.contains(custCustomer)) {
                                            // Each newly added row gets the current employee id as
                                            // its user id.
                                            custCustomer.setUserId(Long.valueOf(employeeId));
                                            mDatas.add(custCustomer);
                                        }
                                    }
                                } catch (Exception e) {
                                    logger.error("Exception: " + Utils.getStackTrace(e));
                                } finally {
                                    // The finally block runs even when result was null and
                                    // getItems threw. In that case the page counters keep their
                                    // old values.
                                    if (HighSeasCustomerListActivity.this != null) {
                                        mList.onRefreshComplete(true);
                                        mList.showEmpty(null);
                                        if (result != null) {
                                            mCurrentPage = result.getCurrentPage();
                                            mTotalPage = result.getTotalPages();
                                        }

                                        // Enables or disables pull-up from the page counters; for
                                        // example, page 3 of 3 has nothing more to load.
                                        ListUtil.setListCanLoadMore(mList, mTotalPage, mCurrentPage);
                                        showData(mDatas);
                                    }
                                }
                            }

                            @Override
                            public void responseError(int resultCode, String errorMessage) {
                                // Errors stop the refresh indicator, show the list error view and
                                // keep the rows already loaded.
                                if (HighSeasCustomerListActivity.this != null) {
                                    mList.onRefreshComplete();
                                    mList.showError(null);
                                    showData(mDatas);
                                }
                            }

                            @Override
                            public void serverFailure(RetrofitError error) {
                                if (HighSeasCustomerListActivity.this != null) {
                                    mList.onRefreshComplete();
                                    mList.showError(null);
                                    showData(mDatas);
                                }
                            }
                        }, true);
    }

    /**
     * Lists pools as transfer targets and shows nothing when there are none. Unlike the title menu
     * there is no all-pools row, so the dialog position equals the mHighSeas index.
     */
    private void showHighSeas() {
        if (mHighSeas.size() == 0) {
            return;
        }

        List<String> mItems = new ArrayList<String>();

        for (HighSea highSea : mHighSeas) {
            mItems.add(highSea.getName());
        }
        if (mItems.size() > 0) {
            mDialog = new ListDialog(this);
            mDialog.setAdapter(new DialogItemStrAdapter(this, mItems));
            mDialog.setOnItemClickListener(new MyDialogItemClickListener3());
            mDialog.show();
        }
    }

    /**
     * Handles the transfer target pick: it stores the pool for the request parameters and for the
     * helper, then sends the transfer for moveCustomers.
     */
    class MyDialogItemClickListener3 implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            mSelectHighSea = mHighSeas.get(position);
            if (highSeasCusomerOperation != null) {
                highSeasCusomerOperation.setmSelectHighSea(mSelectHighSea);
            }
            operation2(OPERATION_TRANSFER, moveCustomers);
        }
    }

    @Override
    public void onItemClick(View contentView, Customer data, int position) {
        Log.e("MyTag", "onItemClick");
        // Opening details requires the CustomerPool detail privilege, checked against
        // DataUtils.getUserId() rather than employeeId.
        if (DataUtils.isPrivileged("CustomerPool", "detail", DataUtils.getUserId())) {
            // When the adapter reports that it handled the tap, the detail page is not opened.
            if (position >= 0 && !mAdapter.onItemClick(position)) {
                Customer item = mAdapter.getItem(position);
                toCustomerDynamicActivity(item, HighSeasCustomerListActivity.this);
            }
        } else {
            Utils.showToast("没有查看详情权限");
        }
    }

    @Override
    public void onItemLongClick(View contentView, Customer data, int position) {
        // Only positions inside mDatas are passed on to the adapter.
        if (position >= 0 && position < mDatas.size()) {
            mAdapter.onItemLongClick(position);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending requests held in these fields before teardown.
        if (highSeasRequestResult != null) {
            highSeasRequestResult.cancle();
            highSeasRequestResult = null;
        }
        if (highSeaCustomerResultRequestResult != null) {
            highSeaCustomerResultRequestResult.cancle();
            highSeaCustomerResultRequestResult = null;
        }
        if (operaDeleteOrTransferRequestResult != null) {
            operaDeleteOrTransferRequestResult.cancle();
            operaDeleteOrTransferRequestResult = null;
        }
        if (customersRequestResult != null) {
            customersRequestResult.cancle();
            customersRequestResult = null;
        }
        if (customerItemsRequestResult != null) {
            customerItemsRequestResult.cancle();
            customerItemsRequestResult = null;
        }
        super.onDestroy();
    }

}
