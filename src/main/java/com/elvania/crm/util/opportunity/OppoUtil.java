/*
 * Static helpers for the opportunity screens. Each action first checks a privilege through
 * DataUtils.isPrivileged and shows a toast instead when the privilege is missing, then either
 * opens an activity or sends a request through HttpRequestProxy. Delete and transfer keep their
 * pending request in a static field and cancel the previous one on each new call. They show a
 * progress dialog that each error or success callback dismisses, and on success they send the
 * local broadcast "com.action.oppo.info.remove" with an OppoInfo under "data". Methods that cast
 * their Context to FragmentActivity throw ClassCastException for any other Context.
 */
package com.elvania.crm.util.opportunity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.opportunity.OppoCreatActivity;
import com.elvania.crm.activity.opportunity.OppoHomePageActivity;
import com.elvania.crm.activity.opportunity.OppoSelectProductActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.opportunity.OppoInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.OperationListener;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class OppoUtil {

    /**
     * Last delete request, shared by all callers; deleteHttp cancels it before sending a new one,
     * so a later delete supersedes a pending earlier one. It is only cleared inside that cancel
     * step, so after a request finishes it still refers to the finished one.
     */
    public static RequestResult<Object> deleteCustomerRequestResult;

    /**
     * Same role as deleteCustomerRequestResult, for the transfer requests sent by
     * oppoToTransferHttp.
     */
    public static RequestResult<Object> moveRequestResult;

    public static void delDialog(final OppoInfo oppoInfo, final Context mContext, final Long employeeId,
            final OperationListener listener) {
        // The privilege is checked for the logged-in user from DataUtils.getUserId(), not for
        // employeeId; the toast tells the user that delete permission is missing.
        boolean add = DataUtils.isPrivileged("Opportunity", "delete", DataUtils.getUserId());
        if (!add) {
            Utils.showToast("没有删除权限");
            return;
        }
        // A null oppoInfo shows no dialog and sends no request.
        if (oppoInfo != null) {
            final ConfirmDialog confirmDialog = new ConfirmDialog((FragmentActivity) mContext);
            confirmDialog.setMessageText(mContext.getResources().getString(R.string.oppo_tip_del_message));
            confirmDialog.setShowConfirm(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirm dialog closes before the request starts; deleteHttp then shows
                    // its own progress dialog.
                    confirmDialog.dismiss();
                    OppoUtil.deleteHttp(oppoInfo, mContext, employeeId, listener);
                }
            });
            confirmDialog.show();
        }
    }

    public static void deleteHttp(final OppoInfo oppoInfo, final Context mContext, final Long ownerId,
            final OperationListener listener) {
        // Any earlier delete still held here is cancelled and forgotten before the new request
        // replaces it.
        if (deleteCustomerRequestResult != null) {
            deleteCustomerRequestResult.cancle();
            deleteCustomerRequestResult = null;
        }

        Utils.showDialog((FragmentActivity) mContext);
        Map<String, String> paramsMap = new HashMap<String, String>();
        // The id travels as text, e.g. id 42 is sent as "42", and ownerId goes under
        // "CONSTANT_OWNERID".
        paramsMap.put("id", oppoInfo.getId() + "");
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(ownerId));
        deleteCustomerRequestResult = HttpRequestProxy.getInstance().request(Result.class,
                R.string.action_oppo_del,
                paramsMap, new SubRequestCallback() {
                    @Override
                    public void success(Object result) {
                        try {
                            // Any exception from the toast, the broadcast or listener.successful()
                            // is caught and shown as the delete-failed toast; finally dismisses
                            // the progress dialog on both paths.
                            Utils.showToast(R.string.oppo_del_success);

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("data", oppoInfo);
                            Intent intent = new Intent();
                            // Receivers registered with LocalBroadcastManager for this action get
                            // the deleted OppoInfo under "data"; the broadcast goes out before the
                            // listener is notified.
                            intent.setAction("com.action.oppo.info.remove");
                            intent.putExtras(bundle);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            if (listener != null) {
                                listener.successful();
                            }
                        } catch (Exception e) {
                            Utils.showToast(R.string.oppo_del_fail);
                            return;
                        } finally {
                            Utils.dismissDialog();
                        }
                    }

                    @Override
                    public void responseError(int code, String message) {
                        // Both error callbacks only dismiss the progress dialog; the listener is
                        // not called and no toast is shown here.
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError retrofitError) {
                        Utils.dismissDialog();
                    }
                }, true);
    }

    public static void editOppo(Context mContext, boolean isEdit, String mOppoId, Long employeeId) {
        // Same privilege gate as delDialog, for the update action.
        boolean add = DataUtils.isPrivileged("Opportunity", "update", DataUtils.getUserId());
        if (!add) {
            Utils.showToast("没有编辑权限");
            return;
        }
        // The edit screen gets the id as a String plus the module name; its result returns to the
        // caller's onActivityResult with request code 9030, which the caller must match.
        Intent intent = new Intent(mContext, OppoCreatActivity.class);
        intent.putExtra("isEdit", true);
        intent.putExtra("id", mOppoId);
        intent.putExtra("module", Common.Module.opportunity.getName());
        ((FragmentActivity) mContext).startActivityForResult(intent, 9030);
    }

    public static void transferOppo(Context mContext, OppoInfo oppoInfo, Long employeeId) {
        // Same privilege gate, for the transfer action.
        boolean add = DataUtils.isPrivileged("Opportunity", "transfer", DataUtils.getUserId());
        if (!add) {
            Utils.showToast("没有转移权限");
            return;
        }
        // Opens ContactsActivity with "radio" set to true and the OppoInfo attached; the pick
        // returns to the caller's onActivityResult under RequestCode.OPPO_TRANSFER.
        Intent intent = new Intent(mContext, ContactsActivity.class);
        intent.putExtra("module", Common.Module.opportunity.getValue());
        intent.putExtra("radio", true);
        intent.putExtra("data", oppoInfo);
        ((FragmentActivity) mContext).startActivityForResult(intent, RequestCode.OPPO_TRANSFER);
    }

    public static void oppoToTransferHttp(final Context mContext, String oppoId, Long employeeId, String ownerId,
            final OperationListener listListener) {
        if (moveRequestResult != null) {
            moveRequestResult.cancle();
            moveRequestResult = null;
        }

        Utils.showDialog((FragmentActivity) mContext);
        Map<String, String> paramsMap = new HashMap<String, String>();
        // The ownerId argument is sent under "ownerId" and employeeId under "CONSTANT_OWNERID";
        // string concatenation turns a null employeeId into the text "null".
        paramsMap.put("ownerId", ownerId);
        paramsMap.put("CONSTANT_OWNERID", employeeId + "");
        paramsMap.put("oppoId", oppoId);
        // The anonymous callback reads the id through this final copy.
        final String oppoId2 = oppoId;

        moveRequestResult = HttpRequestProxy.getInstance().request(Result.class, R.string.action_oppo_move,
                paramsMap, new SubRequestCallback() {
                    @Override
                    public void success(Object result) {
                        // Unlike deleteHttp, the dialog is dismissed and the listener notified
                        // before the broadcast is sent.
                        Utils.dismissDialog();
                        Utils.showToast(R.string.oppo_tip_translate_success);
                        if (listListener != null) {
                            listListener.successful();
                        }
                        // The broadcast carries an OppoInfo built from the id alone; Long.valueOf
                        // accepts "12" but throws NumberFormatException for a non-numeric id such
                        // as "abc".
                        OppoInfo oppoInfo = new OppoInfo(Long.valueOf(oppoId2));
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("data", oppoInfo);
                        Intent intent = new Intent();
                        intent.setAction("com.action.oppo.info.remove");
                        intent.putExtras(bundle);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }

                    @Override
                    public void responseError(int code, String message) {
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError retrofitError) {
                        Utils.dismissDialog();
                    }
                }, true);
    }

    public static void oppoToDetail(Context mContext, Long employeeId, OppoInfo oppoInfo) {
        // This check uses the employeeId argument, whereas the other actions check
        // DataUtils.getUserId().
        if (!DataUtils.isPrivileged("Opportunity", "detail", employeeId)) {
            Utils.showToast("没有查看详情权限");
            return;
        }
        // A null oppoInfo opens nothing; otherwise the id goes as a String and the customer name
        // under "name".
        if (oppoInfo != null) {
            Intent intent = new Intent(mContext, OppoHomePageActivity.class);
            intent.putExtra("id", oppoInfo.getId() + "");
            intent.putExtra("name", oppoInfo.getCustName());
            mContext.startActivity(intent);
        }
    }

    public static String numberFormat(BigDecimal value, String format) {
        // A null value or a plain "0" returns "0.00" without formatting.
        String objAmount = "0.00";
        if (value != null && !"0".equals(value.toString())) {
            // The value is rounded half up to two places, then grouped by thousands: 1234.565
            // becomes 1234.57 and prints as "1,234.57", and 0.5 prints as "0.50".
            double doubleNumber = (value.setScale(2, RoundingMode.HALF_UP)).doubleValue();
            DecimalFormat bf = new DecimalFormat("###,##0.00");
            objAmount = bf.format(doubleNumber);
        }
        return objAmount;
    }

    public static void toAddProduct(Activity activity, Long oppId) {
        // Checks the Product add privilege for the logged-in user; the opportunity id is passed as
        // a Long, not as a String as in editOppo.
        if (!DataUtils.isPrivileged("Product", "add", DataUtils.getUserId())) {
            Utils.showToast("没有查看详情权限");
            return;
        }
        Intent intent = new Intent(activity, OppoSelectProductActivity.class);
        intent.putExtra("id", oppId);
        intent.putExtra("module", Common.Module.opportunity.getName());
        // The selection result returns to the activity's onActivityResult under
        // RequestCode.OPPO_SELECT_PRODUCT.
        activity.startActivityForResult(intent, RequestCode.OPPO_SELECT_PRODUCT);
    }

    public static String getQueryOwnerIds(List<Employee> selEmpList) {
        String queryOwnerIds = "";
        // A null or empty list returns "".
        if (selEmpList != null && selEmpList.size() > 0) {
            for (Employee employee : selEmpList) {
                // With user ids 3 and 7 the loop builds "3,7,", and the trailing comma is then cut
                // to give "3,7".
                queryOwnerIds += employee.getUserId() + ",";
            }
            if (StringUtils.hasLength(queryOwnerIds) && queryOwnerIds.length() > 1) {
                queryOwnerIds = queryOwnerIds.substring(0, queryOwnerIds.length() - 1);
            }
        }
        return queryOwnerIds;
    }

    public static String getEmployeesName(List<Employee> selEmpList) {
        String selectEmpName = "";
        // selEmpList must not be null; null entries are skipped, and display names A and B give
        // "A,B".
        for (int i = 0; i < selEmpList.size(); i++) {
            Employee employee = selEmpList.get(i);
            if (employee != null) {
                if (i > 0) {
                    selectEmpName = selectEmpName.concat(",");
                }
                selectEmpName = selectEmpName.concat(employee.getDisplayName());
            }
        }
        return selectEmpName;

    }
}
