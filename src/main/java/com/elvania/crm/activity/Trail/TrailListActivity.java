/*
 * Shows a paged list of trail records fetched from the server, with sorting, filtering, owner
 * scoping and multi-select delete or transfer. onCreate reads the module employee id and the
 * manager privilege, then loadFilterData requests the filter definitions; only its success sets up
 * the title, builds filterItems and triggers the first loadData(true). loadData builds its query
 * from mType, sortType, the sort header tag and filterItems, cancels any request still running,
 * and merges each returned page into mDatas without duplicate ids. Deletions, transfers,
 * broadcasts and picker results come back through mHandler or onActivityResult and end in
 * clearAndLoadData, which empties the list and reloads page one.
 */
package com.elvania.crm.activity.Trail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.FilterActivity;
import com.elvania.crm.activity.SearchNetWorkActivity;
import com.elvania.crm.activity.XCommonEmpActivity;
import com.elvania.crm.activity.vcard.Camera2Activity;
import com.elvania.crm.activity.vcard.CameraActivity;
import com.elvania.crm.adapter.trail.TrailListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.trail.TrailInfo;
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
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.customer.CustomerUtil;
import com.elvania.crm.util.filter.FilterUtil;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.util.trail.TrailRequestUtil;
import com.elvania.crm.widget.XCommonBottom;
import com.elvania.crm.widget.customer.ConfirmDialog;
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

