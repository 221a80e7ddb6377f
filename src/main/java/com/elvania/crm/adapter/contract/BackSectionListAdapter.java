/*
 * Binds contract rows for a back-section or billing analysis list. Each row shows the contract and
 * customer names, a collected or billed amount beside the contract total, and opens the contract
 * home page when tapped. The constructor's action string decides which amount and label
 * setContentView uses. setUnit supplies the unit text appended to both formatted amounts. Rows
 * have no swipe actions: -1 is passed where an action layout resource would go, and setActionView
 * does nothing.
 */
package com.elvania.crm.adapter.contract;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.elvania.crm.activity.contract.ContractHomePageActivity;
import com.elvania.crm.data.model.contract.ContractInfo;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.math.BigDecimal;
import java.util.List;

public class BackSectionListAdapter extends CommonContractAdapter {
    /**
     * Unit text appended after each formatted amount; set it through setUnit before rows are
     * bound.
     */
    String unit;
    /**
     * Selects the amount shown: "backSectionAnalysis" uses the back amount, and any other value
     * uses the billing amount.
     */
    String action;

    public BackSectionListAdapter(Context mContext, List<ContractInfo> items, Long employeeId, String action) {
        // The screen width is passed as the content width, so each row's content spans the
        // display.
        super(mContext, R.layout.contract_item_list, -1, DisplayUtil.getWindowWidth());
        this.mContext = mContext;
        this.items = items;
        this.employeeId = employeeId;
        this.action = action;
    }

    public BackSectionListAdapter(Context mContext, List<ContractInfo> items, SwipeLayoutAdapter.ItemClickListener listener,
            Long employeeId, String action) {
        super(mContext, R.layout.contract_item_list, -1, DisplayUtil.getWindowWidth());
        this.mContext = mContext;
        this.items = items;
        this.employeeId = employeeId;
        itemCliclListener = listener;
        this.action = action;
    }

    @Override
    public void setActionView(View contentView, int position, HorizontalScrollView parent) {

    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public void setContentView(View contentView, int position, HorizontalScrollView parent) {
        super.setContentView(contentView, position, parent);

        TextView tvContractName = (TextView) contentView.findViewById(R.id.contract_list_item_tv_name);
        TextView tvCustomerName = (TextView) contentView.findViewById(R.id.contract_list_item_tv_customer_name);
        TextView tvMoney = (TextView) contentView.findViewById(R.id.contract_list_item_tv_money);
        TextView tvPayMoney = (TextView) contentView.findViewById(R.id.contract_list_item_tv_pay_money);
        TextView tvStatus = (TextView) contentView.findViewById(R.id.contract_list_item_tv_status);

        final ContractInfo contractInfo = getItem(position);

        tvContractName.setText(contractInfo.getContractName());
        tvCustomerName.setText(contractInfo.getCustName());

        // The raw amount is compared with the contract total before formatting, so the colour
        // follows the exact values rather than the truncated display text.
        String payment;
        if (action.equals("backSectionAnalysis")) {
            payment = String.valueOf(contractInfo.getBackAmount());
        } else {
            payment = String.valueOf(contractInfo.getBillingAmount());
        }

        String totalMoney = String.valueOf(contractInfo.getContractAmount());

        // Fully covered contracts are greyed and short ones shown in red; for example, a back
        // amount of 800 against a total of 800 gives grey, and 500 against 800 gives red.
        if (new BigDecimal(payment).compareTo(new BigDecimal(totalMoney)) >= 0) {
            tvMoney.setTextColor(mContext.getResources().getColor(R.color.light_gray));
            tvPayMoney.setTextColor(mContext.getResources().getColor(R.color.light_gray));
        } else {
            tvMoney.setTextColor(mContext.getResources().getColor(R.color.red));
            tvPayMoney.setTextColor(mContext.getResources().getColor(R.color.red));
        }

        if (action.equals("backSectionAnalysis")) {
            // longValue drops any fractional part before formatting, so an amount of 1234.56 is
            // displayed from 1234.
            payment = OppoUtil.numberFormat(new BigDecimal(contractInfo.getBackAmount().longValue()), "") + unit;
            tvPayMoney.setText(mContext.getString(R.string.contract_payments) + payment);
        } else {
            payment = OppoUtil.numberFormat(new BigDecimal(contractInfo.getBillingAmount().longValue()), "") + unit;
            tvPayMoney.setText(mContext.getString(R.string.contract_billing) + payment);
        }

        totalMoney = OppoUtil.numberFormat(new BigDecimal(contractInfo.getContractAmount().longValue()), "") + unit;
        tvMoney.setText(mContext.getString(R.string.contract_total_money) + totalMoney);

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a row opens the detail screen, passing the contract id as a string extra
                // named "id".
                Intent intent = new Intent(mContext, ContractHomePageActivity.class);
                intent.putExtra("id", String.valueOf(contractInfo.getContractId()));
                mContext.startActivity(intent);
            }
        });
    }
}
