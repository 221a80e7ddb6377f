/*
 * Shows a paged, sortable and filterable list of market activities, and the same activity also
 * serves as its own search screen when it is launched with the IS_FROM_SEARCH extra. All query
 * state lives in fields: scope, sort field and direction, page, filter items, owner ids and
 * keyword. loadData sends that state to the presenter, which answers through the
 * MarketActiveListView callbacks such as setLoadData, loadNotData and setFilterData. Most user
 * actions reset currentPage to 1, clear the adapter and reload. Screens for picking people,
 * filtering, approval and owner transfer are started for a result, and onActivityResult sends each
 * request code to the matching reload or presenter call.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.FilterActivity;
import com.elvania.crm.activity.XCommonEmpActivity;
import com.elvania.crm.activity.contract.ContractApprovalActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.listener.SelEmpSetAccessible;
import com.elvania.crm.mvp.common.CommPopWindow;
import com.elvania.crm.mvp.market.adapter.MarketActiveListAdapter;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.presenter.MarketActiveListPresenter;
import com.elvania.crm.mvp.market.utils.CommUtils;
import com.elvania.crm.mvp.market.view.MarketActiveListView;
import com.elvania.crm.util.ContactUtils;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.customer.CustomerUtil;
import com.elvania.crm.util.filter.FilterUtil;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.EmptyView;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.crm.widget.popupwindow.PopupWindowFactory;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the view for MarketActiveListPresenter, as the item click target of the list adapter,
 * and as the holder of picked-employee data that the selection screens read and write through
 * SelEmpSetAccessible and SearchDataSetAccessible.
 */
public class MarketActiveListActivity extends CommonActivity implements MarketActiveListView, View.OnClickListener, SwipeLayoutAdapter.ItemClickListener<MarketActListInfo.DataBean.MarketActInfo>, SelEmpSetAccessible, SearchDataSetAccessible<Employee>
{
    /**
     * Scope menu popup. It is rebuilt on every center-button click and set to null in onDestroy.
     */
    private NormalListPopupWindow centerPopupWindow;
    
    /**
     * Holds one of ALL_ACT through SPECIFY_ACT. It starts as ME_ACT, which matches the ME_ACT_TEXT
     * title that initView sets.
     */
    private int currentSelectState = ME_ACT;
    
    /**
     * Total pages from the last response. Example: with totalPage 3, loading page 3 moves
     * currentPage to 4, so the next pull-up fails currentPage <= totalPage and only shows the
     * no-more-data toast.
     */
    private int totalPage;
    
    @BindView(R.id.market_list_listview)
    PullToRefreshListView mListView;
    
    @BindView(R.id.sort_header)
    LinearLayout mSortLayout;
    
    /**
     * Labelled as update time in initView. Its click arrives under the sort_header_create id,
     * which selects UPDATE_DATE_SORT_TYPE.
     */
    @BindView(R.id.sort_header_create)
    TextView mUpdateTimeTv;
    
    /**
     * Labelled as create time in initView. Its click arrives under the sort_header_update id,
     * which selects CREATED_DATE_SORT_TYPE.
     */
    @BindView(R.id.sort_header_update)
    TextView mCreateTimeTv;
    
    @BindView(R.id.search_filter_layout)
    ImageView mFilterBtn;
    
    @BindView(R.id.et_search)
    TextView mSearch;
    
    /**
     * Keyword input shown only in search mode. handleSearch reads it.
     */
    @BindView(R.id.xSearch)
    XClearEditText mSearchEditText;
    
    /**
     * Labelled as the search button in search mode. Its click, under the btn_cancel id, runs
     * handleSearch.
     */
    @BindView(R.id.btn_cancel)
    Button mSearchBtn;
    
    @BindView(R.id.market_ll_search)
    LinearLayout mSearchLayout;
    
    @BindView(R.id.market_real_search)
    LinearLayout mSearchRealLayout;
    
    @BindView(R.id.market_emptyview)
    EmptyView mEmptyView;
    
    /**
     * 排序时间类型
     */
    private String currentSortType = CREATED_DATE_SORT_TYPE;
    
    /**
     * 构建的数据是否为降序 0是升序,1是降序
     */
    private int currentSortDesc = 1;
    
    /**
     * 查询关键字
     */
    private String name = "";
    
