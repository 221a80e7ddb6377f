/*
 * Lists customer contacts in swipeable rows and opens a contact's detail screen on tap or long
 * press, provided the employee holds the "Contact"/"detail" privilege. The module field picks one
 * of two row styles. With a module, the row shows the contact's title, hides the date and may show
 * a call icon, and the swipe side uses frame_layout. Without one, the row shows the customer name
 * and a created or updated date, and the swipe side carries two OnContactClickListener actions.
 * Detail screens are started for result through the fragment when one was given, otherwise through
 * the activity.
 */
package com.elvania.crm.adapter.customer;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.activity.customer.ContactMainActivity2;
import com.elvania.crm.data.model.customer.CustomerContact;
import com.elvania.crm.fragment.ContactFragment;
import com.elvania.crm.listener.contact.OnContactClickListener;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.List;

public class ContactsAdapter extends SwipeLayoutAdapter<CustomerContact> {
    /**
     * Optional; when it is non-null, detail screens are started from it so that the result goes to
     * the fragment.
     */
    private ContactFragment fragment;
    private Activity activity;
    Long employeeId;
    /**
     * Null selects the full style with swipe actions; any non-null value selects the compact
     * style.
     */
    String module;

    /**
     * False, the default, makes rows show the updated date; true makes them show the created date.
     */
    private boolean isSortCreatTime;

    public ContactsAdapter(Activity context, ContactFragment fragment, List<CustomerContact> data, Long employeeId, String module) {
        // A non-null module uses frame_layout as the action view instead of the
        // customer_list_action buttons.
        super(context, R.layout.contacts_litem, module != null ? R.layout.frame_layout : R.layout.customer_list_action, DisplayUtil.getWindowWidth());
        this.activity = context;
        this.fragment = fragment;
        this.items = data;
        this.employeeId = employeeId;
        this.module = module;
    }

    public List<CustomerContact> getItems() {
        return items;
    }


    public void setContactList(List<CustomerContact> contacts, Long employeeId) {
        // The list and the employee are replaced together so that later privilege checks match the
        // new data; nothing here refreshes the rows.
        this.employeeId = employeeId;
        this.items = contacts;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public CustomerContact getItem(int position) {
        // Requires a non-null list and a position within range.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        private ImageView ivCall;
        private TextView tvContactsName;
        private TextView tvCustomerName;
        private TextView tvTime;
        private View line;

        public ViewHolder(View view) {
            tvContactsName = (TextView) view.findViewById(R.id.tv_contacts_name);
            tvCustomerName = (TextView) view.findViewById(R.id.tv_customer_name);
            tvTime = (TextView) view.findViewById(R.id.tv_time);
            ivCall = (ImageView) view.findViewById(R.id.iv_call);
            line = view.findViewById(R.id.line);
        }
    }

    @Override
    public void setContentView(View contentView, final int position, final HorizontalScrollView parent) {
        // A new holder is built on every bind, so the views are looked up again each time.
        ViewHolder holder = new ViewHolder(contentView);
        final CustomerContact item = getItem(position);
        if (item != null) {
            // Only the first row shows the separator line.
            if (position == 0) {
                holder.line.setVisibility(View.VISIBLE);
            } else {
                holder.line.setVisibility(View.GONE);
            }

            holder.tvContactsName.setText(item.getName());
            holder.tvCustomerName.setText(item.getCustomerName());
            String createdDate = item.getCreatedDate();
            if (!isSortCreatTime) {
                createdDate = item.getUpdatedDate();
            }
            // A null or empty date clears the text; otherwise the stored date string is parsed and
            // shown as yyyy-MM-dd.
            if (StringUtils.hasLength(createdDate)) {
                holder.tvTime.setText(DateUtils.getDateString(DateUtils.stringDateToDate(createdDate), "yyyy-MM-dd"));
            } else {
                holder.tvTime.setText("");
            }

            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's horizontal scroll returns to its start before the detail screen is
                    // opened.
                    parent.smoothScrollTo(0, 0);
                    toContactDetail(position);
                }
            });

            contentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    parent.smoothScrollTo(0, 0);
                    toContactDetail(position);
                    // Returns true, so the long press is consumed and no click follows it.
                    return true;
                }
            });
            // The compact style replaces the customer name set above with the contact's title and
            // hides the date.
            if (module != null) {
                holder.tvCustomerName.setText(item.getTitle());
                holder.tvTime.setVisibility(View.GONE);
                // The call icon shows only when a tel or mobile number exists; its listener uses
                // mode 0, the same as the action_1 swipe button.
                if (TextUtils.isEmpty(item.getTel()) && TextUtils.isEmpty(item.getMobile())) {
                    holder.ivCall.setVisibility(View.GONE);
                } else {
                    holder.ivCall.setVisibility(View.VISIBLE);
                    holder.ivCall.setOnClickListener(new OnContactClickListener(activity, item, employeeId, 0));
                }
            }
        }
    }

    @Override
    public void setActionView(View actionView, final int position, HorizontalScrollView parent) {
        // Only the full style binds action buttons: action_0 gets OnContactClickListener mode 2
        // and action_1 gets mode 0.
        if (module == null) {
            CustomerContact item = getItem(position);
            actionView.findViewById(R.id.action_0).setOnClickListener(new OnContactClickListener(activity, item, employeeId, 2));
            actionView.findViewById(R.id.action_1).setOnClickListener(new OnContactClickListener(activity, item, employeeId, 0));
        }
    }

    private void toContactDetail(int position) {
        // The privilege is checked before the item is read; without it, only a toast is shown.
        if (DataUtils.isPrivileged("Contact", "detail", employeeId)) {
            CustomerContact item = getItem(position);
            if (item != null) {
                Intent intent = new Intent(activity, ContactMainActivity2.class);
                intent.putExtra("contactId", item.getId());
                intent.putExtra("module", module);
                if (fragment != null) {
                    // Both launch routes use request code 0.
                    fragment.startActivityForResult(intent, 0);
                } else {
                    activity.startActivityForResult(intent, 0);
                }
            }
        } else {
            Utils.showToast("没有查看详情权限");
        }
    }

    public void setSortCreatTime(boolean sortCreatTime) {
        isSortCreatTime = sortCreatTime;
    }
}
