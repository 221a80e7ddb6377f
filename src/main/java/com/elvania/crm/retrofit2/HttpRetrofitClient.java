package com.elvania.crm.retrofit2;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.HttpUtil;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Base of the Retrofit 2 API wrappers: builds the services against the tenant's access address
 * with the login headers, and turns each HttpResult into its data or an APIException.
 */
public class HttpRetrofitClient {

    private final Map<String, Object> services = new HashMap<String, Object>();
    private String serviceBaseUrl;
    private boolean isShowTips = true;

    protected HttpRetrofitClient() {
    }

    /**
     * Whether a failed result shows the server's message to the user.
     */
    public void setIsShowTips(boolean isShowTips) {
        this.isShowTips = isShowTips;
    }

    /**
     * The service of the given interface, made again when the access address has changed.
     */
    public synchronized Object getService(Class serviceCls) {
        String baseUrl = Config.getAccessUrl();
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        if (!baseUrl.equals(serviceBaseUrl)) {
            services.clear();
            serviceBaseUrl = baseUrl;
        }
        Object service = services.get(serviceCls.getName());
        if (service == null) {
            service = createRetrofit(baseUrl).create(serviceCls);
            services.put(serviceCls.getName(), service);
        }
        return service;
    }

    private Retrofit createRetrofit(String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(HttpConstant.HTTP_REQUEST_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(HttpConstant.HTTP_REQUEST_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .addInterceptor(new HeaderInterceptor()).build();
        return new Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build();
    }

    /**
     * Runs the request on an IO thread, delivers on the main thread, and gives the data of a
     * successful result or fails with an APIException carrying the server's code and message.
     */
    protected <T> Observable.Transformer<HttpResult<T>, T> applySchedulers() {
        return new Observable.Transformer<HttpResult<T>, T>() {
            @Override
            public Observable<T> call(Observable<HttpResult<T>> observable) {
                return observable.map(new Func1<HttpResult<T>, T>() {
                    @Override
                    public T call(HttpResult<T> result) {
                        if (result == null) {
                            throw new APIException(String.valueOf(BusinessStatusCodeEnum.OTHER.getValue()), "empty result");
                        }
                        if (!result.isSuccess()) {
                            if (isShowTips && result.getErrorMsg() != null && result.getErrorMsg().length() > 0) {
                                Utils.showToast(result.getErrorMsg());
                            }
                            throw new APIException(String.valueOf(result.getResultCode()), result.getErrorMsg());
                        }
                        return result.getData();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * A result the server answered with a code other than success.
     */
    public static class APIException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private final String code;
        private final String errorMessage;

        public APIException(String code, String errorMessage) {
            super(errorMessage);
            this.code = code;
            this.errorMessage = errorMessage;
        }

        public String getCode() {
            return code;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /**
     * Adds the same device, login and version headers that the Retrofit 1 requests carry.
     */
    private static class HeaderInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            builder.header("User-Agent", HttpUtil.getMobileInfo());
            String deviceId = PhoneUtils.getDeviceId();
            if (deviceId != null) {
                builder.header("deviceID", deviceId);
            }
            PrefercesService preferces = MainApplication.getInstance().getPreferces();
            Login login = preferces.getLogin();
            Tenant tenant = preferces.getTenant();
            if (login != null && login.getCode() != null) {
                builder.header("code", login.getCode());
            }
            if (tenant != null && tenant.getDbid() != null) {
                builder.header("dbid", String.valueOf(tenant.getDbid()));
            }
            builder.header("version", String.valueOf(DataUtils.getVersionCode()));
            builder.header("Version_Name", String.valueOf(DataUtils.getVersionName()));
            return chain.proceed(builder.build());
        }
    }
}
