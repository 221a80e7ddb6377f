/*
 * Changes only the tap handling of the contact search: the tapped contact, together with its
 * customer, becomes the picker's result on the hosting Activity, which the context must be.
 */
package com.elvania.crm.util.approval;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.crm.data.model.customer.CustomerContact;
import com.elvania.crm.util.search.SearchCustomerContact;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact search used to pick the contact of an approval form field: it searches like
 * SearchCustomerContact, but a tap sends the contact back to the calling screen as a one-item
 * CombboxValue list under "data" and closes it, instead of opening the contact.
 */
public class ApprovalSearchCustomerContact extends SearchCustomerContact {
    private Context               mContext;
    /**
     * Kept so that taps can be offset by the list's header views.
     */
    private PullToRefreshListView listView;

    public ApprovalSearchCustomerContact(Context context, PullToRefreshListView listView, Long employeeId) {
        super(context, listView, employeeId);
        this.mContext = context;
        this.listView = listView;
    }

    @Override
    public void onItemClick(int position) {
        List<CustomerContact> contacts = getContactList();
        if (contacts == null || listView == null) {
            return;
        }
        // Click positions count the list's header views.
        int pos = position - listView.getRefreshableView().getHeaderViewsCount();
        // With one header view, a tap at position 1 maps to contacts[0]; a tap on the header or
        // past the end does nothing.
        if (pos < 0 || pos >= contacts.size()) {
            return;
        }
        CustomerContact contact = contacts.get(pos);
        if (contact == null) {
            return;
        }
        ArrayList<CombboxValue> selectedItems = new ArrayList<CombboxValue>();
        CombboxValue item = new CombboxValue();
        item.setId(contact.getId());
        item.setLabel(contact.getName());
        // The null check keeps a missing customer id as null; String.valueOf would otherwise turn
        // it into the text "null".
        item.setCustId(contact.getCustomerId() == null ? null : String.valueOf(contact.getCustomerId()));
        item.setCustName(contact.getCustomerName());
        selectedItems.add(item);
        Activity activity = (Activity) mContext;
        // The launch intent is reused as the result, so its original extras return together with
        // "data".
        Intent intent = activity.getIntent();
        intent.putExtra("data", selectedItems);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
