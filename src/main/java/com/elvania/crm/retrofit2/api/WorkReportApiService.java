/*
 * Declares one call that returns work report statuses as a list of WorkReportStatus; the map
 * entries decide which reports are queried.
 */
package com.elvania.crm.retrofit2.api;

import com.elvania.crm.data.model.workreport.WorkReportStatus;
import com.elvania.crm.retrofit2.HttpResult;

import java.util.List;
import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface WorkReportApiService {

	@FormUrlEncoded
	@POST("/workreport/getWorkReportStatus")
	Observable<HttpResult<List<WorkReportStatus>>> getWorkReportStatus(@FieldMap Map<String, Object> fields);
}
