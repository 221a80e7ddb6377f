/*
 * Binds the fixed /common/upload path as a multipart POST in a Callback form and a blocking form.
 * Each params entry becomes a part, and the description is sent in a part named decription.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;

public interface CommonApi {

  @POST("/common/upload")
  @Multipart
  <V, T> void upload(@PartMap Map<String, V> params,
                     @Part(value = "decription") String description, Callback<Result<T>> callback);

  @POST("/common/upload")
  @Multipart
  <V, T> Result<T> upload(@PartMap Map<String, V> params,
                          @Part(value = "decription") String description);
}
