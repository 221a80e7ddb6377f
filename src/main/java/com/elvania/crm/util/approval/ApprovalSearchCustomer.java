/*
 * Changes only the tap handling of the customer search: the tapped result becomes the picker's
 * result on the hosting Activity.
 */
package com.elvania.crm.util.approval;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.util.search.SearchCustomer;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Customer search used to pick the customer of an approval form field: it searches like
 * SearchCustomer, but a tap sends the customer back to the calling screen as a one-item
 * CombboxValue list under "data" and closes it, instead of opening the customer.
 */
public class ApprovalSearchCustomer extends SearchCustomer {
    /**
     * The context is cast to Activity on every tap, so it must be the picker Activity.
     */
    private Context mContext;

    public ApprovalSearchCustomer(Context context, PullToRefreshListView listView, Long employeeId,
            SwipeLayoutAdapter.ItemClickListener listener, int type) {
        super(context, listView, employeeId, listener, type);
        this.mContext = context;
    }

    @Override
    public void onItemClick(int position) {
        List<Customer> customers = getSearchCustomers();
        // position is used as an index into the search results without adjustment; out-of-range
        // taps and null entries are ignored.
        if (customers == null || position < 0 || position >= customers.size()) {
            return;
        }
        Customer customer = customers.get(position);
        if (customer == null) {
            return;
        }
        ArrayList<CombboxValue> selectedItems = new ArrayList<CombboxValue>();
        CombboxValue item = new CombboxValue();
        item.setId(customer.getId());
        item.setLabel(customer.getName());
        selectedItems.add(item);
        Activity activity = (Activity) mContext;
        // The screen's own launch intent is reused as the result, so its original extras go back
        // too, alongside "data".
        Intent intent = activity.getIntent();
        intent.putExtra("data", selectedItems);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
