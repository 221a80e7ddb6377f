/*
 * Shows the company's employees as an alphabetical list that can be browsed as an address book or
 * used to pick one or many people for another screen. onCreate reads the intent, then initData
 * finds the calling screen and copies its filter and preselected sets. handleDataSource then loads
 * departments from the server, flattens them into non-deleted employees, drops the filtered ones
 * and fills ContactsAdapter. The adapter's selected list holds the selection; every change is
 * mirrored into the horizontal strip of chosen people and the count on the confirm button. The
 * result goes back to the caller as an id list (DYNAMIC) or written into the caller's
 * SearchDataSetAccessible, and searchDataSetHolder carries the selection to and from the
 * department page.
 */
package com.elvania.crm.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.netease.notification.FileUploaded;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.adapter.ContactsAdapter;
import com.elvania.crm.adapter.ContactsRecyclerAdapter;
import com.elvania.crm.adapter.SearchAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.ResizeLinearLayout;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.sortlist.SideBar;
import com.elvania.crm.widget.sortlist.SuspendingHeaderListView;
import com.elvania.saas.crm.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the contact picker and, through SearchDataSetAccessible, as a data holder that a
 * department page it starts can read and write after finding this instance by class name.
 */
public class ContactsActivity extends CommonActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        SideBar.OnTouchingLetterChangedListener, SearchDataSetAccessible<Employee>
{
    private SuspendingHeaderListView listView;
    private LinearLayout llGroupHeader;

    private ContactsAdapter adapter;
    private ContactsRecyclerAdapter recyclerAdapter;

    private View contactsHeader;
    private LinearLayout llDepartment;
    private LinearLayout llGroups;

    private TextView tv_show;
    private SideBar sideBar;
    private XClearEditText xSearch;
    private ListView maskLayerView;
    private SearchAdapter searchAdapter;
    private Button btnCacel;

    // 非通讯录模式下使用
    private LinearLayout llConfirm;
    private Button btnConfirm;

    // 联系人头部已选中GridView
    private RecyclerView gvContacts;

    /**
     * A Common.Module value, always compared through getValue(); ADDRESSBOOK (the default) means
     * browsing only, and any other value turns on selection and the confirm bar.
     */
    private int module;
    /**
     * The full list on screen after filtered people are removed; changeList searches it and the
     * select-all and all-checked logic compare against its size.
     */
    private ArrayList<Employee> employees = new ArrayList<Employee>();
    // 是否单选
    private boolean radio;
    // 全选icon状态
    private boolean isAllChecked = false;
    // 排除自己
    private boolean exceptme;
    // 调用方页面，从中获取过滤及已选集合
    private Activity callingActivity;

    // 当前已经筛选的员工集合
    private ArrayList<Employee> filterEmps = new ArrayList<Employee>();
    // 当前已经选择的员工集合
    private ArrayList<Employee> selectedEmps = new ArrayList<Employee>();

    // The base data update receiver reloads the list from the local employees through it.
    private EmployeeDaoImpl employeeDao = EmployeeDaoImpl.getInstance();

    /**
     * When false, list taps do not select, and the confirm, select-all, department and group
     * entries are hidden, leaving a read-only view.
     */
    private boolean clickable = true;
    /**
     * Passed in by the caller, forwarded to GroupsActivity and put back into the result intent by
     * setTaskResult.
     */
    private FileUploaded fileInfo;

    // 当选择员工人是直接从网络加载的
    private boolean is_load_data_from_net;

    /**
     * Staging area for the selection while OrganizationActivity is open; request 7001 reads it
     * back and copies it to the caller.
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();

    private BroadcastReceiver baseDataUpdateReceiver;

    /**
     * Hides the letter side bar while the soft keyboard is shown, so it does not sit over the
     * shrunken layout.
     */
    private ResizeLinearLayout.OnLinearLayoutResizeListener  resizeListener = new ResizeLinearLayout.OnLinearLayoutResizeListener() {
		@Override
		public void onResize(boolean isSoftKeyBoardShow, int softKeyboardHeight) {
            setSideBarStatus(isSoftKeyBoardShow);
		}
	};

    /** intent 中来源页面的 key */
    public static final String FROM_WHERE = "from_where";
    private String currentFromWhere;

