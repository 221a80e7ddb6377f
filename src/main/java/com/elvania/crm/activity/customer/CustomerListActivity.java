/*
 * Shows a paged customer list. It holds either the user's own customers or, when launched with the
 * market extras, the customers attached to one market activity; an analysis variant only forwards
 * request parameters it was given. Startup runs loadFilterData, whose success builds filterItems,
 * sets the title, may show the guide and then calls loadData for page 1. loadData asks
 * getLoadDataParamsField for the view type, sort, filter and page parameters and merges the
 * returned page into mDatas, the single list shared by the adapter, the broadcast handlers, the
 * selection code and the paging counters. Long-pressing enters multi-select, whose bottom actions
 * open or transfer the selected customers after an ownership check; a transfer finishes in
 * onActivityResult once an employee has been picked.
 */
package com.elvania.crm.activity.customer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.FilterActivity;
import com.elvania.crm.activity.SearchNetWorkActivity;
import com.elvania.crm.activity.XCommonEmpActivity;
import com.elvania.crm.activity.tag.TagManagerActivity;
import com.elvania.crm.activity.vcard.Camera2Activity;
import com.elvania.crm.activity.vcard.CameraActivity;
import com.elvania.crm.adapter.customer.CustomerListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.data.model.customer.saas.CustomerFilterData;
import com.elvania.crm.data.model.customer.saas.CustomerWithFilter;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.crm.listener.Count.FilterSuerListener;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.listener.SelEmpSetAccessible;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.bean.MarketActStateEnum;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.task.FunctionUpgradeTask;
import com.elvania.crm.util.AmountUtil;
import com.elvania.crm.util.ContactUtils;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.customer.CustomerRequestUtil;
import com.elvania.crm.util.customer.CustomerUtil;
import com.elvania.crm.util.filter.FilterUtil;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.XCommonBottom;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.guide.XCommonGuideView;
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

