/*
 * Shows a paged, pull-to-refresh list of opportunities, either in one of the user's scopes or,
 * when launched with the market flag and an ID, those of a marketing activity. On create it first
 * loads the filter definitions, and only after they succeed does it set the title and request the
 * first page, so filters are in place before any request parameters are built. Each request takes
 * its parameters from the current scope (mType), sort field and direction, selected employees and
 * filters, and any earlier request still in flight is cancelled first. Results either replace
 * oppoList or are merged into it, and the adapter shows that list. Menu choices, sort headers,
 * filter and employee-picker results, and broadcasts all lead back to clearAndLoadData, which
 * restarts the list from page one.
 */
package com.elvania.crm.activity.opportunity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.FilterActivity;
import com.elvania.crm.activity.SearchNetWorkActivity;
import com.elvania.crm.activity.XCommonEmpActivity;
import com.elvania.crm.adapter.opportunity.OppoListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.opportunity.OppoInfo;
import com.elvania.crm.data.model.opportunity.OppoPreInfo;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.listener.SelEmpSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.ContactUtils;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.OperationListener;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.customer.CustomerUtil;
import com.elvania.crm.util.filter.FilterUtil;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.XCommonBottom;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.crm.widget.popupwindow.PopupWindowFactory;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 商机列表、营销活动的商机列表
 */
