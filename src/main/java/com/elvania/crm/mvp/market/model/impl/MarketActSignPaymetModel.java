/*
 * Serves the sign-up payment screen of a marketing activity. loadData builds the payment form
 * locally from the values passed in: a charge-standard row, a paid-people count, the receivable
 * fee and the collected fee, with empty fees defaulting from one another. saveSignPayment and
 * doAction send parameter maps to MarketApiWrapper on an IO thread and report results on the main
 * thread through an onLoadListener. They return the Subscription so the caller can cancel, and
 * doAction chooses among three endpoints by a numeric type.
 */
package com.elvania.crm.mvp.market.model.impl;

import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;
import com.elvania.crm.mvp.market.model.IMarketActSignPaymetModel;
import com.elvania.crm.mvp.market.presenter.MarketSignPaymentPresenter;
import com.elvania.crm.retrofit2.apiwrapper.MarketApiWrapper;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserInfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MarketActSignPaymetModel implements IMarketActSignPaymetModel {
    private MarketSignPaymentPresenter mPresenter;

    public MarketActSignPaymetModel(MarketSignPaymentPresenter mPresenter) {
        this.mPresenter = mPresenter;
    }


    @Override
    public void loadData(onLoadCompleteListener listener, String amount, String chargeMode, int paidPeople, String paidAmount, String payment) {
        // Synchronous: loadComplete runs on the calling thread before loadData returns. Exceptions
        // from initData, such as an unparsable amount or a chargeMode without brackets, reach the
        // caller rather than the listener.
        CustomerBase data = creatData(amount, chargeMode, paidPeople, paidAmount, payment);
        listener.loadComplete(data);
    }

    @Override
    public Subscription saveSignPayment(final onLoadListener listener, Map<String, String> mParamsMap) {
        // Sends to the sign payment endpoint, the same endpoint doAction uses for type 2.
        Subscription subscribe = MarketApiWrapper.getInstance().getSignPayment(mParamsMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures are reported with code -1 and the throwable's toString text.
                        listener.loadFail(-1, e.toString());
                    }

                    @Override
                    public void onNext(Object o) {
                        listener.loadComplete(o);
                    }
                });
        return subscribe;
    }

    @Override
    public Subscription doAction(final onLoadListener listener, Map<String, String> mParamsMap, int type) {
        // A null observable means the type matched no endpoint. In that case nothing is sent, the
        // listener is not called and the caller gets null, so the caller must check for null
        // before unsubscribing.
        Observable<Object> observable = dealDiffAction(mParamsMap, type);
        if (observable == null) {
            return null;
        } else {
            Subscription subscribe = observable.subscribeOn(Schedulers.io())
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
    }

    private Observable<Object> dealDiffAction(Map<String, String> mParamsMap, int type) {

        // Type 1 maps to getSignEntry, 3 to getSign and 2 to getSignPayment; any other value
        // yields null.
        if (type == 1) {
            return MarketApiWrapper.getInstance().getSignEntry(mParamsMap);
        } else if (type == 3) {
            return MarketApiWrapper.getInstance().getSign(mParamsMap);
        } else if (type == 2) {
            return MarketApiWrapper.getInstance().getSignPayment(mParamsMap);
        }

        return null;
    }

    /**
     * 填充数据
     */
    private CustomerBase creatData(String amount, String chargeMode, int paidPeople, String paidAmount, String payment) {
        // The entity map starts empty, and only the item list carries the form rows.
        CustomerBase data = new CustomerBase();
        List<CustomItem> items = new ArrayList<CustomItem>();
        initData(items, amount, chargeMode, paidPeople, paidAmount, payment);
        Map<String, String> entity = new HashMap<String, String>();
        data.setItems(items);
        data.setEntity(entity);
        return data;
    }

    private void initData(List<CustomItem> items, String amount, String chargeMode, int paidPeople, String paidAmount, String payment) {
        // chargeMode must contain "(" followed later by ")", or substring throws. The extracted
        // text starts two characters after "(": for "a(bcd)", indexOf gives 1 and 5, so
        // substring(3, 5) is "cd".
        int start = chargeMode.indexOf("(");
        int end = chargeMode.indexOf(")");
        String substring = chargeMode.substring(start + 2, end);
        // The display value joins amount, the currency unit and the extracted text, and amount and
        // substring are also passed as two extra constructor arguments.
        items.add(new CustomItem("收费标准", "payStandar ", true, true, false, "text", amount + UserInfoUtil.unit + "/" + substring, amount, substring));
        items.add(new CustomItem("付费人数", "people", true, true, true, "number", "" + paidPeople));
        // amount must parse as a double, or a NumberFormatException is thrown. For example, amount
        // "300" with paidPeople 2 gives "600.0".
        String jezj = String.valueOf(Double.valueOf(amount).doubleValue() * paidPeople);
        // Fallback chain: an empty payment becomes the computed total, and an empty paidAmount
        // then becomes payment. So when both are empty, the two fee rows show the same total.
        if (!StringUtils.hasLength(payment)) {
            payment = jezj;
        }
        if (!StringUtils.hasLength(paidAmount)) {
            paidAmount = payment;
        }
        items.add(new CustomItem("应收费用(" + UserInfoUtil.unit + ")", "payment", true, true, false, "text", payment));
        // Like the people row, this row is of type "number" with true as the fifth argument,
        // unlike the text rows above it.
        items.add(new CustomItem("实收费用(" + UserInfoUtil.unit + ")", "amount", true, true, true, "number", paidAmount));
    }
}
