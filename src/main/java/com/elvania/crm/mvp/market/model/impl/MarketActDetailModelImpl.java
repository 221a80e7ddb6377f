/*
 * Implements the detail screen's requests. The detail and share calls wrap a blocking HTTP proxy
 * request in an Observable that runs on an IO thread, casts the result data and delivers on the
 * main thread. Whichever way that stream ends, the presenter's dialog is closed. The transform
 * call is handed to a shared CommMarketModel, and the approval check uses the API wrapper's
 * Observable directly.
 */
package com.elvania.crm.mvp.market.model.impl;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.mvp.market.bean.IsApprovalInfo;
import com.elvania.crm.mvp.market.bean.MarketActDetailInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;
import com.elvania.crm.mvp.market.model.IMarketActDetailModel;
import com.elvania.crm.mvp.market.presenter.MarketActDetailPresenter;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.retrofit2.apiwrapper.MarketApiWrapper;
import com.elvania.saas.crm.R;

import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * <营销活动详情实现类>
 *
 */

public class MarketActDetailModelImpl implements IMarketActDetailModel {
	private MarketActDetailPresenter mPresenter;
	/**
	 * Created once in the constructor and reused for every transform request.
	 */
	private CommMarketModel mCommMarketModel;

	public MarketActDetailModelImpl(MarketActDetailPresenter marketActDetailPresenter) {
		this.mPresenter = marketActDetailPresenter;
		this.mCommMarketModel = new CommMarketModel();
	}

	@Override
	public Subscription loadMakretDetailData(final onLoadCompleteListener<MarketActDetailInfo> listener, final Map<String, String> mParamsMap) {
		Subscription subscribe = Observable.create(new Observable.OnSubscribe<MarketActDetailInfo>() {
			@Override
			public void call(Subscriber<? super MarketActDetailInfo> subscriber) {
				// With a null callback, the request's RequestResult is read here directly; this
				// body runs on the IO thread chosen below.
				RequestResult dataResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<MarketActDetailInfo>>(){}.getType(), R.string.action_market_act_detail, mParamsMap, null, true);
				// A failed cast or a missing result lands in the catch and becomes onError, so the
				// subscriber below closes the dialog without calling the listener.
				try {
					MarketActDetailInfo result = (MarketActDetailInfo) dataResult.getResultData();
					subscriber.onNext(result);
					subscriber.onCompleted();
				} catch (Exception e) {
					e.printStackTrace();
					subscriber.onError(e);
				}
			}
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<MarketActDetailInfo>() {
					@Override
					public void onCompleted() {
						// The dialog is closed on both completion and error, so it does not stay
						// open after the stream ends.
						mPresenter.dismissDialog();
					}

					@Override
					public void onError(Throwable e) {
						mPresenter.dismissDialog();
					}

					@Override
					public void onNext(MarketActDetailInfo marketActDetailInfo) {
						// A null result still completes the stream: an empty payload, for example,
						// closes the dialog but the listener is never called.
						if (marketActDetailInfo != null) {
							listener.loadComplete(marketActDetailInfo);
						}
					}
				});
		return subscribe;
	}

	@Override
	public Subscription handleShareToFriendReq(final onLoadCompleteListener<String> listener, final Map<String, String> mParamsMap) {
		Subscription subscribe = Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> subscriber) {
				// Follows the same pattern as the detail request, with the result data cast to
				// String.
				RequestResult dataResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<String>>(){}.getType(), R.string.action_market_act_share_get_url, mParamsMap, null, true);
				try {
					String result = (String) dataResult.getResultData();
					subscriber.onNext(result);
					subscriber.onCompleted();
				} catch (Exception e) {
					e.printStackTrace();
					subscriber.onError(e);
				}
			}
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<String>() {
					@Override
					public void onCompleted() {
						mPresenter.dismissDialog();
					}

					@Override
					public void onError(Throwable e) {
						// Errors only close the dialog; this listener has no failure method, so it
						// is not told.
						mPresenter.dismissDialog();
					}

					@Override
					public void onNext(String shareToFriendInfo) {
						if (shareToFriendInfo != null) {
							listener.loadComplete(shareToFriendInfo);
						}
					}
				});
		return subscribe;
	}

	@Override
	public void transormManager(onLoadListener<Result> onLoadCompleteListener, Map<String, String> mParamsMap) {
		// Delegates unchanged, so success and failure reporting follow CommMarketModel.
		mCommMarketModel.transormManager(onLoadCompleteListener, mParamsMap);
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
						// Failures use code -1 with the throwable's text, matching the transform
						// call's convention for transport failures.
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
