/*
 * Lets the user pick one or more submitters from the current user and the users that user manages,
 * grouped by department in an expandable list, and returns the pick through
 * ChangeFilterFragmentLister.sure with flag 1001. findView and setListener override CommonFragment
 * hooks and call through to super. onActivityCreated then builds the adapter and requests the
 * managed users for the customer module. On success the current user, read from the local Employee
 * table, is put first, the full list is kept for the search screen and grouped by
 * XCommonBottom.getDeptmentList, and any selection from setSelData is applied. The search screen
 * returns a new selection that replaces selDataList and redraws the list.
 */
package com.elvania.crm.fragment.Count;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.SearchActivity;
import com.elvania.crm.adapter.CommonBottomAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.listener.Count.ChangeFilterFragmentLister;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.widget.XCommonBottom;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshExpandableListView;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 统计筛选中选择提交人（本人及下属）
 */
public class CountSubordinateFragment extends CommonFragment implements View.OnClickListener {

    private CommonBottomAdapter adapter;
    private PullToRefreshExpandableListView listView;
    private BasicEmptyView emptyView;
    private RequestResult<List<ManageUser>> mangeRequestResult;
    private ChangeFilterFragmentLister changeFilterFragmentLister;

    /**
     * Every user from the last successful load, current user included, sent to SearchActivity as
     * "search_old_data". It is cleared and refilled on each load.
     */
    private ArrayList<ManageUser> manageUsers = new ArrayList<ManageUser>();
    /**
     * Current selection, set by setSelData or by the search result, and given to the adapter on
     * each load.
     */
    private ArrayList<ManageUser> selDataList;
    private TextView mCancelTv;
    private TextView mSureTv;

    private View search;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData uses listView, mCancelTv and emptyView, so findView must have set them before
        // this point.
        initData();
    }

    /**
     * 初始化数据和数据适配器
     */
    private void initData() {
        adapter = new CommonBottomAdapter(getActivity(), null);
        // Multiple choice lets several submitters be checked at once.
        adapter.setMultipleChoice(true);
        listView.getRefreshableView().setAdapter(adapter);
        mCancelTv.setText(getString(R.string.cancel));
        getModuleUser(Common.ModuleName.CUSTOMER.getValue());
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.count_subordinate_type_fragment;
    }

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);

        listView = (PullToRefreshExpandableListView) contentView.findViewById(R.id.count_active_type_frag_listview);
        // A null group indicator hides the default expand arrow on department headers.
        listView.getRefreshableView().setGroupIndicator(null);
        search = contentView.findViewById(R.id.count_active_search);
        search.setVisibility(View.VISIBLE);
        this.mCancelTv = (TextView) contentView.findViewById(R.id.count_filter_reset);
        mCancelTv.setVisibility(View.GONE);
        this.mSureTv = (TextView) contentView.findViewById(R.id.count_filter_sure);
        this.emptyView = (BasicEmptyView) contentView.findViewById(R.id.emptyview);
    }

    @Override
    protected void setListener() {
        super.setListener();
        this.mSureTv.setOnClickListener(this);
        this.search.setOnClickListener(this);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getModuleUser(Common.ModuleName.CUSTOMER.getValue());
            }
        });
    }

    protected void getModuleUser(final String moduleName) {
        Long userId = DataUtils.getUserId();
        // Any earlier request is cancelled so only the newest response fills the list.
        if (mangeRequestResult != null) {
            mangeRequestResult.cancle();
            mangeRequestResult = null;
        }
        emptyView.showLoading();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("userId", String.valueOf(userId));
        paramsMap.put("module", moduleName);
        this.mangeRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<List<ManageUser>>>() {
                }.getType(), R.string.action_crmRight_getManageredUsers,
                paramsMap, new SubRequestCallback<List<ManageUser>>() {
                    @Override
                    public void success(List<ManageUser> result) {
                        // A null result becomes an empty list, so the current user is still shown.
                        if (result == null) {
                            result = new ArrayList<ManageUser>();
                        }
                        try {
                            // The DAO lookup can throw SQLException. It is printed below, and the
                            // finally block still shows the content view.
                            EmployeeDaoImpl dao = (EmployeeDaoImpl) DBHelper
                                    .getInstance().getDao(Employee.class);
                            Employee employee = dao.getEmployee(DataUtils
                                    .getUserId());
                            ManageUser manageUser = new ManageUser();
                            manageUser.setId(employee.getId());
                            manageUser.setDepName(employee.getDeptName());
                            manageUser.setDisplayName(employee.getDisplayName());
                            manageUser.setDeptId(employee.getDeptId());

                            // Inserting at index 0 puts the current user first before grouping.
                            result.add(0, manageUser);

                            manageUsers.clear();
                            manageUsers.addAll(result);
                            List<Department> departments = XCommonBottom
                                    .getDeptmentList(result, null, moduleName);
                            if (departments != null) {
                                // The selection is set before the items so rows are drawn with
                                // their checked state.
                                adapter.setSelectedManageUsers(selDataList);
                                adapter.setItems(departments);
                                // Every department group is expanded so users are visible without
                                // tapping headers.
                                for (int i = 0; i < departments.size(); i++) {
                                    listView.getRefreshableView().expandGroup(i);
                                }
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } finally {
                            emptyView.showContent();
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        emptyView.showError();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        emptyView.showError();
                    }
                }, true);

    }


    public void setChangeFilterFragmentLister(ChangeFilterFragmentLister changeFilterFragmentLister) {
        this.changeFilterFragmentLister = changeFilterFragmentLister;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Sends the full list and the current selection to SearchActivity. Its pick returns to
            // onActivityResult under REQUES_ENP.
            case R.id.count_active_search:
                Intent intent = new Intent(getActivity(),
                        SearchActivity.class);
                intent.putExtra("search_type", SearchActivity.SEARCH_TYPE_ENP);
                intent.putExtra("search_old_data", manageUsers);
                intent.putExtra("sel_data", selDataList);
                intent.putExtra("flag", true);

                startActivityForResult(intent, RequestCode.REQUES_ENP);

                break;
            case R.id.count_filter_reset:
                // 取消
                changeFilterFragmentLister.cancel();
                break;
            case R.id.count_filter_sure:
                List<ManageUser> selectData = adapter.getSelectedManageUsers();
                // An empty selection only shows a toast and does not confirm.
                if (selectData == null || (selectData != null && selectData.size() == 0)) {
                    // 提示选择数据
                    showToast(getString(R.string.count_tip_sel_user));
                } else {
                    Bundle bundle = new Bundle();
                    // The cast makes the list Serializable. It succeeds only when
                    // getSelectedManageUsers returns an ArrayList.
                    bundle.putSerializable("data_list", (ArrayList) selectData);
                    // Flag 1001 makes CountFilterFragment.setSortData store this list as the
                    // submitter choice.
                    changeFilterFragmentLister.sure(1001, bundle);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with non-null data replaces the selection. Multiple choice is set again,
        // and notifyDataSetChanged redraws the checks.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RequestCode.REQUES_ENP:
                    if (data != null) {
                        selDataList = (ArrayList<ManageUser>) data
                                .getSerializableExtra("data");
                        adapter.setSelectedManageUsers(selDataList);
                        adapter.setMultipleChoice(true);
                        adapter.notifyDataSetChanged();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The stored list is applied on the next successful load and passed to SearchActivity as
     * "sel_data".
     */
    public void setSelData(ArrayList<ManageUser> selDataList) {
        this.selDataList = selDataList;
    }
}
