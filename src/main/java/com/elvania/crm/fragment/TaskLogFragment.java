/*
 * Shows the log entries of one calendar item in a pull-to-refresh list, where each entry may carry
 * a stream. On start it reads the stored entries on a background thread and sends a server request
 * at the same time. The server's reply replaces both the stored rows for the id and the shown
 * list, and is then saved on another thread. Pull-to-refresh and a click on the error view repeat
 * the request, and onDestroy cancels any pending one.
 */
package com.elvania.crm.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.adapter.task.TaskLogAdapter;
import com.elvania.crm.data.model.task.TaskDynamic;
import com.elvania.crm.data.model.task.TaskStream;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.task.TaskDynamicDaoImpl;
import com.elvania.crm.storage.dao.task.TaskStreamDaoImpl;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * 任务动态页面
 *
 */
public class TaskLogFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView> {
    private final Logger logger = LoggerFactory.getLogger(TaskLogFragment.class);

    private PullToRefreshListView taskDymamicList;

    /**
     * List given to the adapter. It is filled from the server reply or, if nothing has been shown
     * yet, from the stored rows.
     */
    private List<TaskDynamic> taskDymamic = new ArrayList<TaskDynamic>();

    private TaskLogAdapter adapter;

    /**
     * Pending request, cancelled by a new load or by onDestroy.
     */
    private RequestResult<List<TaskDynamic>> taskDynamicsRequestResult;

    /**
     * Calendar item id, sent as calendarId and written into each stored entry and stream. It is -1
     * when the arguments lack it.
     */
    Long id;

    private TaskDynamicDaoImpl taskDynamicDao;

    private TaskStreamDaoImpl taskStreamDao;

    /**
     * The id must not be null, because it is unboxed for putLong.
     */
    public static TaskLogFragment newInstance(Long id) {
        TaskLogFragment fragment = new TaskLogFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the comment page's layout and its list id.
        View contentView = View.inflate(getActivity(), R.layout.task_comments, null);
        findView(contentView);
        setListener();
        return contentView;
    }

    private void findView(View contentView) {
        taskDymamicList = (PullToRefreshListView) contentView.findViewById(R.id.task_comment_list);
        taskDymamicList.setDefaultEmptyView();
    }

    private void setListener() {
        taskDymamicList.setOnRefreshListener(this);
        // Tapping the error view repeats the server request.
        taskDymamicList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        this.id = bundle.getLong("id", -1);
        // The DAOs are created here, before the local load and the request, as saveData() and the
        // success callback may run before the local load does.
        DBHelper helper = DBHelper.getInstance();
        try {
            taskDynamicDao = (TaskDynamicDaoImpl) helper.getDao(TaskDynamic.class);
            taskStreamDao = (TaskStreamDaoImpl) helper.getDao(TaskStream.class);
        } catch (SQLException e) {
            logger.error("SQLException" + Utils.getStackTrace(e));
        }
        new LoadLocalData().execute();
        // Both start at once: the request does not wait for the local load, so whichever finishes
        // first decides what is shown first.
        loadData();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData();
    }

