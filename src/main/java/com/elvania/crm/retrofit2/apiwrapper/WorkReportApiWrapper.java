/*
 * Fetches work report status lists through WorkReportApiService. The single instance comes from
 * the Holder class, and each lookup turns tips on before the call is composed with
 * applySchedulers.
 */
package com.elvania.crm.retrofit2.apiwrapper;

import com.elvania.crm.data.model.workreport.WorkReportStatus;
import com.elvania.crm.retrofit2.HttpRetrofitClient;
import com.elvania.crm.retrofit2.api.WorkReportApiService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;

public class WorkReportApiWrapper extends HttpRetrofitClient {

    public static WorkReportApiWrapper getInstance(){
        return Holder.instance;
    }

    /**
     * The JVM creates the instance when getInstance first touches Holder, which makes it lazy and
     * thread-safe.
     */
    private static class Holder {
        static final WorkReportApiWrapper instance = new WorkReportApiWrapper();
    }

    public Observable<List<WorkReportStatus>> getWorkReportStatus(Map<String , Object> paramsMap){
        // A null map is sent as an empty HashMap.
        return getService(WorkReportApiService.class).getWorkReportStatus(null == paramsMap ? new HashMap<String, Object>() : paramsMap).compose(applySchedulers());
    }


    @Override
    public WorkReportApiService getService(Class serviceCls) {
        // The tips flag is set on this client before each service lookup.
        super.setIsShowTips(true);
        return (WorkReportApiService) super.getService(serviceCls);
    }
}
