/*
 * Feeds one day's schedule list into a swipe-to-reveal list. Each row has a content view with
 * start time and title, and an action view with Edit and Delete buttons. Every tap first scrolls
 * the row's HorizontalScrollView back to 0, closing the swipe, before opening detail, edit or a
 * delete confirmation. A confirmed delete posts a "delete" request. On success it removes the row
 * from the list and asks CalendarActivity to recount the deleted entry's month so the grid markers
 * update.
 */
package com.elvania.crm.activity.calendar;

import android.graphics.Color;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.calendar.bizs.calendars.DPCManager;
import com.calendar.entities.DPInfo;
import com.google.gson.Gson;
import com.elvania.crm.data.model.schedule.Prarams;
import com.elvania.crm.data.model.schedule.Schedlue;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class CalendarAdapter extends SwipeLayoutAdapter<String>  {
	
	/**
	 * Typed as CalendarActivity rather than Context so rows can read itemId and itemName and
	 * trigger getScheduleCount.
	 */
	private CalendarActivity activity;
	private List<Schedlue> items;
	
	/**
	 * Only replaces the list reference; the caller must call notifyDataSetChanged afterwards.
	 */
	public void setItems(List<Schedlue> items) {
		this.items = items;
	}

	public CalendarAdapter(CalendarActivity activity, List<Schedlue> items) {
		super(activity, R.layout.calendar_item, R.layout.customer_list_action,
				DisplayUtil.getWindowWidth());
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the empty view can show.
		return items != null ? items.size() : 0;
	}

	@Override
	public Schedlue getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so they shift when an entry is removed.
		return position;
	}

	@Override
	public void setContentView(View contentView, final int position, final HorizontalScrollView parent) {
		ViewHolder holder = new ViewHolder(contentView);
		final Schedlue item = getItem(position);
		if (item != null) {
			// Only hours and minutes are shown, because the list always holds a single day.
			holder.tvTime.setText(DateUtils.getDateString(new Date(item.getStartTime()), "HH:mm"));
			holder.tvContent.setText(item.getTitle());
			contentView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					parent.smoothScrollTo(0, 0);
					CalendarDetailActivity.create(activity, 0, item, activity.getItemId(), activity.getItemName());
				}
			});
		}
	}


	
	@Override
	public void setActionView(View actionView, int position, final HorizontalScrollView parent) {
		// action_0 becomes Edit and action_1 becomes Delete, each with its own background colour
		// and click handler.
		final Schedlue item = getItem(position);
		TextView tvEdit = (TextView) actionView.findViewById(R.id.action_0);
		tvEdit.setText("编辑");
		tvEdit.setBackgroundColor(Color.parseColor("#0092db"));
		tvEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				parent.smoothScrollTo(0, 0);
				CalendarUpdateActivity.update(activity, 0, item, activity.getItemId(), activity.getItemName());
			}
		});
		TextView tvDelete = (TextView) actionView.findViewById(R.id.action_1);
		tvDelete.setText("删除");
		tvDelete.setBackgroundColor(Color.parseColor("#ff5353"));
		actionView.findViewById(R.id.action_1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				parent.smoothScrollTo(0, 0);
				deleteDialog(item);
			}
		});
	}
	
	/**
	 * The delete runs only from the confirm button, after the dialog is dismissed.
	 */
	private void deleteDialog(final Schedlue item) {
		
		final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
		confirmDialog.setMessageText("确认删除日程："+item.getTitle()+"?");
		confirmDialog.setCenter(true);
		confirmDialog.setmCancelText(activity.getString(R.string.cancel));
		confirmDialog.setShowConfirm(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				confirmDialog.dismiss();
				delete(item);
			}
		});
		confirmDialog.show();
	}

	/**
	 * The request body is {"calendar.id": id} under the "delete" query. The reply is parsed as a
	 * Schedlue but serves only as a success signal.
	 */
	private void delete(final Schedlue item) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("calendar.id", item.getId());
		Prarams prarams = new Prarams("delete", data);
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("data", new Gson().toJson(prarams));
		
		HttpRequestProxy.getInstance().request(Schedlue.class,
				R.string.action_calendar_executedto, paramsMap, new SubRequestCallback<Schedlue>() {

					@Override
					public void success(Schedlue schedlue) {
						// Removes by equals from the list this adapter shares with
						// CalendarActivity, then redraws the rows.
						items.remove(item);
						CalendarAdapter.this.notifyDataSetChanged();
						Utils.showToast("删除成功");
						
						// The recount uses the deleted entry's own month, taken from its start
						// time, and the corners of that month's 6x7 grid. getScheduleCount drops
						// the reply if MonthView now shows a different month.
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(new Date(item.getStartTime()));
						DPInfo[][] infos = DPCManager.getInstance().obtainDPInfo(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
						activity.getScheduleCount(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, infos[0][0], infos[5][6]);
					}

					// On an error or failure nothing changes, and the row stays in the list.
					@Override
					public void responseError(int resultCode, String errorMessage) {

					}

					@Override
					public void serverFailure(RetrofitError error) {
					}
				}, true);
	}

	/**
	 * Looks up the time and title views inside one calendar_item row.
	 */
	class ViewHolder {
		private TextView tvTime;
		private TextView tvContent;

		public ViewHolder(View contentView) {
			tvTime = (TextView) contentView.findViewById(R.id.tv_time);
			tvContent = (TextView) contentView.findViewById(R.id.tv_content);
		}
	}


}
