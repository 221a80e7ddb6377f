/*
 * Shared task helpers: a confirm-and-delete flow, a status picker dialog, server and local status
 * updates, navigation to task screens, and attachment URI resolution. Server operations show a
 * blocking progress dialog through Utils, send a parameter map through the HttpRequestProxy
 * singleton, and report back through OperationListener. On certain server error texts they also
 * drop the task from the local ScheduleTask table so the cached copy matches the server. Local
 * status changes run on a worker thread and post their callbacks to the main looper, while the to*
 * methods only build Intents with extras and start the target screen.
 */
package com.elvania.crm.util.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import com.elvania.crm.activity.dynamic.DynamicDetailActivity;
import com.elvania.crm.activity.task.TaskAttachmentActivity;
import com.elvania.crm.activity.task.TaskChildrenActivity;
import com.elvania.crm.activity.task.TaskCommentActivity;
import com.elvania.crm.activity.task.TaskDetailActivity;
import com.elvania.crm.activity.task.TaskDetailModifyActivity;
import com.elvania.crm.activity.task.TaskLogActivity;
import com.elvania.crm.activity.task.TaskRemarkActivity;
import com.elvania.crm.activity.task.TaskSelectParentActivity;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.task.ScheduleTask;
import com.elvania.crm.data.model.task.TaskAttachment;
import com.elvania.crm.data.model.task.TaskResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.task.ScheduleTaskDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Stateless static helpers; every method takes the screen, task or ids it acts on as arguments.
 */
public class TaskUtils {

