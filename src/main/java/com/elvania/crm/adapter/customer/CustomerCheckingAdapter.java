/*
 * Shows one swipeable row per CustomerCheckingItem, with the customer name and a description whose
 * parts depend on the item type. Only type 3 items, and only while isDynamicSigin is false, get
 * claim, allocate and move actions. Each action passes the row position and item to the
 * ICheckingDataOperate set through setOperater, and does nothing if none is set. Items arrive only
 * through setItems.
 */
package com.elvania.crm.adapter.customer;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.elvania.crm.data.model.customer.CustomerCheckingItem;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.List;

public class CustomerCheckingAdapter extends SwipeLayoutAdapter<CustomerCheckingItem> {

    /**
     * Receives action taps; it may be null, in which case taps do nothing.
     */
    private ICheckingDataOperate operater;
    /**
     * When true, type 3 rows also lose their swipe actions.
     */
    private boolean isDynamicSigin;

    /**
     * Callback for the three swipe actions; each method gets the row position and its item.
     */
    public interface ICheckingDataOperate {
        public void onMoveCustomer(int position, CustomerCheckingItem item);

        public void onAllocateCustomer(int position, CustomerCheckingItem item);

        public void onClaimCustomer(int position, CustomerCheckingItem item);
    }

    public CustomerCheckingAdapter(FragmentActivity context) {
        // No items are given at construction, so getCount reports 0 until setItems supplies a
        // list.
        super(context, R.layout.cust_checking_item, R.layout.customer_list_action2, DisplayUtil.getWindowWidth());
    }

    public void setOperater(ICheckingDataOperate operater) {
        this.operater = operater;
    }

    public void setItems(List<CustomerCheckingItem> items) {
        this.items = items;
    }

    @Override
    public void setContentView(View contentView, final int position, final HorizontalScrollView parent) {
        super.setContentView(contentView, position, parent);
        CustomerCheckingItem item = items.get(position);
        TextView tvName = (TextView) contentView.findViewById(R.id.name);
        TextView tvDescribe = (TextView) contentView.findViewById(R.id.describe);
        tvName.setText(item.getCustomerName());
        // Type 1 shows the description alone, types 3 and 4 append the pool name to it, and every
        // other type puts the item's name before it. For example, a type 4 item shows
        // getDescribre() followed by getPoolName().
        if (item.getType() == 1) {
            tvDescribe.setText(item.getDescribre());
        } else if (item.getType() != 3 && item.getType() != 4) {
            tvDescribe.setText(item.getName() + item.getDescribre());
        } else {
            tvDescribe.setText(item.getDescribre() + item.getPoolName());
        }
    }

    @Override
    public void setActionView(View actionView, final int position, HorizontalScrollView parent) {
        final CustomerCheckingItem item = getItem(position);
        TextView tvAction0 = (TextView) actionView.findViewById(R.id.action_0);
        TextView tvAction1 = (TextView) actionView.findViewById(R.id.action_1);
        TextView tvAction2 = (TextView) actionView.findViewById(R.id.action_2);
        // Visibility is set in both branches, so a row's actions always match the item currently
        // bound to it.
        if (item.getType() == 3 && !isDynamicSigin) {
            tvAction0.setVisibility(View.VISIBLE);
            // Claim, allocate and move use action_0, action_1 and action_2, with the colors
            // swipe_action_0, swipe_action_1 and swipe_action_2.
            setActionProperty(tvAction0, R.string.highSea_customer_operate_claim, R.color.swipe_action_0);
            tvAction0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (operater != null) {
                        operater.onClaimCustomer(position, item);
                    }
                }
            });
            tvAction1.setVisibility(View.VISIBLE);
            setActionProperty(tvAction1, R.string.highSea_customer_operate_allocate, R.color.swipe_action_1);
            tvAction1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (operater != null) {
                        operater.onAllocateCustomer(position, item);
                    }
                }
            });
            tvAction2.setVisibility(View.VISIBLE);
            setActionProperty(tvAction2, R.string.highSea_customer_operate_move, R.color.swipe_action_2);
            tvAction2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (operater != null) {
                        operater.onMoveCustomer(position, item);
                    }
                }
            });
        } else {
            tvAction0.setVisibility(View.GONE);
            tvAction1.setVisibility(View.GONE);
            tvAction2.setVisibility(View.GONE);
        }
    }

    private void setActionProperty(TextView tvAction, int textResId, int colorResId) {
        tvAction.setText(textResId);
        tvAction.setBackgroundResource(colorResId);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public CustomerCheckingItem getItem(int position) {
        // A null or empty list gives null; otherwise the position must be within range.
        return getCount() == 0 ? null : items.get(position);
    }

    public void setDynamicSigin(boolean isDynamicSigin) {
        // Read when action views are bound; changing it does not rebind rows that are already
        // shown.
        this.isDynamicSigin = isDynamicSigin;
    }
}
