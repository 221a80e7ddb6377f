/*
 * Turns a lead into a customer. onActivityCreated reads the transfer info and owner id from the
 * arguments. initData fills the company, contact and department from the lead, looking the
 * department up in the local database. The department button lists all stored departments, and the
 * pool button fetches the high-sea pools from the server, caching them in mHighSeas for a choice
 * dialog. Confirm posts the conversion with the chosen pool and department; on success it may
 * offer to add an opportunity, then broadcasts the lead's removal and closes the activity.
 */
package com.elvania.crm.fragment.Trail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.adapter.DialogItemStrAdapter;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.data.model.customer.saas.HighSea;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.data.model.trail.TrailTransferInfo;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.DepartmentDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.trail.TrailUtil;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 线索转为客户
 * 
 */
public class TrailCreateCustomerFragment extends CommonFragment implements View.OnClickListener {
    private TextView mCompanyNameTv;
    private TextView mDepartmentTv;
    private TextView mCustomerPoolTv;
    private TextView mContactTv;
    private Department mCurrentDepartment;
    private ListDialog mDialog;
    /**
     * Null until the first successful pool request; an empty list afterwards means the server
     * returned no pools.
     */
    private List<HighSea> mHighSeas;
    /**
     * Pool picked in the dialog; while pools are active, confirm refuses to send while this is
     * null.
     */
    private HighSea mCurrentHighSea;
    private TrailTransferInfo transferInfo;
    private DepartmentDaoImpl departmentDao;
    /**
     * Kept so a repeated tap cancels the earlier request before starting a new one.
     */
    private RequestResult<Customer> customerRequestResult;
    private RequestResult<List<HighSea>> highSeasRequestResult;
    private int type;
    private View custPoolLayout;
    /**
     * Stays false when no login is stored and is set false when the login reports "N". In the "N"
     * case the pool row is hidden; whenever it is false, a pool is not required on confirm.
     */
    private boolean isHighSeaActived;

    public static TrailCreateCustomerFragment newInstance() {
        TrailCreateCustomerFragment fragment = new TrailCreateCustomerFragment();
        return fragment;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.trail_create_customer_activity;
    };

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        mCompanyNameTv = (TextView) contentView.findViewById(R.id.trail_transfer_company_name);
        mDepartmentTv = (TextView) contentView.findViewById(R.id.trail_transfer_department);
        mCustomerPoolTv = (TextView) contentView.findViewById(R.id.trail_transfer_customer_pool);
        mContactTv = (TextView) contentView.findViewById(R.id.trail_transfer_customer_contact);
        contentView.findViewById(R.id.trail_transfer_customer_dept_btn).setOnClickListener(this);
        custPoolLayout = contentView.findViewById(R.id.trail_transfer_customer_pool_btn);
        custPoolLayout.setOnClickListener(this);
        contentView.findViewById(R.id.trail_transfer_cancel_btn).setOnClickListener(this);
        contentView.findViewById(R.id.trail_transfer_sure_btn).setOnClickListener(this);
        Login login = MainApplication.getInstance().getPreferces().getLogin();
        if (login != null) {
            if ("N".equals(login.getIsActivated())) {
                isHighSeaActived = false;
                custPoolLayout.setVisibility(View.GONE);
            } else {
                isHighSeaActived = true;
            }
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        // Requires an arguments bundle; missing int or long keys read as 0, so a bundle without
        // employeeId sends 0 as the user and owner.
        type = arguments.getInt("type");
        employeeId = arguments.getLong("employeeId");
        Serializable object = arguments.getSerializable("trailCustomerInfo");
        // Without trailCustomerInfo, transferInfo stays null, initData is skipped and the
        // department dao is not loaded.
        if (object != null) {
            transferInfo = (TrailTransferInfo) object;
            initData();
        }
    }