public class CustomerListActivity extends CommonActivity implements PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener,
                                                                                 SwipeLayoutAdapter.ItemClickListener<Customer>,
                                                                                 XCommonBottom.OnModuleUserListener,
                                                                                 MultiChoiceUIListener,
                                                                                 FilterSuerListener,
                                                                                 SearchDataSetAccessible<Employee>,
                                                                                 SelEmpSetAccessible {
    
    
    Logger logger = LoggerFactory.getLogger(CustomerListActivity.class);
    
    /**
     * Request code that onActivityResult answers with a delayed pull-down refresh of the list.
     */
    public static final int REQUEST_ADD_SCAN = 2;
    
    /**
     * Message codes understood by mHandler: the success code re-renders mDatas with the selection
     * cleared, and the failure code reloads page 1.
     */
    private static final int MSG_LOAD_LOACAL_DATA_SUCCESS = 1;
    
    private static final int MSG_LOAD_LOACAL_DATA_FAILED = 3;
    
    /**
     * Action that the receiver registered in regiestBroadcast listens for; on it the list is
     * cleared and page 1 is reloaded.
     */
    public static final String CUSTOMER_UPDATE_ACTION = "customer_update_action";
    
    /**
     * View types offered in the centre popup. getLoadDataParamsField turns each one into
     * selectType, owner and flag parameters. The value 60, used without a constant, stands for the
     * employees picked by a manager.
     */
    final int TYPE_ALL = 0;
    
    final int TYPE_CHARED = 1;
    
    final int TYPE_PARTICIPATED = 2;
    
    final int TYPE_NO_CONTACT_7 = 3;
    
    final int TYPE_MY_SELF = 5;
    
    final int TYPE_ATTENTION = 6;
    
    /**
     * Starts as the user's own customers and can be replaced by the "mType" intent extra in
     * handleIntent or by a popup choice.
     */
    int mType = TYPE_MY_SELF;
    
    /**
     * Page number of the last page the server returned. A load-more request asks for mCurpage + 1
     * and a refresh asks for page 1.
     */
    int mCurpage = 1;
    
    /**
     * Page count from the last response. Both counters are taken only from non-null responses and
     * are then passed to ListUtil.setListCanLoadMore.
     */
    int totalPage = 1;
    
    private Context mContext;
    
    private PullToRefreshListView mList;
    
    private CustomerListAdapter mAdapter;
    
    /**
     * The same list object the adapter receives in findView, so changes here show once setItems or
     * notifyDataSetChanged is called on the adapter.
     */
    private List<Customer> mDatas = new ArrayList<Customer>();
    
    private View mailCenterBottomCommon, mailCenterBottomAction;
    
    private BaseEmptyView emptyView;
    
    /**
     * Value sent as "orderBy". The sort header clicks switch it between "createdDate",
     * "lastContactDate" and, in market mode, "lastFollowPeriod".
     */
    private String sortType = "createdDate";
    
    private View sortHead;
    
    private TextView tvSortUpdate, tvSortCreate;
    
    private View mSearchBtn;
    
    private View filterBtn;
    
    private NormalListPopupWindow centerPopupWindow;
    
    private NormalListPopupWindow rightPopupWindow;
    
    private List<PopModel> popItems;
    
    private List<PopModel> popItems2;
    
    private View btnShare, btnTransfer;
    
    /**
     * Ids of the selected customers the current owner may transfer. The confirm dialog stores them
     * just before the employee picker opens, and they are read when the picker's result arrives.
     */
    private List<String> transferCustomerIds = null;
    
    private ArrayList<Tag> allTags;
    
    /**
     * Filter groups built by FilterUtil from the server's filter data, or returned by
     * FilterActivity. onBroadcastReceive treats the last group as the tag group.
     */
    private List<FilterItem> filterItems;
    
    /**
     * Filter summary produced while building request parameters. It is forwarded to the search
     * screen so a search can start from the same filters.
     */
    private String filterString;
    
    /**
     * Handles of in-flight requests, kept so each loader can cancel its previous call before
     * starting a new one.
     */
    private RequestResult<CustomerWithFilter> customerInitItemsRequestResult;
    
    private RequestResult<CustomerFilterData> customerItemsRequestResult;
    
    private RequestResult<Object> deleteCustomerRequestResult;
    
    private XCommonBottom bottomBar;
    
    /**
     * Used only when mType is 60: it supplies queryOwnerIds and the set of owners accepted by the
     * check in confirmOperation.
     */
    private ArrayList<Employee> selEmpList = new ArrayList<>();        //当前选择的员工列表
    
    private RequestResult<PageList<Customer>> customersRequestResult;
    
    /**
     * One-element array whose first entry decides whether the popup offers the employee-selection
     * entry. It is false until onCreate replaces it.
     */
    private Boolean[] managerPrivilege = new Boolean[] {false};
    
    /**
     * Bundle handed over through setEmpBundle. Its "sel_data" entry is copied into selEmpList when
     * request 7003 returns.
     */
    private Bundle selEmpBundle;
    
    private ImageView imgCenter;
    
    /**
     * Set by the customer update broadcast and cleared whenever this activity launches another for
     * a result. The delayed check in onActivityResult therefore refreshes only for updates that
     * arrived after the last launch.
     */
    private boolean isNeedToRefresh;
    
    private ViewGroup rootView;
    
    /**
     * Market mode flag from the intent. It selects the market request actions, hides the centre
     * menu and changes which privileges gate adding customers and opening details.
     */
    private boolean isFromMarket = false;
    
    /**
     * Market activity id, where 0 means none. The market request action and extras are used only
     * when it is positive.
     */
    private Long activityId = 0L;
    
    /**
     * When true, adding customers and transferring are refused with the out-of-time toast.
     */
    private boolean isOutTime;
    
    /**
     * Derived in findView from the login: "N" gives false, any other value gives true, and a
     * missing login leaves it false. It decides whether the open button is shown.
     */
    private boolean isHighSeaActived;//公海是否激活
    
    public static final String IS_FROM_MARKET = "is_from_market";
    
    public static final String MARKET_ID = "marketId";
    
    /**
     * Optional extra key and value, copied into the request as one parameter only in analysis mode
     * and only when both are non-empty.
     */
    private String reqParamsKey;
    private String reqParamsValue;
    /**
     * Owner ids sent as "queryOwnerIds" in analysis mode; the other view types compute their own
     * value.
     */
    private String queryOwnerIds;
    
    /**
     * Title text shown in place of the market title in analysis mode.
     */
    private String topBarName;
    
    /**
     * Analysis mode: the request carries only the passed-in parameters, search and sort are
     * hidden, long-press selection is off, and an extra button closes the screen.
     */
    private boolean isFromAnalysis;
    
    /**
     * Raw "filters" parameter for analysis mode, sent unchanged when non-empty.
     */
    private String reqFilters;
    
    public static final int REQUEST_SELECT = 66;
    
    /**
     * Extra name under which the relate screen returns the chosen customer ids for REQUEST_SELECT.
     */
    public static final String REQUEST_RELATIVING_PARAMS = "relativing_ids";
    
    /**
     * Market activity data from the intent. Its delete-permission list can withdraw the add and
     * relate rights in the privilege checks below.
     */
    private MarketActListInfo.DataBean.MarketActInfo marketActInfo;
    
    /**
     * Market activity state string, compared against MarketActStateEnum values before adding is
     * allowed.
     */
    private String actState;
    
    /**
     * Button shown only in analysis mode; it closes the screen with a slide-out animation.
     */
    private View expendListBtn;
    
    /**
     * Guide overlay created in showGuide and reused across all five guide steps.
     */
    XCommonGuideView xCommonGuideView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setTvLeft(0, R.mipmap.common_back);
        
        // employeeId is inherited. It is the module's current employee, used as the operator for
        // bulk actions, as the owner in the ownership check, and as the user id stamped on loaded
        // customers.
        employeeId = DataUtils.getModuleEmpId(Common.ModuleName.CUSTOMER);
        
        // Replaces the default {false} with the manager flag for the customer module.
        managerPrivilege = CustomerUtil.getManagermanagerPrivilege(Common.Module.CUSTOMER);
        
        // Begins the load chain: filters first, then the title and the first page inside the
        // filter request's success callback.
        loadFilterData();
        mContext = this;
        // Paired with unregisterReceiver in onDestroy.
        regiestBroadcast();

    }

    /**
     * Registers only CUSTOMER_UPDATE_ACTION. The customer and tag actions from getActionsLocal are
     * handled separately, in onBroadcastReceive.
     */
    private void regiestBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CUSTOMER_UPDATE_ACTION);
	    registerReceiver(receiver, filter );
    }

    @Override
    public void startActivityForResult( Intent intent, int requestCode ) {

        // Hides the soft keyboard and resets the refresh flag before every launch routed through
        // this method, including the contacts picker, the filter and search screens and the
        // employee picker.
        ViewHelper.retractKeyboard( this );
        isNeedToRefresh = false;
        super.startActivityForResult( intent, requestCode );
    }

    /**
     * Any broadcast with the update action discards the current rows, selection and page, then
     * reloads page 1.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("receiver update customer data :" + intent.getAction());
            if(CUSTOMER_UPDATE_ACTION.equals(intent.getAction())){
                clearAndLoadData();
            }
        }
    };
    
    /**
     * Reads the launch extras. findView calls it first because the adapter setup and button
     * visibility depend on these flags.
     */
    private void handleIntent(Intent intent) {
    	isOutTime = intent.getBooleanExtra("outTime", false);
        isFromMarket = intent.getBooleanExtra(IS_FROM_MARKET, false);
        isFromAnalysis = intent.getBooleanExtra("isFromAnalysis", false);
  
        activityId = intent.getLongExtra(MARKET_ID, 0);
        actState = intent.getStringExtra("actState");
        // The market id may arrive under either "marketId" or "activityId". The second is read
        // only when the first is missing or not positive; for example, an absent marketId gives 0,
        // so "activityId" is used.
        if (activityId <= 0) {
        	activityId = intent.getLongExtra("activityId", 0l);
        }
        marketActInfo = (MarketActListInfo.DataBean.MarketActInfo) intent.getSerializableExtra("marketData");
        mType = intent.getIntExtra("mType", TYPE_MY_SELF);
        
        reqParamsKey = intent.getStringExtra("reqParamsKey");
        reqParamsValue =  intent.getStringExtra("reqParamsValue");
        
        topBarName = intent.getStringExtra("topBarName");
        reqFilters =  intent.getStringExtra("filters");
        queryOwnerIds =  intent.getStringExtra("queryOwnerIds");
    }
    
    @Override
    protected List<String> getActionsLocal() {
        // Names of the actions onBroadcastReceive handles: customer removal, customer update and
        // the three tag changes.
        List<String> actions = new ArrayList<>();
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
        
        // Removal drops the given ids from the rows and clears the selection; market lists ignore
        // it.
        if ("com.action.customer.info.remove".equals(action)) {
        	if (!isFromMarket) {

        		List<String> customerIds = (List<String>)data.getSerializable("key_customers");
        		if (mDatas == null || customerIds == null) {
        			return;
        		}
        		
        		List<Customer> customers = new ArrayList<Customer>();
        		for(int i = 0; i < customerIds.size(); i++) {
        			// Builds id-only customers so removeAll can match rows, which relies on
        			// Customer.equals matching on the id. Long.valueOf throws
        			// NumberFormatException for a non-numeric id.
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
            // Only flags the change; the reload happens in the delayed check at the end of
            // onActivityResult.
            isNeedToRefresh = true;
        } else {
            // Tag broadcasts are ignored until filter data has been loaded, and only those whose
            // "module" is the customer module change anything.
            if (filterItems == null || filterItems.size() == 0) {
                return;
            }
            
            Common.Module module = (Common.Module)data.getSerializable("module");
            if (Common.Module.CUSTOMER == module) {
                Tag tag = (Tag)data.getSerializable("tag");
                
                // Takes the last filter group as the tag group and attaches a new options list to
                // it when it has none.
                FilterItem tagItem = filterItems.get(filterItems.size() - 1);
                List<FilterItemValue> values = tagItem.getItems();
                if (values == null) {
                    values = new ArrayList<>();
                    tagItem.setItems(values);
                }
                
                if ("com.action.customer_tag_add".equals(action)) {
                    FilterItemValue value = new FilterItemValue();
                    value.setId(tag.getTagid());
                    value.setLabel(tag.getTagname());
                    // A new tag enters as a top-level option with parent id -1 and is appended at
                    // the end; the add branch returns at once.
                    value.setParentId(-1L);
                    
                    values.add(value);
                    return;
                } else {
                    // Edit and delete look up the option with the tag's id. Edit renames it;
                    // delete removes it from the options and from the currently selected values.
                    for (int i = 0; i < values.size(); i++) {
                        FilterItemValue value = values.get(i);
                        if (value.getId().equals(tag.getTagid())) {
                            if ("com.action.customer_tag_edit".equals(action)) {
                                value.setLabel(tag.getTagname());
                                
                            } else if ("com.action.customer_tag_delete".equals(action)) {
                                values.remove(i);
                                
                                List<FilterItemValue> setValue = tagItem.getSelItemValue();
                                if (setValue != null) {
                                    if (setValue.contains(value)) {
                                        setValue.remove(value);
                                        break;
                                    }
                                }
                            }
                            
                            // Stops after the first option with a matching id.
                            break;
                        }
                    }
                }
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {

        // Only successful results reach the switch; the delayed refresh check after it runs for
        // every result.
        if (resultCode == RESULT_OK) {
            
            switch (requestCode) {
                
                // Transfer: the picked employees are read from searchDataSetHolder and joined by
                // DataUtils. The request runs only when the confirm dialog has set
                // transferCustomerIds, and its outcome arrives as a message on mHandler.
                case RequestCode.CUSTOMER_TRANSFER: {
                    if (data != null) {
                        List<Employee> eList = searchDataSetHolder.getSelectedDataSet();
                        if (eList != null) {
                            showDialog();
                            if (transferCustomerIds != null) {
                                CustomerRequestUtil.transferCustomer(this, mHandler, transferCustomerIds, DataUtils.employeeListToString(eList),
                                        String.valueOf(employeeId),isFromMarket, activityId);
                            }
                        }
                    }
                }
                    break;
                // Result of the employee picker started from showMenu. selEmpList is replaced from
                // the bundle delivered through setEmpBundle, then the list reloads and the title
                // lists the picked names.
                case 7003: {
                    if (selEmpBundle != null) {
                        if (selEmpBundle.getSerializable("sel_data") != null) {
                            selEmpList.clear();
                            selEmpList.addAll((ArrayList<Employee>)selEmpBundle.getSerializable("sel_data"));
                        }
                    }
                    clearAndLoadData();
                    getTopbarTitle().setText(OppoUtil.getEmployeesName(selEmpList));
                    break;
                }
                case RequestCode.CUSTOMER_CREATE: {
                    // After 250 ms, setRefreshing starts a page-1 reload through the
                    // pull-to-refresh listener, once the screen is back.
                    mList.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            
                            mList.setRefreshing();
                        }
                    }, 250);
                }
                    break;
                // Filters edited in FilterActivity. A missing intent returns here, which skips the
                // refresh check at the end of the method.
                case 10002: {
                    if (data != null) {
                        Serializable serializable = data.getSerializableExtra("data");
                        if (serializable != null) {
                            sureOnclick((ArrayList<FilterItem>)serializable);
                        }
                        break;
                    }
                    return;
                }
                // The ids chosen in the relate screen are bound to the market activity.
                case REQUEST_SELECT: {
                    if (data != null) {
                    	String itemIds = data.getStringExtra(REQUEST_RELATIVING_PARAMS);
                    	connectCustomer(itemIds);
                    }
                    break;
                }
                case RequestCode.CONTACT_CREATE: {
                    // Refreshes only when the contact screen reports that a customer was added as
                    // well.
                    if (data != null && data.getBooleanExtra("isAddCustomer", false)) {
                        mList.postDelayed(new Runnable() {
                            
                            @Override
                            public void run() {
                                
                                mList.setRefreshing();
                            }
                        }, 250);
                    }
                    break;
                }
                case REQUEST_ADD_SCAN:
                    mList.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            
                            mList.setRefreshing();
                        }
                    }, 250);
                    break;
                default:
                    break;
            }
        }
        
        // Picks up customer updates broadcast since the other screen was launched, because the
        // flag was cleared at that launch.
        mList.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                
                if (isNeedToRefresh) {
                    mList.setRefreshing();
                }
            }
            
        }, 250);
        
    }
    
    @Override
    protected void onTvLeftClick() {
        
        onBackPressed();
    }
    
    private void initTitle() {
        
        // The add button always shows outside market mode; in market mode it needs the add or the
        // relate privilege.
        if(!isFromMarket || getAssociatedPrivileged() ||  getAddCustomerPrivileged()){
        	setTvRightNextDraw(R.mipmap.common_add);
        }
        
        if (isFromMarket) {
        	getTopbarTitle().setText( R.string.market_cus_list_act_title );
        	getBtnCenter().setVisibility(View.GONE);
        	
        	// Analysis mode overrides the market title with topBarName and hides search and
        	// sorting.
        	if (isFromAnalysis) {
            	mSearchBtn.setVisibility(View.GONE);
            	sortHead.setVisibility(View.GONE);
            	
            	getTopbarTitle().setText("" + topBarName);
            }
        } else {
        	// Outside market mode the title starts as the own-customers view, matching the default
        	// mType.
        	getTopbarTitle().setText( R.string.customer_mine );
        	getBtnCenter().setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void findView() {
        
        super.findView();
        
        handleIntent(getIntent());
        
        // A missing login leaves isHighSeaActived at its default of false.
        Login login = MainApplication.getInstance().getPreferces().getLogin();
        if (login != null) {
            if ("N".equals(login.getIsActivated())) {
                isHighSeaActived = false;
            } else {
                isHighSeaActived = true;
            }
        }
        rootView = (ViewGroup)findViewById(R.id.root_view);
        mList = (PullToRefreshListView)findViewById(R.id.customer_list);
        mList.setDefaultEmptyView();
        // Colour 0 is transparent, so the list keeps its background while scrolling.
        mList.getRefreshableView().setCacheColorHint(0);
        
        // The adapter receives mDatas itself, this activity as its item click listener, and the
        // employee whose id marks ownership.
        mAdapter = new CustomerListAdapter(this, mDatas, this, employeeId);
        mAdapter.setUIListener(this);
        
        if (isFromMarket) {
            // Market lists get their own list type plus the activity id, the out-of-time flag and
            // the market flag.
            mAdapter.setListType(4);
            mAdapter.setActivityId(activityId);
            mAdapter.setOutTime(isOutTime);
            mAdapter.setIsFromMarket(isFromMarket);
        }else{
            mAdapter.setListType(0);
        }
        
        mList.setAdapter(mAdapter);
        
        btnShare = findViewById(R.id.btn_customer_open);
        // The open button needs the activated flag and is never shown in market mode; the transfer
        // button is always visible.
        if (isHighSeaActived && !isFromMarket) {
            btnShare.setVisibility(View.VISIBLE);
        } else {
            btnShare.setVisibility(View.GONE);
        }
        btnTransfer = findViewById(R.id.btn_customer_transfer);
        btnTransfer.setVisibility(View.VISIBLE);
        bottomBar = (XCommonBottom)findViewById(R.id.customer_bottom_bar);
        // bottomBar reports employee switches back through onModuleUser.
        bottomBar.initData( this, Common.ModuleName.CUSTOMER, rootView, this );
        mailCenterBottomCommon = findViewById(R.id.common_bottom_normal);
        mailCenterBottomAction = findViewById(R.id.common_bottom_action);
        sortHead = findViewById(R.id.sort_header);
        sortHead.setVisibility(View.VISIBLE);
        tvSortUpdate = (TextView)findViewById(R.id.sort_header_update);
        tvSortCreate = (TextView)findViewById(R.id.sort_header_create);
        // Marks the "update" header as selected. That view is labelled create time in setListener
        // and sorts by createdDate, which matches the default sortType.
        ContactUtils.changeSelectedStuts(tvSortUpdate, tvSortCreate);
        mSearchBtn = findViewById(R.id.ll_search);
        filterBtn = findViewById(R.id.search_filter_layout);
        filterBtn.setVisibility(View.VISIBLE);
        
        emptyView = (BaseEmptyView)findViewById(R.id.emptyview);
        
        imgCenter = getBtnCenter();
        imgCenter.setImageResource(R.mipmap.customer_filter_down_new);
        
        expendListBtn = findViewById(R.id.expend_list_btn);
        expendListBtn.setOnClickListener(this);
        
        // Analysis mode hides search and sort and shows the close button.
        if (isFromAnalysis) {
        	mSearchBtn.setVisibility(View.GONE);
        	sortHead.setVisibility(View.GONE);
        	expendListBtn.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void setListener() {
        
        super.setListener();
        
        // Pull gestures start disabled; after each response ListUtil.setListCanLoadMore receives
        // totalPage and mCurpage.
        mList.setMode(PullToRefreshBase.Mode.DISABLED);
        mList.setOnRefreshListener(this);
        btnShare.setOnClickListener(this);
        btnTransfer.setOnClickListener(this);
        
        findViewById(R.id.ll_search).setOnClickListener(this);
        filterBtn.setOnClickListener(this);
        findViewById(R.id.sort_header_create_layout).setOnClickListener(this);
        findViewById(R.id.sort_header_update_layout).setOnClickListener(this);
        
        TextView tvCreateTime = (TextView)findViewById(R.id.sort_header_create);
        
        // The create-header layout shows update time normally and last follow time in market mode,
        // while the update-header layout shows create time. onClick maps both to sort fields in
        // the same crossed way.
        if (!isFromMarket) {
        	tvCreateTime.setText(getString(R.string.update_time));
        } else {
        	tvCreateTime.setText(getString(R.string.market_customer_last_time));
        }
        
        TextView tvUpdateTime = (TextView)findViewById(R.id.sort_header_update);
        tvUpdateTime.setText(getString(R.string.create_time));
        
        // Retry on the full-screen empty view reruns the whole chain, starting from filter
        // loading.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                
                emptyView.showLoading();
                loadFilterData();
            }
        });
        
        // Retry on the list's own empty view reloads only page 1.
        mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                
                loadData(true, false);
            }
        });
        
        
    }

    @Override
    public void showMultiChoiceUI(int position){
        // Shows the bottom actions and scrolls so a row picked near the bottom edge is not hidden
        // by them. With 20 as the last visible position and 30 rows, position 19 scrolls to
        // position 14 at -240 px, and position 27 (count minus 3) scrolls to position 20 at -940
        // px.
        showBottomAction(true);
        ListView listView = mList.mRefreshableView;
        int lastVisiblePosition = listView.getLastVisiblePosition();
        if (position == lastVisiblePosition-2 || position == lastVisiblePosition-1) {
            if (position != listView.getAdapter().getCount()-3) {
                listView.smoothScrollToPositionFromTop(position-5, -240);
            }
        }
        
        if (position == listView.getAdapter().getCount()-3) {
            listView.smoothScrollToPositionFromTop(position-7, -940);
        }
    }

    @Override
    public void dismisMultiChoiceUI(){
        showBottomAction(false);
    }
    
    @Override
    public void onAllItemChecked(){
    }

    @Override
    public void onNotAllItemChecked(int checkedItemCount){
    }

    @Override
    public void onBackPressed(){
        // Back first closes the bottom bar's employee list, then clears a selection, and only then
        // leaves the screen.
        if (bottomBar != null && bottomBar.hideEmpList()){
            bottomBar.hideEmpList();
            return;
        }
        
        if(mAdapter != null && mAdapter.getCheckedItemCount() > 0){
            mAdapter.unCheckAllItems();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void sureOnclick(List dataList) {
        // A null or empty result keeps the previous filters and list.
        if(dataList != null && dataList.size() > 0){
            filterItems = dataList;
            clearAndLoadData();
        }
    }

    /**
     * Used for every change of view, sort, filter or employee: drops rows and selection, shows the
     * empty state, then loads page 1.
     */
    private void clearAndLoadData(){
        mAdapter.unCheckAllItems();
        if(mDatas != null){
            mDatas.clear();
        }
        notifyDataSetChanged(mDatas, true);
        loadData(true, false);
    }

    @Override
    protected void onTvRightNextClick() {
        
        MobclickAgent.onEvent(this, "q_Commonly_used_function");
        // Being out of time blocks adding. In market mode each of the five blocking states gives
        // its own toast and no menu; every other case opens the add menu.
        if (!isOutTime) {
        	if (isFromMarket && isCanAddCustomerBystate()) {
        		if (MarketActStateEnum.APPROVAL_NOT_PASS.getValue().equals(actState)) {
        			Utils.showToast(R.string.not_add_trail_or_customer_by_not_approval_customer);
        		} else if (MarketActStateEnum.TERMINATION.getValue().equals(actState)) {
        			Utils.showToast(R.string.not_add_trail_or_customer_by_termination_customer);
        		} else if (MarketActStateEnum.APPROVAL_SUMMITING.getValue().equals(actState) || MarketActStateEnum.MODIFY_APPROVAL.getValue().equals(actState)) {
        			Utils.showToast(R.string.not_add_trail_or_customer_by_approval_summiting_customer);
        		} else if (MarketActStateEnum.NOT_SUMMIT_APPROVAL.getValue().equals(actState)) {
        			Utils.showToast(R.string.not_add_trail_or_customer_by_not_summit_approva_customer);
        		}
        	} else {
        		showAddMenus();
        	}
        } else {
        	Utils.showToast(R.string.out_time_tips_str);
        }
    }
    
    private boolean isCanAddCustomerBystate() {
    	// Returns true when actState is one of the states that forbid adding, so true here means
    	// the add menu is refused.
    	return actState.equals(MarketActStateEnum.APPROVAL_NOT_PASS.getValue()) ||
    			actState.equals(MarketActStateEnum.TERMINATION.getValue()) ||
    			actState.equals(MarketActStateEnum.APPROVAL_SUMMITING.getValue()) ||
    			actState.equals(MarketActStateEnum.MODIFY_APPROVAL.getValue()) || 
    			actState.equals(MarketActStateEnum.NOT_SUMMIT_APPROVAL.getValue());
    }
    
    private void showAddMenus() {
        
        // The menu list is cached, but a new popup is built on every click of the add button.
        final List<PopModel> menus = getAddMenus();
        rightPopupWindow = PopupWindowFactory.createNormalListPopupWindow(this, getCommonBar(), menus);
        rightPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                
                // Entries carry no type, so the click is dispatched on each entry's icon resource,
                // which must stay distinct per entry.
                switch (menus.get(position).getIconRes()) {
                    case R.mipmap.contact_white: {
                        toCustomerCreateActivity();
                    }
                        break;
                    case R.mipmap.comm_connect_trail: {
                    	toConnectCustomer();
                    }
                        break;
                    case R.mipmap.tag: {
                    	TagManagerActivity.toMe( CustomerListActivity.this, null, new ArrayList<Tag>(), Common.Module.CUSTOMER );
                    }
                        break;
                    case R.mipmap.scan_white: {
                    Intent intent = null;
                    // Camera2Activity is used from Lollipop (API 21) on and CameraActivity below
                    // it. The market extras go along only with a positive activity id.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                        intent = new Intent( CustomerListActivity.this, Camera2Activity.class );
                    } else {
                        intent = new Intent( CustomerListActivity.this, CameraActivity.class );
                    }
                    if (isFromMarket && activityId > 0) {
                    	intent.putExtra(IS_FROM_MARKET, isFromMarket);//true : 从市场活动过来
                    	intent.putExtra(MARKET_ID, activityId);//市场活动Id
                    }	
                    // Started without a request code, so no case in onActivityResult handles its
                    // return.
                    startActivity(intent);
                }
                        break;
                    default:
                        break;
                }
                rightPopupWindow.dismiss();
            }
        });
    }
    
    /**
     * 市场活动模块关联模块数据
     */
    private void toConnectCustomer() {
    	// The chosen ids come back under REQUEST_SELECT and go to connectCustomer.
    	startActivityForResult(new Intent(this, CommonRelativeActivity.class)
    	.putExtra(IS_FROM_MARKET, isFromMarket)
    	.putExtra(MARKET_ID, activityId), REQUEST_SELECT);
    }

    private void connectCustomer(String itemIds) {

		// Binds the given customer ids to the current market activity. Success toasts and reloads
		// page 1; failures only toast and leave the list unchanged.
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("customerIds", itemIds);
		paramsMap.put("activityId", String.valueOf(activityId));

		HttpRequestProxy.getInstance().request(Result.class, R.string.action_market_contract_bind, paramsMap,
				new SubRequestCallback<Object>() {

					@Override
					public void success(Object result) {

						Utils.showToast(R.string.market_customer_relative_success);
						loadData(true, false);
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {

						Utils.showToast(R.string.market_customer_relative_fail);
					}

					@Override
					public void serverFailure(RetrofitError error) {

						Utils.showToast(R.string.market_customer_relative_fail);
					}
				}, true);
    
    }
    
    private List<PopModel> getAddMenus() {
        
        // Built once and cached, so privileges and market data are read only on the first opening
        // of the menu.
        if( popItems2 == null ){
        popItems2 = new ArrayList<>();
        boolean addCustomer = false;
        boolean scan = false;
        if (isFromMarket) {
        	// In market mode both add and scan depend on the market add privilege.
        	addCustomer = getAddCustomerPrivileged();
            scan = getAddCustomerPrivileged();
        } else {
	        addCustomer = DataUtils.isPrivileged( "Customer", "add", DataUtils.getUserId() );
	        DataUtils.isPrivileged( "Contact", "add", DataUtils.getUserId() );
	        scan = DataUtils.isPrivileged( "Contact", "scan", DataUtils.getUserId() );
        }
	
        if(addCustomer){
            popItems2.add(new PopModel(getResources().getString(R.string.customer_add_customer), R.mipmap.contact_white));
        }
        
    	if (scan) {
            popItems2.add(new PopModel(getResources().getString(R.string.scan_card), R.mipmap.scan_white));
        }
        
        // The last entry is relate for market lists, when privileged, or tag manager otherwise.
        if (isFromMarket) {
        	if (getAssociatedPrivileged()){
        		popItems2.add(new PopModel(getResources().getString(R.string.market_customer_connect_tip), R.mipmap.comm_connect_trail));
        	}
        } 
        else {
        	popItems2.add(new PopModel(getResources().getString(R.string.tag_manager), R.mipmap.tag));
        }
        }
        
        return popItems2;
    }
    
    private boolean getAddCustomerPrivileged() {
    	// True only when the role has the market add privilege, market data is present, and its
    	// delete-permission list does not withdraw "addCustomer". For example, a list containing
    	// "addCustomer" gives false even for a privileged role.
    	return DataUtils.isPrivileged("MarketActivity", "addCustomer", DataUtils.getUserId())
				&& marketActInfo != null
				&& (marketActInfo.getDeletePermissions() == null
				|| !marketActInfo.getDeletePermissions().contains("addCustomer"));
    }
    
    private boolean getAssociatedPrivileged() {
    	// Same rule as getAddCustomerPrivileged, applied to the "associatedCustomer" permission.
    	return DataUtils.isPrivileged("MarketActivity", "associatedCustomer", DataUtils.getUserId())
				&& marketActInfo != null
				&& (marketActInfo.getDeletePermissions() == null
				|| !marketActInfo.getDeletePermissions().contains("associatedCustomer"));
    }
    
    private boolean getJumpDetailPrivileged(int position) {
    	// Reads the row's own delete-permission list, so position must be an index into mDatas.
    	return DataUtils.isPrivileged("MarketActivity", "detailCustomer", DataUtils.getUserId())
				&& (mDatas.get(position).getDeletePermissions() == null
				|| !mDatas.get(position).getDeletePermissions().contains("detailCustomer"));
    }
    
    /**
     * 跳转到客户创建页面
     */
    private void toCustomerCreateActivity(){
    	// Passes the current user as the employee; the market extras go along only with a positive
    	// activity id.
    	Intent intent = new Intent(this, CustomerCreateActivity.class);
    	intent.putExtra("employeeId", DataUtils.getUserId());
      
    	if (isFromMarket && activityId > 0) {
    		intent.putExtra(IS_FROM_MARKET, isFromMarket);//true : 从市场活动过来
    		intent.putExtra(MARKET_ID, activityId);//市场活动Id
    	}
        startActivityForResult( intent, RequestCode.CUSTOMER_CREATE );
    }
    
    private void toContactCreate(Bundle data){
        Intent intent = new Intent(this, CustomerContactCreateActivity.class);
        // With no bundle the intent carries no extras at all, not even the employee id.
        if (data != null) {
          data.putLong("employeeId", DataUtils.getUserId());
          intent.putExtras(data);
        }
        startActivityForResult(intent, RequestCode.CONTACT_CREATE);
    }
    
    @Override
    protected void onBtnCenterClick() {

    	// The centre menu is only for the normal list; in market mode initTitle also hides the
    	// button.
    	if (!isFromMarket) {
    		MobclickAgent.onEvent(this, "q_Choice");

    		showMenu();
    	}
    }
    
    private void showMenu() {
        
        // Flips the arrow up, and setTopCenterImg hands the popup that same view.
        imgCenter.setImageResource(R.mipmap.customer_filter_up_new);
        centerPopupWindow =
                PopupWindowFactory.createCenterListPopupWindow(this, getCommonBar(), loadPopData(), getTopbarTitle()
                    .getText().toString());
        centerPopupWindow.setTopCenterImg(imgCenter);
        centerPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                PopModel popModel = popItems.get(position);
            	// Type 60 sets mType at once and opens the employee picker under request 7003; the
            	// reload waits for that result.
            	if (popModel.getType() == 60) {
            		mType = 60;

            		Intent intent = new Intent( CustomerListActivity.this, XCommonEmpActivity.class );
            	    intent.putExtra("module", Common.ModuleName.CUSTOMER.getValue());
            		startActivityForResult( intent, 7003 );
            	} else {
            		// Choosing the current type again does not reload. Any other type sets the
            		// title and reloads from page 1.
            		if (mType != popModel.getType()) {
            		    getTopbarTitle().setText(popModel.getTitleRes());
            		    mType = popModel.getType();
            		    
            		    clearAndLoadData();
            		}
            	}
            	
            	dealMobclickAgent(popModel.getType());

        		centerPopupWindow.dismiss();
            }
            
        });
    }
    
    private void dealMobclickAgent(int type) {
    	
    	String mobclickAgent = "";
    	// Only four view types send an analytics event; the own, attention and employee views send
    	// none.
    	switch (type) {
    	case TYPE_ALL:
    		mobclickAgent = "q_All_customer";

    		break;
    	case TYPE_CHARED:
    		mobclickAgent = "q_Responsible_client";

    		break;
    	case TYPE_NO_CONTACT_7:
    		mobclickAgent = "q_Seven_days_of_follow-up_to_the_customer";

    		break;
    	case TYPE_PARTICIPATED:
    		mobclickAgent = "q_Participating_customers";
    		
    	default:
    		break;
    	}
    	
    	if (StringUtils.hasLength(mobclickAgent)) {
    		MobclickAgent.onEvent(this, mobclickAgent);
    	}
    }
    
    private List<PopModel> loadPopData() {
        
        // Built once. Market lists get a single all-customers entry, and managers also get the
        // employee-selection entry with type 60.
        if (popItems == null) {
            popItems = new ArrayList<PopModel>();
            
            if (!isFromMarket) {
            	popItems.add(new PopModel(TYPE_ALL, getResources().getString(R.string.customer_all)));
                popItems.add(new PopModel(TYPE_MY_SELF,getResources().getString(R.string.customer_mine)));
                popItems.add(new PopModel(TYPE_CHARED, getResources().getString(R.string.customer_charded)));
                popItems.add(new PopModel(TYPE_PARTICIPATED,getResources().getString(R.string.customer_participated)));
                popItems.add(new PopModel(TYPE_NO_CONTACT_7,getResources().getString(R.string.customer_no_contact_7)));
                popItems.add(new PopModel(TYPE_ATTENTION,getResources().getString(R.string.customer_attention)));
            } else {
            	popItems.add(new PopModel(TYPE_ALL, getResources().getString(R.string.market_cus_list_title)));
            }
            
            if (managerPrivilege[0]) {
                popItems.add(new PopModel(60, getResources().getString(R.string.customer_sel_user)));
            }
        }
        return popItems;

    }
    
    @Override
    protected int getLayoutResID() {
        
        return R.layout.customer;
    }
    
    private void notifyDataSetChanged(List<Customer> datas, boolean unCheckAll) {
        
        // Moves the list's empty view out of its loading or error state before the new items are
        // handed to the adapter.
        mList.showEmpty( null );
        if(unCheckAll){
            mAdapter.unCheckAllItems();
        }
        mAdapter.setItems(datas);
    }
    
    private void removeSelectedItem(List<Customer> items) {
        
        // Null is ignored; otherwise the rows are removed from mDatas and the selection is
        // cleared.
        if(items != null) {
            mDatas.removeAll(items);
            
            notifyDataSetChanged(mDatas, true);
            mAdapter.unCheckAllItems();
        }
    }
    
    private void showBottomAction(boolean isShow){
        
        // Swaps the normal and action bottom rows only when their state actually changes.
        if(isShow){
            bottomBar.setVisibility(View.VISIBLE);
            if(mailCenterBottomAction.getVisibility() != View.VISIBLE){
                mailCenterBottomCommon.setVisibility(View.GONE);
                mailCenterBottomAction.setVisibility(View.VISIBLE);
            }
        } else {
            bottomBar.setVisibility(View.GONE);
            if(mailCenterBottomAction.getVisibility() != View.GONE){
                mailCenterBottomCommon.setVisibility(View.VISIBLE);
                mailCenterBottomAction.setVisibility(View.GONE);
            }
        }
    }
    
    public static void toCustomerDynamicActivity(Customer customer, Context mContext, boolean isFromMarket, Long activityId) {
        
        // mContext must be an Activity, because it is cast to start the customer page for a result
        // under CUSTOMER_HOMEPAGE.
        if (customer != null) {
            Intent intent = new Intent(mContext, CustomerHomePageActivity2.class);
            intent.putExtra("custId", String.valueOf(customer.getId()));
            intent.putExtra("custName", String.valueOf(customer.getName()));
            intent.putExtra(IS_FROM_MARKET, isFromMarket);
            intent.putExtra(MARKET_ID, activityId);
            ((Activity)mContext).startActivityForResult(intent, RequestCode.CUSTOMER_HOMEPAGE);
        }
    }
    
    /**
     * Store behind the SearchDataSetAccessible methods; onActivityResult reads the transfer's
     * picked employees from it.
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();
    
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
        
        // Clears earlier selections so a transfer uses only employees picked this time.
        searchDataSetHolder.clear();
        Intent intent = new Intent(CustomerListActivity.this, ContactsActivity.class);
        intent.putExtra("module", Common.Module.CUSTOMER.getValue());
        intent.putExtra("radio", true);
        startActivityForResult(intent, RequestCode.CUSTOMER_TRANSFER);
    }
    
    private Map<String, String> getLoadDataParamsField(boolean isRefresh){
        
        Map<String, String> paramsMap = new HashMap<String, String>();
        // Refresh asks for page 1, and load-more for the page after the last one returned:
        // mCurpage 3 gives "4".
        if (isRefresh) {
            paramsMap.put("curpage", String.valueOf(1));
        } else {
            paramsMap.put("curpage", String.valueOf(mCurpage + 1));
        }

        // Analysis mode sends only the passed-in filters, owners and extra key/value, with no view
        // type, sort or local filters.
        if (isFromAnalysis) {

        	if (!TextUtils.isEmpty(reqFilters)) {
        		paramsMap.put("filters", reqFilters);
        	}
        	
        	if (!TextUtils.isEmpty(queryOwnerIds)) {
        		paramsMap.put("queryOwnerIds", queryOwnerIds);
        	}
        	if(!TextUtils.isEmpty(reqParamsKey) && !TextUtils.isEmpty(reqParamsValue)){
        		paramsMap.put(reqParamsKey, reqParamsValue);
        	}
        } else {
        	// selectType mapping: all is 0, participated 1, charged 2, no contact for 7 days 3
        	// with "day" 7. Participated, charged, no-contact and own add the current user as
        	// owner, attention sends "attention" 0, and type 60 sends the picked owners.
        	if (mType == TYPE_CHARED) {
                paramsMap.put("selectType", "2");
                paramsMap.put("queryOwnerIds", "" + DataUtils.getUserId());
            } else if (mType == TYPE_PARTICIPATED) {
                paramsMap.put("selectType", "1");
                paramsMap.put("queryOwnerIds", "" + DataUtils.getUserId());
            } else if (mType == TYPE_ALL) {
                paramsMap.put("selectType", "0");
            } else if (mType == TYPE_NO_CONTACT_7) {
                paramsMap.put("selectType", "3");
                paramsMap.put("day", "7");
                paramsMap.put("queryOwnerIds", "" + DataUtils.getUserId());
            } else if (mType == 60) {
    			// This local shadows the field of the same name. With no picked employees, no
    			// owner parameter is sent.
    			String queryOwnerIds = OppoUtil.getQueryOwnerIds(selEmpList);
    			if (StringUtils.hasLength(queryOwnerIds)) {
    			    paramsMap.put("queryOwnerIds", queryOwnerIds);
    			}
    		} else if (mType == TYPE_MY_SELF) {
                paramsMap.put("queryOwnerIds", "" + DataUtils.getUserId());
            } else if (mType == TYPE_ATTENTION) {
            	paramsMap.put("attention", "0");
            }
            paramsMap.put("orderBy", sortType);
            // FilterUtil also receives paramsMap and returns the summary kept in filterString.
            filterString = FilterUtil.getFilterList(filterItems, paramsMap);
            // Sort direction comes from the selected header's tag, stored under its own view id:
            // no tag gives "0", any tag gives "1".
            Object tag =
                    tvSortUpdate.isSelected() ? tvSortUpdate.getTag(tvSortUpdate.getId()) : tvSortCreate.getTag(tvSortCreate.getId());
            paramsMap.put("desc", tag == null ? "0" : "1");
        }
        return paramsMap;
    }

    private void loadData(final boolean isRefresh, final boolean showProgress) {

        // Shows loading, then cancels the previous customer request so only the latest call's
        // response updates the list.
        mList.showLoading( null );
        if (showProgress)
            showDialog();
        if (customersRequestResult != null) {
            customersRequestResult.cancle();
            customersRequestResult = null;
        }

        int action = R.string.action_getCustomers;
        Map<String, String> paramsMap = getLoadDataParamsField(isRefresh);


        // Market lists with a positive id use the market list action plus the activity id, or the
        // analysis action in analysis mode.
        if (isFromMarket && activityId > 0) {
        	paramsMap.put("activityId", String.valueOf(activityId));
            action = R.string.action_market_customer_list;
            if (isFromAnalysis) {
            	action = R.string.action_market_customer_analysis;
            }
        }
        

        customersRequestResult =
            HttpRequestProxy.getInstance().request( new TypeToken<Result<PageList<Customer>>>() {
            }.getType(), action, paramsMap, new SubRequestCallback<PageList<Customer>>() {

                @Override
                public void success(PageList<Customer> result) {
                    
                    try {
                        mList.onRefreshComplete( true );
                        List<Customer> reultDatas = result.getItems();
                        // On refresh the old rows are dropped only when the response arrives, so
                        // they stay visible while loading.
                        if(isRefresh){
                            mAdapter.unCheckAllItems();
                            mDatas.clear();
                        }
                        // An empty page toasts no data on refresh and no more data on load-more,
                        // and adds nothing.
                        if (reultDatas == null || reultDatas.size() == 0) {

                            if(isRefresh){
                                showToast( R.string.common_no_data_tips );
                            }else{
                                showToast( R.string.common_no_more_data );
                            }

                        } else {
                            for (Customer custCustomer : reultDatas) {
                                // Rows already present are skipped, so overlapping pages do not
                                // duplicate. Each new row gets the current employee id as its user
                                // id.
                                if (!mDatas.contains(custCustomer)) {
                                    custCustomer.setUserId(Long.valueOf(employeeId));
                                    mDatas.add(custCustomer);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error( "Exception: " + Utils.getStackTrace( e ) );
                    } finally {
                        if (CustomerListActivity.this != null) {
                            dismissDialog();
                            
                            // Refresh clears the selection; load-more keeps it, so selected rows
                            // stay checked while more rows are appended.
                            if (isRefresh) {
                                notifyDataSetChanged(mDatas, true);
                            } else {
                                notifyDataSetChanged(mDatas, false);
                            }
                            
                            // Paging state is always taken from the response, even after an
                            // exception above. A null result keeps the old counters.
                            if (result != null) {
                                mCurpage = result.getCurrentPage();
                                totalPage = result.getTotalPages();
                            }
                            ListUtil.setListCanLoadMore( mList, totalPage, mCurpage );
                        }
                    }
                }
                
                @Override
                public void responseError(int resultCode, String errorMessage) {

                    if (CustomerListActivity.this != null) {
                        // Errors end the refresh and show the list's error state; mDatas and the
                        // page counters stay as they were.
                        mList.onRefreshComplete();
                    	mList.showError( null );
                        dismissDialog();
                    }
                }
                
                @Override
                public void serverFailure(RetrofitError error) {

                    if (CustomerListActivity.this != null) {
                        mList.onRefreshComplete();
                    	mList.showError( null );
                        dismissDialog();
                    }
                }
            }, true );
    }
    
    /**
     * Loads the filter definitions and page 1 together in one request, using the parameters for a
     * refresh.
     */
    private void loadInitData(){
        
        if(customerInitItemsRequestResult != null){
            customerInitItemsRequestResult.cancle();
            customerInitItemsRequestResult = null;
        }
        
        customerInitItemsRequestResult =
            HttpRequestProxy.getInstance().request( new TypeToken<Result<CustomerWithFilter>>() {
            }.getType(), R.string.action_listViewMobile,
                getLoadDataParamsField( true ), new SubRequestCallback<CustomerWithFilter>() {
                    
                    @Override
                    public void success(CustomerWithFilter result) {
                        
                        try {
                            emptyView.showContent();
                            initTitle();
                            if (result != null) {
                                
                                CustomerFilterData filterData = result.getCreateSearchView();
                                if (filterData != null) {
                                    
                                    allTags = (ArrayList<Tag>)filterData.getTags();
                                    if (allTags != null) {
                                        // Sorts tags by id, highest first: ids 3, 10, 7 become 10,
                                        // 7, 3.
                                        Collections.sort(allTags, new Comparator<Tag>() {
                                            
                                            @Override
                                            public int compare(Tag lhs, Tag rhs) {
                                                
                                                return rhs.getTagid().compareTo(lhs.getTagid());
                                            }
                                        });
                                    }
                                    filterItems = FilterUtil.initFilterData(filterData.getItems(), filterData.getTags(), true);
                                }
                                
                                PageList<Customer> pageList = result.getData();
                                if (pageList != null) {
                                    // Rows are replaced only when the page has items; an empty
                                    // page keeps the old rows.
                                    if(pageList.getItems() != null && pageList.getItems().size() > 0){
                                        List<Customer> items = pageList.getItems();
                                        mDatas.clear();
                                        mDatas.addAll(items);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.error(Utils.getStackTrace(e));
                        } finally {
                            // The list's empty view leaves its loading state whatever the outcome.
                            mList.showEmpty( null );
                            // This runs in finally even when result or result.getData() is null;
                            // then the old counters are kept.
                            if (result != null && result.getData() != null) {
                                mCurpage = result.getData().getCurrentPage();
                                totalPage = result.getData().getTotalPages();
                            }
                            
                            ListUtil.setListCanLoadMore( mList, totalPage, mCurpage );
                        }
                    }
                    
                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // Failures here show the full-screen error state, whose retry runs
                        // loadFilterData.
                        emptyView.showError();
                    }
                    
                    @Override
                    public void serverFailure(RetrofitError error) {
                        emptyView.showError();
                    }
                }, true );
    }
    
    private void loadFilterData(){
        
        if(customerItemsRequestResult != null){
            customerItemsRequestResult.cancle();
            customerItemsRequestResult = null;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        int action = R.string.action_customer_filter;

        // Market lists ask for their filter set with source "activity".
        if(isFromMarket){
        	params.put("source", "activity");
        }
        
        params.put("isNewversion", "1");//新版本筛选
        params.put("isLinkage", "1");
        
        customerItemsRequestResult =
            HttpRequestProxy.getInstance().request( new TypeToken<Result<CustomerFilterData>>() {}.getType(),
                    action, params, new SubRequestCallback<CustomerFilterData>() {
                        @Override
                        public void success(CustomerFilterData result) {
                            
                            try {
                                emptyView.showContent();
                                initTitle();
                                if (result != null) {
                                    // A null result leaves filterItems as it was; the first page
                                    // is loaded either way.
                                    filterItems = FilterUtil.initFilterData(result.getItems(), result.getTags(), true);
                                }
                                showGuide();
                                loadData(true, false);
                            } catch (Exception e) {
                                logger.error(Utils.getStackTrace(e));
                                emptyView.showError();
                            }
                        }
                        
                        @Override
                        public void responseError( int resultCode, String errorMessage ) {

                            emptyView.showError();
                            // For this result code the server message is also handed to
                            // FunctionUpgradeTask, besides the error state.
                            if (resultCode == 999666) {
                            	new FunctionUpgradeTask(mContext, errorMessage).execute();
                            }
                        }
                        
                        @Override
                        public void serverFailure(RetrofitError error) {
                            emptyView.showError();
                        }
                    }, true );
    }

    @Override
    public void onItemClick(View contentView, Customer data, int position) {

    	// Market lists check the market detail privilege and the row's own permissions; other
    	// lists check the customer detail privilege. A detail page opens only when the adapter's
    	// onItemClick returns false for the position.
    	if (isFromMarket) {
    		if (getJumpDetailPrivileged(position)) {
    			if (position >= 0 && position < mDatas.size()) {
    	            if (!mAdapter.onItemClick(position)) {
    	                Customer item = mDatas.get(position);
    	                toCustomerDynamicActivity(item, CustomerListActivity.this, isFromMarket, activityId);

    	            }
    	        }
    		} else {
    			Utils.showToast("没有查看详情权限");
    		}
        } else {
	        if (DataUtils.isPrivileged("Customer", "detail", DataUtils.getUserId())) {
	            if (position >= 0 && position < mDatas.size()) {
	                if (!mAdapter.onItemClick(position)) {
	                    Customer item = mDatas.get(position);
	                    toCustomerDynamicActivity(item, CustomerListActivity.this, isFromMarket, activityId);

	                }
	            }
	        } else {
	            Utils.showToast("没有查看详情权限");
	        }
        }
    }
    
    @Override
    public void onItemLongClick(View contentView, Customer data, int position) {
    	
    	// Long-press selection is off in analysis mode, and out-of-range positions are ignored.
    	if (!isFromAnalysis) {
    		if (position >= 0 && position < mDatas.size()) {
    			mAdapter.onItemLongClick(position);
    		}
    	}
    }

    @Override
    public void onModuleUser(Long employeeId, String employeeName, boolean isChange) {
        // Switching the module employee updates the owner used by the adapter and the bulk
        // actions; the list reloads only when isChange is true.
        this.employeeId = employeeId;
        if (mAdapter != null) {
            mAdapter.setEmployeeId(employeeId);
        }
        if (isChange) {
            clearAndLoadData();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Open and transfer both go through confirmOperation, with type 0 and 1.
            case R.id.btn_customer_open:
                confirmOperation(0);
                break;

            case R.id.btn_customer_transfer:
            	if (!isOutTime) {
            		confirmOperation(1);
            	} else {
            		Utils.showToast(R.string.out_time_tips_str);
            	}

            	break;

            case R.id.sort_header_update_layout:
                MobclickAgent.onEvent(this, "q_Creation_time");

                // Create-time header: sorts by createdDate and marks itself selected, and the
                // adapter's time type follows.
                sortType = "createdDate";
                ContactUtils.changeSelectedStuts(tvSortUpdate, tvSortCreate);
                clearAndLoadData();
                if (mAdapter != null) {
                    mAdapter.setmTimeType(1);
                }
                break;

            case R.id.sort_header_create_layout:
                MobclickAgent.onEvent(this, "q_Last_contact_time");

                // Last-contact header: sorts by "lastContactDate", or by "lastFollowPeriod" for
                // market lists.
                sortType = "lastContactDate";
                if (isFromMarket) {
                	sortType = "lastFollowPeriod";
                }

                ContactUtils.changeSelectedStuts(tvSortCreate, tvSortUpdate);
                clearAndLoadData();
                if (mAdapter != null) {
                    mAdapter.setmTimeType(2);
                }
                break;
            case R.id.ll_search: {
                MobclickAgent.onEvent(this, "q_search");
                Intent intent = new Intent(this, SearchNetWorkActivity.class);
                intent.putExtra("search_type", 10006);
                // The search screen gets the employee, the current filter summary and the market
                // extras, with the activity id sent as a string.
                intent.putExtra("search_id", employeeId);
                intent.putExtra("filter", filterString);
                intent.putExtra(IS_FROM_MARKET, isFromMarket);
                intent.putExtra(MARKET_ID, activityId + "");
                startActivityForResult(intent, RequestCode.CUSTOMER_SEARCH);
            }
                break;
            case R.id.search_filter_layout: {
                MobclickAgent.onEvent(this, "q_screen");
                
                Intent intent = new Intent(this, FilterActivity.class);
                // FilterActivity starts from the current filters when they are loaded, and its
                // result returns as request 10002.
                if (filterItems != null) {
                    intent.putExtra("data", (ArrayList<FilterItem>)filterItems);
                }
                intent.putExtra("module", Common.Module.CUSTOMER.getName());
                startActivityForResult(intent, 10002);
            }
                break;
            case R.id.expend_list_btn:
                finish();
                // Called right after finish so the exit plays the slide-out animation.
                overridePendingTransition(0, R.anim.push_bottom_out_emp);
            	break;
            default:
                break;
        }
    }
    
    private void confirmOperation(final int type) {
        // Checks the "public" privilege for type 0 and the "transfer" privilege for type 1 before
        // looking at the selection.
        if (!DataUtils.isPrivileged("Customer", type == 0 ? "public" : "transfer", DataUtils.getUserId())) {
            Utils.showNoPrivilegesTips();
        } else {
            
            int ownerCustomerNum = 0;
            final List<Customer> ownerCustomer = new ArrayList<Customer>();
            final List<String> ownerCustomerIds = new ArrayList<String>();
            List<Customer> selectedItems = mAdapter.getSelectedItems();
            
            if (selectedItems != null) {
                final int totalNum = selectedItems.size();
                
                for (Customer customer : selectedItems) {
                    // For opening, rows whose getCstName() is not "5010" are skipped but still
                    // count in totalNum, so they end up among the refused ones.
                    if (type == 0 && !"5010".equals(customer.getCstName())) {
                        continue;
                    }
                    // Owner check: with mType 60 a row counts if its owner is any picked employee;
                    // otherwise its owner must equal employeeId.
                    if(mType == 60){
                        int selEmpSize = selEmpList.size();
                        for (int i = 0; i < selEmpSize; i++) {
                            if (customer.getOwnerId().equals(selEmpList.get(i).getUserId())) {
                                ownerCustomer.add(customer);
                                ownerCustomerIds.add("" + customer.getId());
                                ownerCustomerNum++;
                            }
                        }

                    } else {
                        if (customer.getOwnerId().equals(employeeId)) {
                            ownerCustomer.add(customer);
                            ownerCustomerIds.add("" + customer.getId());
                            ownerCustomerNum++;
                        }
                    }
                }
                
                // Example: 5 selected with 3 owned gives 2 refused, so the dialog asks with 5 and
                // 3. 5 owned gives 0 refused and the allow text. 0 owned skips the dialog and
                // toasts the refused count.
                int sharedCustomerNum = totalNum - ownerCustomerNum;
                
                if (sharedCustomerNum != totalNum) {
                    String tipString = null;
                    
                    if (sharedCustomerNum == 0) { // 执行所有
                        if (type == 1) {
                            tipString = String.format(getResources().getString(R.string.transfer_multi_allow_tips), totalNum);
                        } else if (type == 0) {
                            tipString = String.format(getResources().getString(R.string.open_multi_allow_tips), totalNum);
                        }
                    } else { // 非所有
                        if (type == 1) {
                            tipString = String.format(getResources().getString(R.string.transfer_multi_ask_tips), totalNum, ownerCustomerNum);
                        } else if (type == 0) {
                            tipString = String.format(getResources().getString(R.string.open_multi_ask_tips), totalNum, ownerCustomerNum);
                        }
                    }
                    final ConfirmDialog confirmDialog = new ConfirmDialog(this);
                    confirmDialog.setMessageText(tipString);
                    confirmDialog.setShowConfirm(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {

                            confirmDialog.dismiss();
                            if (type == 1) {
                                // Transfer stores the ids and opens the contacts picker; the
                                // request itself is sent in onActivityResult.
                                transferCustomerIds = ownerCustomerIds;
                                toContactsActivity();
                            } else if (type == 0) {
                                showDialog();
                                // Opening is sent at once, and its outcome is posted to mHandler.
                                CustomerRequestUtil.openCustomer(CustomerListActivity.this, mHandler, ownerCustomerIds, "", String.valueOf(employeeId));
                            }
                        }
                    });
                    
                    confirmDialog.show();
                } else {
                    if (type == 0) {
                        showToast(String.format(getResources().getString(R.string.open_multi_no_permission), sharedCustomerNum));
                    } else {
                        showToast(String.format(getResources().getString(R.string.transfer_multi_no_permission), sharedCustomerNum));
                    }
                }
            }
        }
    }
    
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        
        // Pull-down reloads page 1.
        loadData(true, false);
    }
    
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        
        // Pull-up loads the page after mCurpage and appends it.
        loadData(false, false);
    }
    
    /**
     * Created as a field, so it uses the main thread's looper. It is passed to CustomerRequestUtil
     * for transfer and open results.
     */
    private Handler mHandler = new Handler() {
        
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_LOAD_LOACAL_DATA_SUCCESS:
                    dismissDialog();
                    notifyDataSetChanged(mDatas,true);
                    break;
                case MSG_LOAD_LOACAL_DATA_FAILED:
                    loadData(true, false);
                    break;
                // -1102 and -1108 close the dialog and reload from page 1; -1103 and -1109 only
                // close the dialog.
                case -1102:
                case -1108:
                    dismissDialog();
                    clearAndLoadData();
                    break;
                case -1103:
                case -1109:
                    dismissDialog();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    
    @Override
    protected void onDestroy() {
        
        // Cancels the outstanding customer, delete and filter requests, then releases the bottom
        // bar and the receiver registered in onCreate.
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
        
        if (bottomBar != null) {
            bottomBar.destroy();
        }
        
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }
    
    @Override
    public void setEmpBundle(Bundle bundle) {
        // Stores the picker's bundle, which onActivityResult reads for request 7003.
        selEmpBundle = bundle;
    }
    
    @Override
    public Bundle getEmpBundle() {
        
        return selEmpBundle;
    }

    /**
     * 显示引导
     */
	public void showGuide() {
		// The guide runs only while AmountUtil reports it unseen. Each of the five steps sets a
		// listener that shows the next step, and setCurrentPage(5, i) gives the step index.
		boolean isGuideShow = AmountUtil.isGuideShow("guide_customer_list");
		if (!isGuideShow) {
			xCommonGuideView = new XCommonGuideView(this);
			xCommonGuideView.setCenterTipImage(R.mipmap.guide_customer_1_tip, 0, 13);
			xCommonGuideView.setTargetView(getCenterLayout());
			xCommonGuideView.setDirection(XCommonGuideView.Direction.CENTER);
			xCommonGuideView.setCurrentPage(5, 0);
			xCommonGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
			xCommonGuideView.setGuideListener(new XCommonGuideView.GuideListener() {

				@Override
				public void onGuideNextListener() {
					longOpeanGuide();
				}
			});
			xCommonGuideView.show();
		}
	}
	
	public void longOpeanGuide() {
		// Second step: same centre target, with the second tip image.
		xCommonGuideView.setCenterTipImage(R.mipmap.guide_customer_2_tip, 0, 13);
		xCommonGuideView.setTargetView(getCenterLayout());
		xCommonGuideView.setDirection(XCommonGuideView.Direction.CENTER);
		xCommonGuideView.setCurrentPage(5, 1);
		xCommonGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
		xCommonGuideView.setGuideListener(new XCommonGuideView.GuideListener() {

			@Override
			public void onGuideNextListener() {
				transferOpeanGuide();
			}
		});
		xCommonGuideView.showNextView();
	}
	
	public void transferOpeanGuide() {
		// Third step: same centre target, with the third tip image.
		xCommonGuideView.setCenterTipImage(R.mipmap.guide_customer_3_tip, 0, 13);
		xCommonGuideView.setTargetView(getCenterLayout());
		xCommonGuideView.setDirection(XCommonGuideView.Direction.CENTER);
		xCommonGuideView.setCurrentPage(5, 2);
		xCommonGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
		xCommonGuideView.setGuideListener(new XCommonGuideView.GuideListener() {

			@Override
			public void onGuideNextListener() {
				moreOpeanGuide();
			}
		});
		xCommonGuideView.showNextView();
	}
	
	public void moreOpeanGuide() {
		// Fourth step: same centre target, with the fourth tip image.
		xCommonGuideView.setCenterTipImage(R.mipmap.guide_customer_4_tip, 0, 13);
		xCommonGuideView.setTargetView(getCenterLayout());
		xCommonGuideView.setDirection(XCommonGuideView.Direction.CENTER);
		xCommonGuideView.setCurrentPage(5, 3);
		xCommonGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
		xCommonGuideView.setGuideListener(new XCommonGuideView.GuideListener() {

			@Override
			public void onGuideNextListener() {
				sildeOpeanGuide();
			}
		});
		xCommonGuideView.showNextView();
	}
	public void sildeOpeanGuide(){
		// Last step: targets the sort header, puts the tip image in the second slot with a
		// wrap-content background, and sets no new listener.
		xCommonGuideView.setCenterTipImage(0,R.mipmap.guide_customer_5_tip, 13);
		xCommonGuideView.setCenterBackgrouthight(ViewGroup.LayoutParams.WRAP_CONTENT);
		xCommonGuideView.setTargetView(sortHead);
		xCommonGuideView.setCurrentPage(5, 4);
		xCommonGuideView.setDirection(XCommonGuideView.Direction.CENTER);
		xCommonGuideView.showNextView();
		
	}
}
