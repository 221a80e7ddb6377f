/*
 * Declares endpoints for marketing activities: approval checks, saving edits and modifications,
 * loading modify data, the sign-up list, QR code, payment, sign and entry actions, and leads
 * converted from an activity. Methods with @Query put their arguments in the URL and send no form
 * body, while @FormUrlEncoded methods post string pairs from the map.
 */
package com.elvania.crm.retrofit2.api;

import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.mvp.market.bean.ActivityInfo;
import com.elvania.crm.mvp.market.bean.GenerateQRInfo;
import com.elvania.crm.mvp.market.bean.IsApprovalInfo;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.retrofit2.HttpResult;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface MarketActApiService {

	/**
	 * This method and checkIsSubmitApproval post to the same path; the declared type decides how
	 * the payload is parsed, a Boolean here and an IsApprovalInfo below.
	 */
	@POST("/activity/selectCheckApprove")
	Observable<HttpResult<Boolean>> getApproveRight(@Query("id") String activityId);

	@POST("/activity/selectCheckApprove")
	Observable<HttpResult<IsApprovalInfo>> checkIsSubmitApproval();

	@FormUrlEncoded
	@POST("/activity/edit")
	Observable<HttpResult<ActivityInfo>> saveMarketEdit(@FieldMap Map<String, String> params);

	@FormUrlEncoded
	@POST("/activity/changeAtivityAprv")
	Observable<HttpResult<ActivityInfo>> saveMarketModify(@FieldMap Map<String, String> params);

	@POST("/activity/changeAtivityView")
	Observable<HttpResult<CustomerBase>> getMarketModifyData(@Query("activityId") Long activityId);

	@FormUrlEncoded
	@POST("/activitySign/listView")
	Observable<HttpResult<MarketActListInfo.DataBean>> getSignlist(@FieldMap Map<String, String> params);

	/**
	 * Without a leading slash this path resolves against the base URL's path, while slash-prefixed
	 * paths resolve from the host root; the next three calls behave the same way.
	 */
	@FormUrlEncoded
	@POST("activitySign/getQRCode")
	Observable<HttpResult<GenerateQRInfo>> getQrCode(@FieldMap Map<String, String> params);

	@FormUrlEncoded
	@POST("activitySign/payment")
	Observable<HttpResult<Object>> getSignPayment(@FieldMap Map<String, String> params);

	@FormUrlEncoded
	@POST("activitySign/sign")
	Observable<HttpResult<Object>> getSign(@FieldMap Map<String, String> params);

	@FormUrlEncoded
	@POST("activitySign/entry")
	Observable<HttpResult<Object>> getSignEntry(@FieldMap Map<String, String> params);

	@FormUrlEncoded
	@POST("/activity/analysis/listLeads")
	Observable<HttpResult<PageList<TrailInfo>>> getTrailTransformList(@FieldMap Map<String, String> params);

	@POST("/activity/createViewParts")
	Observable<HttpResult<Object>> createView(@Query("data") String data);

}
