/*
 * Abstract fragment that lets the user switch the "module user", the employee whose data a
 * subclass shows. The choice is kept per module in preferences. onActivityCreated restores it and
 * defaults to the signed-in user. getModuleUser toggles a four-column popup grid that shows the
 * signed-in user first and then the users they may manage. It loads that list from the local
 * database, or else from the server. When an entry is tapped, the code checks department rights,
 * locally first and then remotely, before changeModuleUser stores the choice and calls
 * setModuleUser(true) so the subclass reloads. Each started activity receives the selected id and
 * name as extras, and pending requests are cancelled in onDestroy.
 */
package com.elvania.crm.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.adapter.task.ParticpantAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.data.model.Result;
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
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;

/**
 * 含有模块人员选择的基类界面
 * 
 * 
 */
public abstract class BaseModuleUserFragment extends CommonFragment {

    /**
     * The selected module user. It is set in onActivityCreated and changeModuleUser, and both
     * startActivity overrides put it into every intent.
     */
    protected Long employeeId;
    protected String employeeName;

    /**
     * 模块人员数据
     */
    private List<ManageUser> mUsers = new ArrayList<ManageUser>();
    /**
     * Non-null while the popup grid is attached: showEmpList sets it and hideEmpList clears it.
     * getModuleUser uses it as a toggle.
     */
    private View empGridView;
    /**
     * Handles to in-flight requests, kept so that a repeated request or onDestroy can cancel the
     * earlier one.
     */
    private RequestResult<List<ManageUser>> managersRequestResult;
    private RequestResult<List<Right>> rightsRequestResult;
    private RelativeLayout contentView;
    /**
     * Assigned only when getModuleUser reaches the local lookup. setModuleUser(String) saves
     * server rows locally only when this is non-null.
     */
    private ManageUserDaoImpl manageUserDao;

    /**
     * 返回模块名称
     * 
     * @return
     */
    protected abstract Common.ModuleName getModuleName();
    
    /**
     * 重写startActivity方法
     */
    @Override
    public void startActivity(Intent intent) {
        // Subclasses need not add these extras themselves: every started activity learns which
        // module user is selected. startActivityForResult does the same.
        intent.putExtra("employeeId", employeeId);
        intent.putExtra("employeeName", employeeName);
        Log.e("MyTag", "BaseModuleUserFragment: employeeId:" + employeeId);
        super.startActivity(intent);
    }

