/*
 * Shows mail contacts in a three-level checkable list and records which contacts the user has
 * picked. Each top-level group is a MailContact with exactly one child row, and that row is itself
 * an ExpandableListView running a SecondLevelAdapter over the group's contacts. This class listens
 * for group and child clicks on those nested lists. The nested list's tag holds a ViewHolder
 * carrying the outer group position, which both this class and SecondLevelAdapter read. Outer
 * group 0 toggles a second-level entry on a plain click, while other groups wire the row's
 * checkbox to check or uncheck the entry and all its contacts. addItem keeps selectedContacts in
 * step with each contact's checked flag.
 */
package com.elvania.crm.adapter.mail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elvania.crm.data.model.mail.MailContact;
import com.elvania.crm.storage.MainApplication;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择邮箱专用适配器
 * 
 */
public class ParentLevelAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

	/**
	 * Holds the adapter's own copy of the top-level entries, so later changes to the caller's list
	 * do not reach it.
	 */
	private List<MailContact> groups = new ArrayList<MailContact>();
	/**
	 * Holds the checked contacts with no duplicates, judged by contains and so by MailContact
	 * equality, and updated only through addItem.
	 */
	private ArrayList<MailContact> selectedContacts = new ArrayList<MailContact>();
	private Context context;

	/**
	 * A null list gives an adapter with no groups.
	 */
	public ParentLevelAdapter(Context context, List<MailContact> items) {
		this.context = context;
		this.groups.clear();
		if (items != null) {
			this.groups.addAll(items);
		}
	}

	/**
	 * Returns the live list rather than a copy, so callers see later selection changes.
	 */
	public ArrayList<MailContact> getSelectedContacts() {
		return selectedContacts;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Replaces the groups with a copy of the given list, or empties them when it is null.
	 */
	public void setItems(List<MailContact> groups) {
		this.groups.clear();
		if (groups != null) {
			this.groups.addAll(groups);
		}
	}

	/**
	 * A fresh SecondLevelAdapter is built from the group's contacts on every bind, so the nested
	 * list always shows the current contacts of that group.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The root of cust_exp must be an ExpandableListView, because it is cast directly on
			// the next lines.
			convertView = MainApplication.getInstance().getInflater().inflate(R.layout.cust_exp, null);
			holder = new ViewHolder();
			holder.expListView = (ExpandableListView) convertView;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.groupPosition = groupPosition;
		// Sets the tag on every bind, not only on inflate, so a recycled nested list reports the
		// outer position it now shows, which onGroupClick and SecondLevelAdapter.getGroupView rely
		// on.
		holder.expListView.setTag(holder);
		holder.expListView.setAdapter(new SecondLevelAdapter(groups.get(groupPosition).getContacts()));
		holder.expListView.setOnGroupClickListener(this);
		holder.expListView.setOnChildClickListener(this);
		return convertView;
	}

	/**
	 * Every group has exactly one child: the nested list that holds all of its contacts.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = MainApplication.getInstance().getInflater().inflate(R.layout.parent_level_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.level1_name);
			holder.groupPosition = groupPosition;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MailContact item = getGroup(groupPosition);
		if (item != null) {
			holder.name.setText(item.getName());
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
	 * Group rows use only name; child rows use expListView and groupPosition, which is the outer
	 * position read back through the nested list's tag.
	 */
	public class ViewHolder {
		ExpandableListView expListView;
		TextView name;
		int groupPosition;
	}

	/**
	 * Here parent is a nested list and groupPosition indexes its second-level entries. Returning
	 * false lets the list expand or collapse as usual. Example: in outer group 0, tapping
	 * second-level row 2 flips entry 2 and adds or removes it from the selection.
	 */
	@Override
	public boolean onGroupClick(final ExpandableListView parent, View v, int groupPosition, long id) {
		final SecondLevelAdapter adapter = (SecondLevelAdapter) parent.getExpandableListAdapter();
		if (adapter != null) {
			final MailContact secondLevelEntity = adapter.getGroup(groupPosition);
			ViewHolder tag = (ViewHolder) parent.getTag();
			if (tag != null) {
				int temp = tag.groupPosition;
				if (temp == 0) {
					secondLevelEntity.toggle();
					addItem(secondLevelEntity);
				} else {
					// The row must be a second_level_item view from
					// SecondLevelAdapter.getGroupView, which contains this checkbox; each click
					// sets a new listener in place of the old one.
					final CheckBox checkBox = (CheckBox) v.findViewById(R.id.second_level_checkbox);
					checkBox.setClickable(true);
					checkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Resolve the row this checkbox is bound to now, since rows are recycled.
							SecondLevelAdapter current = (SecondLevelAdapter) parent.getExpandableListAdapter();
							int flatPos = parent.getPositionForView(checkBox);
							if (current == null || flatPos == ExpandableListView.INVALID_POSITION) {
								return;
							}
							// Turns the flat list position into a packed one so a checkbox that
							// now sits on a child row is ignored.
							long packed = parent.getExpandableListPosition(flatPos);
							if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
								return;
							}
							MailContact entity = current.getGroup(ExpandableListView.getPackedPositionGroup(packed));
							if (entity == null) {
								return;
							}
							// The entry's checked state is pushed to each of its contacts, and
							// each contact is then added to or removed from the selection.
							entity.setChecked(checkBox.isChecked());
							ArrayList<MailContact> contacts = entity.getContacts();
							if (contacts != null && contacts.size() > 0) {
								for (MailContact child : contacts) {
									child.setChecked(checkBox.isChecked());
									addItem(child);
								}
								current.notifyDataSetChanged();
							}
						}
					});
				}
			}
		}
		return false;
	}

	/**
	 * Flips a third-level contact, then marks its second-level entry checked only when all of that
	 * entry's contacts are selected. Example: with three contacts of which two are already
	 * selected, tapping the third makes containsAll true and checks the entry. An empty contact
	 * list also gives true.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		SecondLevelAdapter adapter = (SecondLevelAdapter) parent.getExpandableListAdapter();
		if (adapter != null) {
			MailContact thirdLevelEntity = adapter.getChild(groupPosition, childPosition);
			if (thirdLevelEntity != null) {
				thirdLevelEntity.toggle();
				addItem(thirdLevelEntity);
				MailContact secondLevel = adapter.getGroup(groupPosition);
				if (secondLevel != null && secondLevel.getContacts() != null) {
					if (selectedContacts.containsAll(secondLevel.getContacts())) {
						secondLevel.setChecked(true);
					} else {
						secondLevel.setChecked(false);
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
		return false;
	}

	/**
	 * A checked item is added only if not already present. An unchecked one loses its first equal
	 * occurrence, so the list never holds duplicates when all changes come through here.
	 */
	private void addItem(MailContact item) {
		if (item.isChecked()) {
			if (!selectedContacts.contains(item)) {
				selectedContacts.add(item);
			}
		} else {
			if (selectedContacts.contains(item)) {
				selectedContacts.remove(item);
			}
		}
	}

}
