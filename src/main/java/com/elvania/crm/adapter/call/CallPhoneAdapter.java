/*
 * Lists contacts that match a dialled number, showing each one's number with the searched digits
 * highlighted, plus a name, a secondary name and a type label chosen by the contact's flag.
 * setCallContacts copies results into an owned list and refreshes. The search key is stored
 * formatted, so it can be matched inside formatted numbers, and handed back cleaned.
 */
package com.elvania.crm.adapter.call;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvania.crm.data.model.call.CallContact;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class CallPhoneAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * The adapter owns this list and refills it in place, so callers' lists are never held.
     */
    private List<CallContact> callContacts = new ArrayList<>();

    /**
     * The key is kept in formatted form for highlighting. Assigning this public field directly
     * skips that formatting.
     */
    public String searchKey = "";

    public CallPhoneAdapter(Context context) {
        mContext = context;
    }

    /**
     * A null or empty argument leaves the list empty, and the view still refreshes.
     */
    public void setCallContacts(final List<CallContact> contacts) {
        this.callContacts.clear();
        if (contacts != null && contacts.size() > 0) {
            this.callContacts.addAll(contacts);
        }
        notifyDataSetChanged();
    }

    public String getSearchKey() {
        return StringUtils.getCleanNumber(searchKey);
    }

    public void setSearchKey(String searchKey) {
        // Formatted the same way as the displayed numbers, so that str.contains in hightKeyWord
        // compares like with like.
        this.searchKey = StringUtils.formatTelephoneNumber(searchKey, false);
    }

    @Override
    public int getCount() {
        return callContacts.size();
    }

    @Override
    public CallContact getItem(int position) {
        return callContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.call_phone_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tvContactName = (TextView) convertView.findViewById(R.id.tv_contacts_name);
            viewHolder.tvMobile = (TextView) convertView.findViewById(R.id.tv_call_contact_number);
            viewHolder.tvCustomerName = (TextView) convertView.findViewById(R.id.tv_customer_name);
            viewHolder.tvContactType = (TextView) convertView.findViewById(R.id.tv_call_contact_type);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (CallPhoneAdapter.ViewHolder) convertView.getTag();
        }

        CallContact callContact = getItem(position);

        // 过滤掉手机号或者电话号码

        String teleNumber = "";
        // The number shown is the company telephone if present, otherwise the phone, otherwise the
        // tel field, even if that is empty.
        if (StringUtils.hasLength(callContact.getCompTel())) {
            teleNumber = callContact.getCompTel();
        } else if (StringUtils.hasLength(callContact.getPhone())) {
            teleNumber = callContact.getPhone();
        } else {
            teleNumber = callContact.getTel();
        }

        hightKeyWord(StringUtils.formatTelephoneNumber(teleNumber, false), viewHolder.tvMobile);

        String customName = callContact.getCustName();

        // A null or empty flag is turned into "" and so matches no branch, as does any unknown
        // value. In that case the name and type labels are left as they were.
        if ("contact".contentEquals(StringUtils.hasLength(callContact.getFlag()) ? callContact.getFlag()
                : "")) {
            // Only contacts show a second line, the customer name under the contact's own name.
            // Every other type shows the customer name as the main name and clears the second
            // line.
            viewHolder.tvContactType.setText(R.string.call_display_contact);
            viewHolder.tvContactName.setText(callContact.getName());
            viewHolder.tvCustomerName.setText(customName);

        } else if ("leads".contentEquals(StringUtils.hasLength(callContact.getFlag()) ? callContact.getFlag()
                : "")) {
            viewHolder.tvContactType.setText(R.string.call_display_lead);
            viewHolder.tvContactName.setText(customName);
            viewHolder.tvCustomerName.setText("");
        } else if ("customer".contentEquals(StringUtils.hasLength(callContact.getFlag()) ? callContact.getFlag()
                : "")) {
            viewHolder.tvContactType.setText(R.string.call_display_customer);
            viewHolder.tvContactName.setText(customName);
            viewHolder.tvCustomerName.setText("");
        } else if ("localPhone".contentEquals((StringUtils.hasLength(callContact.getFlag()) ? callContact
                .getFlag() : ""))) {
            // 本地号码
            viewHolder.tvContactType.setText(R.string.call_display_local);
            viewHolder.tvContactName.setText(customName);
            viewHolder.tvCustomerName.setText("");
        } else if ("companyPhone".contentEquals(StringUtils
                .hasLength(callContact.getFlag()) ? callContact.getFlag() : "")) {
            // 客户公司电话
            viewHolder.tvContactType.setText(R.string.call_display_company);
            viewHolder.tvContactName.setText(customName);
            viewHolder.tvCustomerName.setText("");
        }

        return convertView;
    }

    /**
     * Colours only the first occurrence of the key. For example, with str "13800138000" and key
     * "0013", indexOf gives 3 and the span covers characters 3 to 7. A missing key or an empty key
     * leaves the text uncoloured.
     */
    private void hightKeyWord(String str, TextView textView) {

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(str);

        if (StringUtils.hasLength(searchKey) && StringUtils.hasLength(str) && str.contains(searchKey)) {
            int index = -1;
            index = str.indexOf(searchKey);
            if (index != -1) {
                ForegroundColorSpan hl = new ForegroundColorSpan(Color.parseColor("#e54b4b"));
                spannableStringBuilder.setSpan(hl, index, index + searchKey.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        textView.setText(spannableStringBuilder);

    }

    static class ViewHolder {
        TextView tvContactName;

        TextView tvMobile;

        TextView tvCustomerName;

        TextView tvContactType;
    }

}
