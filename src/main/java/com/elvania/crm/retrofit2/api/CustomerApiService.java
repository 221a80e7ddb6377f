/*
 * Declares one call that asks the server whether customer field values repeat; the field names and
 * values go in the map.
 */
package com.elvania.crm.retrofit2.api;

import com.elvania.crm.retrofit2.HttpResult;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface CustomerApiService {

	@FormUrlEncoded
	@POST("/customer/checkFieldRepeat")
	Observable<HttpResult<Object>> getQueryRepeat(@FieldMap Map<String, Object> params);
}
