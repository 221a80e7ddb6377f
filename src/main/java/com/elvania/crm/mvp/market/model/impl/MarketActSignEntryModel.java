/*
 * Supplies data for the activity sign-up entry screen in two ways. loadData builds a form-like
 * CustomerBase locally and synchronously, with no network call, picking a fixed set of CustomItem
 * rows by a numeric type. goToSign and confirmSignIn send the caller's parameters to two different
 * MarketApiWrapper endpoints on an IO thread. They report the result or failure to an
 * onLoadListener on the main thread and return the Subscription so the caller can cancel a pending
 * request.
 */
package com.elvania.crm.mvp.market.model.impl;

import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;
import com.elvania.crm.mvp.market.model.IMarketActSignEntryModel;
import com.elvania.crm.mvp.market.presenter.MarketSignEntryPresenter;
import com.elvania.crm.retrofit2.apiwrapper.MarketApiWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MarketActSignEntryModel implements IMarketActSignEntryModel {
    private MarketSignEntryPresenter mPresenter;

    public MarketActSignEntryModel(MarketSignEntryPresenter mPresenter) {
        this.mPresenter = mPresenter;
    }




    /**
     * 加载数据。
     *
     * @param listener
     */
    @Override
    public void loadData(final onLoadCompleteListener listener, int type) {
        // The listener is called on the caller's own thread before loadData returns, since
        // creatData does no I/O.
        CustomerBase data = creatData(type);
        listener.loadComplete(data);
    }


    @Override
    public Subscription goToSign(final onLoadListener listener, Map<String, String> mParamsMap) {
        // Only onNext reaches loadComplete and completion is ignored, so a stream that completes
        // without emitting produces no listener call.
        Subscription subscribe = MarketApiWrapper.getInstance().getSignEntry(mParamsMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Every failure is reported with code -1 and the throwable's toString
                        // text, which starts with the exception class name.
                        listener.loadFail(-1, e.toString());
                    }

                    @Override
                    public void onNext(Object data) {
                        listener.loadComplete(data);
                    }
                });
        return subscribe;
    }

    @Override
    public Subscription confirmSignIn(final onLoadListener listener, Map<String, String> mParamsMap) {


        // Same flow as goToSign, but sends to the getSign endpoint instead of getSignEntry.
        Subscription subscribe = MarketApiWrapper.getInstance().getSign(mParamsMap)
                .subscribeOn(Schedulers.io())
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
        return subscribe;
    }

    /**
     * 填充数据
     */
    private CustomerBase creatData(int type) {
        // The entity map starts empty, and only the item list chosen by type carries data.
        CustomerBase data = new CustomerBase();
        List<CustomItem> items = new ArrayList<CustomItem>();
        initData(items, type);
        Map<String, String> entity = new HashMap<String, String>();
        data.setItems(items);
        data.setEntity(entity);
        return data;
    }

    private void initData(List<CustomItem> items, int type) {
        // Clears first so the list holds only this type's rows.
        items.clear();
        // type 1 gives seven rows with keys "1" to "7". The first four pass true as the fifth
        // argument and the last three pass false.
        if (type == 1) {
            items.add(new CustomItem("姓名", "1", true, true, true, "text", "李红1"));
            items.add(new CustomItem("手机", "2", true, true, true, "text", "李红2"));
            items.add(new CustomItem("公司", "3", true, true, true, "text", "李红3"));
            items.add(new CustomItem("职位", "4", true, true, true, "text", "李红4"));

            items.add(new CustomItem("收费标准", "5", true, true, false, "text", "300元/人"));
            items.add(new CustomItem("付费人数", "6", true, true, false, "text", "2"));
            items.add(new CustomItem("付费金额", "7", true, true, false, "text", "600元"));
        } else if (type == 2) {
            items.add(new CustomItem("姓名", "1", true, true, true, "text", "李红1.1"));
            items.add(new CustomItem("手机", "2", true, true, true, "text", "李红1.2"));
            items.add(new CustomItem("公司", "3", true, false, true, "text", "李红1.3"));
            items.add(new CustomItem("职位", "4", true, false, true, "text", "李红1.4"));
        } else if (type == 3) {
            items.add(new CustomItem("报名信息", "1", true, true, true, "splitline", null));
            items.add(new CustomItem("姓名", "1", true, true, false, "text", "李红2.1"));
            items.add(new CustomItem("手机", "2", true, true, false, "text", "李红2.2"));
            items.add(new CustomItem("公司", "3", true, false, false, "text", "李红2.3"));
            items.add(new CustomItem("职位", "4", true, false, false, "text", "李红2.4"));

            items.add(new CustomItem("收费标准", "5", true, true, false, "text", "300元/人"));
            items.add(new CustomItem("付费人数", "6", true, true, false, "text", "2"));
            items.add(new CustomItem("付费金额", "7", true, true, false, "text", "600元"));
        }
    }
}
