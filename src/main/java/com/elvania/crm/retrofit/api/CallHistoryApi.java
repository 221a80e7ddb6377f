/*
 * Declares form-encoded POST endpoints under /call, plus /common/findMailList. Each comes in an
 * asynchronous form taking a Callback and a blocking form returning Result<T>. The caller fills
 * the params map with every field the server expects, because nothing is added here, and the
 * interface keeps no state.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface CallHistoryApi {
  @POST("/call/listCallRecents")
  @FormUrlEncoded
  <V, T> void listCallRecents(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

  @POST("/call/listCallRecents")
  @FormUrlEncoded
  <V, T> Result<T> listCallRecents(@FieldMap Map<String, V> params);

  @POST("/call/listCallDetails")
  @FormUrlEncoded
  <V, T> void listCallDetails(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

  @POST("/call/listCallDetails")
  @FormUrlEncoded
  <V, T> Result<T> listCallDetails(@FieldMap Map<String, V> params);

  /**
   * The parameter list is wrapped only for width; this method has the same shape as the other
   * Callback methods.
   */
  @POST("/call/listCallDetailsByRecordId")
  @FormUrlEncoded
  <V, T> void listCallDetailsByRecordId(@FieldMap Map<String, V> params,
      Callback<Result<T>> callback);

  @POST("/call/listCallDetailsByRecordId")
  @FormUrlEncoded
  <V, T> Result<T> listCallDetailsByRecordId(@FieldMap Map<String, V> params);

  /**
   * doCall and dialStop are separate requests. Nothing here ties a dialStop to an earlier doCall,
   * so any identifier linking them must travel in params.
   */
  @POST("/call/doCall")
  @FormUrlEncoded
  <V, T> void doCall(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

  @POST("/call/doCall")
  @FormUrlEncoded
  <V, T> Result<T> doCall(@FieldMap Map<String, V> params);

  @POST("/call/getAudioUrl")
  @FormUrlEncoded
  <V, T> void getAudioUrl(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

  @POST("/call/getAudioUrl")
  @FormUrlEncoded
  <V, T> Result<T> getAudioUrl(@FieldMap Map<String, V> params);

  @POST("/call/dialStop")
  @FormUrlEncoded
  <V, T> void dialStop(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

  @POST("/call/dialStop")
  @FormUrlEncoded
  <V, T> Result<T> dialStop(@FieldMap Map<String, V> params);

  /**
   * findMailList uses the /common prefix rather than /call, so it depends on a different server
   * path prefix from the rest of this interface.
   */
  @POST("/common/findMailList")
  @FormUrlEncoded
  <V, T> void findMailList(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

  @POST("/common/findMailList")
  @FormUrlEncoded
  <V, T> Result<T> findMailList(@FieldMap Map<String, V> params);
}
