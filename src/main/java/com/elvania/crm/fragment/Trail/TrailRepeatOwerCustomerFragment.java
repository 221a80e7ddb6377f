/*
 * Lets the user resolve field conflicts between a lead and an existing customer, then submits the
 * result. onActivityCreated reads a TrailTransferInfo and a type from the arguments, builds the
 * tip text and lists the conflicting fields in TrailRepeatOwerAdapter. On confirm, tansferTrail
 * walks the adapter's items and puts each chosen value into a customer map or a contact map, keyed
 * by destination field. It then flattens both maps into request parameters and posts them. A
 * successful response broadcasts the lead's removal and a close signal and finishes the activity;
 * an error only hides the progress dialog.
 */
package com.elvania.crm.fragment.Trail;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvania.crm.adapter.trail.TrailRepeatOwerAdapter;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.data.model.trail.TrailConflictFieldInfo;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.data.model.trail.TrailTransferInfo;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.Trail.TrailDaoImpl;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.NoScrollListView;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 重复拥有客户/公海客户
 */
public class TrailRepeatOwerCustomerFragment extends CommonFragment implements View.OnClickListener {

    private NoScrollListView listView;
    /**
     * Holds the conflict fields together with the user's choice per field, which getRepeatValue
     * reads back on confirm.
     */
    private TrailRepeatOwerAdapter adapter;

    /**
     * Stays null when the arguments carry no trailCustomerInfo, and then confirm does nothing.
     */
    private TrailTransferInfo transferInfo;
    private TextView companyNameTv;
    private TextView tipTv;
    private TextView mSureBtn;
    /**
     * Sent as the "code" parameter. The value 5 also switches the button text and the tip wording.
     */
    private int type;

    TrailDaoImpl custDao;
    
    /**
     * Handle of the transfer request in flight. A repeated confirm cancels it before sending a new
     * one.
     */
    private RequestResult<Customer> newTransferRequestResult;

    /**
     * No arguments are set here. The caller must attach a bundle with trailCustomerInfo, type and
     * employeeId, because onActivityCreated reads it without a null check.
     */
    public static TrailRepeatOwerCustomerFragment newInstance() {
        TrailRepeatOwerCustomerFragment frag = new TrailRepeatOwerCustomerFragment();
        return frag;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.trail_repeat_ower_customer_frag;
    }

    @Override
    protected void findView(View view) {
        super.findView(view);

        companyNameTv = (TextView) view.findViewById(R.id.trail_repeat_ower_customer_company_name);
        tipTv = (TextView) view.findViewById(R.id.trail_repeat_ower_customer_tip);
        listView = (NoScrollListView) view.findViewById(R.id.trail_repeat_ower_customer_listview);

        View cancelBtn = view.findViewById(R.id.trail_transfer_cancel_btn);
        cancelBtn.setOnClickListener(this);

        mSureBtn = (TextView) view.findViewById(R.id.trail_transfer_sure_btn);

    }

    @Override
    protected void setListener() {
        super.setListener();
        mSureBtn.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        Serializable object = bundle.getSerializable("trailCustomerInfo");
        
        type = bundle.getInt("type");
        employeeId = bundle.getLong("employeeId");
        // Only the wording changes for type 5; the request flow is the same for every type.
        if (type == 5) {
            mSureBtn.setText("转为客户并领取");
        }

        List<TrailConflictFieldInfo> listFieldInfos = null;
        if (object != null) {
            transferInfo = (TrailTransferInfo) object;
            listFieldInfos = transferInfo.getConflictField();
            String tip;
            // A missing or empty conflict list gets wording that offers a plain conversion. A
            // non-empty list gets wording that asks the user to choose which values replace the
            // customer's.
            if (listFieldInfos == null || listFieldInfos.size() == 0) {
                if (type == 5) {
                    tip = "该线索与您的公海客户'" + transferInfo.getLeads().getCompName() + "'信息重复,你可以把线索转为公海客户'"
                            + transferInfo.getLeads().getCompName() + "'";
                } else {
                    tip = "该线索与您的客户'" + transferInfo.getLeads().getCompName() + "'信息重复,你可以把线索转为客户'"
                            + transferInfo.getLeads().getCompName() + "'";
                }
            } else {
                if (type == 5) {
                    tip = "该线索与您的公海客户'" + transferInfo.getLeads().getCompName() + "'重复,请选择需要把线索信息更新替换到公海客户信息";
                } else {
                    tip = "该线索与您的客户'" + transferInfo.getLeads().getCompName() + "'重复,请选择需要把线索信息更新替换到客户信息";
                }
            }

            tipTv.setText(tip);
            companyNameTv.setText(transferInfo.getLeads().getCompName());
        }
        // The adapter is created even when listFieldInfos is null, so the list is always attached.
        adapter = new TrailRepeatOwerAdapter(getActivity(), listFieldInfos);

        listView.setAdapter(adapter);
        
        try {
            // A failure to get the DAO is only logged, and custDao then stays null.
            custDao = (TrailDaoImpl) DBHelper.getInstance().getDao(TrailInfo.class);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.trail_transfer_sure_btn:
            tansferTrail();
            break;

        case R.id.trail_transfer_cancel_btn:
            getActivity().finish();
            break;

        default:
            break;
        }
    }

