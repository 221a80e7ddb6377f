// Stand-in for the NetEase IM SDK: the answer of an asynchronous call; the stand-in already holds the outcome and hands it to
// the callback on the main thread when one is set.
package com.netease.nimlib.sdk;

/**
 * A class made only through these three factories, whereas the NetEase SDK declares
 * InvocationFuture as an interface that its services hand back.
 */
public class InvocationFuture<T> {
    private final T result;
    private final int code;
    private final Throwable exception;

    private InvocationFuture(T result, int code, Throwable exception) {
        this.result = result;
        this.code = code;
        this.exception = exception;
    }

    public static <T> InvocationFuture<T> success(T result) {
        return new InvocationFuture<T>(result, ResponseCode.RES_SUCCESS, null);
    }

    public static <T> InvocationFuture<T> failed(int code) {
        return new InvocationFuture<T>(null, code, null);
    }

    public static <T> InvocationFuture<T> exception(Throwable exception) {
        return new InvocationFuture<T>(null, ResponseCode.RES_EXCEPTION, exception);
    }

    public void setCallback(final RequestCallback<T> callback) {
        if (callback == null) {
            return;
        }
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                if (exception != null) {
                    callback.onException(exception);
                } else if (code == ResponseCode.RES_SUCCESS) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailed(code);
                }
            }
        });
    }
}
