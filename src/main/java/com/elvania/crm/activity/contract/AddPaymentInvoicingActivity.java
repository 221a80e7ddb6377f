/*
 * Form for recording an invoice against a contract payment. setItems adds content, amount, invoice
 * date, invoice number, a payment-status combobox and a remark, each filled from mPaymentItem when
 * editing. It also starts a request for the invoice-type options. When that request succeeds, the
 * invoice-type combobox is added later through addOneItem. If the request fails, both error
 * callbacks do nothing and the form has no invoice-type field.
 */
package com.elvania.crm.activity.contract;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.contract.PaymentItem;
import com.elvania.crm.data.model.customer.CboValue;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class AddPaymentInvoicingActivity extends BasePaymentActivity {
    /**
     * Filled only by a successful options request.
     */
    private List<CboValue> mCboValues;

    @Override
    public int setSaveAction() {
        return R.string.action_contract_savePaymentInvoice;
    }

    @Override
    public void setItems() {
        addItem("票据内容", Common.CustomItemType.TEXT.getValue(), true, true, "content", mPaymentItem == null || TextUtils.isEmpty(mPaymentItem.getContent()) ? "" : ""
                + mPaymentItem.getContent());
        addItem("金额", Common.CustomItemType.NUMBER.getValue(), true, true, "amount", mPaymentItem == null ? "" : "" + mPaymentItem.getAmount());
        addItem("开票日期", Common.CustomItemType.DATE.getValue(), true, true, "invoicedate", mPaymentItem == null || TextUtils.isEmpty(mPaymentItem.getInvoicedate()) ? "" : ""
                + mPaymentItem.getInvoicedate());
        // The request is asynchronous, so the invoice-type field is not added in the order of this
        // method; it comes later from the success callback.
        loadData();
        setValues(-1, "", true);
        addItem("发票号码", Common.CustomItemType.NUMBER.getValue(), true, true, "invoiceno", mPaymentItem == null || TextUtils.isEmpty(mPaymentItem.getInvoiceno()) ? "" : ""
                + mPaymentItem.getInvoiceno());
        setValues(0, getString(R.string.contract_no_payment), true);
        setValues(1, getString(R.string.contract_has_payment), false);
        addItem("回款", Common.CustomItemType.COMBOBOX.getValue(), true, true, "status", mPaymentItem == null ? "" : "" + mPaymentItem.getStatus());
        addItem("备注", Common.CustomItemType.TEXT.getValue(), false, true, "fdescribe", mPaymentItem == null || TextUtils.isEmpty(mPaymentItem.getFdescribe()) ? "" : ""
                + mPaymentItem.getFdescribe());
    }

    private void loadData() {

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", "1008");
        int action = R.string.action_common_loadCboValue;
        HttpRequestProxy.getInstance().request(new TypeToken<Result<List<CboValue>>>() {}.getType(), action, paramsMap, new SubRequestCallback<List<CboValue>>() {

            @Override
            public void success(List<CboValue> cboValues) {
                mCboValues = cboValues;
                // The first returned option is marked as the default and the rest are not.
                for (int i = 0; i < mCboValues.size(); i++) {
                    CboValue cboValue = mCboValues.get(i);
                    if (i == 0) {
                        setValues(cboValue.getValue(), cboValue.getLabel(), true);
                    } else {
                        setValues(cboValue.getValue(), cboValue.getLabel(), false);
                    }
                }
                // Uses the type from mPaymentItem when editing and an empty value for a new
                // invoice.
                addOneItem("发票类型", Common.CustomItemType.COMBOBOX.getValue(), true, true, "type", mPaymentItem == null ? "" : "" + mPaymentItem.getType(), 3);
            }

            // Empty on purpose in effect: a failed request shows no message and adds no
            // invoice-type field.
            @Override
            public void responseError(int resultCode, String errorMessage) {

            }

            @Override
            public void serverFailure(RetrofitError error) {

            }
        }, true);

    }

    @Override
    public int getTopTitle() {
        // The ISEDIT extra chooses the edit or add title; when it is missing, the add title is
        // used.
        return getIntent().getBooleanExtra(EditPaymentsPeriodActivity.ISEDIT, false) ? R.string.contract_payments_edit_invoicing : R.string.contract_payments_add_invoicing;
    }

    @Override
    public int setPaymentType() {
        // Marks this form as the invoicing kind for the base activity.
        return PaymentItem.INVOICING;
    }
}
