/*
 * Fetches the sign list for a market activity, fetches its sign filter items, and runs one of
 * three sign actions, handing every result to the listener that each call receives. The list and
 * the actions go through MarketApiWrapper observables: the request runs on an io thread, and the
 * results come back on the Android main thread. The filter items go through the HttpRequestProxy
 * callback form instead. In that form a response error and a server failure each end in a single
 * loadFail call. loadData and loadSignList do exactly the same work, and no call depends on
 * another having run first.
 */
package com.elvania.crm.mvp.market.model.impl;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;
import com.elvania.crm.mvp.market.model.IMarketActSignModel;
import com.elvania.crm.mvp.market.presenter.MarketSignListPresenter;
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

public class MarketSignListModelImpl implements IMarketActSignModel {

    private MarketSignListPresenter marketSignListPresenter;
    private CommMarketModel        marketModel;

    public MarketSignListModelImpl(MarketSignListPresenter marketSignListPresenter) {
        this.marketSignListPresenter = marketSignListPresenter;
        marketModel = new CommMarketModel();
    }

    /**
     * Sends the same request as loadSignList. Requests run on the io scheduler and the listener is
     * called on the main thread. If the request fails, loadFail gets code -1.
     */
    @Override
    public void loadData(final onLoadListener listener, Map<String, String> paramsMap) {
        // getSignlist returns an rx Observable of DataBean. subscribeOn moves the request onto an
        // io thread, and observeOn delivers every callback on the Android main thread, so the
        // listener runs where views may be touched.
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
                    // The message is the throwable's toString, which gives the exception class
                    // name ahead of its message text.
                    listener.loadFail(-1, e.toString());
                }

                @Override
                public void onNext(MarketActListInfo.DataBean data) {
                    // Each emitted DataBean goes to the listener unchanged. onCompleted does
                    // nothing, so the listener hears only data or an error.
                    listener.loadComplete(data);
                }
            });
    }

    /**
     * Fetches the sign filter items with no parameters. A response error is passed to loadFail
     * with the server's code and message. A server failure reaches loadFail too.
     */
    @Override
    public void loadFilterData(final onLoadListener<List<CustomItem>> onLoadCompleteListener) {
        // An anonymous TypeToken subclass carries the full generic type Result<List<CustomItem>>,
        // which erasure would otherwise hide at runtime, so that the proxy can parse the response
        // into that type.
        HttpRequestProxy.getInstance().request(new TypeToken<Result<List<CustomItem>>>() {
        }.getType(), R.string.action_market_Act_filter_sign_req, null,
            new SubRequestCallback<List<CustomItem>>() {
                @Override
                public void success(List<CustomItem> filterItems) {
                    onLoadCompleteListener.loadComplete(filterItems);
                }

                @Override
                public void serverFailure(RetrofitError error) {
                    // With an HTTP response, the code is its status: a 500 reply gives
                    // loadFail(500, message). Without a response, as when Retrofit 1 reports a
                    // network error, the code is 0.
                    onLoadCompleteListener.loadFail(error.getResponse() != null
                            ? error.getResponse().getStatus() : 0, error.getMessage());
                }

                @Override
                public void responseError(int resultCode, String errorMessage) {
                    onLoadCompleteListener.loadFail(resultCode, errorMessage);
                }
            }, true);
    }

    /**
     * Same request and threading as loadData. A failed request reaches loadFail.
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
     * Picks the request from type through dealDiffAction and runs it with the same threading as
     * loadData. For a type other than 1, 2 or 3 no request is made, and the listener gets no
     * callback at all.
     */
    @Override
    public void doAction(final onLoadListener listener, Map<String, String> mParamsMap,
                         int type) {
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
     * Maps type to an endpoint: 1 to getSignEntry, 2 to getSignPayment, 3 to getSign, and anything
     * else to null. For example, type 2 fails the test for 1, then the test for 3, and then
     * returns the getSignPayment observable.
     */
    private Observable<Object> dealDiffAction(Map<String, String> mParamsMap, int type) {

        return (type == 1) ? MarketApiWrapper.getInstance().getSignEntry(mParamsMap)
            : (type == 3 ? MarketApiWrapper.getInstance().getSign(mParamsMap)
                : (type == 2 ? MarketApiWrapper.getInstance().getSignPayment(mParamsMap) : null));

    }
}
