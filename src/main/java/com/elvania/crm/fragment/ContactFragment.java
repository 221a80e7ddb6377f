/*
 * Shows a paged list of customer contacts loaded from the server, in one of two modes picked by
 * the "module" argument: the contacts of a single customer (or high-sea customer), or the user's
 * own contact list with a type menu, sorting, filtering and search. onActivityCreated reads the
 * arguments and starts loadData, which builds the request from getParams or getCustomerParams. Its
 * callback merges each page into custContactsList, mirrors the rows into the local DAO on a
 * single-thread executor, and passes the list to showData. Type menu picks, sort headers, the
 * filter screen, the employee picker, broadcasts and bottom-bar changes all go through
 * clearAndLoadData, which empties the list and reloads page 1.
 */
package com.elvania.crm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.FilterActivity;
import com.elvania.crm.activity.SearchNetWorkActivity;
import com.elvania.crm.activity.XCommonEmpActivity;
import com.elvania.crm.activity.customer.CustomerContactCreateActivity;
import com.elvania.crm.activity.vcard.Camera2Activity;
import com.elvania.crm.activity.vcard.CameraActivity;
import com.elvania.crm.adapter.customer.ContactsAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.CustomerContact;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.SortItem;
import com.elvania.crm.listener.SelEmpSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.customer.CustomerContactDaoImpl;
import com.elvania.crm.util.ContactUtils;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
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
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * Besides the list listeners, it receives user changes from the bottom bar through onModuleUser
 * and, as SelEmpSetAccessible, holds the employee-picker bundle that is read back when request
 * 7003 returns.
 */
public class ContactFragment extends CommonFragment implements PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener, XCommonBottom.OnModuleUserListener, SelEmpSetAccessible {
    /**
     * Request codes checked in onActivityResult; toContactCreate starts its form with
     * REQUEST_CODE_ADD.
     */
    public static final int REQUEST_CODE_DETIALS = 0;
    public static final int REQUEST_CODE_ADD = 1;
    private final Logger logger = LoggerFactory.getLogger(ContactFragment.class);
    // 本地缓存的删除与保存按提交顺序在同一后台线程执行
    private static final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    /**
     * Values 1 and 2 are sent to the server as "selectType"; PopModel entries carry these values,
     * and 60 is used beside them for the multi-employee view.
     */
    final int TYPE_ALL = 0;
    final int TYPE_PARTICIPATED = 1;
    final int TYPE_CHARED = 2;
    final int TYPE_NO_CONTACT_7 = 3;
    final int TYPE_MINE = 4;

    //标题列表
    private List<PopModel> contactTypes;
    private List<PopModel> addMenus;
    /**
     * Handle of the request in flight; loadData cancels it before starting another and onDestroy
     * cancels it too.
     */
    private RequestResult<PageList<CustomerContact>> listContactsRequestResult;
    /**
     * Both come from the server's PageList; a pull-up asks for currentPage + 1, and ListUtil uses
     * the pair to decide whether more can load.
     */
    private int currentPage;
    private int totalPages;

    private PullToRefreshListView xlvContacts;
    private ContactsAdapter contactsAdapter;
    private LinearLayout llSearch;

    /**
     * Stored by the employee picker through setEmpBundle and read when request 7003 returns.
     */
    private Bundle selEmpBundle;

    private TextView tvSortUpdate;
    private TextView tvSortCreate;

    private View sortHead;
    private ViewGroup rootView;
    private XCommonBottom bottomBar;
    private NormalListPopupWindow popupWindow;
    /**
     * Computed by FilterUtil on every loadData and passed to the search screen.
     */
    private String filterString;
    private List<SortItem> sortItems;
    private List<FilterItem> filterItems;
    private ImageView imgCenter;

    /**
     * Starts at TYPE_MINE (4); 60 means the employees picked in XCommonEmpActivity.
     */
    int mType = TYPE_MINE;//左上角选择，0表示全部 ，1表示参与人，2表示负责人,3为7天内未联系的联系人

    /**
     * Holds every page loaded so far; appended pages skip ids that are already present.
     */
    private List<CustomerContact> custContactsList = new ArrayList<CustomerContact>();
    private CustomerContactDaoImpl custContactsDao;