    /**
     * Blocks overlapping pull requests. It is set true before a pull-triggered load and cleared by
     * setLoadData, loadNotData and loadError.
     */
    private boolean isRefresh;
    
    /**
     * The 1-based page to request next. setLoadData advances it after each page that arrives.
     */
    private int currentPage = 1;
    
    /**
     * Null until setFilterData or the filter screen supplies it. It is passed unchanged on every
     * load.
     */
    private List<FilterItem> filterItems;
    
    /**
     * Set only after people are picked (request 7003). From then on it is sent with every load.
     */
    private String queryOwnerIds;
    
    /**
     * module权限
     */
    private Boolean[] managerPrivilege = new Boolean[]{false};
    
    
    /**
     * 是否是搜索过来的
     */
    private boolean isFromSearch;
    
    /**
     * Created in onCreate before handleIntent and initView, because loadFilterData and
     * showGuideView call into it.
     */
    MarketActiveListPresenter mPresenter;
    
    /**
     * 已选择的数据
     */
    private ArrayList<Employee> selEmpList = new ArrayList<>();
    
    /**
     * Stored by setEmpBundle. The 7003 result reads the picked employees from it under "sel_data",
     * not from the result intent.
     */
    private Bundle selEmpBundle;
    
    /**
     * -1 means no owner is known. transfer uses any other value to put the current owner into the
     * filter data set.
     */
    private long ownerId = -1;
    
    /**
     * 转移负责人时的活动ID
     */
    private long marketId;
    
    /**
     * Set by the presenter through setDocumentData. When non-null, the approval result resubmits
     * this document instead of starting a new one.
     */
    private DocumentDetail documentDetailAsEdit;
    
    /**
     * Scope codes, compared against PopModel.getType in the center menu and sent as the selection
     * state on every load.
     */
    public static final int ALL_ACT = 0;
    
    public static final int ME_ACT = 1;
    
    public static final int ME_CREATE_ACT = 2;
    
    public static final int ME_JOIN_ACT = 3;
    
    public static final int SPECIFY_ACT = 4;
    
    public static final String CREATE_ACT_TEXT = "我负责的活动";
    
    public static final String JOIN_ACT_TEXT = "我参与的活动";
    
    public static final String SPECIFY_ACT_TEXT = "指定人员的活动";
    
    public static final String ME_ACT_TEXT = "我的活动";
    
    public static final String ALL_ACT_TEXT = "全部活动";
    
    /**
     * Sort field names sent to the presenter as the sort type.
     */
    public static final String CREATED_DATE_SORT_TYPE = "createdDate";
    
    public static final String UPDATE_DATE_SORT_TYPE = "updatedDate";
    
    private MarketActiveListAdapter marketActiveListAdapter;
    
    /**
     * Intent extra key. When it is true, this activity opens as the search screen.
     */
    public static final String IS_FROM_SEARCH = "isfromSearch";
    