    /** 来自于其他页面转送过来的团队成员数据 */
    public static final String TEAM_MEMBER_DATA = "team_member_data";
    public List<Employee> mReceiverDataFromOtherPage;

    public static final String IS_LOAD_DATA_FROM_NET = "is_load_data_from_net";
    /**
     * Points at the live screen between onCreate and onDestroy and is null otherwise.
     */
    public static ContactsActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(getResources().getString(R.string.mail_select_contacts));
        // Extras are read before initData, and initData also touches the views bound in findView,
        // so those must already be in place here.
        handleIntent(getIntent());
        initData();
        // Registered last, after initData has set up the adapter that the receiver's showData call
        // reuses.
        registerBaseDataUpdateReceiver();
    }

    private void handleIntent(Intent intent){
    	is_load_data_from_net = intent.getBooleanExtra(IS_LOAD_DATA_FROM_NET, false);
		currentFromWhere  = intent.getStringExtra(FROM_WHERE);

		Bundle dataBundle = intent.getBundleExtra(TEAM_MEMBER_DATA);
		if(dataBundle != null ){
			// An unchecked cast: whatever is stored under "data" must be a List, otherwise this
			// throws ClassCastException.
			mReceiverDataFromOtherPage = (List<Employee>) dataBundle.get("data");
		}
	}

    @Override
    protected void onDestroy()
    {
        // Unregisters once and nulls the field, so the same receiver is never unregistered twice.
        if (baseDataUpdateReceiver != null)
        {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(baseDataUpdateReceiver);
            baseDataUpdateReceiver = null;
        }

        super.onDestroy();
        // Cleared after the superclass call, so the static reference only lives as long as the
        // screen.
        instance = null;
        callingActivity = null;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                // Result from OrganizationActivity (started from the department entry). In
                // selection modes the holder's selected set, which that page may have replaced
                // through this screen's SearchDataSetAccessible methods, is handed to the caller,
                // and the child's intent is forwarded as this screen's result.
                case 7001:
                    if (module != Common.Module.ADDRESSBOOK.getValue())
                    {
                        // 设置筛选好的人
                        if (this.callingActivity != null && this.callingActivity instanceof SearchDataSetAccessible)
                        {
                            ((SearchDataSetAccessible) callingActivity).clear();
                            ((SearchDataSetAccessible) callingActivity)
                                    .setSelectedDataSet(searchDataSetHolder.getSelectedDataSet());
                        }

                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
                // Refreshes the list and strip from the holder's selected set; with nothing
                // selected only the button text changes, to a count of 0.
                case 7002:
                    if (intent != null)
                    {
                    	List<Employee> selecItem = searchDataSetHolder.getSelectedDataSet();

                        if (selecItem.size() > 0 && adapter != null)
                        {
                            // Casts to ArrayList, so the holder must have been given an ArrayList
                            // or this throws ClassCastException.
                            adapter.setSelectedEmps((ArrayList<Employee>) selecItem);
                            adapter.notifyDataSetChanged();
                            initRecyclerAdapter((ArrayList<Employee>) selecItem);
                        }

                        setConfirmText(selecItem.size());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void findView()
    {
        super.findView();
        listView = (SuspendingHeaderListView) findViewById(R.id.xlv_contacts);
        // Pull-to-refresh is turned off; the wrapped ListView is only used for its suspending
        // section header.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        contactsHeader = View.inflate(this, R.layout.contacts_header, null);
        // Uses the same id as llGroups below, so both fields refer to one view.
        llGroupHeader = (LinearLayout) contactsHeader.findViewById(R.id.ll_groups);
        // Header views shift item positions; onItemClick and onTouchingLetterChanged add or
        // subtract getHeaderViewsCount to make up for this.
        listView.getRefreshableView().addHeaderView(contactsHeader);

        View susView = findViewById(R.id.text_contacts_header_index);
        listView.setSuspendingView(susView, (TextView) susView);

        llDepartment = (LinearLayout) contactsHeader.findViewById(R.id.ll_department);
        llGroups = (LinearLayout) contactsHeader.findViewById(R.id.ll_groups);

        tv_show = (TextView) findViewById(R.id.tv);
        sideBar = (SideBar) findViewById(R.id.sideBar);

        sideBar.setTextView(tv_show);
        sideBar.setShowHeader(true);

        maskLayerView = (ListView) findViewById(R.id.mask_layer_view);
        xSearch = (XClearEditText) findViewById(R.id.xSearch);
        // Not focusable at first, so the first tap fires onClick and opens the search overlay
        // rather than starting to type.
        xSearch.setFocusableInTouchMode(false);

        btnCacel = (Button) findViewById(R.id.btn_cancel);
        btnCacel.setVisibility(View.GONE);

        llConfirm = (LinearLayout) findViewById(R.id.ll_confirm);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        gvContacts = (RecyclerView)findViewById(R.id.gv_contacts);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The chosen-people strip scrolls sideways.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        gvContacts.setLayoutManager(layoutManager);
        
        ResizeLinearLayout rootLayout = (ResizeLinearLayout) findViewById(R.id.me_contacts_rootLayout);
        rootLayout.setOnLinearLayoutResizeListener(resizeListener);

    }

    @Override
    protected void setListener()
    {
        super.setListener();
        xSearch.setOnClickListener(this);
        llDepartment.setOnClickListener(this);
        llGroups.setOnClickListener(this);
        maskLayerView.setOnItemClickListener(this);
        btnCacel.setOnClickListener(this);
        xSearch.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // An empty field becomes null, which changeList treats as a cleared search.
                String keyString = StringUtils.hasLength(s) ? s.toString() : null;
                changeList(keyString);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }

        });
        btnConfirm.setOnClickListener(this);
        sideBar.setOnTouchingLetterChangedListener(this);
    }

    @Override
    protected void onTvLeftClick()
    {
        finish();
    }

    @Override
    protected void onTvRightNextClick()
    {
        // Select-all toggles on each tap; the else branch runs both when it turns off and when
        // there is no one to select.
        isAllChecked = !isAllChecked;
        if (isAllChecked && employees != null && employees.size() > 0)
        {
            // With exceptme, the current user is taken out of employees for good; the break right
            // after remove stops the for-each before it would step over the changed list.
            for (Employee employee : employees)
            {
                if (exceptme && employee != null && employee.getId() != null
                        && employee.getId().equals(DataUtils.getUserId()))
                {
                    this.employees.remove(employee);
                    break;
                }
            }
            // The selection is set to the employees list itself.
            adapter.setSelectedEmps(employees);
        }
        else
        {
            adapter.setSelectedEmps(new ArrayList<Employee>());
        }
        adapter.notifyDataSetChanged();
        // Updates the strip, the button count and the select-all label to match.
        addEmpToGridView();
    }

    private void initData()
    {
        try
        {
            module = getIntent().getIntExtra("module", Common.Module.ADDRESSBOOK.getValue());
            radio = getIntent().getBooleanExtra("radio", false);
            exceptme = getIntent().getBooleanExtra("exceptme", false);
            // Together with the caller's class name, used to look up the exact calling instance;
            // it is 0 when not supplied.
            int callingActivityHashCode = getIntent().getIntExtra("hash_code", 0);
            // getCallingActivity is non-null only when this screen was started with
            // startActivityForResult.
            if (getCallingActivity() != null){
            	this.callingActivity = MainApplication.getInstance().getActivity(getCallingActivity().getClassName(),
                        callingActivityHashCode);
            }

            // Fallback when the caller passed its class name as an extra, as this screen does when
            // it opens OrganizationActivity.
            if(callingActivity == null){
            	String callingActivityStr = getIntent().getStringExtra("callingActivity");
                if (StringUtils.hasLength(callingActivityStr))
                {

                    this.callingActivity = MainApplication.getInstance().getActivity(callingActivityStr, callingActivityHashCode);
                }
            }
            

            // The caller's sets are copied into this screen's lists, so later removeAll and clear
            // calls here work on those lists rather than the ones the caller returned.
            if (this.callingActivity != null && this.callingActivity instanceof SearchDataSetAccessible)
            {
            	filterEmps.addAll(((SearchDataSetAccessible) callingActivity).getFilterDataSet());
            	selectedEmps.addAll(((SearchDataSetAccessible) callingActivity).getSelectedDataSet());
                
            } else
            {
                filterEmps = new ArrayList<Employee>();
                selectedEmps = new ArrayList<Employee>();
                
            }

            clickable = getIntent().getBooleanExtra("clickable", true);
            fileInfo = (FileUploaded) getIntent().getSerializableExtra("fileInfo");
            // Groups are hidden unless the caller passes false.
            boolean isHideGroup = getIntent().getBooleanExtra("isHideGroup", true);
            
            if (isHideGroup)
                llGroupHeader.setVisibility(View.GONE);
            else
                llGroupHeader.setVisibility(View.VISIBLE);

            if (module != Common.Module.ADDRESSBOOK.getValue())
            {
                // Select-all is offered only in multi-select.
                if (!radio)
                    setTvRightNextText(R.string.mail_center_bottom_check);

                llConfirm.setVisibility(View.VISIBLE);
                if (clickable)
                {
                    listView.setOnItemClickListener(this);
                }
                else
                {
                    btnConfirm.setVisibility(View.GONE);
                    getTvRightNext().setVisibility(View.GONE);
                    llDepartment.setVisibility(View.GONE);
                    llGroups.setVisibility(View.GONE);
                }
            }

            // For CUSTEMP the confirm button reads "save" and starts selected, because
            // setTaskResult accepts an empty choice in that module.
            if (module == Common.Module.CUSTEMP.getValue())
            {
                btnConfirm.setText(R.string.save);
                btnConfirm.setSelected(true);
            }
            // Called with the still-empty list so the adapter exists before handleDataSource,
            // initSelectItem and addEmpToGridView use it.
            showData(employees);

            handleDataSource();
        }
        catch (Exception e)
        {
            logger.error(Utils.getStackTrace(e));
        }
    }
    
    private void handleDataSource() throws SQLException
    {
    	// The TypeToken gives the full generic type so the response body can be read as a Result
    	// wrapping a List of Department.
    	RequestResult<List<Department>> departsRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<List<Department>>>(){}.getType(),
                R.string.act_im_address_book_get_depart_full_info, null, null,true);
    	if(departsRequestResult != null){
    		try{
        		// The code from the server must map to SUCCESS_OK; otherwise nothing on screen
        		// changes.
        		if (departsRequestResult!= null && departsRequestResult.getResultData() != null
                        && Common.HttpStatusCode.SUCCESS_OK.equals(Common.HttpStatusCode.valueOf(departsRequestResult.getResultCode())))
                {	
        			// The loop below works on a serialised copy of the department list, not on the
        			// instance held by the result.
        			List<Department> departments = (List<Department>) listClone(departsRequestResult.getResultData());
        			 List<Employee> localEmps = new ArrayList<Employee>();
        			// Flattens every department's user list, keeping only employees whose deleted
        			// flag is exactly "N"; someone listed in two departments is added twice, and a
        			// null user list throws and lands in the catch below.
        			for (Department item : departments) {
        				List<Employee> userList = item.getUserList();
        				for (Employee employee : userList) {
        					if("N".equals(employee.getDeleted())){
        						localEmps.add(employee);
        					}
						}
					}
        			
                    // Cleared only after a good response, so a failed call leaves the current list
                    // in place.
                    employees.clear();
                    if (localEmps != null && localEmps.size() > 0)
                    {
                        // With a single employee in IM the select-all text is set to 0, which
                        // hides that action.
                        if (module == Common.Module.IM.getValue() && localEmps.size() == 1)
                            setTvRightNextText(0);

                        if (filterEmps != null)
                        {
                        	// removeAll matches on Employee.equals, so filtered people must
                        	// compare equal to the server's objects to be dropped.
                        	localEmps.removeAll(filterEmps);
                        }

                        employees.addAll(localEmps);
                        showData(employees);
                        initSelectItem();
                    }
                }
        	}catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Deep-copies a list by writing it to an in-memory object stream and reading it back; the list
     * and all its elements must be Serializable, otherwise NotSerializableException (an
     * IOException) is thrown.
     */
    @SuppressWarnings("unchecked")
	public Object listClone(List dataList) throws IOException, ClassNotFoundException{
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();     
    	ObjectOutputStream out = new ObjectOutputStream(buffer);     
    	//将当前集合写入out
    	out.writeObject(dataList);     
    	//将当前集合转成输入流
    	ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buffer.toByteArray()));  
    	return in.readObject();
    }

    /**
     * Same steps as handleDataSource but reads from the local database, and replaces employeeDao
     * with the DAO that DBHelper gives for Employee.
     */
    private void loadEmployeeFromLocal() throws SQLException
    {
        // 加载本地员工数据
        employeeDao = (EmployeeDaoImpl) DBHelper.getInstance().getDao(Employee.class);

        List<Employee> localEmps = null;

        employees.clear();
        localEmps = employeeDao.getAllData();

        if (localEmps != null && localEmps.size() > 0)
        {

            if (module == Common.Module.IM.getValue() && localEmps.size() == 1)
                setTvRightNextText(0); // IM模块默认隐藏全选按钮

            if (filterEmps != null)
            {
                localEmps.removeAll(filterEmps);
            }

            employees.addAll(localEmps);

            showData(employees);
            initSelectItem();
        }
    }

    /**
     * Builds the adapter on first use and afterwards only swaps its items, so the selected set the
     * adapter keeps survives reloads.
     */
    private void showData(List<Employee> employees)
    {
        if (adapter == null)
        {
            adapter = new ContactsAdapter(this, employees, module, exceptme, false);
            listView.setAdapter(adapter);
        }
        else
        {
            adapter.setItems(employees, module);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The overlay adapter gets the main adapter's selected list, so search results show who is
     * already chosen; the main adapter must exist first.
     */
    private void showSearchData(List<Employee> employees)
    {
        if (searchAdapter == null)
        {
            searchAdapter = new SearchAdapter(this, employees, module, exceptme);
            // 将已选中人员一起传入查询界面
            searchAdapter.setSelectedEmps(this.adapter.getSelectedEmps());
            maskLayerView.setAdapter(searchAdapter);
        }
        else
        {
            searchAdapter.setItems(employees);
            // 将已选中人员一起传入查询界面
            searchAdapter.setSelectedEmps(this.adapter.getSelectedEmps());
            searchAdapter.notifyDataSetChanged();
        }
    }

    // 初始化选择的人
    private void initSelectItem()
    {
        if (selectedEmps != null && selectedEmps.size() > 0)
        {
            // Seeds the adapter's selection with the caller's preselected list once; the list is
            // then emptied, so a later reload keeps what was selected on this screen.
            adapter.setSelectedEmps(selectedEmps);
            selectedEmps.clear();
            adapter.notifyDataSetChanged();
            addEmpToGridView();
        }
    }

    /**
     * Reloads the list whenever the app sends the base-data update broadcast through
     * LocalBroadcastManager.
     */
    private void registerBaseDataUpdateReceiver()
    {
        baseDataUpdateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Reloads from the local database.
                employees.clear();

                List<Employee> localEmps = null;
                if (employeeDao != null)
                    localEmps = employeeDao.getAllData();

                if (localEmps != null && localEmps.size() > 0)
                {
                    if (filterEmps != null)
                    {
                        localEmps.removeAll(filterEmps);
                    }

                    employees.addAll(localEmps);
                    showData(employees);
                    initSelectItem();
                }
            }
        };

        IntentFilter filter = new IntentFilter("com.elvania.crm.BASE_DATA_UPDATE");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(baseDataUpdateReceiver, filter);
    }

    @Override
    protected int getLayoutResID()
    {
        return R.layout.me_contacts;
    }

	/**
	 * All five SearchDataSetAccessible methods delegate to searchDataSetHolder, which is how
	 * OrganizationActivity reads and writes the selection.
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

    @Override
    public void onClick(View view)
    {
        Intent intent;
        switch (view.getId())
        {
            case R.id.xSearch:
                MobclickAgent.onEvent(this, "i_Search_personnel_input_box");
                showSearchView();
                break;
            case R.id.btn_cancel:
                hideSearchView();
                break;
            case R.id.btn_confirm:
                // Confirm does nothing in ADDRESSBOOK, returns ids in DYNAMIC and hands the
                // selection to the caller in every module listed with setTaskResult.
                switch (Common.Module.valueOf(module))
                {
                    case ADDRESSBOOK:
                        break;
                    case DYNAMIC:
                        backToDynamic();
                        break;
                    case IM:
                    case SCHEDULED:
                    case APPROVAL:
                    case CUSTOMER:
                    case CUSTEMP:
                    case TRAIL:
                    case opportunity:
                    case CONTRACT:
                    case MARKET_ACT:
                    case CALENDAR:
                        setTaskResult();
                        break;
                    default:
                        break;
                }
                break;

            case R.id.ll_department:
                MobclickAgent.onEvent(this, "i_department");
                intent = new Intent(this, OrganizationActivity.class);
                intent.putExtra("module", module);
                intent.putExtra("radio", radio);
                // Copies all of this screen's extras; the exceptme and callingActivity values put
                // after this call override any copied ones.
                intent.putExtras(getIntent());

                // 保存当前已选中用户至全局
                this.searchDataSetHolder.clear();
                // The selection and filter are staged in the holder so the department page can
                // reach them through this screen.
                this.searchDataSetHolder.setSelectedDataSet(this.adapter.getSelectedEmps());
                this.searchDataSetHolder.setFilterDataSet(this.filterEmps);

                intent.putExtra("exceptme", exceptme);
                intent.putExtra("callingActivity", ContactsActivity.class.getName());
                // Request code 7001 is handled in onActivityResult.
                startActivityForResult(intent, 7001);
                break;
            case R.id.ll_groups:
                MobclickAgent.onEvent(this, "i_group");
                intent = new Intent(this, GroupsActivity.class);
                // Groups are opened without a result, so nothing chosen there returns here.
                intent.putExtra("fileInfo", fileInfo);
                startActivity(intent);
                break;

        }
    }

    /**
     * Case-insensitive substring match on display name; for example, the key "an" matches "Anna"
     * and "Joan". Matches go to the search overlay, and an empty key restores the full list.
     */
    private void changeList(String keyString)
    {
        if (adapter != null)
        {
            // These locals hide the field of the same name; the field is only read in the loop.
            List<Employee> employees = new ArrayList<Employee>();
            List<Employee> filterEmployees = new ArrayList<Employee>();

            employees.clear();
            filterEmployees.clear();
            if (StringUtils.hasLength(keyString))
            {
                for (Employee employee : this.employees)
                {
                    String name = employee.getDisplayName();
                    if (StringUtils.hasLength(name) && name.toLowerCase().contains(keyString.toLowerCase()))
                    {
                        employees.add(employee);
                    }
                }
                filterEmployees.addAll(employees);
                showSearchData(filterEmployees);
            }
            else
            {
                // A cleared key while the overlay is open empties the results; otherwise the main
                // list is reset with a fresh copy of all employees.
                if (maskLayerView.getVisibility() == View.VISIBLE){
                    showSearchData(new ArrayList<Employee>());
                }
                else{
                    filterEmployees.addAll(this.employees);
                    showData(filterEmployees);
                }
            }
        }
    }

    private void showSearchView()
    {
        this.btnCacel.setVisibility(View.VISIBLE);
        this.maskLayerView.setVisibility(View.VISIBLE);
        this.xSearch.setFocusableInTouchMode(true);
        this.xSearch.requestFocus();
        ViewHelper.showKeyboard(this.xSearch);
    }

    /**
     * Setting the text to empty fires onTextChanged, which runs changeList(null) while the overlay
     * is still visible and so empties the search results before the overlay is hidden.
     */
    public void hideSearchView()
    {
        this.btnCacel.setVisibility(View.GONE);
        this.xSearch.setText("");
        if (this.searchAdapter != null) this.searchAdapter.clear();
        this.maskLayerView.setVisibility(View.GONE);
        this.xSearch.setFocusableInTouchMode(false);
        this.xSearch.setFocusable(false);
        ViewHelper.hideKeyboard(this.xSearch);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Clicks come from two lists: the search overlay and the main list, told apart by the
        // parent's id.
        if (parent.getId() == R.id.mask_layer_view)
        {
            Employee selectEmployee = this.searchAdapter.getItemT(position);
            if (selectEmployee != null && selectEmployee.getId() != null && this.adapter != null)
            {
                // With exceptme the current user can never be chosen.
                if (!exceptme || !selectEmployee.getId().equals(DataUtils.getUserId()))
                {
                    ArrayList<Employee> selectedEmps = this.adapter.getSelectedEmps();
                    if (selectedEmps.contains(selectEmployee))
                    {
                        selectedEmps.remove(selectEmployee);
                    }
                    else
                    {
                        // In single-select mode the previous choice is dropped before the new one
                        // is added.
                        if (radio)
                        {
                            this.adapter.getSelectedEmps().clear();
                        }

                        selectedEmps.add(selectEmployee);
                    }
                    this.adapter.notifyDataSetChanged();

                    addEmpToGridView();
                    hideSearchView();
                }
            }
        }
        else
        {
            // Removes the header offset; with one header, position 1 is adapter index 0.
            int index = position - this.listView.getRefreshableView().getHeaderViewsCount();
            Employee employee = adapter.getItem(index);
            if (employee != null && employee.getId() != null)
            {
                addSelectItem(index, view);
                hideSearchView();
            }
        }

    }

    public void addSelectItem(int position, View view)
    {
        addSelectItme(adapter, position, exceptme, radio, view);
        addEmpToGridView();
    }

    /**
     * Toggles one employee in the adapter's selected list and repaints only the tapped row
     * (background and checkbox); in single-select mode the whole list is refreshed first so the
     * old row clears.
     */
    public static void addSelectItme(ContactsAdapter adapter, int index, boolean exceptme, boolean radio, View view)
    {
        Employee employee = adapter.getItem(index);
        if (employee != null && employee.getId() != null)
        {
            if (!exceptme || !employee.getId().equals(DataUtils.getUserId()))
            {
                ArrayList<Employee> selectedEmps = adapter.getSelectedEmps();
                // The row's checkbox, found under the id iv_lock.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.iv_lock);
                if (selectedEmps.contains(employee))
                {
                    selectedEmps.remove(employee);
                    view.setBackgroundResource(R.drawable.bg_list_active);
                    checkBox.setChecked(false);
                }
                else
                {
                    if (radio)
                    {
                        adapter.getSelectedEmps().clear();
                        adapter.notifyDataSetChanged();
                    }

                    selectedEmps.add(employee);
                    view.setBackgroundResource(R.color.common_list_selected);
                    checkBox.setChecked(true);
                }

                // Also flips the employee object's own state alongside the selected list.
                employee.toggle();

            }
        }
    }

    /**
     * Syncs everything that depends on the selection count: button state and text, select-all
     * label and the strip.
     */
    private void addEmpToGridView()
    {
        ArrayList<Employee> selectedEmps = adapter.getSelectedEmps();
        int size = selectedEmps.size();
        // An empty selection in a selection mode resets the button to plain "confirm" and the
        // select-all flag to off.
        if (size == 0 && module != Common.Module.ADDRESSBOOK.getValue())
        {
            btnConfirm.setSelected(false);
            btnConfirm.setText(R.string.confirm);
            isAllChecked = false;
            if (!radio)
            {
                setTvRightNextText(R.string.mail_center_bottom_check);
                MobclickAgent.onEvent(this, "i_Select");
            }
        }
        else
        {
            btnConfirm.setSelected(true);
            setConfirmText(size);

            // All chosen when the counts match, for example 5 selected out of 5 employees; then
            // the action turns into "uncheck all".
            if (selectedEmps.size() == employees.size())
            {
                if (!radio)
                {
                    isAllChecked = true;
                    setTvRightNextText(R.string.mail_center_bottom_uncheck);
                }
            }
        }

        logger.debug("onTvRightNextClick--initRecyclerAdapter->");
        initRecyclerAdapter(selectedEmps);
        logger.debug("onTvRightNextClick--finish->");
    }

    /**
     * Creates the strip adapter once and later only swaps its items; the click listener is set
     * again on each call, replacing the previous one.
     */
    private void initRecyclerAdapter(ArrayList<Employee> selectedEmps)
    {
        if (recyclerAdapter == null)
        {
            recyclerAdapter = new ContactsRecyclerAdapter(this, selectedEmps);
            gvContacts.setAdapter(recyclerAdapter);
        }
        else
        {
            recyclerAdapter.setItems(selectedEmps);
        }

        if (clickable)
        {
            recyclerAdapter.setOnItemClickListener(new ContactsRecyclerAdapter.OnRecyclerViewItemClickListener()
            {
                @Override
                public void onItemClick(View view, Employee employee)
                {
                    if (employee != null && recyclerAdapter != null && adapter != null)
                    {
                        // Removing from the strip also removes from the main selection and updates
                        // the count, keeping both views in step.
                        recyclerAdapter.getItems().remove(employee);
                        recyclerAdapter.notifyDataSetChanged();

                        adapter.getSelectedEmps().remove(employee);
                        adapter.notifyDataSetChanged();
                        setConfirmText(adapter.getSelectedEmps().size());
                    }
                }
            });
        }
    }

    /**
     * Label followed by the count, for example the confirm text with "(3)" when three people are
     * selected.
     */
    private void setConfirmText(int size)
    {
        String text;
        if (module == Common.Module.CUSTEMP.getValue())
            text = getString(R.string.save) + "(" + size + ")";
        else
            text = getString(R.string.confirm) + "(" + size + ")";
        btnConfirm.setText(text);
    }

    /**
     * DYNAMIC requires at least one person; otherwise a toast is shown and the screen stays open.
     */
    private void backToDynamic()
    {
        ArrayList<String> selectedIds = getSelectedIds();
        if (selectedIds == null || selectedIds.size() == 0)
        {
            showToast(R.string.customer_select_user);
        }
        else
        {
            setResult();
        }
    }

    /**
     * Ids are turned into text with String.valueOf, so a null id would come out as "null".
     */
    private ArrayList<String> getSelectedIds()
    {
        ArrayList<String> employeeIds = new ArrayList<String>();
        List<Employee> selectedItems = adapter.getSelectedEmps();
        if (selectedItems != null && selectedItems.size() > 0)
        {
            for (Employee item : selectedItems)
            {
                employeeIds.add(String.valueOf(item.getId()));
            }
        }
        return employeeIds;
    }

    /**
     * Returns only the id list under "employeeIds" and closes.
     */
    private void setResult()
    {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("employeeIds", getSelectedIds());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * APPROVAL, CUSTEMP and CALENDAR may return an empty choice; every other module needs at least
     * one person.
     */
    private void setTaskResult()
    {
        ArrayList<Employee> selectedItems = adapter.getSelectedEmps();
        if (Common.Module.APPROVAL.getValue() != module && Common.Module.CUSTEMP.getValue() != module && Common.Module.CALENDAR.getValue() != module)
        {
            if (selectedItems == null || selectedItems.size() == 0 )
            {
                showToast(R.string.customer_select_user);
                return;
            }
        }

        // Returns the incoming intent itself, so the caller gets back its own extras plus
        // fileInfo; the selection travels through the caller's SearchDataSetAccessible instead.
        Intent intent = getIntent();

        // 保存当前已选中用户至全局
        if (this.callingActivity != null && this.callingActivity instanceof SearchDataSetAccessible)
        {
            ((SearchDataSetAccessible) this.callingActivity).clear();
            ((SearchDataSetAccessible) this.callingActivity)
                    .setSelectedDataSet(this.adapter.getSelectedEmps());
            ((SearchDataSetAccessible) this.callingActivity).setFilterDataSet(this.filterEmps);
        }
        
        intent.putExtra("fileInfo", fileInfo);
        setResult(RESULT_OK, intent);
        finish();
        
    }

    @Override
    public void onTouchingLetterChanged(String s)
    {
        MobclickAgent.onEvent(this, "i_Right_letter");
        if (adapter == null)
        {
            return;
        }

        // The arrow entry jumps to position 0, which shows the header with the department and
        // group entries.
        if ("↑".equals(s))
        {
            listView.getRefreshableView().setSelection(0);
        }
        else
        {
            // getPositionForSection takes the letter's first char and returns -1 when no name
            // falls under it, in which case the list does not move.
            int position = adapter.getPositionForSection(s.charAt(0));
            if (position != -1)
            {
                listView.getRefreshableView().setSelection(listView.getRefreshableView().getHeaderViewsCount() + position);
            }
        }
    }
    
    /**
     * A null side bar is ignored; INVISIBLE keeps its space in the layout while the keyboard is
     * up.
     */
    private void setSideBarStatus(boolean isSoftKeyBoardShow){
    	if(sideBar != null){
    		if(!isSoftKeyBoardShow){
    			sideBar.setVisibility(View.VISIBLE);
    		}else {
				sideBar.setVisibility(View.INVISIBLE);
			}
    	}
    }

}
