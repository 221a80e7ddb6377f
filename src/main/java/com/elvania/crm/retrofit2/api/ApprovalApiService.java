/*
 * Declares the Retrofit endpoints for approval documents: counting and listing them, loading a
 * document's detail, attachments, form items and activity feed, acting on it (pass, back, turn,
 * veto, agent steps), editing flows and templates, and looking up sales records to fill form
 * fields. Every method returns a cold Observable, so no request goes out until it is subscribed.
 * Each body is form-encoded: named @Field arguments and every entry of the trailing map become
 * separate pairs, and Retrofit fails the request on a null map or a null map value.
 */
package com.elvania.crm.retrofit2.api;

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
import com.elvania.crm.retrofit2.HttpResult;

import java.util.List;
import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface ApprovalApiService {

	@FormUrlEncoded
	@POST("/aprv/document/getNotReadCount")
	Observable<HttpResult<UnReadCount>> getUnReadCount(@FieldMap Map<String, Object> fields);
	/**
	 * The four list endpoints below share one shape: all paging and filter values go in the map,
	 * and the server's page comes back as a DataPageList of document beans.
	 */
	@FormUrlEncoded
	@POST("/aprv/document/myAprv")
	Observable<HttpResult<DataPageList<AprovalDocumentBean>>> getMyApproveDocuments(
			@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/document/myCc")
	Observable<HttpResult<DataPageList<AprovalDocumentBean>>> getMyCcDocuments(
			@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/document/myApply")
	Observable<HttpResult<DataPageList<AprovalDocumentBean>>> getMyApplyDocuments(
			@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/document/myAgent")
	Observable<HttpResult<DataPageList<AprovalDocumentBean>>> getMyHandleDocuments(
			@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/document/detail")
	Observable<HttpResult<DocumentDetail>> getDocumentDetail(
			@Field("documentId") @NonNull Long documentId,@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/document/findAttachment")
	Observable<HttpResult<List<ContentFile>>> getDocumentAttachments(
			@Field("documentId") @NonNull Long documentId,@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/documentItem/findByCriteria")
	Observable<HttpResult<List<FormTemplateItem>>> getDocumentFormItems(
			@Field("documentId") @NonNull Long documentId, @FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/dynamic/documentDynamic")
	Observable<HttpResult<DataPageList<ApproveOpinion>>> getDocumentDynamic(
			@Field("documentId") @NonNull Long documentId,@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/ctrl/agentConfirm")
	Observable<HttpResult<HandMessages>> operateAgentConfirm(
			@Field("documentId") @NonNull Long documentId,@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/ctrl/agentStart")
	Observable<HttpResult<HandMessages>> operateAgentStart(
			@Field("documentId") @NonNull Long documentId, @FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/ctrl/agentDone")
	Observable<HttpResult<HandMessages>> operateAgentDone(
			@Field("documentId") @NonNull Long documentId, @FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/ctrl/pass")
	Observable<HttpResult<HandMessages>> operatePass(
			@Field("documentId") @NonNull Long documentId,@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/ctrl/back")
	Observable<HttpResult<HandMessages>> operateBack(
			@Field("documentId") @NonNull Long documentId,@FieldMap Map<String, Object> fields);

	/**
	 * The Boolean is written in its string form, needApproveBack=true or needApproveBack=false,
	 * next to documentId and turnUserId as separate pairs.
	 */
	@FormUrlEncoded
	@POST("/aprv/ctrl/turn")
	Observable<HttpResult<HandMessages>> operateTurn(
			@Field("documentId") @NonNull Long documentId, @Field("turnUserId") @NonNull Long turnUserId, @Field("needApproveBack") @NonNull Boolean needApproveBack,@FieldMap Map<String, Object> fields);


	/**
	 * The veto reason travels in the description field; Retrofit URL-encodes it, so spaces and
	 * non-ASCII text need no escaping by the caller.
	 */
	@FormUrlEncoded
	@POST("/aprv/ctrl/veto")
	Observable<HttpResult<HandMessages>> operateVeto(
			@Field("documentId") @NonNull Long documentId, @Field("description") @NonNull String description,@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/templateFlow/findByCriteria")
	Observable<HttpResult<List<Flow>>> getFlows(
			@Field("templateId") @NonNull Long templateId, @FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/templateFlow/findById")
    Observable<HttpResult<Flow>> getTheFlow(
            @Field("id") @NonNull Long flowId, @FieldMap Map<String, Object> fields);

	/**
	 * Under Retrofit's default string conversion the JsonArray is sent through toString, which
	 * gives its JSON text, e.g. [{"id":1}], in a single flowItems field; flow is likewise passed
	 * as ready-made text.
	 */
	@FormUrlEncoded
	@POST("/aprv/templateFlow/save")
	Observable<HttpResult<Flow>> saveFlow(
			@Field("flow") @NonNull String flow, @Field("flowItems") JsonArray flowItemsJsonArray,@FieldMap Map<String, Object> fields);

	/**
	 * A comment targets a feed entry by its dyId string, whereas publishing below targets the
	 * document by its numeric id.
	 */
	@FormUrlEncoded
	@POST("/aprv/dynamic/addComment")
	Observable<HttpResult<String>> commentDocumentDynamic(
			@Field("dyId") @NonNull String dyId, @Field("content") @NonNull String content,@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/dynamic/publishDy")
	Observable<HttpResult<String>> publishDocumentDynamic(
			@Field("documentId") @NonNull Long documentId, @Field("content") @NonNull String content,@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/attention/attention")
	Observable<HttpResult<Object>> attentionDocument(
			@Field("documentId") @NonNull Long documentId, @FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/attention/unAttention")
	Observable<HttpResult<Object>> unAttentionDocument(
			@Field("documentId") @NonNull Long documentId, @FieldMap Map<String, Object> fields);

	/**
	 * These three lookups differ only in path: all filters go in the map, and each returns a flat
	 * List of SalesData rather than a page.
	 */
	@FormUrlEncoded
	@POST("/aprv/formFieldData/findOpportunity")
	Observable<HttpResult<List<SalesData>>> getFormOpportunity(@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/formFieldData/findContract")
	Observable<HttpResult<List<SalesData>>> getFormContract(@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/formFieldData/findLeads")
	Observable<HttpResult<List<SalesData>>> getFormLeads(@FieldMap Map<String, Object> fields);

	/**
	 * The Long argument is sent under the field name CONSTANT_OWNERID, whatever the parameter is
	 * called; getFormContacts below does the same.
	 */
	@FormUrlEncoded
	@POST("/customer/listView")
	Observable<HttpResult<DataPageList<BusinessData>>> getFormCustomers(@Field("CONSTANT_OWNERID") @NonNull Long customerId,@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/contact/listView")
	Observable<HttpResult<DataPageList<BusinessData>>> getFormContacts(@Field("CONSTANT_OWNERID") @NonNull Long customerId,@FieldMap Map<String, Object> fields);

	/**
	 * categoryId may be null; Retrofit then leaves the categoryId field out of the body.
	 */
	@FormUrlEncoded
	@POST("/aprv/template/findByCriteria")
	Observable<HttpResult<List<FormTemplate>>> getFormTemplates(@Field("categoryId") Long categoryId, @FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/templateForm/findByCriteria")
	Observable<HttpResult<List<FormTemplateItem>>> getFormItems(@Field("templateId") @NonNull Long templateId, @FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/document/submit")
	Observable<HttpResult<Object>> submitDocument(
			@Field("cc") @NonNull String cc, @Field("flowId") Long flowId,@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/document/modify")
	Observable<HttpResult<Object>> submitModifyDocument(
			@Field("documentId") Long documentId,@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/document/modifyView")
	Observable<HttpResult<DocumentDetail>> getEditDocumentDetail(
			@Field("documentId") @NonNull Long documentId,@FieldMap Map<String, Object> fields);
}