    private void tansferTrail() {
        if (transferInfo != null) {
            if (newTransferRequestResult != null) {
                newTransferRequestResult.cancle();
                newTransferRequestResult = null;
            }
            
            // Captured as finals for use inside the success callback.
            final Long customerId = transferInfo.getCustomer().getId();
            final String customerName = transferInfo.getLeads().getCompName();

            HashMap<String, String> customerHashMap = new HashMap<>();
            HashMap<String, String> contactHashMap = new HashMap<>();
            getRepeatValue(customerHashMap, contactHashMap);

            Map<String, String> params = new HashMap<>();
            // The type is sent as a string code, and the current employeeId is sent as
            // CONSTANT_OWNERID.
            params.put("code", type + "");
            params.put("compName", transferInfo.getLeads().getCompName());
            params.put("contactId", transferInfo.getContactId());
            params.put("customerId", transferInfo.getCustomer().getId() + "");
            params.put("leadsId", transferInfo.getLeads().getId() + "");
            params.put("CONSTANT_OWNERID", String.valueOf(employeeId));

            // Chosen values are sent as customerKV[field] and contactKV[field]. For example,
            // destField "phone" becomes "customerKV[phone]". A null value is sent as an empty string.
            Map<String, String> tempMap = new HashMap<>();
            Iterator<Map.Entry<String, String>> itemMap = customerHashMap.entrySet().iterator();
            while (itemMap.hasNext()) {
                Map.Entry<String, String> entry = itemMap.next();
                Object key = entry.getKey();
                Object val = entry.getValue();
                params.put("customerKV[" + key.toString() + "]", val == null ? "" : val.toString());
            }

            // The iterator variable is reused for the contact map. The different prefixes keep a
            // field that appears in both maps from overwriting the other.
            itemMap = contactHashMap.entrySet().iterator();
            while (itemMap.hasNext()) {
                Map.Entry<String, String> entry = itemMap.next();
                Object key = entry.getKey();
                Object val = entry.getValue();
                params.put("contactKV[" + key.toString() + "]", val == null ? "" : val.toString());
            }

            // The dialog shown here is dismissed in success, responseError and serverFailure
            // alike.
            this.showDialog();
            newTransferRequestResult = HttpRequestProxy.getInstance().request(Customer.class, R.string.action_trail_transferUpdateMineCus,
                    params, new SubRequestCallback<Customer>() {

                        @Override
                        public void success(Customer result) {
                            dismissDialog();
                            Customer customer = new Customer(customerId);
                            customer.setName(customerName);
                            Bundle args = new Bundle();
                            ArrayList<TrailInfo> customers = new ArrayList<>();
                            // Listeners get a one-element list holding just this lead under
                            // key_trail. The same bundle goes with the close_activity broadcast.
                            customers.add(transferInfo.getLeads());
                            args.putSerializable("key_trail", customers);
                            sendBroadcastLocal("com.action.trail_info_remove", args);
                            sendBroadcastLocal("close_activity", args);
                            getActivity().finish();
                        }

                        @Override
                        public void responseError(int errorCode, String errorMessage) {
                            dismissDialog();
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            dismissDialog();
                        }

                    }, true);
        }
    }

    private void getRepeatValue(HashMap<String, String> customerHashMap, HashMap<String, String> contactHashMap) {
        // Each adapter item is cast to TrailConflictFieldInfo. A null or empty list leaves both
        // maps empty, so only the fixed parameters are sent.
        List<Object> items = adapter.getDate();
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                TrailConflictFieldInfo info = (TrailConflictFieldInfo) items.get(i);
                // Only the flag "customer" routes to the customer map; any other flag, null
                // included, routes to the contact map. When two items share a destField, the later
                // one wins.
                if ("customer".equals(info.getFlag())) {
                    setHashMap(customerHashMap, info);
                } else {
                    setHashMap(contactHashMap, info);
                }
            }
        }
    }

    /**
     * Picks the value the user chose. For example, selectValue "source" with sourceValue "A" and
     * destValue "B" stores "A". Any other selectValue, null included, stores "B".
     */
    private void setHashMap(HashMap<String, String> map, TrailConflictFieldInfo info) {
        if ("source".equals(info.getSelectValue())) {
            map.put(info.getDestField(), info.getSourceValue());
        } else {
            map.put(info.getDestField(), info.getDestValue());
        }
    }
}
