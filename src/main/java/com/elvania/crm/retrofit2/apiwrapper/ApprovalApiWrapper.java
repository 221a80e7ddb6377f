/*
 * Exposes the approval module's remote calls through one shared object. Each public method fetches
 * the ApprovalApiService proxy through getService, forwards its arguments plus an extra parameter
 * map, and returns the service's Observable composed with the base client's applySchedulers
 * transformer. Every map parameter may be null; null is swapped for a new empty HashMap, so the
 * service never receives null, while a non-null map is passed on as the same object. The class
 * keeps no fields of its own, so its calls need no set order; only the inherited client state is
 * shared.
 */
package com.elvania.crm.retrofit2.apiwrapper;

import android.support.annotation.NonNull;

import com.google.gson.JsonArray;
import com.elvania.crm.data.model.BusinessData;
import com.elvania.crm.data.model.DataPageList;
import com.elvania.crm.data.model.approval.ApproveOpinion;
import com.elvania.crm.data.model.approval.AprovalDocumentBean;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.approval.Flow;
import com.elvania.crm.data.model.approval.HandMessages;
import com.elvania.crm.data.model.approval.SalesData;
import com.elvania.crm.data.model.approval.UnReadCount;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.form.FormTemplate;
import com.elvania.crm.data.model.form.FormTemplateItem;
import com.elvania.crm.retrofit2.HttpRetrofitClient;
import com.elvania.crm.retrofit2.api.ApprovalApiService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;

/**
 * 审批相关的API调用
 */
public class ApprovalApiWrapper extends HttpRetrofitClient {