public class TrailListActivity extends CommonActivity implements PullToRefreshBase.OnRefreshListener2<ListView>,
        View.OnClickListener, SwipeLayoutAdapter.ItemClickListener<TrailInfo>, XCommonBottom.OnModuleUserListener,
        MultiChoiceUIListener, FilterSuerListener, SearchDataSetAccessible<Employee>, SelEmpSetAccessible {

    public static final int REQUEST_ADD_SCAN = 2;

    public static final String TRAIL_ID = "trail_id";

    Logger logger = LoggerFactory.getLogger(TrailListActivity.class);

    private final int TYPE_ALL = 1; // 全公司

    private final int TYPE_MINE = 2; // 我的

    /**
     * Page number of the last page the server reported; a load-more request asks for this plus
     * one.
     */
    int mCurpage = 1; // 当前页

    /**
     * Server-reported page count; with mCurpage it decides through ListUtil whether pull-up
     * loading stays possible.
     */
    int totalPage = 1;

    private List<TrailInfo> mDatas = new ArrayList<TrailInfo>();

    private Context mContext;

    private PullToRefreshListView mList;

    private TrailListAdapter mAdapter;

    private TextView btnDel;

    private View btnTransfer;

    private XCommonBottom bottomBar;

    private View mailCenterBottomCommon, mailCenterBottomAction;

    /**
     * Sent as the orderBy parameter: "createdDate" or "statusName", switched by the two sort
     * header taps.
     */
    private String sortType = "createdDate";

    private TextView tvSortUpdate, tvSortCreate;

    private View sortHead;

    private List<PopModel> popItems;// 头部弹出列表数据

    private NormalListPopupWindow centerPopupWindow;

    private NormalListPopupWindow rightPopupWindow; //右下角弹出

    /**
     * Value 60 is the third popup option, which is offered only when managerPrivilege[0] is true
     * and scopes queries to selEmpList.
     */
    private int mType = TYPE_MINE; // 1->全公司，2->我的，60->选择的员工

    private View filterBtn;

    private ViewGroup rootView;

    private BaseEmptyView emptyView;

    private ArrayList<Employee> selEmpList = new ArrayList<Employee>();

    /**
     * Single-element holder, replaced in onCreate by the module's manager privilege; loadPopData
     * reads element 0.
     */
    private Boolean[] managerPrivilege = new Boolean[] { false };

    /**
     * Handle of the list request in flight, kept so a newer load or onDestroy can cancel it before
     * it delivers.
     */
    private RequestResult<PageList<TrailInfo>> customersRequestResult;

    private RequestResult<List<CustomItem>> customerItemsRequestResult;

    private List<FilterItem> filterItems;

    private List<PopModel> popItems2;// 右下角弹出列表数据

    String selectedCustIds;// 线索转移时需传递线索id

    /**
     * Filter string computed during the last parameter build; the search screen receives it so
     * searches use the same filters.
     */
    private String filtersString;

    private final int MSG_LOAD_LOACAL_DATA_SUCCESS = 1;

    private final int MSG_LOAD_LOACAL_DATA_FAILED = 3;

    private static final int MSG_REMOVE_SUCCESS = 100002;

    private static final int MSG_REMOVE_FAILED = 100003;

    private static final int MSG_TRANSTER_FAILED = 100001;

    private static final int MSG_TRANSTER_SUCCESS = 100000;

    /**
     * Receives results on the main thread; mHandler is passed into TrailRequestUtil for transfers
     * and deletions, and each success message ends in a full reload from page one.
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
                // When the local-data message reports failure, the list falls back to a network
                // refresh.
                loadData(true); 
                break;
            case MSG_TRANSTER_SUCCESS:
                dismissDialog();
                clearAndLoadData();
                break;
            case MSG_TRANSTER_FAILED:
                dismissDialog();
                break;
            case MSG_REMOVE_SUCCESS:
                Utils.showToast(R.string.trail_del_success);
                dismissDialog();
                clearAndLoadData();
                break;
            case MSG_REMOVE_FAILED:
                Utils.showToast(R.string.trail_del_fail);
                dismissDialog();
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        // The module employee id is read before findView runs, since the adapter and the bottom
        // bar are built with it.
        employeeId = DataUtils.getModuleEmpId(Common.ModuleName.LEADS);
        managerPrivilege = CustomerUtil.getManagermanagerPrivilege(Common.Module.TRAIL);
        // Nothing is listed until this filter request succeeds, because loadData(true) is only
        // called from its success callback.
        loadFilterData();
        mContext = this;
    }

    /**
     * Each action listed here must also be matched in onBroadcastReceive, or that broadcast
     * reaches the screen without reloading it.
     */
    protected List<String> getActionsLocal() {
        List<String> actions = new ArrayList<String>();
        actions.add("com.action.trail_info_remove");
        actions.add("com.action.trail.info.update");
        actions.add("com.action.trail_info_tranfers");
        return actions;
    }

    protected void onBroadcastReceive(String action, Bundle bundle) {
        if ("com.action.trail_info_remove".equals(action) || "com.action.trail.info.update".equals(action)
                || "com.action.trail_info_tranfers".equals(action)) {
            clearAndLoadData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case matches a request code used when starting a screen from this activity: 10002
        // the filter screen, 7003 the employee picker, 40001 the contacts picker, 40005 manual
        // creation.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 10002:
                if (data != null) {
                    Serializable serializable = data.getSerializableExtra("data");
                    if (serializable != null) {
                        // Passing the result to sureOnclick reuses the filter-confirm path, which
                        // ignores an empty list.
                        sureOnclick((ArrayList) serializable);
                    }
                }
                break;
            case 7003:
                // The picker's selection is read from selEmpBundle, which setEmpBundle fills, not
                // from the returned intent; the list reloads and the title shows the chosen names
                // even when no new selection arrived.
                if (selEmpBundle != null && selEmpBundle.getSerializable("sel_data") != null) {
                    selEmpList.clear();
                    selEmpList.addAll((ArrayList<Employee>) selEmpBundle.getSerializable("sel_data"));
                }
                clearAndLoadData();
                getTopbarTitle().setText(OppoUtil.getEmployeesName(selEmpList));
                break;
            case 40001:
                // 转移给选择的员工
                if (data != null) {
                    // The chosen employees are read from searchDataSetHolder, which the picker
                    // fills through the SearchDataSetAccessible setters; the intent is only
                    // checked for null.
                    List<Employee> eList = searchDataSetHolder.getSelectedDataSet();
                    if (eList != null) {
                        showDialog();
                        List<TrailInfo> selectedItems = mAdapter.getSelectedItems();
                        // The transfer result comes back as MSG_TRANSTER_SUCCESS or
                        // MSG_TRANSTER_FAILED on mHandler, and success reloads the list.
                        TrailRequestUtil.transferCustomer(TrailListActivity.this, mHandler, selectedItems,
                                DataUtils.employeeListToString(eList), String.valueOf(employeeId));
                    }
                }
                break;

            case 40014:
                ArrayList<String> lableNames = (ArrayList<String>) data.getSerializableExtra("tags");
                loadData(true);
                break;
            
            case 40005:
                loadData(true);
                break;
            default:
                break;
            }
        }
    }

    private void initTitle() {
        // The add button appears only if the current user may add or scan; getAddMenus later
        // decides which of the two entries the popup holds.
        boolean add = DataUtils.isPrivileged("Leads", "add", DataUtils.getUserId());
        boolean scan = DataUtils.isPrivileged("Leads", "scan", DataUtils.getUserId());
        if(add || scan){
            setTvRightNextDraw(R.mipmap.common_add);
        }
        // The title starts as the "mine" option, which matches the default mType of TYPE_MINE.
        getTopbarTitle().setText(R.string.trail_mine);
        getBtnCenter().setVisibility(View.VISIBLE);
        getBtnCenter().setImageResource(R.mipmap.customer_filter_down_new);
    }
    
    protected void findView() {
        super.findView();
        rootView = (ViewGroup) findViewById(R.id.root_view);
        mList = (PullToRefreshListView) findViewById(R.id.customer_list);
        mList.setDefaultEmptyView();
        mList.getRefreshableView().setCacheColorHint(0);
        // The adapter shares mDatas by reference, so clearing or appending to mDatas changes what
        // it holds before the next setItems call.
        mAdapter = new TrailListAdapter(this, mDatas, this, employeeId);
        mAdapter.setUIListener(this);
        mList.setAdapter(mAdapter);

        btnDel = (TextView) findViewById(R.id.btn_customer_del);
        btnDel.setVisibility(View.VISIBLE);
        btnTransfer = findViewById(R.id.btn_customer_transfer);
        btnTransfer.setVisibility(View.VISIBLE);

        bottomBar = (XCommonBottom) findViewById(R.id.customer_bottom_bar);
        bottomBar.initData(this, Common.ModuleName.LEADS, rootView, this);

        mailCenterBottomCommon = findViewById(R.id.common_bottom_normal);
        mailCenterBottomAction = findViewById(R.id.common_bottom_action);

        sortHead = findViewById(R.id.sort_header);
        sortHead.setVisibility(View.VISIBLE);
        tvSortUpdate = (TextView) findViewById(R.id.sort_header_update);
        tvSortCreate = (TextView) findViewById(R.id.sort_header_create);
        // Swapped roles: tvSortCreate shows the follow-up status and maps to "statusName", while
        // tvSortUpdate shows the creation time and maps to "createdDate".
        tvSortCreate.setText(getString(R.string.trail_status));// 跟进状态
        tvSortUpdate.setText(getString(R.string.create_time));// 创建时间
        // Marking the creation-time header selected here keeps the header state in line with the
        // default sortType of "createdDate".
        ContactUtils.changeSelectedStuts(tvSortUpdate, tvSortCreate);// 默认选中创建时间

        filterBtn = findViewById(R.id.search_filter_layout);
        filterBtn.setVisibility(View.VISIBLE);

        emptyView = (BaseEmptyView) findViewById(R.id.emptyview);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Pulling starts out disabled; after each load, ListUtil.setListCanLoadMore decides from
        // the page counts whether loading can continue.
        mList.setMode(PullToRefreshBase.Mode.DISABLED);
        mList.setOnRefreshListener(this);

        btnDel.setOnClickListener(this);
        btnTransfer.setOnClickListener(this);
        findViewById(R.id.ll_search).setOnClickListener(this);
        findViewById(R.id.sort_header_create_layout).setOnClickListener(this);
        findViewById(R.id.sort_header_update_layout).setOnClickListener(this);
        filterBtn.setOnClickListener(this);

        // Retrying from the page-level empty view repeats the filter request, since a failure
        // there means the list was never loaded.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                emptyView.showLoading();
                loadFilterData();
            }
        });

        // Retrying from the list's own empty view only reloads page one, because the filter data
        // is already in place.
        mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData(true);
            }

        });
    }


    @Override
    public void showMultiChoiceUI(int position) {
        showBottomAction(true);
        ListView listView = mList.mRefreshableView;
        int lastVisiblePosition = listView.getLastVisiblePosition();
        if (position == lastVisiblePosition - 2 || position == lastVisiblePosition - 1) {
            if (position == listView.getAdapter().getCount() - 3) {
            } else {
                listView.smoothScrollToPositionFromTop(position - 5, -240);
            }
        }
        if (position == listView.getAdapter().getCount() - 3) {
            // 最后一个
            listView.smoothScrollToPositionFromTop(position - 6, -440);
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
        // Back first closes the bottom bar's employee list, then clears any row selection, and
        // only then leaves the screen.
        if (bottomBar != null && bottomBar.hideEmpList()) {
            bottomBar.hideEmpList();
        } else if (mAdapter != null && mAdapter.getCheckedItemCount() > 0) {
            mAdapter.unCheckAllItems();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void sureOnclick(List dataList) {
        // A null or empty result keeps the previous filterItems and does not reload.
        if (dataList != null && dataList.size() > 0) {
            filterItems = dataList;
            clearAndLoadData();
        }
    }

    /**
     * The selection and the rows are cleared and the empty list is bound before the request is
     * sent, so old rows disappear at once instead of staying until the response arrives.
     */
    private void clearAndLoadData() {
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
        showAddMenus();
    }

    @Override
    protected void onBtnCenterClick() {
        MobclickAgent.onEvent(this, "l_Choice");
        showMenu();
    }

    private void showAddMenus(){
        // The menu is built once and cached in popItems2, so the privilege checks run only the
        // first time it opens.
        final List<PopModel> menus = getAddMenus();
        rightPopupWindow = PopupWindowFactory.createNormalListPopupWindow(this, getCommonBar(), menus);
        rightPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                PopModel item = menus.get(position);
                // Entries are told apart by their icon resource, so each entry in getAddMenus
                // needs its own icon for this switch to work.
                switch (item.getIconRes()) {
                case R.mipmap.contact_white:
                    MobclickAgent.onEvent(TrailListActivity.this, "l_Manual_entry");
                    toCustomerCreateActivity();
                    break;
                case R.mipmap.scan_white:
                    MobclickAgent.onEvent(TrailListActivity.this, "l_Business_card_scanning");
                    Intent intent;
                    // On API 21 and above the Camera2-based scanner is used; older devices get the
                    // legacy camera screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 5.0及以上，调用Camera2API实现扫描
                        intent = new Intent(TrailListActivity.this, Camera2Activity.class);
                    } else {
                        intent = new Intent(TrailListActivity.this, CameraActivity.class);
                    }
                    intent.putExtra("type", 14);
                    startActivity(intent);
                    break;
                default:
                    break;
                }
                rightPopupWindow.dismiss();
            }
        });
    }

    private List<PopModel> getAddMenus(){
        if (popItems2 == null) {
            popItems2 = new ArrayList<PopModel>();
            boolean add = DataUtils.isPrivileged("Leads", "add", DataUtils.getUserId());
            boolean scan = DataUtils.isPrivileged("Leads", "scan", DataUtils.getUserId());
            if(add){
                popItems2.add(new PopModel(getResources().getString(R.string.add_trail), R.mipmap.contact_white));
            }
            if(scan){
                popItems2.add(new PopModel(getResources().getString(R.string.contacts_add_contacts_scan),
                        R.mipmap.scan_white));
            }
        }
        return popItems2;
    }

    private void toCustomerCreateActivity() {
        Intent intent = new Intent(this, TrailCreateActivity.class);
        intent.putExtra("employeeId", DataUtils.getUserId());
        // Request code 40005 makes onActivityResult reload page one after a successful create.
        startActivityForResult(intent, 40005);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.customer;
    }

    private void notifyDataSetChanged(List<TrailInfo> datas, boolean unCheckAll) {
        // The empty state is requested before the items are set; the view shows it only while the
        // adapter has no rows.
        mList.showEmpty(null);

        if (unCheckAll) {
            mAdapter.unCheckAllItems();
        }
        mAdapter.setItems(datas);
        mAdapter.setEmployeeId(employeeId);

    }

    private void showBottomAction(boolean isShow) {
        if (isShow) {
            bottomBar.setVisibility(View.VISIBLE);
            // The visibility checks make repeated calls with the same flag leave both bottom
            // layouts as they already are.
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

    /**
     * The context must be an Activity, because it is cast for startActivityForResult; a null
     * record does nothing. String.valueOf turns a null name into the text "null".
     */
    public static void toTrailDynamicActivity(TrailInfo customer, Context mContext) {
        if (customer != null) {
            Intent intent = new Intent(mContext, TrailHomePageActivity.class);
            intent.putExtra("custId", String.valueOf(customer.getId()));
            intent.putExtra("custName", String.valueOf(customer.getName()));
            ((Activity) mContext).startActivityForResult(intent, 40003);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every launch for a result, including the ones made through toTrailDynamicActivity with
        // this activity, hides the soft keyboard first.
        ViewHelper.retractKeyboard(this);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Joins the selected ids with commas, so ids 5 and 9 give "5,9" once the trailing comma is
     * cut. If any selected item is shared according to DataUtils.isSharedCustomer, it shows a
     * toast and returns "", which stops the transfer; an empty selection also returns "".
     */
    private String getSelectedCustIdsStr() {
        StringBuilder builder = new StringBuilder();
        List<TrailInfo> selectedItems = mAdapter.getSelectedItems();
        for (TrailInfo item : selectedItems) {
            if (DataUtils.isSharedCustomer(employeeId, item.getOwnerId())) {
                showToast(R.string.trail_tip_common_not_your);
                return "";
            }
            builder.append(item.getId().toString());
            builder.append(",");
        }
        String str = builder.toString();
        if (!TextUtils.isEmpty(str)) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_search:
            MobclickAgent.onEvent(this, "l_search");
            Intent intent = new Intent(this, SearchNetWorkActivity.class);
            intent.putExtra("search_type", 10009);
            intent.putExtra("search_id", employeeId);
            intent.putExtra("filter", filtersString);
            startActivityForResult(intent, 40004);
            break;
        case R.id.btn_customer_transfer:
            selectedCustIds = getSelectedCustIdsStr();// 获得选择的线索IDs
            if (!TextUtils.isEmpty(selectedCustIds)) {
                transfer();
            }
            break;
        case R.id.btn_customer_del:
            // Delete and transfer are checked against the module employeeId, while detail, add and
            // scan are checked against the logged-in user id.
            if(DataUtils.isPrivileged("Leads", "delete", employeeId)){
                delTrail();
            }else{
                Utils.showToast("没有删除权限");
            }
            break;
        case R.id.search_filter_layout:
            MobclickAgent.onEvent(this, "l_screen");
            Intent filterIntent = new Intent(this, FilterActivity.class);
            filterIntent.putExtra("type", 10000);
            if (filterItems != null) {
                // The current filters are sent along so the filter screen opens with the user's
                // existing choices.
                filterIntent.putExtra("data", (ArrayList<FilterItem>) filterItems);
            }
            filterIntent.putExtra("module", Common.Module.TRAIL.getName());
            startActivityForResult(filterIntent, 10002);
            break;
        case R.id.sort_header_update_layout:
            MobclickAgent.onEvent(this,"l_Creation_time");
            // The header named update carries the creation-time sort; see findView for the swapped
            // labels.
            sortType = "createdDate";
            ContactUtils.changeSelectedStuts(tvSortUpdate, tvSortCreate);
            clearAndLoadData();
            break;
        case R.id.sort_header_create_layout:
            MobclickAgent.onEvent(this,"l_Follow_up_status");
            sortType = "statusName";
            ContactUtils.changeSelectedStuts(tvSortCreate, tvSortUpdate);
            clearAndLoadData();
            break;
        default:
            break;
        }
    }

    private void delTrail() {
        List<TrailInfo> selectedItems = mAdapter.getSelectedItems();
        // The items are read when the dialog opens, and the confirm button deletes exactly that
        // list; the result arrives as MSG_REMOVE_SUCCESS or MSG_REMOVE_FAILED.
        if (selectedItems != null) {
            final ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setMessageText(getString(R.string.trail_tip_delete_message));
            confirmDialog.setShowConfirm(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    TrailRequestUtil.delTrail(selectedItems, employeeId,mHandler);
                }
            });
            confirmDialog.show();
        }
    }

    /**
     * These accessors expose searchDataSetHolder so the pickers can read and write the employee
     * sets that case 40001 of onActivityResult later reads.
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

    public void clear() {
        searchDataSetHolder.clear();
    }

    private void toContactsActivity() {
        // The holder is emptied before the picker opens, so the transfer never uses a selection
        // left from an earlier pick.
        searchDataSetHolder.clear();
        Intent transferIntent = new Intent(TrailListActivity.this, ContactsActivity.class);
        transferIntent.putExtra("module", Common.Module.TRAIL.getValue());
        transferIntent.putExtra("radio", true);
        startActivityForResult(transferIntent, 40001);
    }

    private void transfer() {
        if(DataUtils.isPrivileged("Leads", "transfer", employeeId)){
            toContactsActivity();
        }else{
            Utils.showToast("没有转移权限");
        }
    }

    /**
     * Builds the list query. A refresh asks for page 1; otherwise the next page, so with mCurpage
     * 2 the request asks for page 3. Mode 60 sends the selected owners only when that string is
     * non-empty, TYPE_MINE sends the current user id, and TYPE_ALL sends no owner filter.
     */
    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (isRefresh) {
            paramsMap.put("curpage", String.valueOf(1));
        } else {
            paramsMap.put("curpage", String.valueOf((mCurpage + 1)));
        }
        if (mType == 60) {
            String queryOwnerIds = OppoUtil.getQueryOwnerIds(selEmpList);
            if (StringUtils.hasLength(queryOwnerIds)) {
                paramsMap.put("queryOwnerIds", queryOwnerIds);
            }
        } else if (mType == TYPE_MINE) {
            paramsMap.put("queryOwnerIds", "" + DataUtils.getUserId());
        }
        paramsMap.put("orderBy", sortType);
        // The sort direction is read from a tag that each selected header keeps under its own view
        // id: a non-null tag sends desc "1", a missing tag sends "0".
        Object tag = tvSortUpdate.isSelected() ? tvSortUpdate.getTag(tvSortUpdate.getId()) : tvSortCreate
                .getTag(tvSortCreate.getId());
        paramsMap.put("desc", (tag == null ? "0" : "1"));

        // FilterUtil adds the filter values to paramsMap and returns the string kept for the
        // search screen, so this must run before the map is used.
        filtersString = FilterUtil.getFilterList(filterItems, paramsMap);
        return paramsMap;
    }

    

    private void loadData(final boolean isRefresh) {
        mList.showLoading(null);

        // Cancelling the previous request keeps an older, slower response from overwriting the
        // result of the newer one.
        if (customersRequestResult != null) {
            customersRequestResult.cancle();
            customersRequestResult = null;
        }
        Map<String, String> paramsMap = getLoadDataParamsField(isRefresh);
        customersRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<PageList<TrailInfo>>>() {
                }.getType(), R.string.action_trail_list, paramsMap,
                new SubRequestCallback<PageList<TrailInfo>>() {
                    @Override
                    public void success(PageList<TrailInfo> result) {
                        try {
                            mList.onRefreshComplete(true);
                            if (result != null) {
                                List<TrailInfo> reultDatas = result.getItems();
                                List<TrailInfo> datas = new ArrayList<TrailInfo>();
                                if (reultDatas != null) {
                                    for (TrailInfo customer : reultDatas) {
                                        datas.add(customer);
                                    }
                                }

                                // A refresh replaces the rows; a load-more appends to them, and
                                // its selections are kept.
                                if (isRefresh) {
                                    mAdapter.unCheckAllItems();
                                    mDatas.clear();
                                }

                                if (datas == null || datas.size() == 0) {
                                    if (isRefresh) {
                                        showToast(R.string.common_no_data_tips);
                                    } else {
                                        showToast(R.string.common_no_more_data);
                                    }
                                } else {
                                    // Only ids not already listed are appended. For example, with
                                    // ids 1, 2, 3 listed and a page returning 3 and 4, only 4 is
                                    // added, so a page overlap after new records is not shown
                                    // twice.
                                    ArrayList<String> tempKey = new ArrayList<String>();
                                    for (TrailInfo custCustomer : mDatas) {
                                        tempKey.add(custCustomer.getId().toString());
                                    }
                                    for (TrailInfo custCustomer : datas) {
                                        if (!tempKey.contains(custCustomer.getId().toString())) {
                                            // Each newly added record is stamped with the current
                                            // module employee id.
                                            custCustomer.setUserId(Long.valueOf(employeeId.longValue()));
                                            mDatas.add(custCustomer);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.error("Exception: " + Utils.getStackTrace(e));
                        } finally {
                            // The finally block rebinds the adapter even when parsing throws, and
                            // clears selections only on a refresh; page counters are updated only
                            // when a page came back.
                            if (TrailListActivity.this != null) {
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

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // Result code 999666 starts a FunctionUpgradeTask with the server message;
                        // every error then keeps the current rows and shows the list's error view.
                        if (resultCode == 999666) {
                            new FunctionUpgradeTask(mContext, errorMessage).execute();
                        }
                        if (TrailListActivity.this != null) {
                            mList.onRefreshComplete();
                            notifyDataSetChanged(mDatas, true);
                            mList.showError(null);
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        if (TrailListActivity.this != null) {
                            mList.onRefreshComplete();
                            notifyDataSetChanged(mDatas, true);
                            mList.showError(null);
                        }
                    }
                }, true);
    }

    private void loadFilterData() {
        if (customerItemsRequestResult != null) {
            customerItemsRequestResult.cancle();
            customerItemsRequestResult = null;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        // Both flags go to the filter-definition request together on every call; a retry repeats
        // the same request.
        params.put("isNew", "1");
        params.put("isLinkage", "1");
        customerItemsRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<List<CustomItem>>>() {
                }.getType(), R.string.action_trail_createSearchView, params,
                new SubRequestCallback<List<CustomItem>>() {
                    @Override
                    public void success(List<CustomItem> items) {
                        emptyView.showContent();
                        initTitle();
                        // The filter items are rebuilt from the server definition with no preset
                        // values, replacing any earlier selection before the first list load.
                        filterItems = FilterUtil.initFilterData(items, null, false);
                        loadData(true);
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        emptyView.showError();
                        if (resultCode == 999666) {
                            new FunctionUpgradeTask(mContext, errorMessage).execute();
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        emptyView.showError();
                    }
                }, true);
    }

    @Override
    public void onItemClick(View contentView, TrailInfo data, int position) {
        // The detail privilege is checked against the logged-in user; the position check guards
        // against a stale index after the list changed.
        if(DataUtils.isPrivileged("Leads", "detail", DataUtils.getUserId())){
        if (position >= 0 && position < mDatas.size()) {
            // The adapter gets the click first; only when it returns false does the detail screen
            // open.
            if (!mAdapter.onItemClick(position)) {
                TrailInfo item = mDatas.get(position);
                toTrailDynamicActivity(item, this);
            }
        }
        }else{
            Utils.showToast("没有查看详情权限");
        }
    }

    @Override
    public void onItemLongClick(View contentView, TrailInfo data, int position) {
        if (position >= 0 && position < mDatas.size())
            mAdapter.onItemLongClick(position);
    }

    @Override
    public void onModuleUser(Long employeeId, String employeeName, boolean isChange) {
        this.employeeId = employeeId;
        if (mAdapter != null) {
            mAdapter.setEmployeeId(employeeId);
            mAdapter.setItems(null);
        }
        if (isChange)
            loadData(true);
    }

    private void showMenu() {
        final List<PopModel> popModelList = loadPopData();
        getBtnCenter().setImageResource(R.mipmap.customer_filter_up_new);
        centerPopupWindow = PopupWindowFactory.createCenterListPopupWindow(this, getCommonBar(), popModelList,
                getTopbarTitle().getText().toString());
        centerPopupWindow.setTopCenterImg(getBtnCenter());
        centerPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                PopModel popModel = popModelList.get(position);
                // Choosing the employee option sets mType to 60 before the picker opens; the
                // reload happens in onActivityResult under request code 7003.
                if (60 == popModel.getType()) {
                    mType = popModel.getType();
                    Intent intent = new Intent(TrailListActivity.this, XCommonEmpActivity.class);
                    intent.putExtra("module", Common.ModuleName.LEADS.getValue());
                    startActivityForResult(intent, 7003);
                } else {
                    // Picking the option already in use does nothing, so the list does not reload
                    // for no change.
                    if (mType != popModel.getType()) {
                        getTopbarTitle().setText(popModel.getTitleRes());
                        mType = popModel.getType();
                        clearAndLoadData();
                    }
                }
                centerPopupWindow.dismiss();
            }
        });
    }

    private List<PopModel> loadPopData() {
        // The options are built once per activity, so the manager check uses the privilege read in
        // onCreate.
        if (popItems == null) {
            {
                popItems = new ArrayList<PopModel>();
                popItems.add(new PopModel(TYPE_ALL, getResources().getString(R.string.trail_all_title)));
                popItems.add(new PopModel(TYPE_MINE, getResources().getString(R.string.trail_mine)));
                if (managerPrivilege[0]) {
                    popItems.add(new PopModel(60, getResources().getString(
                            R.string.trail_sleuser_title)));
                }

            }
        }
        return popItems;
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
    protected void onDestroy() {
        // The pending list request is cancelled so its callbacks cannot touch the list views after
        // destruction.
        if (customersRequestResult != null) {
            customersRequestResult.cancle();
            customersRequestResult = null;
        }

        if (bottomBar != null) {
            bottomBar.destroy();
        }
        super.onDestroy();
    }

    /**
     * Filled by the employee picker through setEmpBundle and read under request code 7003 in
     * onActivityResult, with the chosen employees stored under "sel_data".
     */
    private Bundle selEmpBundle;

    @Override
    public void setEmpBundle(Bundle bundle) {
        this.selEmpBundle = bundle;
    }

    @Override
    public Bundle getEmpBundle() {
        return this.selEmpBundle;
    }
}
