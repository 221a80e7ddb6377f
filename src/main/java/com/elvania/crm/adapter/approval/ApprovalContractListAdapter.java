/*
 * Fills contract rows for an approval picker on top of CommonContractAdapter, letting the base
 * class bind each row first and then replacing its texts. The contract subject shows the search
 * text in blue, followed by the customer name. The paid and total amounts appear with a unit and
 * are colored by whether the contract is fully paid. The status view is hidden and the swipe
 * action view is left empty.
 */
package com.elvania.crm.adapter.approval;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.elvania.crm.adapter.contract.CommonContractAdapter;
import com.elvania.crm.data.model.contract.ContractInfo;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.contract.ContractUtil;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.math.BigDecimal;
import java.util.List;

public class ApprovalContractListAdapter extends CommonContractAdapter {

    /**
     * Text to highlight in contract subjects; setSearch changes it and the next redraw uses it.
     */
    private String search = "";

    public ApprovalContractListAdapter(Context context, List<ContractInfo> items) {
        super(context, R.layout.contract_item_list, -1, DisplayUtil.getWindowWidth());
        this.mContext = context;
        this.items = items;

    }

    /**
     * Same as the other constructor, but also stores a row-click listener in the base class field.
     */
    public ApprovalContractListAdapter(Context context, List<ContractInfo> items, SwipeLayoutAdapter.ItemClickListener itemClickListener) {
        super(context, R.layout.contract_item_list, -1, DisplayUtil.getWindowWidth());
        this.mContext = context;
        this.items = items;
        this.itemCliclListener = itemClickListener;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    /**
     * Left empty, so no swipe actions are bound.
     */
    @Override
    public void setActionView(View actionView, int position, HorizontalScrollView parent) {
    }

    @Override
    public void setContentView(View contentView, int position, HorizontalScrollView parent) {
        // The base class binds first, so the lines below replace whatever it set on the same
        // views.
        super.setContentView(contentView, position, parent);

        TextView tvContractName = (TextView) contentView.findViewById(R.id.contract_list_item_tv_name);
        TextView tvCustomerName = (TextView) contentView.findViewById(R.id.contract_list_item_tv_customer_name);
        TextView tvMoney = (TextView) contentView.findViewById(R.id.contract_list_item_tv_money);
        TextView tvPayMoney = (TextView) contentView.findViewById(R.id.contract_list_item_tv_pay_money);
        TextView tvStatus = (TextView) contentView.findViewById(R.id.contract_list_item_tv_status);
        tvStatus.setVisibility(View.GONE);

        ContractInfo contractInfo = getItem(position);
        String name = contractInfo.getSubject();
        SpannableString nameSpan = new SpannableString(name);
        // Same highlight rule as the contacts list: the span starts at the first match and runs
        // for the search length, and is empty when nothing matches; for subject "abcdef" and
        // search "cd" it covers 2 to 4.
        int index = name.indexOf(search);
        int start = 0, end = 0;
        if (index > 0) {
            start = index;
        }
        if (index >= 0) {
            end = start + search.length();
        }
        nameSpan.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tvContractName.setText(nameSpan);

        tvCustomerName.setText(contractInfo.getCustomName());

        // A missing or empty amount becomes "0.00" so the BigDecimal parsing below has a number; a
        // non-numeric string would still throw NumberFormatException.
        String payment = "0.00";
        if (StringUtils.hasLength(contractInfo.getPayment())) {
            payment = contractInfo.getPayment();
        }

        String totalMoney = "0.00";
        if (StringUtils.hasLength(contractInfo.getTotal())) {
            totalMoney = contractInfo.getTotal();
        }

        // compareTo ignores scale, so "1000" and "1000.00" count as equal; a payment of 500
        // against a total of 1000 gives -1 and turns both amounts red, while full or over payment
        // shows them in light gray.
        if (new BigDecimal(payment).compareTo(new BigDecimal(totalMoney)) >= 0) {
            tvMoney.setTextColor(mContext.getResources().getColor(R.color.light_gray));
            tvPayMoney.setTextColor(mContext.getResources().getColor(R.color.light_gray));
        } else {
            tvMoney.setTextColor(mContext.getResources().getColor(R.color.red));
            tvPayMoney.setTextColor(mContext.getResources().getColor(R.color.red));
        }

        // The amount is formatted by OppoUtil, followed by the user's unit, and placed after the
        // label string.
        payment = OppoUtil.numberFormat(new BigDecimal(payment), "") + UserInfoUtil.unit;
        tvPayMoney.setText(mContext.getString(R.string.contract_payments) + payment);

        totalMoney = OppoUtil.numberFormat(new BigDecimal(totalMoney), "") + UserInfoUtil.unit;
        tvMoney.setText(mContext.getString(R.string.contract_total_money) + totalMoney);

        String status = ContractUtil.getCheckStatus(contractInfo.getCheckstatus());
        tvStatus.setText(status);
    }
}
