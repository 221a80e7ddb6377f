/*
 * Declares the sign-up calls: a registration code request, account registration and organisation
 * setup. Each is a form-encoded POST with a Callback form and a blocking form.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface RegisterApi {
    // 获取注册验证码
    @FormUrlEncoded
    @POST("/common/getCode")
    public <V, T> void getRegisterIdentifycode(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This is the blocking twin of the call above, with the same path and fields. It holds the
     * calling thread until the Result is parsed, and Retrofit throws a RetrofitError if the
     * request fails.
     */
    @FormUrlEncoded
    @POST("/common/getCode")
    public <V, T> Result<T> getRegisterIdentifycode(@FieldMap Map<String, V> params);

    // 注册
    @FormUrlEncoded
    @POST("/registMobile")
    public <V, T> void register(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @FormUrlEncoded
    @POST("/registMobile")
    public <V, T> Result<T> register(@FieldMap Map<String, V> params);

    /**
     * 初始化组织
     *
     * @param params
     * @param <V>
     * @param <T>    返回数据类型
     */
    @FormUrlEncoded
    @POST("/initCmpServiceMobile")
    public <V, T> void initComponyInfo(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * 组织注册
     * @param params
     * @param <V>
     * @param <T>
     * @return
     */
    @FormUrlEncoded
    @POST("/initCmpServiceMobile")
    public <V, T> Result<T> initComponyInfo(@FieldMap Map<String, V> params);
}
