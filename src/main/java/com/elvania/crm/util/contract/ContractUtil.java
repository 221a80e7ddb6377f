/*
 * Static helpers for the contract screens: permission-gated delete, edit and transfer flows that
 * confirm through a ConfirmDialog and then call the server or open another activity for a result,
 * plus payment deletion and attachment browsing. Finished deletes are announced by broadcast
 * rather than by return value. Static fields act as shared state: getContractCheckStatus fills map
 * and mList, which getCheckStatus later reads, and loadCheckApproval stores its answer in
 * mApprovelStates, so those loads must finish before the values are useful. Every flow that shows
 * a dialog casts the given Context to FragmentActivity.
 */
package com.elvania.crm.util.contract;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.google.gson.internal.LinkedTreeMap;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.contract.ContractAttachmentActivity;
import com.elvania.crm.activity.contract.ContractCreatActivity;
import com.elvania.crm.activity.contract.ContractListActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.contract.ContractInfo;
import com.elvania.crm.data.model.contract.PaymentItem;
import com.elvania.crm.data.model.opportunity.OppoProduct;
import com.elvania.crm.data.model.workreport.WorkReportAttachment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.retrofit2.apiwrapper.ContractApiWrapper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.OperationListener;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.approval.ApprovalUtils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * 合同模块的一些工具方法
 *
 */
public class ContractUtil {
    /**
     * Created on first call to getContractAttachment and then shared by every caller of that
     * getter.
     */
    private static ArrayList<WorkReportAttachment> workReportAttachments;
    /**
     * Created on first call to getOppoProduct and then shared by every caller of that getter.
     */
    private static ArrayList<OppoProduct> oppoProdcutLists;
    /**
     * Kept so a repeated loadCheckApproval can unsubscribe a load still in flight before starting
     * a new one.
     */
    public static Subscription getCheckApprovelSubscription;
    private static Subscription getContractCheckStatusSubscription;
    /**
     * Raw list from the last check-status response, replaced on each onNext.
     */
    public static ArrayList<LinkedTreeMap<String, Object>> mList  ;
    /**
     * Check-status id to label, filled by getContractCheckStatus; entries are added or overwritten
     * but never removed, so labels from earlier responses persist.
     */
    public static HashMap<Integer,String> map;
    /**
     * Server answer from loadCheckApproval, or "N" after an error; stays null until one of those
     * callbacks runs.
     */
    public static String mApprovelStates;
    /**
     * Fixed integer codes 1 to 11, one for each contract status named below.
     */
    public static final int DRAFT = 1;
    public static final int APPROVALING_NEW = 2;
    public static final int APPROVALING_ABOLISH = 3;
    public static final int APPROVALING_TERMINATE = 4;
    public static final int EXECUTING = 5;
    public static final int APPROVALING_MODIFY = 6;
    public static final int ABOLISHED = 7;
    public static final int TERMINATED = 8;
    public static final int REJECTED = 9;
    public static final int EXPIRE_CLOSE = 10;
    public static final int DELETED = 11;

    /**
     * Returns "" while map has not been created yet, but null once it exists and lacks the key;
     * e.g. after a response holding {id: 5.0, label: "X"}, getCheckStatus(5) gives "X".
     */
    public static String getCheckStatus(int key){
        String result = "";
        if(map != null){
            result = map.get(key);
        }
        return result;
    }

    /**
     * Maps "1" to "4" to localized approval texts and anything else to ""; planType must not be
     * null, because a switch on a null String throws NullPointerException.
     */
    public static String getPayType(String planType) {
        String result="";
        switch (planType) {
            case "1":
                result = MainApplication.getInstance().getString(R.string.approval_not_commit);
                break;
            case "2":
                result = MainApplication.getInstance().getString(R.string.approval_not_approval);
                break;
            case "3":
                result = MainApplication.getInstance().getString(R.string.approval_approvaling);
                break;
            case "4":
                result =MainApplication.getInstance().getString(R.string.approval_success);
                break;
            default:
                break;
        }
        return result;
    }