    /**
     * Backs the SearchDataSetAccessible methods. transfer fills its filter set, and the 40001
     * result reads its selected set.
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        // Replaces the default {false}. The result is later handed to loadPopData to build the
        // scope menu.
        managerPrivilege = CustomerUtil.getManagermanagerPrivilege(Common.Module.MARKET_ACT);
        // Must come before handleIntent, initView, loadFilterData and showGuideView, which all
        // reach mPresenter directly or indirectly.
        mPresenter = new MarketActiveListPresenter(this);
        handleIntent(getIntent());
        initView();
        // In search mode nothing loads until the user searches. Otherwise loadFilterData leads to
        // setFilterData, which issues the first loadData.
        if (!isFromSearch)
        {
            loadFilterData();
        }
        showGuideView();
    }
    
    private void handleIntent(Intent intent)
    {
        // Defaults to false, so a normal launch shows the full list screen.
        isFromSearch = intent.getBooleanExtra(IS_FROM_SEARCH, false);
    }
    
    private void loadFilterData()
    {
        mPresenter.loadFilterData(this);
    }
    
    private void initView()
    {
        mListView.setDefaultEmptyView();
        getTopbarTitle().setText(ME_ACT_TEXT);
        getBtnCenter().setVisibility(View.VISIBLE);
        getBtnCenter().setImageResource(R.mipmap.customer_filter_down_new);
        // The add button appears only when the employee holds the MarketActivity "add" privilege.
        if (DataUtils.isPrivileged("MarketActivity", "add", employeeId))
        {
            setTvRightNextDraw(R.mipmap.common_add);
        }
        setTvLeft(0, R.mipmap.common_back);
        mFilterBtn.setVisibility(View.VISIBLE);
        mSortLayout.setVisibility(View.VISIBLE);
        mCreateTimeTv.setText("创建时间");
        mUpdateTimeTv.setText("更新时间");
        // Marks the create-time header as selected at start, matching the default
        // CREATED_DATE_SORT_TYPE.
        ContactUtils.changeSelectedStuts(mCreateTimeTv, mUpdateTimeTv);
        mSearch.setText(R.string.search_for_market_act_text);
        // Search mode hides the fake search bar, sort header, add button and scope menu. It shows
        // the real input and content without loading anything.
        if (isFromSearch)
        {
            mSearchLayout.setVisibility(View.GONE);
            mSearchRealLayout.setVisibility(View.VISIBLE);
            mSearchBtn.setText(R.string.search);
            mSortLayout.setVisibility(View.GONE);
            getTopbarTitle().setText("活动搜索");
            tvRightNext.setVisibility(View.GONE);
            getBtnCenter().setVisibility(View.GONE);
            mEmptyView.showContent();
        }
        mSearchBtn.setOnClickListener(this);
        mFilterBtn.setOnClickListener(this);
        mSearch.setOnClickListener(this);
        mCreateTimeTv.setOnClickListener(this);
        mUpdateTimeTv.setOnClickListener(this);
        
        handleListViewRefresh();
    }
    
    /**
     * ListView刷新
     */
    private void handleListViewRefresh()
    {
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Pull-down is ignored while a request is in flight. Otherwise it restarts at page
                // 1 and empties the adapter.
                if (!isRefresh)
                {
                    isRefresh = true;
                    currentPage = 1;
                    loadData();
                    if (marketActiveListAdapter != null)
                    {
                        marketActiveListAdapter.clearData();
                    }
                }
            }
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Loads the next page only while pages remain and no request is pending. Otherwise
                // it ends the refresh animation and tells the user there is no more data.
                if (currentPage <= totalPage && !isRefresh) // 显示更多
                {
                    isRefresh = true;
                    loadData();
                }
                else
                {
                    mListView.onRefreshComplete();
                    Utils.showToast(R.string.common_no_more_data);
                }
            }
        });
    }
    
    @Override
    public void loadData()
    {
        // Every reload path sets the fields first and then calls this, so the request always
        // reflects the latest scope, sort, page, filters, owners and keyword.
        mPresenter.loadData(currentSelectState, currentSortType, currentSortDesc, currentPage, filterItems, queryOwnerIds, name);
    }
    
    /**
     * Opens the approval screen with request code 910. Adding documentDetailAsEdit tells that
     * screen it is editing an existing document.
     */
    @Override
    public void jumpApproval()
    {
        // 跳转到审批界面
        Intent intent = new Intent(this, ContractApprovalActivity.class);
        intent.putExtra("id", 100001L);
        intent.putExtra("type", Common.ItemTypeEnum.Contract.getValue());
        intent.putExtra("hasRight", true);
        // 如果这不为空证明是重新编辑
        if (documentDetailAsEdit != null)
        {
            intent.putExtra("intent_approval_document_detail", documentDetailAsEdit);
        }
        // 910 is handled in onActivityResult, which submits the approval through the presenter.
        startActivityForResult(intent, 910);
    }
    
    public void showGuideView()
    {
        mPresenter.showGuideView(this);
    }
    
    @Override
    protected int getLayoutResID()
    {
        return R.layout.market_active_activity_layout;
    }
    
    @Override
    protected void onTvRightNextClick()
    {
        super.onTvRightNextClick();
        // Opens the create screen with request code 10. A result code of 1 from it reloads the
        // list in onActivityResult.
        startActivityForResult(new Intent(this, MarketActiveCreateActivity.class).putExtra("from_market_active_tag", 0), 10);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result code of 1 reloads page 1 whatever the request code. This runs before, and in
        // addition to, the switch below.
        if (resultCode == 1)
        {
            if (marketActiveListAdapter != null)
            {
                marketActiveListAdapter.clearData();
            }
            currentPage = 1;
            loadData();
        }
        switch (requestCode)
        {
            case 910:
                if (data != null)
                {
                    // The default of -1 means no process was chosen, and then nothing is
                    // submitted.
                    Long processId = data.getLongExtra("processId", -1L);
                    String notifyExecuted = data.getStringExtra("notifyExecuted");
                    String cc = data.getStringExtra("cc");
                    if (processId != -1)
                    {
                        // A non-null documentDetailAsEdit resubmits that document by its id.
                        // Otherwise a new approval is raised for the market id the adapter
                        // recorded as currently being submitted.
                        if (documentDetailAsEdit != null)
                        {
                            // 重新发起审批
                            mPresenter.submitModifyContractApproveDocument(documentDetailAsEdit.getId(),
                                    processId,
                                    cc,
                                    "1".equals(notifyExecuted),
                                    employeeId);
                        }
                        else
                        {
                            // 正常发起审批
                            mPresenter.submitContractApproveDocument(marketActiveListAdapter.getCurrentSummitApprovalMarketId(), processId,
                                    cc,
                                    "1".equals(notifyExecuted),
                                    employeeId);
                        }
                    }
                }
                break;
            case 7003:
            {
                // The people picker returns its choice through selEmpBundle. The employees become
                // the owner-id string and the title text, and the scope switches to SPECIFY_ACT.
                if (selEmpBundle != null && selEmpBundle.getSerializable("sel_data") != null)
                {
                    selEmpList.clear();
                    selEmpList.addAll((ArrayList<Employee>) selEmpBundle.getSerializable("sel_data"));
                    queryOwnerIds = CommUtils.specialEmploeeTransform(selEmpList);
                    getTopbarTitle().setText(CommUtils.specialEmploeeTransformForName(selEmpList));
                    if (marketActiveListAdapter != null)
                    {
                        marketActiveListAdapter.clearData();
                    }
                    currentSelectState = SPECIFY_ACT;
                    loadData();
                }
            }
                break;
            // Back from the search instance of this screen: reload from page 1 with the current
            // filters.
            case RequestCode.MARKET_ACT_SEARCH_BACK:
                currentPage = 1;
                clearAndLoadData(filterItems);
                break;
            
            case 10002:
                if (data != null)
                {
                    Serializable serializable = data.getSerializableExtra("data");
                    if (null != serializable)
                    {
                        // A missing or empty list leaves the existing filters and list untouched.
                        List<FilterItem> filtrList = (ArrayList<FilterItem>) serializable;
                        if (filtrList != null && filtrList.size() > 0)
                        {
                            currentPage = 1;
                            filterItems = filtrList;
                            clearAndLoadData(filterItems);
                        }
                    }
                }
                break;
            // Back from the contact picker: the first selected employee becomes the new manager of
            // the activity whose id transfer stored in marketId.
            case 40001:
                List<Employee> eList = searchDataSetHolder.getSelectedDataSet();
                if (eList.size() != 0)
                {
                    Employee employee = eList.get(0);
                    mPresenter.transformManager(marketId, employee.getUserId());
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Empties the adapter, then requests with the current field state. Callers reset currentPage
     * themselves beforehand.
     */
    private void clearAndLoadData(List<FilterItem> filterItems)
    {
        if (marketActiveListAdapter != null)
        {
            marketActiveListAdapter.clearData();
        }
        loadData();
    }
    
    @Override
    protected void onBtnCenterClick()
    {
        super.onBtnCenterClick();
        showCenterMenu();
    }
    
    private void showCenterMenu()
    {
        // Menu entries depend on managerPrivilege. The current title is passed along with them to
        // the popup factory.
        final List<PopModel> popModelList = mPresenter.loadPopData(managerPrivilege);
        // The arrow icon turns upward while the menu is open.
        getBtnCenter().setImageResource(R.mipmap.customer_filter_up_new);
        centerPopupWindow = PopupWindowFactory.createCenterListPopupWindow(MarketActiveListActivity.this, getCommonBar(), popModelList, getTopbarTitle().getText().toString());
        centerPopupWindow.setTopCenterImg(getBtnCenter());
        centerPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                PopModel currentClickItem = popModelList.get(position);
                int currentType = currentClickItem.getType();
                // Every pick resets the page and the sort (create date, descending), even when the
                // same scope is picked again.
                currentPage = 1;
                currentSortDesc = 1;
                currentSortType = CREATED_DATE_SORT_TYPE;
                // A changed scope always reloads. Picking SPECIFY_ACT again also proceeds, so
                // other people can be chosen. Example: in ME_ACT, tapping ME_ACT only shows
                // loading and closes the menu.
                if (currentSelectState != currentType || currentSelectState == SPECIFY_ACT)
                {
                    if (ME_CREATE_ACT == currentType)
                    {
                        currentSelectState = ME_CREATE_ACT;
                    }
                    else if (ME_JOIN_ACT == currentType)
                    {
                        currentSelectState = ME_JOIN_ACT;
                    }
                    else if (currentType == ALL_ACT)
                    {
                        currentSelectState = ALL_ACT;
                    }
                    else if (ME_ACT == currentType)
                    {
                        currentSelectState = ME_ACT;
                    }
                    else if (SPECIFY_ACT == currentType)
                    {
                        // Opens the picker and returns early. The scope becomes SPECIFY_ACT only
                        // when the 7003 result arrives with a selection.
                        handleJumpToSelectPeople();
                        centerPopupWindow.dismiss();
                        return;
                    }
                    getTopbarTitle().setText(currentClickItem.getTitleRes());
                    if (marketActiveListAdapter != null)
                    {
                        marketActiveListAdapter.clearData();
                    }
                    clearAndLoadData(filterItems);
                }
                // Shown whether or not a reload was issued.
                mListView.showLoading(null);
                centerPopupWindow.dismiss();
            }
        });
    }
    
    /**
     * 跳转到选人界面
     */
    private void handleJumpToSelectPeople()
    {
        Intent intent = new Intent(this, XCommonEmpActivity.class);
        // Request 7003 is handled in onActivityResult, which reads the picked people from
        // selEmpBundle.
        intent.putExtra("module", Common.ModuleName.MARKET_ACT.getValue());
        startActivityForResult(intent, 7003);
    }
    
    @Override
    protected void onTvLeftClick()
    {
        super.onTvLeftClick();
        finish();
    }
    
    /**
     * Clears isRefresh, stores the page count and advances currentPage. The first response creates
     * the adapter, and later pages are appended to it.
     */
    @Override
    public void setLoadData(MarketActListInfo.DataBean data)
    {
        // Enables both pull directions after data has arrived.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        isRefresh = false;
        totalPage = data.getTotalPages();
        currentPage++;
        mListView.onRefreshComplete();
        mEmptyView.showContent();
        if (null == data || null == data.getItems())
        {
            return;
        }
        if (null == marketActiveListAdapter)
        {
            // The adapter gets the sort type only here, on first creation.
            marketActiveListAdapter = new MarketActiveListAdapter(this, data.getItems(), mListView, currentSortType, getWindow());
            marketActiveListAdapter.setItemCliclListener(this);
            mListView.setAdapter(marketActiveListAdapter);
        }
        else
        {
            marketActiveListAdapter.addData(data.getItems());
        }
    }
    
    @Override
    public void jumpEditPage(long id)
    {
    
    }
    
    @Override
    public void setFilterData(List<CustomItem> items)
    {
        mEmptyView.showContent();
        // Turns the configured custom items into filter items and then issues the first load for
        // the normal screen.
        filterItems = FilterUtil.initFilterData(items, null, false);
        loadData();
    }
    
    @Override
    public void refreshOwnerId(long currentSelectOwnerId)
    {
        // Stored by the presenter. transfer overwrites it with its own argument.
        ownerId = currentSelectOwnerId;
    }
    
    
    @Override
    public void refreshData()
    {
        // 立即进行页面刷新
        mListView.setRefreshing(true);
    }
    
    @Override
    public void refreshUI()
    {
    }
    
    @Override
    public void showErrorMessage(int errorMessage)
    {
        Utils.showToast(errorMessage);
    }
    
    @Override
    public void setDocumentData(DocumentDetail data)
    {
        this.documentDetailAsEdit = data;
    }
    
    @Override
    public void showToastMsg(int resId)
    {
        showToast(resId);
    }
    
    @Override
    public void loading()
    {
        mListView.showLoading(null);
    }
    
    @Override
    public void loadNotData()
    {
        // mListView is nulled in onDestroy, so a callback arriving afterwards returns here instead
        // of touching the list.
        if (null == mListView)
        {
            return;
        }
        mListView.showEmpty(null);
        isRefresh = false;
        mListView.onRefreshComplete();
        mEmptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener()
        {
            @Override
            public void onErrorViewClick(BaseEmptyView view)
            {
            
            }
        });
    }
    
    @Override
    public void loadError()
    {
        // Resets the pull state like loadNotData, so further pulls are accepted again after a
        // failure.
        mListView.showEmpty(null);
        isRefresh = false;
        mListView.onRefreshComplete();
    }
    
    @Override
    public void loadContent()
    {
    
    }
    
    @Override
    public Context getContext()
    {
        return this;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first closes the adapter's open item popup, if any, and consumes the key. Only then
        // does it fall through to normal back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && marketActiveListAdapter != null)
        {
            CommPopWindow commPopWindow = marketActiveListAdapter.getPopupWindow();
            if (marketActiveListAdapter.getPopupWindow() != null && commPopWindow.isShowing())
            {
                commPopWindow.dismiss();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dropped so late presenter callbacks can detect the destroyed screen, as loadNotData
        // does.
        mListView = null;
        centerPopupWindow = null;
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_cancel:
                handleSearch();
                break;
            case R.id.et_search:
                // Opens a second copy of this activity in search mode. Its return is handled under
                // RequestCode.MARKET_ACT_SEARCH_BACK.
                startActivityForResult(new Intent(this, MarketActiveListActivity.class).putExtra(IS_FROM_SEARCH, true),
                        RequestCode.MARKET_ACT_SEARCH_BACK);
                break;
            case R.id.search_filter_layout:
                //点击更多筛选的事件 
                Intent intent = new Intent(this, FilterActivity.class);
                intent.putExtra("type", 10000);
                if (filterItems != null)
                {
                    // Rewrites range labels in place before handing the list to the filter screen.
                    handleFilterItemsData(filterItems);
                    intent.putExtra("data", (ArrayList<FilterItem>) filterItems);
                }
                startActivityForResult(intent, 10002);
                break;
            case R.id.sort_header_update:
                currentPage = 1;
                ContactUtils.changeSelectedStuts(mCreateTimeTv, mUpdateTimeTv);
                // Tapping the active field again toggles the direction: 1 becomes (1+1)%2 = 0
                // (ascending), and tapping again gives 1. Coming from the other field resets it to
                // 1 (descending).
                if (currentSortType == CREATED_DATE_SORT_TYPE) // 如果已经是该模式了,就切换升降序
                {
                    currentSortDesc = (currentSortDesc + 1) % 2;
                }
                else
                {
                    currentSortDesc = 1;
                }
                currentSortType = CREATED_DATE_SORT_TYPE;
                mListView.showLoading(null);
                clearAndLoadData(filterItems);
                break;
            case R.id.sort_header_create:
                currentPage = 1;
                ContactUtils.changeSelectedStuts(mUpdateTimeTv, mCreateTimeTv);
                // The same toggle applies to the update-date field, so each header flips direction
                // only while it is already active.
                if (currentSortType == UPDATE_DATE_SORT_TYPE) // 如果已经是该模式了,就切换升降序
                {
                    currentSortDesc = (currentSortDesc + 1) % 2;
                }
                else
                {
                    currentSortDesc = 1;
                }
                currentSortType = UPDATE_DATE_SORT_TYPE;
                mListView.showLoading(null);
                clearAndLoadData(filterItems);
                break;
            default:
                break;
                
        }
    }
    
    /**
     * An empty keyword only shows a toast. Otherwise it searches every activity (ALL_ACT) by name,
     * starting from page 1.
     */
    private void handleSearch()
    {
        if (TextUtils.isEmpty(mSearchEditText.getText().toString()))
        {
            Utils.showToast(R.string.search_null);
            return;
        }
        if (marketActiveListAdapter != null)
        {
            marketActiveListAdapter.clearData();
        }
        currentPage = 1;
        currentSelectState = ALL_ACT;
        name = mSearchEditText.getText().toString();
        loadData();
    }
    
    /**
     * 处理筛选回调的数据
     */
    private void handleFilterItemsData(List<FilterItem> filterItems)
    {
        // Only the first selected value of each item is rewritten. Items with no selection or a
        // null first value are skipped.
        for (int x = 0; x < filterItems.size(); x++)
        {
            if (filterItems.get(x).getSelItemValue() == null || filterItems.get(x).getSelItemValue().size() == 0)
                continue;
            if (filterItems.get(x).getSelItemValue().get(0) == null)
                continue;
            String label = filterItems.get(x).getSelItemValue().get(0).getLabel();
            // A leading comma marks an upper bound, so ",100" becomes "100以下". A trailing comma
            // marks a lower bound, so "100," becomes "100以上". All commas are removed before the
            // suffix is added.
            if (",".toCharArray()[0] == label.charAt(0))
            {
                label = label.replace(",", "") + "以下";
            }
            if (",".toCharArray()[0] == label.charAt(label.length() - 1))
            {
                label = label.replace(",", "") + "以上";
            }
            // This writes back into the shared filterItems, so the rewritten label stays for later
            // loads.
            filterItems.get(x).getSelItemValue().get(0).setLabel(label);
        }
    }
    
    /**
     * 点击
     */
    @Override
    public void onItemClick(View contentView, MarketActListInfo.DataBean.MarketActInfo data, int position)
    {
        // Needs the MarketActivity "detail" privilege. It passes the item id, timeout flag,
        // document id, owner or middle role flags and submit state, and uses request code 10 so a
        // result code of 1 reloads the list.
        if (DataUtils.isPrivileged("MarketActivity", "detail", employeeId))
        {
            startActivityForResult(
                    new Intent(this, MarketActiveDetailActivity.class).putExtra(MarketActiveDetailActivity.MARKET_ITEM_ID, marketActiveListAdapter.getItem(position).getId())
                            .putExtra("data", data)
                            .putExtra("outTime", marketActiveListAdapter.getItem(position).isOutTime())
                            .putExtra("intent_param_document_id", marketActiveListAdapter.getItem(position).getAprvdocumentid())
                            .putExtra("isOwnerOrOwnerLeader", "owner".equals(marketActiveListAdapter.getItem(position).getRole()))
                            .putExtra("isMiddleOrMiddleLeader", "middle".equals(marketActiveListAdapter.getItem(position).getRole()))
                            .putExtra("isSubmit", marketActiveListAdapter.getItem(position).isSubmit()),
                    10);
        }
        else
        {
            Utils.showToast("没有查看详情权限");
        }
    }
    
    @Override
    public void onItemLongClick(View contentView, MarketActListInfo.DataBean.MarketActInfo data, int position)
    {
    
    }
    
    /**
     * Stores the activity and owner ids for the 40001 result. A known owner is put into the filter
     * data set, which the picker can reach through getFilterDataSet.
     */
    public void transfer(long ownerId, long marketId)
    {
        this.marketId = marketId;
        this.ownerId = ownerId;
        Intent intent = new Intent(this, ContactsActivity.class);
        if (ownerId != -1)
        {
            ArrayList<Employee> filterEmps = new ArrayList<>();
            Employee employee = new Employee();
            employee.setId(this.ownerId);
            filterEmps.add(employee);
            // Cleared first so a former selection or filter from an earlier transfer is not
            // carried over.
            this.searchDataSetHolder.clear();
            this.searchDataSetHolder.setFilterDataSet(filterEmps);
        }
        intent.putExtra("module", Common.Module.CUSTOMER.getValue());
        intent.putExtra("radio", true);
        // Request 40001 is answered in onActivityResult, which calls transformManager with the
        // stored marketId.
        startActivityForResult(intent, 40001);
    }
    
    @Override
    public void setEmpBundle(Bundle bundle)
    {
        // The picker path stores its result here, and the 7003 case reads it back.
        selEmpBundle = bundle;
    }
    
    @Override
    public Bundle getEmpBundle()
    {
        return selEmpBundle;
    }
    
    @Override
    public List<Employee> getFilterDataSet()
    {
        // All SearchDataSetAccessible methods delegate to searchDataSetHolder, which keeps one
        // shared state for transfer and the 40001 result.
        return this.searchDataSetHolder.getFilterDataSet();
    }
    
    @Override
    public void setFilterDataSet(List<Employee> filterDataSet)
    {
        this.searchDataSetHolder.setFilterDataSet(filterDataSet);
    }
    
    @Override
    public List<Employee> getSelectedDataSet()
    {
        return this.searchDataSetHolder.getSelectedDataSet();
    }
    
    @Override
    public void setSelectedDataSet(List<Employee> selectedDataSet)
    {
        this.searchDataSetHolder.setSelectedDataSet(selectedDataSet);
    }
    
    @Override
    public void clear()
    {
        // Empties both the filter set and the selected set held for the contact picker.
        this.searchDataSetHolder.clear();
    }
}
