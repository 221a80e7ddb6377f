/*
 * Shows one swipeable row per contract payment stage, giving the stage label and that stage's
 * planned, actual and invoiced amounts. The stage number passes through NumberUtils.Num2Cn into
 * the contract_payments_period format string. Both swipe actions are hidden on every row, so the
 * action side shows no buttons.
 */
package com.elvania.crm.adapter.contract;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.elvania.crm.data.model.contract.BackSectionInfo;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.NumberUtils;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.math.BigDecimal;
import java.util.List;

/**
 *合同回款界面-列表数据适配器
 */
public class PaymentsAdapter extends SwipeLayoutAdapter<BackSectionInfo> {

    /**
     * These four fields are reassigned on every setContentView call, so they only refer to the
     * views of the row bound most recently.
     */
    private TextView mPeriod;
    private TextView mPlan;
    private TextView mReal;
    private TextView mInvoicing;

    public PaymentsAdapter(Context context, List<BackSectionInfo> items, ItemClickListener itemClickListener) {
        super(context, R.layout.contract_payments_item_list, R.layout.market_list_item_action, DisplayUtil.getWindowWidth());
        this.mContext = context;
        this.items = items;
        this.itemCliclListener = itemClickListener;
    }

    @Override
    public void setContentView(View contentView, final int position, HorizontalScrollView parent) {
        super.setContentView(contentView, position, parent);

        mPeriod = (TextView) contentView.findViewById(R.id.tv_payments_period);
        mPlan = (TextView) contentView.findViewById(R.id.tv_payments_plan);
        mReal = (TextView) contentView.findViewById(R.id.tv_payments_real);
        mInvoicing = (TextView) contentView.findViewById(R.id.tv_payments_Invoicing);

        BackSectionInfo backSectionInfo = items.get(position);
        // The stage value is converted by NumberUtils.Num2Cn before it is placed into the period
        // format string.
        mPeriod.setText(String.format(mContext.getString(R.string.contract_payments_period), NumberUtils.Num2Cn(backSectionInfo.getStages())));
        // Each amount line is its label, a space, then the value formatted as ###,###.##, with no
        // unit appended.
        mPlan.setText(mContext.getString(R.string.contract_payments_plan) + " " + OppoUtil.numberFormat(new BigDecimal(backSectionInfo.getPlanMoney()), "###,###.##"));
        mReal.setText(mContext.getString(R.string.contract_payments_actual) + " " + OppoUtil.numberFormat(new BigDecimal(backSectionInfo.getActualMoney()), "###,###.##"));
        mInvoicing.setText(mContext.getString(R.string.contract_payments_Invoicing) + " " + OppoUtil.numberFormat(new BigDecimal(backSectionInfo.getInvoicingMoney()), "###,###.##"));
    }

    @Override
    public void setActionView(View actionView, int position, HorizontalScrollView parent) {
        TextView tvAction0 = (TextView) actionView.findViewById(R.id.action_0);
        TextView delete = (TextView) actionView.findViewById(R.id.action_1);

        // Both action buttons are hidden for every row, whatever the item.
        tvAction0.setVisibility(View.GONE);
        delete.setVisibility(View.GONE);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public BackSectionInfo getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
