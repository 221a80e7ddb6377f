/*
 * Requests QR code information for a marketing activity through MarketApiWrapper, running the call
 * on an IO thread. Each result goes to the caller's listener on the main thread, and the returned
 * Subscription lets the caller cancel the request.
 */
package com.elvania.crm.mvp.market.model.impl;

import com.elvania.crm.mvp.market.bean.GenerateQRInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.model.IMarketActDownloadQRModel;
import com.elvania.crm.mvp.market.presenter.MarketActDownloadQRPresent;
import com.elvania.crm.retrofit2.apiwrapper.MarketApiWrapper;

import java.util.Map;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MarketDownloadQRModelImpl implements IMarketActDownloadQRModel {

    private MarketActDownloadQRPresent mPresent;

    public MarketDownloadQRModelImpl(MarketActDownloadQRPresent mPresenter) {
        this.mPresent = mPresenter;
    }

    /**
     * retorfit后台请求
     */
    @Override
    public Subscription requestQRCode(Map<String, String> mParamsMap, final onLoadCompleteListener<GenerateQRInfo> listener) {
        // The caller's map is sent as is, with no parameters added here.
        Subscription subscribe = MarketApiWrapper.getInstance().getQrCode(mParamsMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GenerateQRInfo>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(GenerateQRInfo data) {
                        listener.loadComplete(data);
                    }
                });
        return subscribe;
    }


}
