/*
 * Declares the two pre-request checks, network and login code, each receiving the caller's
 * callback.
 */
package com.elvania.crm.retrofit.http;

import com.elvania.crm.retrofit.callback.SubRequestCallback;

public interface HttpProxy {

    /**
     * 检验网络连接
     */
    <T> boolean checkNetwork(SubRequestCallback<T> callback);

    /**
     * 检验令牌
     */
    <T> boolean checkLoginCode(SubRequestCallback<T> callback);
}
