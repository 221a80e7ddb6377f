/*
 * Shows a single sales lead, looked up by the id passed in the launching intent. It loads the lead
 * from the server, puts the company name and status in the header, and hosts three tab fragments:
 * dynamics, details and related info. A right-hand drawer menu, gated by per-action privileges,
 * offers edit, transfer, convert to customer, delete and add task. Each launched screen reports
 * back through onActivityResult, keyed by request code. The loaded record lives in mCustomerBase
 * and its entity map entryMap. Both are set by loadData and patched after edits or location
 * changes. Delete, transfer and conversion outcomes send the local broadcast
 * com.action.trail_info_remove and then close the screen.
 */
package com.elvania.crm.activity.Trail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.BaseHomePageActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.call.DialingActivity;
import com.elvania.crm.activity.customer.CustomerLocationActivity;
import com.elvania.crm.activity.task.TaskCreateActivity;
import com.elvania.crm.adapter.customer.ContactsDialogAdapter;
import com.elvania.crm.adapter.customer.RightMenuListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PointInfo;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.ContactsDialogData;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.data.model.opportunity.OppoStageInfo;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.fragment.DynamicFragment;
import com.elvania.crm.fragment.Trail.TrailDetailFragment;
import com.elvania.crm.fragment.customer.RelatedInfoFragment;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.trail.TrailRequestUtil;
import com.elvania.crm.util.trail.TrailStatusOnclick;
import com.elvania.crm.util.trail.TrailUtil;
import com.elvania.crm.widget.SlidingTabIndicator;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.saas.crm.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Description: 线索主页
 */