    /**
     * Asks for confirmation, then deletes the task on the server and, after success, from the
     * local table keyed by employeeId and task id. The module name adds requestFrom=calendar only
     * when it equals the calendar module name; any other value, including null, sends just the id.
     */
    public static void deleteTask(final FragmentActivity activity, final ScheduleTask task, final Long employeeId,
            final OperationListener listener,final String moudle) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setMessageText(activity.getString(R.string.task_delete_confirm2));
        confirmDialog.setmCancelText(activity.getString(R.string.call_dialing_cancle));
        // The confirm handler dismisses the dialog first, so it closes whatever the later outcome.
        confirmDialog.setShowConfirm(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                // The null check runs only after the user confirms, so a missing task or employee
                // id shows up as the no-permission toast and no request is sent.
                if (employeeId != null && task != null) {
                    Map<String, String> paramsMap = new HashMap<String, String>();
                    paramsMap.put("id", "" + task.getId());
                    if (Common.Module.CALENDAR.getName().equals(moudle)) {
                        paramsMap.put("requestFrom", "calendar");
                    }
                    // Each of the three callbacks dismisses this progress dialog first, so every
                    // outcome clears it.
                    Utils.showDialog(activity);
                    HttpRequestProxy.getInstance().request(Long.class, R.string.action_task_delete, paramsMap,
                            new SubRequestCallback<Long>() {

                                @Override
                                public void success(Long aLong) {
                                    Utils.dismissDialog();
                                    try {
                                        // Local deletion runs only after the server confirms; a
                                        // SQLException is printed and swallowed, so the listener
                                        // still gets onSuccess even if the cached row remains.
                                        ScheduleTaskDaoImpl dao = (ScheduleTaskDaoImpl) DBHelper.getInstance().getDao(
                                                ScheduleTask.class);
                                        dao.deleteDataById(employeeId, task.getId());
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    // RESULT_OK is set on the hosting activity before the listener
                                    // runs, so a listener that finishes the activity hands that
                                    // result back to its caller.
                                    activity.setResult(Activity.RESULT_OK);
                                    if (listener != null) {
                                        listener.onSuccess();
                                    }
                                }

                                @Override
                                public void responseError(int resultCode, String errorMessage) {
                                    Utils.dismissDialog();
                                    // onError fires before the local cleanup below, so the
                                    // listener runs while the cached row may still exist.
                                    if (listener != null) {
                                        listener.onError();
                                    }
                                    // When the server error text contains this phrase, the task is
                                    // treated as already gone on the server and the local row is
                                    // removed so lists stop showing it; any other error leaves
                                    // local data untouched.
                                    if (errorMessage != null && errorMessage.contains("数据已被删除")) {
                                        try {
                                            ScheduleTaskDaoImpl scheduleTaskDao = (ScheduleTaskDaoImpl) DBHelper
                                                    .getInstance().getDao(ScheduleTask.class);
                                            scheduleTaskDao.deleteDataById(employeeId, task.getId());
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }

                                @Override
                                public void serverFailure(RetrofitError error) {
                                    Utils.dismissDialog();
                                    if (listener != null) {
                                        listener.onError();
                                    }
                                }
                            }, new Boolean[] { false });
                } else {
                    Utils.showToast(R.string.task_no_permission);
                }

            }
        });
        // Cancel just closes the dialog; no request is sent and the listener is never called.
        confirmDialog.setmCancelClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();

            }
        });
        confirmDialog.show();
    }

    /**
     * Maps the task's progress code to a label string id: 0 is not started, 1 is executing and 2
     * is finished. Any other value, for example 5, matches no case and keeps the not-started
     * label.
     */
    public static int getStatus(ScheduleTask task) {
        int progress = task.getProgress();
        int strResId = R.string.task_unstart;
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
        return strResId;
    }

    /**
     * Shows a three-row list dialog whose row order (not started, executing, finished) matches the
     * progress codes used by getStatus. The tapped position and its label id are handed to the
     * listener.
     */
    public static void selectStatus(FragmentActivity activity, final OnSelectStatusListener listener) {
        final ListDialog mDialog;
        List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors = new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();
        itemWithColors.add(new DialogItemWithColorAdapter.ItemWithColor(activity.getString(R.string.task_unstart), R.color.dialog_bg_normal));
        itemWithColors.add(new DialogItemWithColorAdapter.ItemWithColor(activity.getString(R.string.task_executing), R.color.dialog_bg_normal));
        itemWithColors.add(new DialogItemWithColorAdapter.ItemWithColor(activity.getString(R.string.task_finish), R.color.dialog_bg_normal));

        mDialog = new ListDialog(activity);
        mDialog.setAdapter(new DialogItemWithColorAdapter(activity, itemWithColors));
        mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // This initial value is only a fallback; the adapter holds exactly three rows, so
                // positions 0 to 2 always hit a case.
                int strResId = R.string.task_executing;
                switch (position) {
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
                // Tapping the second row, for example, yields onComplete(1, task_executing).
                if (listener != null) {
                    listener.onComplete(position, strResId);
                }
            }
        });
        mDialog.show();

    }

    /**
     * Sends the new progress value for taskId to the server. On success only the listener is told,
     * so callers that keep a local copy must update it themselves, for example through
     * changeLocalTaskStatus.
     */
    public static void changeServerTaskStatus(final FragmentActivity activity, final Long taskId, final int status,
            final OperationListener listener,final String module) {
        Utils.showDialog(activity);
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", String.valueOf(taskId));
        paramsMap.put("progress", String.valueOf(status));
        if (Common.Module.CALENDAR.getName().equals(module)) {
            paramsMap.put("requestFrom", "calendar");
        }
        HttpRequestProxy.getInstance().request(TaskResult.class, R.string.action_task_change_status, paramsMap,
                new SubRequestCallback<TaskResult>() {

                    @Override
                    public void success(TaskResult taskResult) {
                        Utils.dismissDialog();
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        Utils.dismissDialog();
                        if (listener != null) {
                            listener.onError();
                        }
                        // A reply with this text removes the cached row for the current user from
                        // DataUtils.getUserId(), unlike deleteTask, which uses the employeeId
                        // passed in.
                        if (errorMessage != null && errorMessage.contains("任务不存在或已被删除")) {
                            try {
                                ScheduleTaskDaoImpl scheduleTaskDao = (ScheduleTaskDaoImpl) DBHelper.getInstance().getDao(
                                        ScheduleTask.class);
                                scheduleTaskDao.deleteDataById(DataUtils.getUserId(), taskId);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        Utils.dismissDialog();
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                }, new Boolean[] { true });
    }

    /**
     * Writes the new progress to the local database on a fresh thread so the caller's thread is
     * not blocked. The passed task object is modified before saving, so the caller sees the new
     * progress even if the save then fails. A null task does nothing and triggers no callback.
     */
    public static void changeLocalTaskStatus(final ScheduleTask task, final int status, final OperationListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (task != null) {
                        DBHelper helper = DBHelper.getInstance();
                        ScheduleTaskDaoImpl taskDao = (ScheduleTaskDaoImpl) helper.getDao(ScheduleTask.class);
                        task.setProgress(status);
                        taskDao.saveOrUpdate(task);
                        if (listener != null) {
                            // Callbacks are posted to the main looper so listeners can touch views
                            // even though the work ran on a worker thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onSuccess();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a failed DAO lookup or save, is printed and then
                    // reported as onError on the main thread.
                    e.printStackTrace();
                    if (listener != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onError();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * The intent is built from the activity context but started from the fragment; the dynamic id
     * travels as the dynamicId extra.
     */
    public static void toTaskDynamicActivity(Fragment fragment, Activity activity, String dynamic_id) {
        Intent i = new Intent(activity, DynamicDetailActivity.class);
        i.putExtra("dynamicId", dynamic_id);
        fragment.startActivity(i);
    }

    /**
     * Started from the fragment with requestCode so the edited remark result reaches that
     * fragment's onActivityResult.
     */
    public static void toTaskRemarkActivity(Fragment fragment, Activity activity, String remark, int requestCode) {
        Intent i = new Intent(activity, TaskRemarkActivity.class);
        i.putExtra("remark", remark);
        fragment.startActivityForResult(i, requestCode);
    }

    /**
     * The ArrayList goes into the intent as a Serializable extra, so its TaskAttachment elements
     * must be serializable for the intent to be delivered.
     */
    public static void toTaskAttachmentActivity(Fragment fragment, Activity activity,
            ArrayList<TaskAttachment> attachments, int requestCode) {
        Intent i = new Intent(activity, TaskAttachmentActivity.class);
        i.putExtra("attachments", attachments);
        fragment.startActivityForResult(i, requestCode);
    }

    /**
     * The log, children and parent-selection screens all read the task id from the id extra.
     */
    public static void toTaskLogActivity(Fragment fragment, Activity activity, Long taskId) {
        Intent i = new Intent(activity, TaskLogActivity.class);
        i.putExtra("id", taskId);
        fragment.startActivity(i);
    }

    /**
     * Uses requestCode so the chosen parent comes back to the fragment.
     */
    public static void toTaskSelectParentActivity(Fragment fragment, Activity activity, Long taskId, int requestCode) {
        Intent i = new Intent(activity, TaskSelectParentActivity.class);
        i.putExtra("id", taskId);
        fragment.startActivityForResult(i, requestCode);
    }

    public static void toTaskChildrenActivity(Fragment fragment, Activity activity, Long taskId) {
        Intent i = new Intent(activity, TaskChildrenActivity.class);
        i.putExtra("id", taskId);
        fragment.startActivity(i);
    }

    /**
     * Started from an activity, not a fragment, with no result expected; the module extra is fixed
     * to the scheduled module under the moudle key.
     */
    public static void toTaskCommentActivity(Activity activity, Long taskId) {
        Intent i = new Intent(activity, TaskCommentActivity.class);
        i.putExtra("id", taskId);
        i.putExtra("moudle", Common.Module.SCHEDULED.getName());
        activity.startActivity(i);
    }

    /**
     * modifyType doubles as the request code, so the fragment can tell which field was edited from
     * requestCode alone. oldText is omitted when null and checkedPosition when it is -1, so the
     * receiving screen sees those extras as absent.
     */
    public static void toTaskModifyActivity(Fragment fragment, int modifyType, int checkedPosition, String oldText) {
        Intent intent = new Intent(fragment.getActivity(), TaskDetailModifyActivity.class);
        intent.putExtra("modifyType", modifyType);
        if (oldText != null) {
            intent.putExtra("oldText", oldText);
        }
        if (checkedPosition != -1) {
            intent.putExtra("checkedPosition", checkedPosition);
        }
        fragment.startActivityForResult(intent, modifyType);
    }

    public static void toTaskDetail(Activity activity, Long id) {
        Intent intent = new Intent(activity, TaskDetailActivity.class);
        intent.putExtra("id", id);
        // CLEAR_TOP closes any activities stacked above an existing TaskDetailActivity so detail
        // screens do not pile up; setFlags replaces any flags already on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Resolves each attachment to one URI string, preferring a local file path, then a remote file
     * URL, then an image URL built from the stored file id. Attachments with none of the three are
     * skipped, so the array can be shorter than the list. A null list gives null and an empty list
     * an empty array. Example: attachments with a path only, an id only, and nothing yield two
     * entries, the path and the formatted id URL.
     */
    public static String[] getUriArray(List<TaskAttachment> items) {
        String[] result = null;
        if (items != null) {
            ArrayList<String> uris = new ArrayList<String>();
            String url = null;
            for (TaskAttachment item : items) {
                String filePath = item.getFilePath();
                String mongodbFileId = item.getMongodbFileId();
                String fileUrl = item.getFileUrl();
                if (StringUtils.hasLength(filePath)) {
                    uris.add(filePath);
                } else if (StringUtils.hasLength(fileUrl)) {
                    uris.add(fileUrl);
                } else if (StringUtils.hasLength(mongodbFileId)) {
                    // The configured template is looked up for each id-only attachment, and the id
                    // is substituted into it by String.format.
                    String requestImageUrl = Config.getAction(R.string.request_image_url);
                    url = String.format(requestImageUrl, mongodbFileId);
                    uris.add(url);
                }
            }
            // Passing a zero-length array lets toArray allocate a String array of the right size.
            result = uris.toArray(new String[0]);
        }
        return result;
    }

    /**
     * Result callback for the delete and status operations above. changeLocalTaskStatus delivers
     * it on the main thread, and the HTTP callbacks call it after dismissing the progress dialog.
     */
    public interface OperationListener {
        /**
         * 操作成功回调方法
         */
        void onSuccess();

        /**
         * 操作失败回调方法
         */
        void onError();
    }

    /**
     * Receives the tapped row position, which equals the progress code getStatus maps, and the
     * matching label string id from selectStatus.
     */
    public interface OnSelectStatusListener {

        void onComplete(int position, int statusResId);
    }
}
