/*
 * Adapts Retrofit's callback for a Result<T> body to the simpler SubRequestCallback listener, and
 * cancellation is set through setToCancle. A successful reply passes through notifyFilter, which
 * calls notifyResult directly on the main thread and otherwise hands it to AsyncRun.run.
 * notifyResult may toast the server's error message, then branches on the result code: success
 * passes only the data to the listener, a session error sends the user to login after a delay, and
 * any other code goes to responseError. A transport failure may show a toast, then goes to
 * serverFailure through the same main-thread check.
 */
package com.elvania.crm.retrofit.callback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.AsyncRun;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 　* <p/>　* 描述: Callback回调<br/>
 * 　*
 */
public class RequestCallback<T> implements retrofit.Callback<Result<T>> {

    /**
     * Copied once when the class loads, so a later change to HttpRequestProxy.debug does not reach
     * this field.
     */
    private static boolean debug = HttpRequestProxy.debug;

    /**
     * When true, both success and failure return early, with no toast and no listener call.
     */
    private boolean toCancle;// 忽略返回的结果

    private SubRequestCallback<T> listener;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Only governs the toast of the server's errorMsg in notifyResult; failure still toasts
     * non-200 HTTP statuses.
     */
    private boolean showToast = true;//默认处理通用的ToastMessage

    public RequestCallback(SubRequestCallback<T> listener) {
        this.listener = listener;
        // Both constructors register the new instance with RequestResult.made.
        RequestResult.made(this);
    }

    public RequestCallback(SubRequestCallback<T> listener, boolean showToast) {
        this.listener = listener;
        this.showToast = showToast;
        RequestResult.made(this);
    }

    // 请求成功后会调用这个方法
    @Override
    public void success(Result<T> tResult, Response response) {
        if (toCancle) {
            if (debug)
                logger.info(String.valueOf(getClass()) + " need to cancle, return");
        } else {
            try {
                // A null body is turned into an exception so the catch block below builds a
                // substitute result and sends it down the same delivery path.
                if (tResult == null) {
                    throw new NullPointerException("tResult is null");
                }
                if (debug) {
                    logger.debug("tResult resultCode -> " + tResult.getResultCode() +
                            "; data -> " + (tResult.getData() != null ? tResult.getData().toString() : "null") +
                            "; errorMessage -> " + (tResult.getErrorMsg() != null ? tResult.getErrorMsg() : "null") +
                            "; response -> " + (response != null ? response.getReason() : "null"));
                }
                notifyFilter(tResult);
            } catch (Exception e) {
                if (debug) {
                    logger.error(Utils.getStackTrace(e).toString());
                }
                // The catch also receives exceptions thrown by notifyFilter or by the listener
                // itself, so a listener that throws inside success can be notified a second time,
                // with result code -100 and the exception message.
                Result<T> result = new Result<>();
                result.setResultCode(-100);
                result.setErrorMsg(e.getMessage());
                notifyFilter(result);
            }
        }
    }

    /**
     * 请求失败后会调用这个方法
     */
    @Override
    public void failure(final RetrofitError error) {
        if (debug) {
            logger.debug("retrofitError -> " + error.getMessage());
        }
        if (toCancle) {
            if (debug) {
                logger.info(String.valueOf(getClass()) + " need to cancle, return");
            }
        } else {
            Response response = error.getResponse();
            // A toast appears only when an HTTP response exists and its status is not 200; both
            // branches show the same text with the status appended, e.g. "(408)". An error with no
            // response shows no toast here.
            if (response != null && response.getStatus() != 200) {
                if (response != null && response.getStatus() == 408) {
                    Utils.showToast(MainApplication.getInstance().getContext().getString(R.string.net_connection_error) + "(" + response.getStatus() + ")");
                } else {
                    Utils.showToast(MainApplication.getInstance().getContext().getString(R.string.net_connection_error) + "(" + response.getStatus() + ")");
                }
            }
            if (listener != null) {
                // Off the main thread the call is wrapped and handed to AsyncRun.run; on the main
                // thread it runs at once.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    AsyncRun.run(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.serverFailure(error);
                        }
                    });
                } else if (listener != null) {
                    listener.serverFailure(error);
                }
            }
        }
    }

    private void notifyFilter(final Result<T> tResult) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AsyncRun.run(new Runnable() {
                @Override
                public void run() {
                    notifyResult(tResult);
                }
            });
        } else {
            notifyResult(tResult);
        }
    }

    private void notifyResult(Result<T> tResult) {
        if (tResult != null) {
            int resultCode = tResult.getResultCode();
            if (showToast) {
                String errorMsg = tResult.getErrorMsg();
                // Shown only for a non-empty message, with the code appended: message "denied"
                // with code 5 gives "denied(5)".
                if (StringUtils.hasLength(errorMsg)) {
                    Utils.showToast(errorMsg.concat("(").concat(String.valueOf(resultCode)).concat(")"));
                }
            }
            // SESSION_ERROR notifies no listener, so the caller gets neither success nor
            // responseError for it.
            switch (Common.HttpStatusCode.valueOf(resultCode)) {
                case SUCCESS_OK:
                    if (listener != null) {
                        listener.success(tResult.getData());
                    }
                    break;
                case SESSION_ERROR:
                    // The Handler is bound to the main looper, so the login redirect runs on the
                    // main thread 3000 ms later, even if notifyResult ran on another thread.
                    new Handler(Looper.getMainLooper()){
                        @Override
                        public void handleMessage(Message msg) {
                            MainApplication.getInstance().clearPrefercesAndforwardLogin(MainApplication.getInstance().getContext());//发送到登录界面
                        }
                    }.sendEmptyMessageDelayed(0,3000);
                    break;
                default:
                    if (listener != null) {
                        listener.responseError(tResult.getResultCode(), tResult.getErrorMsg());
                    }
            }
        }
    }

    public void setToCancle(boolean toCancle) {
        this.toCancle = toCancle;
    }
}