public class OppoListActivity extends CommonActivity
        implements PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener,
        SwipeLayoutAdapter.ItemClickListener<OppoInfo>,
        XCommonBottom.OnModuleUserListener, SearchDataSetAccessible<Employee>, SelEmpSetAccessible {
    /**
     * Intent extra key; when true the screen lists a marketing activity's opportunities, and
     * initTitle hides both the add button and the scope menu button.
     */
    public static final String IS_FROM_MARKET = "is_from_market";
    /**
     * Intent extra key for the marketing activity ID; handleIntent falls back to the "activityId"
     * extra when this one is missing or not positive.
     */
    public static final String MARKET_ID = "marketId";

    private PullToRefreshListView listView;

    private ViewGroup rootView;

    private View sortHead;

    private TextView tvSortUpdate;

    private TextView tvSortCreate;

    private View filterBtn;

    private BaseEmptyView emptyView;
    private View mSearchBtn;

    private View expendListBtn;

    /** 全部商机 0 */
    final int TYPE_ALL = 0;
    /** 我参与的商机 1 */
    final int TYPE_PARTICIPATED = 1;
    /** 我负责的商机 2 */
    final int TYPE_CHARED = 2;
    /** 我的商机 3 */
    final int TYPE_MINE = 3;

    /**
     * Field name sent as "orderBy"; it starts as the creation date and the finish-time header
     * switches it to "finishDate".
     */
    private String sortType = "createdDate";

    /**
     * Read from the intent; when true the search box and sort header are hidden, a collapse button
     * is shown, and getLoadDataParamsField sends only the page number.
     */
    private boolean isFromAnalysis;

    private NormalListPopupWindow centerPopupWindow;

    private FilterUtil filterUtil;

    /**
     * Handle of the list request in flight; loadData cancels it before starting a new one so an
     * older response cannot overwrite newer results.
     */
    private RequestResult<OppoPreInfo> oppoRequestResult;
    /**
     * Filter definitions from FilterUtil or FilterActivity; getLoadDataParamsField turns them into
     * request parameters and a filter string.
     */
    private List<FilterItem> filterItemsList;
    private OppoListAdapter adapter;

    /**
     * Items gathered across pages; it is null after clearAndLoadData until the next successful
     * response arrives.
     */
    private List<OppoInfo> oppoList;
    // 当前查询的页数
    private int mCurrentPage = 1;
    /**
     * 列表类型 0:全部， 1:参与的， 2:负责的， 3:我的， 60:选定的员工
     */
    private int mType = 3;

    /**
     * Scope menu entries, built once by loadPopData; whether the manager-only entry (type 60)
     * appears is decided at that first build.
     */
    private List<PopModel> popItems;
    /**
     * Employees picked in the subordinate selector; they are joined into queryOwnerIds only while
     * mType is 60.
     */
    private ArrayList<Employee> selEmpList = new ArrayList<Employee>();
    /**
     * Single-element holder that onCreate replaces with the module's privilege flags; element 0
     * controls the "selected employees" menu entry.
     */
    private Boolean[] managerPrivilege = new Boolean[] {false};
    /**
     * Bundle handed in through setEmpBundle; onActivityResult reads its "sel_data" entry when the
     * picker (request 7003) returns.
     */
    private Bundle selEmpBundle;
    /** 营销活动的ID */
    private Long activityId;
    private boolean isFromMarket = false;
    /**
     * Unit string from the latest response; it is passed to the adapter and sent to FilterActivity
     * as "type".
     */
    private String unit;
    /**
     * Filter string that FilterUtil.getFilterList produces while parameters are built; it is
     * forwarded to the search screen.
     */
    private String filterString;
    private String topBarName;
    /**
     * Backs the SearchDataSetAccessible methods below; its selected set supplies the transfer
     * targets when an OPPO_TRANSFER result arrives.
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();

    @Override
    protected int getLayoutResID() {
        return R.layout.oppo_list_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        // Module employee ID used for privilege checks, the adapter, search and transfer;
        // onModuleUser may replace it later.
        employeeId = DataUtils.getModuleEmpId(Common.ModuleName.OPPORTUNITY);
        managerPrivilege = CustomerUtil.getManagermanagerPrivilege(Common.Module.opportunity);
        mType = 3;
        // No list request is made here; loadData first runs from the filter success callback, so
        // filterItemsList is set before parameters are built.
        loadFilterList();
    }

    @Override
    protected void findView() {
        super.findView();
        // Reads the intent before views are configured so that isFromAnalysis is known when
        // deciding below what to hide.
        handleIntent(getIntent());

        listView = (PullToRefreshListView) findViewById(R.id.oppo_list_listview);
        listView.setDefaultEmptyView();
        rootView = (ViewGroup) findViewById(R.id.oppo_root_view);

        sortHead = findViewById(R.id.sort_header);
        sortHead.setVisibility(View.VISIBLE);
        tvSortUpdate = (TextView) findViewById(R.id.sort_header_update);
        // Despite the view ids, the "update" header drives the creation-time sort and the "create"
        // header the finish-time sort, which matches the sortType values set in onClick.
        tvSortUpdate.setText(getString(R.string.create_time));
        tvSortCreate = (TextView) findViewById(R.id.sort_header_create);
        // Called with the creation-time header first, as onClick does when that sort is chosen, to
        // match the default sortType.
        ContactUtils.changeSelectedStuts(tvSortUpdate, tvSortCreate);
        tvSortCreate.setText(getString(R.string.oppo_finish_time));
        filterBtn = findViewById(R.id.search_filter_layout);
        filterBtn.setVisibility(View.VISIBLE);

        emptyView = (BaseEmptyView) findViewById(R.id.emptyview);
        mSearchBtn = findViewById(R.id.oppo_ll_search);
        expendListBtn = findViewById(R.id.expend_list_btn);

        expendListBtn.setOnClickListener(this);
        // In analysis mode the list is a plain drill-down: there is no search or sorting, and the
        // expand button closes the screen.
        if (isFromAnalysis) {
            mSearchBtn.setVisibility(View.GONE);
            sortHead.setVisibility(View.GONE);
            expendListBtn.setVisibility(View.VISIBLE);
        }

    }

    private void handleIntent(Intent intent) {
        // 是否从营销人，活动中过来，还是从直接商机列表页
        isFromMarket = getIntent().getBooleanExtra(IS_FROM_MARKET, false);
        mType = getIntent().getIntExtra("mType", 3);
        // The market ID falls back to the "activityId" extra; with only activityId=42 in the
        // intent the result is 42, and with neither it stays 0, so loadData uses the plain list
        // action.
        activityId = getIntent().getLongExtra(MARKET_ID, 0);
        if (activityId <= 0) {
            activityId = getIntent().getLongExtra("activityId", 0);
        }
        isFromAnalysis = intent.getBooleanExtra("isFromAnalysis", false);
        topBarName = intent.getStringExtra("topBarName");
    }

    private void initTitle() {
        // Runs only after filters load; the add button needs the module's add privilege and
        // appears only outside market mode.
        boolean add = DataUtils.isPrivileged("Opportunity", "add",
                DataUtils.getUserId());
        if (add && !isFromMarket) {
            setTvRightNextDraw(R.mipmap.common_add);
        }
        // 如果是从市场营销列表过来的
        if (isFromMarket) {
            // 设置标题
            getTopbarTitle().setText(R.string.market_oppo_title);
            getBtnCenter().setVisibility(View.GONE);
            // In analysis mode inside market mode, the title comes from the intent's topBarName
            // instead of the fixed market title.
            if (isFromAnalysis) {
                getTopbarTitle().setText("" + topBarName);
            }
        } else {
            getTopbarTitle().setText(R.string.oppo_mine);
            getBtnCenter().setVisibility(View.VISIBLE);
            getBtnCenter().setImageResource(R.mipmap.customer_filter_down_new);
        }

    }

    @Override
    protected void setListener() {
        super.setListener();
        findViewById(R.id.sort_header_create_layout).setOnClickListener(this);
        findViewById(R.id.sort_header_update_layout).setOnClickListener(this);
        findViewById(R.id.oppo_ll_search).setOnClickListener(this);
        filterBtn.setOnClickListener(this);
        listView.setOnRefreshListener(this);

        // The screen-level retry restarts from filter loading, because the list cannot be
        // requested without filters; the list's own retry below only reloads page one.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadFilterList();
            }
        });

        listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData(true);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        MobclickAgent.onEvent(this, "z_Commonly_used_function");
        // The create screen is started for a result; when it returns RESULT_OK, onActivityResult
        // reloads the list from page one.
        Intent intent = new Intent(this, OppoCreatActivity.class);
        intent.putExtra("employeeId", DataUtils.getUserId());
        intent.putExtra("module", Common.Module.opportunity.getName());
        startActivityForResult(intent, RequestCode.OPPO_CREATE);
    }

    /**
     * 顶部
     */
    @Override
    protected void onBtnCenterClick() {
        // The scope menu exists only outside market mode, which is also the only mode where
        // initTitle makes the center button visible.
        if (!isFromMarket) {
            MobclickAgent.onEvent(this, "z_Choice");
            showMenu();
        }
    }

    private void showMenu() {
        // The items are cached, so privilege changes after the first build do not change the menu.
        final List<PopModel> popModelList = loadPopData();

        // Flips the arrow icon up and passes the current title text to the popup, which is
        // anchored under the common bar.
        getBtnCenter().setImageResource(R.mipmap.customer_filter_up_new);
        centerPopupWindow =
                PopupWindowFactory.createCenterListPopupWindow(this, getCommonBar(),
                        popModelList, getTopbarTitle().getText().toString());
        centerPopupWindow.setTopCenterImg(getBtnCenter());
        centerPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PopModel popModel = popModelList.get(position);
                dealMobclick(position);
                // Type 60 switches mType at once and opens the employee picker as request 7003;
                // the list reloads only when the picker returns RESULT_OK.
                if (60 == popModel.getType()) {
                    // 选择下属成员
                    mType = popModel.getType();
                    Intent intent = new Intent(OppoListActivity.this, XCommonEmpActivity.class);
                    intent.putExtra("module", Common.ModuleName.OPPORTUNITY.getValue());
                    startActivityForResult(intent, 7003);
                } else {
                    // Picking the scope already shown does nothing; otherwise the title and scope
                    // change and the list restarts at page one.
                    if (mType != popModel.getType()) {
                        getTopbarTitle().setText(popModel.getTitleRes());
                        mType = popModel.getType();
                        clearAndLoadData(true);
                    }
                }

                centerPopupWindow.dismiss();
            }
        });
    }

    /**
     * Sends analytics by menu position, not type: positions 0, 2 and 3 hold types 0, 2 and 1 in
     * loadPopData; position 1 ("mine") and position 4 send no event.
     */
    private void dealMobclick(int position) {
        String groupId = "";
        switch (position) {
            case 0:
                groupId = "z_All_business_opportunities";
                break;
            case 3:
                groupId = "z_I_am_involved_in_business_opportunities";
                break;
            case 2:
                groupId = "z_I_am_in_charge_of_business_opportunities";
                break;
        }
        if (StringUtils.hasLength(groupId)) {
            MobclickAgent.onEvent(this, groupId);
        }
    }

    /**
     * Menu order is all (0), mine (3), in charge (2), participated (1), then selected employees
     * (60) when the first privilege flag is true.
     */
    private List<PopModel> loadPopData() {
        if (popItems == null) {
            popItems = new ArrayList<PopModel>();
            popItems.add(new PopModel(0,
                    getResources().getString(R.string.oppo_all)));
            popItems.add(new PopModel(3,
                    getResources().getString(R.string.oppo_mine)));
            popItems.add(new PopModel(2,
                    getResources().getString(R.string.oppo_charded)));
            popItems.add(new PopModel(1,
                    getResources().getString(R.string.oppo_participated)));
            if (managerPrivilege[0]) {
                popItems.add(new PopModel(60,
                        getResources().getString(R.string.oppo_user)));
            }
        }
        return popItems;
    }


    /**
     * Empties the adapter and drops oppoList before a page-one load so stale rows are not shown
     * and a later merge starts fresh.
     */
    private void clearAndLoadData(boolean isRefresh) {
        if (adapter != null) {
            adapter.setItems(null);
        }
        oppoList = null;
        loadData(isRefresh);
    }

    private void loadFilterList() {
        if (filterUtil == null) {
            filterUtil = new FilterUtil();
        }
        filterUtil.loadFilterData(this, R.string.action_oppo_createSearchView, null,
                new FilterUtil.FilterResult() {
                    @Override
                    public void success(List<FilterItem> filterItems, List<Tag> tags) {
                        // The title and first load happen only on success; on failure the root
                        // error view offers a retry that calls loadFilterList again.
                        initTitle();
                        emptyView.showContent();
                        filterItemsList = filterItems;
                        loadData(true);
                    }

                    @Override
                    public void fail() {
                        emptyView.showError();
                    }
                }, false);
    }

    private void loadData(final boolean isRefresh) {
        listView.showLoading(null);

        // Cancels the previous request so responses from a superseded scope, sort or filter cannot
        // land.
        if (oppoRequestResult != null) {
            oppoRequestResult.cancle();
            oppoRequestResult = null;
        }
        int action = R.string.action_oppo_list;
        Map<String, String> paramsMap = getLoadDataParamsField(isRefresh);
        // The market endpoint is used only when the flag is set and the ID is positive, with the
        // analysis action taking priority; market mode with activityId 0 falls back to the normal
        // list action.
        if (isFromMarket && activityId > 0) {
            paramsMap.put("activityId", String.valueOf(activityId));
            action = R.string.action_market_oppo_list;
            if (isFromAnalysis) {
                action = R.string.action_market_oppo_analysis;
            }
        }

        oppoRequestResult =
                HttpRequestProxy.getInstance().request(
                        new TypeToken<Result<OppoPreInfo>>() {}.getType(), action, paramsMap,
                        new SubRequestCallback<OppoPreInfo>() {
                            @Override
                            public void success(OppoPreInfo result) {
                                // The empty state and refresh completion are set before the result
                                // is checked; a null result or null items ends the spinner and
                                // leaves the adapter unchanged.
                                listView.showEmpty(null);
                                listView.onRefreshComplete(true);
                                if (result != null && result.getItems() != null) {

                                    // A first-page load replaces the whole list with the server's
                                    // items.
                                    if (isRefresh) {
                                        oppoList = result.getItems();
                                    } else {
                                        // On load-more an empty page changes nothing; otherwise
                                        // items are appended only if oppoList.contains does not
                                        // already find them, so rows repeated across page
                                        // boundaries are not duplicated.
                                        List<OppoInfo> oppoInfosListMore = result.getItems();
                                        if (oppoInfosListMore.size() > 0) {
                                            if (oppoList == null) {
                                                oppoList = new ArrayList<OppoInfo>();
                                            }
                                            for (OppoInfo customerInfo : oppoInfosListMore) {
                                                if (!oppoList.contains(customerInfo)) {
                                                    oppoList.add(customerInfo);
                                                }
                                            }
                                        }
                                    }

                                    // The page number comes from the server; setListCanLoadMore
                                    // compares it with totalPages to decide whether pull-up stays
                                    // available.
                                    mCurrentPage = result.getCurrentPage();
                                    ListUtil.setListCanLoadMore(listView, result.getTotalPages(),
                                            mCurrentPage);

                                    // Passes the response unit along and pushes the updated
                                    // oppoList into the adapter.
                                    showData(result.getUnit());
                                }
                            }

                            @Override
                            public void responseError(int resultCode, String errorMessage) {
                                if (OppoListActivity.this != null) {
                                    // Both failure paths end the refresh and show the list's error
                                    // view, whose retry reloads page one.
                                    listView.onRefreshComplete(true);
                                    listView.showError(null);
                                }
                            }

                            @Override
                            public void serverFailure(RetrofitError error) {
                                if (OppoListActivity.this != null) {
                                    listView.onRefreshComplete(true);
                                    listView.showError(null);
                                }
                            }
                        }, true);
    }


    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {
        Map<String, String> paramsMap = new HashMap<String, String>();

        // A refresh asks for page 1, and load-more asks for mCurrentPage + 1; after the server
        // reports page 2, a pull-up sends curpage=3. mCurrentPage changes only on success, so a
        // failed load-more asks for the same page again.
        if (isRefresh) {
            paramsMap.put("curpage", String.valueOf(1));
        } else {
            paramsMap.put("curpage", String.valueOf(mCurrentPage + 1));
        }
        // In analysis mode only curpage is sent, plus the activityId that loadData adds.
        if (!isFromAnalysis) {
            // Scope 3 filters by the user as owner; scopes 2 and 1 also send selectType; scope 60
            // sends the joined IDs of the selected employees, or nothing if that string is empty;
            // scope 0 adds no owner filter.
            switch (mType) {
                case 3:
                    paramsMap.put("queryOwnerIds", DataUtils.getUserId() + "");
                    break;
                case 2:
                case 1:
                    paramsMap.put("selectType", mType + "");
                    paramsMap.put("queryOwnerIds", DataUtils.getUserId() + "");
                    break;
                case 60:
                    String queryOwnerIds = OppoUtil.getQueryOwnerIds(selEmpList);
                    if (StringUtils.hasLength(queryOwnerIds)) {
                        paramsMap.put("queryOwnerIds", queryOwnerIds);
                    }
                    break;
            }

            // 排序
            paramsMap.put("orderBy", sortType);
            // Direction comes from the selected header's tag stored under its own view id: any
            // non-null tag sends desc=1, and no tag sends desc=0.
            final Object tag = tvSortUpdate.isSelected() ? tvSortUpdate.getTag(tvSortUpdate
                    .getId()) : tvSortCreate.getTag(tvSortCreate.getId());
            paramsMap.put("desc", tag == null ? "0" : "1");
            // 设置过滤参数
            filterString = FilterUtil.getFilterList(filterItemsList, paramsMap);
        }

        return paramsMap;
    }


    private void showData(String unit) {
        this.unit = unit;
        // The adapter is created once, with this activity as its click listener; later calls just
        // hand it the current oppoList.
        if (adapter == null) {
            adapter = new OppoListAdapter(this, oppoList, this, employeeId, null);
            adapter.setFromMarket(isFromMarket);
            adapter.setUnit(unit);
            listView.setAdapter(adapter);
        } else {
            // 刷新内容
            adapter.setItems(oppoList);
        }

    }

    @Override
    public void onItemClick(View contentView, OppoInfo data, int position) {
        // Opening a detail needs the module's detail privilege for employeeId; in market mode the
        // item's own canDetail flag must also be true, and both refusals show the same toast.
        if (DataUtils.isPrivileged("Opportunity", "detail", employeeId)) {
            if (!isFromMarket || data.isCanDetail()) {// 是从营销活动过来的商机没有该商机的查看权限
                OppoUtil.oppoToDetail(this, employeeId, data);
            } else {
                Utils.showToast("没有查看详情权限");
            }
        } else {
            Utils.showToast("没有查看详情权限");
        }
    }

    @Override
    public void onItemLongClick(View contentView, OppoInfo data, int position) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.oppo_ll_search:
                MobclickAgent.onEvent(this, "z_search");
                Intent intent = new Intent(this, SearchNetWorkActivity.class);
                // The search screen gets the current filter string and market context so its
                // results follow the same constraints as this list.
                intent.putExtra("search_type", 30001);
                intent.putExtra("search_id", employeeId);
                intent.putExtra("filter", filterString);
                intent.putExtra(IS_FROM_MARKET, isFromMarket);
                intent.putExtra(MARKET_ID, String.valueOf(activityId));
                startActivityForResult(intent, 40004);
                break;
            // 筛选
            case R.id.search_filter_layout:
                MobclickAgent.onEvent(this, "z_screen");
                Intent filterIntent = new Intent(this, FilterActivity.class);
                // Filter data and unit are sent only once filters have loaded; the chosen filters
                // come back as request 10002.
                if (filterItemsList != null) {
                    filterIntent.putExtra("data", (ArrayList<FilterItem>) filterItemsList);
                    filterIntent.putExtra("type", unit);
                }
                filterIntent.putExtra("module", Common.Module.opportunity.getName());
                startActivityForResult(filterIntent, 10002);
                break;
            // This button is visible only in analysis mode; it closes the screen with a slide-down
            // exit animation.
            case R.id.expend_list_btn:
                finish();
                overridePendingTransition(0, R.anim.push_bottom_out_emp);
                break;

            case R.id.sort_header_update_layout:
                MobclickAgent.onEvent(this, "z_Creation_time");
                sortType = "createdDate";
                // The chosen header is passed first, so it becomes the selected one whose tag
                // getLoadDataParamsField reads for the sort direction.
                ContactUtils.changeSelectedStuts(tvSortUpdate, tvSortCreate);

                clearAndLoadData(true);
                break;
            case R.id.sort_header_create_layout:
                MobclickAgent.onEvent(this, "z_Single_time");
                sortType = "finishDate";
                ContactUtils.changeSelectedStuts(tvSortCreate, tvSortUpdate);
                clearAndLoadData(true);
                break;
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down reloads page one, replacing oppoList.
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up asks for the next page and merges it into oppoList.
        loadData(false);
    }

    @Override
    public void onModuleUser(Long employeeId, String employeeName, boolean isChange) {
        // Switching the module user updates the ID used for privileges and passes it on to the
        // adapter; the list reloads only when isChange is true.
        this.employeeId = employeeId;
        if (adapter != null) {
            adapter.setEmployeeId(employeeId);
        }

        if (isChange) {
            clearAndLoadData(true);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; cancelled screens leave the list as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10002: {
                    // 筛选
                    if (data != null) {
                        Serializable serializable = data.getSerializableExtra("data");
                        if (serializable != null) {
                            List<FilterItem> filtrList = (ArrayList<FilterItem>) serializable;
                            // A missing or empty filter list keeps the current filters and does
                            // not reload.
                            if (filtrList != null && filtrList.size() > 0) {
                                filterItemsList = filtrList;
                                clearAndLoadData(true);
                            }
                        }
                    }
                    break;
                }
                case 7003: // 更换查询人
                    // The selection comes from the bundle stored through setEmpBundle, not from
                    // the result intent; without it the previous selection is kept, yet the list
                    // still reloads and the title shows the selected names.
                    if (selEmpBundle != null
                            && selEmpBundle.getSerializable("sel_data") != null) {
                        selEmpList.clear();
                        selEmpList.addAll((ArrayList<Employee>) selEmpBundle
                                .getSerializable("sel_data"));
                    }
                    clearAndLoadData(true);
                    getTopbarTitle().setText(OppoUtil.getEmployeesName(selEmpList));
                    break;
                case RequestCode.OPPO_CREATE: // 创建商机回调
                    clearAndLoadData(true);
                    break;
                case RequestCode.OPPO_TRANSFER:
                    if (data != null && data.getSerializableExtra("data") != null) {
                        final OppoInfo oppoInfo =
                                (OppoInfo) data.getSerializableExtra("data");
                        // Transfer targets are the employees currently selected in
                        // searchDataSetHolder; nothing is sent if that set is null.
                        List<Employee> eList = searchDataSetHolder.getSelectedDataSet();
                        if (eList != null) {
                            OppoUtil.oppoToTransferHttp(this, oppoInfo.getId() + "",
                                    employeeId, DataUtils.employeeListToString(eList),
                                    new OperationListener() {
                                        @Override
                                        public void successful() {
                                            // A successful transfer removes the row from the
                                            // adapter locally instead of reloading the list.
                                            adapter.romoveItem(oppoInfo);
                                        }
                                    });
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected List<String> getActionsLocal() {
        // Local broadcast actions this screen subscribes to; onBroadcastReceive handles them.
        List<String> actions = new ArrayList<String>();
        actions.add("com.action.oppo.info.remove");
        actions.add("com.action.oppo.info.update");
        return actions;
    }

    @Override
    protected void onBroadcastReceive(String action, Bundle bundle) {
        // A remove broadcast drops that one item in place, while an update broadcast reloads from
        // page one.
        if ("com.action.oppo.info.remove".equals(action)) {
            OppoInfo oppoInfo = (OppoInfo) bundle.getSerializable("data");
            if (adapter != null) {
                adapter.romoveItem(oppoInfo);
            }
        } else if ("com.action.oppo.info.update".equals(action)) {
            clearAndLoadData(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending filter request so its callback does not run after the screen is
        // gone.
        if (filterUtil != null) {
            filterUtil.cancelHttp();
            filterUtil = null;
        }
    }

    @Override
    public List<Employee> getFilterDataSet() {
        // These accessors delegate to searchDataSetHolder so screens that pick employees can read
        // and write this screen's filter and selected sets.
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

    @Override
    public void setEmpBundle(Bundle bundle) {
        // Stores the picker's bundle; onActivityResult reads it when request 7003 returns.
        this.selEmpBundle = bundle;

    }

    @Override
    public Bundle getEmpBundle() {
        return selEmpBundle;
    }

}