    private void initData() {
        DBHelper helper = DBHelper.getInstance();
        try {
            // A SQLException is only printed, leaving departmentDao null.
            departmentDao = (DepartmentDaoImpl) helper.getDao(Department.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        TrailInfo trailInfo = transferInfo.getLeads();
        if (trailInfo != null) {
            mCompanyNameTv.setText(trailInfo.getCompName());
            mContactTv.setText(trailInfo.getName());
            if (trailInfo.getDept() != null) {
                Department department = departmentDao.getDepartmentById(trailInfo.getDept());
                // Set even when the lookup finds nothing, and a null department leaves
                // customer[deptId] out of the request.
                mCurrentDepartment = department;
                if (department != null) {
                    mDepartmentTv.setText(department.getDeptName());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.trail_transfer_sure_btn:
                // A pool is required only when pools are active; otherwise the request may go out
                // without customer[cust_pool].
                if (isHighSeaActived && mCurrentHighSea == null) {
                    Utils.showToast(R.string.trail_tip_pool);
                    return;
                }
                tansferTrail();
                break;
            case R.id.trail_transfer_cancel_btn:
                getActivity().finish();
                break;
            case R.id.trail_transfer_customer_dept_btn:
                showAndSelectDep();
                break;
            case R.id.trail_transfer_customer_pool_btn:
                getHighSeas();
                break;
        }
    }

    /**
     * 获取所有部门信息并显示
     */
    private void showAndSelectDep() {
        // Final so the click handler can map the dialog position back to the same department by
        // index.
        final List<Department> datas = departmentDao.getAllData();
        List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors = new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();
        if (datas != null) {
            for (int i = 0; i < datas.size(); i++) {
                DialogItemWithColorAdapter.ItemWithColor model = new DialogItemWithColorAdapter.ItemWithColor(datas.get(i).getDeptName(), R.color.dialog_bg_normal);
                itemWithColors.add(model);
            }
            // This local dialog shadows the mDialog field, so the pool listener's dismiss never
            // touches it; it closes itself after a pick.
            final ListDialog mDialog = new ListDialog(getActivity());
            mDialog.setAdapter(new DialogItemWithColorAdapter(getActivity(), itemWithColors));
            mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    mDepartmentTv.setText(datas.get(position).getDeptName());
                    mCurrentDepartment = datas.get(position);
                    mDialog.dismiss();
                }
            });
            mDialog.show();
        }
    }

    /**
     * 获取公海池
     */
    private void getHighSeas() {
        // After one successful fetch, the cached list is shown again without a new request.
        if (this.mHighSeas != null) {
            this.showHighSeas();
        } else {
            if (highSeasRequestResult != null) {
                highSeasRequestResult.cancle();
                highSeasRequestResult = null;
            }
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("userId", String.valueOf(employeeId));
            showDialog();
            highSeasRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<List<HighSea>>>() {
            }.getType(), R.string.action_highSeas_listPool, paramsMap, new SubRequestCallback<List<HighSea>>() {

                @Override
                public void success(List<HighSea> result) {
                    List<HighSea> reultDatas = result;
                    try {
                        // A fresh list is made even for a null or empty result, so the cache
                        // counts as loaded and showHighSeas shows the no-pool tip.
                        mHighSeas = new ArrayList<HighSea>();
                        if (reultDatas != null && reultDatas.size() > 0) {
                            mHighSeas.addAll(reultDatas);
                        }
                    } catch (Exception e) {
                        return;
                    } finally {
                        // The finally block runs even after the catch returns, so the progress
                        // dialog is always closed and the pools shown.
                        dismissDialog();
                        TrailCreateCustomerFragment.this.showHighSeas();
                    }
                }

                @Override
                public void responseError(int resultCode, String errorMessage) {
                    // On a failed request mHighSeas stays null, so the next tap asks the server
                    // again.
                    dismissDialog();
                }

                @Override
                public void serverFailure(RetrofitError error) {
                    dismissDialog();
                }
            }, true);
        }

    }

    // 展示公海池选择框
    private void showHighSeas() {
        // Relies on mHighSeas being non-null, which getHighSeas ensures before calling here.
        if (mHighSeas.size() == 0) {
            this.showToast(this.getResources().getString(R.string.trail_tip_customer_pool));
        } else {
            List<String> mItems = new ArrayList<String>();
            for (HighSea highSea : mHighSeas) {
                mItems.add(highSea.getName());
            }
            if (mItems.size() > 0) {
                mDialog = new ListDialog(getActivity());
                mDialog.setAdapter(new DialogItemStrAdapter(getActivity(), mItems));
                mDialog.setOnItemClickListener(new MyDialogItemClickListener());
                mDialog.show();
            }
        }
    }

    /**
     * 公海池的选择事件
     * 
     */
    class MyDialogItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // The dialog rows were built from mHighSeas in order, so position indexes the same
            // pool.
            mCurrentHighSea = mHighSeas.get(position);
            mCustomerPoolTv.setText(mCurrentHighSea.getName());
        }
    }

    /**
     * 转换线索
     */
    private void tansferTrail() {
        // With no transfer info nothing is sent.
        if (transferInfo != null) {
            if (customerRequestResult != null) {
                customerRequestResult.cancle();
                customerRequestResult = null;
            }
            Map<String, String> paramsMap = new HashMap<String, String>();
            // Bracketed keys are sent as named form fields; the lead supplies the contact name,
            // company name and lead id.
            paramsMap.put("contact[name]", transferInfo.getLeads().getName());// 姓名
            if (mCurrentHighSea != null) {
                paramsMap.put("customer[cust_pool]", mCurrentHighSea.getId());// 公海池
            }

            if (mCurrentDepartment != null) {
                paramsMap.put("customer[deptId]", mCurrentDepartment.getId() + "");// 所属部门ID
            }
            paramsMap.put("customer[name]", transferInfo.getLeads().getCompName());// 客户公司
            paramsMap.put("leadsId", transferInfo.getLeads().getId() + "");// 线索ID
            // The owner is the employee id taken from the arguments.
            paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));

            showDialog();
            customerRequestResult = HttpRequestProxy.getInstance().request(Customer.class,
                    R.string.action_trail_transfernewcusCon, paramsMap, new SubRequestCallback<Customer>() {

                        @Override
                        public void success(Customer customer) {
                            dismissDialog();

                            // If the user may add opportunities, a dialog offers that first and
                            // dismissListener finishes once it is dismissed; otherwise the screen
                            // finishes at once.
                            boolean add = DataUtils.isPrivileged("Opportunity", "add", DataUtils
                                    .getUserId());
                            if (add) {
                                TrailUtil.addOppoDialog(getActivity(), customer.getName(), customer.getId() + "", dismissListener);
                            } else {
                                dealFinish();
                            }
                        }

                        @Override
                        public void responseError(int resultCode, String errorMessage) {
                            // Errors only close the progress dialog, leaving the screen open so
                            // the user can confirm again.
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
     * Passed to TrailUtil.addOppoDialog; its onDismiss runs dealFinish.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            dealFinish();
        }

    };

    /**
     * Broadcasts the converted lead under key_trail inside a one-item list, first with the remove
     * action and then with close_activity, before finishing the host activity. It needs
     * transferInfo to be set.
     */
    private void dealFinish() {
        Bundle data = new Bundle();
        ArrayList<TrailInfo> customers = new ArrayList<TrailInfo>();
        customers.add(transferInfo.getLeads());
        data.putSerializable("key_trail", customers);
        sendBroadcastLocal("com.action.trail_info_remove", data);
        sendBroadcastLocal("close_activity", data);
        getActivity().finish();
    }

}
