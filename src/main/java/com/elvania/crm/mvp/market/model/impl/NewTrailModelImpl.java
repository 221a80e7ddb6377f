/*
 * Loads pages of trails, saves trail links, assigns trails, and loads team members and trail
 * search filter items, all through HttpRequestProxy. Every method except loadFilterData wraps a
 * synchronous proxy request in Observable.create. The request therefore runs when subscribed, on
 * the io thread picked by subscribeOn, and the item is delivered on the main thread. Successes go
 * to the listener passed in. Failures of loadData, assignTrailReq and loadMemberData go to the
 * stored presenter's loadError instead, while saveRelativeTrailReq and loadFilterData report
 * failures to the listener. loadFilterData alone uses the proxy's callback form.
 */
package com.elvania.crm.mvp.market.model.impl;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;
import com.elvania.crm.mvp.market.model.INewTrailModel;
import com.elvania.crm.mvp.market.presenter.NewTrailPresenter;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.saas.crm.R;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NewTrailModelImpl implements INewTrailModel {

    /**
     * The presenter receives loadError when loadData, assignTrailReq or loadMemberData fails.
     */
    private NewTrailPresenter mPresenter;

    public NewTrailModelImpl(NewTrailPresenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void loadData(int currentType, String macketActId, String currentTrailParams,
                         final onLoadCompleteListener<PageList<TrailInfo>> listener,
                         final Map<String, String> paramsMap, final int action) {
        // Observable.create defers the work until subscription, so the synchronous request in
        // handleListReq runs on the io thread chosen by subscribeOn rather than on the caller's
        // thread.
        Observable.create(new Observable.OnSubscribe<PageList<TrailInfo>>() {
            @Override
            public void call(Subscriber<? super PageList<TrailInfo>> subscriber) {
                // action is passed where the other requests pass an R.string resource id, so the
                // caller picks the endpoint, and paramsMap supplies its parameters.
                handleListReq(subscriber, paramsMap, action);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<PageList<TrailInfo>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // A failure goes to the presenter, not the listener, so the listener only ever
                    // sees a loaded page.
                    mPresenter.loadError();
                }

                @Override
                public void onNext(PageList<TrailInfo> trailInfoPageList) {
                    listener.loadComplete(trailInfoPageList);
                }
            });
    }

    /**
     * Makes the request on the current thread and emits the PageList held inside the Result. If
     * reading it throws, for example a NullPointerException when getResult() returns null, the
     * exception is printed and then passed to onError.
     */
    private void handleListReq(Subscriber<? super PageList<TrailInfo>> subscriber,
                               Map<String, String> mParamsMap, int action) {
        // The callback argument is null here, and the returned RequestResult is read directly.
        RequestResult<PageList<TrailInfo>> resultData = HttpRequestProxy.getInstance()
            .request(new TypeToken<Result<PageList<TrailInfo>>>() {
            }.getType(), action, mParamsMap, null, true);
        try {
            PageList<TrailInfo> data = resultData.getResult().getData();
            subscriber.onNext(data);
        } catch (Exception e) {
            e.printStackTrace();
            subscriber.onError(e);
        }
        subscriber.onCompleted();
    }

    /**
     * Runs the request named by action with params and emits the response's result code as an
     * Integer. The listener gets that code, not any response data.
     */
    @Override
    public void saveRelativeTrailReq(String selectedIdStringParams, String macketActId,
                                     final int action, final Map<String, String> params,
                                     final onLoadListener<Integer> listener) {
        Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                handleRelativeReq(subscriber, params, action);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<Integer>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // A SocketTimeoutException is reported with a fixed message string, and any
                    // other error with its toString. Both use code -1.
                    if (e instanceof SocketTimeoutException) {
                        listener.loadFail(-1, "请求超时");
                    } else {
                        listener.loadFail(-1, e.toString());
                    }
                }

                @Override
                public void onNext(Integer result) {
                    listener.loadComplete(result);
                }
            });
    }

    @Override
    public void assignTrailReq(final Map<String, String> mParamsMap,
                               final onLoadCompleteListener listener) {
        Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                // The TypeToken is plain Result, because only the result code is read from the
                // response.
                RequestResult<Result> resultData = HttpRequestProxy.getInstance()
                    .request(new TypeToken<Result>() {
                    }.getType(), R.string.action_market_act__trail_assign, mParamsMap, null, true);
                try {
                    int resultBack = resultData.getResultCode();
                    subscriber.onNext(resultBack);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<Integer>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    mPresenter.loadError();
                }

                @Override
                public void onNext(Integer result) {
                    listener.loadComplete(result);
                }
            });
    }

    /**
     * Loads the team members for the given parameters and emits the list returned by
     * getResultData. An exception while reading the list goes to onError, and from there to the
     * presenter's loadError.
     */
    @Override
    public void loadMemberData(final Map<String, String> mLoadMemberParamsMap,
                               final onLoadCompleteListener<List<Employee>> listener) {
        Observable.create(new Observable.OnSubscribe<List<Employee>>() {
            @Override
            public void call(Subscriber<? super List<Employee>> subscriber) {
                RequestResult<List<Employee>> resultDataResult = HttpRequestProxy.getInstance()
                    .request(new TypeToken<Result<List<Employee>>>() {
                    }.getType(), R.string.action_market_detail_team_member, mLoadMemberParamsMap,
                        null, true);
                try {
                    List<Employee> resultData = resultDataResult.getResultData();
                    subscriber.onNext(resultData);
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<List<Employee>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    mPresenter.loadError();
                }

                @Override
                public void onNext(List<Employee> employees) {
                    listener.loadComplete(employees);
                }
            });
    }

    /**
     * Loads the trail search view items through the proxy's callback form, with no Observable.
     * serverFailure always reports code -1, while responseError passes on the server's own code
     * and message.
     */
    @Override
    public void loadFilterData(Map<String, String> mFilterMap,
                               final onLoadListener<List<CustomItem>> listener) {
        HttpRequestProxy.getInstance().request(new TypeToken<Result<List<CustomItem>>>() {
        }.getType(), R.string.action_trail_createSearchView, mFilterMap,
            new SubRequestCallback<List<CustomItem>>() {
                @Override
                public void success(List<CustomItem> listTrailInfo) {
                    listener.loadComplete(listTrailInfo);
                }

                @Override
                public void serverFailure(RetrofitError error) {
                    // error.getMessage() may be null, in which case the error's own text is
                    // reported instead.
                    listener.loadFail(-1, error.getMessage() != null ? error.getMessage()
                        : error.toString());
                }

                @Override
                public void responseError(int resultCode, String errorMessage) {
                    listener.loadFail(resultCode, errorMessage);
                }
            }, true);
    }

    /**
     * Used by saveRelativeTrailReq. It makes the request on the current thread, emits
     * getResultCode() once and then completes. An exception while reading the code is printed and
     * passed to onError before onCompleted is called.
     */
    private void handleRelativeReq(Subscriber<? super Integer> subscriber,
                                   Map<String, String> mParamsMap, int action) {
        RequestResult<Result> resultData = HttpRequestProxy.getInstance()
            .request(new TypeToken<Result>() {
            }.getType(), action, mParamsMap, null, true);
        try {
            int data = resultData.getResultCode();
            subscriber.onNext(data);
        } catch (Exception e) {
            e.printStackTrace();
            subscriber.onError(e);
        }
        subscriber.onCompleted();
    }
}
