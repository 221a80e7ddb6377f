/*
 * Binds a list of call contacts to list rows through the BaseAdapter contract, one row per
 * contact. The adapter keeps its own copy of the contacts, and setItems replaces that copy
 * wholesale. getView inflates the given layout once for each recycled row and caches the row's
 * four text views in a ViewHolder stored in the row's tag. Each row shows a formatted phone
 * number, plus a type label and names chosen by the contact's flag.
 */
package com.elvania.crm.adapter.call;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvania.crm.data.model.call.CallContact;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话联系人adapter
 */
public class CallContactAdapter extends BaseAdapter {

	/**
	 * Owned list: the constructor and setItems copy into it, so later edits to the caller's list
	 * do not reach the adapter.
	 */
	private List<CallContact> items = new ArrayList<CallContact>();

	private int layoutId;

	/**
	 * The list must be non-null here because ArrayList.addAll throws on null; only setItems
	 * accepts null, which it treats as empty.
	 */
	public CallContactAdapter(List<CallContact> items, int layoutId) {
		this.items.addAll(items);
		this.layoutId = layoutId;
	}

	/**
	 * Returns the live internal list, so changes made through it need notifyDataSetChanged before
	 * the view redraws.
	 */
	public List<CallContact> getItems() {
		return items;
	}

	public void setItems(List<CallContact> items) {
		this.items.clear();
		if (items != null) {
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public CallContact getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		if (convertView == null) {
			LayoutInflater inflater = MainApplication.getInstance().getInflater();
			convertView = inflater.inflate(layoutId, null);

			viewHolder = new ViewHolder();
			viewHolder.tvContactName = (TextView) convertView.findViewById(R.id.tv_contacts_name);
			viewHolder.tvMobile = (TextView) convertView.findViewById(R.id.tv_call_contact_number);
			viewHolder.tvCustomerName = (TextView) convertView.findViewById(R.id.tv_customer_name);
			viewHolder.tvContactType = (TextView) convertView.findViewById(R.id.tv_call_contact_type);

			// The holder is kept in the tag so that a recycled row skips the findViewById lookups
			// in the else branch.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		CallContact callContact = items.get(position);
		String phone;
		// The number is taken from the company phone first, then the phone, then the tel. For
		// example, a contact with no company phone but with a phone shows that phone even if a tel
		// is also set.
		if(StringUtils.hasLength(callContact.getCompTel())){
			phone = callContact.getCompTel();
		}else if(StringUtils.hasLength(callContact.getPhone())){
			phone = callContact.getPhone();
		}else {
			phone = callContact.getTel();
		}
		// The number view is set even when empty, so a recycled row never keeps the previous
		// contact's number.
		if(StringUtils.hasLength(phone)){
			viewHolder.tvMobile.setText(StringUtils.formatPhoneNumber(phone));
		}else {
			viewHolder.tvMobile.setText("");
		}
		String customName = callContact.getCustName();
		// A missing or empty flag is compared as an empty string and matches no branch. Only a
		// contact row shows the person's name with the customer name beneath it; the other four
		// types show the customer name as the main text and clear the second line.
		if ("contact".contentEquals(StringUtils.hasLength(callContact.getFlag())?callContact.getFlag():"")){
			viewHolder.tvContactType.setText(R.string.call_display_contact);
			viewHolder.tvContactName.setText(callContact.getName());
			viewHolder.tvCustomerName.setText(customName);
        }else if ("leads".contentEquals(StringUtils.hasLength(callContact.getFlag())?callContact.getFlag():"")){
			viewHolder.tvContactType.setText(R.string.call_display_lead);
			viewHolder.tvContactName.setText(customName);
			viewHolder.tvCustomerName.setText("");
        }else if ("customer".contentEquals(StringUtils.hasLength(callContact.getFlag())?callContact.getFlag():"")) {
			viewHolder.tvContactType.setText(R.string.call_display_customer);
			viewHolder.tvContactName.setText(customName);
			viewHolder.tvCustomerName.setText("");
        }else if ("localPhone".contentEquals(StringUtils.hasLength(callContact.getFlag())?callContact.getFlag():"")){
			viewHolder.tvContactType.setText(R.string.call_display_local);
			viewHolder.tvContactName.setText(customName);
			viewHolder.tvCustomerName.setText("");
        }else if ("companyPhone".contentEquals(StringUtils.hasLength(callContact.getFlag())?callContact.getFlag():"")) {
			viewHolder.tvContactType.setText(R.string.call_display_company);
			viewHolder.tvContactName.setText(customName);
			viewHolder.tvCustomerName.setText("");
        }
		return convertView;
	}

	class ViewHolder {

		TextView tvContactName;

		TextView tvMobile;

		TextView tvCustomerName;

		TextView tvContactType;

	}
}
