/*
 * Declares lead calls: fetching close reasons, updating a lead's close reason, and checking fields
 * for repeats. The first two send no form body; closeReason and id travel as URL query parameters
 * and are skipped when null.
 */
package com.elvania.crm.retrofit2.api;

import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.retrofit2.HttpResult;

import java.util.List;
import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface TrailApiService {

	@POST("/leads/closeResonItem")
	Observable<HttpResult<List<CustomItem>>> getCloseReasonList();

	@POST("/leads/update")
	Observable<HttpResult<TrailInfo>> updateCloseReason(@Query("closeReason") String closeReason, @Query("id") String trailId);

	@FormUrlEncoded
	@POST("/leads/checkFieldRepeat")
	Observable<HttpResult<Object>> getQueryRepeat(@FieldMap Map<String, Object> params);


}
