/*
 * Shows the day's check-in records as a timeline. setItems copies the records into a new list and
 * appends a blank placeholder entry, and getView draws that last row invisible. getItems removes
 * the placeholder before returning the list, so callers get only real records. The first row gets
 * the highlighted background, dot and white text, and every other row gets the plain style.
 */
package com.elvania.crm.adapter.attendance;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.data.model.attendance.AttendanceCheckingData;
import com.elvania.crm.util.DateUtils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AttendanceCheckingAdapter extends BaseAdapter {
	private List<AttendanceCheckingData> items;
	/**
	 * This is the placeholder instance added by setItems, kept so that getItems can remove that
	 * same object.
	 */
	private AttendanceCheckingData mNoUseData;

	private Context mContext;

	public AttendanceCheckingAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * The input is copied into a new list and the placeholder goes last. Three records give a
	 * count of 4, and a null input gives a list holding only the placeholder.
	 */
	public void setItems(List<AttendanceCheckingData> items) {
		if(this.items == null) {
			this.items = new ArrayList<AttendanceCheckingData>();
		} else {
			this.items = new ArrayList<AttendanceCheckingData>();
		}
		if(items != null) {
			this.items.addAll(items);
		}
		mNoUseData = new AttendanceCheckingData();
		if(this.items != null) {
			this.items.add(mNoUseData);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the adapter's own list after removing the placeholder, so the caller shares that
	 * list with the adapter.
	 */
	public List<AttendanceCheckingData> getItems(){
		if(items != null) {
			items.remove(mNoUseData);
		}
		return items;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty.
		return items == null ? 0 : items.size();
	}

	@Override
	public AttendanceCheckingData getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflated row and its child views are cached in a ViewHolder tag, so recycled rows
		// skip the lookups.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.attendance_checking_list_item, null);
			holder = new ViewHolder();
			holder.tvTime = (TextView) convertView.findViewById(R.id.attendance_checking_item_time);
			holder.tvContent = (TextView) convertView.findViewById(R.id.attendance_checking_item_content);
			holder.ivDot = (ImageView) convertView.findViewById(R.id.attendance_checking_item_doc);
			holder.bg = (LinearLayout) convertView.findViewById(R.id.attendance_checking_item_bg);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.attendance_checking_item_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both branches set all four styles, so a recycled row never keeps the highlight from an
		// earlier position.
		if (position == 0) {
			holder.bg.setBackgroundResource(R.drawable.attendance_check_item_bg_1);
			holder.ivDot.setImageResource(R.mipmap.attendance_check_item_dot_1);
			holder.tvTime.setTextColor(Color.WHITE);
			holder.tvContent.setTextColor(Color.WHITE);
		} else {
			holder.bg.setBackgroundResource(R.drawable.attendance_check_item_bg_2);
			holder.ivDot.setImageResource(R.mipmap.attendance_check_item_dot_2);
			holder.tvTime.setTextColor(Color.BLACK);
			holder.tvContent.setTextColor(Color.BLACK);
		}

		AttendanceCheckingData data = getItem(position);
		// The last entry is the placeholder added in setItems and stays hidden
		if (position == items.size() - 1) {
			holder.layout.setVisibility(View.INVISIBLE);
		} else {
			holder.layout.setVisibility(View.VISIBLE);
			if (data != null) {
				// The record's sign-in time is turned into a Date and formatted by
				// DateUtils.getTimeString.
				holder.tvTime.setText(DateUtils.getTimeString(new Date(data.getSignintime())));
				// A null site shows empty text; otherwise the site is prefixed with the literal 在.
				holder.tvContent.setText(data.getSigninsite() == null ? "" : "在" + data.getSigninsite());
			}
		}
		
		
		return convertView;
	}


	/**
	 * Holds a row's views, created once per inflated row and stored as its tag.
	 */
	class ViewHolder {
		TextView tvTime;
		TextView tvContent;
		ImageView ivDot;
		LinearLayout bg;
		LinearLayout layout;
	}
}
