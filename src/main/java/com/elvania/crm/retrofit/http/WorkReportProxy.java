/*
 * Runs work-report API calls on a background executor, choosing a WorkReportApi method by an
 * Android string resource id that serves as the action id. Each call must first pass the inherited
 * network and login-code checks; only then is a Callable submitted. That Callable builds a fresh
 * RestAdapter against the current access URL, using the inherited client and either the shared
 * interceptor or a per-call multipart one. With a listener, the call goes through the API's
 * callback overload and the Future yields an empty Result that holds the RequestCallback; without
 * a listener, the synchronous overload's Result is returned and may raise an error toast. Uploads
 * follow the same path but add a random multipart boundary and progress reporting.
 */
package com.elvania.crm.retrofit.http;

import android.support.annotation.NonNull;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.ProgressMultipartTypedOutput;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.WorkReportApi;
import com.elvania.crm.retrofit.callback.RequestCallback;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.interceptor.CommonRequestInterceptor;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class WorkReportProxy extends BaseRequestProxy {
    /**
     * Mirrors the base class flag; ANDing with true leaves it unchanged. Each adapter built below
     * reads it to choose FULL or NONE Retrofit logging.
     */
    protected static boolean debug = BaseRequestProxy.debug & true;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    protected <V, T> RequestResult<T> request(String url, final GsonConverter gsonConverter, final int actionId,
            final Map<String, V> paramters, final SubRequestCallback<T> listener, final Boolean... showToasts) throws Exception {
        return null;
    }

    /**
     * Returns null when either inherited check fails, so callers must null-check; otherwise
     * returns a RequestResult wrapping the submitted Future. showToasts matters in both modes: it
     * is handed to RequestCallback, and in synchronous mode it also gates the error toast below.
     */
    protected <V, T> RequestResult<T> request(final GsonConverter gsonConverter, final int actionId,
            final Map<String, V> paramters, final SubRequestCallback<T> listener, final boolean showToasts) {
        if (checkNetwork(listener) && checkLoginCode(listener)) {

            Future<Result<T>> future = executorService.submit(new Callable<Result<T>>() {

                @Override
                public Result<T> call() throws Exception {
                    RequestCallback<T> requestCallback = null;
                    Result<T> result = null;
                    // A new adapter per call reads Config.getAccessUrl() on the executor thread,
                    // so a changed endpoint applies to the next request without rebuilding the
                    // proxy.
                    RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.getAccessUrl())
                            .setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE).setRequestInterceptor(interceptor)
                            .setConverter(gsonConverter).setClient(okClient).build();
                    WorkReportApi workReportApi = restAdapter.create(WorkReportApi.class);
                    // In callback mode the Result is created before the call, so the Future has
                    // something to return while the outcome travels to the listener through
                    // RequestCallback.
                    if (listener != null) {
                        requestCallback = new RequestCallback<T>(listener, showToasts);
                        result = new Result<T>();
                        result.setRequestCallback(requestCallback);
                    }
                    // Each case below names one WorkReportApi method twice. The synchronous
                    // overload assigns result when there is no listener, and the callback overload
                    // runs when there is one, so each matched action makes exactly one network
                    // call.
                    switch (actionId) {
                    case R.string.action_work_report_find_my:// 请求我发起的
                        if (listener == null) {
                            result = workReportApi.requestWorkReportList(paramters);
                        }
                        if (listener != null) {
                            workReportApi.requestWorkReportList(paramters, requestCallback);
                        }
                        break;
                    case R.string.action_work_report_copy_me: // 请求抄送给我
                    {
                        if (listener == null) {
                            result = workReportApi.requestWorkReportCopyMeList(paramters);
                        }
                        if (listener != null) {
                            workReportApi.requestWorkReportCopyMeList(paramters, requestCallback);
                        }
                        break;
                    }
                    case R.string.action_work_report_detail:// 获取列表项年，月，周报详情
                        if (listener == null) {
                            result = workReportApi.requestWorkReportDetail(paramters);
                        }
                        if (listener != null) {
                            workReportApi.requestWorkReportDetail(paramters, requestCallback);
                        }
                        break;
                    case R.string.action_work_report_delete:// 删除工作报告
                        if (listener == null) {
                            result = workReportApi.requestWorkReportDelete(paramters);
                        }
                        if (listener != null) {
                            workReportApi.requestWorkReportDelete(paramters, requestCallback);
                        }
                        break;
                    case R.string.action_work_report_sub_user:// 获取下属工作报告
                    {
                        if (listener == null) {
                            result = workReportApi.requestWorkReportSubUser(paramters);
                        }
                        if (listener != null) {
                            workReportApi.requestWorkReportSubUser(paramters, requestCallback);
                        }
                        break;
                    }
                    case R.string.action_work_report_unread:// 工作报告首页 未读
                    {
                        if (listener == null) {
                            result = workReportApi.requestWorkReportUncheckedList(paramters);
                        }
                        if (listener != null) {
                            workReportApi.requestWorkReportUncheckedList(paramters, requestCallback);
                        }
                        break;
                    }
                    case R.string.action_work_report_hadread:// 工作报告首页 已读
                    {
                        if (listener == null) {
                            result = workReportApi.requestWorkReportHadReadList(paramters);
                        }
                        if (listener != null) {
                            workReportApi.requestWorkReportHadReadList(paramters, requestCallback);
                        }
                        break;
                    }
                    case R.string.action_work_report_read://工作报告已读
                    {
                    	if (listener == null) {
                    		result = workReportApi.requestWorkReportRead(paramters);
                    	}
                    	if (listener != null) {
                    		workReportApi.requestWorkReportRead(paramters, requestCallback);
                    	}
                    	break;
                    }
                    // The same action id also appears in upload(), where it maps to updateSchedule
                    // with file parts instead of this form call.
                    case R.string.action_work_report_new:// 新建工作报告
                    {
                        if (listener == null) {
                            result = workReportApi.newWrokReport(paramters);
                        }
                        if (listener != null) {
                            workReportApi.newWrokReport(paramters, requestCallback);
                        }
                        break;
                    }
                    // The same action id also appears in upload(), where it maps to
                    // updatWorkReport with file parts instead of this form call.
                    case R.string.action_work_report_addWorkReport:// 编辑新建工作报告
                    {
                        if (listener == null) {
                            result = workReportApi.creatWrokReport(paramters);
                        }
                        if (listener != null) {
                            workReportApi.creatWrokReport(paramters, requestCallback);
                        }
                        break;
                    }
                    // An unmatched action id makes no call. Without a listener, result stays null;
                    // with one, it stays the empty Result holding the callback.
                    default:
                        break;
                    }
                    // Shows a toast only in synchronous mode, with showToasts set and a non-empty
                    // error message. For example, message "Timeout" with code 505 shows
                    // "Timeout(505)".
                    if (listener == null && result != null) {
                        if (showToasts) {
                            final String resultMsg = result.getErrorMsg();
                            if (StringUtils.hasLength(resultMsg)) {
                                Utils.showToast(resultMsg.concat("(").concat(String.valueOf(result.getResultCode()).concat(")")));
                            }
                        }
                    }
                    return result;
                }

            });
            // Depending on the mode and id, the Future yields the synchronous Result, the
            // callback-holding Result, or null for an unmatched id without a listener.
            return new RequestResult<T>(future);
        } else {
            return null;
        }
    }

    /**
     * Uses the same two modes as request(), but sends multipart parts plus a description. parts
     * must not be null, because size() is called on it.
     */
    @Override
    protected <V, T> RequestResult<T> upload(final GsonConverter converter, final int actionId,
            @NonNull final Map<String, V> parts, final String description, final ProgressListener progressListener,
            final SubRequestCallback<T> listener, final boolean showToasts) throws Exception {
        if (checkNetwork(listener) && checkLoginCode(listener)) {
            // An empty map throws, but only after both checks pass; if a check fails, the method
            // returns null without throwing.
            if (parts.size() < 1) {
                throw new Exception("No attachment exception");
            }
            Future<Result<T>> future = executorService.submit(new Callable<Result<T>>() {

                @Override
                public Result<T> call() throws Exception {
                    RequestCallback<T> requestCallback = null;
                    Result<T> result = null;
                    // One random UUID boundary per call is shared by the Content-Type header and
                    // the multipart body writer. If the two differed, the receiver could not split
                    // the body into its parts.
                    String boundary = UUID.randomUUID().toString();
                    // Uses its own CommonRequestInterceptor carrying the multipart Content-Type
                    // instead of the shared interceptor. The body is built through
                    // ProgressMultipartTypedOutput with the same boundary and progressListener.
                    RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.getAccessUrl())
                            .setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                            .setRequestInterceptor(new CommonRequestInterceptor("multipart/form-data; boundary=".concat(boundary)))
                            .setClient(okClient)
                            .setConverter(converter)
                            .setMultipartTypedOutput(new ProgressMultipartTypedOutput(boundary, "uploadFile", progressListener))
                            .build();
                    final WorkReportApi workReportApi = restAdapter.create(WorkReportApi.class);
                    if (listener != null) {
                        requestCallback = new RequestCallback<T>(listener, showToasts);
                        result = new Result<T>();
                        result.setRequestCallback(requestCallback);
                    }
                    // Only two action ids upload here. Any other id makes no call and leaves
                    // result as described for request().
                    switch (actionId) {
                    	// The addWorkReport id sends parts to updatWorkReport, while request()
                    	// maps the same id to a plain form call.
                    	case R.string.action_work_report_addWorkReport:
                    		{
                    			if (listener == null) {
                    				result = workReportApi.updatWorkReport(parts, description);
                    			}
                    			if (listener != null) {
                    				workReportApi.updatWorkReport(parts, description, requestCallback);
                    			}
                    			break;
                    		}
                    	// The new-report id sends parts to updateSchedule, while request() maps
                    	// the same id to newWrokReport.
                    	case R.string.action_work_report_new:
                    		{
                    			if (listener == null) {
                    				result = workReportApi.updateSchedule(parts, description);
                    			}
                    			if (listener != null) {
                    				workReportApi.updateSchedule(parts, description, requestCallback);
                    			}
                    			break;
                    		}
                        default:
                            break;
                    }
                    // Same toast rule as in request(): synchronous mode only, showToasts set, and
                    // a non-empty message followed by its code in parentheses.
                    if (listener == null && result != null) {
                        if (showToasts) {
                            final String resultMsg = result.getErrorMsg();
                            if (StringUtils.hasLength(resultMsg)) {
                                Utils.showToast(resultMsg.concat("(").concat(String.valueOf(result.getResultCode()).concat(")")));
                            }
                        }
                    }
                    return result;
                }
            });
            // The Future yields the upload's Result, the callback-holding Result, or null for an
            // unmatched id without a listener.
            return new RequestResult<T>(future);
        } else {
            return null;
        }
    }
}
