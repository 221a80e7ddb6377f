/*
 * Shows a task's comments in a list and lets the user reply to or delete them. getView binds each
 * TaskComment to a row held in a ViewHolder and renders emoji in the text. After a short delay it
 * folds text longer than six lines behind a toggle. Reply and delete taps go through
 * mButtonOnClickListener: reply hands the comment to the host fragment through ITaskDynamic, while
 * delete asks for confirmation, sends a delete request and, on success, lets the host remove the
 * comment. The list is a private copy that setItems replaces.
 */
package com.elvania.crm.adapter.task;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.ITaskDynamic;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.task.Content;
import com.elvania.crm.data.model.task.TaskComment;
import com.elvania.crm.fragment.TaskCommentFragment;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.EmojiUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class TaskCommentAdapter extends BaseAdapter {

    private List<TaskComment> items = new ArrayList<>();

    private FragmentActivity context;

    /**
     * Pixel size for emoji images, read from a dimension resource in the constructor.
     */
    private int emotionSize;

    /**
     * The host fragment, which shows the reply bar and removes deleted comments; the adapter
     * itself never drops a deleted comment from items.
     */
    private ITaskDynamic iTaskDynamic;

    /**
     * Bound to the looper of the thread that builds the adapter; used to run the line-count check
     * after the text has been laid out.
     */
    Handler mHandler = new Handler();

    /**
     * Id of the record the comments belong to, sent as "id" with each delete request.
     */
    private Long id;

    /**
     * Compared with the calendar module name to choose which delete action deleteComment sends.
     */
    private String moudle = "";

    public TaskCommentAdapter(TaskCommentFragment fragment, List<TaskComment> items, Long id) {
        this.context = fragment.getActivity();
        this.iTaskDynamic = fragment;
        this.id = id;
        // getDimension returns pixels as a float; intValue truncates, so 20.7 becomes 20.
        this.emotionSize = Float.valueOf(
                MainApplication.getInstance().getResources().getDimension(R.dimen.emotion_size_small)).intValue();
        // The caller's list is copied, so later changes to it don't reach the adapter; a null list
        // leaves it empty.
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
    public TaskComment getItem(int position) {
        return items.get(position);
    }

    /**
     * Does not notify, so the caller must call notifyDataSetChanged for the list to redraw.
     */
    public void setItems(List<TaskComment> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names a row rather than a comment and shifts when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up once per row view; a recycled view hands back its holder from
        // the tag.
        if (convertView == null) {
            convertView = MainApplication.getInstance().getInflater()
                    .inflate(R.layout.task_comments_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.task_comment_icon);
            holder.fistName = (TextView) convertView.findViewById(R.id.task_comment_fist_name);
            holder.name = (TextView) convertView.findViewById(R.id.task_comment_name);
            holder.content = (TextView) convertView.findViewById(R.id.task_comment_content);
            holder.showAll = (TextView) convertView.findViewById(R.id.task_comment_content_showall);
            holder.date = (TextView) convertView.findViewById(R.id.task_comment_date);
            holder.delete = (TextView) convertView.findViewById(R.id.task_comment_delete);
            holder.operation = (TextView) convertView.findViewById(R.id.task_comment_reply);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final TaskComment taskComment = items.get(position);
        if (taskComment != null) {
            String name = DataUtils.getEmployeeName(taskComment.getCreateBy());
            UserIconUtil.getUserIcon(taskComment.getCreateBy(), name, holder.icon, holder.fistName);
            holder.name.setText(name);
            // Final copy so the delayed runnable and the click listener can reach this row's
            // views.
            final ViewHolder mHolder = holder;
            Content content = taskComment.getContent();
            if (content != null) {
                SpannableString span = EmojiUtils.getExpressionString(content.getContent(), emotionSize);
                holder.content.setVisibility(View.VISIBLE);
                holder.content.setText(span);
                // Line count is only known after layout, so check it a little later
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Because row views are recycled, this reads whatever text the holder
                        // shows when the runnable runs, 100 ms after binding.
                        int line = mHolder.content.getLineCount();
                        // Tag "1" means collapsed and "0" expanded, and the toggle reads it to
                        // know which way to switch. Example: text laying out to 9 lines shows the
                        // toggle with the full-text label and is cut to 6 lines; a tap raises the
                        // limit to 100 and shows the collapse label.
                        if (line > 6) {
                            mHolder.showAll.setVisibility(View.VISIBLE);
                            mHolder.showAll.setText("全文");
                            mHolder.content.setMaxLines(6);
                            mHolder.content.setTag("1");
                            mHolder.showAll.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String isShowAll = (String) mHolder.content.getTag();
                                    if ("1".equalsIgnoreCase(isShowAll)) {
                                        mHolder.content.setMaxLines(100);
                                        mHolder.content.setTag("0");
                                        mHolder.showAll.setText("收起");
                                    } else {
                                        mHolder.content.setMaxLines(6);
                                        mHolder.content.setTag("1");
                                        mHolder.showAll.setText("全文");
                                    }
                                }
                            });
                        } else {
                            // Short text hides the toggle and lifts any six-line limit that a
                            // recycled row kept from a longer comment.
                            mHolder.showAll.setVisibility(View.GONE);
                            mHolder.content.setMaxLines(100);
                            mHolder.content.setTag("0");
                        }
                    }
                }, 100);
            } else {
                // Without content the row shows no text and no toggle.
                holder.content.setVisibility(View.GONE);
                holder.showAll.setVisibility(View.GONE);
            }

            holder.date.setText(taskComment.getCreateDate());
            // Only comments created by the current user get a visible delete button.
            if (!DataUtils.getUserId().equals(taskComment.getCreateBy())) {
                holder.delete.setVisibility(View.GONE);
            } else {
                holder.delete.setVisibility(View.VISIBLE);
                holder.delete.setTag(position);
                holder.delete.setOnClickListener(new mButtonOnClickListener(position));
            }
            // Reply is wired for every comment, including the user's own.
            holder.operation.setOnClickListener(new mButtonOnClickListener(position));
        }
        return convertView;
    }

    class ViewHolder {
        ImageView icon;

        TextView fistName;

        TextView name;

        TextView content;

        TextView showAll;

        TextView date;

        TextView delete;

        TextView operation;
    }

    /**
     * One listener class serves both buttons and tells them apart by view id; the position is
     * fixed when the row is bound.
     */
    class mButtonOnClickListener implements View.OnClickListener {
        private int mCurrentPosition;

        public mButtonOnClickListener(int mCurrentPosition) {
            super();
            this.mCurrentPosition = mCurrentPosition;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.task_comment_delete:
                    delete(mCurrentPosition);
                    break;
                case R.id.task_comment_reply:
                    // Reply passes the comment to the host, which shows the comment bar for it.
                    TaskComment taskComment = items.get(mCurrentPosition);
                    iTaskDynamic.showCommentBar(taskComment);
                    break;
            }

        }
    }

    /**
     * The request is only sent from the confirm button's listener, which first closes the dialog.
     */
    private void delete(final int mCurrentPosition) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(context);
        confirmDialog.setMessageText(context.getString(R.string.comment_delete_message));
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
                deleteComment(mCurrentPosition);
            }
        });
        confirmDialog.show();
    }

    private void deleteComment(final int mCurrentPosition) {

        Map<String, String> paramsMap = new HashMap<>();
        // The comment object is captured when the request starts, so success removes that same
        // object from the host.
        final TaskComment taskComment = items.get(mCurrentPosition);
        int action;
        // Calendar comments use the issues delete action; any other module value uses the task
        // comment action.
        if (moudle.equals(Common.Module.CALENDAR.getName())) {
            action = R.string.action_delete_issues;
        } else {
            action = R.string.action_task_delete_comment;
        }
        paramsMap.put("commentId", taskComment.getId());
        // A null record id is put in the map as a null value rather than left out.
        paramsMap.put("id", id != null ? String.valueOf(id) : null);
        // A progress dialog is shown here and each of the three callbacks dismisses it.
        Utils.showDialog(context);

        HttpRequestProxy.getInstance().request(String.class, action, paramsMap, new SubRequestCallback<String>() {
            @Override
            public void success(String s) {

                Utils.showToast(R.string.comment_delete_success);
                // Sets the hosting activity's result to RESULT_OK, then lets the host drop the
                // comment from its data.
                context.setResult(Activity.RESULT_OK);
                iTaskDynamic.removeDynamic(taskComment);
                Utils.dismissDialog();
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                // Failures only close the progress dialog; the comment stays and no message is
                // shown here.
                Utils.dismissDialog();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.dismissDialog();
            }
        }, new Boolean[] { true });

    }

    /**
     * Call before a delete is confirmed; deleteComment reads this value when it builds the
     * request.
     */
    public void setMoudle(String moudle) {
        this.moudle = moudle;
    }
}
