/*
 * Forwards the raw body of an upload response to a SubRequestCallback. A non-null body goes to
 * success, while a null body or any exception goes to responseError with code -101 and the
 * exception message. A transport failure goes to serverFailure after a toast. Each listener call
 * is wrapped in AsyncRun.run when not on the main looper and made directly otherwise. Both
 * constructors register the new callback with RequestResult.made, and setToCancle makes both paths
 * return without notifying.
 */
package com.elvania.crm.retrofit.callback;

import android.os.Looper;

import com.elvania.crm.retrofit.AsyncRun;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class QiniuUploadCallback<T> implements Callback<T> {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private static boolean debug = HttpRequestProxy.debug;
	private SubRequestCallback<T> listener;
	private boolean toCancle;
	private boolean showToast = true;

	public QiniuUploadCallback(SubRequestCallback<T> listener) {
		this.listener = listener;
		RequestResult.made(this);
	}

	public QiniuUploadCallback(SubRequestCallback<T> listener, boolean showToast) {
		this.listener = listener;
		this.showToast = showToast;
		RequestResult.made(this);
	}

	@Override
	public void success(final T tResult, Response response) {
		if (toCancle) {
			if (debug) {
				logger.info(getClass() + " need to cancle, return");
			}
			return;
		}
		try {
			// A null body is thrown on purpose so the catch below reports it as responseError with
			// code -101.
			if (tResult == null) {
				throw new NullPointerException("tResult is null");
			}

			if (listener != null) {
				if (Looper.myLooper() != Looper.getMainLooper()) {
					AsyncRun.run(new Runnable() {

						@Override
						public void run() {
							if (listener != null) {
								listener.success(tResult);
							}
						}
					});
				} else {
					if (listener != null) {
						listener.success(tResult);
					}
				}
			}

		} catch (Exception e) {
			if (debug) {
				logger.error(Utils.getStackTrace(e).toString());
			}
			if (listener != null) {
				if (Looper.myLooper() != Looper.getMainLooper()) {
					AsyncRun.run(new Runnable() {

						@Override
						public void run() {
							if (listener != null) {
								listener.responseError(-101, "Qiniu Upload error: " + e.getMessage());
							}
						}
					});
				} else {
					if (listener != null) {
						listener.responseError(-101, "Qiniu Upload error: " + e.getMessage());
					}
				}
			}
		}
	}

	@Override
	public void failure(final RetrofitError error) {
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
		// Status 408 gets the duplicated-request toast and everything else, including a missing
		// response, the connection toast; the toast is shown before serverFailure is called.
		if (response != null && response.getStatus() == 408) {
			Utils.showToast(R.string.net_request_duplicated);
		} else {
			Utils.showToast(R.string.net_connection_unavailable);
		}

		if (listener != null) {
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

	public void setToCancle(boolean toCancle) {
		this.toCancle = toCancle;
	}
}
