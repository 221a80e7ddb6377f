/*
 * Gives access to two OppoApiService calls through a single shared wrapper instance. Each call
 * gets the service from the overridden getService, which turns tips off on this client first. The
 * request is then composed with applySchedulers from the base client.
 */
package com.elvania.crm.retrofit2.apiwrapper;

import com.elvania.crm.data.model.BusinessData;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.retrofit2.HttpRetrofitClient;
import com.elvania.crm.retrofit2.api.OppoApiService;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;

public class OppoApiWrapper extends HttpRetrofitClient {
    private static OppoApiWrapper oppoApiWrapper;

    private OppoApiWrapper() {
    }

    public static OppoApiWrapper getInstance() {
        // The first caller creates the instance while holding the class lock and returns it at
        // once. Every later call returns the stored field.
        if (oppoApiWrapper == null) {
            synchronized (OppoApiWrapper.class) {
                if (oppoApiWrapper == null) {
                    return (oppoApiWrapper = new OppoApiWrapper());
                }
            }
        }
        return oppoApiWrapper;
    }

    /**
     * 根据客户id获取商机可关注用户
     */
    public Observable<PageList<BusinessData>> getActByCustomer(Map<String, String> mParams) {
        return getService(OppoApiService.class).getActByCustomer(mParams).compose(applySchedulers());
    }

    /**
     * 重复性校验
     */
    public Observable<String> getQueryRepeat(Map<String, Object> paramMap) {
        // A null map is swapped for an empty HashMap, so the service is always given a map.
        return getService(OppoApiService.class).getQueryRepeat(null == paramMap ? new HashMap<String, Object>() : paramMap).compose(applySchedulers());
    }

    @Override
    public OppoApiService getService(Class clz) {
        // The flag is set on this client before every lookup, so each request made through this
        // wrapper runs with tips off.
        super.setIsShowTips(false);
        return (OppoApiService) super.getService(clz);
    }

}
