/*
 * Declares the form-encoded POST calls that save and query a user's switch-type settings. Each
 * endpoint has two forms: a blocking one that returns the Result, and a void one that hands the
 * Result to a Callback.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface UserSettingApi {

	/**
	 * 保存用户开关类设置
	 */
	@FormUrlEncoded 
	@POST("/userSettingSwitch/save")
	 <V, T> Result<T> userSwitchSave(@FieldMap Map<String, V> params);

	/**
	 * 保存用户开关类设置
	 */
	@FormUrlEncoded
	@POST("/userSettingSwitch/save")
	<V, T> void userSwitchSave(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

	/**
	 * 查询用户开关类设置
	 */
	@FormUrlEncoded
	@POST("/userSettingSwitch/query")
	<V, T> Result<T> userSwitchQuery(@FieldMap Map<String, V> params);

	/**
	 * 查询用户开关类设置
	 */
	@FormUrlEncoded
	@POST("/userSettingSwitch/query")
	<V, T> void userSwitchQuery(@FieldMap Map<String, V> params, Callback<Result<T>> callback);
}
