/*
 * Shows mail contacts in a popup list, each row giving the contact's name and mail address in an
 * address_pop_item layout. Rows are reused through a ViewHolder kept in the view's tag.
 */
package com.elvania.crm.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.elvania.crm.data.model.mail.MailContact;
import com.elvania.crm.storage.MainApplication;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class AddressPopAdapter extends BaseAdapter implements Filterable {

    private List<MailContact> items = new ArrayList<MailContact>();


    public AddressPopAdapter(List<MailContact> items) {
        setItems(items);
    }

    public List<MailContact> getItems() {
        return items;
    }

    /**
     * Copies the given contacts into the adapter's own list, so later changes to the caller's list
     * are not seen; null leaves it empty. Nothing is redrawn until the caller calls
     * notifyDataSetChanged.
     */
    public void setItems(List<MailContact> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public MailContact getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            // A new row is built only when no recycled view is offered; otherwise the holder
            // stored in its tag is reused.
            convertView = MainApplication.getInstance().getInflater().inflate(R.layout.address_pop_item, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MailContact item = getItem(position);
        // A null contact leaves a recycled row showing its previous texts.
        if (item != null) {
            holder.tvName.setText(item.getName());
            holder.tvAddress.setText(item.getMailAddress());
        }

        return convertView;
    }

    class ViewHolder {
        TextView tvName;
        TextView tvAddress;
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
