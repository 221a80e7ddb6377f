/*
 * Form for recording an actual payment on a contract, built on BasePaymentActivity. onCreate
 * fetches the payment types with RxJava, retrying socket timeouts, and then rebuilds the form
 * through refreshData whether the request succeeds or fails. setItems lays out amount, actual
 * date, a payment-type combobox, an invoice-flag combobox and a remark. Each field is empty for a
 * new record or filled from mPaymentItem when editing.
 */
package com.elvania.crm.activity.contract;

import android.os.Bundle;
import android.text.TextUtils;

import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.crm.data.model.contract.PaymentItem;
import com.elvania.crm.retrofit2.apiwrapper.ContractApiWrapper;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func2;

public class AddPaymentActualActivity extends BasePaymentActivity {

    /**
     * Stays null until the pay-type request succeeds; until then setItems adds the payment-type
     * combobox with no options.
     */
    private List<CombboxValue> combboxValues;

    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPayTypes();
    }

    @Override
    public int setSaveAction() {
        return R.string.action_contract_savePayments;
    }

    @Override
    public void setItems() {
        // 清除数据集
        if (mPayMentItems != null) {
            mPayMentItems.clear();
        }

        // Concatenating with "" turns the amount into a string; a new record gets an empty value.
        addItem("金额", Common.CustomItemType.NUMBER.getValue(), true, true, "amount", mPaymentItem == null ? "" : "" + mPaymentItem.getAmount());
        addItem("实际日期", Common.CustomItemType.DATE.getValue(), true, true, "actualdate", mPaymentItem == null || TextUtils.isEmpty(mPaymentItem.getActualdate()) ? "" : ""
                + mPaymentItem.getActualdate());
        if (combboxValues != null) {
            Iterator<CombboxValue> iterator = combboxValues.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                CombboxValue value = iterator.next();
                // The options are set just before the combobox addItem that uses them, and the
                // first one (i == 0) is marked as the default.
                setValues(value.getId(), value.getLable(), i == 0);
                i++;
            }
        }
        addItem("付款方式", Common.CustomItemType.COMBOBOX.getValue(), true, true, "paytype",
                mPaymentItem == null ? "" : "" + mPaymentItem.getPaytype());
        // Invoice options 0 and 1, with 0 as the default.
        setValues(0, "未开票", true);
        setValues(1, "已开票", false);
        addItem("发票", Common.CustomItemType.COMBOBOX.getValue(), true, true, "invoicefalge", mPaymentItem == null ? "" : "" + mPaymentItem.getInvoicefalge());
        addItem("备注", Common.CustomItemType.TEXT.getValue(), false, true, "fdescribe", mPaymentItem == null || TextUtils.isEmpty(mPaymentItem.getFdescribe()) ? "" : ""
                + mPaymentItem.getFdescribe());
    }

    /**
     * 获取付款方式
     */
    private void getPayTypes() {
        mEmptyView.showLoading();
        if (subscription != null && subscription.isUnsubscribed())
            subscription.unsubscribe();
        subscription = ContractApiWrapper.getInstance().getPayTypes(null)
                .retry(new Func2<Integer, Throwable, Boolean>() {
                    @Override
                    public Boolean call(Integer integer, Throwable throwable) {
                        // Socket超时且重试次数少于5时重试
                        return throwable instanceof SocketTimeoutException && integer < 5;
                    }
                })
                .subscribe(new Subscriber<List<CombboxValue>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the error is logged and the form is still built, just without
                        // payment-type options.
                        logger.error(Utils.getStackTrace(e));
                        refreshData();
                    }

                    @Override
                    public void onNext(List<CombboxValue> combboxValues) {
                        AddPaymentActualActivity.this.combboxValues = combboxValues;
                        refreshData();
                    }
                });
        // Stored with the activity's other subscriptions in mCompositeSubscription.
        mCompositeSubscription.add(subscription);
    }

    @Override
    public int getTopTitle() {
        // The ISEDIT extra chooses the edit or add title; when it is missing, the add title is
        // used.
        return getIntent().getBooleanExtra(EditPaymentsPeriodActivity.ISEDIT, false) ? R.string.contract_payments_edit_real : R.string.contract_payments_add_real;
    }

    @Override
    public int setPaymentType() {
        // Marks this form as the actual-payment kind for the base activity.
        return PaymentItem.ACTUAL;
    }
}
