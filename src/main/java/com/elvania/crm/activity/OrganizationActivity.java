/*
 * Shows the organization's departments and their employees in a pull-to-refresh expandable list,
 * either to open a person's page or to pick people for the screen that started it. Departments
 * load first from the local database on a background task. When that finds nothing or fails, a
 * second task fetches them from the server, saves the unfiltered result locally and shows a
 * filtered deep copy; pull to refresh and the error view also start that server load. Both loads
 * fill the shared depts list, which setData hands to the adapter, and the caller's preselected
 * employees are applied when data first appears. Picks live in the adapter's selected list, are
 * mirrored in a horizontal strip of chosen contacts, and go back on confirm either as an id list
 * or by being written straight into the calling activity.
 */
package com.elvania.crm.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.elvania.crm.activity.dynamic.UserDynamicActivity;
import com.elvania.crm.adapter.ContactsRecyclerAdapter;
import com.elvania.crm.adapter.im.OrganizationAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.DepartmentDaoImpl;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshExpandableListView;
import com.elvania.saas.crm.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrganizationActivity extends CommonActivity implements View.OnClickListener,
        ExpandableListView.OnChildClickListener, PullToRefreshBase.OnRefreshListener {

    /**
     * Adapter of the strip of chosen contacts; addEmpToGridView replaces it on every call, and the
     * chip click listener reads this field at click time, so it acts on the newest one.
     */
    private ContactsRecyclerAdapter recyclerAdapter;

    private Logger logger = LoggerFactory.getLogger(OrganizationActivity.class);

    /**
     * Pull-to-refresh wrapper whose refreshable view is the ExpandableListView holding the
     * adapter; it also switches between the loading, error and empty views.
     */
    private PullToRefreshExpandableListView expandableListView;

    /**
     * Created once by setData on the first data. Selection state lives in it, so every method that
     * calls getSelectedEmps expects it to exist already.
     */
    private OrganizationAdapter adapter;

    /**
     * Horizontal RecyclerView of the chosen employees; addEmpToGridView sets its layout manager
     * and adapter.
     */
    private RecyclerView gvContacts;

    /**
     * Shared by both background tasks and the adapter. The local task clears and refills it off the
     * main thread and the remote task does so in onPostExecute, so the adapter only sees new
     * contents after setData runs in onPostExecute.
     */
    private List<Department> depts = new ArrayList<Department>();

    /**
     * Read from the "radio" extra; when true a new pick first clears earlier ones, so one employee
     * stays selected.
     */
    private boolean radio;

    private Button btnConfirm;

    /**
     * Registered in onCreate for the base data update action and unregistered in onDestroy.
     */
    private BroadcastReceiver baseDataUpdateReceiver;

    /**
     * Read from the "exceptme" extra; when true the current user cannot be picked, and the flag is
     * also passed to the adapter.
     */
    private boolean exceptme;

    /**
     * The starting activity, looked up in MainApplication by class name and the "hash_code" extra;
     * null when this screen was not started for a result. Cleared in onDestroy so no reference to
     * it is held afterwards.
     */
    private Activity callingActivity;

    /**
     * Employees supplied by the caller that both loaders remove from each department's user list;
     * removal goes by Employee equality.
     */
    private ArrayList<Employee> filterEmps = new ArrayList<Employee>();

    /**
     * The caller's preselection, copied in initData and handed to the adapter by initSelectItem.
     */
    private ArrayList<Employee> selectedEmps = new ArrayList<Employee>();

    /**
     * Application context from MainApplication, used to send the local refresh broadcast.
     */
    private Context context;

    private EmployeeDaoImpl empDao;

    private DepartmentDaoImpl deptDao;

    /**
     * Kept so that a new remote load, onStop or a cancel can stop the one in flight. onCancelled
     * sets it back to null while it still holds that task.
     */
    private AsyncTask<Void, Void, List<Department>> remoteDataTask;

    /**
     * Local database load. This class never resets it, so loadLocalData starts at most one such
     * task per activity instance.
     */
    private AsyncTask<Void, Integer, Integer> loadDataTask;

    private LinearLayout llConfirm;

    private BroadcastReceiver onlineStateReceiver;

    private BroadcastReceiver msgUnreadNumReceiver;

    private BroadcastReceiver messageLocalDeletedReceiver;

    private BroadcastReceiver refreshMainListReceiver;

    /**
     * Int value of a Common.Module from the "module" extra, ADDRESSBOOK when absent; it decides
     * what a row tap and the confirm button do and which label the button shows.
     */
    private int module;

    /**
     * Set in onStop when a server load was cut off, and read once in onRestart to start it again.
     */
    private boolean reloadOnRestart;

    /**
     * initData uses btnConfirm and expandableListView, so those views must already be bound when
     * it runs; any exception there is only logged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(getResources().getString(R.string.dynamic_department));
        initData();
        registerBaseDataUpdateReceiver();
    }

    @Override
    public void onDestroy() {
        if (callingActivity != null) {
            callingActivity = null;
        }

        // Each receiver is unregistered only when set and then cleared, so one that was never
        // registered is skipped.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        if (onlineStateReceiver != null) {
            lbm.unregisterReceiver(onlineStateReceiver);
            onlineStateReceiver = null;
        }

        if (msgUnreadNumReceiver != null) {
            lbm.unregisterReceiver(msgUnreadNumReceiver);
            msgUnreadNumReceiver = null;
        }

        if (messageLocalDeletedReceiver != null) {
            lbm.unregisterReceiver(messageLocalDeletedReceiver);
            messageLocalDeletedReceiver = null;
        }

        if (refreshMainListReceiver != null) {
            lbm.unregisterReceiver(refreshMainListReceiver);
            refreshMainListReceiver = null;
        }

        if (baseDataUpdateReceiver != null) {
            lbm.unregisterReceiver(baseDataUpdateReceiver);
            baseDataUpdateReceiver = null;
        }

        // Stops a local load still running; the server task is cancelled in onStop, which comes
        // before this.
        if (loadDataTask != null && !loadDataTask.isCancelled()) {
            loadDataTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    protected void findView() {
        super.findView();
        expandableListView = (PullToRefreshExpandableListView) findViewById(R.id.contacts_expandable);
        // Gives the list the empty view whose error click is wired below.
        expandableListView.setDefaultEmptyView();
        /* 分组不显示向下的箭头 */
        expandableListView.getRefreshableView().setGroupIndicator(null);
        expandableListView.setFocusable(true);
        expandableListView.setOnRefreshListener(this);
        expandableListView.getRefreshableView().setOnChildClickListener(this);
        // By the flags passed, image loading goes on during an ordinary scroll and pauses only
        // during a fling.
        expandableListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                false, true));

        expandableListView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                // Tapping the error view retries the server load with a loading indicator.
                loadRemoteData(true);
            }
        });

        llConfirm = (LinearLayout) findViewById(R.id.ll_confirm);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);

        gvContacts = (RecyclerView) findViewById(R.id.gv_contacts);
    }

    @Override
    protected void onTvLeftClick() {
        doBack();
    }

    @Override
    public void onBackPressed() {
        doBack();
    }

    /**
     * Both the top bar back button and the system back key close the screen without setting a
     * result.
     */
    private void doBack() {
        finish();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.im_buddy_expandable;
    }

    @Override
    public void onClick(View v) {
        // Only the confirm button is handled. DYNAMIC returns a list of ids, the listed modules
        // write the picks back to the caller, and any other module, such as ADDRESSBOOK, does
        // nothing here.
        switch (v.getId()) {
            case R.id.btn_confirm:
                switch (Common.Module.valueOf(module)) {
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
                        setTaskResult();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        // Rows with no employee or no id are ignored, which also keeps selectOrCancelItem from
        // comparing a null id.
        Employee employee = adapter.getChild(groupPosition, childPosition);

        if (employee == null || employee.getId() == null) {
            return false;
        }
        // In address book mode a tap opens that user's page; in every other mode it toggles the
        // pick.
        if (module == Common.Module.ADDRESSBOOK.getValue()) {
            Intent intent = new Intent(OrganizationActivity.this, UserDynamicActivity.class);
            intent.putExtra("userId", employee.getId());
            startActivity(intent);
        } else {
            selectOrCancelItem(v, employee);
        }
        // Returns false in both branches, so the click is never marked consumed.
        return false;
    }

    /**
     * The adapter is built from depts on the first call and only given the list again afterwards.
     * Because both loaders refill that same list instance, the adapter sees new contents once
     * notified. Any exception is logged, not thrown.
     */
    private void setData() {
        try {
            if (null == adapter) {
                adapter = new OrganizationAdapter(this, depts, module, exceptme);
                expandableListView.getRefreshableView().setAdapter(adapter);
            } else {
                adapter.setDepts(depts);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }

    }

    /**
     * Needs the adapter, so it runs only after setData. An empty preselection leaves the adapter's
     * selection and the strip untouched.
     */
    private void initSelectItem() {
        if (selectedEmps != null && selectedEmps.size() > 0) {
            adapter.setSelectedEmps(selectedEmps);
            adapter.notifyDataSetChanged();
            addEmpToGridView();
        }
    }

    private void initData() {
        try {
            // Each launch option has a default, so a bare start gives the address book with
            // multiple picks and the current user allowed.
            module = getIntent().getIntExtra("module", Common.Module.ADDRESSBOOK.getValue());
            radio = getIntent().getBooleanExtra("radio", false);
            exceptme = getIntent().getBooleanExtra("exceptme", false);
            int callingActivityHashCode = getIntent().getIntExtra("hash_code", 0);
            // getCallingActivity only returns a value when this screen was started for a result.
            // When it was not, there is no calling activity to read from or write back to.
            callingActivity = getCallingActivity() == null ? null : MainApplication.getInstance()
                    .getActivity(getCallingActivity().getClassName(), callingActivityHashCode);
            // Only a caller that implements SearchDataSetAccessible supplies employees to hide and
            // to preselect.
            if (callingActivity != null && callingActivity instanceof SearchDataSetAccessible) {
                filterEmps
                        .addAll(((SearchDataSetAccessible) callingActivity).getFilterDataSet());
                selectedEmps.addAll(((SearchDataSetAccessible) callingActivity)
                        .getSelectedDataSet());
            }

            // For CUSTEMP the button reads save and starts selected, since that mode accepts an
            // empty pick.
            if (module == Common.Module.CUSTEMP.getValue()) {
                btnConfirm.setText(R.string.save);
                btnConfirm.setSelected(true);
            }

            context = MainApplication.getInstance().getContext();
            DBHelper dbHelper = DBHelper.getInstance();
            empDao = (EmployeeDaoImpl) dbHelper.getDao(Employee.class);
            deptDao = (DepartmentDaoImpl) dbHelper.getDao(Department.class);
            context = MainApplication.getInstance().getContext();
            empDao = (EmployeeDaoImpl) dbHelper.getDao(Employee.class);
            deptDao = (DepartmentDaoImpl) dbHelper.getDao(Department.class);
            // The dao fields must be set before this call, because the local task uses them off
            // the main thread.
            loadLocalData();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    private void loadLocalData() {
        if (loadDataTask == null) {
            loadDataTask = new AsyncTask<Void, Integer, Integer>() {
                @Override
                protected void onPreExecute() {
                    expandableListView.showLoading(null);
                    super.onPreExecute();
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    try {
                        // Only non-empty database data replaces depts, so an empty table leaves
                        // whatever the list already held.
                        List<Department> data = deptDao.getAllData();
                        if (data != null && !data.isEmpty()) {
                            depts.clear();
                            depts.addAll(data);
                        }

                        // Each department gets its stored employees minus filterEmps. For example,
                        // with three departments and one filtered employee in the second, that
                        // department's list loses one entry and the others are unchanged. A
                        // department with no stored employees keeps its existing user list.
                        if (!depts.isEmpty()) {
                            for (Department department : depts) {
                                Long departmentId = department.getId();
                                List<Employee> emps = empDao.getAllData(departmentId);
                                if (emps != null && !emps.isEmpty()) {
                                    if (filterEmps != null) {
                                        emps.removeAll(filterEmps);
                                    }
                                    department.setUserList(emps);
                                }
                            }
                            // 0 only marks success; null, from an empty list or an exception,
                            // makes onPostExecute fall back to the server.
                            return 0;
                        }
                    } catch (Exception e) {
                        dismissDialog();
                        logger.error(Utils.getStackTrace(e));
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // The refresh indicator stops in either case, and pull from the top stays the
                    // only pull mode.
                    expandableListView.onRefreshComplete();
                    expandableListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    // With no local data the server load runs with its loading view; otherwise the
                    // data is shown and the preselection applied.
                    if (result == null) {
                        loadRemoteData(true);
                    } else {
                        setData();
                        initSelectItem();
                    }
                }

            };

            loadDataTask.execute();
        }
    }

    protected void loadRemoteData(final boolean showProgress) {
        // Any earlier server load is cancelled so only the newest one fills depts.
        if (remoteDataTask != null) {
            remoteDataTask.cancel(true);
        }

        remoteDataTask = new AsyncTask<Void, Void, List<Department>>() {

            // Set on the background thread and read in onCancelled to cancel the HTTP request.
            RequestResult<List<Department>> departsRequestResult;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (showProgress) {
                    expandableListView.showLoading(null);
                }
            }

            @Override
            protected List<Department> doInBackground(Void... params) {
                // Gson type token for the Result wrapper around the department list that the
                // request parses into.
                Type type = new TypeToken<com.elvania.crm.data.model.Result<List<Department>>>() {
                }.getType();

                List<Department> departments = null;

                departsRequestResult = HttpRequestProxy.getInstance().request(
                        (type),
                        R.string.act_im_address_book_get_depart_full_info,
                        null, null, true);

                try {

                    // Departments are used only when a result exists, its data is not null and its
                    // code maps to SUCCESS_OK; otherwise null is returned and onPostExecute shows
                    // the error view.
                    if (departsRequestResult != null
                            && departsRequestResult.getResultData() != null
                            && Common.HttpStatusCode.SUCCESS_OK.equals(Common.HttpStatusCode
                                    .valueOf(departsRequestResult.getResultCode()))) {
                        // The list is deep copied so filterEmps can be stripped from the copy
                        // shown on screen while the unfiltered server data is what gets saved
                        // below. If copying throws, the exception is logged and null is returned.
                        departments = (List<Department>) listClone(departsRequestResult
                                .getResultData());
                        // Cached images are cleared on every successful fetch, even one with no
                        // departments.
                        ImageUtil.clearCacheImageDir();

                        if (departments != null && departments.size() > 0) {
                            for (Department department : departments) {
                                if (department.getUserList() != null && filterEmps != null) {
                                    department.getUserList().removeAll(filterEmps);
                                }
                            }
                            // Saves the original result, not the filtered copy; nothing is saved
                            // when the server sends no departments.
                            DataUtils.saveOrganizations(departsRequestResult.getResultData(), true);
                        }
                    }
                } catch (Exception e) {
                    logger.error(Utils.getStackTrace(e));
                }

                return departments;
            }

            @Override
            protected void onPostExecute(List<Department> result) {
                super.onPostExecute(result);
                if (result != null && result.size() > 0) {
                    try {
                        // The caller's preselection is applied on the first data only, so a
                        // pull to refresh keeps what the user has picked since.
                        boolean firstData = depts.isEmpty();
                        depts.clear();
                        depts.addAll(result);
                        setData();
                        if (firstData) {
                            initSelectItem();
                        }
                    } catch (Exception e) {
                        logger.error(Utils.getStackTrace(e));
                        showToast(R.string.server_error);
                    } finally {
                        // The finally block resets the refresh view whether or not showing the
                        // data threw.
                        expandableListView.onRefreshComplete(true);
                        expandableListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        expandableListView.showEmpty(null);
                        // Only a load run without a progress view tells the main chat list to
                        // refresh.
                        if (!showProgress) {
                            /* 更新最近聊天页面的联系人的缓存 */
                            sendRefreshMainListBroadcast();
                        }
                    }
                } else {
                    // On failure or an empty result the earlier data stays on screen; setData runs
                    // only when nothing was shown yet, so an adapter exists behind the error
                    // state.
                    expandableListView.onRefreshComplete();
                    expandableListView.showError(null);
                    if (depts == null) {
                        depts = new ArrayList<Department>();
                    }
                    if (depts.isEmpty()) {
                        setData();
                    }
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Cancels the request through its result, when the request call has already
                // returned one.
                if (departsRequestResult != null) {
                    departsRequestResult.cancle();
                    departsRequestResult = null;
                }
                if (remoteDataTask == this) {
                    remoteDataTask = null;
                }
            }

        };
        remoteDataTask.execute();
    }

    /**
     * Deep copies a list by writing it to an in-memory object stream and reading it back, so the
     * copy's departments and employees are new objects that can be changed without touching the
     * input. Every element and everything it references must be Serializable, or an IOException is
     * thrown.
     */
    public Object listClone(List inputList) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream objOutStream;
        objOutStream = new ObjectOutputStream(out);
        objOutStream.writeObject(inputList);
        ObjectInputStream objInputStream = new ObjectInputStream(new ByteArrayInputStream(out
                .toByteArray()));
        return objInputStream.readObject();
    }

    private void registerBaseDataUpdateReceiver() {
        // Any base data update broadcast asks for a local reload, which starts nothing once
        // loadDataTask exists.
        baseDataUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadLocalData();
            }
        };

        IntentFilter retryCheckFilter = new IntentFilter(
                "com.elvania.crm.BASE_DATA_UPDATE");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                baseDataUpdateReceiver,
                retryCheckFilter);
    }

    /**
     * Asks the main chat list to refresh its contact cache; the "current" extra names this screen
     * as the sender.
     */
    private void sendRefreshMainListBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.elvania.crm.IM_ACTION_REFRESH_MAIN_LIST");
        intent.putExtra("current", OrganizationActivity.class.getSimpleName());

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 添加或删除部门里面的人员的时候，同时更新部门里面的人员在线数
     * 
     * @param isAdd
     * @param emp
     */
    private void changeOnlineDept(boolean isAdd, Employee emp) {
        // Works on the first group only and changes its user list in place. Adding appends and
        // counts one more online, creating the list when it is null; removing takes one off the
        // count whenever the list exists and leaves it when the list is null. For example, 5
        // onlines plus one add gives 6.
        final Department dept = adapter.getGroup(0);
        int onlineTotalCount = dept.getOnlines();
        List<Employee> emps = dept.getUserList();
        if (isAdd) {
            if (emps == null) {
                emps = new ArrayList<Employee>();
                emps.add(emp);
                dept.setUserList(emps);
            } else {
                emps.add(emp);
            }
            onlineTotalCount++;
        } else {
            if (emps != null) {
                emps.remove(emp);
                onlineTotalCount--;
            }
        }

        // 更新部门在线人数
        dept.setOnlines(onlineTotalCount);
    }

    private void selectOrCancelItem(View v, Employee emp) {
        // With exceptme set, tapping the current user's row changes nothing.
        if (exceptme && emp.getId().equals(DataUtils.getUserId())) {
            return;
        } else {
            // 判断当前用户是否被选中
            List<Employee> listBuddies = adapter.getSelectedEmps();
            // The tapped row's background and check box are set directly so it shows its new state
            // without waiting for the adapter to redraw.
            CheckBox ivLock = (CheckBox) v.findViewById(R.id.iv_lock);
            // Membership goes through contains and remove, so it depends on Employee equality.
            if (listBuddies.contains(emp)) {
                listBuddies.remove(emp);
                v.setBackgroundResource(R.drawable.bg_list_active);
                ivLock.setChecked(false);
            } else {
                // In radio mode earlier picks are dropped and the list redrawn before the new one
                // is added, leaving a single pick.
                if (radio) {
                    adapter.getSelectedEmps().clear();
                    adapter.notifyDataSetChanged();
                }
                listBuddies.add(emp);
                v.setBackgroundResource(R.color.common_list_selected);
                ivLock.setChecked(true);
            }
            // The employee's own flag is flipped as well, then the strip and the count on the
            // button are rebuilt.
            emp.toggle();
            addEmpToGridView();
        }
    }

    private void addEmpToGridView() {
        // 获取选中的成员
        ArrayList<Employee> listEmps = adapter.getSelectedEmps();

        int num = listEmps.size();
        // The confirm bar hides at zero picks except in CUSTEMP, where it stays so an empty
        // selection can be saved. For example, three picks in IM mode give the confirm label
        // followed by (3).
        if (num == 0 && module != Common.Module.CUSTEMP.getValue()) {
            btnConfirm.setSelected(false);
            btnConfirm.setText(R.string.confirm);
            llConfirm.setVisibility(View.INVISIBLE);
        } else {
            btnConfirm.setSelected(true);
            getResources().getColor(R.color.red);
            String text = null;
            if (module == Common.Module.CUSTEMP.getValue()) {
                text = getString(R.string.save) + "(" + num + ")";
            } else {
                text = getString(R.string.confirm) + "(" + num + ")";
            }
            btnConfirm.setText(text);
            llConfirm.setVisibility(View.VISIBLE);
        }

        // 设置显示选中用户的头像的视图
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // A new horizontal layout manager and strip adapter are built on each call from the
        // current selected list.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        gvContacts.setLayoutManager(linearLayoutManager);
        recyclerAdapter = new ContactsRecyclerAdapter(this, listEmps);
        gvContacts.setAdapter(recyclerAdapter);
        recyclerAdapter
                .setOnItemClickListener(new ContactsRecyclerAdapter.OnRecyclerViewItemClickListener() {

                    @Override
                    public void onItemClick(View view, Employee emp) {
                        // Removing a chip drops the employee from both the strip and the main
                        // selection and updates the count in the label; the bar's visibility stays
                        // as it was until addEmpToGridView runs again.
                        if (emp != null && recyclerAdapter != null && adapter != null) {
                            recyclerAdapter.getItems().remove(emp);
                            recyclerAdapter.notifyDataSetChanged();

                            adapter.getSelectedEmps().remove(emp);
                            adapter.notifyDataSetChanged();

                            String text = null;
                            if (module == Common.Module.CUSTEMP.getValue()) {
                                text = getString(R.string.save) + "("
                                        + adapter.getSelectedEmps().size() + ")";
                            } else {
                                text = getString(R.string.confirm) + "("
                                        + adapter.getSelectedEmps().size() + ")";
                            }
                            btnConfirm.setText(text);
                        }
                    }
                });
    }

    /**
     * 返回到动态界面
     */
    private void backToDynamic() {
        // Needs at least one pick; the ids go back as strings under "employeeIds" and the screen
        // closes with RESULT_OK.
        ArrayList<String> ids = getSelectedIds();
        if (ids == null || ids.size() == 0) {
            showToast(R.string.customer_select_user);
        } else {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("employeeIds", ids);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private ArrayList<String> getSelectedIds() {
        ArrayList<String> ids = new ArrayList<String>();
        List<Employee> datas = adapter.getSelectedEmps();
        if (datas != null && datas.size() > 0) {
            for (Employee employee : datas) {
                // The id is turned into a string by concatenation.
                ids.add(employee.getId() + "");
            }
        }
        return ids;
    }

    private void setTaskResult() {
        ArrayList<Employee> datas = adapter.getSelectedEmps();
        // An empty selection is refused except in CUSTEMP.
        if (Common.Module.CUSTEMP.getValue() != module && (datas == null || datas.size() == 0)) {
            showToast(R.string.customer_select_user);
        } else {
            Intent intent = getIntent();
            // The caller's data set is cleared and replaced with the current picks, so the
            // selection reaches it directly; the result intent is the one this screen was started
            // with.
            if (callingActivity != null && callingActivity instanceof SearchDataSetAccessible) {
                ((SearchDataSetAccessible) callingActivity).clear();
                ((SearchDataSetAccessible) callingActivity).setSelectedDataSet(datas);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // A pull always reloads from the server, not from the database.
        loadRemoteData(true);
    }

    @Override
    protected void onStop() {
        if (remoteDataTask != null) {
            // Stopping the screen cancels the server load. onCancelled then cancels its request
            // and clears the task reference; a load still running is started again in onRestart.
            reloadOnRestart = remoteDataTask.getStatus() != AsyncTask.Status.FINISHED;
            remoteDataTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Starts a fresh server load only when onStop interrupted one, and clears the flag so this
        // happens once.
        if (reloadOnRestart) {
            reloadOnRestart = false;
            loadRemoteData(true);
        }
    }
}
