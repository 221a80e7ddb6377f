/*
 * Declares contract endpoints: checking whether approval applies, reading check status and pay
 * types, opening the detail view, and submitting a contract for approval, for modification,
 * without approval or for cancelled approval. Two methods post to the same submit and modify paths
 * as the approval service, but with a businessId field and different result types.
 */
package com.elvania.crm.retrofit2.api;

import android.support.annotation.NonNull;

import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.retrofit2.HttpResult;

import java.util.List;
import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface ContractApiService {

	@FormUrlEncoded
	@POST("/contract/selectCheckApprove")
	Observable<HttpResult<String>> getCheckApproval(@FieldMap Map<String, Object> params);

	@FormUrlEncoded
	@POST("/contract/getContractCheckStatus")
	Observable<HttpResult<Object>> getContractCheckStatus(@FieldMap Map<String, Object> params);

	@FormUrlEncoded
	@POST("/contract/findPayType")
	Observable<HttpResult<List<CombboxValue>>> getPayTypes(@FieldMap Map<String, Object> params);

	@FormUrlEncoded
	@POST("/aprv/document/submit")
	Observable<HttpResult<Object>> submitContractApproveDocument(
			@Field("businessId") @NonNull Long businessId, @Field("flowId") Long flowId, @FieldMap Map<String, Object> fields);

	/**
	 * The body matches a document modify call; here the response payload is parsed as an Integer
	 * rather than left untyped.
	 */
	@FormUrlEncoded
	@POST("/aprv/document/modify")
	Observable<HttpResult<Integer>> submitModifyContractApproveDocument(
			@Field("documentId") Long documentId,@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/contract/createViewNew")
	Observable<HttpResult<CustomerBase>> getDetailView(
			@Field("id") Long contractId, @Field("fromFlag") String fromFlag,@FieldMap Map<String, Object> fields);

	@FormUrlEncoded
	@POST("/aprv/document/findByRelBusiness")
	Observable<HttpResult<DocumentDetail>> getDocumentInfos(
			@Field("relBusinessId") @NonNull Long businessId,@FieldMap Map<String, Object> fields);

	/**
	 * checkStatus is a primitive int, so it is always sent, e.g. checkstatus=0; field names are
	 * case-sensitive and must stay contractid and checkstatus.
	 */
	@FormUrlEncoded
	@POST("/contract/changeCheckstatus")
	Observable<HttpResult<Object>> submitContractWithoutApproval(@Field("contractid") @NonNull Long contractId, @Field("checkstatus") int checkStatus);

	@FormUrlEncoded
	@POST("/contract/changeContractCancelAprv")
	Observable<HttpResult<Object>> submitContractCancelApproval(@Field("id") @NonNull Long contractId);
}
