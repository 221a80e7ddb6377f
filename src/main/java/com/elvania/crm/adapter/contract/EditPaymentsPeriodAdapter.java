/*
 * Binds each payment record of a contract stage to a swipeable row. The content side shows the
 * record's kind, date, formatted amount and a status label, and the swiped action side offers edit
 * and delete. The record's payment type (PLAN, ACTUAL or INVOICING) decides which date and status
 * field are read and, on edit, which activity opens. Edit and delete both check the
 * "Contract"/"payment" privilege for the stored employee id when tapped, and both are hidden while
 * getCheckedItemCount() reports any checked row.
 */
package com.elvania.crm.adapter.contract;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.elvania.crm.activity.contract.AddPaymentActualActivity;
import com.elvania.crm.activity.contract.AddPaymentInvoicingActivity;
import com.elvania.crm.activity.contract.AddPaymentPlanActivity;
import com.elvania.crm.data.model.contract.PaymentItem;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.ToastUtil;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.contract.ContractUtil;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.math.BigDecimal;
import java.util.List;

public class EditPaymentsPeriodAdapter extends SwipeLayoutAdapter<PaymentItem> {
    /**
     * Employee whose privileges are checked when edit or delete is tapped; it is set only in the
     * constructor.
     */
    private Long employeeId;

    public EditPaymentsPeriodAdapter(Context context, List<PaymentItem> items, ItemClickListener itemClickListener, Long employeeId) {

        // Row content comes from item_edit_payments_period and the swipe actions from
        // market_list_item_action, both handed to the base class together with the window width.
        super(context, R.layout.item_edit_payments_period, R.layout.market_list_item_action, DisplayUtil.getWindowWidth());
        this.mContext = context;
        this.items = items;
        this.itemCliclListener = itemClickListener;
        this.employeeId = employeeId;
    }

    @Override
    public void setContentView(View contentView, final int position, HorizontalScrollView parent) {
        // Base binding runs first, then the four text views are filled from the item at this
        // position.
        super.setContentView(contentView, position, parent);

        TextView typeName = (TextView) contentView.findViewById(R.id.tv_edit_payments_period_typeName);
        TextView time = (TextView) contentView.findViewById(R.id.tv_edit_payments_period_time);
        TextView money = (TextView) contentView.findViewById(R.id.tv_edit_payments_period_money);
        TextView status = (TextView) contentView.findViewById(R.id.tv_edit_payments_period_status);

        PaymentItem item = items.get(position);

        int type = item.getPaymentType();

        // A type other than PLAN, ACTUAL or INVOICING leaves the type and time text blank and does
        // not set the status view.
        String typeText = "";
        String timeText = "";
        if (type == PaymentItem.PLAN) {
            typeText = mContext.getString(R.string.contract_payments_plan);
            timeText = item.getPlandate();
            // Plan and invoicing rows use the same status rule: status 0 gives the no-payment
            // string and any other value gives the has-payment string.
            status.setText(item.getStatus() == 0 ? mContext.getString(R.string.contract_no_payment) : mContext.getString(R.string.contract_has_payment));
        } else if (type == PaymentItem.ACTUAL) {
            typeText = mContext.getString(R.string.contract_payments_actual);
            timeText = item.getActualdate();

            // Actual rows show the invoice flag instead of the payment status: 0 selects the first
            // literal label and any other value selects the second.
            status.setText(item.getInvoicefalge() == 0 ? "未开票" : "已开票");

        } else if (type == PaymentItem.INVOICING) {
            typeText = mContext.getString(R.string.contract_payments_Invoicing);
            timeText = item.getInvoicedate();
            status.setText(item.getStatus() == 0 ? mContext.getString(R.string.contract_no_payment) : mContext.getString(R.string.contract_has_payment));

        }
        typeName.setText(typeText);
        time.setText(timeText);
        // The amount is wrapped in a BigDecimal, formatted with the pattern ###,###.## (digit
        // grouping, at most two decimals), and followed by the user's unit.
        money.setText(OppoUtil.numberFormat(new BigDecimal(item.getAmount()), "###,###.##") + UserInfoUtil.unit);
    }

    @Override
    public void setActionView(View actionView, int position, HorizontalScrollView parent) {
        TextView tvAction0 = (TextView) actionView.findViewById(R.id.action_0);
        TextView tvAction1 = (TextView) actionView.findViewById(R.id.action_1);
        // While any row is checked, both actions are hidden and no listeners are attached for this
        // row.
        if (getCheckedItemCount() > 0) {
            tvAction0.setVisibility(View.GONE);
            tvAction1.setVisibility(View.GONE);
        } else {
            tvAction0.setVisibility(View.VISIBLE);
            tvAction1.setVisibility(View.VISIBLE);
            // The item is captured as final so that both listeners act on the record bound at this
            // point.
            final PaymentItem item = items.get(position);
            tvAction0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The privilege is checked at tap time; when it is denied, only a toast is
                    // shown and no editor opens.
                    if (!DataUtils.isPrivileged("Contract", "payment", employeeId)) {
                        ToastUtil toastUtil = new ToastUtil(mContext);
                        toastUtil.showToast(mContext.getString(R.string.contract_no_payment_permission));
                    } else {
                        Intent intent = new Intent();

                        int type = item.getPaymentType();
                        // Any type other than PLAN or ACTUAL opens the invoicing editor.
                        if (type == PaymentItem.PLAN) {
                            intent.setClass(mContext, AddPaymentPlanActivity.class);
                        } else if (type == PaymentItem.ACTUAL) {
                            intent.setClass(mContext, AddPaymentActualActivity.class);
                        } else {
                            intent.setClass(mContext, AddPaymentInvoicingActivity.class);
                        }
                        // The editor gets edit mode, the record itself, its stage, and its id and
                        // contract id converted to strings.
                        intent.putExtra("isEdit", true);
                        intent.putExtra("id", item.getId() + "");
                        intent.putExtra("data", item);
                        intent.putExtra("period", item.getStages());
                        intent.putExtra("contractId", item.getContractId() + "");
                        mContext.startActivity(intent);
                    }
                }
            });
            tvAction1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!DataUtils.isPrivileged("Contract", "payment", employeeId)) {
                        ToastUtil toastUtil = new ToastUtil(mContext);
                        toastUtil.showToast(mContext.getString(R.string.contract_no_payment_permission));
                    } else {
                        // Deletion is delegated to ContractUtil.showDeletePayment with the
                        // captured item.
                        ContractUtil.showDeletePayment(mContext, item);
                    }
                }
            });
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public PaymentItem getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItems(List<PaymentItem> items) {
        // Only the list reference is replaced; nothing here refreshes the displayed rows.
        this.items = items;
    }

}
