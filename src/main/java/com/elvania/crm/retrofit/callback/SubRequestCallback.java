/*
 * Listener contract driven by RequestCallback: success gets the unwrapped data, responseError gets
 * the server's code and message, and serverFailure gets the Retrofit error.
 */
package com.elvania.crm.retrofit.callback;

import retrofit.RetrofitError;

/**
 * 　* <p/>　* 描述:自定义Callback<br/>
 * 　*
 */
public interface SubRequestCallback<T> {

    public static final int TYPE_SUCCESS = 0;

    public static final int TYPE_RESPONSE_ERROR = 1;

    public static final int TYPE_SERVER_FAILURE = 2;

    public void success(T data);

    public void serverFailure(RetrofitError error);

    public void responseError(int resultCode, String errorMsg);

}
