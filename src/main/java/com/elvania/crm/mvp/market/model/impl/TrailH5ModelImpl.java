/*
 * Loads one page of trail transform data through MarketApiWrapper, running the request on an io
 * thread and handing the page to the listener on the main thread. The presenter brackets the
 * request: loading() when the subscription starts, and loadError() on failure, after the error has
 * been logged.
 */
package com.elvania.crm.mvp.market.model.impl;

import android.util.Log;

import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.model.ITrailH5Model;
import com.elvania.crm.mvp.market.presenter.TrailH5Presenter;
import com.elvania.crm.retrofit2.apiwrapper.MarketApiWrapper;

import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TrailH5ModelImpl implements ITrailH5Model {

    private TrailH5Presenter mPresenter;

    public TrailH5ModelImpl(TrailH5Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void loadListData(Map<String, String> paramsMap,
                             final onLoadCompleteListener<PageList<TrailInfo>> listener) {
        MarketApiWrapper.getInstance().getTrailTransformList(paramsMap).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<PageList<TrailInfo>>() {

                // onStart runs inside subscribe, on the calling thread and before the io work
                // begins, not on the main-thread scheduler set by observeOn.
                @Override
                public void onStart() {
                    mPresenter.loading();
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Log.e("TrailH5ModelImpl", e.toString());
                    mPresenter.loadError();
                }

                @Override
                public void onNext(PageList<TrailInfo> listTrailInfo) {
                    listener.loadComplete(listTrailInfo);
                }
            });

    }
}
