package com.elvania.crm.retrofit;

import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.callback.QiniuUploadCallback;
import com.elvania.crm.retrofit.callback.RequestCallback;
import com.elvania.crm.util.Utils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.Callback;

/**
 * Wraps a pending request Future. The getters block on get() and log, rather than rethrow,
 * execution, interrupt and cancel exceptions.
 */
public class RequestResult<T> {

    private final Logger    logger = LoggerFactory.getLogger(getClass());
    private Result<T>       result;
    private T               resultData;
    private Future<Result<T>> futureTask;

    public RequestResult() {
    }

    public RequestResult(Future<Result<T>> futureTask) {
        this.futureTask = futureTask;
    }

    /**
     * The data is cached after the first successful read. A null payload is not cached, so the
     * next call waits on the Future again.
     */
    public T getResultData() throws Exception {
        try {
            if (resultData == null && futureTask != null && !futureTask.isCancelled()) {
                Result<T> result = futureTask.get();
                resultData = result == null ? null : result.getData();
            }
        } catch (ExecutionException e) {
            logger.error(Utils.getStackTrace(e).toString());
        } catch (InterruptedException ie) {
            logger.error(Utils.getStackTrace(ie).toString());
        } catch (CancellationException ce) {
            logger.error(Utils.getStackTrace(ce).toString());
        }
        return resultData;
    }

    public int getResultCode() throws Exception {
        // -1 is returned when there is no Future, it was cancelled, it failed, or the Result is
        // null.
        int res = -1;
        try {
            if (futureTask != null && !futureTask.isCancelled()) {
                Result<T> result = futureTask.get();
                res = result == null ? -1 : result.getResultCode();
            }
        } catch (ExecutionException e) {
            logger.error(Utils.getStackTrace(e).toString());
        } catch (InterruptedException ie) {
            logger.error(Utils.getStackTrace(ie).toString());
        } catch (CancellationException ce) {
            logger.error(Utils.getStackTrace(ce).toString());
        }
        return res;
    }

    public Result<T> getResult() throws Exception {
        try {
            if (result == null && futureTask != null && !futureTask.isCancelled()) {
                result = futureTask.get();
            }
        } catch (ExecutionException e) {
            logger.error(Utils.getStackTrace(e).toString());
        } catch (InterruptedException ie) {
            logger.error(Utils.getStackTrace(ie).toString());
        } catch (CancellationException ce) {
            logger.error(Utils.getStackTrace(ce).toString());
        }
        return result;
    }

    public Future<Result<T>> getFuture() {
        return futureTask;
    }

    public void setFuture(Future<Result<T>> futureTask) {
        this.futureTask = futureTask;
    }

    /**
     * The callback is flagged as cancelled on a separate thread, because getResult blocks until
     * the Future finishes. The Future is then cancelled with interrupt. Returns whether that
     * cancel succeeded.
     */
    public boolean cancle() {
        boolean result = false;
        if (futureTask != null && !futureTask.isCancelled()) {
            logger.debug("RequestResult - > cancle()");

            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // After the Future is cancelled, get() throws CancellationException,
                            // which is logged, so the flag is set only if the result arrived
                            // first.
                            if (getResult() != null) {
                                Callback callback = getResult().getRequestCallback();
                                if (callback instanceof RequestCallback) {
                                    ((RequestCallback) callback).setToCancle(true);
                                } else if (callback instanceof QiniuUploadCallback) {
                                    ((QiniuUploadCallback) callback).setToCancle(true);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, "cancle_http-request_thread").start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            result = futureTask.cancel(true);
        }

        return result;
    }

}
