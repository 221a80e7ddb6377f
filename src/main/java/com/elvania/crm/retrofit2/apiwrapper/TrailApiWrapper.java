/*
 * Exposes TrailApiService calls through one lazily created wrapper: the close-reason list, closing
 * a trail with a reason, and the duplicate check. Each call gets the service through the
 * overridden getService, which turns tips on for this client first. The result is then composed
 * with applySchedulers from the base client.
 */
package com.elvania.crm.retrofit2.apiwrapper;

import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.retrofit2.HttpRetrofitClient;
import com.elvania.crm.retrofit2.api.TrailApiService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;

public class TrailApiWrapper extends HttpRetrofitClient {
    private static TrailApiWrapper trailApiWrapper;

    private TrailApiWrapper() {
    }

    public static TrailApiWrapper getInstence() {
        // Once the instance exists, callers return here without taking the lock.
        if (trailApiWrapper != null) {
            return trailApiWrapper;
        }
        // The check is repeated under the lock, so two threads arriving first together still
        // create only one instance.
        synchronized (TrailApiWrapper.class) {
            if (trailApiWrapper == null) {
                trailApiWrapper = new TrailApiWrapper();
            }
        }
        return trailApiWrapper;
    }

    /**
     * 获取关闭理由列表
     */
    public Observable<List<CustomItem>> getCloseReasonList() {
        return getService(TrailApiService.class).getCloseReasonList().compose(applySchedulers());
    }

    /**
     * 关闭跟进
     *
     * @param closeReason 理由id
     * @param trailId     跟进id
     */
    public Observable<TrailInfo> updateCloseReason(String closeReason, String trailId) {
        return getService(TrailApiService.class).updateCloseReason(closeReason, trailId).compose(applySchedulers());
    }

    /**
     * 重复性校验
     */
    public Observable<Object> getQueryRepeat(Map<String, Object> paramMap) {
        // A null map becomes an empty HashMap, so the service always receives a map.
        return getService(TrailApiService.class).getQueryRepeat(null == paramMap ? new HashMap<String, Object>() : paramMap).compose(applySchedulers());
    }

    @Override
    public TrailApiService getService(Class clz) {
        // Tips are switched on before each lookup, so every request through this wrapper runs with
        // them shown.
        super.setIsShowTips(true);
        return (TrailApiService) super.getService(clz);
    }
}
