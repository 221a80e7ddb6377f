/*
 * Shows the comments of one task or calendar item in a pull-to-refresh list, lets the user reply
 * to a comment and posts the reply. The arguments give the item id and a module name, and the
 * module name picks between two pairs of server actions, one for loading and one for adding.
 * Comments are first read from the local database by LoadLocalData. Only when none are stored does
 * loadData fetch them from the server, replace the stored rows and show the reply. Unsent reply
 * text is kept per user and comment as a draft, which is saved when the bar is hidden by touching
 * the list and deleted once a reply posts.
 */
package com.elvania.crm.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.elvania.crm.ITaskDynamic;
import com.elvania.crm.activity.task.TaskChildrenFragment;
import com.elvania.crm.adapter.task.TaskCommentAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.dynamic.CommentContent;
import com.elvania.crm.data.model.task.Content;
import com.elvania.crm.data.model.task.TaskComment;
import com.elvania.crm.data.model.task.TaskCommentInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.dynamic.CommentContentDaoImpl;
import com.elvania.crm.storage.dao.task.TaskCommentContentDaoImpl;
import com.elvania.crm.storage.dao.task.TaskCommentDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.XCommentBar;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * 任务评论页面
 */
public class TaskCommentFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView>, ITaskDynamic, XCommentBar.OnAddAttachmentListener {

    private final Logger logger = LoggerFactory.getLogger(TaskCommentFragment.class);

    /**
     * Besides the rows, this list view hosts the loading, empty and error views that loadData
     * switches between.
     */
    private PullToRefreshListView taskCommentList;

    /**
     * Refilled in place by loadData, LoadLocalData and removeDynamic, then passed to showData. Off
     * the UI thread it is only read through the snapshot taken in saveData.
     */
    private List<TaskComment> taskComments = new ArrayList<TaskComment>();

    private TaskCommentAdapter adapter;

    /**
     * Pending load request, kept so that a new load or onStop can cancel it before it calls back.
     */
    private RequestResult<TaskCommentInfo> taskCommentInfoRequestResult;

    /**
     * Id of the task or calendar item, or -1 when the arguments lack it. It is sent to the server
     * and written into every stored comment and content row.
     */
    long id;

    /**
     * Pending post of a new comment, cancelled by a new post or by onStop.
     */
    private RequestResult<TaskComment> taskCommentRequestResult;

    private XCommentBar xCommentBar;

    /**
     * Edit text of xCommentBar. It is read when posting and when saving a draft.
     */
    EditText mCommentEt;

    private TaskCommentDaoImpl taskCommentDao;

    private TaskCommentContentDaoImpl taskCommentContentDao;

    private CommentContentDaoImpl commentContentDao;

    /**
     * Comment being replied to, set by showCommentBar. Its id keys the draft that is loaded on
     * show, saved on hide and deleted after a post.
     */
    private TaskComment lastComment;

    /**
     * Receives beforeEdit when the bar opens and afterCancelEdit when it is hidden, if one is set.
     */
    private TaskChildrenFragment.OnEditChangeListener onEditChangeListener;

    public void setOnEditChangeListener(TaskChildrenFragment.OnEditChangeListener onEditChangeListener) {
        this.onEditChangeListener = onEditChangeListener;
    }

    /**
     * When this equals the calendar module name, the issue actions are used instead of the task
     * comment actions.
     */
    String moudle = "";

    /**
     * Both values go into the argument bundle and are read back in onActivityCreated. The id must
     * not be null, because it is unboxed for putLong.
     */
    public static TaskCommentFragment newInstance(Long id, String moudle) {
        TaskCommentFragment fragment = new TaskCommentFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        args.putString("moudle", moudle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.task_comments, null);
        // findView must run before setListener, which uses the views it looks up.
        findView(contentView);
        setListener();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        id = bundle.getLong("id", -1);
        moudle = bundle.getString("moudle");
        // The casts expect DBHelper to return these DAO classes. On SQLException the error is only
        // logged and the DAO fields stay null.
        DBHelper helper = DBHelper.getInstance();
        try {
            this.taskCommentDao = (TaskCommentDaoImpl) helper.getDao(TaskComment.class);
            this.taskCommentContentDao = (TaskCommentContentDaoImpl) helper.getDao(Content.class);

            this.commentContentDao = (CommentContentDaoImpl) helper.getDao(CommentContent.class);
        } catch (SQLException e) {
            logger.error("SQLException" + Utils.getStackTrace(e));
        }
        // Starts from the stored comments. LoadLocalData itself falls back to loadData when none
        // are stored, so the server is not asked on every open.
        new LoadLocalData().execute();
    }

