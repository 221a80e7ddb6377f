/*
 * Lists call records as checkable rows for picking calls, each showing a day header, time,
 * direction, duration and a check mark drawn as a text view's background. As in the call detail
 * list, records must arrive ordered so that same-day records sit together. The date and duration
 * format strings are loaded once in the constructor. The check state lives on each
 * CallRecordDetail and the adapter only reads it, so selection changes go through the model
 * followed by notifyDataSetChanged.
 */
package com.elvania.crm.adapter.call;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvania.crm.data.model.call.CallRecordDetail;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DateUtils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 问题反馈list adapter
 */
public class CallFeedbackRecordListAdapter extends BaseAdapter {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Used only to compare the days of neighbouring records; the header itself shows a fixed
	 * label.
	 */
	private String dateFormat;

	private String durationFormat;

	private List<CallRecordDetail> items = new ArrayList<CallRecordDetail>();

	private int layoutId;

	public CallFeedbackRecordListAdapter(List<CallRecordDetail> items, int layoutId) {

		dateFormat = MainApplication.getInstance().getContext().getResources().getString(R.string.call_locale_format);
		durationFormat = MainApplication.getInstance().getContext().getResources().getString(R.string.call_detail_duration);
		// Copies into the owned list; the argument must be non-null here, while setItems treats
		// null as empty.
		this.items.addAll(items);
		this.layoutId = layoutId;
	}

	public List<CallRecordDetail> getItems() {
		return items;
	}

	public void setItems(List<CallRecordDetail> items) {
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
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		if (convertView == null) {
			LayoutInflater inflater = MainApplication.getInstance().getInflater();
			convertView = inflater.inflate(layoutId, null);

			viewHolder = new ViewHolder();
			viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tv_call_detail_date);
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_call_detail_time);
			viewHolder.tvType = (TextView) convertView.findViewById(R.id.tv_call_detail_type);
			viewHolder.tvDuration = (TextView) convertView.findViewById(R.id.tv_call_detail_duration);
			viewHolder.cbLock = (TextView) convertView.findViewById(R.id.iv_lock);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// Resets a recycled row's check mark before it is rebound.
			viewHolder.cbLock.setBackgroundResource(R.mipmap.unchecked);
		}

		final CallRecordDetail callRecordDetail = items.get(position);

		// first set date
		String createdDate = DateUtils.getDateString(new Date(Long.valueOf(callRecordDetail.getCreatedDate())), dateFormat);
		// A header appears above the first row and wherever the formatted day differs from the
		// previous record's. It shows the same fixed label in both cases.
		if (position > 0) {
			CallRecordDetail preCallRecordDetail = items.get(position - 1);
			String preCreatedDate = DateUtils.getDateString(new Date(Long.valueOf(preCallRecordDetail.getCreatedDate())), dateFormat);
			if (preCreatedDate.equals(createdDate)) {
				viewHolder.tvDate.setVisibility(View.GONE);
			} else {
				viewHolder.tvDate.setVisibility(View.VISIBLE);
				viewHolder.tvDate.setText("今天");
			}

		} else {
			viewHolder.tvDate.setVisibility(View.VISIBLE);
			viewHolder.tvDate.setText("今天");
		}

		// second time
		String createTime = DateUtils.getDateString(new Date(Long.valueOf(callRecordDetail.getCreatedDate())), "HH:mm");
		viewHolder.tvTime.setText(createTime);

		// third call type
		viewHolder.tvType.setText(callRecordDetail.isCallOut()?R.string.call_detail_call_out:R.string.call_detail_call_in);

		//call duration
		long duration = callRecordDetail.getDuration();
		// The duration is split the same way as in the detail list: 125 seconds gives 0, 2 and 5.
		// A value of zero or less shows the not-connected text.
		if (duration > 0) {
			long hour = duration/3600l;
			long mimute = (duration%3600l)/60l;
			long senconds = (duration%3600l)%60l;
			viewHolder.tvDuration.setText(String.format(durationFormat, hour, mimute, senconds));
		} else {
			viewHolder.tvDuration.setText(R.string.call_detail_no_connect);
		}
		// Applied on every bind after the recycle reset, so the row ends up matching its record's
		// isChecked.
		viewHolder.cbLock.setBackgroundResource(callRecordDetail.isChecked() ? R.mipmap.checked : R.mipmap.unchecked);

		return convertView;
	}

	class ViewHolder {

		TextView tvDate;

		TextView tvTime;

		TextView tvType;

		TextView tvDuration;

		TextView cbLock;

	}
}
