/*
 * Offers the delete-setting call for dynamics through the instance returned by getInstance. Every
 * call to setIsShowTips on this object passes false to the base client, whatever argument is
 * given. loadOrSetDelete forwards its Boolean and its map through DynamicApiService and composes
 * the result with applySchedulers.
 */
package com.elvania.crm.retrofit2.apiwrapper;

import com.elvania.crm.data.model.dynamic.DeleteSetting;
import com.elvania.crm.retrofit2.HttpRetrofitClient;
import com.elvania.crm.retrofit2.api.DynamicApiService;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;

/**
 * Description: 动态相关的API调用</br>
 */
public class DynamicApiWrapper extends HttpRetrofitClient {

    public static DynamicApiWrapper getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        static final DynamicApiWrapper instance = new DynamicApiWrapper();
    }

    // Tips are always suppressed for this wrapper
    @Override
    public void setIsShowTips(boolean isShowTips) {
        super.setIsShowTips(false);
    }

    @Override
    public DynamicApiService getService(Class serviceCls) {
        return (DynamicApiService) super.getService(serviceCls);
    }

    /**
     * 获取或设置动态删除的相关设置
     */
    public Observable<DeleteSetting> loadOrSetDelete(Boolean enabled, Map<String, Object> map) {
        // enabled is a boxed Boolean with no null check, so null is forwarded as is; a null map
        // becomes an empty HashMap.
        return getService(DynamicApiService.class).loadOrSetDelete(enabled, map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }


}
