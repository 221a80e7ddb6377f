/*
 * Receives a request's result and forwards it to a SubRequestCallback. Transport failures become
 * toasts, and server result codes become success, an error call, or a delayed return to login.
 * success and failure first honour the cancel flag. They then deliver through notifyFilter, which
 * calls notifyResult directly on the main thread and through AsyncRun.run from any other thread.
 * When a resource-server download URL is given and no listener is attached, a response also fires
 * a request that logs the download.
 */
package com.elvania.crm.retrofit.callback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.AsyncRun;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DownloadCallback<T> implements Callback<Result<T>> {

    /**
     * Read once when the class is initialised, so later changes to HttpRequestProxy.debug are not
     * seen here.
     */
    private static boolean debug = HttpRequestProxy.debug;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Once set through setToCancle, both success and failure return before any toast or listener
     * call.
     */
    private boolean toCancle;
    /**
     * Only governs the toast of the server error message in notifyResult; the network-failure
     * toasts in failure are shown regardless.
     */
    private boolean showToast = true;
    private String downloadUrl;

    private SubRequestCallback<T> listener;

    public DownloadCallback(SubRequestCallback<T> listener) {
        this.listener = listener;
    }

    public DownloadCallback(SubRequestCallback<T> listener, String download, boolean showToast) {
        this.listener = listener;
        this.showToast = showToast;
        this.downloadUrl = download;
    }

    public DownloadCallback(SubRequestCallback<T> listener, boolean showToast) {
        this.listener = listener;
        this.showToast = showToast;
    }

    @Override
    public void success(Result<T> tResult, Response response) {

        if (toCancle) {
            if (debug) {
                logger.info(getClass() + " need to cancle, return");
            }
            return;
        }
        try {
            // A null result is turned into an exception so the catch block reports it like any
            // other failure.
            if (tResult == null) {
                throw new NullPointerException("tResult is null");
            }
            if (debug) {
                logger.debug("tResult resultCode -> " + tResult.getResultCode() + "; data -> "
                        + (tResult.getData() != null ? tResult.getData().toString() : "null")
                        + "; errorMessage -> "
                        + (tResult.getErrorMsg() != null ? tResult.getErrorMsg() : "null")
                        + "; response -> " + (response != null ? response.getReason() : "null"));
            }

            // record a download log for files from the resource server
            if (StringUtils.hasLength(downloadUrl) && downloadUrl.contains("filestore.example") && listener == null) {
                Map<String, String> params = new HashMap<String, String>();
                URL url = new URL(downloadUrl);
                params.put("fileKey", url.getPath().replaceFirst("/", ""));
                HttpRequestProxy.getInstance().request(Result.class, R.string.action_add_download_log, params, null, false);
            }

            notifyFilter(tResult);
        } catch (Exception e) {
            if (debug) {
                logger.error(Utils.getStackTrace(e).toString());
            }

            // Exceptions inside success become a synthetic result with code -100 and the exception
            // message, so they pass through the same toast and switch as a server result.
            Result<T> temp = new Result<>();
            temp.setResultCode(-100);
            temp.setErrorMsg(e.getMessage());
            notifyFilter(temp);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        if (debug) {
            logger.debug("retrofitError -> " + error.getMessage());
        }
        if (toCancle) {
            if (debug) {
                logger.info(getClass() + " need to cancle, return");
            }
            return;
        }

        Response response = error.getResponse();
        // Status 408 is reported as a duplicated request; any other failure, including one with no
        // response at all, as an unavailable connection.
        if (response != null && response.getStatus() == 408) {
            Utils.showToast(R.string.net_request_duplicated);
        } else {
            Utils.showToast(R.string.net_connection_unavailable);
        }

        if (listener != null) {
            // The listener is checked again inside the runnable because it runs later and the
            // field is not final.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                AsyncRun.run(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.serverFailure(error);
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.serverFailure(error);
                }
            }
        }
    }

    private void notifyFilter(final Result<T> result) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AsyncRun.run(new Runnable() {
                @Override
                public void run() {
                    DownloadCallback.this.notifyResult(result);
                }
            });
        } else {
            notifyResult(result);
        }
    }

    private void notifyResult(Result<T> result) {
        if (result != null) {
            int resultCode = result.getResultCode();
            if (showToast) {
                String errorMessage = result.getErrorMsg();
                if (StringUtils.hasLength(errorMessage)) {
                    // Any non-empty error message is toasted with the code appended, e.g. "Busy"
                    // with code 5 gives "Busy(5)", even when the code means success.
                    Utils.showToast(errorMessage.concat("(").concat(String.valueOf(resultCode)).concat(")"));
                }
            }

            switch (Common.HttpStatusCode.valueOf(resultCode)) {
                case SUCCESS_OK:
                    if (listener != null) {
                        listener.success(result.getData());
                    }
                    break;
                // A session error notifies no listener; after three seconds a main-looper handler
                // clears preferences and forwards to login.
                case SESSION_ERROR:
                    Handler handler = new Handler(Looper.getMainLooper()) {
                        public void handleMessage(Message msg) {
                            MainApplication.getInstance().clearPrefercesAndforwardLogin(
                                    MainApplication.getInstance().getContext());
                        }
                    };
                    handler.sendEmptyMessageDelayed(0, 3 * 1000l);
                    break;
                default:
                    if (listener != null) {
                        listener.responseError(result.getResultCode(), result.getErrorMsg());
                    }
                    break;
            }
        }
    }

    public void setToCancle(boolean toCancle) {
        this.toCancle = toCancle;
    }
}
