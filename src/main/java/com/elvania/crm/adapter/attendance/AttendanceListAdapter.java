/*
 * Lists per-day attendance summaries. Each row shows the date, the weekday, the sign-in and
 * sign-out times inserted into string resource patterns, and a status label, all taken from
 * AttendanceUtil and DateUtils. setItems replaces the list by reference, and addItem appends
 * further records to the current list, creating one if there is none, so pages can be loaded one
 * after another.
 */
package com.elvania.crm.adapter.attendance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvania.crm.data.model.attendance.AttendanceTodayInfo;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.attendance.AttendanceUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class AttendanceListAdapter extends BaseAdapter {
	private List<AttendanceTodayInfo> items;

	private Context mContext;

	public AttendanceListAdapter(Context context) {
		this.mContext = context;
	}

	public void setItems(List<AttendanceTodayInfo> items) {
		// The list is kept by reference, so later addItem calls append into the caller's own list
		// object.
		this.items = items;
		notifyDataSetChanged();
	}

	public List<AttendanceTodayInfo> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public AttendanceTodayInfo getItem(int position) {
		return items == null ? null : items.get(position);
	}

	/**
	 * Appends to the existing list rather than replacing it; a null input only triggers a refresh.
	 */
	public void addItem(List<AttendanceTodayInfo> items) {
		if(this.items == null) {
			this.items = new ArrayList<AttendanceTodayInfo>();
		}
		if(items != null) {
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Rows are inflated once and their views cached in the ViewHolder tag; recycled rows reuse
		// that tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.attendance_list_item, null);
			holder.tvDate = (TextView) convertView.findViewById(R.id.attendance_item_tv_date);
			holder.tvWeek = (TextView) convertView.findViewById(R.id.attendance_item_tv_week);
			holder.tvBegintime = (TextView) convertView.findViewById(R.id.attendance_item_tv_begintime);
			holder.tvEndtime = (TextView) convertView.findViewById(R.id.attendance_item_tv_endtime);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.attendance_item_tv_status);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AttendanceTodayInfo dayData = getItem(position);
		// Both the date text and the weekday come from getSignDate; the date is passed through
		// AttendanceUtil.subSting with 10.
		holder.tvDate.setText(AttendanceUtil.subSting(dayData.getSignDate(), 10));
		holder.tvWeek.setText(DateUtils.getWeekday(dayData.getSignDate()));
		// The resource string works as a format pattern, with the time from
		// AttendanceUtil.getSignInTime inserted; the sign-out line below uses the same helper.
		holder.tvBegintime
				.setText(String.format(
						MainApplication.getInstance().getResources().getString(R.string.attendance_begin_time),
						AttendanceUtil.getSignInTime(dayData.getSigninTime())));
		holder.tvEndtime
				.setText(String.format(
						MainApplication.getInstance().getResources().getString(R.string.attendance_end_time),
						AttendanceUtil.getSignInTime(dayData.getSignoutTime())));
		// The status label is mapped from getTodayStatus by AttendanceUtil.getAttendanceStatus.
		holder.tvStatus.setText(AttendanceUtil.getAttendanceStatus(dayData.getTodayStatus()));
		return convertView;
	}

	class ViewHolder {
		TextView tvDate;
		TextView tvWeek;
		TextView tvBegintime;
		TextView tvEndtime;
		TextView tvStatus;
	}
}
