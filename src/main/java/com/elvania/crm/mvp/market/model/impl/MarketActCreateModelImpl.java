/*
 * Implements the server calls for the create and edit form, switching between create and edit
 * endpoints by whether an id is present. Two styles are used: requestData and savaDatatoServer go
 * through the callback-based HTTP proxy, while the other three build RxJava chains that run on an
 * IO thread, deliver on the main thread and return a Subscription for cancelling. Successes go to
 * the listener passed in. Most failures skip the listener and go to the presenter held since
 * construction; checkIsSubmitApproval is the exception and reports through loadFail.
 */
package com.elvania.crm.mvp.market.model.impl;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.mvp.market.bean.ActivityInfo;
import com.elvania.crm.mvp.market.bean.IsApprovalInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;
import com.elvania.crm.mvp.market.model.IMarketActCreateModel;
import com.elvania.crm.mvp.market.presenter.MarketActCreatePresenter;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.retrofit2.apiwrapper.MarketApiWrapper;
import com.elvania.saas.crm.R;

import java.util.Map;

import retrofit.RetrofitError;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * <新增活动实现类>
 *
 */

public class MarketActCreateModelImpl implements IMarketActCreateModel {
	/**
	 * Receives the error, timeout and dialog-dismiss signals; it must be non-null, because the
	 * failure paths call it without a check.
	 */
	private MarketActCreatePresenter marketActCreatePresenter;
	private boolean isSubmit;

	public MarketActCreateModelImpl(MarketActCreatePresenter marketActCreatePresenter) {
		this.marketActCreatePresenter = marketActCreatePresenter;
	}

	@Override
	public void requestData(final onLoadCompleteListener listener, Map<String, String> mParamsMap, String id) {
		// A null or empty id means a new activity; an id of "42", for example, selects the edit
		// request instead.
		int action = R.string.action_market_act_create_req;
		if (!TextUtils.isEmpty(id)){
			action = R.string.action_market_act_edit_req;

		}
		HttpRequestProxy.getInstance().request(CustomerBase.class, action, mParamsMap, new SubRequestCallback<CustomerBase>() {
			@Override
			public void success(CustomerBase dataBean) {
				listener.loadComplete(dataBean);
			}

			@Override
			public void responseError(int resultCode, String errorMessage) {
				// The result code is dropped and only the message reaches the presenter; the
				// listener is not called on failure.
				marketActCreatePresenter.requestError(errorMessage);
			}

			@Override
			public void serverFailure(RetrofitError error) {
				marketActCreatePresenter.requestError(error.getMessage());
			}
		});
	}

	@Override
	public Subscription requestModifyData(final onLoadCompleteListener listener, Long actId) {
		Subscription subscribe = MarketApiWrapper.getInstance().getMarketModifyData(actId)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<CustomerBase>() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						marketActCreatePresenter.requestError(e.toString());
					}

					@Override
					public void onNext(CustomerBase result) {
						// A null item is skipped, so the listener can rely on getting a non-null
						// CustomerBase.
						if (result != null) {
							listener.loadComplete(result);
						}
					}
				});
		return subscribe;
	}

	@Override
	public void savaDatatoServer(final onLoadCompleteListener<ActivityInfo> listener, Map<String, String> mParamsMap, String id) {
		// The same rule as requestData applies: a non-empty id switches to the edit save action.
		int action = R.string.action_market_Act_create_save_req;
		if (!TextUtils.isEmpty(id)){
			action = R.string.action_market_Act_edit_save_req;

		}
		HttpRequestProxy.getInstance().request(new TypeToken<Result<ActivityInfo>>() {}.getType(), action, mParamsMap, new SubRequestCallback<ActivityInfo>() {
			@Override
			public void success(ActivityInfo result) {
				listener.loadComplete(result);
			}

			@Override
			public void responseError(int resultCode, String errorMessage) {
				// A timeout message triggers the presenter's timeout handling; any other server
				// error only closes the dialog and does not show the message.
				if ("已超时".equals(errorMessage)){
					marketActCreatePresenter.overTime();
				} else {
					marketActCreatePresenter.dismissDialog();
				}
			}

			@Override
			public void serverFailure(RetrofitError error) {
				// Unlike a server error, a transport failure is reported and also closes the
				// dialog.
				marketActCreatePresenter.requestError(error.toString());
				marketActCreatePresenter.dismissDialog();
			}
		}, true);
	}

	@Override
	public Subscription savaModifyatatoServer(final onLoadCompleteListener<ActivityInfo> listener, Map<String, String> mParamsMap, String userId) {
		Subscription subscribe = MarketApiWrapper.getInstance().saveMarketModify(mParamsMap)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<ActivityInfo>() {
					// onCompleted does nothing, so on success only the listener is notified.
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						// This compares the message of the throwable with the timeout text.
						if ("已超时".equals(e.getMessage())){
							marketActCreatePresenter.overTime();
						} else {
							marketActCreatePresenter.dismissDialog();
						}
					}

					@Override
					public void onNext(ActivityInfo activityInfo) {
						listener.loadComplete(activityInfo);
					}
				});
		return subscribe;
	}

	@Override
	public Subscription checkIsSubmitApproval(final onLoadListener<IsApprovalInfo> listener) {
		Subscription subscribe = MarketApiWrapper.getInstance().checkIsSubmitApproval()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<IsApprovalInfo>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						// Errors reach the listener as code -1 with the throwable's text, the same
						// convention CommMarketModel uses for transport failures.
						listener.loadFail(-1, e.toString());
					}

					@Override
					public void onNext(IsApprovalInfo isApprovalInfo) {
						listener.loadComplete(isApprovalInfo);
					}
				});
		return subscribe;
	}
}