    private View filterBtn;

    /**
     * Sent as "orderBy"; the two sort headers switch it between "updatedDate" and "createdDate".
     */
    private String sortType = "updatedDate";
    /**
     * Sent as "time" only when it is non-empty.
     */
    private String time = "";//过滤时间
    private String module;
    private String itemId;
    private String itemName;
    /**
     * Employees picked for view 60; getParams turns them into "queryOwnerIds".
     */
    private ArrayList<Employee> selEmpList = new ArrayList<Employee>();

    //高级管理员和企业管理员权限
    private Boolean[] managerPrivilege = {false};

    private View searchFromService;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);

        Bundle bundle = getArguments();
        if (bundle != null) {
            module = bundle.getString("module");
            itemId = bundle.getString("itemId");
            itemName = bundle.getString("itemName");
            // employeeId is the inherited field that getEmpId returns and the local cache is keyed
            // by.
            employeeId = bundle.getLong("employeeId");
            if (bundle.getSerializable("data") != null) {
                filterItems = (List<FilterItem>) bundle.getSerializable("data");
            }
        }

        // In customer mode the title is fixed and the bottom bar, search box and sort header are
        // hidden, so only the customer's contacts are listed.
        if (Common.Module.CUSTOMER_HIGHSEA.getName().equals(module) || Common.Module.CUSTOMER.getName().equals(module)) {
            getTopbarTitle().setText(R.string.menu_contacts);
            bottomBar.setVisibility(View.GONE);
            llSearch.setVisibility(View.GONE);
            sortHead.setVisibility(View.GONE);
        } else {
            // Otherwise the employee id comes from the module setting in DataUtils and the centre
            // button becomes the arrow that opens the type menu.
            employeeId = DataUtils.getModuleEmpId(Common.ModuleName.CONTACT);
            getTopbarTitle().setText(R.string.contacts_mine);
            getBtnCenter().setVisibility(View.VISIBLE);
            imgCenter = (ImageView) getBtnCenter();
            imgCenter.setImageResource(R.mipmap.customer_filter_down_new);
        }
        // If the DAO lookup throws, the error is logged and custContactsDao stays null.
        try {
            DBHelper helper = DBHelper.getInstance();
            custContactsDao = (CustomerContactDaoImpl) helper.getDao(CustomerContact.class);
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }

        // 获取登录用户权限：高级管理员（包含主管、全局）和企业管理员
        managerPrivilege = CustomerUtil.getManagermanagerPrivilege(Common.Module.CONTACT);

        // First load of page 1, without the blocking dialog.
        loadData(true, false);

        boolean mIsFromHighseas = Common.Module.CUSTOMER_HIGHSEA.getName().equals(
                module);
        boolean hasContactAddPrivilege = DataUtils.isPrivileged("Contact", "add", DataUtils.getUserId());
        boolean hasContactScanPrivilege = DataUtils.isPrivileged("Contact", "scan", DataUtils.getUserId());
        // The add button appears only outside the high-sea module and only when the user may add
        // or scan contacts.
        if (!mIsFromHighseas) {
            if (hasContactAddPrivilege || hasContactScanPrivilege) {
                setTvRightNextDraw(R.mipmap.common_add);
            }
        }
    }

    @Override
    protected void findView(View view) {
        super.findView(view);
        rootView = (ViewGroup) view.findViewById(R.id.root_view);
        xlvContacts = (PullToRefreshListView) view.findViewById(R.id.xlv_contacts);
        xlvContacts.getRefreshableView().setCacheColorHint(Color.TRANSPARENT);
        // This empty view shows loading, empty and error states; setListener hooks its error click
        // to a reload.
        xlvContacts.setDefaultEmptyView();
        searchFromService = view.findViewById(R.id.search_from_service);

        bottomBar = (XCommonBottom) view.findViewById(R.id.contacts_bottom_bar);
        // Passing this makes the bar report user changes to onModuleUser.
        bottomBar.initData(getActivity(), Common.ModuleName.CONTACT, rootView, this);

        llSearch = (LinearLayout) view.findViewById(R.id.ll_search);
        sortHead = view.findViewById(R.id.sort_header);
        sortHead.setVisibility(View.VISIBLE);

        tvSortUpdate = (TextView) view.findViewById(R.id.sort_header_update);
        tvSortCreate = (TextView) view.findViewById(R.id.sort_header_create);

        // Highlights the update-time header first, matching the default sortType of "updatedDate".
        ContactUtils.changeSelectedStuts(tvSortUpdate, tvSortCreate);

        view.findViewById(R.id.sort_header_create_layout).setOnClickListener(this);
        view.findViewById(R.id.sort_header_update_layout).setOnClickListener(this);

        filterBtn = view.findViewById(R.id.search_filter_layout);
        filterBtn.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setListener() {
        super.setListener();
        xlvContacts.setOnRefreshListener(this);
        // Pauses image loading in the universal image loader while the list scrolls or flings.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true);
        xlvContacts.setOnScrollListener(listener);

        //加载联系人失败，点击刷新视图重新加载数据
        xlvContacts.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData(true, false);
            }
        });
        searchFromService.setOnClickListener(this);
        llSearch.setOnClickListener(this);
        filterBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 搜索
            case R.id.ll_search:
                MobclickAgent.onEvent(getActivity(), "u_search");
                // The search screen gets the current employee id, the current filter string and
                // the contacts already loaded.
                Intent contactSearchIntent = new Intent(getActivity(), SearchNetWorkActivity.class);
                contactSearchIntent.putExtra("search_type", 10004);
                contactSearchIntent.putExtra("search_id", getEmpId());
                contactSearchIntent.putExtra("filter", filterString);
                contactSearchIntent.putExtra("search_old_data", (ArrayList<CustomerContact>) custContactsList);
                startActivity(contactSearchIntent);
                break;
            case R.id.search_filter_layout:
                MobclickAgent.onEvent(getActivity(), "u_screen");
                Intent filterIntent = new Intent(getActivity(), FilterActivity.class);
                if (filterItems != null) {
                    // The filter screen returns its edited items under request code 10002.
                    filterIntent.putExtra("data", (ArrayList<? extends FilterItem>) filterItems);
                }
                filterIntent.putExtra("module", Common.Module.CONTACT.getName());
                startActivityForResult(filterIntent, 10002);
                break;
            case R.id.sort_header_update_layout:
                MobclickAgent.onEvent(getActivity(), "u_Update_time");
                // The adapter is told which date to show, the header highlight swaps, and
                // clearAndLoadData reloads page 1 with the new "orderBy".
                if (contactsAdapter != null) {
                    contactsAdapter.setSortCreatTime(false);
                }
                sortType = "updatedDate";
                ContactUtils.changeSelectedStuts(tvSortUpdate, tvSortCreate);
                clearAndLoadData();
                break;
            case R.id.sort_header_create_layout:
                MobclickAgent.onEvent(getActivity(), "u_Creation_time");
                if (contactsAdapter != null) {
                    contactsAdapter.setSortCreatTime(true);
                }
                sortType = "createdDate";
                ContactUtils.changeSelectedStuts(tvSortCreate, tvSortUpdate);
                clearAndLoadData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results are ignored, so the list stays as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // After either code the list reloads from page 1 with the dialog shown.
                case REQUEST_CODE_DETIALS:
                    searchFromService.setVisibility(View.GONE);
                    loadData(true, true);
                    break;
                case REQUEST_CODE_ADD:
                    loadData(true, true);
                    break;
                case 10002:
                    // filterItems is replaced only when the result carries a "data" extra;
                    // otherwise nothing reloads.
                    if (data != null) {
                        Serializable dataSerializable = data.getSerializableExtra("data");
                        if (dataSerializable != null) {
                            filterItems = (ArrayList<FilterItem>) dataSerializable;
                            clearAndLoadData();
                        }
                    }
                    break;
                case 7003:
                    // The picked employees come from the bundle the picker stored through
                    // setEmpBundle; if it holds none, the previous selection is kept but the list
                    // still reloads and the title shows the names.
                    if (selEmpBundle != null && selEmpBundle.getSerializable("sel_data") != null) {
                        selEmpList.clear();
                        selEmpList.addAll((ArrayList<Employee>) selEmpBundle.getSerializable("sel_data"));
                    }
                    clearAndLoadData();
                    getTopbarTitle().setText(OppoUtil.getEmployeesName(selEmpList));
                    break;
            }
        }
    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightLastClick();
        // From a customer the create form opens at once with that customer prefilled; elsewhere a
        // popup offers the add options the user is allowed.
        boolean mIsFromCustomer = Common.Module.CUSTOMER.getName().equals(module);
        MobclickAgent.onEvent(getActivity(), "u_Commonly_used_function");

        //客户加入联系人
        if (mIsFromCustomer) {
            toContactCreate();
        } else {
            showAddMenus();
        }

    }

    @Override
    protected void onTvLeftClick() {
        getActivity().finish();
    }

    @Override
    protected void onBtnCenterClick() {
        MobclickAgent.onEvent(getActivity(), "u_choice");
        showMenu();
    }

    private void showMenu() {
        // The popup lists getContactTypes with the current title marked, and the centre arrow
        // flips up while it is open.
        popupWindow = PopupWindowFactory.createCenterListPopupWindow(getActivity(), getCommonBar(), getContactTypes(), getTopbarTitle().getText().toString());
        if (imgCenter != null)
            imgCenter.setImageResource(R.mipmap.customer_filter_up_new);
        popupWindow.setTopCenterImg(imgCenter);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                // Picking 60 opens the employee picker and the list reloads when it returns;
                // picking the current type changes nothing; any other type sets the title and
                // mType, then reloads.
                PopModel popModel = contactTypes.get(position);
                // 60：切换查看其他人员
                if (60 == popModel.getType()) {
                    mType = 60;
                    Intent intent = new Intent(getActivity(), XCommonEmpActivity.class);
                    intent.putExtra("module", Common.ModuleName.CONTACT.getValue());
                    ContactFragment.this.startActivityForResult(intent, 7003);
                } else if (mType != popModel.getType()) {
                    getTopbarTitle().setText(popModel.getTitleRes());
                    mType = popModel.getType();
                    clearAndLoadData();
                }
                // Uses mType after the update, so picking "mine" (4) or 60 sends no analytics
                // event.
                dealMobclickAgent(mType);
                popupWindow.dismiss();
            }
        });

    }


    /**
     * Maps types 0 to 3 to analytics event names; any other value leaves code null and hasLength
     * skips the event.
     */
    private void dealMobclickAgent(int type) {
        String code = null;
        switch (type) {
            case TYPE_ALL:
                code = "u_All_contacts";
                break;
            case TYPE_PARTICIPATED:
                code = "u_Participating_contact";
                break;
            case TYPE_CHARED:
                code = "u_Responsible_contact";
                break;
            case TYPE_NO_CONTACT_7:
                code = "u_Seven_days_follow-up_contact";
                break;
            default:
                break;
        }
        if (StringUtils.hasLength(code)) {
            MobclickAgent.onEvent(getActivity(), code);
        }
    }

    //标题列表
    private List<PopModel> getContactTypes() {
        // Built once and cached, so the order is all, mine, in charge, participated, 7-day;
        // showMenu maps a popup position straight to this index, and entry 60 is added only if the
        // privilege held when the list was first built.
        if (contactTypes == null) {
            Resources resources = getResources();
            contactTypes = new ArrayList<PopModel>();

            contactTypes.add(new PopModel(TYPE_ALL, resources.getString(R.string.contacts_all)));
            contactTypes.add(new PopModel(TYPE_MINE, resources.getString(R.string.contacts_mine)));
            contactTypes.add(new PopModel(TYPE_CHARED, resources.getString(R.string.contacts_charded)));
            contactTypes.add(new PopModel(TYPE_PARTICIPATED, resources.getString(R.string.contacts_participated)));
            contactTypes.add(new PopModel(TYPE_NO_CONTACT_7, resources.getString(R.string.contacts_no_contact_7)));
            // 企业管理员和高级管理员可以切换查看多人联系人数据
            if (managerPrivilege[0]) {
                contactTypes.add(new PopModel(60, resources.getString(R.string.contacts_sel_user)));
            }

        }
        return contactTypes;
    }


    //新增菜单
    private List<PopModel> getAddMenus() {
        // Cached after the first build; each entry depends on its own privilege, so the list can
        // hold zero, one or two items.
        if (addMenus == null) {
            Resources resources = getResources();
            addMenus = new ArrayList<>();
            //配置权限
            //新增
            boolean hasContactAddPrivilege = DataUtils.isPrivileged("Contact", "add", DataUtils.getUserId());
            //名片扫描
            boolean hasContactScanPrivilege = DataUtils.isPrivileged("Contact", "scan", DataUtils.getUserId());
            if (hasContactAddPrivilege) {
                addMenus.add(new PopModel(resources.getString(R.string.contacts_add_contacts_manually), R.mipmap.contact_white));
            }
            if (hasContactScanPrivilege) {
                addMenus.add(new PopModel(resources.getString(R.string.contacts_add_contacts_scan), R.mipmap.scan_white));
            }
        }
        return addMenus;
    }

    private void toContactCreate() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), CustomerContactCreateActivity.class);
        // From a customer the form gets that customer's id and name; otherwise the owner is the
        // logged-in user.
        if (Common.Module.CUSTOMER.getName().equals(module)) {
            intent.putExtra("customerId", itemId);
            intent.putExtra("customerName", itemName);
        } else {
            intent.putExtra("employeeId", DataUtils.getUserId());
        }
        startActivityForResult(intent, REQUEST_CODE_ADD);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.contacts;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(true, false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Requests the next page and appends it to what is already shown.
        loadData(false, false);
    }

    @Override
    public void setEmpBundle(Bundle bundle) {
        selEmpBundle = bundle;
    }

    @Override
    public Bundle getEmpBundle() {
        return selEmpBundle;
    }

    /**
     * Shows the empty list right away, so old rows vanish before page 1 of the new query arrives.
     */
    private void clearAndLoadData() {
        if (custContactsList == null) {
            custContactsList = new ArrayList<CustomerContact>();
        } else {
            custContactsList.clear();
        }
        showData(custContactsList);//显示空
        loadData(true, false);
    }

    private Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();

        // Page size is fixed at 20.
        params.put("pagesize", String.valueOf(20L));
        // TYPE_CHARED and TYPE_PARTICIPATED add "selectType" and then fall through into TYPE_MINE,
        // so both also filter by the current user; for example mType 2 sends selectType=2 and
        // queryOwnerIds=<user id>. TYPE_ALL sends no owner filter.
        switch (mType) {
            case TYPE_CHARED:
            case TYPE_PARTICIPATED:
                params.put("selectType", String.valueOf(mType));
            case TYPE_MINE:
                params.put("queryOwnerIds", "" + DataUtils.getUserId());
                break;
            case TYPE_NO_CONTACT_7:
                params.put("day", "7");
                params.put("queryOwnerIds", "" + DataUtils.getUserId());
                break;
            case 60:
                // With no picked employees the string is empty and "queryOwnerIds" is left out.
                String queryOwnerIds = OppoUtil.getQueryOwnerIds(selEmpList);
                if (StringUtils.hasLength(queryOwnerIds)) {
                    params.put("queryOwnerIds", queryOwnerIds);
                }
                break;
            default:
                break;
        }

        params.put("orderBy", sortType);
        if (!TextUtils.isEmpty(time)) {
            params.put("time", time);
        }

        // "desc" is "1" when the selected sort header carries a tag under its own id, otherwise
        // "0".
        Object isSortUpdate;
        if (tvSortUpdate.isSelected()) {
            isSortUpdate = tvSortUpdate.getTag(tvSortUpdate.getId());
        } else {
            isSortUpdate = tvSortCreate.getTag(tvSortCreate.getId());
        }
        params.put("desc", isSortUpdate == null ? "0" : "1");

        return params;
    }

    private Map<String, String> getCustomerParams() {
        Map<String, String> params = new HashMap<String, String>();
        // Customer mode sends only the customer id and the employee id; loadData then adds
        // "curpage".
        params.put("id", itemId);
        params.put("CONSTANT_OWNERID", String.valueOf(employeeId));

        return params;
    }

    @SuppressWarnings("unchecked")
    public void loadData(final boolean refresh, boolean catche) {
        // Cancelling the old request keeps a slower, older response from overwriting the newer
        // query's list.
        if (listContactsRequestResult != null) {
            listContactsRequestResult.cancle();
            listContactsRequestResult = null;
        }
        xlvContacts.showLoading(null);
        // catche only controls the blocking dialog; the list shows its loading state either way.
        if (catche) {
            showDialog();
        }

        Map<String, String> params;
        int action;
        // The module picks both the parameters and the action string resource that
        // HttpRequestProxy sends.
        if (Common.Module.CUSTOMER_HIGHSEA.getName().equals(module) || Common.Module.CUSTOMER.getName().equals(module)) {
            params = getCustomerParams();
            action = R.string.action_customer_load_contacts;
        } else {
            params = getParams();
            action = R.string.action_contact_listView;
        }

        // A refresh asks for page 1; otherwise the next page, e.g. currentPage 3 gives curpage 4.
        if (refresh) {
            params.put("curpage", String.valueOf(1));
        } else {
            params.put("curpage", String.valueOf(currentPage + 1));
        }
        // FilterUtil gets both the filter items and the params map, and its returned string is
        // kept for the search screen.
        filterString = FilterUtil.getFilterList(filterItems, params);
        // 获取记录
        Type valueType = new TypeToken<Result<PageList<CustomerContact>>>() {
        }.getType();

        listContactsRequestResult = HttpRequestProxy.getInstance().request(valueType, action, params, new SubRequestCallback<PageList<CustomerContact>>() {
            @Override
            public void success(PageList<CustomerContact> result) {
                try {
                    currentPage = result.getCurrentPage();
                    totalPages = result.getTotalPages();
                    List<CustomerContact> resultData = result.getItems();
                    // On refresh the cached rows for this employee are queued for deletion and the
                    // list is emptied before the new page merges in.
                    if (refresh) {
                        deleteLocalDataByUserId(getEmpId());
                        custContactsList.clear();
                    }
                    if (resultData != null && resultData.size() > 0) {
                        // Ids already in the list are skipped: with ids 1 and 2 loaded and a page
                        // of 2 and 3, only 3 is appended, though the whole page is still saved
                        // locally.
                        ArrayList<Long> tempKey = new ArrayList<Long>();
                        for (CustomerContact cc : custContactsList) {
                            tempKey.add(cc.getId());
                        }
                        for (CustomerContact cc : resultData) {
                            if (!tempKey.contains(cc.getId())) {
                                custContactsList.add(cc);
                            }
                        }
                        saveOrUpdateLocalData(resultData);
                    }

                } catch (Exception e) {
                    logger.error(Utils.getStackTrace(e));
                } finally {
                    // Runs even if parsing threw, so the dialog closes, the refresh ends and
                    // load-more is updated; showData is skipped once the fragment has no activity.
                    dismissDialog();
                    xlvContacts.onRefreshComplete(true);
                    ListUtil.setListCanLoadMore(xlvContacts, totalPages, currentPage);
                    xlvContacts.showEmpty(null);
                    if (getActivity() != null) {
                        showData(custContactsList);
                    }
                }

            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                // Rows already loaded stay on screen; with none loaded, an empty list is shown so
                // the adapter exists, and tapping the error view reloads page 1.
                dismissDialog();
                xlvContacts.onRefreshComplete();
                xlvContacts.showError(null);
                if (custContactsList == null || custContactsList.size() == 0) {
                    showData(new ArrayList<CustomerContact>());
                }
            }

            @Override
            public void serverFailure(RetrofitError error) {
                // Same handling as responseError, for transport failures reported by Retrofit.
                dismissDialog();
                xlvContacts.onRefreshComplete();
                xlvContacts.showError(null);
                if (custContactsList == null || custContactsList.size() == 0) {
                    showData(new ArrayList<CustomerContact>());
                }
            }
        }, true);
    }

    /**
     * Reads the cached contacts for the current employee off the main thread. When rows exist,
     * paging is set from getLocalPageCount and totalPages is one higher, so pull-up can still
     * load; an empty cache falls back to a network load with the dialog.
     */
    class LoadLocalData extends AsyncTask<String, String, List<CustomerContact>> {
        @Override
        protected List<CustomerContact> doInBackground(String... arg0) {
            List<CustomerContact> list = custContactsDao.getDataByUserId(getEmpId());
            return list;
        }

        @Override
        protected void onPostExecute(List<CustomerContact> result) {
            if (result != null && result.size() > 0) {
                custContactsList = result;
                currentPage = getLocalPageCount(result);
                totalPages = currentPage + 1;
                showData(result);
            } else {
                loadData(true, true);
            }
        }
    }

    /**
     * The adapter is created once, with this fragment and the module; later calls swap in the list
     * and employee id and notify it.
     */
    private void showData(List<CustomerContact> resultForUI) {
        if (contactsAdapter == null) {
            contactsAdapter = new ContactsAdapter(getActivity(), this, resultForUI, getEmpId(), module);
            xlvContacts.setAdapter(contactsAdapter);
        } else {
            contactsAdapter.setContactList(resultForUI, getEmpId());
            contactsAdapter.notifyDataSetChanged();
        }
        // Every path through here closes the dialog.
        dismissDialog();
    }

    /**
     * The parameter shadows the field of the same name; callers pass the page just received, not
     * the whole list.
     */
    private void saveOrUpdateLocalData(final List<CustomerContact> custContactsList) {
        // Writes run on one background thread in the order they are submitted, so the delete of
        // a refresh always runs before that refresh's save.
        dbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (CustomerContact scr : custContactsList) {
                    custContactsDao.saveOrUpdate(scr);
                }
            }
        });
    }

    private void deleteLocalDataByUserId(final Long ownerId) {
        // ownerId is captured when the task is queued, so a later change of employeeId does not
        // change which rows this delete removes.
        dbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                custContactsDao.deleteDataByUserId(ownerId);
            }
        });
    }

    /**
     * Returns the inherited employeeId, set from the arguments, from DataUtils or by onModuleUser.
     */
    private Long getEmpId() {
        return employeeId;
    }

    /* 广播接收器 */
    @Override
    protected void onBroadcastReceive(String action, Bundle extras) {
        // Any registered action clears the list and reloads page 1; the extras are not read.
        clearAndLoadData();
    }

    /* 注册广播 */
    @Override
    protected List<String> getActionsLocal() {
        // The actions this fragment handles in onBroadcastReceive: removal and update of contact
        // info.
        List<String> actions = new ArrayList<String>();
        actions.add("com.action.contact.info.remove");
        actions.add("com.action.contact.info.update");
        return actions;
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps the callback from touching views after the fragment is gone.
        if (listContactsRequestResult != null) {
            listContactsRequestResult.cancle();
            listContactsRequestResult = null;
        }
        if (bottomBar != null) {
            bottomBar.destroy();
        }
        super.onDestroy();
    }

    private void showAddMenus() {
        final List<PopModel> menus = getAddMenus();
        popupWindow = PopupWindowFactory.createNormalListPopupWindow(getActivity(), getCommonBar(), menus);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PopModel item = menus.get(position);
                // Dispatches on the icon rather than the position, so it works whichever subset of
                // add options the privileges left.
                switch (item.getIconRes()) {
                    case R.mipmap.contact_white:
                        toContactCreate();
                        break;
                    case R.mipmap.scan_white:
                        Intent intent = new Intent();
                        // Camera2Activity is used from Lollipop (API 21), where the camera2 API
                        // exists; older devices get CameraActivity. It is started without a
                        // request code, so returning does not reload the list.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            intent.setClass(getContext(), Camera2Activity.class);
                        } else {
                            intent.setClass(getContext(), CameraActivity.class);
                        }
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                popupWindow.dismiss();
            }
        });
    }

    @Override
    public void onModuleUser(Long employeeId, String employeeName, boolean changed) {
        // The id is always stored; the list reloads only when the bar reports a change.
        this.employeeId = employeeId;
        if (changed) {
            clearAndLoadData();
        }
    }

    public XCommonBottom getBottomBar() {
        return bottomBar;
    }
}
