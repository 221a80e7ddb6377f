/*
 * Renders call history records as list rows, placing a date header only above the first record of
 * each day. The constructor loads the date and duration format strings from app resources once.
 * getView then fills each row from its record: date header, time, direction, counterpart number,
 * contact name, duration and a recording player. Each player view holds its row position in its
 * tag and uses the single click listener given to setOnClickListener. The player's play state and
 * progress are read back from the record on every bind.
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
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.RecordPlayerView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallDetailAdapter extends BaseAdapter {

	/**
	 * Resource-defined pattern for the per-day header; comparing two formatted strings decides
	 * whether two records fall on the same day.
	 */
	private String dateFormat;

	/**
	 * Format that takes hour, minute and second as three arguments; it is filled in getView.
	 */
	private String durationFormat;

	private List<CallRecordDetail> items = new ArrayList<CallRecordDetail>();

	private int layoutId;

	/**
	 * One listener shared by every row's player; a handler tells rows apart by the Integer
	 * position stored in the view's tag.
	 */
	private View.OnClickListener onClickListener;

	public CallDetailAdapter(List<CallRecordDetail> items, int layoutId) {

		dateFormat = MainApplication.getInstance().getContext().getResources().getString(R.string.call_locale_format);
		durationFormat = MainApplication.getInstance().getContext().getResources().getString(R.string.call_detail_duration);
		this.items.addAll(items);
		this.layoutId = layoutId;
	}

	public void setOnClickListener(View.OnClickListener onClickListener){
		this.onClickListener = onClickListener;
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
			viewHolder.tvNumber = (TextView) convertView.findViewById(R.id.tv_call_detail_number);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_call_detail_name);
			viewHolder.tvDuration = (TextView) convertView.findViewById(R.id.tv_call_detail_duration);
			viewHolder.ivVoiceFile = (RecordPlayerView) convertView.findViewById(R.id.im_call_detail_voice_opera);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final CallRecordDetail callRecordDetail = items.get(position);

		// first set date
		String createdDate = DateUtils.getDateString(new Date(Long.valueOf(callRecordDetail.getCreatedDate())), dateFormat);
		// The header shows only when this record's formatted day differs from the previous
		// record's, so the list must already be ordered with same-day records next to each other.
		// For example, two records at 09:10 and 15:40 on the same day get a single header, placed
		// above the first.
		if (position > 0) {
			CallRecordDetail preCallRecordDetail = items.get(position - 1);
			String preCreatedDate = DateUtils.getDateString(new Date(Long.valueOf(preCallRecordDetail.getCreatedDate())), dateFormat);
			if (preCreatedDate.equals(createdDate)) {
				viewHolder.tvDate.setVisibility(View.GONE);
			} else {
				viewHolder.tvDate.setVisibility(View.VISIBLE);
				viewHolder.tvDate.setText(createdDate);
			}

		} else {
			// Position 0 always starts a new day group.
			viewHolder.tvDate.setVisibility(View.VISIBLE);
			viewHolder.tvDate.setText(createdDate);
		}

		// second time
		String createTime = DateUtils.getDateString(new Date(Long.valueOf(callRecordDetail.getCreatedDate())), "HH:mm");
		viewHolder.tvTime.setText(createTime);

		// third call type
		viewHolder.tvType.setText(callRecordDetail.isCallOut()?R.string.call_detail_call_out:R.string.call_detail_call_in);

		// contact phone
		String number;
		// Outgoing calls show the number that was dialed; incoming calls show the number that
		// called.
		if(callRecordDetail.isCallOut()){
			number = callRecordDetail.getCalleeNbr();
		} else {
			number = callRecordDetail.getCallerNbr();
		}
		if(StringUtils.hasLength(number)){
			viewHolder.tvNumber.setText(StringUtils.formatPhoneNumber(number));
		} else {
			viewHolder.tvNumber.setText("");
		}

		// contact name
		viewHolder.tvName.setText(callRecordDetail.getContactName());

		//call duration
		long duration = callRecordDetail.getDuration();
		// The duration is split as seconds into hours, minutes and seconds, so 3725 gives 1, 2 and
		// 5. A value of zero or less shows the not-connected text instead.
		if (duration > 0) {
			long hour = duration/3600l;
			long mimute = (duration%3600l)/60l;
			long senconds = (duration%3600l)%60l;
			viewHolder.tvDuration.setText(String.format(durationFormat, hour, mimute, senconds));
		} else {
			viewHolder.tvDuration.setText(R.string.call_detail_no_connect);
		}

		// The player is shown only when the status literally equals CONNECT and the call has a
		// recording.
		if("CONNECT".equals(callRecordDetail.getStatus())
				&& callRecordDetail.getIsRecord()){
			viewHolder.ivVoiceFile.setVisibility(View.VISIBLE);
		} else {
			viewHolder.ivVoiceFile.setVisibility(View.GONE);
		}
		viewHolder.ivVoiceFile.setTag(position);
		viewHolder.ivVoiceFile.setOnClickListener(onClickListener);
		// Play state and progress live on the record, so a recycled player view is reset to its
		// current record and does not keep another row's playback.
		viewHolder.ivVoiceFile.setStatusAndProgress(callRecordDetail.getStatusPlay(), callRecordDetail.getProgress());

		return convertView;
	}

	class ViewHolder {

		TextView tvDate;

		TextView tvTime;

		TextView tvType;

		TextView tvNumber;

		TextView tvName;

		TextView tvDuration;

		RecordPlayerView ivVoiceFile;
	}
}