    /**
     * Returns the instance held by Holder; the JVM runs Holder's static initializer only on first
     * access, so the wrapper is built lazily and once, even with concurrent callers.
     */
    public static ApprovalApiWrapper getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        static final ApprovalApiWrapper instance = new ApprovalApiWrapper();
    }

    /**
     * Private so that Holder's field is the only instance and callers must go through getInstance.
     */
    private ApprovalApiWrapper() {
    }

    /**
     * Narrows the return type so callers reach ApprovalApiService methods directly; the cast
     * throws ClassCastException if the base client returns an object of another type.
     */
    @Override
    public ApprovalApiService getService(Class serviceCls) {
        return (ApprovalApiService) super.getService(serviceCls);
    }

    public Observable<List<FormTemplate>> getFormTemplates(Long categoryId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).getFormTemplates(categoryId, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    public Observable<List<FormTemplateItem>> getFormItems(@NonNull Long templateId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).getFormItems(templateId, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    public Observable<Flow> getTheFlow(@NonNull Long id, Map<String, Object> map) {
        return getService(ApprovalApiService.class).getTheFlow(id, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    /**
     * flow is a String and flowItems a Gson JsonArray; both are forwarded as they are, with no
     * parsing or checking here before the save.
     */
    public Observable<Flow> saveFlow(@NonNull String flow, @NonNull JsonArray flowItems, Map<String, Object> map) {
        return getService(ApprovalApiService.class).saveFlow(flow, flowItems, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    public Observable<List<Flow>> getFlows(@NonNull Long templateId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).getFlows(templateId, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    /**
     * This and the next three list calls share one shape: every query value travels in the map,
     * and each result is a DataPageList of AprovalDocumentBean.
     */
    public Observable<DataPageList<AprovalDocumentBean>> getMyApplyDocuments(Map<String, Object> map) {
        return getService(ApprovalApiService.class).getMyApplyDocuments(map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    public Observable<DataPageList<AprovalDocumentBean>> getMyApproveDocuments(Map<String, Object> map) {
        return getService(ApprovalApiService.class).getMyApproveDocuments(map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    public Observable<DataPageList<AprovalDocumentBean>> getMyHandleDocuments(Map<String, Object> map) {
        return getService(ApprovalApiService.class).getMyHandleDocuments(map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    public Observable<DataPageList<AprovalDocumentBean>> getMyCcDocuments(Map<String, Object> map) {
        return getService(ApprovalApiService.class).getMyCcDocuments(map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    /**
     * Takes only the map, so any values that narrow the count must be put there.
     */
    public Observable<UnReadCount> getUnReadCount(Map<String, Object> map) {
        return getService(ApprovalApiService.class).getUnReadCount(map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    public Observable<DocumentDetail> getDocumentDetail(@NonNull Long documentId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).getDocumentDetail(documentId, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    /**
     * cc and flowId go to the service unchanged, and the result is left as an untyped Object for
     * the caller to interpret.
     */
    public Observable<Object> submitDocument(@NonNull String cc, @NonNull Long flowId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).submitDocument(cc, flowId, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    public Observable<Object> submitModifyDocument(@NonNull Long documentId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).submitModifyDocument(documentId, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    public Observable<List<ContentFile>> getDocumentAttachments(@NonNull Long documentId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).getDocumentAttachments(documentId, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    /**
     * operatePass and operateBack differ only in the service method they call; both return
     * HandMessages, and the map carries any other field.
     */
    public Observable<HandMessages> operatePass(@NonNull Long documentId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).operatePass(documentId, map == null ? new HashMap<String, Object>() : map).compose(applySchedulers());
    }

    public Observable<HandMessages> operateBack(@NonNull Long documentId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).operateBack(documentId, map == null ? new HashMap<String, Object>() : map).compose(applySchedulers());
    }

    public Observable<HandMessages> operateVeto(@NonNull Long documentId, String description, Map<String, Object> map) {
        return getService(ApprovalApiService.class).operateVeto(documentId, description, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    public Observable<HandMessages> operateTurn(@NonNull Long documentId, @NonNull Long turnUserId, @NonNull Boolean needApproveBack,
                                                Map<String, Object> map) {
        return getService(ApprovalApiService.class).operateTurn(documentId, turnUserId, needApproveBack, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    /**
     * This method, operateAgentDone and operateAgentConfirm each take only a document id and the
     * map and return HandMessages; the wrapper tracks no state between them, so the caller decides
     * their order.
     */
    public Observable<HandMessages> operateAgentStart(@NonNull Long documentId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).operateAgentStart(documentId, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    public Observable<HandMessages> operateAgentDone(@NonNull Long documentId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).operateAgentDone(documentId, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    public Observable<HandMessages> operateAgentConfirm(@NonNull Long documentId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).operateAgentConfirm(documentId, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    /**
     * Looks items up by document id rather than by template id as getFormItems does, yet returns
     * the same FormTemplateItem list type.
     */
    public Observable<List<FormTemplateItem>> getDocumentFormItems(@NonNull Long documentId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).getDocumentFormItems(documentId, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    /**
     * Returns the same DocumentDetail type as getDocumentDetail but goes to a separate service
     * method.
     */
    public Observable<DocumentDetail> getEditDocumentDetail(@NonNull Long documentId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).getEditDocumentDetail(documentId, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    /**
     * Opinions come back wrapped in a DataPageList, like the document lists above.
     */
    public Observable<DataPageList<ApproveOpinion>> getDocumentDynamic(@NonNull Long documentId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).getDocumentDynamic(documentId, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    /**
     * Keyed by the Long document id, whereas commentDocumentDynamic below is keyed by the String
     * dyId; both return the service's String unchanged.
     */
    public Observable<String> publishDocumentDynamic(@NonNull Long documentId, @NonNull String content, Map<String, Object> map) {
        return getService(ApprovalApiService.class).publishDocumentDynamic(documentId, content, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    public Observable<String> commentDocumentDynamic(@NonNull String dyId, @NonNull String content, Map<String, Object> map) {
        return getService(ApprovalApiService.class).commentDocumentDynamic(dyId, content, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    /**
     * attentionDocument and unAttentionDocument take the same arguments and differ only in the
     * service method called.
     */
    public Observable<Object> attentionDocument(@NonNull Long documentId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).attentionDocument(documentId, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    public Observable<Object> unAttentionDocument(@NonNull Long documentId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).unAttentionDocument(documentId, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    /**
     * constantOwnerId may be null and is forwarded as given, here and in getFormContacts.
     */
    public Observable<DataPageList<BusinessData>> getFormCustomers(Long constantOwnerId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).getFormCustomers(constantOwnerId, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    public Observable<DataPageList<BusinessData>> getFormContacts(Long constantOwnerId, Map<String, Object> map) {
        return getService(ApprovalApiService.class).getFormContacts(constantOwnerId, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    /**
     * getFormContract, getFormOpportunity and getFormLeads take only the map, and each returns a
     * List of SalesData.
     */
    public Observable<List<SalesData>> getFormContract(Map<String, Object> map) {
        return getService(ApprovalApiService.class).getFormContract(map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    public Observable<List<SalesData>> getFormOpportunity(Map<String, Object> map) {
        return getService(ApprovalApiService.class).getFormOpportunity(map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }

    public Observable<List<SalesData>> getFormLeads(Map<String, Object> map) {
        return getService(ApprovalApiService.class).getFormLeads(map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }


}
