/*
 * Shows a paged, sortable and filterable list of contracts, scoped to all, mine, charged,
 * participated or chosen employees' contracts, or to one market activity when opened with a market
 * id. onCreate first fetches the filter definitions with loadFilterData; only when that succeeds
 * are the title set, the filter button enabled and page one requested through loadData, whose
 * parameters come from getLoadDataParamsField. Changes of scope, sort or filter, a returning
 * create screen, and update or approval broadcasts all go through clearAndLoadData, which empties
 * mDatas before reloading page one. Long-pressing rows enters multi-choice mode with a bottom
 * action bar. Transfers and the employee scope use public static lists and a holder that other
 * classes can read and fill, so their contents outlive this activity instance.
 */
package com.elvania.crm.activity.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.FilterActivity;
import com.elvania.crm.activity.SearchNetWorkActivity;
import com.elvania.crm.activity.XCommonEmpActivity;
import com.elvania.crm.adapter.contract.ContractListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.contract.ContractInfo;
import com.elvania.crm.data.model.contract.ContractListInfo;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.listener.Count.FilterSuerListener;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.listener.SelEmpSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.task.FunctionUpgradeTask;
import com.elvania.crm.util.ContactUtils;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.contract.ContractUtil;
import com.elvania.crm.util.customer.CustomerUtil;
import com.elvania.crm.util.filter.FilterUtil;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.XCommonBottom;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class ContractListActivity extends CommonActivity implements PullToRefreshBase.OnRefreshListener2<ListView>,
        View.OnClickListener, XCommonBottom.OnModuleUserListener, FilterSuerListener, SearchDataSetAccessible<Employee>,
        SelEmpSetAccessible, SwipeLayoutAdapter.ItemClickListener, MultiChoiceUIListener {

    /**
     * Intent extra key. When true, the list is restricted to a market activity's contracts, the
     * add button and scope menu are not offered, and the flag is forwarded to the search screen.
     */
    public static final String IS_FROM_MARKET = "is_from_market";
    Logger logger = LoggerFactory.getLogger(ContractListActivity.class);

    /**
     * Last page number and page count reported by the server, both starting at 1. Loading more
     * requests mCurpage + 1, and ListUtil.setListCanLoadMore receives both after every page.
     */
    int mCurpage = 1;
    int totalPage = 1;
    private ViewGroup rootView;
    private List<ContractInfo> mDatas = new ArrayList<ContractInfo>();
    private PullToRefreshListView mList;
    private View sortHead;
    private View mSearchBtn;
    private View btnTransfer;
    private BaseEmptyView emptyView;
    private View filterBtn;
    private ContractListAdapter mAdapter;
    /**
     * Server orderBy value. "signdate" matches the sign-date header marked selected in findView;
     * the amount header switches it to "total".
     */
    private String sortType = "signdate";
    private View mailCenterBottomCommon;
    private View mailCenterBottomAction;
    private View expendListBtn;
    private XCommonBottom bottomBar;
    private ImageView imgCenter;
    private NormalListPopupWindow centerPopupWindow;
    private Context mContext;
    private List<PopModel> popItems;
    /**
     * Single-element array filled in onCreate. When its element is true, the scope menu also
     * offers the select-user entry with id 60.
     */
    private Boolean[] managerPrivilege = { false };
    private Bundle selEmpBundle;
    /**
     * Static, so ids placed here stay until a successful move clears them in transferContract. The
     * request joins them with commas in list order.
     */
    public static List<String> transferContractIds = new ArrayList<String>();
    /**
     * Employees chosen for scope 60. The list is refilled from selEmpBundle when the picker
     * returns under request code 7003, and is turned into queryOwnerIds.
     */
    public static ArrayList<Employee> selEmpList = new ArrayList<Employee>();
    /**
     * Passed to ContractUtil.transferContract and removed from mDatas after a successful move.
     * removeAll matches by ContractInfo.equals, so only rows equal to these entries disappear.
     */
    public static List<ContractInfo> ownerContracts = new ArrayList<ContractInfo>();
    /**
     * Current scope id from the popup menu. loadPopData pairs 0, 3, 2, 1 and 60 with the all,
     * mine, charged, participated and select-user titles.
     */
    public static String selContractStatus = "3";
    /**
     * Static store behind the SearchDataSetAccessible methods below. The transfer result reads the
     * picked employees from it rather than from the result Intent.
     */
    public static SearchDataSetHolder searchDataSetHolder = new SearchDataSetHolder<Employee>();

    public static final String MARKET_ID = "marketId";
    /**
     * Market activity id. Only values above 0 switch loadData to the market actions.
     */
    private Long activityId;
    private boolean isFromMarket = false;
    private TextView tvSortUpdate;
    private TextView tvSortCreate;
    private List<FilterItem> filterItems;
    /**
     * Serialized filter produced as a side effect of building the list parameters, then handed to
     * the search screen. It is not set on the analysis path, which skips that step.
     */
    private String filtersString;
    private RequestResult<List<CustomItem>> filterItemsRequestResult;
    private RequestResult<ContractListInfo> contractRequestResult;
    private RequestResult<Object> moveRequestResult;
    /**
     * Unit string from the last list response, falling back to UserInfoUtil.unit when empty. It is
     * forwarded to the adapter and to the search and filter screens.
     */
    private String unit;
    /**
     * Single query pair passed by an analysis screen. It is sent only when both parts are
     * non-empty, and replaces scope, sort and filters.
     */
    private String reqParamsValue;
    private String reqParamsKey;
    private boolean isFromAnalysis;
    private String topBarName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        // The module employee id drives the privilege checks, the search and the transfer owner;
        // onModuleUser can replace it later.
        employeeId = DataUtils.getModuleEmpId(Common.ModuleName.CONTRACT);
        // Every new screen starts in the mine scope, whatever value the static field kept from an
        // earlier instance.
        selContractStatus = "3";
        managerPrivilege = CustomerUtil.getManagermanagerPrivilege(Common.Module.CONTRACT);
        // Fires the filter-definition request. The first contract page is requested only from its
        // success callback.
        loadFilterData();
        mContext = this;
        UserInfoUtil.getUnit();
        // Requests the contract approval statuses with this activity's subscription set.
        // addApprovalStatusItemValues reads its options from ContractUtil.mList.
        ContractUtil.getContractCheckStatus(mCompositeSubscription);
    }

    /**
     * 处理intent
     */
    private void handleIntent(Intent intent) {
        // A missing or non-positive marketId falls back to the activityId extra, so either key
        // opens the market view. With both absent, activityId stays 0 and the normal contract
        // action is used.
        activityId = intent.getLongExtra(MARKET_ID, 0L);
        if (activityId <= 0) {
            activityId = intent.getLongExtra("activityId", 0L);
        }

        // Read from getIntent() rather than the intent argument; when called from findView both
        // are the same Intent.
        isFromMarket = getIntent().getBooleanExtra(IS_FROM_MARKET, false);

        // 处理分析页传递过来的数据，默认是false
        isFromAnalysis = intent.getBooleanExtra("isFromAnalysis", false);
        // Analysis screens pass one request key and value plus a title; getLoadDataParamsField and
        // initTitle consume them.
        reqParamsValue = intent.getStringExtra("reqParamsValue");
        reqParamsKey = intent.getStringExtra("reqParamsKey");
        topBarName = intent.getStringExtra("topBarName");

    }

    /**
     * Called from the filter success callback, so the title and the add button appear only after
     * the filters load. Market mode hides the scope arrow, and in analysis mode it also replaces
     * the title with topBarName.
     */
    private void initTitle() {
        if (isFromMarket) {
            imgCenter.setVisibility(View.GONE);
            getTopbarTitle().setText(R.string.market_contract_title);
            if (isFromAnalysis) {
                getTopbarTitle().setText("" + topBarName);
            }

        } else {
            setTvRightNextDraw(R.mipmap.common_add);
            imgCenter.setVisibility(View.VISIBLE);
            imgCenter.setImageResource(R.mipmap.customer_filter_down_new);

            getTopbarTitle().setText(R.string.contract_mine);
        }
    }

    @Override
    protected void findView() {
        super.findView();
        // The intent flags must be read before the adapter is built and before the
        // analysis-specific visibility changes below.
        handleIntent(getIntent());

        rootView = (ViewGroup) findViewById(R.id.root_view);
        mList = (PullToRefreshListView) findViewById(R.id.customer_list);
        mList.setDefaultEmptyView();
        // A transparent cache colour hint keeps the list background from being repainted with a
        // solid colour while scrolling.
        mList.getRefreshableView().setCacheColorHint(0);
        // Market mode uses the adapter constructor that also takes the isFromMarket flag. Both
        // constructors are handed mDatas and the current employeeId.
        if (isFromMarket) {
            mAdapter = new ContractListAdapter(this, mDatas, this, employeeId, isFromMarket);
        } else {
            mAdapter = new ContractListAdapter(this, mDatas, this, employeeId);
        }

        mList.setAdapter(mAdapter);

        btnTransfer = findViewById(R.id.btn_customer_transfer);
        btnTransfer.setVisibility(View.VISIBLE);
        bottomBar = (XCommonBottom) findViewById(R.id.customer_bottom_bar);
        bottomBar.initData(this, Common.ModuleName.CONTRACT, rootView, this);
        mailCenterBottomCommon = findViewById(R.id.common_bottom_normal);
        mailCenterBottomAction = findViewById(R.id.common_bottom_action);

        mSearchBtn = findViewById(R.id.ll_search);
        expendListBtn = findViewById(R.id.expend_list_btn);
        expendListBtn.setOnClickListener(this);
        sortHead = findViewById(R.id.sort_header);
        sortHead.setVisibility(View.VISIBLE);
        tvSortUpdate = (TextView) findViewById(R.id.sort_header_update);
        tvSortCreate = (TextView) findViewById(R.id.sort_header_create);
        // Marks the sign-date header as selected, matching the default sortType.
        ContactUtils.changeSelectedStuts(tvSortUpdate, tvSortCreate);
        filterBtn = findViewById(R.id.search_filter_layout);
        // The filter button stays unclickable until loadFilterData succeeds and filterItems is
        // filled.
        filterBtn.setClickable(false);
        filterBtn.setVisibility(View.VISIBLE);
        emptyView = (BaseEmptyView) findViewById(R.id.emptyview);
        // imgCenter must be set here because initTitle and showMenu both use it.
        imgCenter = getBtnCenter();

        // Analysis mode drops search and sorting and shows a button that closes the screen.
        if (isFromAnalysis) {
            mSearchBtn.setVisibility(View.GONE);
            sortHead.setVisibility(View.GONE);
            expendListBtn.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void setListener() {
        super.setListener();
        // Pulling starts disabled. After each page, ListUtil.setListCanLoadMore is called with the
        // page counters.
        mList.setMode(PullToRefreshBase.Mode.DISABLED);
        mList.setOnRefreshListener(this);

        findViewById(R.id.ll_search).setOnClickListener(this);
        findViewById(R.id.sort_header_update_layout).setOnClickListener(this);
        findViewById(R.id.sort_header_create_layout).setOnClickListener(this);
        // The shared header views are relabelled: the update column becomes sign date and the
        // create column becomes total amount, matching sortType "signdate" and "total".
        TextView tvSignDate = (TextView) findViewById(R.id.sort_header_update);
        tvSignDate.setText(getString(R.string.contract_list_item_signdate));
        TextView tvCreateTime = (TextView) findViewById(R.id.sort_header_create);
        tvCreateTime.setText(getString(R.string.contract_list_item_totalmoney));

        filterBtn.setOnClickListener(this);

        // The whole-screen empty view covers a failed filter request, so its retry repeats
        // loadFilterData, which then loads page one.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                emptyView.showLoading();
                loadFilterData();
            }
        });

        // The list's own empty view covers failed page requests, so its retry reloads page one
        // only.
        mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData(true);
            }
        });

        btnTransfer.setOnClickListener(this);
        mAdapter.setUIListener(this);
    }

    @Override
    public void sureOnclick(List dataList) {

        if (dataList != null && dataList.size() > 0) {
            filterItems = dataList;
            clearAndLoadData();
        }
    }

    /**
     * 筛选的时候，或者切换到新的数据，加载数据前，需要将之前的数据清除掉
     */
    private void clearAndLoadData() {
        // Unchecks first so no selection points into the emptied list. The adapter receives the
        // empty list before loadData shows its loading state.
        mAdapter.unCheckAllItems();
        if (mDatas != null) {
            mDatas.clear();
        }
        notifyDataSetChanged(mDatas, true);
        loadData(true);
    }

    @Override
    protected void onTvLeftClick() {
        onBackPressed();
    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();

        // Creating a contract needs the "add" privilege for the current module employee. Its
        // request code, CONTRACT_CREATE, reloads the list on return.
        if (!DataUtils.isPrivileged("Contract", "add", employeeId)) {
            showToast(R.string.contract_no_add_permission);
        } else {
            Intent intent = new Intent(this, ContractCreatActivity.class);
            startActivityForResult(intent, RequestCode.CONTRACT_CREATE);
        }

    }

    @Override
    protected int getLayoutResID() {
        return R.layout.customer;
    }

    @Override
    protected void onBtnCenterClick() {

        // The scope menu is only offered outside market mode.
        if (!isFromMarket) {
            MobclickAgent.onEvent(mContext, "ad_choice");
            showMenu();
        }

    }

    @Override
    protected void onCenterSwichRightClick() {
        super.onCenterSwichRightClick();

    }

    /**
     * Flips the arrow up, builds a popup from loadPopData and handles a pick. Id 60 opens the
     * employee picker with request code 7003 and leaves the reload to onActivityResult. Any other
     * id reloads only when it differs from the current scope, so picking the current scope just
     * closes the menu.
     */
    private void showMenu() {
        imgCenter.setImageResource(R.mipmap.customer_filter_up_new);
        centerPopupWindow = PopupWindowFactory.createCenterListPopupWindow(this, getCommonBar(), loadPopData(),
                getTopbarTitle().getText().toString());
        centerPopupWindow.setTopCenterImg(imgCenter);
        centerPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes popItems, the same cached list that loadPopData gave the popup.
                PopModel model = popItems.get(position);

                if ("60".equals(model.getId())) {
                    // The scope is stored now; the list reloads only if the picker returns
                    // RESULT_OK.
                    selContractStatus = model.getId();
                    // 点击进入用户选择页面
                    Intent intent = new Intent(mContext, XCommonEmpActivity.class);
                    intent.putExtra("module", Common.ModuleName.CONTRACT.getValue());
                    startActivityForResult(intent, 7003);
                } else {

                    if (!selContractStatus.equals(model.getId())) {
                        selContractStatus = model.getId();

                        getTopbarTitle().setText(model.getTitleRes());
                        clearAndLoadData();
                    }

                }
                centerPopupWindow.dismiss();
            }
        });
    }

    /**
     * Maps a menu position to an analytics event id. Positions other than 0, 1 and 2 send nothing
     * because the id stays empty.
     */
    private void dealMobclickAgent(int position) {
        String mobclickId = "";
        switch (position) {
        case 0:
            // 所有合同
            mobclickId = "k_allContract";
            break;
        case 1:
            // 我负责的合同
            mobclickId = "k_myChargeContract";
            break;
        case 2:
            // 我参与的合同
            mobclickId = "k_myJoinedContract";
            break;
        default:
            break;

        }

        if (StringUtils.hasLength(mobclickId)) {
            MobclickAgent.onEvent(mContext, mobclickId);
        }
    }

    /**
     * Built once and cached, so the menu order is fixed: all (0), mine (3), charged (2),
     * participated (1), then select user (60) only if the manager privilege was true on the first
     * call.
     */
    private List<PopModel> loadPopData() {
        if (popItems == null) {
            popItems = new ArrayList<PopModel>();
            popItems.add(new PopModel(String.valueOf(0), getResources().getString(R.string.contract_all)));
            popItems.add(new PopModel(String.valueOf(3), getResources().getString(R.string.contract_mine)));
            popItems.add(new PopModel(String.valueOf(2), getResources().getString(R.string.contract_charded)));
            popItems.add(new PopModel(String.valueOf(1), getResources().getString(R.string.contract_participated)));
            if (managerPrivilege[0]) {
                // 选择人员，如果他有这个权限
                popItems.add(new PopModel(String.valueOf(60), getResources().getString(R.string.contract_sel_user)));
            }
        }

        return popItems;
    }

    /**
     * Pushes the list and the current employeeId into the adapter together, so rows are bound with
     * the up-to-date employee.
     */
    private void notifyDataSetChanged(List<ContractInfo> datas, boolean unCheckAll) {
        mAdapter.setListData(datas);
        mAdapter.setEmployeeId(employeeId);
    }

    /**
     * Toggles the bottom bar and swaps its normal and action layouts. The inner checks skip the
     * swap when the action layout is already in the target state.
     */
    private void showBottomAction(boolean isShow) {

        if (isShow) {
            bottomBar.setVisibility(View.VISIBLE);
            if (mailCenterBottomAction.getVisibility() != View.VISIBLE) {
                mailCenterBottomCommon.setVisibility(View.GONE);
                mailCenterBottomAction.setVisibility(View.VISIBLE);
            }
        } else {
            bottomBar.setVisibility(View.GONE);
            if (mailCenterBottomAction.getVisibility() != View.GONE) {
                mailCenterBottomCommon.setVisibility(View.VISIBLE);
                mailCenterBottomAction.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
        case R.id.ll_search:
            MobclickAgent.onEvent(mContext, "ad_search");
            intent = new Intent(mContext, SearchNetWorkActivity.class);
            // The search screen receives the employee, filter string, market flag, market id and
            // unit, so its results use the same scope as this list.
            intent.putExtra("search_type", 30002);
            intent.putExtra("search_id", employeeId);
            intent.putExtra("filter", filtersString);
            intent.putExtra(IS_FROM_MARKET, isFromMarket);
            // activityId is sent as a string, "0" when not in market mode.
            intent.putExtra(MARKET_ID, String.valueOf(activityId));
            intent.putExtra("type", unit);
            startActivityForResult(intent, 40004);
            break;
        case R.id.btn_customer_transfer:
            // 点击转移
            ContractUtil.transferContract(this, ownerContracts, mAdapter.getSelectedItems(), employeeId, true);
            break;
        case R.id.search_filter_layout:
            MobclickAgent.onEvent(mContext, "ad_screen");
            intent = new Intent(mContext, FilterActivity.class);
            intent.putExtra("type", 10000);
            // Without filter definitions, the filter screen opens with only the type and module
            // extras.
            if (filterItems != null) {

                for (int i = 0; i < filterItems.size(); i++) {
                    // 审批状态没有选项时，补上审批状态的选项值
                    if (TextUtils.equals("checkstatus",
                            filterItems.get(i).getMappingName()) && filterItems.get(i).getItems().size() == 0) {
                        List<FilterItemValue> FilterItemValues = filterItems.get(i).getItems();
                        addApprovalStatusItemValues(FilterItemValues);
                    }
                }

                intent.putExtra("data", (ArrayList) filterItems);
                // Replaces the numeric type extra put above with the unit string under the same
                // key, so type is 10000 only when filterItems is null.
                intent.putExtra("type", unit);
            }
            intent.putExtra("module", Common.Module.CONTRACT.getName());
            startActivityForResult(intent, 10002);
            break;
        case R.id.expend_list_btn:
            // Closes this screen with a slide-down exit animation. The button is only made visible
            // in analysis mode.
            finish();
            overridePendingTransition(0, R.anim.push_bottom_out_emp);
            break;
        case R.id.sort_header_update_layout:
            // 签单时间
            MobclickAgent.onEvent(mContext, "ad_Signing_time");
            // Switching sort swaps the selected header and reloads page one. The direction comes
            // from a tag on the selected header; see getLoadDataParamsField.
            sortType = "signdate";
            ContactUtils.changeSelectedStuts(tvSortUpdate, tvSortCreate);
            clearAndLoadData();

            break;
        case R.id.sort_header_create_layout:
            // 合同金额
            MobclickAgent.onEvent(mContext, "ad_Contract_amount");
            sortType = "total";
            ContactUtils.changeSelectedStuts(tvSortCreate, tvSortUpdate);
            clearAndLoadData();
            break;

        default:
            break;
        }
    }

    /**
     * 往审批状态里面添加选项值
     */
    private void addApprovalStatusItemValues(List<FilterItemValue> FilterItemValues) {
        ArrayList<LinkedTreeMap<String, Object>> list = ContractUtil.mList;
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                LinkedTreeMap<String, Object> hashMap = list.get(i);
                // Gson LinkedTreeMap values hold JSON numbers as Double, so id is cast to Double
                // and then truncated to long; for example 2.0 becomes 2. A null or empty
                // ContractUtil.mList adds nothing.
                double id = (Double) hashMap.get("id");
                String label = (String) hashMap.get("label");
                FilterItemValues.add(new FilterItemValue((long) id, label));
            }
        }

    }

    /**
     * 根据是报表跳转过来的，还是正常获取合同数据跳转过来的，拼接不同的参数
     */
    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {

        Map<String, String> paramsMap = new HashMap<String, String>();
        // A refresh always requests page 1. Loading more asks for the page after the one the
        // server last reported; for example, mCurpage 2 requests "3".
        if (isRefresh) {
            paramsMap.put("curpage", String.valueOf(1));
        } else {
            paramsMap.put("curpage", String.valueOf(mCurpage + 1));
        }

        // 判断是不是分析页是传递过来的
        if (isFromAnalysis) {
            // 处理分析页传递过来的查询条件
            if (!(TextUtils.isEmpty(reqParamsKey) || TextUtils.isEmpty(reqParamsValue))) {
                paramsMap.put(reqParamsKey, reqParamsValue);
            }
        } else {
            // Cases 1 and 2 fall through into 3, so charged and participated send selectType plus
            // the user's own id as queryOwnerIds, while 3 sends only the id. Scope 60 sends the
            // chosen employees' ids when that string is non-empty. Scope 0 and any other value add
            // no owner parameter.
            switch (Integer.valueOf(selContractStatus)) {
            case 1:
            case 2:
                paramsMap.put("selectType", selContractStatus);
            case 3:
                paramsMap.put("queryOwnerIds", "" + DataUtils.getUserId());
                break;
            case 60:
                String queryOwnerIds = OppoUtil.getQueryOwnerIds(selEmpList);
                if (StringUtils.hasLength(queryOwnerIds)) {
                    paramsMap.put("queryOwnerIds", queryOwnerIds);
                }
                break;
            default:
                break;
            }

            paramsMap.put("pageSize", "20");

            // The tag is read under the view's own id on whichever header is selected. No tag
            // sends desc "0" and any tag sends "1".
            Object tag = tvSortUpdate.isSelected() ? tvSortUpdate.getTag(tvSortUpdate.getId()) : tvSortCreate
                    .getTag(tvSortCreate.getId());

            paramsMap.put("desc", tag == null ? "0" : "1");
            paramsMap.put("orderBy", sortType);
            // FilterUtil.getFilterList also receives paramsMap. Its return value is kept for the
            // search screen.
            filtersString = FilterUtil.getFilterList(filterItems, paramsMap);
        }

        return paramsMap;

    }

    /**
     * Cancels any in-flight page request first, so a late response cannot be merged into a newer
     * list. Market mode with a positive activityId adds the id and switches to the market list
     * action, or to the market analysis action when also coming from analysis.
     */
    private void loadData(final boolean isRefresh) {
        mList.showLoading(null);
        if (contractRequestResult != null) {
            contractRequestResult.cancle();
            contractRequestResult = null;
        }
        Map<String, String> paramsMap = getLoadDataParamsField(isRefresh);

        int action = R.string.action_contract_list;

        if (isFromMarket && activityId > 0) {
            paramsMap.put("activityId", String.valueOf(activityId));
            action = R.string.action_market_contract_list;

            if (isFromAnalysis) {
                action = R.string.action_market_contract_analysis;
            }

        }
        contractRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<ContractListInfo>>() {}.getType(), action, paramsMap, new SubRequestCallback<ContractListInfo>() {

            @Override
            public void success(ContractListInfo result) {

                try {
                    // When the response has no unit, the value cached in UserInfoUtil.unit is used
                    // instead.
                    unit = result != null ? result.getUnit() : null;
                    if (TextUtils.isEmpty(unit)) {
                        unit = UserInfoUtil.unit;
                    }
                    if (mAdapter != null) {
                        if (result != null) {
                            mAdapter.setUnit(unit);
                            // Checked items are cleared whenever a response body arrives, for
                            // refresh and load-more alike.
                            mAdapter.unCheckAllItems();
                        }
                    }

                    mList.showEmpty(null);

                    mList.onRefreshComplete(true);

                    List<ContractInfo> reultDatas = result != null ? result.getItems() : null;
                    // A null result or null item list leaves datas empty, which leads to the
                    // no-data or no-more-data toast below.
                    List<ContractInfo> datas = new ArrayList<ContractInfo>();
                    if (reultDatas != null) {
                        for (ContractInfo ContractInfo : reultDatas) {
                            datas.add(ContractInfo);
                        }

                    }

                    // A pull-down refresh keeps the old rows on screen until its response arrives,
                    // and only then clears them.
                    if (isRefresh) {
                        mDatas.clear();
                    }

                    if (datas == null || datas.size() == 0) {
                        if (isRefresh) {
                            showToast(R.string.common_no_data_tips);
                        } else {
                            showToast(R.string.common_no_more_data);
                        }
                    } else {

                        // Rows whose id is already in mDatas are skipped, comparing ids as
                        // strings. For example, if page 2 repeats id 15 already shown from page 1,
                        // only its other rows are appended.
                        ArrayList<String> tempKey = new ArrayList<String>();
                        for (ContractInfo ContractInfo : mDatas) {
                            tempKey.add(String.valueOf(ContractInfo.getId()));
                        }

                        for (ContractInfo Contract : datas) {
                            if (!tempKey.contains(String.valueOf(Contract.getId()))) {
                                mDatas.add(Contract);
                            }

                        }
                    }
                } catch (Exception e) {
                    logger.error("Exception: " + Utils.getStackTrace(e));
                } finally {
                    // Runs even after an exception, so the adapter is always updated. The page
                    // counters take the server's values, and keep their previous values when
                    // result is null.
                    if (ContractListActivity.this != null) {
                        if (isRefresh) {
                            notifyDataSetChanged(mDatas, true);
                        } else {
                            notifyDataSetChanged(mDatas, false);
                        }
                        if (result != null) {
                            mCurpage = result.getCurrentPage();
                            totalPage = result.getTotalPages();
                        }
                        ListUtil.setListCanLoadMore(mList, totalPage, mCurpage);
                    }
                }

            }

            // Failures keep the rows already loaded and switch the list's empty view to its error
            // state, whose retry reloads page one.
            @Override
            public void responseError(int resultCode, String errorMessage) {
                if (ContractListActivity.this != null) {
                    mList.onRefreshComplete();
                    mList.showError(null);
                    notifyDataSetChanged(mDatas, true);
                }
            }

            @Override
            public void serverFailure(RetrofitError error) {
                if (ContractListActivity.this != null) {
                    mList.onRefreshComplete();
                    mList.showError(null);
                    notifyDataSetChanged(mDatas, true);
                }

            }
        }, true);
    }

    /**
     * Sent with no parameters. A repeated call cancels the previous request first.
     */
    private void loadFilterData() {
        if (filterItemsRequestResult != null) {
            filterItemsRequestResult.cancle();
            filterItemsRequestResult = null;
        }

        HashMap<String, String> params = new HashMap<String, String>();

        filterItemsRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<List<CustomItem>>>() {}.getType(), R.string.action_contract_createSearchView, params,
                new SubRequestCallback<List<CustomItem>>() {

                    @Override
                    public void success(List<CustomItem> items) {
                        emptyView.showContent();
                        initTitle();
                        filterBtn.setClickable(true);
                        filterItems = FilterUtil.initFilterData(items, null, false);
                        loadData(true);
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // Result code 999666 also runs FunctionUpgradeTask with the server
                        // message, before the error view is shown.
                        if (resultCode == 999666) {
                            new FunctionUpgradeTask(mContext, errorMessage).execute();
                        }
                        emptyView.showError();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        emptyView.showError();

                    }
                }, true);
    }

    /**
     * These accessors delegate to the static holder, so every user of that holder sees the same
     * filter and selection lists.
     */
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

    /**
     * Switching the module employee updates the id used for privileges and requests, and blanks
     * the adapter. Data is reloaded only when isChange is true; otherwise the list stays empty.
     */
    @Override
    public void onModuleUser(Long employeeId, String employeeName, boolean isChange) {
        this.employeeId = employeeId;
        if (mAdapter != null) {
            mAdapter.setEmployeeId(employeeId);
            mAdapter.setListData(null);
        }

        if (isChange) {
            loadData(true);
        }
    }

    /**
     * Pull-down reloads page one; pull-up requests the next page.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(true);

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(false);
    }

    /**
     * Broadcast actions this screen listens for. They must match the strings compared in
     * onBroadcastReceive.
     */
    @Override
    protected List<String> getActionsLocal() {
        List<String> actions = new ArrayList<String>();
        actions.add("com.action.contract.info.remove");
        actions.add("com.action.contract.info.update");
        actions.add("com.action.contract.info.checkstatus");
        return actions;
    }

    @Override
    protected void onBroadcastReceive(String action, Bundle data) {
        // A removal drops the single item from the adapter without a request, while update and
        // approval-status broadcasts reload from page one. Broadcasts without a data Bundle are
        // ignored.
        super.onBroadcastReceive(action, data);
        if (data != null && mAdapter != null) {
            if ("com.action.contract.info.remove".equals(action)) {
                Serializable serializable = data.getSerializable("data");
                if (serializable != null) {
                    mAdapter.removeItem((ContractInfo) serializable);
                }
            } else if ("com.action.contract.info.update".equals(action)) {
                clearAndLoadData();
            }
            // 点击发起审批时，如果审批成功需要更新状态
            else if ("com.action.contract.info.checkstatus".equals(action)) {
                clearAndLoadData();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, so a cancelled screen changes nothing here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case RequestCode.CONTRACT_FOR_TRANSFER:
                // 转移负责人返回
                if (data != null) {
                    // The picked employees come from the static searchDataSetHolder, not from
                    // data; data only has to be non-null.
                    List<Employee> eList = searchDataSetHolder.getSelectedDataSet();
                    if (eList != null) {
                        showDialog();
                        transferContract(DataUtils.employeeListToString(eList));
                    }
                }
                break;
            case RequestCode.CONTRACT_CREATE:
                clearAndLoadData();
                break;
            case 10002:
                if (data != null) {
                    Serializable serializable = data.getSerializableExtra("data");
                    if (serializable != null) {
                        // The filter screen returns the edited FilterItem list, which is applied
                        // through sureOnclick.
                        sureOnclick((ArrayList<FilterItem>) serializable);
                    }
                }
                break;
            case 7003:
                // selEmpBundle comes from setEmpBundle. Without sel_data, the previous selEmpList
                // is kept, but the list still reloads and the title shows those names.
                if (selEmpBundle != null && selEmpBundle.getSerializable("sel_data") != null) {
                    selEmpList.clear();
                    selEmpList.addAll(((ArrayList<Employee>) selEmpBundle.getSerializable("sel_data")));
                }
                clearAndLoadData();
                getTopbarTitle().setText(OppoUtil.getEmployeesName(selEmpList));
                break;

            default:
                break;
            }
        }

    }

    /**
     * Moves the contracts in transferContractIds from employeeId to userId. Ids are comma-joined;
     * for example [7, 9] becomes "7,9", and an empty list sends an empty string. A pending move
     * request is cancelled first.
     */
    private void transferContract(String userId) {

        if (moveRequestResult != null) {
            moveRequestResult.cancle();
            moveRequestResult = null;
        }
        showDialog();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("userId", userId);
        paramsMap.put("CONSTANT_OWNERID", "" + employeeId);
        StringBuilder contractIds = new StringBuilder();
        for (int i = 0; i < transferContractIds.size(); i++) {
            contractIds.append(transferContractIds.get(i));
            if (i != transferContractIds.size() - 1) {
                contractIds.append(",");
            }
        }
        paramsMap.put("contractId", contractIds.toString());
        moveRequestResult = HttpRequestProxy.getInstance().request(Result.class, R.string.action_contract_move, paramsMap, new SubRequestCallback<Object>() {
            @Override
            public void success(Object t) {
                dismissDialog();
                mAdapter.unCheckAllItems();
                // On success, the moved rows are removed locally through ownerContracts instead of
                // reloading, and transferContractIds is emptied for the next transfer. On failure,
                // the ids stay.
                mDatas.removeAll(ownerContracts);
                mAdapter.notifyDataSetChanged();
                Utils.showToast(R.string.contract_tip_translate_success);
                transferContractIds.clear();
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                mAdapter.unCheckAllItems();
                dismissDialog();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                dismissDialog();
            }

        }, true);

    }

    @Override
    protected void onDestroy() {
        // The page request is cancelled, and the bottom bar is torn down through its destroy
        // method before the superclass finishes.
        if (contractRequestResult != null) {
            contractRequestResult.cancle();
            contractRequestResult = null;
        }
        if (bottomBar != null) {
            bottomBar.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void setEmpBundle(Bundle bundle) {
        // Stored so that onActivityResult can read sel_data from it under request code 7003.
        this.selEmpBundle = bundle;
    }

    @Override
    public Bundle getEmpBundle() {
        return this.selEmpBundle;
    }

    @Override
    public void onItemClick(View contentView, Object data, int position) {
        // When the adapter's onItemClick returns true, the click is handled there and no detail
        // screen opens.
        if (!mAdapter.onItemClick(position)) {

            // Opening details needs the detail privilege, and in market mode the row must also
            // report isCanDetail; otherwise a toast is shown. The check reads the row from mDatas,
            // while the id comes from the adapter.
            if (DataUtils.isPrivileged("Contract", "detail", employeeId) && !(isFromMarket && !mDatas.get(position).isCanDetail()) ) { // 判断权限
   
                ContractInfo contract = mAdapter.getItem(position);
                if (contract != null) {
                    Intent intent = new Intent(this, ContractHomePageActivity.class);
                    intent.putExtra("id", String.valueOf(contract.getId()));
                    startActivity(intent);
                }
            } else {
                Utils.showToast("没有查看详情权限");
            }

        }

    }

    @Override
    public void onItemLongClick(View contentView, Object data, int position) {
        // Positions outside mDatas are ignored.
        if (position >= 0 && position < mDatas.size())
            mAdapter.onItemLongClick(position);
    }

    @Override
    public void showMultiChoiceUI(int position) {
        // Shows the action bar, then scrolls so the long-pressed row is not covered by it. A row
        // in the last two visible slots is moved up with an offset of -320 pixels, and the row
        // three from the adapter's end with -700. For example, with lastVisiblePosition 10,
        // pressing 8 scrolls to position 6.
        showBottomAction(true);
        ListView listView = this.mList.mRefreshableView;
        int lastVisiblePosition = listView.getLastVisiblePosition();
        if (position == lastVisiblePosition - 2 || position == lastVisiblePosition - 1) {
            if (position != listView.getAdapter().getCount() - 3)
                listView.smoothScrollToPositionFromTop(position - 2, -320);
        }
        if (position == listView.getAdapter().getCount() - 3) {
            listView.smoothScrollToPositionFromTop(position - 3, -700);
        }

    }

    @Override
    public void dismisMultiChoiceUI() {
        showBottomAction(false);
    }

    @Override
    public void onAllItemChecked() {

    }

    @Override
    public void onNotAllItemChecked(int count) {

    }

    @Override
    public void onBackPressed() {
        // Back first closes the bottom bar's employee list, then clears any checked items, and
        // only after that leaves the screen.
        if (bottomBar != null && bottomBar.hideEmpList()) {
            bottomBar.hideEmpList();
        } else if (mAdapter != null && mAdapter.getCheckedItemCount() > 0) {
            mAdapter.unCheckAllItems();
        } else {
            super.onBackPressed();
        }

    }
}
