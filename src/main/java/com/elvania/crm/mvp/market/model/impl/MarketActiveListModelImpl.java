/*
 * Implements the marketing activity list model through HttpRequestProxy's callback style. Each
 * request names a string-resource action id, the Gson result type to parse into and a parameter
 * map. loadData fetches the list, deleteDataReq removes an item, modifyState changes an activity's
 * state and loadFilterData fetches filter fields. Successes go to the caller's listener, while
 * failures in the list, delete and state requests dismiss the presenter's dialog, and failed
 * deletes also show a toast. Manager transfer is delegated to a CommMarketModel created in the
 * constructor.
 */
package com.elvania.crm.mvp.market.model.impl;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.bean.ModifyStateInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;
import com.elvania.crm.mvp.market.model.MarketActiveModel;
import com.elvania.crm.mvp.market.presenter.MarketActiveListPresenter;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * @descrition 营销活动列表Model实现
 */

public class MarketActiveListModelImpl implements MarketActiveModel {

    /**
     * loadData checks this for null before each dismissDialog call.
     */
    private MarketActiveListPresenter marketActiveListPresenter;
    /**
     * Created per instance in the constructor and used only by transormManager.
     */
    private CommMarketModel marketModel;

    public MarketActiveListModelImpl(MarketActiveListPresenter marketActiveListPresenter) {
        this.marketActiveListPresenter = marketActiveListPresenter;
        this.marketModel = new CommMarketModel();
    }

    @Override
    public void loadData(final onLoadCompleteListener listener, final Map<String,String> paramsMap) {

        HttpRequestProxy.getInstance().request(new TypeToken<Result<MarketActListInfo.DataBean>>() {
        }.getType(), R.string.action_market_act_req, paramsMap, new SubRequestCallback<MarketActListInfo.DataBean>() {
            @Override
            public void success(MarketActListInfo.DataBean marketActListInfo) {
                // The listener is called before the dialog is dismissed.
                listener.loadComplete(marketActListInfo);
                if( marketActiveListPresenter != null){
                    marketActiveListPresenter.dismissDialog();
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                Log.d("marketactivereq error", "errorCode:" + resultCode + " errorMessage:" + errorMessage);
                // A response error reaches the listener as a null result, so loadComplete must
                // accept null; the code and message go only to the debug log.
                listener.loadComplete(null);
                if( marketActiveListPresenter != null){
                    marketActiveListPresenter.dismissDialog();
                }
            }

            @Override
            public void serverFailure(RetrofitError error) {

                // On a server failure the dialog is dismissed and the listener gets no call.
                if( marketActiveListPresenter != null){
                    marketActiveListPresenter.dismissDialog();
                }
            }
        }, false);
    }

    @Override
    public void deleteDataReq(final onLoadCompleteListener<Result> listener, final Map<String, String> paramsMap) {
        // The raw Result type is used, so success receives the whole parsed Result object.
        HttpRequestProxy.getInstance().request(new TypeToken<Result>() {}.getType(),
                R.string.action_market_act_delete_item_req, paramsMap, new SubRequestCallback<Result>() {
                    @Override
                    public void success(Result result) {
                        // The dialog is not dismissed on this path; only the two failure paths
                        // dismiss it and show the toast.
                        listener.loadComplete(result);
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        marketActiveListPresenter.dismissDialog();
                        Utils.showToast("删除失败");
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        marketActiveListPresenter.dismissDialog();
                        Utils.showToast("删除失败");
                    }
                }, true);
    }

    @Override
    public void loadFilterData(final onLoadListener<List<CustomItem>> onLoadCompleteListener) {
        // Passes no parameters. Response errors and server failures both reach loadFail.
        HttpRequestProxy.getInstance().request(new TypeToken<Result<List<CustomItem>>>() {
        }.getType(), R.string.action_market_Act_filter_req, null, new SubRequestCallback<List<CustomItem>>() {
            @Override
            public void success(List<CustomItem> result) {
                onLoadCompleteListener.loadComplete(result);
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                onLoadCompleteListener.loadFail(resultCode,errorMessage);
            }

            @Override
            public void serverFailure(RetrofitError error) {
                // Uses the HTTP status when a response exists and 0 otherwise; for example, a
                // failure with no response reports code 0.
                onLoadCompleteListener.loadFail(error.getResponse() != null
                        ? error.getResponse().getStatus() : 0, error.getMessage());
            }
        }, true);
    }

    @Override
    public void modifyState(final onLoadCompleteListener<ModifyStateInfo> listener, Map<String, String> paramsMap) {
        // On either failure only the dialog is dismissed, and the listener is not called.
        HttpRequestProxy.getInstance().request(new TypeToken<Result<ModifyStateInfo>>() {}.getType(),
                R.string.action_market_Act_modify_state, paramsMap, new SubRequestCallback<ModifyStateInfo>() {
                    @Override
                    public void success(ModifyStateInfo result) {
                        listener.loadComplete(result);
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        marketActiveListPresenter.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        marketActiveListPresenter.dismissDialog();
                    }
                }, true);

    }

    @Override
    public void transormManager(final onLoadListener<Result> marketDeleteItemReqListener, Map<String, String> mParamsMap) {
        // Passes the listener and map straight through to CommMarketModel.
        marketModel.transormManager(marketDeleteItemReqListener, mParamsMap);
    }
}
