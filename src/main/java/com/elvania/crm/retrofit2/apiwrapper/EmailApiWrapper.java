/*
 * Fetches mail read status for a query map through EmailApiService, using the instance returned by
 * getInstance. getService sets the inherited tips flag to true before each lookup, and a null map
 * is replaced with a new empty HashMap.
 */
package com.elvania.crm.retrofit2.apiwrapper;

import com.elvania.crm.data.model.mail.MailReadStatus;
import com.elvania.crm.retrofit2.HttpRetrofitClient;
import com.elvania.crm.retrofit2.api.EmailApiService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;

public class EmailApiWrapper extends HttpRetrofitClient {

    /**
     * The JVM initializes Holder on first access, so this getter creates its instance once.
     */
    public static EmailApiWrapper getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        static final EmailApiWrapper instance = new EmailApiWrapper();
    }

    public Observable<List<MailReadStatus>> getEmailStatus(Map<String, Object> map) {
        return getService(EmailApiService.class).getEmailStatus(map == null ? new HashMap<String, Object>() : map)
                .compose(applySchedulers());
    }


    @Override
    public EmailApiService getService(Class serviceCls) {
        super.setIsShowTips(true);
        return (EmailApiService) super.getService(serviceCls);
    }

}
