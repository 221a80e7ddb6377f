/*
 * Binds a list of Customer records into rows of a multi-choice list, showing each customer's name,
 * address and creation date. setItems replaces the list and redraws it. Checkboxes appear only
 * while at least one row is checked, and getSelectedItems pairs each position with the check state
 * kept by the MultiChoiceAdapter base.
 */
package com.elvania.crm.adapter.customer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.multichoice.MultiChoiceAdapter;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class HighSeaCustomerListAdapter extends MultiChoiceAdapter {
    private Context mContext;

    /**
     * Starts empty, but setItems can replace it with null, which is why getCount and
     * getSelectedItems check for null.
     */
    List<Customer> items = new ArrayList<>();

    @SuppressLint("UseSparseArrays")
    public HighSeaCustomerListAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public void setItems(List<Customer> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Returns null when the list is null, otherwise a new list in item order of the entries whose
     * position isChecked reports true; with three items and positions 0 and 2 checked, it returns
     * the first and third customers.
     */
    public List<Customer> getSelectedItems() {
        List<Customer> selectedItems = null;
        if (null == items) {
            return selectedItems;
        }

        selectedItems = new ArrayList<Customer>();
        for (int i = 0; i < items.size(); i++) {
            if (isChecked(i)) {
                selectedItems.add(items.get(i));
            }
        }

        return selectedItems;
    }

    @Override
    public int getCount() {
        return null == items ? 0 : items.size();
    }

    @Override
    public Customer getItem(int position) {
        Customer item = null;
        // A position at or past the end yields null instead of throwing.
        if (position < items.size()) {
            item = items.get(position);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected View getViewImpl(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // The holder is built once per inflated row and stored as the view's tag, so recycled rows
        // reuse the looked-up views.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.customer_list_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.cust_item_name);
            // The field named type holds the address text view.
            holder.type = (TextView) convertView.findViewById(R.id.cust_item_address);
            holder.time = (TextView) convertView.findViewById(R.id.cust_item_time);
            holder.layout = convertView.findViewById(R.id.cust_item_layout);
            holder.cb = (CheckBox) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Customer item = items.get(position);
        if (item != null) {
            String name = item.getName();
            holder.name.setText(name);

            String address = item.getAddr();
            // A null or empty address shows the customer_no_address string instead.
            if (!StringUtils.hasLength(address)) {
                address = mContext.getResources().getString(R.string.customer_no_address);
            }
            holder.type.setText(address);

            String createDate = item.getCreatedDate();
            // The stored date string is parsed and reformatted to date only; the else branch
            // clears the text, because a recycled row may still show the previous customer's date.
            if (StringUtils.hasLength(createDate)) {
                holder.time.setText(DateUtils.getDateString(DateUtils.stringDateToDate(createDate), "yyyy-MM-dd"));
            } else {
                holder.time.setText("");
            }

            // All checkboxes stay hidden until any row is checked; after that, every row shows its
            // box set to that row's own state.
            if (getCheckedItemCount() > 0) {
                holder.cb.setVisibility(View.VISIBLE);
                holder.cb.setChecked(isChecked(position));
            } else {
                holder.cb.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView type;
        TextView time;
        CheckBox cb;
        View layout;
    }
}
