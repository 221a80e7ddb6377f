/*
 * Shows a grid of participant employees with avatars and optional remove buttons, plus a trailing
 * extra cell when a title resource is set. The adapter keeps its own copy of the employees. A
 * cell's remove button deletes that employee from this copy, refreshes the grid and passes the
 * updated list to an OnRemoveListener. getUserIds turns the current list into a comma-separated id
 * string.
 */
package com.elvania.crm.adapter.task;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.Employee;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class ParticpantAdapter extends BaseAdapter {

	public interface OnRemoveListener {
		void afterRemove(List<Employee> items);
	}

	/**
	 * The adapter owns this list; setItems refills it rather than keeping the caller's list, so
	 * removals here leave the caller's list unchanged.
	 */
	private ArrayList<Employee> items = new ArrayList<Employee>();
	private Integer titleRes;
	private OnRemoveListener listener;
	private boolean hideTitle;

	public ParticpantAdapter(ArrayList<Employee> items, Integer titleRes) {
		this.setItems(items);
		this.titleRes = titleRes;
	}

	public ParticpantAdapter(ArrayList<Employee> items, Integer titleRes, OnRemoveListener listener) {
		setItems(items);
		this.titleRes = titleRes;
		this.listener = listener;
	}

	public void setHideTitle(boolean hide) {
		hideTitle = hide;
	}

	public ArrayList<Employee> getItems() {
		return items;
	}

	public void setTitleRes(Integer titleRes) {
		this.titleRes = titleRes;
	}

	/**
	 * Clears before copying, so passing null empties the adapter.
	 */
	public void setItems(List<Employee> emps) {
		items.clear();
		if (emps != null) {
			items.addAll(emps);
		}
	}

	@Override
	public int getCount() {
		// One extra cell is counted when titleRes is set; e.g. two employees with a title give a
		// count of 3, and getView renders position 2 as the title cell.
		int addMeCount = 0;
		if (titleRes != null) {
			addMeCount = 1;
		}
		int itemsCount = 0;
		if (items != null) {
			itemsCount = items.size();
		}
		return itemsCount + addMeCount;
	}

	@Override
	public Employee getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Joins the ids with commas and drops the trailing comma: ids 5 and 9 give "5,9", and an empty
	 * list gives an empty string.
	 */
	public String getUserIds() {
		StringBuilder userIdStr = new StringBuilder();
		for (Employee emp : items) {
			userIdStr.append(emp.getId()).append(",");
		}
		if (userIdStr.indexOf(",") != -1) {
			userIdStr.deleteCharAt(userIdStr.lastIndexOf(","));
		}
		return userIdStr.toString();
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		ViewHolder holder;
		if (contentView == null) {
			contentView = MainApplication.getInstance().getInflater().inflate(R.layout.task_detail_gridview_item, null);
			contentView.setPadding(0, 5, 0, 0);
			holder = new ViewHolder(contentView);
			contentView.setTag(holder);
		} else {
			holder = (ViewHolder) contentView.getTag();
		}
		if (hideTitle) {
			holder.title.setVisibility(View.GONE);
		} else {
			holder.title.setVisibility(View.VISIBLE);
		}
		// The last position is the title cell and has no employee behind it, so this check must
		// come before getItem, whose index would be past the end of items.
		if (titleRes != null && position == getCount() - 1) {
			contentView.setBackgroundResource(R.drawable.emp_item_color);
			UserIconUtil.getUserIcon(null, null, null, holder.icon, holder.header, true);
			holder.title.setText(titleRes);
			holder.remove.setVisibility(View.GONE);
			holder.remove.setOnClickListener(null);
		} else {
			Employee emp = getItem(position);
			if (emp != null) {
				contentView.setBackgroundResource(R.drawable.emp_item_color);
				holder.header.setBackgroundResource(R.drawable.bg_icon_portrait);
				Long empId = emp.getId();
				String displayName = emp.getDisplayName();
				// An avatar is requested only when the employee has both an id and a non-empty
				// name.
				if (empId != null && StringUtils.hasLength(displayName)) {
					UserIconUtil.getUserIcon(empId, displayName, holder.icon, holder.header);
				}
				holder.title.setText(emp.getDisplayName());
				// Remove buttons appear only when a title cell is present; without titleRes the
				// grid only displays employees.
				if (titleRes == null) {
					holder.remove.setVisibility(View.GONE);
					holder.remove.setOnClickListener(null);
				} else {
					holder.remove.setVisibility(View.VISIBLE);
					holder.remove.setOnClickListener(new OnRemoveBottonClicklistener(emp));
				}
			}
		}
		return contentView;
	}

	class OnRemoveBottonClicklistener implements View.OnClickListener {

		private Employee emp;

		public OnRemoveBottonClicklistener(Employee emp) {
			this.emp = emp;
		}

		@Override
		public void onClick(View view) {
			// Acts only when the clicked view is the iv_remove button.
			switch (view.getId()) {
			case R.id.iv_remove:
				if (emp != null) {
					items.remove(emp);
					ParticpantAdapter.this.notifyDataSetChanged();
					if (listener != null) {
						listener.afterRemove(items);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	class ViewHolder {
		ImageView icon;
		TextView title;
		TextView header;
		ImageView remove;

		@SuppressWarnings("deprecation")
		public ViewHolder(View contentView) {
			// The icon and title ids come from the autolayout library's R class, not the app's.
			icon = (ImageView) contentView.findViewById(im.quar.autolayout.R.id.icon);
			header = (TextView) contentView.findViewById(R.id.header);
			title = (TextView) contentView.findViewById(im.quar.autolayout.R.id.title);
			remove = (ImageView) contentView.findViewById(R.id.iv_remove);
		}
	}
}