    private void findView(View contentView) {
        taskCommentList = (PullToRefreshListView) contentView.findViewById(R.id.task_comment_list);
        taskCommentList.setDefaultEmptyView();

        xCommentBar = (XCommentBar) contentView.findViewById(R.id.ll_comment_bar);
        xCommentBar.initData(this);
        mCommentEt = xCommentBar.getmCommentEt();

        // 隐藏评论栏底部区域
        xCommentBar.getCommentBottom().setVisibility(View.GONE);
    }

    private void setListener() {
        taskCommentList.setOnRefreshListener(this);
        // Tapping the error view retries the server load.
        taskCommentList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData();
            }
        });

        xCommentBar.setOnAddAttachListener(this);
    }

    private void showData(List<TaskComment> taskComments) {
        // Sorts in place by createDate compared as strings in reverse, so the greater string comes
        // first. For lhs "b" and rhs "a", the result is "a".compareTo("b") = -1, which keeps "b"
        // ahead. A null comment or a null date compares as equal.
        Collections.sort(taskComments, new Comparator<TaskComment>() {
            @Override
            public int compare(TaskComment lhs, TaskComment rhs) {
                int i = 0;
                if (lhs != null && rhs != null) {
                    String lDate = lhs.getCreateDate();
                    String rDate = rhs.getCreateDate();
                    if (lDate != null && rDate != null) {
                        i = rDate.compareTo(lDate);
                    }
                }
                return i;
            }
        });
        // The first call creates the adapter with the list and the id, attaches it and sets the
        // module once. Later calls only swap the items and redraw.
        if (adapter == null) {
            adapter = new TaskCommentAdapter(TaskCommentFragment.this, taskComments, id);
            taskCommentList.setAdapter(adapter);

            adapter.setMoudle(moudle);
        } else {
            adapter.setItems(taskComments);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData();
    }

    private void loadData() {

        // Any earlier load is cancelled so that only the latest reply refills the list.
        if (this.taskCommentInfoRequestResult != null) {
            this.taskCommentInfoRequestResult.cancle();
            this.taskCommentInfoRequestResult = null;
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        int action;
        // The calendar module uses the issue query, and every other module uses the task comment
        // query.
        if (moudle.equals(Common.Module.CALENDAR.getName()))
            action = R.string.action_query_issues;
        else
            action = R.string.action_task_get_comment;
        Log.e("moudle-->", moudle + ":--->" + getString(action));
        paramsMap.put("id", String.valueOf(id));
        // The loading view shows until one of the callbacks below replaces it.
        this.taskCommentList.showLoading(null);
        this.taskCommentInfoRequestResult = HttpRequestProxy.getInstance().request(TaskCommentInfo.class, action, paramsMap, new SubRequestCallback<TaskCommentInfo>() {

            @Override
            public void success(TaskCommentInfo result) {
                // Stored rows for this id are deleted before the new ones are written, so the
                // reply replaces the local copy. An empty reply leaves nothing stored, and the
                // next LoadLocalData goes to the server again.
                taskComments.clear();
                taskCommentDao.deleteByTaskId(id);
                taskCommentContentDao.deleteByTaskId(id);

                if (result != null) {
                    List<TaskComment> comments = result.getComments();
                    System.out.println("comments:" + new Gson().toJson(comments));
                    if (comments != null && comments.size() > 0) {
                        taskComments.addAll(comments);
                        // Saving starts only after the list has been filled, because saveData
                        // snapshots the list at that moment.
                        saveData(result.getUserInfo());
                    }
                }

                // The refresh ends and pull from start is enabled, then the list is sorted and
                // shown.
                taskCommentList.onRefreshComplete(true);
                taskCommentList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                taskCommentList.showEmpty(null);
                showData(taskComments);
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                // Both failure paths end the refresh and show the error view, whose click calls
                // loadData again. The items already in the list are not cleared.
                taskCommentList.onRefreshComplete();
                taskCommentList.showError(null);
            }

            @Override
            public void serverFailure(RetrofitError error) {
                taskCommentList.onRefreshComplete();
                taskCommentList.showError(null);
            }
        }, true);
    }

    private void saveData(final List<Employee> userInfo) {
        // Iterates over a snapshot taken here, on the UI thread, so the background save does not
        // fail if the UI thread clears or refills taskComments meanwhile; comments added after the
        // snapshot are not saved.
        final CopyOnWriteArrayList<TaskComment> copyOnWriteArrayList = new CopyOnWriteArrayList<TaskComment>();
        copyOnWriteArrayList.addAll(taskComments);

        // Each call starts its own thread, and nothing waits for it or stops it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                for (TaskComment taskComment : copyOnWriteArrayList) {
                    saveCommentData(taskComment);
                }
            }
        }).start();
    }

    /**
     * Links the comment and its content to this id, and the content to the comment's id, then
     * writes both rows. It runs on the caller's thread: the saveData thread, or the UI thread when
     * called from addComment.
     */
    private void saveCommentData(TaskComment taskComment) {
        taskComment.setTaskId(id);
        this.taskCommentDao.saveData(taskComment);
        Content content = taskComment.getContent();
        if (content != null) {
            content.setTaskId(id);
            content.setTaskCommentId(taskComment.getId());
            this.taskCommentContentDao.saveData(taskComment.getContent());

        }
    }

    /**
     * Called through ITaskDynamic with the comment to reply to, and a null comment does nothing.
     * The bar is shown and focused, then this user's stored draft for the comment is filled in.
     * Without a draft, the text starts with a reply prefix naming the comment's author.
     */
    @Override
    public void showCommentBar(TaskComment taskComment) {
        if (taskComment != null) {
            lastComment = taskComment;
            if (onEditChangeListener != null) {
                onEditChangeListener.beforeEdit();
            }
            xCommentBar.setVisibility(View.VISIBLE);
            mCommentEt.requestFocus();

            // The keyboard is raised 100 ms later, after the bar has been made visible and the
            // edit text has focus.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // 弹出软键盘
                    ViewHelper.showKeyboard(mCommentEt);
                }
            }, 100);
            // The text is cleared first so that the appends below start from empty text.
            mCommentEt.setText("");
            String content = null;
            // A comment without an id has no draft to look up, so the reply prefix is used.
            if (StringUtils.hasLength(lastComment.getId())) {
                content = commentContentDao.getContentByUserId(DataUtils.getUserId(), lastComment.getId(), Boolean.TRUE);
            }
            if (StringUtils.hasLength(content)) {
                mCommentEt.setText(content);
            } else {
                if (lastComment.getCreateBy() != null) {
                    mCommentEt.append("回复" + DataUtils.getEmployeeName(lastComment.getCreateBy()));
                    mCommentEt.append(" : ");
                }
            }
            // Any touch on the list hides the bar and saves the current text as the draft for
            // lastComment. Returning false lets the list still handle the touch. hideCommentBar
            // removes this listener.
            taskCommentList.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideCommentBar(true, lastComment.getId());
                    return false;
                }
            });

        }
    }

    /**
     * Removes the comment from the list and redraws, then deletes its stored comment, content and
     * draft rows on the calling thread.
     */
    @Override
    public void removeDynamic(TaskComment taskComment) {
        taskComments.remove(taskComment);
        showData(taskComments);
        deleteData(taskComment);
    }

    /**
     * Does nothing once the fragment is detached from its activity. commentId keys the saved
     * draft. isSaveData false skips saving, as happens after a successful post.
     */
    public void hideCommentBar(boolean isSaveData, String commentId) {
        if (getActivity() != null) {
            xCommentBar.setVisibility(View.GONE);
            ViewHelper.retractKeyboard(getActivity());
            taskCommentList.setOnTouchListener(null);
            if (onEditChangeListener != null) {
                onEditChangeListener.afterCancelEdit();
            }
            if (isSaveData) {
                saveCommentContent(commentId);
            }
        }
    }

    /**
     * Writes the edit text as this user's draft for commentId on a new thread. The text is read
     * when the thread runs, not when it is started.
     */
    private void saveCommentContent(final String commentId) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String content = mCommentEt.getText().toString();
                CommentContent commentContent = new CommentContent();
                commentContent.setContent(content);
                commentContent.setDynamicId(commentId);
                commentContent.setUserId(DataUtils.getUserId());
                commentContent.setComment(Boolean.TRUE);
                TaskCommentFragment.this.commentContentDao.saveOrUpdate(commentContent);
            }
        }).start();
    }

    /**
     * Deletes, on a new thread, the current user's draft for commentId.
     */
    private void deleteCommentContent(final String commentId) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                TaskCommentFragment.this.commentContentDao.deleteCommentContent(commentId, DataUtils.getUserId(), Boolean.TRUE);
            }
        }).start();
    }

    /**
     * Posts the edit text as a new comment on this id and shows a progress dialog, which every
     * callback dismisses. Only the id and the text are sent. The text may still carry the reply
     * prefix from showCommentBar.
     */
    private void comment() {
        Utils.showDialog(getActivity());
        if (taskCommentRequestResult != null) {
            taskCommentRequestResult.cancle();
            taskCommentRequestResult = null;
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        int action;
        // The calendar module adds an issue, and every other module adds a task comment.
        if (moudle.equals(Common.Module.CALENDAR.getName()))
            action = R.string.action_add_issues;
        else
            action = R.string.action_task_add_comment;
        Log.e("moudle-->", moudle + ":--->" + getString(action));
        paramsMap.put("id", String.valueOf(id));
        paramsMap.put("content", mCommentEt.getText().toString());
        taskCommentRequestResult = HttpRequestProxy.getInstance().request(TaskComment.class, action, paramsMap, new SubRequestCallback<TaskComment>() {

            @Override
            public void success(TaskComment result) {
                // A reply without an id counts as a failure: nothing changes except that the
                // dialog closes.
                if (result != null && !TextUtils.isEmpty(result.getId())) {
                    getActivity().setResult(Activity.RESULT_OK);
                    // 删除草稿
                    deleteCommentContent(lastComment.getId());
                    // isSaveData is false so that the posted text is not saved again as a draft.
                    hideCommentBar(false, result.getId());
                    Utils.showToast(R.string.customer_comment_success);
                    xCommentBar.setVisibility(View.GONE);
                    // The reply gets a Content built from the edit text, which still holds the
                    // posted text because hideCommentBar does not clear it.
                    Content content = new Content();
                    content.setContent(mCommentEt.getText().toString());
                    result.setContent(content);
                    addComment(result);
                }
                Utils.dismissDialog();
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                Utils.dismissDialog();

            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.dismissDialog();

            }
        }, true);
    }

    /**
     * Marks the comment as the current user's and stores it with its content on the calling
     * thread. It then rereads all stored comments, so the new one appears in sorted order without
     * a server load.
     */
    public void addComment(TaskComment taskComment) {
        taskComment.setCreateBy(DataUtils.getUserId());
        saveCommentData(taskComment);
        new LoadLocalData().execute();
    }

    /**
     * Removes the stored comment row, its content row and the user's draft, all keyed by the
     * comment's id.
     */
    private void deleteData(TaskComment taskComment) {
        this.taskCommentDao.deleteByCommentId(taskComment.getId());
        this.taskCommentContentDao.deleteByTaskCommentId(taskComment.getId());

        this.commentContentDao.deleteCommentContent(taskComment.getId(), DataUtils.getUserId(), Boolean.TRUE);
    }

    @Override
    public void onCommitComment() {
        comment();
    }

    /**
     * Cancels both pending requests so that no callback reaches the views after the fragment
     * stops.
     */
    @Override
    public void onStop() {
        if (this.taskCommentInfoRequestResult != null) {
            this.taskCommentInfoRequestResult.cancle();
            this.taskCommentInfoRequestResult = null;
        }

        if (this.taskCommentRequestResult != null) {
            this.taskCommentRequestResult.cancle();
            this.taskCommentRequestResult = null;
        }
        super.onStop();
    }

    /**
     * Reads the stored comments of this id on a background thread and attaches each one's stored
     * content. On the UI thread it refills the shown list, or asks the server when nothing is
     * stored.
     */
    class LoadLocalData extends AsyncTask<String, String, List<TaskComment>> {

        public LoadLocalData() {
        }

        @Override
        protected List<TaskComment> doInBackground(String... params) {
            // Uses the DAO fields set in onActivityCreated, before this task was started.
            List<TaskComment> localTaskComment = taskCommentDao.getDataByTaskId(id);
            // Rows are read into a separate list here; the shared list held by the adapter is
            // refilled on the UI thread in onPostExecute.
            if (localTaskComment != null && localTaskComment.size() > 0) {
                for (TaskComment taskComment : localTaskComment) {
                    Content content = taskCommentContentDao.getByTaskCommentId(taskComment.getId());
                    if (content != null)
                        taskComment.setContent(content);
                }
            }
            return localTaskComment;
        }

        @Override
        protected void onPostExecute(List<TaskComment> result) {
            // The list is cleared even when nothing is stored, so old items do not linger while
            // loadData runs.
            taskComments.clear();
            if (result != null && result.size() > 0) {
                taskComments.addAll(result);
                showData(taskComments);
                taskCommentList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                // The adapter redraws the now-empty list before the server load starts.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadData();
            }
        }

    }
}
