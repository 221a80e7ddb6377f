/*
 * Runs the two AttendanceApi calls, getAttenceList and attenceInsert, on the inherited
 * executorService and returns a RequestResult over the task's Future. With a listener, the Future
 * yields a placeholder Result that holds the RequestCallback; without one, it yields the server's
 * Result. The action id chooses the call, and paramsMap is passed through unchanged.
 */
package com.elvania.crm.retrofit.http;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.AttendanceApi;
import com.elvania.crm.retrofit.callback.RequestCallback;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class AttendanceProxy extends BaseRequestProxy {
    /**
     * This value is copied from HttpRequestProxy.debug once, when the class initializes. When it
     * is true, Retrofit logs requests in full.
     */
    protected static boolean debug = HttpRequestProxy.debug & true;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    protected <V, T> RequestResult<T> request(GsonConverter gsonConverter, final int action, final Map<String, V> paramsMap, final SubRequestCallback<T> listener,
            final boolean showToast) {
        // Returns null, and queues nothing, when either check fails, so callers must check for
        // null.
        if (!checkNetwork(listener) || !checkLoginCode(listener)) {
            return null;
        }

        Future<Result<T>> future = executorService.submit(new Callable<Result<T>>() {

            @Override
            public Result<T> call() throws Exception {
                Result<T> result = null;

                // The endpoint is read from Config each time the task runs.
                RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.getAccessUrl())
                        .setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE).setRequestInterceptor(interceptor)
                        .setConverter(gsonConverter).setClient(okClient).build();
                AttendanceApi attendanceApi = restAdapter.create(AttendanceApi.class);
                RequestCallback<T> callback = null;
                // Retrofit's callback methods return nothing, so in listener mode this placeholder
                // is what the Future returns.
                if (listener != null) {
                    callback = new RequestCallback<T>(listener, showToast);
                    result = new Result<T>();
                    result.setRequestCallback(callback);
                }
                // Any other action id calls nothing. The Future then yields the placeholder when
                // there is a listener, or null when there is none.
                switch (action) {
                case R.string.action_attendance_list:
                    if (listener != null) {
                        attendanceApi.getAttenceList(paramsMap, callback);
                    } else {
                        result = attendanceApi.getAttenceList(paramsMap);
                    }
                    break; 
                case R.string.action_attendance_checking_in:
                    if (listener != null) {
                        attendanceApi.attenceInsert(paramsMap, callback);
                    } else {
                        result = attendanceApi.attenceInsert(paramsMap);
                    }
                    break; 
                }
                // Shown only in blocking mode, as the error message followed by the result code in
                // parentheses, for example "Denied(403)".
                if (listener == null && result != null && showToast) {
                    String errorMsg = result.getErrorMsg();
                    if (StringUtils.hasLength(errorMsg)) {
                        Utils.showToast(errorMsg.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                    }
                }
                return result;
            }

        });

        // The Future's get rethrows any exception from the AttendanceApi call, wrapped in an
        // ExecutionException.
        return new RequestResult<T>(future);
    }

    @Override
    protected <V, T> RequestResult<T> request(String baseUrl, GsonConverter gsonConverter, int action, Map<String, V> paramsMap, SubRequestCallback<T> listener, Boolean... bool)
            throws Exception {
       
        return null;
    }


}
