/*
 * Lists ScheduleTask candidates, each showing a title and a manager name, and reuses rows through
 * a ViewHolder kept in the row's tag. The manager text comes from the task's own name. When only a
 * manager id is present, it comes from DataUtils.getEmployeeName. The list is held by reference
 * and may be null, which counts as no rows.
 */
package com.elvania.crm.adapter.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvania.crm.data.model.task.ScheduleTask;
import com.elvania.crm.util.DataUtils;
import com.elvania.saas.crm.R;

import java.util.List;

/**
 * Rows of the tasks that can be chosen as the parent of a task: title and manager.
 */
public class TaskSelectParentAdapter extends BaseAdapter {
    private Context            mContext;
    private List<ScheduleTask> taskList;

    public TaskSelectParentAdapter(Context context, List<ScheduleTask> taskList) {
        this.mContext = context;
        // The list is kept as given, not copied, and may be null.
        this.taskList = taskList;
    }

    /**
     * Does not call notifyDataSetChanged; the caller refreshes after swapping the list.
     */
    public void setTaskList(List<ScheduleTask> taskList) {
        this.taskList = taskList;
    }

    @Override
    public int getCount() {
        return taskList == null ? 0 : taskList.size();
    }

    @Override
    public ScheduleTask getItem(int position) {
        // There is no null or range check here, so a position outside the list throws from
        // List.get.
        return taskList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The row is inflated once per new row, with the parent passed only for layout params.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.task_select_parent_item, parent, false);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.task_parent_title);
            holder.tvManager = (TextView) convertView.findViewById(R.id.task_parent_manager);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ScheduleTask task = getItem(position);
        // A null title shows empty text so the recycled row drops the previous one.
        holder.tvTitle.setText(task.getTitle() == null ? "" : task.getTitle());
        String manager = task.getManagerName();
        // The lookup runs only when the task has an id but no name. With neither, or when the
        // lookup also gives null, the row shows empty text.
        if (manager == null && task.getManagerId() != null) {
            manager = DataUtils.getEmployeeName(task.getManagerId());
        }
        holder.tvManager.setText(manager == null ? "" : manager);
        return convertView;
    }

    /**
     * Holds the two text views of one row, found once at inflation and then read from the row's
     * tag.
     */
    class ViewHolder {
        TextView tvTitle;
        TextView tvManager;
    }
}
