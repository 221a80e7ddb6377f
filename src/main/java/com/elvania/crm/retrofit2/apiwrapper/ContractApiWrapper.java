/*
 * Wraps the contract module's remote calls in one lazily built shared object. Each method fetches
 * ContractApiService through the narrowed getService, forwards its arguments and returns the
 * service's Observable composed with applySchedulers. Methods that take a map replace null with a
 * new empty HashMap, while submitContractWithoutApproal and submitContractCancelApproval send only
 * their own arguments.
 */
package com.elvania.crm.retrofit2.apiwrapper;

import android.support.annotation.NonNull;

import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.retrofit2.HttpRetrofitClient;
import com.elvania.crm.retrofit2.api.ContractApiService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;

/**
 * 合同相关的API调用
 */
public class ContractApiWrapper extends HttpRetrofitClient {

    /**
     * The JVM initializes Holder on first access only, so the instance is built once, on first
     * use.
     */
    public static ContractApiWrapper getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        static final ContractApiWrapper instance = new ContractApiWrapper();
    }

    private ContractApiWrapper() {
    }

    /**
     * 获取合同详情
     *
     * @param contractId    合同ID
     * @param fromFlag      为0：跳转到详情页 ，为其他（如1）：跳转到编辑页
     */
    public Observable<CustomerBase> getDetailView(@NonNull Long contractId, @NonNull String fromFlag, Map<String, Object> fromParamsMap) {
        // A null map is replaced with an empty one; fromFlag is sent as a String, such as "0".
        return getService(ContractApiService.class).getDetailView(contractId, fromFlag, fromParamsMap == null ? new HashMap<String, Object>() : fromParamsMap)
                .compose(applySchedulers());
    }

    /**
     * 获取当前用户有无提交审批的权限
     */
    public Observable<String> getCheckApproval(Map<String, Object> urlParameters) {
        // The permission answer comes back as a String, which the wrapper does not interpret.
        return getService(ContractApiService.class).getCheckApproval(urlParameters == null ? new HashMap<String, Object>() : urlParameters)
                .compose(applySchedulers());
    }

    /**
     * 不需要审批，直接保存
     *
     * @param contractId  合同ID
     * @param checkStatus 0：审批状态改为待审批，1：直接保存
     */
    public Observable<Object> submitContractWithoutApproal(Long contractId, int checkStatus) {
        // checkStatus is a primitive int forwarded as given, so values other than 0 and 1 are not
        // rejected here; contractId has no @NonNull mark.
        return getService(ContractApiService.class).submitContractWithoutApproval(contractId, checkStatus)
                .compose(applySchedulers());
    }

    /**
     * 获取合同的审批状态
     */
    public Observable<Object> getContractCheckStatus(Map<String, Object> urlParameters) {
        return getService(ContractApiService.class).getContractCheckStatus(urlParameters == null ? new HashMap<String, Object>() : urlParameters)
                .compose(applySchedulers());
    }

    /**
     * 撤销合同审批
     *
     * @param contractId 合同ID
     */
    public Observable<Object> submitContractCancelApproval(@NonNull Long contractId) {
        // Takes only the id, with no parameter map, so no extra query values can be attached to
        // this call.
        return getService(ContractApiService.class).submitContractCancelApproval(contractId)
                .compose(applySchedulers());
    }

    /**
     * 合同业务提交审批
     *
     * @param businessId 业务ID
     * @param flowId     审批流程ID
     */
    public Observable<Object> submitContractApproveDocument(@NonNull Long businessId, @NonNull Long flowId, Map<String, Object> params) {
        return getService(ContractApiService.class).submitContractApproveDocument(businessId, flowId, params == null ? new HashMap<String, Object>() : params)
                .compose(applySchedulers());
    }

    /**
     * 确认修改合同审批单
     *
     * @param documentId 审批单据ID
     * @param params     当前表单填写的信息。
     */
    public Observable<Integer> submitModifyContractApproveDocument(@NonNull Long documentId, Map<String, Object> params) {
        // The result is typed Integer, unlike the Object results of the other submit calls.
        return getService(ContractApiService.class).submitModifyContractApproveDocument(documentId, params == null ? new HashMap<String, Object>() : params)
                .compose(applySchedulers());
    }

    /**
     * @param businessId 关联的业务ID
     * @param params     查询条件
     */
    public Observable<DocumentDetail> getDocumentInfos(@NonNull Long businessId, Map<String, Object> params) {
        // Finds the approval document by the linked business id rather than by a document id, and
        // returns the same DocumentDetail type that ApprovalApiWrapper uses.
        return getService(ContractApiService.class).getDocumentInfos(businessId, params == null ? new HashMap<String, Object>() : params)
                .compose(applySchedulers());
    }

    /**
     * 获取合同支付方式列表
     */
    public Observable<List<CombboxValue>> getPayTypes(Map<String, Object> map) {
        return getService(ContractApiService.class).getPayTypes(map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    /**
     * Used by every call above; the cast throws ClassCastException if the base client hands back
     * another type.
     */
    @Override
    public ContractApiService getService(Class serviceCls) {
        return (ContractApiService) super.getService(serviceCls);
    }

}
