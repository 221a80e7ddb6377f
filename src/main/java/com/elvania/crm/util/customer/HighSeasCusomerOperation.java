/*
 * Runs batch actions on public-pool ("high seas") customers against the server: delete, claim,
 * move to another pool and assign to a user. confirmOperation filters the selected customers by
 * the current employee's rights on each pool, shows a confirm dialog, and then either sends a
 * delete, asks for a target pool before a move, or opens a contact picker before an assignment.
 * operation() sends claim and assign requests, and deleteOrTransfer() sends delete and move
 * requests. The pool list, chosen pool, chosen user and pending customer lists are kept in fields
 * between these steps. Each successful request sends a local broadcast so listeners can reload
 * customer data.
 */
package com.elvania.crm.util.customer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.adapter.DialogItemStrAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.HighSeaCustomerResult;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.data.model.customer.saas.HighSea;
import com.elvania.crm.data.model.customer.saas.HighSeasUsers;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 工作说明: 公海的”删除“，"分配"客户，客户详情中的"分配"操作整合
 */

public class HighSeasCusomerOperation {
    /**
     * Host activity, used for resources, dialogs, the local broadcast manager and
     * startActivityForResult.
     */
    private FragmentActivity mContext;
    /**
     * Operation codes shared by every method here; getOperationAction and getOperationParamsField
     * map each one to a request action and its parameters.
     */
    public static final int OPERATION_DELETE = 0;
    public static final int OPERATION_CLAIM = 1;
    public static final int OPERATION_TRANSFER = 2;
    public static final int OPERATION_ALLOCATE = 3;

    /**
     * Customers that passed the permission check for an assignment, saved before the contact
     * picker opens and read back through getAllocateCustomers.
     */
    private List<Customer> allocateCustomers;
    /**
     * Customers that passed the permission check for a move, kept until a target pool is picked in
     * the list dialog.
     */
    private List<Customer> moveCustomers;

    /**
     * Pools supplied through setmHighSeas; confirmOperation reads them for non-admin permission
     * checks and showHighSeas lists them.
     */
    private List<HighSea> mHighSeas;
    private HighSea mSelectHighSea;
    private String mPpoolId;
    private String allocateUserId;

    /**
     * Compared with a pool's creator id and with its visible users' ids to decide permission.
     */
    private Long employeeId;

    private ListDialog mDialog;

    /**
     * Handles of in-flight requests, kept so a new request or cancelHttp can cancel the previous
     * one.
     */
    private RequestResult<List<String>> operaDeleteOrTransferRequestResult;
    private RequestResult<HighSeaCustomerResult> highSeaCustomerResultRequestResult;

    public HighSeasCusomerOperation(FragmentActivity context, Long employeeId) {
        mContext = context;
        this.employeeId = employeeId;
    }

