/*
 * Declares the shortcut menu calls. A GET with no parameters loads every shortcut, and a form POST
 * applies batched operations taken from the caller's map, each in Callback and blocking form.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;

public interface ShortcutApi {
    /**
     * 实时获取所有快捷菜单信息
     */
    @GET("/hotkey/getAllInfo")
    public <V, T> void getAllShortcut(Callback<Result<T>> callback);

    @GET("/hotkey/getAllInfo")
    public <V, T> Result<T> getAllShortcut();

    /**
     * 操作快捷菜单
     */
    @FormUrlEncoded
    @POST("/hotkey/batchOpear")
    public <V, T> void batchOperaShortcut(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @FormUrlEncoded
    @POST("/hotkey/batchOpear")
    public <V, T> Result<T> batchOperaShortcut(@FieldMap Map<String, V> params);
}
