/*
 * Declares one form-encoded endpoint that returns the internal territories list; all request
 * parameters are string pairs taken from the map.
 */
package com.elvania.crm.retrofit2.api;

import com.elvania.crm.data.model.approval.TerritoriesList;
import com.elvania.crm.retrofit2.HttpResult;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface CommApiService {

	@FormUrlEncoded
	@POST("/comm/getInternalTerritories")
	Observable<HttpResult<TerritoriesList>> getInternalTerritories(@FieldMap Map<String, String> params);
}
