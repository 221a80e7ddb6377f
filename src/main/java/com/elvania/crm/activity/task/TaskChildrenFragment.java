/*
 * Reuses the task list fragment to show subtasks: it reads a parent task id from its arguments,
 * requests the subtask action and sends that id as the only request parameter. It also declares
 * the edit listener that TaskActivity implements to react when editing starts and when it is
 * cancelled.
 */
package com.elvania.crm.activity.task;

import android.os.Bundle;
import android.view.View;

import com.elvania.crm.fragment.TaskFragment2;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TaskChildrenFragment extends TaskFragment2 {
    private long id;

    public static TaskChildrenFragment newInstance(Long id) {
        TaskChildrenFragment tcf = new TaskChildrenFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        tcf.setArguments(args);
        return tcf;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // id and the inherited parentId are set before the super call, so any work the superclass
        // does there already sees them; without arguments id stays 0.
        Bundle arguments = getArguments();
        if (arguments != null) {
            id = arguments.getLong("id", -1L);
            parentId = arguments.getLong("id");
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        contentView.findViewById(R.id.common_top_bar).setVisibility(View.GONE);
    }

    @Override
    protected void setCurrentType() {

    }

    @Override
    protected int getAction() {
        return R.string.action_task_get_subtask;
    }

    @Override
    public Map<String, String> getFieldParams(boolean refresh) {
        // Both parameter forms carry only the id, so the refresh flag is ignored.
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", String.valueOf(id));

        return paramsMap;
    }

    @Override
    public List<NameValuePair> getParams(boolean refresh) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", String.valueOf(id)));
        return params;
    }

    @Override
    protected void tipsNoData() {
        showToast(R.string.common_no_data_tips);
    }

    /**
     * Implemented by TaskActivity, which swaps its right-hand top-bar button between a cancel
     * label and an add icon on these two calls.
     */
    public interface OnEditChangeListener {
        public void beforeEdit();

        public void afterCancelEdit();
    }
}
