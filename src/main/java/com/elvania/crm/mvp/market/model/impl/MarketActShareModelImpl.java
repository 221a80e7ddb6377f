/*
 * Fetches QR code information for a marketing activity, either an existing code or a newly
 * generated one for a given URL. Both public entry points build a parameter map with createParams
 * and pass it to requestData, together with a string resource id that selects the server action.
 * requestData shows the presenter's loading state and runs the blocking HTTP call on an IO thread.
 * It reports back on the main thread: the result goes to the caller's listener and then the
 * presenter shows content, or the presenter shows an error if reading the result throws.
 */
package com.elvania.crm.mvp.market.model.impl;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.mvp.market.bean.GenerateQRInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.model.IMarketActShareModel;
import com.elvania.crm.mvp.market.presenter.MarketActSharePresenter;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MarketActShareModelImpl implements IMarketActShareModel {

    /**
     * Presenter whose loading, content and error states requestData drives; it is set once in the
     * constructor.
     */
    public MarketActSharePresenter mPresenter;

    public MarketActShareModelImpl(MarketActSharePresenter mPresenter) {
        this.mPresenter = mPresenter;
    }

    @Override
    public void requestDataForList(String marketId, onLoadCompleteListener<GenerateQRInfo> listener) {
        // urlString is null here, so createParams adds only "activityId".
        Map<String, String> paramsMap = createParams(null, marketId);
        int actionId = R.string.action_market_act_share_get_exist_qr_code;
        requestData(paramsMap, actionId, listener);
    }

    public void requestData(final Map<String, String> params, final int actionId,
            final onLoadCompleteListener<GenerateQRInfo> listener) {

        // Runs on the caller's thread before the subscription starts, so the loading state appears
        // before any network work.
        mPresenter.showLoading();

        Observable.create(new Observable.OnSubscribe<GenerateQRInfo>() {
            @Override
            public void call(Subscriber<? super GenerateQRInfo> subscriber) {
                // The request is synchronous and passes no callback, so it runs inside the
                // subscription, which subscribeOn moves to an IO thread.
                RequestResult<GenerateQRInfo> requestResult = HttpRequestProxy.getInstance()
                        .request(new TypeToken<Result<GenerateQRInfo>>() {
                        }.getType(), actionId, params, null, true);
                try {
                    // If getResultData throws, the exception goes to onError, which becomes
                    // showError on the main thread.
                    GenerateQRInfo result = requestResult.getResultData();
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                    e.printStackTrace();
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<GenerateQRInfo>() {
                               @Override
                               public void onCompleted() {
                                   mPresenter.showContent();
                               }

                               @Override
                               public void onError(Throwable e) {
                                   mPresenter.showError();
                               }

                               @Override
                               public void onNext(GenerateQRInfo generateQRInfo) {
                                   // On success the listener receives the result before
                                   // onCompleted switches the presenter to its content state.
                                   listener.loadComplete(generateQRInfo);
                               }
                           }
                );
    }

    /**
     * retorfit后台请求
     */
    @Override
    public void generateRQCodeReq(String macketId, String urlString, final onLoadCompleteListener<GenerateQRInfo> onLoadCompleteListener) {
        // A non-empty urlString is added as "url", and the action id differs from the one
        // requestDataForList uses.
        Map<String, String> mGenerateParams = createParams(urlString, macketId);
        int actionId = R.string.action_market_act_share_get_qr_code;
        requestData(mGenerateParams, actionId, onLoadCompleteListener);
    }

    /**
     * Builds a new map on each call, and "activityId" is put even when marketId is null.
     * TextUtils.isEmpty treats null and "" alike, so urlString "" also leaves only "activityId".
     */
    private Map<String, String> createParams(String urlString, String marketId) {
        Map<String, String> mParamsMap = new HashMap<String, String>();
        mParamsMap.put("activityId", marketId);
        if (!TextUtils.isEmpty(urlString)) {
            mParamsMap.put("url", urlString);
        }
        return mParamsMap;
    }


}
