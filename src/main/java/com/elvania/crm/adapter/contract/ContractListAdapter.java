/*
 * Binds the main contract list. Each row shows the subject, customer, paid and total amounts and a
 * check-status label, with a checkbox during selection and swipe actions to edit, transfer or
 * delete. setContentView fills the row and colours the amounts by whether the payment reaches the
 * total. setActionView picks which of the three buttons appear from the contract's check status,
 * the user's transfer privilege and the isFromMarket flag, and a checked row or select mode hides
 * them all. Call setUnit before binding, because the unit is appended to both amounts.
 */
package com.elvania.crm.adapter.contract;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.activity.contract.ContractListActivity;
import com.elvania.crm.data.model.contract.ContractInfo;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.contract.ContractUtil;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ContractListAdapter extends CommonContractAdapter {
    String unit;
    /**
     * When true, every swipe action is hidden whatever the status or privilege.
     */
    boolean isFromMarket;

    public ContractListAdapter(Context mContext, List<ContractInfo> items, Long employeeId) {
        super(mContext, R.layout.contract_item_list, R.layout.oppo_list_action, DisplayUtil.getWindowWidth());
        this.mContext = mContext;
        this.items = items;
        this.employeeId = employeeId;
    }

    public ContractListAdapter(Context mContext, List<ContractInfo> items, SwipeLayoutAdapter.ItemClickListener listener, Long employeeId) {
        super(mContext, R.layout.contract_item_list, R.layout.oppo_list_action, DisplayUtil.getWindowWidth());
        this.mContext = mContext;
        this.items = items;
        this.employeeId = employeeId;
        itemCliclListener = listener;
    }
    
    public ContractListAdapter(Context mContext, List<ContractInfo> items, SwipeLayoutAdapter.ItemClickListener listener, Long employeeId, boolean isFromMarket) {
        super(mContext, R.layout.contract_item_list, R.layout.oppo_list_action, DisplayUtil.getWindowWidth());
        this.mContext = mContext;
        this.items = items;
        this.employeeId = employeeId;
        itemCliclListener = listener;
        this.isFromMarket = isFromMarket;
    }

    @Override
    public void setContentView(View contentView, int position, HorizontalScrollView parent) {
        super.setContentView(contentView, position, parent);

        TextView tvContractName = (TextView) contentView.findViewById(R.id.contract_list_item_tv_name);
        TextView tvCustomerName = (TextView) contentView.findViewById(R.id.contract_list_item_tv_customer_name);
        TextView tvMoney = (TextView) contentView.findViewById(R.id.contract_list_item_tv_money);
        TextView tvPayMoney = (TextView) contentView.findViewById(R.id.contract_list_item_tv_pay_money);
        TextView tvStatus = (TextView) contentView.findViewById(R.id.contract_list_item_tv_status);
        CheckBox cb = (CheckBox) contentView.findViewById(im.quar.autolayout.R.id.checkbox);

        final ContractInfo contract = getItem(position);

        tvContractName.setText(contract.getSubject());
        tvCustomerName.setText(contract.getCustomName());

        // Empty payment or total strings fall back to "0.00", so BigDecimal parsing always has a
        // number to read.
        String payment = "0.00";
        if (StringUtils.hasLength(contract.getPayment())) {
            payment = contract.getPayment();
        }

        String totalMoney = "0.00";
        if (StringUtils.hasLength(contract.getTotal())) {
            totalMoney = contract.getTotal();
        }

        // Paid amounts at or above the total are greyed; for example, a payment of "1200.00"
        // against a total of "1000.00" gives grey, and "300" against "1000" gives red.
        if (new BigDecimal(payment).compareTo(new BigDecimal(totalMoney)) >= 0) {
            tvMoney.setTextColor(mContext.getResources().getColor(R.color.light_gray));
            tvPayMoney.setTextColor(mContext.getResources().getColor(R.color.light_gray));
        } else {
            tvMoney.setTextColor(mContext.getResources().getColor(R.color.red));
            tvPayMoney.setTextColor(mContext.getResources().getColor(R.color.red));
        }

        // Formatting uses the full decimal value parsed from the string.
        payment = OppoUtil.numberFormat(new BigDecimal(payment), "") + unit;
        tvPayMoney.setText(mContext.getString(R.string.contract_payments) + payment);

        totalMoney = OppoUtil.numberFormat(new BigDecimal(totalMoney), "") + unit;
        tvMoney.setText(mContext.getString(R.string.contract_total_money) + totalMoney);

        // ContractUtil maps the numeric check status to its display text.
        String status = ContractUtil.getCheckStatus(contract.getCheckstatus());
        tvStatus.setText(status);

        // The checkbox stays visible while any row is checked, even when select mode is off, so
        // current selections remain shown.
        if (isSelectMode) {
            cb.setVisibility(View.VISIBLE);
            cb.setChecked(isChecked(position));
        } else if (getCheckedItemCount() > 0) {
            cb.setVisibility(View.VISIBLE);
            cb.setChecked(isChecked(position));
        } else {
            cb.setVisibility(View.GONE);
        }
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public void setActionView(View contentView, int position, HorizontalScrollView parent) {
        TextView tvAction0 = (TextView) contentView.findViewById(R.id.action_0);
        TextView tvAction1 = (TextView) contentView.findViewById(R.id.action_1);
        TextView tvAction2 = (TextView) contentView.findViewById(R.id.action_2);

        // Every button starts hidden, so each one appears only when a rule below allows it.
        tvAction0.setVisibility(View.GONE);
        // The transfer action starts hidden; the privilege check below shows it when allowed.
        tvAction1.setVisibility(View.GONE);
        tvAction2.setVisibility(View.GONE);

        // Actions are offered only while nothing is checked and select mode is off; otherwise all
        // three stay hidden.
        if (getCheckedItemCount() <= 0 && !isSelectMode) {
            final ContractInfo contract = getItem(position);
            int checkstatus = contract.getCheckstatus();
            // Delete (action_2) is offered for statuses 1, 9 and 7, and edit (action_0) only for 1
            // and 9; for example, status 7 shows delete but not edit, and status 2 shows neither.
            if (checkstatus == 1 || checkstatus == 9 || checkstatus == 7) {
                tvAction2.setVisibility(View.VISIBLE);
            }

            if (checkstatus == 1 || checkstatus == 9) {
                tvAction0.setVisibility(View.VISIBLE);
            }
            
            if (DataUtils.isPrivileged("Contract", "transfer", DataUtils.getUserId())) {
                tvAction1.setVisibility(View.VISIBLE);
            }
            
            // This check runs after the status and privilege checks, so it overrides them.
            if (isFromMarket) {
                tvAction0.setVisibility(View.GONE);
                tvAction1.setVisibility(View.GONE);
                tvAction2.setVisibility(View.GONE);
            }
            
            tvAction0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContractUtil.editContract(mContext, "" + contract.getId());
                }
            });
            tvAction2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContractUtil.deleteContract(mContext, contract, employeeId, null);
                }
            });
            tvAction1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Transfer works on a list, so the single contract is wrapped in one; the
                    // owner list comes from the static ContractListActivity.ownerContracts.
                    List<ContractInfo> transferItems = new ArrayList<ContractInfo>();
                    transferItems.add(contract);
                    ContractUtil.transferContract(mContext, ContractListActivity.ownerContracts, transferItems, employeeId, false);
                }
            });
            setMarginBottom(tvAction0, tvAction1, tvAction2);
        } else {
            tvAction0.setVisibility(View.GONE);
            tvAction1.setVisibility(View.GONE);
            tvAction2.setVisibility(View.GONE);
        }
    }

    /**
     * Gives each given action button an 11dp bottom margin; null buttons are skipped.
     */
    private void setMarginBottom(TextView... textView) {
        if (textView == null || textView.length < 1) {
            return;
        }
        for (TextView tv : textView) {
            if (tv == null) {
                continue;
            }
            // The cast requires each button to sit directly in a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
            float scale = mContext.getResources().getDisplayMetrics().density;
            // Converts 11dp to pixels with rounding: at density 1.5, 11 × 1.5 + 0.5 = 17, so the
            // margin is 17px.
            params.bottomMargin = (int) (11 * scale + 0.5f);
            tv.setLayoutParams(params);
        }
    }
}
