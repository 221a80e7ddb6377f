/*
 * Backs a dialog list of contact entries, each row holding a name, a data string and an operation
 * icon chosen by the entry's data type. Type 0 shows a call icon and runs the data through a
 * PhoneNumberTextWatcher, type 2 shows a mail icon, and other types leave the icon as it was. The
 * adapter copies the given entries into its own list, so later changes to the caller's list do not
 * appear here.
 */
package com.elvania.crm.adapter.customer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.customer.saas.ContactsDialogData;
import com.elvania.crm.widget.PhoneNumberTextWatcher;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsDialogAdapter extends BaseAdapter {

    private Context context;

    /**
     * Never null: the constructor copies entries into it, and a null argument leaves it empty.
     */
    private List<ContactsDialogData> items = new ArrayList<ContactsDialogData>();

    public ContactsDialogAdapter(Context context, List<ContactsDialogData> items) {
        this.context = context;
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public ContactsDialogData getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A row is inflated and its views are cached in a tagged holder only when no old row is
        // passed in; otherwise the cached holder is reused.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.contacts_dialog_item, null);
            holder = new ViewHolder();
            holder.ivOperation = (ImageView) convertView.findViewById(R.id.iv_operation);
            holder.tvData = (TextView) convertView.findViewById(R.id.tv_data);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ContactsDialogData dagt = getItem(position);
        if (dagt != null) {
            // A reused row may still carry the watcher from an earlier phone entry; it is detached
            // so that it does not act on non-phone data bound to the same row.
            if (holder.phoneWatcher != null) {
                holder.tvData.removeTextChangedListener(holder.phoneWatcher);
                holder.phoneWatcher = null;
            }
            switch (dagt.getDataType()) {
                case 0:
                    // The row's previous watcher is removed before binding; type
                    // 0 is shown as a phone number.
                    holder.phoneWatcher = new PhoneNumberTextWatcher(holder.tvData);
                    holder.tvData.addTextChangedListener(holder.phoneWatcher);
                    holder.ivOperation.setBackgroundResource(R.mipmap.icon_call);
                    break;
                case 2:
                    holder.ivOperation.setBackgroundResource(R.mipmap.icon_mail);
                    break;
                default:
                    break;
            }


            // The text is set after any watcher is attached, so a phone number passes through the
            // watcher as it is set.
            holder.tvData.setText(dagt.getData());
            holder.tvName.setText(dagt.getName());
        }
        return convertView;
    }

    class ViewHolder {
        private ImageView ivOperation;
        private TextView tvData;
        private TextView tvName;
        /**
         * Keeps the watcher attached to tvData so that it can be removed when the row is bound
         * again.
         */
        private PhoneNumberTextWatcher phoneWatcher;
    }

}
