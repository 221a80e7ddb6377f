/*
 * Exposes the territory lookup through one lazily built, private-constructor instance; its single
 * call fetches the CommApiService proxy, forwards a String-to-String map and composes the result
 * with applySchedulers.
 */
package com.elvania.crm.retrofit2.apiwrapper;

import com.elvania.crm.data.model.approval.TerritoriesList;
import com.elvania.crm.retrofit2.HttpRetrofitClient;
import com.elvania.crm.retrofit2.api.CommApiService;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;

/**
 * desc:只有通用类的API调用
 */
public class CommApiWrapper extends HttpRetrofitClient {

    public static CommApiWrapper getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        static final CommApiWrapper instance = new CommApiWrapper();
    }

    private CommApiWrapper() {
    }

    @Override
    public CommApiService getService(Class serviceCls) {
        return (CommApiService) super.getService(serviceCls);
    }

    /**
     * The map holds String values rather than Object; null becomes a new empty HashMap.
     */
    public Observable<TerritoriesList> getInternalTerritories(Map<String, String> params) {
        return getService(CommApiService.class).getInternalTerritories(params == null ? new HashMap<String, String>() : params)
                .compose(applySchedulers());
    }

}
