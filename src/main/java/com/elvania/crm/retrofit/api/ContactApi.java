/*
 * Declares form-encoded POST endpoints under /contact, each in a Callback form and a blocking form
 * returning Result<T>. The interface keeps no state and adds no fields beyond the caller's params
 * map.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface ContactApi {

  /**
   * move and share take every input from params, and each entry is sent as one form field in its
   * string form.
   */
  @POST("/contact/move")
  @FormUrlEncoded
  <V, T> void moveContact(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

  @POST("/contact/move")
  @FormUrlEncoded
  <V, T> Result<T> moveContact(@FieldMap Map<String, V> params);

  @POST("/contact/share")
  @FormUrlEncoded
  <V, T> void shareContact(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

  @POST("/contact/share")
  @FormUrlEncoded
  <V, T> Result<T> shareContact(@FieldMap Map<String, V> params);

  @POST("/contact/loadSharedUsers")
  @FormUrlEncoded
  <V, T> void loadSharedUsers(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

  @POST("/contact/loadSharedUsers")
  @FormUrlEncoded
  <V, T> Result<T> loadSharedUsers(@FieldMap Map<String, V> params);


  @POST("/contact/loadFeeds")
  @FormUrlEncoded
  <V, T> void listContactDynamics(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

  @POST("/contact/loadFeeds")
  @FormUrlEncoded
  <V, T> Result<T> listContactDynamics(@FieldMap Map<String, V> params);

  @POST("/contact/initDetail")
  @FormUrlEncoded
  <V, T> void initDetail(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

  @POST("/contact/initDetail")
  @FormUrlEncoded
  <V, T> Result<T> initDetail(@FieldMap Map<String, V> params);
}
