package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * 体验登陆
 */

public interface ExperienceApi {
    /**
     * 获取验证码
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/try/getCode")
    <V, T> Result<T> getIdentifyCode(
            @FieldMap Map<String, V> params);

    /**
     * 获取验证码
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/try/getCode")
    <V, T> void getIdentifyCode(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);

    /**
     * 体验登陆
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/try/loginMobile")
    <V, T> Result<T> experienceLogin(@FieldMap Map<String, V> params);

    /**
     * 体验登陆
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/try/loginMobile")
    <V, T> void experienceLogin(@FieldMap Map<String, V> params,
                                final Callback<Result<T>> callback);
}
