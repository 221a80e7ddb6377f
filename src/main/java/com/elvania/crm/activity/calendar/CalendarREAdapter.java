/*
 * Adapts a mixed list of day items for a ListView, telling the three kinds apart with instanceof
 * at bind time and reading time, kind label and title from each; CalendarReActivity fills it with
 * setItems and reads rows back with getItem on tap.
 */
package com.elvania.crm.activity.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvania.crm.data.model.task.ScheduleTask;
import com.elvania.crm.util.DateUtils;

import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows of one calendar day: schedules (Schedlues), tasks due that day (ScheduleTask) and leave or
 * trip approvals (ApprovalEntity), each with its time, its kind and its title.
 */
public class CalendarREAdapter extends BaseAdapter {
    private Context      mContext;
    private List<Object> items = new ArrayList<Object>();

    public CalendarREAdapter(Context context, List<?> items) {
        this.mContext = context;
        setItems(items);
    }

    /**
     * Copies into a fresh list so later changes to the caller's list do not reach the shown rows;
     * null gives an empty list. Callers still need notifyDataSetChanged afterwards.
     */
    public void setItems(List<?> items) {
        this.items = new ArrayList<Object>();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable id; the position serves as one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates only when no recycled view is given and keeps the three TextViews in its tag,
        // so rebinding skips the lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.calendar_re_item, parent, false);
            holder = new ViewHolder();
            holder.tvTime = (TextView) convertView.findViewById(R.id.calendar_re_item_time);
            holder.tvKind = (TextView) convertView.findViewById(R.id.calendar_re_item_kind);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.calendar_re_item_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Object item = getItem(position);
        Long time = null;
        String kind = "";
        String title = null;
        boolean allDay = false;
        // Schedules show their start time, tasks their end time as the due time, approvals their
        // start; an item of any other class gets blank time, kind and title.
        if (item instanceof Schedlues) {
            Schedlues schedlue = (Schedlues) item;
            time = schedlue.getStartTime();
            kind = "日程";
            title = schedlue.getTitle();
            // The flag is a string: "true" in any case or "1" mark a whole-day schedule, which
            // shows "全天" in place of a time.
            allDay = "true".equalsIgnoreCase(schedlue.getAllDay()) || "1".equals(schedlue.getAllDay());
        } else if (item instanceof ScheduleTask) {
            ScheduleTask task = (ScheduleTask) item;
            time = task.getEndTime();
            kind = "任务";
            title = task.getTitle();
        } else if (item instanceof ApprovalEntity) {
            ApprovalEntity approval = (ApprovalEntity) item;
            time = approval.getStartTime();
            kind = "审批";
            // For a name "A" with state "B" the title is "A（B）"; with no state it is just "A".
            title = approval.getName() + (approval.getStateDes() == null ? "" : "（" + approval.getStateDes() + "）");
        }
        holder.tvTime.setText(allDay ? "全天" : (time == null ? "" : DateUtils.getDateString(new Date(time), "HH:mm")));
        holder.tvKind.setText(kind);
        holder.tvTitle.setText(title == null ? "" : title);
        return convertView;
    }

    class ViewHolder {
        TextView tvTime;
        TextView tvKind;
        TextView tvTitle;
    }
}