    /**
     * 重写startActivityForResult方法
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.putExtra("employeeId", employeeId);
        intent.putExtra("employeeName", employeeName);
        Log.e("MyTag", "BaseModuleUserFragment: employeeId:" + employeeId);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * 设置模块人员方法子类重写
     * 
     * @param modifiedOrRetrieved
     *            true 表示模块人员已修改或者恢复，否则未修改无需刷新列表
     */
    protected abstract void setModuleUser(boolean modifiedOrRetrieved);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes the parent's view is a RelativeLayout, because the popup is later added to it
        // with RelativeLayout params. Any other root type throws ClassCastException here.
        contentView = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The id is read first because getModuleUserId may seed the preferences with the current
        // user. The name is then looked up for that id, and false tells the subclass nothing
        // changed.
        employeeId = getModuleUserId(getModuleName());
        employeeName = getModuleUserName(getModuleName());
        setModuleUser(false);
    }

    /**
     * 获取模块人员id，如果为空，直接赋值当前用户id
     * 
     * @param modelName
     * @return
     */
    private Long getModuleUserId(Common.ModuleName modelName) {
        PrefercesService preferces = MainApplication.getInstance().getPreferces();
        Long moduleUserId = preferces.getModelUserId(modelName);
        // The first visit to a module has no stored id, so the current user's id and display name
        // are saved. From then on the module defaults to "me".
        if (moduleUserId == null) {
            preferces.setModelDisplayName(modelName, DataUtils.getDisplayName());
            preferces.setModelUserId(modelName, DataUtils.getUserId());
            moduleUserId = DataUtils.getUserId();
        }
        return moduleUserId;
    }

    private String getModuleUserName(Common.ModuleName modelName) {
        DBHelper helper = DBHelper.getInstance();
        EmployeeDaoImpl dao;
        try {
            dao = (EmployeeDaoImpl) helper.getDao(Employee.class);
            Employee employee = dao.getEmployee(getModuleUserId(modelName));
            if (employee != null) {
                // Prefers the display name and falls back to the real name when the display name
                // is empty. The method returns null if the employee is not in the local database
                // or the query fails.
                return StringUtils.hasLength(employee.getDisplayName()) ? employee.getDisplayName() : employee
                        .getRealName();
            }
        } catch (SQLException e) {
            logger.error(Utils.getStackTrace(e));
        }
        return null;
    }

    /**
     * 设置模块人员id
     * 
     * @param userId
     */
    private void setModuleUserId(Long userId) {
        PrefercesService preferces = MainApplication.getInstance().getPreferces();
        preferces.setModelUserId(getModuleName(), userId);
    }

    /**
     * 设置模块人员name
     * 
     * @param userName
     */
    private void setModuleUserName(String userName) {
        PrefercesService preferces = MainApplication.getInstance().getPreferces();
        preferces.setModelDisplayName(getModuleName(), userName);
    }

    /**
     * 获取模块人员数据
     * 
     * @param moduleName
     */
    protected void getModuleUser(final String moduleName) {
        // 当下拉人员列表正在显示时，下拉栏被点击是隐藏下拉栏
        if (empGridView != null) {
            // A second tap while the grid is shown just closes it, without reloading anything.
            hideEmpList();
        } else {
            // 获取本地人员数据
            Long userId = DataUtils.getUserId();
            try {
                manageUserDao = (ManageUserDaoImpl) DBHelper.getInstance().getDao(ManageUser.class);
                // Local rows are cached per signed-in user and module name.
                List<ManageUser> datas = manageUserDao.getAllUserByModule(userId, moduleName);
                // 清空人员数据
                mUsers.clear();
                // 如果本地有人员数据
                if (datas != null && datas.size() > 0) {
                    // 保存管理人员数据
                    mUsers.addAll(datas);
                    // 显示人员列表
                    setModuleUser(null);
                    return;
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }

            // 如果再取消请求
            if (managersRequestResult != null) {
                managersRequestResult.cancle();
                managersRequestResult = null;
            }
            showDialog();
            // 请求管理人员数据
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("userId", String.valueOf(userId));
            paramsMap.put("module", moduleName);
            // The anonymous TypeToken subclass keeps the full generic type, so Gson can
            // deserialize the result list.
            Type type = new TypeToken<Result<List<ManageUser>>>() {
            }.getType();
            managersRequestResult = HttpRequestProxy.getInstance().request(type, R.string.action_crmRight_getManageredUsers,
                    paramsMap, new SubRequestCallback<List<ManageUser>>() {

                        @Override
                        public void success(List<ManageUser> result) {
                            // The list is cleared and refilled. Passing moduleName makes
                            // setModuleUser save each row locally, but only if manageUserDao was
                            // assigned earlier in this call.
                            try {
                                // 清除模块人员数据
                                mUsers.clear();
                                // 保存模块人员数据
                                if (result != null && result.size() > 0) {
                                    mUsers.addAll(result);
                                    // 显示模块人员列表
                                    setModuleUser(moduleName);
                                } else {
                                    // An empty or null result shows a toast and no grid.
                                    showToast(R.string.common_no_module_user);
                                }
                            } catch (Exception e) {
                                showToast(R.string.server_error);
                            } finally {
                                // The finally block dismisses the progress dialog on every success
                                // path, including when an exception was caught.
                                dismissDialog();
                            }
                        }

                        @Override
                        public void responseError(int resultCode, String errorMessage) {
                            // The error callbacks only dismiss the dialog. mUsers keeps whatever
                            // state it had before the request.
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
     * Builds the grid items. Index 0 is the signed-in user's Employee, followed by one Employee
     * per entry in mUsers, in order. The click listener relies on this mapping: with two managed
     * users, items has 3 entries, and position 2 maps to mUsers.get(1).
     */
    private void setModuleUser(String moduleName) {
        try {
            ArrayList<Employee> items = new ArrayList<Employee>();
            if (mUsers != null && mUsers.size() > 0) {
                EmployeeDaoImpl dao = (EmployeeDaoImpl) DBHelper.getInstance().getDao(Employee.class);
                // A missing local record yields null, which is still added at index 0.
                Employee employee = dao.getEmployee(DataUtils.getUserId());
                items.add(employee);
                for (ManageUser user : mUsers) {
                    // 保存可管理用户信息到本地
                    if (manageUserDao != null && StringUtils.hasLength(moduleName)) {
                        user.setUserId(DataUtils.getUserId());
                        user.setModule(moduleName);
                        manageUserDao.saveData(user);
                    }
                    Employee employee1 = new Employee();
                    employee1.setId(user.getId());
                    employee1.setDisplayName(user.getDisplayName());
                    items.add(employee1);
                }
            }
            // items is empty when mUsers is empty, and then nothing is shown or hidden.
            if (items.size() > 0 && contentView != null) {
                // 显示或隐藏人员布局
                int childCount = contentView.getChildCount();
                // The popup is added last, so if it is the topmost child, this call closes it.
                // Otherwise a new grid is shown.
                View lastChild = contentView.getChildAt(childCount - 1);
                if (empGridView != null && lastChild == empGridView) {
                    hideEmpList();
                } else {
                    showEmpList(items);
                }
            }
        } catch (Exception e) {
            // Any failure, including a database error, is logged and swallowed, so the grid just
            // does not appear.
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 显示下拉人员列表
     * 
     * @param items
     */
    protected void showEmpList(ArrayList<Employee> items) {

        empGridView = View.inflate(getActivity(), R.layout.common_popupwindows, null);
        ParticpantAdapter adapter = new ParticpantAdapter(items, null);
        empGridView.setBackgroundResource(R.color.white);
        GridView gridView = (GridView) empGridView.findViewById(R.id.gv_pop);
        gridView.setAdapter(adapter);
        gridView.setNumColumns(4);
        gridView.setBackgroundResource(R.color.white);
        gridView.setOnItemClickListener(onItemClickListener);

        // The empty listener makes the container clickable, so taps on its blank area are consumed
        // and do not reach views beneath it.
        empGridView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });

        empGridView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_bottom_in_emp));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // On API 19 and above the grid starts below the status bar height. The 50dp bottom margin
        // leaves a strip at the bottom uncovered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.topMargin = DisplayUtil.getStatusHeight(getActivity());
        }
        layoutParams.bottomMargin = DisplayUtil.dip2px(50);
        // Adding the grid last makes it the topmost child, which the last-child check in
        // setModuleUser depends on.
        contentView.addView(empGridView, layoutParams);

    }

    /**
     * 隐藏人员列表
     */
    protected void hideEmpList() {
        if (empGridView != null) {
            // 倒入动画
            empGridView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_bottom_out_emp));
            contentView.removeView(empGridView);
            // Cleared so that the next getModuleUser call loads and shows the grid again.
            empGridView = null;
        }
    }

    /**
     * 人员列表点击
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // items holds mUsers.size()+1 entries, so position mUsers.size()+1 is one past the
            // last item. With 3 managed users, positions 0 to 3 are valid and 4 is ignored.
            if (mUsers == null || mUsers.size() < 1 || position == mUsers.size() + 1) {// 没有模块人员
                return;
            }
            // 隐藏人员列表
            hideEmpList();
            // The selection is applied 400 ms after the grid is removed, on a Handler bound to the
            // thread that handled the click.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // 点击了Me
                    if (position == 0) {
                        Long userId = DataUtils.getUserId();
                        String displayName = DataUtils.getDisplayName();
                        // Switches only when the id differs or the name differs, with names
                        // compared case-insensitively.
                        if (!userId.equals(employeeId) || !displayName.equalsIgnoreCase(employeeName)) {
                            changeModuleUser(userId, displayName);
                        }
                    } else {// 点击了管理人员列表
                        // Position n maps to mUsers.get(n - 1) because index 0 is the signed-in
                        // user.
                        ManageUser user = mUsers.get(position - 1);
                        if (user != null) {
                            Long userId = user.getId();
                            String displayName = user.getDisplayName();
                            if (!userId.equals(employeeId) || !displayName.equalsIgnoreCase(employeeName)) {
                                // 先判断是否拥有模块查看权限
                                getRightByempId(user);
                            }
                        }
                    }
                }
            }, 400);
        }
    };

    /**
     * 点击了Me
     */
    protected void onMeClicked() {
        // Same effect as tapping position 0, for subclasses to call directly. It dereferences
        // employeeId and employeeName, so both must be set, which onActivityCreated does.
        hideEmpList();
        Long userId = DataUtils.getUserId();
        String userName = DataUtils.getDisplayName();
        if (!employeeId.equals(userId) || !employeeName.equalsIgnoreCase(userName)) {
            changeModuleUser(userId, userName);
        }
    }

    /**
     * 切换模块用户
     * 
     * @param modelUserId
     * @param modelUserName
     */
    private void changeModuleUser(Long modelUserId, String modelUserName) {
        // Updates the fields, saves the id and name to preferences for this module, then tells the
        // subclass to reload with true.
        employeeId = modelUserId;
        employeeName = modelUserName;
        // 保存模块用户，刷新列表
        setModuleUserId(modelUserId);
        setModuleUserName(modelUserName);

        setModuleUser(true);
    }

    /**
     * 根据当前用户id判断是否有权查看管理用户
     * 
     * @param user
     */
    private void getRightByempId(ManageUser user) {
        // 获取当前用户id
        final Long userId = DataUtils.getUserId();
        final Long targetId = user.getId();
        final String targetName = user.getDisplayName();
        // 点击的是自己
        if (userId.equals(targetId)) {
            // The signed-in user can always view their own data, so no rights check is made.
            changeModuleUser(targetId, targetName);
        } else {
            final Long deptId = user.getDeptId();
            try {
                DBHelper helper = DBHelper.getInstance();
                RightDaoImpl dao = (RightDaoImpl) helper.getDao(Right.class);
                // Any locally saved right for the target's department and the signed-in user
                // counts as permission, and the switch happens without a request.
                List<Right> trandId = dao.getRightByDepartment(deptId, userId);
                if (trandId != null && trandId.size() > 0) {
                    changeModuleUser(targetId, targetName);
                    return;
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }

            if (rightsRequestResult != null) {
                rightsRequestResult.cancle();
                rightsRequestResult = null;
            }
            showDialog();
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("userId", String.valueOf(userId));
            paramsMap.put("departId", String.valueOf(deptId));
            Type type = new TypeToken<Result<List<Right>>>() {
            }.getType();
            rightsRequestResult = HttpRequestProxy.getInstance().request(type, R.string.action_crmRight_getDepartManagerRightByUserId,
                    paramsMap, new SubRequestCallback<List<Right>>() {

                        @Override
                        public void success(List<Right> result) {
                            try {
                                // Any non-null result, even an empty list, saves and switches. A
                                // null result leaves the module user unchanged.
                                if (result != null) {
                                    // 保存岗位
                                    saveEmpTrands(result, deptId);
                                    // 改变模块用户
                                    changeModuleUser(targetId, targetName);
                                }
                            } catch (Exception e) {
                                showToast(R.string.get_privilege_error);
                            } finally {
                                dismissDialog();
                            }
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
     * 保存岗位数据
     * 
     * @param rights
     * @param deptId
     */
    private void saveEmpTrands(final List<Right> rights, final Long deptId) {

        // Runs off the UI thread. callBatchTasks runs all saves as one ORMLite batch. Each Right
        // is stamped with the signed-in user and this department, so the next
        // getRightByDepartment(deptId, userId) finds it locally.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    final RightDaoImpl rightDao = (RightDaoImpl) DBHelper.getInstance().getDao(Right.class);
                    rightDao.callBatchTasks(new Callable<Integer>() {

                        @Override
                        public Integer call() throws Exception {
                            // 保存岗位数据
                            for (Right right : rights) {
                                right.setUserId(DataUtils.getUserId());
                                right.setDeptId(deptId);
                                rightDao.saveData(right);
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    // A failed save is only logged. The switch has already happened, and the next
                    // selection will ask the server again.
                    logger.error(Utils.getStackTrace(e));
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        // Pending requests are cancelled so their callbacks do not touch the fragment after it is
        // destroyed.
        if (rightsRequestResult != null) {
            rightsRequestResult.cancle();
            rightsRequestResult = null;
        }
        if (managersRequestResult != null) { 
            managersRequestResult.cancle();
            managersRequestResult = null;
        }
        super.onDestroy();
    }
}