    private void showData(List<TaskDynamic> items) {
        // The adapter stays null until the first showData. LoadLocalData checks it to tell whether
        // anything has been shown yet.
        if (adapter == null) {
            adapter = new TaskLogAdapter(TaskLogFragment.this.getActivity(), items);
            taskDymamicList.setAdapter(adapter);
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    private void loadData() {
        // Skipped when the fragment is detached. Otherwise the loading view is shown and any
        // pending request is cancelled before the new one starts.
        if (TaskLogFragment.this.getActivity() != null) {
            this.taskDymamicList.showLoading(null);
            if (taskDynamicsRequestResult != null) {
                taskDynamicsRequestResult.cancle();
                taskDynamicsRequestResult = null;
            }

            Map<String, String> paramsMap = new HashMap<String, String>();
            // The id goes out as calendarId, and the reply is parsed through the TypeToken as a
            // Result wrapping a list of entries.
            paramsMap.put("calendarId", String.valueOf(this.id));
            this.taskDynamicsRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<com.elvania.crm.data.model.Result<List<TaskDynamic>>>() {
            }.getType(), R.string.action_query_log, paramsMap,
                    new SubRequestCallback<List<TaskDynamic>>() {

                        @Override
                        public void success(List<TaskDynamic> result) {
                            // Stored rows for this id are deleted before the reply is saved, so an
                            // empty reply leaves nothing stored.
                            taskDymamic.clear();
                            taskDynamicDao.deleteByTaskId(id);
                            taskStreamDao.deleteByTaskId(id);
                            if (result != null && result.size() > 0) {
                                taskDymamic.addAll(result);
                                TaskLogFragment.this.saveData();
                            }
                            // This runs even for an empty reply. It creates the adapter, which
                            // stops a later LoadLocalData from adding stored rows.
                            showData(taskDymamic);

                            taskDymamicList.onRefreshComplete(true);
                            taskDymamicList.showEmpty(null);
                            taskDymamicList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }

                        @Override
                        public void responseError(int resultCode, String errorMessage) {
                            // Both failure paths end the refresh and show the error view. Whatever
                            // is already listed stays.
                            taskDymamicList.onRefreshComplete();
                            taskDymamicList.showError(null);
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            taskDymamicList.onRefreshComplete();
                            taskDymamicList.showError(null);
                        }
                    }, true);
        }

    }

    /**
     * Does nothing for an empty list.
     */
    private void saveData() {
        // The loop runs on another thread over a copy of the list, so a later refresh clearing or
        // refilling the list does not disturb it.
        if (this.taskDymamic != null && this.taskDymamic.size() > 0) {
            final List<TaskDynamic> dynamics = new ArrayList<TaskDynamic>(taskDymamic);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    for (TaskDynamic taskDynamic : dynamics) {
                        // Each entry gets the id before it is saved, and its stream is linked to
                        // the entry's id after that.
                        taskDynamic.setTaskId(id);
                        taskDynamicDao.saveData(taskDynamic);
                        // A dynamic without a stream is saved without one, as LoadLocalData and
                        // the adapter allow.
                        TaskStream taskStream = taskDynamic.getStream();
                        if (taskStream != null) {
                            taskStream.setTaskDynamicId(taskDynamic.getId());
                            taskStream.setTaskId(id);
                            taskStreamDao.saveData(taskStream);
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public void onDestroy() {
        if (taskDynamicsRequestResult != null) {
            taskDynamicsRequestResult.cancle();
            taskDynamicsRequestResult = null;
        }
        super.onDestroy();
    }

    /**
     * Reads the stored entries with their streams off the main thread. On the main thread it
     * either shows them or asks the server.
     */
    class LoadLocalData extends AsyncTask<String, String, List<TaskDynamic>> {
        public LoadLocalData() {
        }

        @Override
        protected List<TaskDynamic> doInBackground(String... params) {
            // The saved rows are read into a list of their own; the shown list is only filled on
            // the main thread, in onPostExecute.
            List<TaskDynamic> localDynamics = new ArrayList<TaskDynamic>();
            try {
                DBHelper helper = DBHelper.getInstance();
                // The DAOs are fetched again here, replacing the fields set in onActivityCreated.
                taskDynamicDao = (TaskDynamicDaoImpl) helper.getDao(TaskDynamic.class);
                taskStreamDao = (TaskStreamDaoImpl) helper.getDao(TaskStream.class);
                List<TaskDynamic> localTaskDynamic = taskDynamicDao.getDataByTaskId(id);
                if (localTaskDynamic != null && localTaskDynamic.size() > 0) {
                    for (TaskDynamic taskDynamic : localTaskDynamic) {
                        TaskStream taskStream = taskStreamDao.getByDynamicId(taskDynamic.getId());
                        if (taskStream != null)
                            taskDynamic.setStream(taskStream);
                    }
                    localDynamics.addAll(localTaskDynamic);
                }
            } catch (SQLException e) {
                logger.error("SQLException" + Utils.getStackTrace(e));
            }
            // On a database error the list is returned empty, which leads onPostExecute to start a
            // network load.
            return localDynamics;
        }

        @Override
        protected void onPostExecute(List<TaskDynamic> result) {
            // The saved rows fill the shown list unless the server's reply was shown first.
            if (adapter == null) {
                taskDymamic.addAll(result);
            }
            if (taskDymamic.size() > 0) {
                showData(taskDymamic);
                taskDymamicList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                // With nothing to show, a new request is sent. loadData cancels the one from
                // onActivityCreated if it is still pending, so an empty store costs a second
                // request.
                loadData();
            }
        }

    }
}
