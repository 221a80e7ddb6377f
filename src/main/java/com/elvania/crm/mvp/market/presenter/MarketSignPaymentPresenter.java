/*
 * Backs the screen that edits the payment of a sign-up row. It loads the editable fields through
 * MarketActSignPaymetModel, saves the edited amount and people, and runs batch actions on checked
 * rows. The model returns each request as an RxJava Subscription, which is added to the inherited
 * mCompositeSubscription. So addCompositeSubscription must be called before saveSignPayment or
 * doAction. Results go to IMarketActSignPaymentView, while save and action failures only show a
 * toast.
 */
package com.elvania.crm.mvp.market.presenter;

import android.text.TextUtils;

import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;
import com.elvania.crm.mvp.market.model.impl.MarketActSignPaymetModel;
import com.elvania.crm.mvp.market.view.IMarketActSignPaymentView;
import com.elvania.crm.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class MarketSignPaymentPresenter extends BasePresenterImpl {

    private IMarketActSignPaymentView mView;
    private MarketActSignPaymetModel mModel;

    public MarketSignPaymentPresenter(IMarketActSignPaymentView marketActSignPayment) {
        mView = marketActSignPayment;
        mModel = new MarketActSignPaymetModel(this);
    }

    /**
     * The presenter adopts the caller's composite instead of creating its own, so unsubscribing
     * that composite also covers the requests started here.
     */
    @Override
    public void addCompositeSubscription(CompositeSubscription compositeSubscription) {
        this.mCompositeSubscription = compositeSubscription;
    }

    /**
     * 编辑报名项  保存
     *
     * @param marketId   活动Id
     * @param dataBean   数据
     * @param customItem 列表
     */
    public void saveSignPayment(String marketId, MarketActListInfo.DataBean.MarketActInfo dataBean, List<CustomItem> customItem) {
        Map<String, String> mParamsMap = fixedSignParamsMap(marketId, dataBean, customItem);
        Subscription subscription = mModel.saveSignPayment(new onLoadListener<Object>() {
            @Override
            public void loadComplete(Object data) {
                if (data != null) {
                    // The toast shows only for non-null response data; a failed request is
                    // reported by loadFail below.
                    mView.showUIToast("保存成功");
                }
            }

            @Override
            public void loadFail(int resultCode, String errorMessage) {
                // A failed save is reported by a plain toast through Utils rather than by a call
                // on the view.
                Utils.showToast("保存失败");
            }
        }, mParamsMap);
        // The request is tracked from the moment the model hands back its subscription.
        mCompositeSubscription.add(subscription);
    }

    /**
     * 保存信息接口 item 和 自定义控件 实时获得
     */
    private Map<String, String> fixedSignParamsMap(String marketId, MarketActListInfo.DataBean.MarketActInfo dataBean, List<CustomItem> customItem) {
        // A null marketId or dataBean becomes an empty string rather than a missing key, so
        // activityId, id and source are always present.
        Map<String, String> mParamsMap = new HashMap<>();
        mParamsMap.put("activityId", marketId == null ? "" : marketId);
        mParamsMap.put("id", dataBean == null ? "" : "" + dataBean.getId());
        mParamsMap.put("source", dataBean == null ? "" : "" + dataBean.getSource());

        // customItem must be non-null. Only the items mapped to amount and people are copied, and
        // if a mapping name repeats, the later item's value wins.
        for (CustomItem c : customItem) {
            if (TextUtils.equals(c.getMappingName(), "amount")) {
                // Commas are removed from the amount, e.g. "1,200.50" is sent as "1200.50"; people
                // is sent unchanged. Either value becomes "" when it is null.
                mParamsMap.put(c.getMappingName(), c.getValue() == null ? "" : c.getValue().replace(",", ""));
            }
            if (TextUtils.equals(c.getMappingName(), "people")) {
                mParamsMap.put(c.getMappingName(), c.getValue() == null ? "" : c.getValue());
            }
        }

        return mParamsMap;
    }

    /**
     * 编辑报名项  所需参数
     *
     * @param amount
     * @param chargeMode
     * @param paidPeople
     * @param paidAmount
     * @param payment
     */
    public void loadData(String amount, String chargeMode, int paidPeople, String paidAmount, String payment) {
        // The arguments go straight to the model, which produces the CustomerBase the view
        // displays. Only a completion callback is supplied, so a failed load makes no call on the
        // view.
        mModel.loadData(new onLoadCompleteListener<CustomerBase>() {
            @Override
            public void loadComplete(CustomerBase data) {
                mView.setData(data);
            }
        }, amount, chargeMode, paidPeople, paidAmount, payment);
    }


    /**
     * 类似 点击微跟进  报名  付费 等按钮  批量操作 取消 付费
     *
     * @param list       集合
     * @param activityId 活动Id
     * @param type       操作
     */
    public void doAction(List<MarketActListInfo.DataBean.MarketActInfo> list, String activityId, int type) {
        // Sends the same kind of request as the sign list's doAction, but shows no loading state
        // and reports failure as a toast. The map never carries amount or people, whatever the
        // type.
        if (list != null) {
            Map<String, String> mParamsMap = fixedSignParamsMap(list, activityId, type);
            Subscription subscription = mModel.doAction(new onLoadListener<Object>() {
                @Override
                public void loadComplete(Object data) {
                    if (data != null) {
                        mView.refreshUI();
                    }
                }

                @Override
                public void loadFail(int resultCode, String errorMessage) {
                    Utils.showToast("操作失败");
                }
            }, mParamsMap, type);
            mCompositeSubscription.add(subscription);
        }
    }

    /**
     * 点击微跟进  报名  付费 等按钮  批量操作 取消 参数
     *
     * @param list       集合数据
     * @param activityId
     * @param type
     */
    private Map<String, String> fixedSignParamsMap(List<MarketActListInfo.DataBean.MarketActInfo> list, String activityId, int type) {
        Map<String, String> mParamsMap = new HashMap<>();
        StringBuilder idListSb = new StringBuilder();
        StringBuilder sourceListSb = new StringBuilder();
        StringBuilder amountListSb = new StringBuilder();
        StringBuilder paidPeopleListSb = new StringBuilder();

        // Only checked rows are packed, each value followed by a comma: ids 5 and 7 give "5,7,",
        // and no checked rows give empty strings.
        for (MarketActListInfo.DataBean.MarketActInfo item : list) {
            if (item.isChecked()) {
                idListSb.append("" + item.getId()).append(",");
                sourceListSb.append("" + item.getSource()).append(",");
            }
        }

        mParamsMap.put("activityId", activityId);
        mParamsMap.put("id", idListSb.toString());
        mParamsMap.put("source", sourceListSb.toString());
        return mParamsMap;
    }
}
