/*
 * Searches the server for tasks that can become the parent of the task whose id was passed in, and
 * returns the chosen task's id, rootid and title to the caller with RESULT_OK. The list starts
 * empty. Pressing the button relabelled as search stores the trimmed query in title and calls
 * loadData(true); pull-to-refresh and a tap on the error view repeat that same query.
 * parentTasksRequestResult holds the one request in flight: loadData cancels it before sending
 * another, and onStop cancels it on leaving. On success the results go to showData, which feeds
 * the single adapter.
 */
package com.elvania.crm.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.task.TaskSelectParentAdapter;
import com.elvania.crm.data.model.task.ScheduleTask;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.task.ScheduleTaskDaoImpl;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 选择父级任务
 */
public class TaskSelectParentActivity extends CommonActivity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, View.OnClickListener {
    private PullToRefreshListView listView;
    /**
     * Current search results, read by onItemClick. A fresh search replaces the whole list.
     */
    private List<ScheduleTask> tasktList;

    private ScheduleTaskDaoImpl taskDao;
    private TaskSelectParentAdapter adapter;

    private XClearEditText xSearch;
    private Button btnCacel;

    private RequestResult<ParentTasks> parentTasksRequestResult;
    private String title;
    /**
     * Id of the task being edited, or -1 when the extra is missing. It is sent with every search
     * as the "id" parameter.
     */
    private long id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText("选择父级任务");
        id = getIntent().getLongExtra("id", -1);
        try {
            // If the dao lookup fails, the error is only printed and taskDao stays null.
            taskDao = (ScheduleTaskDaoImpl) DBHelper.getInstance().getDao(ScheduleTask.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Passing an empty list up front creates the adapter, so later results only need a list
        // swap in showData.
        showData(new ArrayList<ScheduleTask>());
    }

    @Override
    protected void findView() {
        super.findView();
        listView = (PullToRefreshListView) findViewById(R.id.task_list);
        listView.setDefaultEmptyView();
        xSearch = (XClearEditText) findViewById(R.id.xSearch);
        btnCacel = (Button) findViewById(R.id.btn_cancel);
        // The layout's cancel button is reused and relabelled as the search button; onClick
        // dispatches on its id.
        btnCacel.setText("搜索");
    }

    @Override
    protected void setListener() {
        super.setListener();
        listView.setOnRefreshListener(this);
        listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                loadData(true);
            }
        });
        listView.getRefreshableView().setOnItemClickListener(this);

        btnCacel.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (tasktList == null || listView == null) {
            return;
        }
        // Positions count header views too. For example, with one header the first task is at
        // position 1 and index 0. Taps on headers or past the end are ignored.
        int index = position - listView.getRefreshableView().getHeaderViewsCount();// 减去头布局使用position无效
        if (index < 0 || index >= tasktList.size()) {
            return;
        }
        ScheduleTask task = tasktList.get(index);
        if (task != null) {
            Intent data = new Intent();
            data.putExtra("id", task.getId());
            data.putExtra("rootid", task.getRootid());
            data.putExtra("title", task.getTitle());
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.task_select_parent;
    }

    /**
     * 加载数据
     *
     * @param isFresh 是否刷新
     */
    public void loadData(final boolean isFresh) {
        // title stays null until the search button is pressed, so a refresh or an error-view tap
        // before that sends nothing.
        if (!StringUtils.hasLength(title)) {
            return;
        }
        // Only one request is kept: an earlier one is cancelled and its handle dropped before the
        // new one is stored.
        if (parentTasksRequestResult != null) {
            parentTasksRequestResult.cancle();
            parentTasksRequestResult = null;
        }

        listView.showLoading(null);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("id", String.valueOf(id));
        paramsMap.put("title", title);

        parentTasksRequestResult = HttpRequestProxy.getInstance().request(ParentTasks.class, R.string.action_task_get_parents, paramsMap,
                new SubRequestCallback<ParentTasks>() {

                    @Override
                    public void success(ParentTasks result) {
                        // A null body leaves the list untouched but still ends the refresh below.
                        if (result != null) {
                            if (isFresh) {
                                tasktList = result.getParentTasks();
                                showData(tasktList);
                                // The list is replaced even when the result is empty, which clears
                                // old results before the toast.
                                if (tasktList == null || tasktList.size() <= 0) {
                                    showToast("搜索不到结果");
                                }
                            } else {
                                List<ScheduleTask> custContactsListMore = result.getParentTasks();
                                if (custContactsListMore != null && custContactsListMore.size() > 0) {
                                    if (tasktList == null) {
                                        tasktList = new ArrayList<>();
                                    }

                                    ArrayList<Long> tempKey = new ArrayList<>();
                                    for (ScheduleTask contacts : tasktList) {
                                        tempKey.add(contacts.getId());
                                    }

                                    for (ScheduleTask contacts : custContactsListMore) {
                                        if (!tempKey.contains(contacts.getId())) {
                                            tasktList.add(contacts);
                                        }
                                    }

                                    showData(tasktList);
                                    saveOrUpdateLocalData(custContactsListMore);
                                } else {
                                    showToast(R.string.common_no_more_data);
                                }
                            }
                        }
                        // Refresh is marked complete and the mode is reset to pull-from-start
                        // only, so a fresh search never offers pulling up for more.
                        listView.onRefreshComplete(true);
                        listView.showEmpty(null);
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // On failure the error view is shown; tapping it re-runs loadData(true)
                        // with the same title.
                        showToast(R.string.common_load_fail);
                        listView.onRefreshComplete();
                        listView.showError(null);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        showToast(R.string.common_load_fail);
                        listView.onRefreshComplete();
                        listView.showError(null);
                    }
                }, true);
    }

    /** 显示数据 */
    private void showData(List<ScheduleTask> taskList) {
        if (listView == null) {
            return;
        }
        if (adapter == null) {
            adapter = new TaskSelectParentAdapter(this, taskList);
            listView.setAdapter(adapter);
        } else {
            adapter.setTaskList(taskList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 保存或者更新数据到本地
     */
    private void saveOrUpdateLocalData(final List<ScheduleTask> taskList) {
        if (taskDao != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    for (ScheduleTask custContacts : taskList) {
                        taskDao.saveOrUpdate(custContacts);
                    }
                }
            }).start();
        }
    }

    /**
     * Response body expected for the parent-task request. HttpRequestProxy is given this class to
     * build the result handed to success.
     */
    class ParentTasks {
        List<ScheduleTask> parentTasks;
        String result;
        int resultCode;

        public List<ScheduleTask> getParentTasks() {
            return parentTasks;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public int getResultCode() {
            return resultCode;
        }

        public void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                // An empty query leaves title empty, and loadData then returns without sending a
                // request.
                title = xSearch.getText().toString().trim();
                loadData(true);
                break;
        }
    }

    /**
     * Cancels a pending search when the screen stops; nothing restarts it on return.
     */
    @Override
    protected void onStop() {
        if (parentTasksRequestResult != null) {
            parentTasksRequestResult.cancle();
            parentTasksRequestResult = null;
        }
        super.onStop();
    }
}
