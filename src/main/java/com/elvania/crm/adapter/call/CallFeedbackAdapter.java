/*
 * Lists dial problems as checkable rows, each showing a problem id with a trailing separator, its
 * description, and a check mark drawn as the background of a text view. The checked state is read
 * from each DialProblem and is never changed by the adapter. Toggling a row therefore means
 * changing the model item and then calling notifyDataSetChanged or setItems.
 */
package com.elvania.crm.adapter.call;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvania.crm.data.model.call.DialProblem;
import com.elvania.crm.storage.MainApplication;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 问题反馈列表 adapter
 */
public class  CallFeedbackAdapter extends BaseAdapter {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	private String dateFormat;

	private String durationFormat;

	private List<DialProblem> items = new ArrayList<DialProblem>();

	private int layoutId;

	public CallFeedbackAdapter(List<DialProblem> items, int layoutId) {

		dateFormat = MainApplication.getInstance().getContext().getResources().getString(R.string.call_locale_format);
		durationFormat = MainApplication.getInstance().getContext().getResources().getString(R.string.call_detail_duration);
		// Copies into the owned list; the argument must be non-null here, while setItems treats
		// null as empty.
		this.items.addAll(items);
		this.layoutId = layoutId;
	}

	public List<DialProblem> getItems() {
		return items;
	}

	public void setItems(List<DialProblem> items) {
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
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		if (convertView == null) {
			LayoutInflater inflater = MainApplication.getInstance().getInflater();
			convertView = inflater.inflate(layoutId, null);

			viewHolder = new ViewHolder();
			viewHolder.tvProblemId = (TextView) convertView.findViewById(R.id.tv_call_problem_id);
			viewHolder.tvProblemInfo = (TextView) convertView.findViewById(R.id.tv_call_problem_info);
			viewHolder.cbLock = (TextView) convertView.findViewById(R.id.iv_lock);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.cbLock.setBackgroundResource(R.mipmap.unchecked);
		}

		DialProblem dialProblem = items.get(position);
		viewHolder.tvProblemId.setText(dialProblem.getProblemId() + "、");
		viewHolder.tvProblemInfo.setText(dialProblem.getDescn());
		// The background is taken from the model on every bind, so a recycled row shows its
		// current item's state regardless of the reset above.
		viewHolder.cbLock.setBackgroundResource(dialProblem.isChecked() ? R.mipmap.checked:R.mipmap.unchecked);

		return convertView;
	}

	class ViewHolder {

		TextView tvProblemId;

		TextView tvProblemInfo;

		TextView cbLock;

	}
}
