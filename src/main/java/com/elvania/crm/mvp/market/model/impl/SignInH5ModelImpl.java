/*
 * Serves the sign screen's data. It fetches sign lists and sign filter items, and runs the entry,
 * sign or payment action chosen by a numeric type. List and action requests are MarketApiWrapper
 * observables, subscribed on an io thread and observed on the main thread, so the listener passed
 * to each call runs on the main thread. Filter items come through an HttpRequestProxy callback
 * that maps each outcome to exactly one listener call. The stored presenter and CommMarketModel
 * are set once in the constructor, and the requests shown here report only to the listener.
 */
package com.elvania.crm.mvp.market.model.impl;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;
import com.elvania.crm.mvp.market.model.IMarketActSignModel;
import com.elvania.crm.mvp.market.presenter.SignInH5Presenter;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.retrofit2.apiwrapper.MarketApiWrapper;
import com.elvania.saas.crm.R;

import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SignInH5ModelImpl implements IMarketActSignModel {

    private SignInH5Presenter mPresent;
    private CommMarketModel marketModel;

    public SignInH5ModelImpl(SignInH5Presenter presenter) {
        mPresent = presenter;
        marketModel = new CommMarketModel();
    }

    /**
     * Same request as loadSignList. The listener is called on the main thread, and errors reach
     * loadFail with code -1.
     */
    @Override
    public void loadData(final onLoadListener listener,
                         Map<String, String> paramsMap) {
        // The list request is issued when this subscribe call is made, and its single DataBean is
        // handed straight to the listener.
        MarketApiWrapper.getInstance()
                .getSignlist(paramsMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<MarketActListInfo.DataBean>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // toString includes the exception class name, which helps tell a parse
                        // failure from a network one when only the message is shown.
                        listener.loadFail(-1, e.toString());
                    }

                    @Override
                    public void onNext(MarketActListInfo.DataBean data) {
                        listener.loadComplete(data);
                    }
                });
    }

    /**
     * Filter request without parameters. Response errors and server failures both reach loadFail.
     */
    @Override
    public void loadFilterData(final onLoadListener<List<CustomItem>> onLoadCompleteListener) {
        // The resource id names the filter endpoint, and the TypeToken subclass keeps the generic
        // type Result<List<CustomItem>> for the proxy's parser.
        HttpRequestProxy.getInstance().request(new TypeToken<Result<List<CustomItem>>>() {
                }.getType(), R.string.action_market_Act_filter_sign_req, null,
                new SubRequestCallback<List<CustomItem>>() {
                    @Override
                    public void success(List<CustomItem> filterItems) {
                        onLoadCompleteListener.loadComplete(filterItems);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        // The HTTP status is used when a response exists, e.g. 404. It is 0 when
                        // Retrofit gives no response, as with a connection failure.
                        onLoadCompleteListener.loadFail(error.getResponse() != null
                                ? error.getResponse().getStatus() : 0, error.getMessage());
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        onLoadCompleteListener.loadFail(resultCode,errorMessage);
                    }
                }, true);
    }

    /**
     * Behaves exactly like loadData: getSignlist on an io thread, listener callbacks on the main
     * thread, and code -1 on any error.
     */
    @Override
    public void loadSignList(final onLoadListener listener,
                             Map<String, String> paramsMap) {
        MarketApiWrapper.getInstance()
                .getSignlist(paramsMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<MarketActListInfo.DataBean>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        listener.loadFail(-1, e.toString());
                    }

                    @Override
                    public void onNext(MarketActListInfo.DataBean data) {
                        listener.loadComplete(data);
                    }
                });
    }

    /**
     * dealDiffAction may return null for an unknown type. In that case nothing is subscribed and
     * the listener is not called, so a caller waiting for a result sees neither success nor
     * failure.
     */
    @Override
    public void doAction(final onLoadListener listener, Map<String, String> mParamsMap, int type) {
        Observable observable = dealDiffAction(mParamsMap, type);
        if (null != observable) {
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Object>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            listener.loadFail(-1, e.toString());
                        }

                        @Override
                        public void onNext(Object data) {
                            listener.loadComplete(data);
                        }
                    });
        }
    }

    /**
     * Type codes: 1 selects getSignEntry, 2 getSignPayment and 3 getSign. Type 3, for example,
     * fails the first test, passes the second and returns getSign, and any other value yields
     * null.
     */
    private Observable<Object> dealDiffAction(Map<String, String> mParamsMap, int type) {

        return (type == 1) ? MarketApiWrapper.getInstance().getSignEntry(mParamsMap) :
                (type == 3 ? MarketApiWrapper.getInstance().getSign(mParamsMap) :(type == 2 ?MarketApiWrapper.getInstance().getSignPayment(mParamsMap):null ) );

    }
}
