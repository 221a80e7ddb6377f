/*
 * Supplies the nested list inside one ParentLevelAdapter child row: its groups are that outer
 * group's contacts, and its children are each contact's own contacts. Group rows change their look
 * based on the outer position found in the parent list's tag. Outer group 0 shows flat contact
 * rows with an avatar and an address and no expand arrow. Other outer groups, or a missing tag,
 * show rows with an arrow and hide the avatar and address. Checkboxes only mirror each contact's
 * isChecked flag, while ParentLevelAdapter does the toggling and selection tracking.
 */
package com.elvania.crm.adapter.mail;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.data.model.mail.MailContact;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;

/**
 * 选择联系人专用适配器
 * 
 */
public class SecondLevelAdapter extends BaseExpandableListAdapter {

	/**
	 * Holds the adapter's own copy of the contacts, so a null list from the caller yields no
	 * groups.
	 */
	private ArrayList<MailContact> groups = new ArrayList<MailContact>();

	public SecondLevelAdapter(ArrayList<MailContact> contacts) {
		this.groups.clear();
		if (contacts != null) {
			this.groups.addAll(contacts);
		}
	}

	/**
	 * Returns null when the group or its contact list is null or empty; otherwise it indexes that
	 * list directly.
	 */
	@Override
	public MailContact getChild(int groupPosition, int childPosition) {
		MailContact mailContact = groups.get(groupPosition);
		if (mailContact != null) {
			ArrayList<MailContact> contacts = mailContact.getContacts();
			if (contacts != null && contacts.size() > 0) {
				return contacts.get(childPosition);
			}
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		SecondLevelViewHolder holder;
		if (convertView == null) {
			convertView = MainApplication.getInstance().getInflater().inflate(R.layout.third_level_item, null);
			holder = new SecondLevelViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.third_level_name);
			holder.ckContact = (CheckBox) convertView.findViewById(R.id.third_level_check);
			holder.userIcon = (ImageView) convertView.findViewById(R.id.third_level_image);
			holder.tvUserIcon = (TextView) convertView.findViewById(R.id.tv_third_level_image);
			holder.addr = (TextView) convertView.findViewById(R.id.third_level_addr);
			convertView.setTag(holder);
		} else {
			holder = (SecondLevelViewHolder) convertView.getTag();
		}

		if (getGroup(groupPosition) != null) {
			if (getGroup(groupPosition).getContacts() != null) {
				MailContact thirdLevel = getGroup(groupPosition).getContacts().get(childPosition);
				if (thirdLevel != null) {
					holder.name.setText(thirdLevel.getName());
					holder.ckContact.setChecked(thirdLevel.isChecked());
					holder.addr.setText(thirdLevel.getMailAddress());
					// A non-empty string id is parsed as a number, so "42" gives 42L and a
					// non-numeric id throws NumberFormatException; an empty id falls back to
					// getUserId.
					Long empId;
					String id = thirdLevel.getId();
					if (!TextUtils.isEmpty(id)) {
						empId = Long.valueOf(thirdLevel.getId());
					} else {
						empId = thirdLevel.getUserId();
					}
					UserIconUtil.getUserIcon(empId, thirdLevel.getName(), holder.userIcon, holder.tvUserIcon);
				}
			}
		}
		return convertView;
	}

	/**
	 * A null group or a null contact list counts as zero children, so such a group cannot expand.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition) != null && groups.get(groupPosition).getContacts() != null ? groups.get(groupPosition).getContacts().size() : 0;
	}

	@Override
	public MailContact getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		SecondLevelViewHolder holder;
		if (convertView == null) {
			convertView = MainApplication.getInstance().getInflater().inflate(R.layout.second_level_item, null);
			holder = new SecondLevelViewHolder();
			holder.indicator = (ImageView) convertView.findViewById(R.id.second_level_indicator);
			holder.name = (TextView) convertView.findViewById(R.id.second_level_name);
			holder.ckContact = (CheckBox) convertView.findViewById(R.id.second_level_checkbox);
			holder.addr = (TextView) convertView.findViewById(R.id.second_level_addr);
			holder.userIcon = (ImageView) convertView.findViewById(R.id.second_level_image);
			holder.tvUserIcon = (TextView) convertView.findViewById(R.id.tv_second_level_image);
			holder.llUserIcon = (LinearLayout) convertView.findViewById(R.id.ll_header);
			convertView.setTag(holder);
		} else {
			holder = (SecondLevelViewHolder) convertView.getTag();
		}

		MailContact item = getGroup(groupPosition);
		// parent is the nested ExpandableListView, whose tag ParentLevelAdapter.getChildView sets
		// to its ViewHolder.
		ParentLevelAdapter.ViewHolder tag = (ParentLevelAdapter.ViewHolder) parent.getTag();
		if (tag != null) {
			int temp = tag.groupPosition;
			if (temp == 0) {
				holder.indicator.setVisibility(View.GONE);
				holder.llUserIcon.setVisibility(View.VISIBLE);
				holder.addr.setVisibility(View.VISIBLE);
				// For outer group 0 the name wraps its content, holds at most 10 ems and gets a 10
				// dp left padding beside the avatar.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
				holder.name.setLayoutParams(layoutParams);
				holder.name.setMaxEms(10);
				holder.name.setPadding(DisplayUtil.dip2px(10), 0, 0, 0);
			} else {
				holder.indicator.setVisibility(View.VISIBLE);
				holder.llUserIcon.setVisibility(View.GONE);
				holder.addr.setVisibility(View.GONE);
			}
		} else {
			holder.indicator.setVisibility(View.VISIBLE);
			holder.llUserIcon.setVisibility(View.GONE);
			holder.addr.setVisibility(View.GONE);
		}

		if (item != null) {
			// The arrow image follows the expanded state: pointing down when open and right when
			// closed.
			if (isExpanded) {
				holder.indicator.setBackgroundResource(R.mipmap.tag_black_down);
			} else {
				holder.indicator.setBackgroundResource(R.mipmap.black_right);
			}
			UserIconUtil.getUserIcon(item.getId(), item.getName(), holder.userIcon, holder.tvUserIcon);
			holder.name.setText(item.getName());
			holder.addr.setText(item.getMailAddress());
			// The checkbox only shows the stored flag; clicks change it through
			// ParentLevelAdapter.
			holder.ckContact.setChecked(item.isChecked());
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Shared by group and child rows: child rows fill name, ckContact, userIcon, tvUserIcon and
	 * addr, and group rows also use indicator and llUserIcon.
	 */
	public class SecondLevelViewHolder {
		TextView name;
		CheckBox secondContact;
		ImageView indicator;
		ImageView userIcon;
		TextView tvUserIcon;
		LinearLayout llUserIcon;
		TextView addr;
		CheckBox ckContact;
	}

}
