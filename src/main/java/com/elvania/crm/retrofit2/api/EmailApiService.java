/*
 * Declares one call that fetches read status for emails as a list of MailReadStatus; the map
 * entries decide which emails are queried.
 */
package com.elvania.crm.retrofit2.api;

import com.elvania.crm.data.model.mail.MailReadStatus;
import com.elvania.crm.retrofit2.HttpResult;

import java.util.List;
import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface EmailApiService {

	@FormUrlEncoded
	@POST("/ecom/getEmailsReadStatus")
	Observable<HttpResult<List<MailReadStatus>>> getEmailStatus(@FieldMap Map<String, Object> fields);
}
