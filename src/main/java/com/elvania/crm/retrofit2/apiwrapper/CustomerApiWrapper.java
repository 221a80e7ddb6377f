/*
 * Provides the duplicate-customer check through one lazily created instance. getQueryRepeat
 * fetches CustomerApiService through getService, which first sets the inherited tips flag to true;
 * it then forwards the query map, with null replaced by an empty HashMap, and composes the result
 * with applySchedulers.
 */
package com.elvania.crm.retrofit2.apiwrapper;

import com.elvania.crm.retrofit2.HttpRetrofitClient;
import com.elvania.crm.retrofit2.api.CustomerApiService;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;

public class CustomerApiWrapper extends HttpRetrofitClient {


    private static CustomerApiWrapper trailApiWrapper;

    private CustomerApiWrapper() {
    }

    /**
     * Checks the field, locks on the class, then checks again, so only the caller that still finds
     * null inside the lock creates the instance.
     */
    public static CustomerApiWrapper getInstence() {
        if (trailApiWrapper == null) {
            synchronized (CustomerApiWrapper.class) {
                if (trailApiWrapper == null) {
                    trailApiWrapper = new CustomerApiWrapper();
                }
            }
        }

        return trailApiWrapper;
    }

    /**
     * desc:检查是否重复客户
     *
     * @param mapInfo 查询字段
     * @return 1：存在， 0：不存在
     */
    public Observable<Object> getQueryRepeat(Map<String, Object> mapInfo) {
        return getService(CustomerApiService.class).getQueryRepeat(mapInfo == null ? new HashMap<String, Object>() : mapInfo)
                .compose(applySchedulers());
    }


    @Override
    public CustomerApiService getService(Class clz) {
        super.setIsShowTips(true);
        return (CustomerApiService) super.getService(clz);
    }
}
