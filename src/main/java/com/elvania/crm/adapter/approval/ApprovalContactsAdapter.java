/*
 * Lists customer contacts so the user can pick one, inside a swipe layout whose action buttons
 * stay hidden. Each row shows the contact name with the search text in blue, plus the customer
 * name and created date. Tapping a row puts a one-item list of CombboxValue, holding the contact's
 * id and name, into the activity's intent as "data", sets RESULT_OK and finishes the activity.
 * When module is set, rows show the contact's title instead, hide the date, and show a call button
 * if a phone number exists.
 */
package com.elvania.crm.adapter.approval;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.activity.customer.ContactMainActivity2;
import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.crm.data.model.customer.CustomerContact;
import com.elvania.crm.fragment.approval.ApprovalContactFragment;
import com.elvania.crm.listener.contact.OnContactClickListener;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class ApprovalContactsAdapter extends SwipeLayoutAdapter<CustomerContact> {
    private Activity activity;
    private ApprovalContactFragment fragment;
    private boolean isSortCreatTime;
    /**
     * Text to highlight in contact names; setSearch changes it and the next bind uses it.
     */
    private String search = "";

    Long employeeId;
    String module;

    public ApprovalContactsAdapter(Activity activity, ApprovalContactFragment fragment, List<CustomerContact> items, Long employeeId, String module) {
        // The second layout given to the base adapter depends on module: a plain frame when a
        // module is set, the customer action layout otherwise.
        super(activity, R.layout.approval_contacts_litem, module != null ? R.layout.frame_layout : R.layout.customer_list_action, DisplayUtil.getWindowWidth());
        this.activity = activity;
        this.fragment = fragment;
        this.items = items;
        this.employeeId = employeeId;
        this.module = module;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public List<CustomerContact> getItems() {
        return items;
    }

    /**
     * Swaps in a new list and employee id without redrawing; the caller must notify afterwards.
     */
    public void setContactList(List<CustomerContact> items, Long employeeId) {
        this.employeeId = employeeId;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public CustomerContact getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void setContentView(View contentView, final int position, final HorizontalScrollView parent) {
        // A new holder is built on every bind, so each call looks up the child views again.
        ViewHolder holder = new ViewHolder(contentView);
        final CustomerContact item = getItem(position);
        if (item != null) {
            // Only the first row shows the divider line.
            if (position == 0) {
                holder.line.setVisibility(View.VISIBLE);
            } else {
                holder.line.setVisibility(View.GONE);
            }
            String name = item.getName();
            SpannableString nameSpan = new SpannableString(name);
            // indexOf finds the first match; with no match, start and end stay 0 and the span is
            // empty, so nothing turns blue. For name "abcdef" and search "cd", index is 2 and the
            // span covers 2 to 4.
            int index = name.indexOf(search);
            int start = 0, end = 0;
            if (index > 0) {
                start = index;
            }
            if (index >= 0) {
                end = start + search.length();
            }
            // SPAN_EXCLUSIVE_INCLUSIVE means text inserted at the span's end also turns blue.
            nameSpan.setSpan(new ForegroundColorSpan(Color.BLUE), start, end,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            holder.tvContactsName.setText(nameSpan);
            holder.tvCustomerName.setText(item.getCustomerName());

            String createdDate = item.getCreatedDate();
            // A missing or empty date shows blank; otherwise the stored string is parsed and shown
            // as yyyy-MM-dd.
            if (StringUtils.hasLength(createdDate)) {
                holder.tvTime.setText(DateUtils.getDateString(DateUtils.stringDateToDate(createdDate), "yyyy-MM-dd"));
            } else {
                holder.tvTime.setText("");
            }
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scrolls the swipe layout back to its content before returning the choice.
                    parent.smoothScrollTo(0, 0);
                    ArrayList<CombboxValue> selectedItems = new ArrayList<CombboxValue>();
                    CombboxValue value = new CombboxValue();
                    value.setId(item.getId());
                    value.setLabel(item.getName());
                    selectedItems.add(value);
                    // The result reuses the intent that started this activity, so any extras it
                    // already held go back along with "data".
                    Intent intent = activity.getIntent();
                    intent.putExtra("data", selectedItems);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            });

            // In module mode the customer-name view shows the contact's title, replacing the text
            // set above.
            if (module != null) {
                holder.tvCustomerName.setText(item.getTitle());
                holder.tvTime.setVisibility(View.GONE);
                // The call button appears when either the landline or the mobile number is
                // non-empty; its listener gets the employee id and mode 0.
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
    public void setActionView(View actionView, final int position, final HorizontalScrollView parent) {
        // Both swipe actions are hidden, so swiping shows no buttons.
        actionView.findViewById(R.id.action_0).setVisibility(View.GONE);
        actionView.findViewById(R.id.action_1).setVisibility(View.GONE);
    }

    /**
     * Opens the contact detail screen only when the employee has the Contact detail privilege, and
     * shows a toast otherwise; the result returns to the fragment if one was given, or to the
     * activity if not.
     */
    private void toContactDetail(int position) {
        boolean isPri = DataUtils.isPrivileged("Contact", "detail", employeeId);
        if (isPri) {
            CustomerContact item = getItem(position);
            if (item != null) {
                Intent intent = new Intent(activity, ContactMainActivity2.class);
                intent.putExtra("contactId", item.getId());
                intent.putExtra("module", this.module);
                if (fragment != null) {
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

    class ViewHolder {
        private TextView tvContactsName;
        private TextView tvCustomerName;
        private TextView tvTime;

        private ImageView ivCall;
        private View line;

        public ViewHolder(View contentView) {
            tvContactsName = (TextView) contentView.findViewById(R.id.tv_contacts_name);
            tvCustomerName = (TextView) contentView.findViewById(R.id.tv_customer_name);
            tvTime = (TextView) contentView.findViewById(R.id.tv_time);
            ivCall = (ImageView) contentView.findViewById(R.id.iv_call);

            line = contentView.findViewById(R.id.line);
        }
    }
}