    /**
     * Sends a claim or assign request for the given customers; an assignment reads allocateUserId,
     * so setAllocateUserId must be called first.
     */
    public void operation(final int type, List<Customer> selectedItems) {
        // Only one claim/assign request runs at a time; an older one is cancelled before a new one
        // starts.
        if (highSeaCustomerResultRequestResult != null) {
            highSeaCustomerResultRequestResult.cancle();
            highSeaCustomerResultRequestResult = null;
        }

        Utils.showDialog(mContext);
        int action = getOperationAction(type);

        highSeaCustomerResultRequestResult = HttpRequestProxy.getInstance().request(HighSeaCustomerResult.class, action, getOperationParamsField(type, selectedItems), new SubRequestCallback<HighSeaCustomerResult>() {

            @Override
            public void success(HighSeaCustomerResult result) {
                // A non-empty message from the server is shown as is; otherwise a claim shows the
                // claim text and any other type shows the assign text.
                String msg = null;
                try {
                    msg = result.getResult();
                    if (!TextUtils.isEmpty(msg)) {
                        Utils.showToast(msg);
                    }else{
                        if(type==OPERATION_CLAIM){
                            Utils.showToast(R.string.claim_success);
                        }else{
                            Utils.showToast(R.string.allocate_success);
                        }
                     }
                    // The return still runs the finally block, so the progress dialog is closed
                    // and the update broadcast is sent on every success.
                    return;
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    Utils.dismissDialog();
                    updateCustomer();
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                // Error paths only close the progress dialog and send no update broadcast.
                Utils.dismissDialog();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.dismissDialog();
            }

        }, new Boolean[] { true });
    }

    /**
     * Checks each selected customer against the current employee's rights and asks for
     * confirmation before acting on the allowed ones; a null list does nothing.
     */
    public void confirmOperation(final int type, List<Customer> selectedItems) {
        int successNum = 0;
        final List<Customer> successCustomers = new ArrayList<Customer>();
        if (selectedItems != null) {
            int customerNum = selectedItems.size();
            for (Customer customer : selectedItems) {
                String poolId = customer.getPoolId();
                boolean hasPermission = false;
                // Admins may act on every customer; otherwise the customer's pool must be found in
                // mHighSeas and the employee must be its creator or a visible user marked as
                // manager.
                if (DataUtils.isAdmin()) {
                    hasPermission = true;
                } else {
                    // A probe carrying only the pool id is looked up with indexOf, which relies on
                    // HighSea's equals; a pool not found leaves the customer without permission.
                    HighSea highSea = new HighSea();
                    highSea.setId(poolId);
                    int index = mHighSeas.indexOf(highSea);
                    if (index != -1) {
                        HighSea model = mHighSeas.get(index);
                        if (employeeId.equals(model.getCreatedBy())) {
                            hasPermission = true;
                        }

                        List<HighSeasUsers> visibleUsers = model.getVisibleUsers();
                        if (visibleUsers != null) {
                            for (HighSeasUsers visibleUser : visibleUsers) {
                                if (employeeId.equals(visibleUser.getUserId()) && visibleUser.ismanager()) {
                                    hasPermission = true;
                                }
                            }
                        }
                    }
                }
                if (hasPermission) {
                    successNum++;
                    successCustomers.add(customer);
                }
            }
            // Example: 5 selected and 3 allowed gives failNum 2, so the mixed message is formatted
            // with 5, 2 and 3. An empty list makes failNum and customerNum both 0 and falls to the
            // no-permission toast.
            int failNum = customerNum - successNum;
            if (failNum != customerNum) {
                String tipString = null;
                // All allowed: the message uses the total count and the operation's label.
                if (failNum == 0) {
                    if(type==OPERATION_DELETE){
                        tipString = String.format(mContext.getResources().getString(R.string.tips_all_permission), customerNum, mContext.getResources().getString(R.string.highSea_customer_operate_delete));
                    }else if(type==OPERATION_ALLOCATE){
                        tipString = String.format(mContext.getResources().getString(R.string.tips_all_permission), customerNum, mContext.getResources().getString(R.string.highSea_customer_operate_allocate));
                     }else if(type==OPERATION_TRANSFER){
                         tipString = String.format(mContext.getResources().getString(R.string.tips_all_permission), customerNum, mContext.getResources().getString(R.string.highSea_customer_operate_move));
                     }
                }else{
                    if(type==OPERATION_DELETE){
                        tipString = String.format(mContext.getResources().getString(R.string.highseacust_delete_multi_tips), customerNum, failNum, successNum);
                    } else if(type==OPERATION_ALLOCATE){
                        tipString = String.format(mContext.getResources().getString(R.string.allocate_multi_tips), customerNum, failNum, successNum);
                    }else if(type==OPERATION_TRANSFER){
                        tipString = String.format(mContext.getResources().getString(R.string.move_multi_tips), customerNum, failNum, successNum);
                    } 
                }

                // Only the allowed customers go on to the next step; the ones without permission
                // are dropped.
                final ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                confirmDialog.setMessageText(tipString);
                confirmDialog.setShowConfirm(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        if(type==OPERATION_DELETE){
                            deleteOrTransfer(type,successCustomers);
                        } else
                        if(type==OPERATION_TRANSFER){
                            // A move first stores the customers, then asks for a target pool; the
                            // request is sent from the list click handler.
                            moveCustomers=successCustomers;
                            showHighSeas();
                        }else
                        if(type==OPERATION_ALLOCATE){
                            // An assignment stores the customers and opens the contact picker; the
                            // request is sent later through operation.
                            allocateCustomers=successCustomers;
                            toContactsActivity();
                        }
                    }
                });
                confirmDialog.show();
            } else {
                // Nobody allowed: only a toast is shown; types other than delete and assign use
                // the move label.
                Utils.showToast(String.format(mContext.getResources().getString(R.string.operate_multi_no_permission), customerNum, type==OPERATION_DELETE?mContext.getResources().getString(R.string.highSea_customer_operate_delete):(type==OPERATION_ALLOCATE?mContext.getResources().getString(R.string.highSea_customer_operate_allocate):mContext.getResources().getString(R.string.highSea_customer_operate_move))));
            }
        }

    }

    /**
     * Sends a delete or move request; a move uses mSelectHighSea as the target pool.
     */
    private void deleteOrTransfer(final int type, List<Customer> selectedItems) {
        if (operaDeleteOrTransferRequestResult != null) {
            operaDeleteOrTransferRequestResult.cancle();
            operaDeleteOrTransferRequestResult = null;
        }
        Utils.showDialog(mContext);
        // The TypeToken keeps the generic Result<List<String>> type at run time so the response
        // can be parsed into it.
        Type resultType = new TypeToken<Result<List<String>>>() {
        }.getType();

        operaDeleteOrTransferRequestResult = HttpRequestProxy.getInstance().request(resultType, getOperationAction(type), getOperationParamsField(type, selectedItems), new SubRequestCallback<List<String>>() {

            @Override
            public void success(List<String> s) {
                try {
                    // Any other type shows no toast but still triggers the update broadcast.
                    switch (type) {
                        case OPERATION_DELETE:
                            Utils.showToast(R.string.customer_delete_success);
                            break;
                        case OPERATION_TRANSFER:
                            Utils.showToast(R.string.customer_transfer_success);
                            break;
                    }
                } catch (Exception e) {
                } finally {
                    updateCustomer();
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

    /**
     * Shows pool names in a list dialog; with no pools it returns silently and no move request is
     * sent.
     */
    private void showHighSeas() {
        if ((mHighSeas == null) || (mHighSeas.size() == 0)) {
            return;
        }
        List<String> mItems = new ArrayList<String>();
        for (HighSea sea : mHighSeas) {
            mItems.add(sea.getName());
        }
        // List positions follow mHighSeas order, which the click handler uses to look up the
        // chosen pool.
        if (mItems.size() > 0) {
            mDialog = new ListDialog(mContext);
            mDialog.setAdapter(new DialogItemStrAdapter(mContext, mItems));
            mDialog.setOnItemClickListener(new MyDialogItemClickListener3());
            mDialog.show();
        }
    }

    /**
     * Handles the pool choice for a move.
     */
    class MyDialogItemClickListener3 implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // The pool must be stored before the request, because getOperationParamsField reads it
            // for the poolId field.
            mSelectHighSea = mHighSeas.get(position);
            deleteOrTransfer(OPERATION_TRANSFER, moveCustomers);
        }
    }

    /**
     * Maps an operation code to the string resource used as the request action; an unknown code
     * returns -1.
     */
    private int getOperationAction(int type) {
        int action = -1;
        switch (type) {
            case OPERATION_CLAIM:
                action = R.string.action_highSeas_setCustomerHead;
                break;
            case OPERATION_DELETE:
                action = R.string.action_highSeas_del;
                break;
            case OPERATION_TRANSFER:
                action = R.string.action_highSeas_moveCustomer;
                break;
            case OPERATION_ALLOCATE:
                action = R.string.action_highSeas_setCustomerAssign;
                break;
        }

        return action;
    }

    /**
     * Builds the request fields. Claim sends type "0" and custIds; delete sends the ids as "id";
     * move adds poolId only when a target pool is set; assign sends type "1", custIds, userId and
     * poolId.
     */
    private Map<String, String> getOperationParamsField(int type, List<Customer> selectedCusts) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        switch (type) {
            case OPERATION_CLAIM:
            	paramsMap.put("type", "0");
                paramsMap.put("custIds", getSelectedCustIdsStr(selectedCusts));
                break;
            case OPERATION_DELETE:
                paramsMap.put("id", getSelectedCustIdsStr(selectedCusts));
                break;
            case OPERATION_TRANSFER:
                paramsMap.put("custIds", getSelectedCustIdsStr(selectedCusts));
                if (mSelectHighSea != null) {
                    paramsMap.put("poolId", mSelectHighSea.getId());
                }
                break;
            case OPERATION_ALLOCATE:
            	paramsMap.put("type", "1");
                paramsMap.put("custIds", getSelectedCustIdsStr(selectedCusts));
                paramsMap.put("userId", allocateUserId);
                paramsMap.put("poolId", mPpoolId);
                break;
        }
        return paramsMap;
    }
    
    /**
     * Joins customer ids with commas. For example, ids 12 and 34 build "12,34," and the trailing
     * comma is cut to give "12,34". A null or empty list gives "", and the isEmpty check keeps
     * substring from being called with a negative end. Each customer must have a non-null id.
     */
    private static String getSelectedCustIdsStr(List<Customer> custItems) {
        String selectCustIds = "";
        if (custItems == null) {
            return selectCustIds;
        }
        StringBuilder sbID = new StringBuilder();
        for (Customer cust : custItems) {
            sbID.append(cust.getId().toString());
            sbID.append(",");
        }
        selectCustIds = sbID.toString();
        if (!TextUtils.isEmpty(selectCustIds)) {
            selectCustIds = selectCustIds.substring(0, selectCustIds.length() - 1);
        }
        return selectCustIds;
    }
    private void toContactsActivity(){
        // The picked contact comes back to the host activity's onActivityResult under
        // HIGHSEA_CUSTOMER_ALLOCATE.
        Intent intent = new Intent(mContext, ContactsActivity.class);
        intent.putExtra("module", Common.Module.CUSTOMER.getValue());
        intent.putExtra("radio", true);
        mContext.startActivityForResult(intent, RequestCode.HIGHSEA_CUSTOMER_ALLOCATE);
    }
    
    /**
     * Sets the user id sent as userId by an assign request.
     */
    public void setAllocateUserId(String userId){
        allocateUserId=userId;
    }
    public void setmSelectHighSea(HighSea highSea){
        mSelectHighSea=highSea;
    }
    /**
     * Must be called before confirmOperation for non-admin users and before a move, since both
     * read this list.
     */
    public void setmHighSeas(List<HighSea> heighSeas){
        mHighSeas=heighSeas;
    }
    public List<Customer> getAllocateCustomers(){
        return allocateCustomers;
    }
    
    /**
     * The broadcast goes only to receivers registered in this app for this action; the bundle
     * carries no values.
     */
    private void updateCustomer() {
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        intent.setAction("com.action.highseascustomer.info.update");
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
    
    /**
     * Cancels both request kinds and clears their handles, so later callbacks from them are not
     * expected and new requests start fresh.
     */
    public void cancelHttp(){
        if (operaDeleteOrTransferRequestResult != null) {
            operaDeleteOrTransferRequestResult.cancle();
            operaDeleteOrTransferRequestResult = null;
        }
        if (highSeaCustomerResultRequestResult != null) {
            highSeaCustomerResultRequestResult.cancle();
            highSeaCustomerResultRequestResult = null;
        }
    }
}
