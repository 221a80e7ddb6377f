/*
 * Declares two form-encoded POST endpoints under /signIn, each in an asynchronous Callback form
 * and a blocking form returning Result<T>. The caller's params map supplies every form field, and
 * the interface keeps no state.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface AttendanceApi {
  @POST("/signIn/attenceInsert")
  @FormUrlEncoded
  <V, T> void attenceInsert(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

  @POST("/signIn/attenceInsert")
  @FormUrlEncoded
  <V, T> Result<T> attenceInsert(@FieldMap Map<String, V> params);

  @POST("/signIn/getAttenceList")
  @FormUrlEncoded
  <V, T> void getAttenceList(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

  @POST("/signIn/getAttenceList")
  @FormUrlEncoded
  <V, T> Result<T> getAttenceList(@FieldMap Map<String, V> params);
}
