/*
 * Shows a list of task reminders, one per task delivered in a serialized "task" extra, and lets
 * the user dismiss each one or mark it complete. onCreate seeds the shared tasks list with the
 * launching task, and onNewIntent appends later tasks unless one with the same id is already
 * listed. Row buttons act through MyOnClickListener, which cancels that task's notification,
 * removes the task from the list and calls setData. setData finishes the activity once the list is
 * empty.
 */
package com.elvania.crm.activity.task;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.crm.data.model.task.ScheduleTask;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.NotificationUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.task.TaskUtils;
import com.elvania.saas.crm.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 任务通知界面
 */
public class TaskNotifyActivity extends FragmentActivity {
    ListView list;

    MyAdapter mAdapter;

    /**
     * Shared by reference with the adapter, so removals made by the click listener are what the
     * list shows after setData.
     */
    List<ScheduleTask> tasks = new ArrayList<ScheduleTask>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.task_notify);
        list = (ListView) findViewById(R.id.task_notify_list);
        ScheduleTask task = (ScheduleTask) this.getIntent().getSerializableExtra("task");
        tasks.add(task);
        setData();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification with id 0 once the screen is up; notifications of single tasks
        // are cancelled by task id in the click listener.
        notificationManager.cancel(0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ScheduleTask newTask = (ScheduleTask) intent.getSerializableExtra("task");
        // A repeated task is dropped by comparing ids as long values, so two ScheduleTask objects
        // with id 42 count as the same. The early return also skips setData, and the list is not
        // refreshed.
        for (ScheduleTask oldTask : tasks) {
            if (oldTask.getId().longValue() == newTask.getId().longValue())
                return;
        }
        tasks.add(newTask);
        setData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    class MyAdapter extends BaseAdapter {
        Context context;
        List<ScheduleTask> tasks;

        public MyAdapter(Context context, List<ScheduleTask> tasks) {
            this.context = context;
            this.tasks = tasks;
        }

        public void setTask(List<ScheduleTask> tasks) {
            this.tasks = tasks;
        }

        @Override
        public int getCount() {
            // Counts zero when no list is set, so the ListView draws no rows instead of failing.
            return tasks == null ? 0 : tasks.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public View getView(final int pos, View view, ViewGroup arg2) {
            ConvertView convertView = null;
            // A row view is inflated only when none is recycled. Its child views are cached in a
            // ConvertView tag, so reused rows skip findViewById.
            if (view == null) {
                view = View.inflate(context, R.layout.task_notify_item, null);
                convertView = new ConvertView();
                convertView.title = (TextView) view.findViewById(R.id.task_title);
                convertView.time = (TextView) view.findViewById(R.id.task_time);
                convertView.btnOk = view.findViewById(R.id.btn_task_ok);
                convertView.btnCompleted = view.findViewById(R.id.btn_task_complete);
                view.setTag(convertView);
            } else
                convertView = (ConvertView) view.getTag();
            ScheduleTask task = tasks.get(pos);
            // 只有负责人或创建人可以完成已锁定的任务
            Long userId = DataUtils.getUserId();
            // Unlocked tasks ("N") always show the complete button. Otherwise it shows only when
            // the current user is the manager or the creator. If any of the three ids is null,
            // neither branch runs and the button keeps whatever visibility the reused row view
            // last had.
            if ("N".equals(task.getIsLocked())) {
                convertView.btnCompleted.setVisibility(View.VISIBLE);
            } else if (userId != null && task.getManagerId() != null && task.getCreatedBy() != null) {
                if (userId.longValue() == task.getManagerId().longValue()
                        || userId.longValue() == task.getCreatedBy().longValue()) {
                    convertView.btnCompleted.setVisibility(View.VISIBLE);
                } else {
                    convertView.btnCompleted.setVisibility(View.GONE);
                }
            }
            // The pattern gives year/month/day, the short weekday name in the default locale, and
            // 24-hour time.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd E HH:mm");
            String time = format.format(task.getEndTime());
            convertView.title.setText(task.getTitle());
            convertView.time.setText(time);
            // New listeners are bound on every getView, so a recycled row always acts on the task
            // it now shows.
            convertView.btnOk.setOnClickListener(new MyOnClickListener(task));
            convertView.btnCompleted.setOnClickListener(new MyOnClickListener(task));
            return view;
        }

    }

    class ConvertView {
        TextView title;

        TextView time;

        View btnOk, btnCompleted;
    }

    /**
     * Holds the task of one row. Both buttons share this class and are told apart by view id.
     */
    class MyOnClickListener implements View.OnClickListener {

        ScheduleTask task;

        public MyOnClickListener(ScheduleTask task) {
            this.task = task;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // 知道了，取消通知
                case R.id.btn_task_ok:
                    // Notification ids are the task id narrowed to int with intValue.
                    NotificationUtils.getInstance().cancleNotification(task.getId().intValue());
                    tasks.remove(task);
                    setData();
                    break;
                case R.id.btn_task_complete:
                    NotificationUtils.getInstance().cancleNotification(task.getId().intValue());
                    // The notification is cancelled before the server call, so it stays cancelled
                    // even if the call fails and the error toast is shown. The same status value 2
                    // goes to the local update below.
                    TaskUtils.changeServerTaskStatus(TaskNotifyActivity.this, task.getId(), 2,
                            new TaskUtils.OperationListener() {
                                @Override
                                public void onSuccess() {
                                    // The contains check skips the local update if the task has
                                    // already left the list, for example when "ok" was tapped
                                    // while the request was pending.
                                    if (tasks.contains(task)) {
                                        tasks.remove(task);
                                        TaskUtils.changeLocalTaskStatus(task, 2,
                                                new TaskUtils.OperationListener() {
                                                    @Override
                                                    public void onSuccess() {
                                                        setData();
                                                    }
                                                    @Override
                                                    public void onError() {
                                                        Utils.showToast("更新本地任务状态失败");
                                                    }
                                                });
                                    }
                                }
                                @Override
                                public void onError() {
                                    Utils.showToast(R.string.common_operate_fail);
                                }
                            }, "");
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Called after every change to tasks. An empty list finishes the activity, so dismissing or
     * completing the last reminder closes the screen.
     */
    private void setData() {
        if (tasks == null || tasks.size() == 0) {
            finish();
        } else {
            if (mAdapter == null) {
                list.setAdapter(new MyAdapter(TaskNotifyActivity.this, tasks));
            } else {
                mAdapter.setTask(tasks);
                mAdapter.notify();
            }
        }
    }
}