public class TrailHomePageActivity extends BaseHomePageActivity implements View.OnClickListener,
        SearchDataSetAccessible<Employee> {

    /**
     * Status area in the header; tapping it opens the status picker built in onCreate.
     */
    private LinearLayout llStatusName;

    /**
     * In-flight detail request, kept so a reload or onDestroy can cancel it before a new response
     * arrives.
     */
    private RequestResult<CustomerBase> loadDynamicRequestResult;

    /**
     * In-flight delete request, cancelled by a repeated delete or by onDestroy.
     */
    private RequestResult<Object> deleteCustomerRequestResult;

    private LinearLayout ivPlace, ivCall;

    private TextView statusNameTv;

    private TextView tvName;

    /**
     * Lazily cached option list of the item whose mapping name is status, read from mCustomerBase
     * by getStatusVal; each entry carries an id and a lable.
     */
    private List<Map<String, Object>> statusCombBoxList;

    private TrailDetailFragment mDetailFragment;

    private DynamicFragment mDynamicFragment;

    private RelatedInfoFragment relatedInfFragmentS;

    private List<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * Lead id from the custId extra, kept as a string. Several methods parse it with Long.valueOf,
     * so it must be numeric there or a NumberFormatException is thrown.
     */
    private String mTrailId;

    private BaseEmptyView emptyView;

    /**
     * Last record loaded by loadData; the edit and location results patch this same object rather
     * than replacing it.
     */
    private CustomerBase mCustomerBase;

    /**
     * Flat field map of the lead (compName, status, ownerId, mobile and so on). It is null until
     * the first successful load, and most readers go through TrailUtil.getEntryValus.
     */
    private Map<String, String> entryMap;

    /**
     * Status label last resolved by getStatusLab and exposed through getCurrentState.
     */
    private String stateValue;

    private ListDialog mDialog;

    /**
     * True when the launching intent carried isFromNewTrail. That switches the detail request
     * action, adds tag and activityId parameters, and marks edits as isFromMarketAct.
     */
    private boolean isFromNewTrail;

    private String activityId;

    /**
     * Receives messages posted by TrailRequestUtil.transferCustomer, which onActivityResult starts
     * for request 40001, and runs them on the main thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

            // Code 100001 only closes the progress dialog; no data is expected with it.
            case 100001:
                dismissDialog();
                break;
            // Code 100000 carries the affected leads under TrailRequestUtil.KEY_TRAIL. They are
            // forwarded under key_trail in a local removal broadcast, and this screen then closes.
            case 100000:
                dismissDialog();
                Bundle data = msg.getData();
                if (data != null) {
                    ArrayList<TrailInfo> customers = (ArrayList<TrailInfo>) data.getSerializable(TrailRequestUtil.KEY_TRAIL);
                    Bundle broadcastData = new Bundle();
                    broadcastData.putSerializable("key_trail", customers);
                    sendBroadcastLocal("com.action.trail_info_remove", broadcastData);
                    finish();
                }
                break;
            default:
                break;
            }
        };
    };

    /**
     * Backing store for the SearchDataSetAccessible methods below; onActivityResult reads its
     * selected set when request 9001 returns.
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Top-bar setup must come before the data load so the title and drawer button exist while
        // loading.
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextDraw(R.mipmap.catalog);
        getTopbarTitle().setText(R.string.trail_main);

        moduel = Common.Module.TRAIL.getName();

        // The lead id must be read before loadData, which sends it as the id parameter.
        if (getIntent() != null) {
            Bundle datas = getIntent().getExtras();
            isFromNewTrail = getIntent().getBooleanExtra("isFromNewTrail", false);
            activityId = getIntent().getStringExtra("activityId");
            if (datas != null) {
                mTrailId = datas.getString("custId");
            } else {
                finish();
            }
        }
        // Shows the loading state until the success or error callback of loadData swaps it for
        // content or the error view.
        emptyView.showLoading();
        loadData();

        // The status picker receives the lead id and employee id. Its selection callback routes
        // into handleModifyStateBack.
        llStatusName.setOnClickListener(new TrailStatusOnclick(TrailHomePageActivity.this, mTrailId,
                employeeId, new TrailStatusOnclick.SelectItemListener() {

                    @Override
                    public void selListener(OppoStageInfo oppoStageInfo) {
                        handleModifyStateBack(oppoStageInfo);
                    }
                }));
    }

    /**
     * Runs after a new status is chosen. It shows the new label at once, tells other screens
     * through com.action.trail.info.update, and then reloads the record. The reload happens only
     * when the detail fragment exists, i.e. the tabs were built by an earlier successful load.
     */
    private void handleModifyStateBack(OppoStageInfo oppoStageInfo) {
        MobclickAgent.onEvent(this, "n_Untreated");

        String statusName = oppoStageInfo.getStatusName();
        statusNameTv.setText(statusName);

        Intent intent = new Intent();
        intent.setAction("com.action.trail.info.update");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        if (mDetailFragment != null) {
            loadData();
        }
    }

    // 从后台获取数据
    private void loadData() {
        // A new request replaces any pending one, so an older response cannot overwrite a newer
        // one.
        if (loadDynamicRequestResult != null) {
            loadDynamicRequestResult.cancle();
            loadDynamicRequestResult = null;
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", mTrailId);// 线索id
        paramsMap.put("CONSTANT_OWNERID", "" + employeeId);

        // Two server actions serve the same record. The new-trail variant also needs tag=android
        // and the activityId extra.
        int action = R.string.action_trail_detail;
        if (isFromNewTrail) {
            action = R.string.action_new_trail_detail;
            paramsMap.put("tag", "android");
            paramsMap.put("activityId", activityId);
        }

        loadDynamicRequestResult = HttpRequestProxy.getInstance().request(CustomerBase.class, action, paramsMap,
                new SubRequestCallback<CustomerBase>() {
                    @Override
                    public void success(CustomerBase customerBase) {
                        try {
                            // The content view is shown even if the body is null, in which case
                            // the screen keeps its previous data.
                            emptyView.showContent();
                            if (customerBase != null) {
                                // mCustomerBase and entryMap must be set before showDetail,
                                // because the header and getFragments read them.
                                mCustomerBase = customerBase;
                                entryMap = mCustomerBase.getEntity();
                                showDetail();
                            }
                        } catch (Exception e) {
                            // An exception while binding the result is only logged, leaving
                            // whatever was already drawn.
                            logger.error("Exception: " + Utils.getStackTrace(e));
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // Both failure paths switch to the error view; its click listener in
                        // setListener retries via loadData.
                        emptyView.showError();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        emptyView.showError();
                    }
                }, true);
    }

    @Override
    public void onRefreshing() {

    }

    @Override
    public void onRefreshComplete() {
    }

    /**
     * Fills the header from entryMap: company name and a status label resolved by getStatusLab.
     */
    private void setData() {
        tvName.setText(TrailUtil.getEntryValus(entryMap, "compName"));
        statusNameTv.setText(getStatusLab(entryMap));
    }

    /**
     * Caches the value list of the first item whose mapping name is status. The field stays null
     * if there is no such item or the item list is null.
     */
    private void getStatusVal() {
        List<CustomItem> customItemList = mCustomerBase.getItems();

        if (customItemList != null) {
            for (int i = 0; i < customItemList.size(); i++) {
                CustomItem customItem = customItemList.get(i);
                if ("status".equals(customItem.getMappingName())) {
                    statusCombBoxList = customItem.getValues();
                    return;
                }
            }
        }
    }

    /**
     * 根据状态id返回状态字符串
     * 
     * @param entryMap
     * @return
     */
    private String getStatusLab(Map<String, String> entryMap) {
        // When entryMap is null, stateValue keeps whatever it held from an earlier call.
        if (entryMap != null) {
            stateValue = entryMap.get("statusName");
        }

        // A non-empty statusName sent by the server wins; the id lookup below is only a fallback.
        if (StringUtils.hasLength(stateValue)) {
            return stateValue;
        }

        if (statusCombBoxList == null) {
            getStatusVal();
        }

        if (statusCombBoxList != null) {
            for (Map<String, Object> map : statusCombBoxList) {
                // Option ids may arrive as decimal text, so they go through BigDecimal to a whole
                // number first. For example, an id of 3.0 becomes 3 and is then compared with the
                // entry's status of 3.
                BigDecimal bd = new BigDecimal(String.valueOf(map.get("id")));
                String id = String.valueOf(bd.longValue());
                if (id.equals(TrailUtil.getEntryValus(entryMap, "status"))) {
                    return String.valueOf(map.get("lable"));
                }
            }
        }
        // An empty string is returned when neither statusName nor a matching option id is found.
        return "";
    }

    public String getCurrentState() {
        return stateValue;
    }

    /**
     * 显示详细信息
     */
    private void showDetail() {
        // On the first load no tab fragments exist yet, so the base class showContent is called.
        // Later loads reuse the fragments.
        if (mDetailFragment == null) {
            showContent();
        }
        // The detail fragment is only handed the record once its view is loaded. If the view is
        // not loaded, it works from the record passed to newInstance instead.
        if (mDetailFragment != null && mDetailFragment.isViewLoad()) {
            mDetailFragment.setData(mCustomerBase);
        }
        setData();
    }

    /**
     * Builds the three tabs in order: dynamics (position 0), details (1) and related info (2). The
     * positions match getTitles and changPage. It reads mTrailId, mCustomerBase and entryMap, so
     * it is only useful after a load has filled them.
     */
    @Override
    protected List<Fragment> getFragments() {
        int i = 0;
        mDynamicFragment = new DynamicFragment();
        Bundle bundle = new Bundle();
        // mDynamicType 20 and the Leads group type tell the dynamics fragment which kind of record
        // it lists.
        bundle.putLong("id", Long.valueOf(mTrailId));
        bundle.putInt("mDynamicType", 20);
        bundle.putInt("mGroupTypeId", Common.ItemTypeEnum.Leads.getValue());
        bundle.putLong("employeeId", employeeId);
        mDynamicFragment.setArguments(bundle);
        mDynamicFragment.setScrollTabHolder(this);
        mDynamicFragment.setFragmentPosition(i++);
        fragments.add(mDynamicFragment);

        mDetailFragment = TrailDetailFragment.newInstance(employeeId, mCustomerBase);
        mDetailFragment.setScrollTabHolder(this);
        mDetailFragment.setFragmentPosition(i++);
        fragments.add(mDetailFragment);

        String compName = TrailUtil.getEntryValus(entryMap, "compName");
        relatedInfFragmentS = RelatedInfoFragment.newInstance(employeeId, mTrailId, compName,
                Common.Module.TRAIL);
        relatedInfFragmentS.setScrollTabHolder(this);
        relatedInfFragmentS.setFragmentPosition(i++);
        fragments.add(relatedInfFragmentS);

        return fragments;
    }

    @Override
    protected String[] getTitles() {
        // Titles are indexed like the fragments from getFragments; the second and third titles are
        // hard-coded strings rather than resources.
        String titles[] = { getResources().getString(R.string.menu_dynamic), "资料", "相关信息" };
        return titles;
    }

    @Override
    protected View findHeadView() {
        return findViewById(R.id.header);
    }

    @Override
    protected SlidingTabIndicator findTabIndicator() {
        return (SlidingTabIndicator) findViewById(R.id.indicator);
    }

    @Override
    protected ViewPager findViewPager() {
        return (ViewPager) findViewById(R.id.viewpager);
    }

    @Override
    protected DrawerLayout findDrawerLayout() {
        return (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    @Override
    protected View findRightMenu() {
        return findViewById(R.id.right_menu);
    }

    @Override
    protected ListView findRightMenuListTop() {
        return (ListView) findViewById(R.id.right_menu_list1);
    }

    @Override
    protected ListView findRightMenuListBottom() {
        return (ListView) findViewById(R.id.right_menu_list2);
    }

    /**
     * Builds the top drawer list from the user's Leads privileges. Each item carries the type code
     * that onMenuItemClick switches on: 40005 edit, 40013 transfer, 40001 convert to customer, -1
     * delete.
     */
    @Override
    protected List<RightMenuListAdapter.RightMenuListItem> getMenuItemsTop() {
        List<RightMenuListAdapter.RightMenuListItem> menuItemsTop = new ArrayList<RightMenuListAdapter.RightMenuListItem>();
        if (DataUtils.isPrivileged("Leads", "update", DataUtils.getUserId())) {
            menuItemsTop.add(new RightMenuListAdapter.RightMenuListItem(getResources().getString(
                    R.string.customer_detail_edit), R.mipmap.rightmenu_cust_edit, 40005));
        }

        if (DataUtils.isPrivileged("Leads", "transfer", DataUtils.getUserId())) {
            menuItemsTop.add(new RightMenuListAdapter.RightMenuListItem(getResources().getString(R.string.trail_translate),
                    R.mipmap.rightmenu_cust_open, 40013));
        }
        if (DataUtils.isPrivileged("Leads", "transferCust", DataUtils.getUserId())) {
            menuItemsTop.add(new RightMenuListAdapter.RightMenuListItem(getResources().getString(R.string.trail_transfer_customer),
                    R.mipmap.rightmenu_trail_translate, 40001));
        }

        if (DataUtils.isPrivileged("Leads", "delete", DataUtils.getUserId())) {
            menuItemsTop.add(new RightMenuListAdapter.RightMenuListItem(getResources().getString(R.string.trail_del),
                    R.mipmap.rightmenu_trail_delete, -1));
        }
        return menuItemsTop;
    }

    @Override
    protected List<RightMenuListAdapter.RightMenuListItem> getMenuItemsBottom() {
        // The add-task entry is always present, whatever the user's privileges.
        List<RightMenuListAdapter.RightMenuListItem> menuItemsBottom = new ArrayList<RightMenuListAdapter.RightMenuListItem>();
        menuItemsBottom.add(new RightMenuListAdapter.RightMenuListItem(getResources().getString(R.string.trail_add_task),
                R.mipmap.rightmenu_cust_addtask, 40012));
        return menuItemsBottom;
    }

    @Override
    protected void onMenuItemClick(RightMenuListAdapter.RightMenuListItem item, AdapterView<?> parent, long id) {
        Intent intent;
        // The two drawer lists are told apart by view id first, because type codes are only
        // matched within the list they belong to.
        switch (parent.getId()) {
        case R.id.right_menu_list1:
            switch (item.getType()) {
            case -1:
                MobclickAgent.onEvent(this, "n_delete");
                // Deletion asks for confirmation; only the confirm button calls delete.
                final ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.setMessageText(getString(R.string.trail_tip_delete_message));
                confirmDialog.setShowConfirm(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        delete();
                    }
                });
                confirmDialog.show();
                break;
            case 40005:
                MobclickAgent.onEvent(this, "n_edit");
                editCustomer();
                break;
            case 40013:
                MobclickAgent.onEvent(this, "n_transfer");
                // Opens a single-choice (radio) employee picker; its result returns under request
                // 9001.
                intent = new Intent(this, ContactsActivity.class);
                intent.putExtra("module", Common.Module.TRAIL.getValue());
                intent.putExtra("radio", true);
                startActivityForResult(intent, 9001);
                break;
            case 40001:
                MobclickAgent.onEvent(this, "n_Transferred_to_customer");
                // Conversion to a customer happens in its own screen; a successful result under
                // 9002 just closes this one.
                intent = new Intent(this, TrailTransferCustomerActivity.class);
                intent.putExtra("mTrailId", "" + mTrailId);
                startActivityForResult(intent, 9002);
                break;
            default:
                break;
            }
            break;
        case R.id.right_menu_list2:
            switch (item.getType()) {
            case 40012:
                MobclickAgent.onEvent(this, "n_Add_task");
                addTasks();
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Logs an analytics event for the dynamics tab (0) and details tab (1). For the related-info
     * tab (2) mobileId stays empty, so nothing is sent.
     */
    @Override
    protected void changPage(int poistion) {
        String mobileId = "";
        switch (poistion) {
        case 0:
            mobileId = "n_dynamic";
            break;
        case 1:
            mobileId = "n_data";
            break;
        default:
            break;
        }
        if (StringUtils.hasLength(mobileId)) {
            MobclickAgent.onEvent(this, mobileId);
        }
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

    /**
     * Results are only handled when RESULT_OK; any success also closes the right-hand drawer
     * first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            closeDrawerLayout();
            switch (requestCode) {
            case 9001:
                if (data != null) {
                    // The chosen employee is read from searchDataSetHolder rather than from the
                    // intent, and the first selected entry becomes the transfer target.
                    List<Employee> eList = searchDataSetHolder.getSelectedDataSet();

                    if (eList != null) {
                        transferLead(eList.get(0).getId());
                    }
                }
                // The screen finishes right after transferLead is called, without waiting for the
                // server's reply.
                finish();
                break;
            case 9002: {
                finish();
                break;
            }
            case 40001: {
                if (data != null) {
                    List<Employee> eList = (List<Employee>) data.getSerializableExtra("employees");
                    if (eList != null) {
                        showDialog();
                        // Wraps this lead as a one-element list and hands the chosen employees, as
                        // a string, to TrailRequestUtil. The handler receives its outcome as code
                        // 100000 or 100001.
                        TrailInfo customer = new TrailInfo(Long.valueOf(mTrailId));
                        List<TrailInfo> customers = new ArrayList<TrailInfo>();
                        customers.add(customer);
                        TrailRequestUtil.transferCustomer(this, mHandler, customers, DataUtils.employeeListToString(eList),
                                String.valueOf(employeeId));
                    }
                }
                break;
            }
            case 40005: {
                CustomerBase customer;
                if (data != null) {
                    customer = (CustomerBase) data.getSerializableExtra("CustomerBase");
                    if (customer != null) {
                        // The edited entity and tags are copied into the existing mCustomerBase,
                        // so the detail fragment keeps the same object and only needs setData.
                        entryMap = customer.getEntity();
                        mCustomerBase.setEntity(entryMap);
                        mCustomerBase.setTags(customer.getTags());
                        setData();
                        if (mDetailFragment != null) {
                            mDetailFragment.setData(mCustomerBase);
                        }
                    }
                }
                break;

            }
            // 修改位置时候，回调
            case 40010:
                if (data != null) {
                    PointInfo info = (PointInfo) data.getSerializableExtra("location");
                    if (info != null && mCustomerBase != null) {
                        // Writes the picked location straight into the entity map, with address
                        // and place name joined with no separator. Only the detail fragment is
                        // refreshed, not the header.
                        Map<String, String> entry = mCustomerBase.getEntity();
                        entry.put("address", info.address + info.name);
                        entry.put("country", info.country);
                        entry.put("province", info.province);
                        entry.put("city", info.city);
                        entry.put("county", info.area);
                        if (mDetailFragment != null) {
                            mDetailFragment.setData(mCustomerBase);
                        }
                    }
                }
                break;
            default:
                break;

            }

        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.trail_homepage_activity;
    }

    @Override
    protected void findView() {
        // The base class runs first so its own views are found before this screen's header views.
        super.findView();

        ivPlace = (LinearLayout) findViewById(R.id.ll_trail_home_place);
        ivCall = (LinearLayout) findViewById(R.id.ll_trail_home_call);
        statusNameTv = (TextView) findViewById(R.id.trail_homepage_status_tv);
        llStatusName = (LinearLayout) findViewById(R.id.trail_homepage_status_ll);
        tvName = (TextView) findViewById(R.id.customer_homepage_name);
        emptyView = (BaseEmptyView) findViewById(R.id.cust_empty);
        TextView status = (TextView) findViewById(R.id.right_common_status);
        DisplayUtil.translucentStatus(this, status);
    }

    @Override
    protected void setListener() {
        super.setListener();
        ivPlace.setOnClickListener(this);
        ivCall.setOnClickListener(this);

        // Retrying from the error view repeats the initial sequence of showing loading and then
        // calling loadData.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                emptyView.showLoading();
                loadData();
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        // Calls super.finish directly and finishes with no result set.
        super.finish();
    }

    @Override
    protected void onTvRightNextClick() {
        // The drawer only opens once a loaded record has an ownerId, so it stays closed while
        // loading or after a failed load.
        String ownerId = TrailUtil.getEntryValus(entryMap, "ownerId");
        if (StringUtils.hasLength(ownerId)) {
            showDrawerLayout();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_trail_home_place:
            MobclickAgent.onEvent(this, "n_Location");
            updateLocation();
            break;
        case R.id.ll_trail_home_call:
            setPhoneData();
            // The number list is rebuilt on every tap; if the lead has no phone numbers a toast is
            // shown instead of the dialog.
            if (phoneList != null && phoneList.size() > 0) {
                mDialog = new ListDialog(this);
                mDialog.setAdapter(new ContactsDialogAdapter(this, phoneList));
                mDialog.setOnItemClickListener(new MyDialogItemClickListener(phoneList));
                mDialog.show();
            } else {
                showToast(R.string.trail_tip_not_conteacts);
            }
            break;
        default:
            break;
        }
    }

    /**
     * 电话号码的数据
     */
    List<ContactsDialogData> phoneList = new ArrayList<ContactsDialogData>();

    /**
     * Collects up to three numbers in a fixed order: company phone, mobile, other phone. Empty
     * fields are skipped. For example, with only compTel and mobile set, the list holds two rows,
     * and row 1 dials the mobile.
     */
    private void setPhoneData() {
        phoneList.clear();

        String compName = TrailUtil.getEntryValus(entryMap, "compName");

        String compTel = TrailUtil.getEntryValus(entryMap, "compTel");
        if (!TextUtils.isEmpty(compTel)) {
            // The company number passes 0 in the type position; the mobile and other phone pass 1.
            // Each row carries the lead id and company name.
            phoneList.add(new ContactsDialogData(0, compTel, getResources().getString(
                    R.string.company_phone), Long.valueOf(mTrailId), 0, compName));
        }

        String mobile = TrailUtil.getEntryValus(entryMap, "mobile");
        if (!TextUtils.isEmpty(mobile)) {
            phoneList.add(new ContactsDialogData(0, mobile,
                    getResources().getString(R.string.contacts_mobile), Long.valueOf(mTrailId), 1, compName));
        }

        String tel = TrailUtil.getEntryValus(entryMap, "tel");
        if (!TextUtils.isEmpty(tel)) {
            phoneList.add(new ContactsDialogData(0, tel, getResources().getString(R.string.phone),
                    Long.valueOf(mTrailId), 1, compName));
        }
    }

    /**
     * 拨打电话 listView的item项Clicklistener
     */
    class MyDialogItemClickListener implements AdapterView.OnItemClickListener {

        private List<ContactsDialogData> phoheList;

        public MyDialogItemClickListener(List<ContactsDialogData> phoheList) {
            this.phoheList = phoheList;
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            // 关闭
            if (mDialog != null) {
                mDialog.dismiss();
            }

            if (phoheList != null && phoheList.size() > 0) {
                // 获取当前点击的姓名和电话号码
                Intent intent = new Intent(TrailHomePageActivity.this, DialingActivity.class);

                // Passes the row's type, lead id, company name and number to the dialing flow
                // through PhoneUtils.callHbyPhone.
                intent.putExtra("identity", phoheList.get(position).getPhoneType());
                intent.putExtra("leadId", String.valueOf(phoheList.get(position).getContactId()));
                intent.putExtra("leadName", phoheList.get(position).getRealName());
                intent.putExtra("calleeNbr", phoheList.get(position).getData());

                PhoneUtils.callHbyPhone(TrailHomePageActivity.this, intent);
            }
        }
    }

    public boolean isFromMarketAct() {
        return isFromNewTrail;
    }

    /**
     * 修改位置
     */
    private void updateLocation() {
        // Changing the location needs the Leads update privilege. Without a loaded record the
        // method returns silently; the picked location comes back under request 40010.
        boolean updatable = DataUtils.isPrivileged("Leads", "update", DataUtils.getUserId());
        if (updatable) {
            if (entryMap == null) {
                return;
            }
            Intent intent = new Intent(this, CustomerLocationActivity.class);
            intent.putExtra("isReportLocation", true);
            intent.putExtra("custId", mTrailId);
            // type 100 marks the request as coming from the lead module; status and dept from the
            // entity are also passed.
            intent.putExtra("type", 100);// 线索模块

            intent.putExtra("status", entryMap.get("status"));
            intent.putExtra("deptId", entryMap.get("dept"));

            startActivityForResult(intent, 40010);
        } else {
            Utils.showToast("没有编辑权限");
        }
    }

    /**
     * 删除当前线索
     */
    private void delete() {
        // A repeated delete cancels the previous request before sending a new one.
        if (deleteCustomerRequestResult != null) {
            deleteCustomerRequestResult.cancle();
            deleteCustomerRequestResult = null;
        }
        showDialog();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", mTrailId);

        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));

        deleteCustomerRequestResult = HttpRequestProxy.getInstance().request(Result.class, R.string.action_trail_del,
                paramsMap, new SubRequestCallback<Object>() {
                    @Override
                    public void success(Object o) {
                        // On success the removal broadcast carries an empty bundle, and this
                        // screen closes. The finally block closes the progress dialog in every
                        // case.
                        try {
                            showToast(R.string.trail_del_success);
                            Bundle data = new Bundle();
                            sendBroadcastLocal("com.action.trail_info_remove", data);
                            finish();
                        } catch (Exception e) {
                            logger.error("Exception: " + Utils.getStackTrace(e));
                            showToast(R.string.trail_del_fail);
                        } finally {
                            dismissDialog();
                        }
                    }

                    // Server or network errors only close the progress dialog; the user stays on
                    // the screen.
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
     * 编辑线索
     */
    private void editCustomer() {
        // Opens the create screen in edit mode for this lead; the updated record comes back under
        // request 40005.
        Intent intent = new Intent(this, TrailCreateActivity.class);
        intent.putExtra("isEdit", true);
        intent.putExtra("mCustomerId", "" + mTrailId);
        if (isFromNewTrail) {
            intent.putExtra("isFromMarketAct", true);
        }

        startActivityForResult(intent, 40005);
    }

    /**
     * 新增任务
     */
    private void addTasks() {
        // Creates a task linked to this lead, passing the lead id, its name field and the Leads
        // module name.
        Intent intent = new Intent(this, TaskCreateActivity.class);
        intent.putExtra("itemid", Long.valueOf(mTrailId));
        intent.putExtra("itemName", TrailUtil.getEntryValus(entryMap, "name"));
        intent.putExtra("module", Common.ItemTypeEnum.Leads.name());
        startActivityForResult(intent, 40012);
    }

    /**
     * 转移线索
     * 
     * @param toUserId
     */
    private void transferLead(Long toUserId) {
        // A null target does nothing; otherwise the lead is reassigned to toUserId on behalf of
        // the current employee.
        if (toUserId != null) {

            showDialog();

            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("leadsId", mTrailId);
            paramsMap.put("userId", String.valueOf(toUserId));
            paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));

            HttpRequestProxy.getInstance().request(Result.class, R.string.action_trail_transfer, paramsMap,
                    new SubRequestCallback<Object>() {
                        @Override
                        public void success(Object customer) {
                            dismissDialog();
                            showToast(R.string.trail_tip_transfer_success);
                            Bundle bundle = new Bundle();
                            bundle.putString("trail_id", mTrailId);

                            // Returns RESULT_OK with the original intent to the caller, and also
                            // broadcasts removal with the lead id under trail_id.
                            setResult(RESULT_OK, getIntent());// 传递数据回去

                            sendBroadcastLocal("com.action.trail_info_remove", bundle);

                            finish();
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
    }

    /**
     * Subscribes to the local close_activity action, which makes this screen finish.
     */
    @Override
    protected List<String> getActionsLocal() {
        List<String> actions = new ArrayList<String>();
        actions.add("close_activity");
        return actions;
    }

    @Override
    protected void onBroadcastReceive(String action, Bundle bundle) {
        if ("close_activity".equals(action)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both pending requests are cancelled so their callbacks do not touch the views of a
        // destroyed screen.
        if (loadDynamicRequestResult != null) {
            loadDynamicRequestResult.cancle();
            loadDynamicRequestResult = null;
        }
        if (deleteCustomerRequestResult != null) {
            deleteCustomerRequestResult.cancle();
            deleteCustomerRequestResult = null;
        }
    }
}