    public static void deleteContract(final Context context, final ContractInfo contractInfo, Long ownerId, final OperationListener listener) {
        // Without the Contract delete privilege only a toast is shown; with it but a null
        // contractInfo nothing happens at all.
        boolean checkPrivilege = DataUtils.isPrivileged("Contract", "delete", DataUtils.getUserId());
        if(!checkPrivilege){
            Utils.showToast("你没有删除合同权限，请联系管理员！");
        }else if (contractInfo != null) {
            // Copied into a final local so the anonymous click listener can capture it.
            final Long  employeeId = ownerId;
            final ConfirmDialog confirmDialog = new ConfirmDialog((FragmentActivity) context);
            confirmDialog.setMessageText(context.getResources().getString(R.string.contract_tip_del_message));
            confirmDialog.setShowConfirm(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDialog.dismiss();
                    // The server call starts only after the user confirms, and the dialog is
                    // dismissed first.
                    deleteHttp(contractInfo, context, employeeId,listener);
                }
            });
            confirmDialog.show();
        }
    }
    
    /**
     * Holds the pending delete request so a new delete can cancel the earlier one.
     */
    public static RequestResult<Object> deleteContractRequestResult;
    private static void deleteHttp(final ContractInfo contractInfo, final Context context, Long employeeId, final OperationListener listener) {
        // Cancels any earlier delete still running, so at most one delete request is outstanding.
        if (deleteContractRequestResult != null) {
            deleteContractRequestResult.cancle();
            deleteContractRequestResult = null;
        }
        // Progress dialog shown here is dismissed on every callback path: server failure, response
        // error and success.
        Utils.showDialog((FragmentActivity) context);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("id", "" + contractInfo.getId());
        // String.valueOf on a null Long sends the text "null" as the owner id.
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        deleteContractRequestResult = HttpRequestProxy.getInstance().request(Result.class, R.string.action_contract_delete, paramsMap, new SubRequestCallback<Object>() {
            @Override
            public void serverFailure(RetrofitError error) {
                Utils.dismissDialog();
            }

            @Override
            public void success(Object object) {
                // On success a local broadcast carries the deleted contract under "data", so only
                // receivers registered with LocalBroadcastManager see it; the listener is told
                // afterwards.
                try {
                    Utils.showToast(R.string.contract_delete_success);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", contractInfo);
                    Intent intent = new Intent();
                    intent.setAction("com.action.contract.info.remove");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    if(listener != null){
                        listener.successful();
                    }

                } catch(Exception e) {
                    // An exception while notifying turns the success into a failure toast, but the
                    // dialog is still dismissed in finally.
                    Utils.showToast(R.string.contract_delete_fail);
                } finally {
                    Utils.dismissDialog();
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                Utils.dismissDialog();
            }
        }, true);

    }

    public static void editContract(Context context, String id) {
        // The intent is built before the privilege check and simply dropped when the check fails.
        Intent intent = new Intent();
        boolean checkPrivilege = DataUtils.isPrivileged("Contract", "update", DataUtils.getUserId());
        if(!checkPrivilege){
            Utils.showToast("你没有编辑合同权限，请联系管理员！");
        }else {
            intent.setClass(context, ContractCreatActivity.class);
            intent.putExtra("isEdit", true);
            intent.putExtra("id", id);
            intent.putExtra("module", Common.Module.CONTRACT.getName());
            ((FragmentActivity) context).startActivityForResult(intent, 9040);
        }

    }

    /**
     * 转移合同
     * @param  context
     * @param  ownerContracts 可转移的合同，会先被清空
     * @param  selecedContracts 选中的合同
     * @param employeeId 负责人
     * @param isAbovePrivilege 是否先弹出确认窗口
     */
    public static void transferContract(Context context,List<ContractInfo> ownerContracts,List<ContractInfo> selecedContracts, Long employeeId, boolean isAbovePrivilege){

        // The transfer privilege is looked up under the "Customer" module key with the "transfer"
        // action.
        boolean checkPrivilege = DataUtils.isPrivileged("Customer", "transfer", DataUtils.getUserId());

        if(!checkPrivilege){
            Utils.showToast("你没有转移合同权限，请联系管理员！");
        }else {
            int ownerCount = 0 ;
            // ownerContracts is emptied before refilling; if selecedContracts is null the method
            // ends here, leaving it empty.
            ownerContracts.clear();
            if ((null != selecedContracts)) {
                int total = selecedContracts.size();
                for (ContractInfo contract : selecedContracts) {
                	// When the list is filtered with status "60" a contract counts if its owner
                	// matches any selected employee; otherwise it must be owned by employeeId.
                	if ("60".equals(ContractListActivity.selContractStatus)) {
                		int length = ContractListActivity.selEmpList.size();
                		for (int i=0; i<length; i++) {
							if (contract.getOwnerId().equals(ContractListActivity.selEmpList.get(i).getUserId())
									) {// 选中要转移合同所有者等于选中的员工
								ownerContracts.add(contract);
								// transferContractIds is only appended to here, so clearing it
								// between transfers is left to other code.
								ContractListActivity.transferContractIds.add(contract.getId()+"");
								ownerCount++;
							}
						}
					}else {

						if (contract.getOwnerId().equals(employeeId)
								) {// 选中要转移合同所有者等于负责人
							ownerContracts.add(contract);
							ContractListActivity.transferContractIds.add(contract.getId()+"");
							ownerCount++;
						}
					} // 合计负责人合同个数
                }

                // Example: 5 selected, 3 owned gives canNotOwner 2 and the partial-transfer dialog
                // with (5, 3); 0 owned gives canNotOwner equal to total and the no-permission
                // toast.
                int canNotOwner = total - ownerCount;

				// An empty selection also lands in the toast branch, since total, ownerCount and
				// canNotOwner are all 0.
				if(canNotOwner != total) {
					// isAbovePrivilege decides whether the user confirms first; when false the
					// employee picker opens straight away.
					if(isAbovePrivilege) {
						// 如果全部合同都可转移
						if (canNotOwner == 0) {
							// Text is formatted with the total count only, since every selected
							// contract can be moved.
							String tip = String.format(context.getResources().getString(R.string.contract_transfer_all), total);
							final ConfirmDialog confirmDialog = new ConfirmDialog((FragmentActivity) context);
							confirmDialog.setMessageText(tip);
							confirmDialog.setShowConfirm(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									confirmDialog.dismiss();
									toContactsActivity(context);

								}
							});
							confirmDialog.show();
						} else {// 如果只有部分合同可转移

							// Text is formatted with both the total and the number that can
							// actually move.
							String tip = String.format(context.getResources().getString(R.string.contract_transfer_part), total, ownerCount);
							final ConfirmDialog confirmDialog = new ConfirmDialog((FragmentActivity) context);
							confirmDialog.setMessageText(tip);
							confirmDialog.setShowConfirm(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									confirmDialog.dismiss();
									toContactsActivity(context);

								}
							});
							confirmDialog.show();
						}

					}else {
						toContactsActivity(context);
					}
				}else { // 没有一个可以转移的选择合同
                    // canNotOwner equals total in this branch, so the toast reports the full
                    // selection count.
                    Utils.showToast(String.format(context.getResources().getString(R.string.contract_transfer_no_permission), canNotOwner));
                }
            }
        }

    }

    /**
     * Clears the list screen's shared search holder before opening ContactsActivity for the
     * contract module, with the "radio" and "is_load_data_from_net" flags set; the choice returns
     * under RequestCode.CONTRACT_FOR_TRANSFER.
     */
    private static void toContactsActivity(Context context) {
        ContractListActivity.searchDataSetHolder.clear();
        Intent intent = new Intent();
        intent.setClass(context, ContactsActivity.class);
        intent.putExtra("module", Common.Module.CONTRACT.getValue());
        intent.putExtra("radio", true);
        intent.putExtra("is_load_data_from_net", true);
        ((FragmentActivity)context).startActivityForResult(intent, RequestCode.CONTRACT_FOR_TRANSFER);
    }
    

    /**
     * Returns the same lazily created list on each call, so callers share and mutate one instance.
     */
    public static ArrayList<WorkReportAttachment> getContractAttachment(){
        if(workReportAttachments == null)
            workReportAttachments = new ArrayList<>();
        return workReportAttachments;
    }
    
    /**
     * Returns the same lazily created list on each call, so callers share and mutate one instance.
     */
    public static ArrayList<OppoProduct> getOppoProduct(){
        if(oppoProdcutLists == null)
            oppoProdcutLists = new ArrayList<>();
        return  oppoProdcutLists ;
    }

    /**
     * The message depends on the payment type; a type other than PLAN, ACTUAL or INVOICING leaves
     * it "". Deletion runs only from the confirm button.
     */
    public static void showDeletePayment(final Context context, final PaymentItem item) {
        final ConfirmDialog confirmDialog = new ConfirmDialog((FragmentActivity) context);
        String contentText = "";
        if (item.getPaymentType() == PaymentItem.PLAN) {
             contentText = context.getString(R.string.contract_delete_payment_plan_tip);
        } else if (item.getPaymentType() == PaymentItem.ACTUAL) {
             contentText = context.getString(R.string.contract_delete_payment_actual_tip);
        } else if (item.getPaymentType() == PaymentItem.INVOICING) {
             contentText = context.getString(R.string.contract_delete_payment_invoicing_tip);
        }
        confirmDialog.setMessageText(contentText);
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
                deletePayment(context, item);
            }
        });
        confirmDialog.setmCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * The action string resource is picked by payment type and stays 0 when none matches; both
     * failure callbacks do nothing, so the user gets no feedback on failure.
     */
    public static void deletePayment(final Context context, final PaymentItem item) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", item.getId());
        int action = 0;
        if (item.getPaymentType() == PaymentItem.PLAN) {
            action = R.string.action_contract_delete_payment_plan;
        } else if (item.getPaymentType() == PaymentItem.ACTUAL) {
            action = R.string.action_contract_delete_payment_actual;
        } else if (item.getPaymentType() == PaymentItem.INVOICING) {
            action = R.string.action_contract_delete_payment_invoicing;
        }
        HttpRequestProxy.getInstance().request(Object.class, action, map, new SubRequestCallback<Object>() {
            @Override
            public void serverFailure(RetrofitError error) {

            }

            @Override
            public void success(Object result) {
                Intent intent = new Intent();
                intent.setAction("com.action.contract.payment.remove");
                intent.putExtra("data", item);
                // Sent with context.sendBroadcast, a system-wide broadcast, unlike the local
                // broadcast used after a contract delete; receivers read the item from "data".
                context.sendBroadcast(intent);
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {

            }
        }, true);
    }
    
    /**
     * activity is always the Intent's context, so it must be non-null even when a fragment is
     * given; the result goes to the fragment if present, else to the activity.
     */
    public static void toContractAttachmentActivity(Fragment fragment,FragmentActivity activity,ArrayList<WorkReportAttachment> attachments,int requestCode,boolean editable, boolean isFromRelatedInfo ) {
        Intent i = new Intent(activity, ContractAttachmentActivity.class);
        i.putExtra("attachments", attachments);
        i.putExtra("editable", editable);
        i.putExtra("isFromRelatedInfo", isFromRelatedInfo);
        if (fragment != null) {
            fragment.startActivityForResult(i, requestCode);
        }else {
            activity.startActivityForResult(i, requestCode);
        }
        
    }

    
    public static void getContractCheckStatus(CompositeSubscription compositeSubscription) {
        // Unsubscribes a load still running so only the newest response updates map and mList.
        if (getContractCheckStatusSubscription != null && !getContractCheckStatusSubscription.isUnsubscribed()) {
            getContractCheckStatusSubscription.unsubscribe();
        }
        getContractCheckStatusSubscription = ContractApiWrapper.getInstance().getContractCheckStatus(null).subscribe(new Subscriber<Object>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {
                // Gson turns untyped JSON into lists of LinkedTreeMap with numbers as Double,
                // hence the casts; each id is truncated with intValue, e.g. 3.0 becomes key 3.
                ArrayList<LinkedTreeMap<String, Object>> list = (ArrayList<LinkedTreeMap<String, Object>>) o;
                if(map == null){
                    map= new HashMap<>();
                }
                mList = list ;
                // A null or empty response still replaces mList but leaves existing map entries
                // untouched.
                if(list != null && list.size() > 0){
                    for (int i = 0 ; i < list.size() ; i++){
                        LinkedTreeMap<String, Object> obj = list.get(i);
                        Double id = (Double) obj.get("id");
                        int idType = id.intValue();
                        String label = (String) obj.get("label");
                        map.put(idType,label);
                    }
                }

            }
        });
        // Adding to the caller's composite lets the screen's teardown cancel this load; a null
        // composite is allowed here.
        if(compositeSubscription != null){
            compositeSubscription.add(getContractCheckStatusSubscription);
        }
    }

    public static void loadCheckApproval(CompositeSubscription compositeSubscription) {
        // Same cancel-then-resubscribe step as getContractCheckStatus, so only the latest answer
        // lands in mApprovelStates.
        if (getCheckApprovelSubscription != null && !getCheckApprovelSubscription.isUnsubscribed()) {
            getCheckApprovelSubscription.unsubscribe();
        }
        getCheckApprovelSubscription = ContractApiWrapper.getInstance().getCheckApproval(null).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // On error a toast is shown and the state falls back to "N", so readers get a
                // value even when the request fails.
                ApprovalUtils.showExceptionToast(e, false);
                mApprovelStates = "N";
            }


            @Override
            public void onNext(String result) {
                mApprovelStates = result;
            }
        });
        // Unlike getContractCheckStatus there is no null check, so compositeSubscription must be
        // non-null here.
        compositeSubscription.add(getCheckApprovelSubscription);
    }
}
