/*
 * Posts the deletion setting for market dynamics and returns it as a DeleteSetting; a null enabled
 * leaves the field out of the body, otherwise it is sent as true or false.
 */
package com.elvania.crm.retrofit2.api;

import com.elvania.crm.data.model.dynamic.DeleteSetting;
import com.elvania.crm.retrofit2.HttpResult;

import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface DynamicApiService {

	@FormUrlEncoded
	@POST("/marketDynamicSetting/loadOrSetDeletion")
	Observable<HttpResult<DeleteSetting>> loadOrSetDelete(
			@Field("enabled") Boolean enabled, @FieldMap Map<String, Object> fields);
}
