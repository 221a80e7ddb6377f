/*
 * Adds isAsyncRequest to SubRequestCallback and redeclares its three callbacks unchanged. Its TYPE
 * constants carry the same values 0, 1 and 2 and hide the parent's.
 */
package com.elvania.crm.retrofit.callback;

import retrofit.RetrofitError;

/**
 * 　* <p/>　* 描述: 同/异步均可使用的Callback<br/>
 * 　*
 */
public interface SubAsyncOrSyncRequestCallback<T> extends SubRequestCallback<T> {

    public static final int TYPE_SUCCESS = 0;

    public static final int TYPE_RESPONSE_ERROR = 1;

    public static final int TYPE_SERVER_FAILURE = 2;

    //判断（同/异）步请求　参数true为异步请求 　false 为同步请求
    public boolean isAsyncRequest(boolean isAsync);

    @Override
    public void success(T data);

    @Override
    public void serverFailure(RetrofitError error);

    @Override
    public void responseError(int resultCode, String errorMsg);

}
