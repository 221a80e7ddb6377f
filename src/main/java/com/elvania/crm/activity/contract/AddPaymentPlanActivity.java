/*
 * Form for a planned contract payment, built on BasePaymentActivity. It has amount, planned date,
 * a paid or unpaid status combobox and a remark, each empty for a new plan or filled from
 * mPaymentItem when editing, and it saves through the payment-plan action.
 */
package com.elvania.crm.activity.contract;

import android.text.TextUtils;

import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.contract.PaymentItem;
import com.elvania.saas.crm.R;

public class AddPaymentPlanActivity extends BasePaymentActivity {

    @Override
    public int setSaveAction() {
        return R.string.action_contract_savePaymentPlan;
    }

    @Override
    public void setItems() {
        addItem("金额", Common.CustomItemType.NUMBER.getValue(), true, true, "amount", mPaymentItem == null ? "" : "" + mPaymentItem.getAmount());
        addItem("计划日期", Common.CustomItemType.DATE.getValue(), true, true, "plandate", mPaymentItem == null || TextUtils.isEmpty(mPaymentItem.getPlandate()) ? "" : ""
                + mPaymentItem.getPlandate());
        // The status options are set just before their combobox: 0 for not paid and 1 for paid,
        // with 0 as the default.
        setValues(0, getString(R.string.contract_no_payment), true);
        setValues(1, getString(R.string.contract_has_payment), false);
        addItem("状态", Common.CustomItemType.COMBOBOX.getValue(), true, true, "status", mPaymentItem == null ? "" : "" + mPaymentItem.getStatus());
        addItem(getString(R.string.remark), Common.CustomItemType.TEXT.getValue(), false, true, "fdescribe", mPaymentItem == null || TextUtils.isEmpty(mPaymentItem.getFdescribe()) ? "" : ""
                + mPaymentItem.getFdescribe());
    }

    @Override
    public int getTopTitle() {
        // The ISEDIT extra chooses the edit or add title; when it is missing, the add title is
        // used.
        return getIntent().getBooleanExtra(EditPaymentsPeriodActivity.ISEDIT, false) ? R.string.contract_payments_edit_plan : R.string.contract_payments_add_plan;
    }

    @Override
    public int setPaymentType() {
        return PaymentItem.PLAN;
    }
}
