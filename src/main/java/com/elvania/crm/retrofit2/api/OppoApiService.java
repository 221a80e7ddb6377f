/*
 * Declares two calls: a paged activity list queried with the string map, and a repeat check on
 * opportunity fields whose result comes back as a String.
 */
package com.elvania.crm.retrofit2.api;

import com.elvania.crm.data.model.BusinessData;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.retrofit2.HttpResult;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface OppoApiService {
	@FormUrlEncoded
	@POST("/activity/listView")
	Observable<HttpResult<PageList<BusinessData>>> getActByCustomer(@FieldMap Map<String, String> params);

	@FormUrlEncoded
	@POST("/oppo/checkIsRepeat")
	Observable<HttpResult<String>> getQueryRepeat(@FieldMap Map<String, Object> params);
}
