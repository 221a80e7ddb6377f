/*
 * Shows a task's activity log, where each row gives who acted, a sentence built from the action
 * and its target, and the date. getView builds the sentence from an action label, a "*"
 * placeholder and the action value, then colors the value and replaces the placeholder with a
 * task-type icon. getStreamActionName turns the action code into the label.
 */
package com.elvania.crm.adapter.task;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvania.crm.data.model.task.TaskDynamic;
import com.elvania.crm.data.model.task.TaskStream;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.SpanUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态的adapter
 */
public class TaskLogAdapter extends BaseAdapter {

    /**
     * A private copy of the caller's list; setItems replaces it without notifying, so the caller
     * must call notifyDataSetChanged.
     */
    private List<TaskDynamic> items = new ArrayList<>();

    private Context context;

    public TaskLogAdapter(Context context, List<TaskDynamic> items) {
        this.context = context;
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public TaskDynamic getItem(int position) {
        return items.get(position);
    }

    public void setItems(List<TaskDynamic> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated once and reuse their ViewHolder through the view tag.
        if (convertView == null) {
            convertView = MainApplication.getInstance().getInflater()
                    .inflate(R.layout.task_dynamic_item, null);
            holder = new ViewHolder();
            holder.taskDynamicName = (TextView) convertView.findViewById(R.id.task_dynamic_name);
            holder.taskDynamictitle = (TextView) convertView.findViewById(R.id.task_dynamic_title);
            holder.taskDynamicDate = (TextView) convertView.findViewById(R.id.task_dynamic_date);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TaskDynamic taskDynamic = items.get(position);
        if (taskDynamic != null) {
            String name = DataUtils.getEmployeeName(taskDynamic.getCreateBy());
            holder.taskDynamicName.setText(name);
            StringBuilder title = new StringBuilder();
            // 操作
            TaskStream stream = taskDynamic.getStream();
            if (stream != null) {
                // Unknown actions give an empty label, which is left out together with its
                // spacing.
                if (!TextUtils.isEmpty(getStreamActionName(stream.getAction(), taskDynamic.getItemTypeText()))) {
                    title.append(getStreamActionName(stream.getAction(), taskDynamic.getItemTypeText()))
                            .append("  ");
                }
                // Marks where the placeholder starts; it is 0 only when no label was added.
                int imageStart = title.length();
                // 加一个 * 号表示任务类型
                title.append("*").append("  ");
                title.append(stream.getActionValue());
                final SpannableString spannableStr = new SpannableString(title.toString());
                // Example: a 4-character label, two spaces, "*", two spaces and a 6-character
                // action value make 15 characters; imageStart is 6 and the value color starts at
                // 15 - 6 = 9.
                int start = spannableStr.length() - stream.getActionValue().length();
                // 目标值的颜色
                SpanUtil.getUserNameColor(spannableStr, start, spannableStr.length());

                // 把*号用图片代替
                if (imageStart != 0) {
                    // With no label the "*" stays as plain text instead of becoming an icon.
                    SpanUtil.setImageSpan(context, spannableStr, R.mipmap.dynamic_type_task, imageStart, imageStart + 1);
                }
                holder.taskDynamictitle.setText(spannableStr);
            } else {
                // Without a stream the title is blank, because nothing has been appended.
                holder.taskDynamictitle.setText(title.toString());
            }
            holder.taskDynamicDate.setText(taskDynamic.getCreateDate());
        }
        return convertView;
    }

    private String getStreamActionName(String actionValue, String typeText) {
        // Every match ignores case except the first progress check; null or unknown actions give
        // an empty string.
        String typeName = "";
        if ("add".equalsIgnoreCase(actionValue)) {
            typeName = "新增" + typeText;
        } else if ("delete".equalsIgnoreCase(actionValue)) {
            typeName = "删除" + typeText;
        } else if ("finished".equalsIgnoreCase(actionValue)) {
            typeName = "完成" + typeText;
        } else if ("reopen".equalsIgnoreCase(actionValue)) {
            typeName = "重新打开" + typeText;
        } else if ("progress".equals(actionValue)) {
            typeName = "更新" + typeText + "进度";
        } else if ("progress".equalsIgnoreCase(actionValue)) {
            typeName = "更新了";
        } else if ("update".equalsIgnoreCase(actionValue)) {
            typeName = "更新了" + typeText;
        }
        return typeName;
    }

    class ViewHolder {
        TextView taskDynamicName;

        TextView taskDynamictitle;

        TextView taskDynamicDate;
    }
}
