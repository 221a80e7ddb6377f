/*
 * Adds a reduced header set for requests made without a login. It sends client info, UI language,
 * a fixed form-urlencoded UTF-8 Content-Type and the version code, with no device id, login code,
 * tenant id or version name.
 */
package com.elvania.crm.retrofit.interceptor;

import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.HttpUtil;

import retrofit.RequestInterceptor;

/**
 * 无code的请求拦截器
 */
public class NoCodeRequestInterceptor implements RequestInterceptor {
    public NoCodeRequestInterceptor() {

    }

    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("User-Agent", HttpUtil.getMobileInfo());

        String locale = MainApplication.getInstance().getContext().getResources().getConfiguration().locale.getLanguage();
        request.addHeader("Content-Language", locale);
        String charset = "UTF-8";
        request.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=".concat(charset));
        request.addHeader("version", String.valueOf(DataUtils.getVersionCode()));
    }
}
