/*
 * A bottom bar widget that shows whose data the current module is displaying and lets the user
 * switch to a subordinate. Tapping the name adds an overlay to the host content view that lists
 * subordinates grouped by department. That list comes from the local database cache or the server,
 * and sign-in mode instead loads a department tree from a separate request. A pick from the list,
 * a pull-to-refresh result or a search broadcast goes through dealtOnItemClick, which may first
 * fetch and cache department rights; changeModuleUser then stores the choice in preferences and
 * notifies the listener. initData must run after the child views exist, and destroy unregisters
 * the receiver that initData registers.
 */
package com.elvania.crm.widget;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.elvania.crm.ICommonBar;
import com.elvania.crm.activity.SearchActivity;
import com.elvania.crm.activity.mail.MailSendActivity;
import com.elvania.crm.adapter.CommonBottomAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.MailConstant;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.SubordinateInfo;
import com.elvania.crm.data.model.customer.saas.Right;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.storage.dao.ManageUserDaoImpl;
import com.elvania.crm.storage.dao.RightDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshExpandableListView;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class XCommonBottom extends LinearLayout implements View.OnClickListener, ICommonBar, PullToRefreshBase.OnRefreshListener {

    private Logger logger = LoggerFactory.getLogger(XCommonBottom.class);
    /**
     * Flat list of the people currently offered, in display order; it is cleared and refilled on
     * every load and is also handed to the search screen.
     */
    private ArrayList<ManageUser> mUsers = new ArrayList<ManageUser>();
    /**
     * The same people grouped by department, one group per department; setData and the adapters
     * read it.
     */
    List<Department> departmentsList;
    private ImageView bottomRight;
    public TextView commonEmployee;
    private OnModuleUserListener listener;
    private ViewGroup contentView;
    /**
     * The overlay view; it is non-null exactly while showEmpList has attached it and hideEmpList
     * has not yet removed it, and getModuleUser uses that to decide between opening and closing.
     */
    private View empGridView;
    private FragmentActivity activity;
    private Long employeeId;
    private String employeeName;
    /**
     * Chooses which arrow drawable the next tap on the name shows; it flips on every tap.
     */
    private boolean isUnfold = true;
    private Common.ModuleName moduleName;
    /**
     * List inside the most recent overlay. It is not cleared when the overlay closes, so the
     * request callbacks check it for null before ending the refresh spinner.
     */
    PullToRefreshExpandableListView listView;
    /**
     * Handle of the in-flight sign-in department request, kept so a newer tap can cancel it.
     */
    private RequestResult<SubordinateInfo> requestResult;
    private BroadcastReceiver iconChangeReceiver;
    /**
     * Assigned only in getModuleUser; setModuleUser and getDeptmentList skip the cache writes
     * while it is still null.
     */
    private ManageUserDaoImpl manageUserDao;
    BroadcastReceiver searchEnpReceiver;

    public XCommonBottom(Context context) {
        super(context);
    }

    public XCommonBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public XCommonBottom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called once the layout's children are inflated, because it looks them up by id. In
     * sign-in mode the shown person starts as the logged-in user; other modules start from the
     * person last saved for that module.
     */
    public void initData(FragmentActivity activity, Common.ModuleName moduleName, ViewGroup contentView, OnModuleUserListener listener) {
        this.activity = activity;
        this.moduleName = moduleName;
        this.contentView = contentView;
        this.listener = listener;
        commonEmployee = (TextView)findViewById(R.id.common_bottom_employee);
        bottomRight = (ImageView) findViewById(R.id.bottom_right);
        if(moduleName == Common.ModuleName.MAIL){
            bottomRight.setVisibility(View.VISIBLE);
            bottomRight.setBackgroundResource(R.mipmap.mail_bottom_create);
        }
        commonEmployee.setOnClickListener(this);
        bottomRight.setOnClickListener(this);
        if(moduleName == Common.ModuleName.SIGNIN) {
            employeeId = DataUtils.getUserId();
            employeeName = DataUtils.getDisplayName();
        } else {
            employeeId = DataUtils.getModuleEmpId(moduleName);
            employeeName = DataUtils.getModuleEmpName(moduleName);
        }
        commonEmployee.setText(employeeName);
        // Registers the receiver that destroy later unregisters; calling initData twice registers
        // a second receiver and replaces the reference to the first.
        registerBaseDataSearch();
    }

    /**
     * Replaces the listener set in initData, so a tap on the name no longer reaches onClick's
     * open-list path.
     */
    public void setcommonEmployeeClick(View.OnClickListener listener) {
        if (commonEmployee != null) {
            commonEmployee.setOnClickListener(listener);
        }
    }

    public void destroy() {
        if (searchEnpReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(searchEnpReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        // A tap on the name starts a load that later opens or closes the overlay, and flips the
        // arrow icon at once. Sign-in mode uses the department tree request; other modules use the
        // subordinate list.
        switch (v.getId()) {
            case R.id.common_bottom_employee:
                if(moduleName != null) {
                    if(moduleName == Common.ModuleName.SIGNIN) {
                        loadDeptmentList();
                    } else {
                        getModuleUser(moduleName.getValue());
                    }
                }
                // The drawable is chosen from isUnfold before it flips. Starting from true, the
                // first tap shows common_bottom_employee_bg and sets isUnfold to false, and the
                // second tap shows more_up_blue.
                Drawable drawable = activity.getResources().getDrawable(isUnfold ? R.mipmap.common_bottom_employee_bg : R.mipmap.more_up_blue);
                // setCompoundDrawables draws nothing unless bounds are set, so they are taken from
                // the drawable's own size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                isUnfold = isUnfold ? false : true;
                commonEmployee.setCompoundDrawables(null, null, drawable, null);
                break;
            case R.id.bottom_right:
                toMailSendActivity();
                break;
        }
    }

    /**
     * 获取模块下属人员
     *
     * @param moduleName
     */
    protected void getModuleUser(String moduleName) {
        // A second tap while the overlay is open only closes it, with no reload.
        if (empGridView != null) {
            hideEmpList();
        } else {
            Long userId = DataUtils.getUserId();
            try {
                DBHelper helper = DBHelper.getInstance();
                manageUserDao = (ManageUserDaoImpl) helper.getDao(ManageUser.class);
                // Sign-in data is cached under the customer module's value, so that value is used
                // for the lookup; getParams applies the same mapping for the server request.
                if (Common.ModuleName.SIGNIN.getValue().equals(moduleName)) {
                    moduleName = Common.ModuleName.CUSTOMER.getValue();
                }
                List<ManageUser> datas = manageUserDao.getAllUserByModule(userId, moduleName);
                // A non-empty cache is shown directly without a network call. A null module name
                // is passed, so the current user is not put in front of the list and the rows are
                // not written back.
                if (datas != null && datas.size() > 0) {
                    setModuleUser(null, datas, false);
                    return;
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }

            Utils.showDialog(activity);
            // On a cache miss or a database error, the server is asked. The module name passed to
            // the callback makes setModuleUser put the current user in front of the list and store
            // the result in the cache.
            HttpRequestProxy.getInstance().request(getType(), getAction(), getParams(), getCallback(moduleName, false), true);
        }

    }

    /**
     * Describes the response as Result wrapping a list of ManageUser so the proxy can parse it;
     * the anonymous subclass keeps the generic type at runtime.
     */
    private Type getType() {
        Type type = new TypeToken<Result<List<ManageUser>>>() {
        }.getType();
        return type;
    }

    /**
     * mName decides whether setModuleUser prepends the current user and caches the rows. refresh
     * decides whether the result rebinds the open overlay (true) or toggles it (false).
     */
    private SubRequestCallback<List<ManageUser>> getCallback(final String mName, final boolean refresh) {
        SubRequestCallback<List<ManageUser>> callback = new SubRequestCallback<List<ManageUser>>() {
            @Override
            public void success(List<ManageUser> result) {
                if (listView != null) {
                    listView.onRefreshComplete();
                }
                try {
                    // An empty or null list leaves the overlay as it was and only shows a toast;
                    // any exception while building the list shows the server error toast, and the
                    // dialog is dismissed in every case.
                    if (result != null && result.size() > 0) {
                        setModuleUser(mName, result, refresh);
                    } else {
                        Utils.showToast(R.string.common_no_module_user);
                    }
                } catch (Exception e) {
                    Utils.showToast(R.string.server_error);
                } finally {
                    Utils.dismissDialog();
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                if (listView != null) {
                    listView.onRefreshComplete();
                }
                Utils.dismissDialog();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                if (listView != null) {
                    listView.onRefreshComplete();
                }
                Utils.dismissDialog();
            }
        };
        return callback;
    }

    /**
     * Work reports send an empty map and rely on their own action from getAction. Every other
     * module sends the user id and module value, and sign-in sends the customer module value.
     */
    private Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (moduleName != null && moduleName != Common.ModuleName.WORK_REPORT) {
            if (moduleName == Common.ModuleName.SIGNIN) {
                paramsMap.put("userId", String.valueOf(DataUtils.getUserId()));
                paramsMap.put("module", Common.ModuleName.CUSTOMER.getValue());
            } else {
                paramsMap.put("userId", String.valueOf(DataUtils.getUserId()));
                paramsMap.put("module", moduleName.getValue());
            }
        }
        return paramsMap;
    }

    private int getAction() {
        int action = R.string.action_crmRight_getManageredUsers;
        if (moduleName != null && moduleName == Common.ModuleName.WORK_REPORT) {
            action = R.string.action_work_report_sub_user;
        }
        return action;
    }

    /**
     * Builds mUsers and departmentsList and then shows them. With a non-empty module name, the
     * logged-in employee is read from the Employee table and added first, so they land in the
     * first department group.
     */
    private void setModuleUser(String moduleName, List<ManageUser> manageUsers, boolean refresh) {
        try {
            mUsers.clear();
            if (!TextUtils.isEmpty(moduleName)) {
                EmployeeDaoImpl dao = (EmployeeDaoImpl) DBHelper.getInstance().getDao(Employee.class);
                Employee employee = dao.getEmployee(DataUtils.getUserId());
                ManageUser manageUser = new ManageUser();
                manageUser.setId(employee.getId());
                manageUser.setDepName(employee.getDeptName());
                manageUser.setDisplayName(employee.getDisplayName());
                manageUser.setDeptId(employee.getDeptId());
                mUsers.add(manageUser);
            }

            mUsers.addAll(manageUsers);

            // For the work-report module the cached rows for that module are deleted first;
            // getDeptmentList then saves the fresh rows, so old subordinates do not stay in the
            // cache.
            if (manageUserDao != null && StringUtils.hasLength(moduleName)) {
                if (moduleName.equals("Workreport")) {
                    manageUserDao.deleteModuleUser(moduleName);
                }
            }
            departmentsList = getDeptmentList(mUsers, manageUserDao, moduleName);
            setData(refresh);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }

    }

    private void setData(boolean refresh) {
        // Nothing happens when there are no groups.
        if (departmentsList.size() > 0) {
            // A refresh replaces the adapter on the existing list and expands every group again,
            // because a new adapter starts with its groups collapsed.
            if (refresh) {
                CommonBottomAdapter adapter = new CommonBottomAdapter(activity,
                        departmentsList, this);
                listView.getRefreshableView().setAdapter(adapter);
                for (int i = 0; i < departmentsList.size(); i++) {
                    listView.getRefreshableView().expandGroup(i);
                }
            } else {
                if (contentView != null) {
                    // Otherwise the overlay is toggled: if it is the last child of contentView it
                    // is closed, else a new one is built and added on top.
                    int childCount = contentView.getChildCount();
                    View lastChild = contentView.getChildAt(childCount - 1);
                    if (empGridView != null && lastChild == empGridView) {
                        hideEmpList();
                    } else {
                        showEmpList(departmentsList, mUsers);
                    }
                }
            }
        }
    }

    /**
     * 显示下属或列表
     *
     * @param items
     * @param manageUsers
     */
    private void showEmpList(List<Department> items, final ArrayList<ManageUser> manageUsers) {
        // A new overlay is inflated each time; the old one has already been removed by
        // hideEmpList, so listView always points at the visible list.
        empGridView = View.inflate(activity, R.layout.common_bottom_pop, null);
        CommonBottomAdapter adapter = new CommonBottomAdapter(activity,
                items, this);
        empGridView.setBackgroundResource(R.color.white);
        listView = (PullToRefreshExpandableListView) empGridView.findViewById(R.id.lv_pop);
        listView.setOnRefreshListener(this);
        listView.getRefreshableView().setCacheColorHint(0);
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        listView.setDefaultEmptyView();
        // A tap on the error view re-requests with refresh set to true, so the result is bound
        // into this same list instead of toggling the overlay.
        listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                if (moduleName != null) {
                    HttpRequestProxy.getInstance().request(getType(), getAction(), getParams(), getCallback(moduleName.getValue(), true), true);
                }
            }
        });
        listView.onRefreshComplete(true);
        if (moduleName != null && moduleName == Common.ModuleName.WORK_REPORT) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
        listView.getRefreshableView().setAdapter(adapter);

        // Every department group is expanded so all people are visible without extra taps.
        for (int i = 0; i < items.size(); i++) {
            listView.getRefreshableView().expandGroup(i);
        }

        listView.getRefreshableView().setGroupIndicator(null);
        // The empty listener makes the overlay clickable, so taps on its blank areas are consumed
        // and do not reach the views underneath.
        empGridView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        // Opens the search screen with the current people list. A pick made there reaches this
        // widget as the local broadcast registered in registerBaseDataSearch.
        empGridView.findViewById(R.id.et_search).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SearchActivity.class);
                intent.putExtra("search_type", SearchActivity.SEARCH_TYPE_ENP);
                intent.putExtra("search_old_data", manageUsers);
                activity.startActivityForResult(intent, RequestCode.REQUES_ENP);
            }
        });

        empGridView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_bottom_in_emp));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // From KitKat on, a top margin equal to the status bar height keeps the overlay below the
        // status bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.topMargin = DisplayUtil.getStatusHeight(activity);
        }
        // The bottom margin leaves a 50dp strip at the bottom of contentView uncovered by the
        // overlay.
        layoutParams.bottomMargin = DisplayUtil.dip2px(50);
        contentView.addView(empGridView, layoutParams);
    }

    /**
     * Returns true only if an overlay was open and has now been removed, so a caller can tell
     * whether anything was dismissed.
     */
    public boolean hideEmpList() {
        boolean flag = false;
        if (empGridView != null) {
            empGridView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_bottom_out_emp));
            contentView.removeView(empGridView);
            empGridView = null;
            flag = true;
        }
        return flag;
    }

    /**
     * 选择人员之后操作
     *
     * @param manageUser
     */
    public void dealtOnItemClick(ManageUser manageUser) {
        // A pick is applied only when its id differs from the shown one or its name differs
        // ignoring case. For example, the same id with the name differing only in case is ignored.
        // Picking yourself is applied at once.
        if (manageUser != null) {
            Long userId = manageUser.getId();
            String displayName = manageUser.getDisplayName();
            if (DataUtils.getUserId().equals(userId)) {
                if (!employeeId.equals(userId) || !employeeName.equalsIgnoreCase(displayName)) {
                    changeModuleUser(userId, displayName);
                }
            } else {
                // employeeId and employeeName are left to changeModuleUser, so they only change
                // once the person is actually applied.
                if (!employeeId.equals(userId) || !employeeName.equalsIgnoreCase(displayName)) {
                    // Sign-in mode switches to another person directly. Other modules first need
                    // that person's department rights for the logged-in user, which
                    // getRightByempId loads from the cache or the server.
                    if (moduleName == Common.ModuleName.SIGNIN) {
                        changeModuleUser(userId, displayName);
                    } else {
                        getRightByempId(manageUser);
                    }
                }
            }
        }
    }

    /**
     * 缓存人员操作
     *
     * @param user
     */
    private void getRightByempId(ManageUser user) {
        Long userId = DataUtils.getUserId();
        final Long pickedId = user.getId();
        final String pickedName = user.getDisplayName();
        // The logged-in user needs no rights lookup and is applied at once.
        if (userId.equals(pickedId)) {
            changeModuleUser(pickedId, pickedName);
        } else {
            final Long deptId = user.getDeptId();
            try {
                DBHelper helper = DBHelper.getInstance();
                RightDaoImpl dao = (RightDaoImpl) helper.getDao(Right.class);
                // Rights already cached for this department and user allow an immediate switch; a
                // database error falls through to the server request.
                List<Right> trandId = dao.getRightByDepartment(deptId, userId);
                if (trandId != null && trandId.size() > 0) {
                    changeModuleUser(pickedId, pickedName);
                    return;
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            Utils.showDialog(activity);
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("userId", String.valueOf(userId));
            paramsMap.put("departId", String.valueOf(deptId));
            HttpRequestProxy.getInstance().request(new TypeToken<Result<List<Right>>>() {
            }.getType(), R.string.action_crmRight_getDepartManagerRightByUserId, paramsMap, new SubRequestCallback<List<Right>>() {
                @Override
                public void success(List<Right> result) {
                    try {
                        // Only a non-null response is cached and applied. An empty list still
                        // switches the person, while an error leaves the person unchanged.
                        if (result != null) {
                            saveEmpTrands(result, deptId);
                            changeModuleUser(pickedId, pickedName);
                        }
                    } catch (Exception e) {
                        Utils.showToast(R.string.get_privilege_error);
                    } finally {
                        Utils.dismissDialog();
                    }
                }

                @Override
                public void responseError(int resultCode, String errorMessage) {
                    Utils.dismissDialog();
                }

                @Override
                public void serverFailure(RetrofitError error) {
                    Utils.dismissDialog();
                }
            }, true);
        }
    }

    /**
     * 保存权限
     *
     * @param rights
     * @param deptId
     */
    private void saveEmpTrands(final List<Right> rights, final Long deptId) {
        // The rows are written on a background thread inside one batch, so the callback's dialog
        // is dismissed without waiting for the write.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final RightDaoImpl rightDao = (RightDaoImpl) DBHelper.getInstance().getDao(Right.class);
                    rightDao.callBatchTasks(new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            for (Right right : rights) {
                                // Each row is stamped with the logged-in user id and the
                                // department id, the two keys that getRightByDepartment is later
                                // queried with.
                                right.setUserId(DataUtils.getUserId());
                                right.setDeptId(deptId);
                                rightDao.saveData(right);
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * The single place that commits a person: it updates the in-memory fields, the label text and
     * the per-module preferences, then calls the listener with needRepeat set to true.
     */
    private void changeModuleUser(Long modelUserId, String modelUserName) {
        employeeId = modelUserId;
        employeeName = modelUserName;
        setModuleUserId(modelUserId);
        setModuleUserName(modelUserName);
        if(listener != null) {
            listener.onModuleUser(employeeId, modelUserName, true);
        }
    }

    private void setModuleUserId(Long userId) {
        PrefercesService preferces =  MainApplication.getInstance().getPreferces();
        // Stored per module, so each module remembers its own chosen person for the next initData.
        preferces.setModelUserId(moduleName, userId);
    }

    private void setModuleUserName(String userName) {
        commonEmployee.setText(userName);
        PrefercesService preferces =  MainApplication.getInstance().getPreferces();
        preferces.setModelDisplayName(moduleName, userName);
    }

    /**
     * Implemented by the host to reload its content when the shown person changes.
     */
    public static interface OnModuleUserListener {
        void onModuleUser(Long newEmployeeId, String newEmployeeName, boolean needRepeat);
    }

    @Override
    public void dealtResult(ManageUser manageUser) {
        hideEmpList();
        dealtOnItemClick(manageUser);
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        HttpRequestProxy.getInstance().request(getType(), getAction(), getParams(), getCallback(moduleName.getValue(), true), true);
    }

    public void toMailSendActivity(){
        // Without the Email manager privilege only a toast is shown; otherwise the composer opens
        // for a new mail, and the host activity receives its result under request code 3004.
        if(!DataUtils.isPrivileged("Email", "manager",  DataUtils.getUserId())){
            Utils.showToast("没有写邮件权限");
        }else{
            Intent intent = new Intent(activity, MailSendActivity.class);
            intent.putExtra("operation", MailConstant.MailSendOperation.MAIL_OPERATION_SEND.getValue());
            intent.putExtra("operationName", R.string.mail_write);
            activity.startActivityForResult(intent, 3004);
        }
    }

    private void registerBaseDataSearch() {
        // Handles a person picked on the search screen: it closes the overlay and applies the
        // pick. Intents without the search_old_data extra are ignored.
        searchEnpReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getSerializableExtra("search_old_data") != null) {
                    hideEmpList();
                    ManageUser manageUser = (ManageUser) intent.getSerializableExtra("search_old_data");
                    dealtOnItemClick(manageUser);
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.elvania.crm.ACTION_SEARCH_ENP");
        LocalBroadcastManager.getInstance(activity).registerReceiver(searchEnpReceiver, filter);
    }

    /**
     * 将下属分为部门
     *
     * @param mUsers
     * @param manageUserDao
     * @return
     */
    public static List<Department> getDeptmentList(List<ManageUser> mUsers, ManageUserDaoImpl manageUserDao, String moduleName) {
        // Groups people by department in first-seen order, using a map from department id to index
        // in the result list. For example, users in departments 5, 7, 5 give two groups: 5 holding
        // the first and third users, and 7 holding the second.
        List<Department> departmentsList = new ArrayList<Department>();
        Map<Long, Integer> departPositionMap = new HashMap<Long, Integer>();
        for (ManageUser manageUser : mUsers) {
            Long deptId = manageUser.getDeptId();
            List<ManageUser> employeeList;
            if (departPositionMap.containsKey(deptId)) {
                int postition = departPositionMap.get(deptId);
                Department department = departmentsList.get(postition);
                employeeList = department.getManageUserList();
                if (employeeList == null) {
                    employeeList = new ArrayList<ManageUser>();
                }
                employeeList.add(manageUser);
            } else {
                Department department = new Department();
                department.setId(deptId);
                department.setDeptName(manageUser.getDepName());

                employeeList = department.getManageUserList();
                if (employeeList == null) {
                    employeeList = new ArrayList<ManageUser>();
                }
                employeeList.add(manageUser);
                department.setManageUserList(employeeList);

                departmentsList.add(department);
                departPositionMap.put(deptId, departmentsList.size() - 1);
            }
            // Caching only happens when both a DAO and a module name are given. Each user is
            // stamped with the logged-in user id and the module value, then saved.
            if (manageUserDao != null && StringUtils.hasLength(moduleName)) {
                manageUser.setUserId(DataUtils.getUserId());
                manageUser.setModule(moduleName);
                manageUserDao.saveData(manageUser);
            }
        }
        return departmentsList;
    }

    private void loadDeptmentList() {
        // A request still in flight is cancelled so that only the latest tap's response is
        // applied.
        if (requestResult != null) {
            requestResult.cancle();
            requestResult = null;
        }
        HashMap<String, String> keyMap = new HashMap<String, String>();
        requestResult = HttpRequestProxy.getInstance().request(SubordinateInfo.class, R.string.action_department_getUnderDepartInfo, keyMap, new SubRequestCallback<SubordinateInfo>() {

            @Override
            public void success(SubordinateInfo subordinateInfo) {
                if (listView != null) {
                    listView.onRefreshComplete();
                }
                try {
                    if (subordinateInfo != null && subordinateInfo.getUsers() != null && subordinateInfo.getUsers().size() > 0) {
                        // The response lists departments and users separately; they are joined
                        // here, then mUsers is rebuilt by walking the groups, so its order matches
                        // the displayed order.
                        departmentsList = getDeptmentList(subordinateInfo.getUsers(), subordinateInfo.getDepartments());
                        mUsers.clear();
                        for (Department department : departmentsList) {
                            if (department.getManageUserList() != null) {
                                mUsers.addAll(department.getManageUserList());
                            }
                        }
                        if (departmentsList != null && departmentsList.size() > 0) {
                            // A non-refresh setData toggles the overlay, just as a tap does in the
                            // other modules.
                            setData(false);
                        } else {
                            Utils.showToast(R.string.common_no_module_user);
                        }
                    } else {
                        Utils.showToast(R.string.common_no_module_user);
                    }
                } catch (Exception e) {
                    Utils.showToast(R.string.server_error);
                } finally {
                    Utils.dismissDialog();
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                if (listView != null) {
                    listView.onRefreshComplete();
                }
                Utils.dismissDialog();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                if (listView != null) {
                    listView.onRefreshComplete();
                }
                Utils.dismissDialog();
            }
        }, true);
    }

    /**
     * Builds the groups from the server's department list. The LinkedHashMap keeps the server's
     * department order, and departments with nobody in them stay in the result.
     */
    private List<Department> getDeptmentList(List<Employee> mUsers, List<Department> departments) {
        List<Department> departmentsList;
        departmentsList = new ArrayList<Department>();
        Map<Long, Department> departmentLinkedHashMap = new LinkedHashMap<Long, Department>();
        List<Employee> childUser;
        List<ManageUser> manageUserList;

        for (Department department : departments) {
            // The department's name is copied into deptName, the field the other getDeptmentList
            // overload fills.
            department.setDeptName(department.getName());
            departmentLinkedHashMap.put(department.getId(), department);
        }
        for (Employee employee : mUsers) {
            // Employees whose department id is not in the department list are dropped. For
            // example, with departments 1 and 2, an employee in department 3 does not appear.
            if (departmentLinkedHashMap.containsKey(employee.getDepartmentId())) {
                Department department = departmentLinkedHashMap.get(employee.getDepartmentId());
                childUser = department.getUserList();
                if (childUser == null) {
                    childUser = new ArrayList<Employee>();
                }

                childUser.add(employee);
                department.setUserList(childUser);

                manageUserList = department.getManageUserList();
                if (manageUserList == null) {
                    manageUserList = new ArrayList<ManageUser>();
                }
                // Each employee is also copied into a ManageUser so the groups have the same shape
                // as the subordinate list path and can use the same adapter and item handling.
                ManageUser userManager = new ManageUser();
                userManager.setId(employee.getId());
                userManager.setDeptId(employee.getDeptId());
                userManager.setDepName(employee.getDeptName());
                userManager.setDisplayName(employee.getDisplayName());
                manageUserList.add(userManager);
                department.setManageUserList(manageUserList);
            }
        }

        for (Long key : departmentLinkedHashMap.keySet()) {
            departmentsList.add(departmentLinkedHashMap.get(key));
        }
        return departmentsList;
    }
}
