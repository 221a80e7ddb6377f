/*
 * Backs the swipeable task list: each row shows a task's title, due date and status, and a swipe
 * reveals edit, discuss and delete actions. SwipeLayoutAdapter calls setContentView for the row
 * and setActionView for the action strip; both read tasks from taskList, which refreshData
 * replaces. Tapping the status lets the user pick a new one, saves it on the server and then
 * updates the row and the local task. In edit mode rows show selection icons, and the ids held in
 * selectedIds decide each row's background and icon.
 */
package com.elvania.crm.adapter.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.task.ScheduleTask;
import com.elvania.crm.fragment.TaskFragment2;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.TaskAlarmManager;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.task.TaskUtils;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class TaskListAdapter extends SwipeLayoutAdapter {

    private FragmentActivity mContext;

    /**
     * Owned by the adapter; refreshData copies into it and getTaskList copies out of it.
     */
    private List<ScheduleTask> taskList;

    private SwipeLayoutAdapter.ItemClickListener itemCliclListener;

    /**
     * Ids the caller marked as selected; cleared by refreshData and resetAllSelectedIds.
     */
    private List<Long> selectedIds = new ArrayList<Long>();

    /**
     * When false, rows have no action strip and the status can't be tapped.
     */
    private boolean canEdit = true;

    /**
     * Formats each row's end time as year-month-day without the time of day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private TaskFragment2 taskFragment2;

    private boolean isRequesting;

    /**
     * Set by the host; in edit mode rows show the selection icon and the status isn't tappable.
     */
    private boolean isEdit;

    /**
     * Passed to TaskUtils with status changes and deletes; only the first constructor sets it.
     */
    private String module;

    public TaskListAdapter(Context context, SwipeLayoutAdapter.ItemClickListener itemCliclListener,
            TaskFragment2 taskFragment2, String module) {
        // Row layout, action strip layout and the screen width go to the swipe base class.
        super(context, R.layout.task_list_item, R.layout.task_list_action, DisplayUtil.getWindowWidth());
        mContext = (FragmentActivity) context;
        taskList = new ArrayList<ScheduleTask>();
        this.itemCliclListener = itemCliclListener;
        this.taskFragment2 = taskFragment2;
        this.module = module;
    }

    public TaskListAdapter(Context context, SwipeLayoutAdapter.ItemClickListener itemCliclListener, boolean canEdit,
            TaskFragment2 taskFragment2) {
        // A read-only list gets a plain frame layout in place of the action buttons, so
        // setActionView has nothing to wire.
        super(context, R.layout.task_list_item, !canEdit ? R.layout.frame_layout : R.layout.task_list_action,
                DisplayUtil.getWindowWidth());
        this.canEdit = canEdit;
        mContext = (FragmentActivity) context;
        taskList = new ArrayList<ScheduleTask>();
        this.itemCliclListener = itemCliclListener;
        this.taskFragment2 = taskFragment2;
    }

    @Override
    public int getCount() {
        // Guards against a null list, though both constructors create one.
        return taskList == null ? 0 : taskList.size();
    }

    @Override
    public ScheduleTask getItem(int position) {
        return taskList == null ? null : taskList.get(position);
    }

    @Override
    public long getItemId(int position) {
        ScheduleTask item = getItem(position);
        // The task's own id, or 0 for a null entry; the discuss action sends this id.
        return item != null ? item.getId() : 0;
    }

    class ViewHolder {
        ImageView ivSelect;

        TextView tvName;

        TextView tvTime;

        TextView tvStatus;

        /**
         * Views are looked up anew on each bind, since setContentView builds a fresh holder every
         * time instead of keeping one in the view's tag.
         */
        public ViewHolder(View convertView) {
            ivSelect = (ImageView) convertView.findViewById(R.id.iv_select);
            tvName = (TextView) convertView.findViewById(R.id.tv_name);
            tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
        }
    }

    /**
     * Bound to one task per bind; it changes that task in place and repaints the tapped status
     * view.
     */
    class OnStatusClickListener implements View.OnClickListener {

        private ScheduleTask task;

        public OnStatusClickListener(ScheduleTask task) {
            this.task = task;
        }

        @Override
        public void onClick(View v) {
            final TextView tvStatus = (TextView) v;
            TaskUtils.selectStatus(mContext, new TaskUtils.OnSelectStatusListener() {
                @Override
                public void onComplete(final int status, final int strResId) {
                    // The row only changes after the server accepts the new status; a failure
                    // leaves it as it was and shows a failure toast.
                    TaskUtils.changeServerTaskStatus(mContext, task.getId(), status, new TaskUtils.OperationListener() {
                        @Override
                        public void onSuccess() {
                            int color = Color.parseColor("#0092da");
                            tvStatus.setText(strResId);
                            tvStatus.setTextColor(color);
                            Drawable right = mContext.getResources().getDrawable(R.mipmap.more_down_blue);
                            // setCompoundDrawables uses the drawable's bounds, so they are set to
                            // its natural size first.
                            right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
                            tvStatus.setCompoundDrawables(null, null, right, null);
                            TaskUtils.changeLocalTaskStatus(task, status, null);
                            Utils.showToast("修改任务状态成功");
                            // The local copy's update time becomes now, formatted down to seconds.
                            task.setUpdatedDate(DateUtils.getDateString(new Date(), "yyyy-MM-dd HH:mm:ss"));
                            // 按更新时间排序时重新加载列表
                            if (taskFragment2.orderBy.equals("UP")) {
                                taskFragment2.loadData(true);
                            }
                        }

                        @Override
                        public void onError() {
                            Utils.showToast("修改任务状态失败");
                        }
                    }, module);
                }
            });
        }

    }

    /**
     * Maps progress to a label: 0 not started, 1 executing, 2 finished; any other value keeps the
     * executing label. The status color and arrow are the same for every state.
     */
    private void setStatus(TextView tvStatus, TextView tvName, ScheduleTask task) {
        int strResId = R.string.task_executing;
        int nameColor = mContext.getResources().getColor(R.color.dark_gray);
        int statusColor = Color.parseColor("#0092da");
        Drawable right = mContext.getResources().getDrawable(R.mipmap.more_down_blue);
        right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
        int progress = task.getProgress();
        switch (progress) {
            case 0:
                strResId = R.string.task_unstart;
                break;
            case 1:
                strResId = R.string.task_executing;
                break;
            case 2:
                strResId = R.string.task_finish;
                break;
        }
        // 未完成且已过期的任务名称标红
        if (progress != 2) {
            // Example: a task with progress 1 whose end time was yesterday gets a red title, while
            // the same task with progress 2 keeps the dark gray title.
            if (task.getEndTime() < new Date().getTime()) {
                nameColor = Color.RED;
            }
        }
        tvStatus.setText(strResId);
        tvStatus.setTextColor(statusColor);
        tvStatus.setCompoundDrawables(null, null, right, null);
        tvName.setTextColor(nameColor);
    }

    public void refreshData(List<ScheduleTask> taskList) {
        // The list is cleared and then refilled from the argument, so a null argument leaves it
        // empty.
        this.taskList.clear();
        if (taskList != null) {
            this.taskList.addAll(taskList);
        }
        // 可以直接刷新提醒。
        TaskAlarmManager.setTaskAlarm(taskList);
        this.notifyDataSetChanged();
        // Every refresh also drops the selection.
        selectedIds.clear();
    }

    public List<ScheduleTask> getTaskList() {
        // Returns a copy, so callers can change it without touching the adapter's rows.
        List<ScheduleTask> taskList = new ArrayList<ScheduleTask>();
        taskList.addAll(this.taskList);
        return taskList;
    }

    public void setSelectedId(long id) {
        // No duplicate check; adding an id twice stores it twice until resetAllSelectedIds or
        // refreshData clears the list.
        selectedIds.add(id);
    }

    public List<Long> getSelectedIds() {
        // Returns the live list, so changes the caller makes alter which rows show as selected.
        return selectedIds;
    }

    public void resetAllSelectedIds() {
        selectedIds.clear();
    }

    public void setIsEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    public boolean getIsRequesting() {
        return isRequesting;
    }

    @Override
    public void setContentView(final View convertView, final int position, final HorizontalScrollView parent) {
        ViewHolder holder = new ViewHolder(convertView);
        final ScheduleTask task = getItem(position);
        if (task != null) {
            // In edit mode the status listener is cleared, so a tap there doesn't open the status
            // picker while selecting.
            if (isEdit) {
                holder.ivSelect.setVisibility(View.VISIBLE);
                holder.tvStatus.setOnClickListener(null);
            } else {
                holder.ivSelect.setVisibility(View.GONE);
                // In normal mode the status is tappable only when the list is editable.
                if (canEdit) {
                    holder.tvStatus.setOnClickListener(new OnStatusClickListener(task));
                }
            }
            holder.tvName.setText(task.getTitle());
            // getEndTime is in epoch milliseconds, and only its date part is shown.
            holder.tvTime.setText(dateFormat.format(new Date(task.getEndTime())));
            setStatus(holder.tvStatus, holder.tvName, task);
            //选择状态根据是不是选中设置背景色和图标
            if (selectedIds.contains(task.getId())) {
                convertView.setBackgroundResource(R.color.common_list_selected);
                holder.ivSelect.setImageResource(R.mipmap.selected);
            } else {
                convertView.setBackgroundResource(R.drawable.bg_list_active);
                holder.ivSelect.setImageResource(R.mipmap.unselect);
            }
        }

        // A row tap passes the task to the host and then scrolls the swipe container back to 0,
        // closing the action strip if it is open.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (itemCliclListener != null) {
                    itemCliclListener.onItemClick(convertView, task, position);
                    parent.smoothScrollTo(0, 0);
                }
            }
        });

        // Returning false leaves long presses unconsumed.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });

    }

    @Override
    public void setActionView(final View actionView, final int position, final HorizontalScrollView parent) {
        // Read-only lists got the empty frame layout, which has no action views to look up.
        if (canEdit) {

            TextView tvEdit = (TextView) actionView.findViewById(R.id.action_0);
            TextView tvDiscuss = (TextView) actionView.findViewById(R.id.action_1);
            TextView tvDelete = (TextView) actionView.findViewById(R.id.action_2);

            tvEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemCliclListener != null) {
                        // Edit reuses the row click listener but passes the action view instead of
                        // the row.
                        itemCliclListener.onItemClick(actionView, getItem(position), position);
                        parent.smoothScrollTo(0, 0);
                    }
                }
            });

            tvDiscuss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parent.smoothScrollTo(0, 0);
                    // getItemId gives the task id, which opens the comment screen for that task.
                    TaskUtils.toTaskCommentActivity(mContext, getItemId(position));
                }
            });

            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current user's id goes with the delete request.
                    TaskUtils.deleteTask(mContext, getItem(position), DataUtils.getUserId(),
                            new TaskUtils.OperationListener() {
                        @Override
                        public void onSuccess() {
                            parent.smoothScrollTo(0, 0);
                            // On success the row is removed by the position captured at bind time,
                            // and the list redraws.
                            taskList.remove(position);
                            TaskListAdapter.this.notifyDataSetChanged();
                            Utils.showToast(R.string.common_delete_success);
                        }

                        @Override
                        public void onError() {
                            // Any failure is reported as a missing permission.
                            Utils.showToast(R.string.task_delete_no_permission);
                        }
                    }, module);
                }
            });
        }
    }
}
