package com.elvania.crm.retrofit;

import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.callback.QiniuUploadCallback;
import com.elvania.crm.retrofit.callback.RequestCallback;
import com.elvania.crm.util.Utils;

import java.util.HashMap;
import java.util.Map;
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

    /** The request each thread of the request pool is running, set by the pool around each task. */
    private static final ThreadLocal<Future<?>> RUNNING = new ThreadLocal<>();

    /** The callback made by each request that is running, until its task ends. */
    private static final Map<Future<?>, Callback> MADE = new HashMap<>();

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
     * Cancels the Future with interrupt and flags the request's callback as cancelled, so its
     * answer is dropped. A request that had finished holds its callback on its Result; one that
     * was still running cannot hand its Result over, so its callback is found through made().
     * Returns whether the cancel succeeded.
     */
    public boolean cancle() {
        boolean result = false;
        if (futureTask != null && !futureTask.isCancelled()) {
            logger.debug("RequestResult - > cancle()");

            synchronized (MADE) {
                result = futureTask.cancel(true);
                flag(MADE.get(futureTask));
            }
            // The cancel fails only once the Future is done, so get() does not block here.
            if (!result) {
                try {
                    if (getResult() != null) {
                        flag(getResult().getRequestCallback());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /** Called by the request pool before it runs the task. */
    public static void running(Runnable task) {
        RUNNING.set(task instanceof Future ? (Future<?>) task : null);
    }

    /** Called by the request pool after the task ends. */
    public static void ran(Runnable task) {
        RUNNING.remove();
        synchronized (MADE) {
            MADE.remove(task);
        }
    }

    /**
     * Called by a callback when it is made. Made while a request runs, it is kept for cancle(), or
     * flagged at once when the request was cancelled before.
     */
    public static void made(Callback callback) {
        Future<?> request = RUNNING.get();
        if (request != null) {
            synchronized (MADE) {
                if (request.isCancelled()) {
                    flag(callback);
                } else {
                    MADE.put(request, callback);
                }
            }
        }
    }

    private static void flag(Callback callback) {
        if (callback instanceof RequestCallback) {
            ((RequestCallback) callback).setToCancle(true);
        } else if (callback instanceof QiniuUploadCallback) {
            ((QiniuUploadCallback) callback).setToCancle(true);
        }
    }

}
