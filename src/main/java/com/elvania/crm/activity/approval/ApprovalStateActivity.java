/*
 * Shows the approval progress of one record: the id passed in the intent is sent to the
 * approval-state action, and the reply fills in the flow name, the current handler and a list of
 * flow nodes. A wrapping empty view switches between loading, content and error, and tapping the
 * error view retries. One request at a time is kept in approvalStateRequestResult, which is
 * non-null only while that request is pending. onStop cancels a pending request and flags
 * onRestart to send it again.
 */
package com.elvania.crm.activity.approval;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.approval.ApprovalStateAdapter;
import com.elvania.crm.data.model.approval.ApprovalState;
import com.elvania.crm.data.model.approval.FlowNode;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * 审批状态
 */

@Deprecated
public class ApprovalStateActivity extends CommonActivity {
    /**
     * Wraps the scroll view set up in findView and shows loading, content or error in its place;
     * it must exist before initData or loadData run.
     */
    private BaseEmptyView emptyView;
    private final Logger logger = LoggerFactory.getLogger(ApprovalStateActivity.class);
    /**
     * Record id sent as the "id" parameter; it is -1 when the intent lacks it, and is then sent as
     * the string "-1".
     */
    private Long id;
    private ListView listView;
    private ApprovalStateAdapter adapter;
    private TextView tvHandler, tvFlowName;
    private View handlerView;
    private RequestResult<ApprovalState> approvalStateRequestResult;
    /**
     * Set only when onStop cancels an unfinished request, so onRestart knows to fetch again; a
     * request that had already finished is not repeated.
     */
    private boolean reloadOnRestart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.approval_state);
        initData();
    }

    /**
     * Needs findView to have assigned tvFlowName and emptyView first. The flow name from the
     * intent is shown at once, and the server's process name replaces it later only if that name
     * is non-empty.
     */
    private void initData() {
        Intent data = getIntent();
        this.id = data.getLongExtra("id", -1L);
        tvFlowName.setText(data.getStringExtra("flowName"));
        emptyView.showLoading();
        loadData();
    }

    @Override
    protected void findView() {
        super.findView();

        listView = (ListView) findViewById(R.id.approval_state_list);
        tvFlowName = (TextView) findViewById(R.id.approval_name);
        handlerView = findViewById(R.id.approval_state_handler_layout);
        tvHandler = (TextView) handlerView.findViewById(R.id.approval_state_handler);

        ScrollView scrollView = (ScrollView) findViewById(R.id.approval_state_layout);

        // The scroll view is placed inside a new BasicEmptyView, so the loading and error states
        // take the place of the whole content area.
        emptyView = new BasicEmptyView(this);
        emptyView.addView(scrollView);
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                ApprovalStateActivity.this.emptyView.showLoading();
                loadData();
            }
        });
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.approval_state;
    }

    /**
     * Only non-empty values overwrite the header. An empty process name keeps the intent's flow
     * name, and the handler row is made visible only when the executor node has a name; nothing
     * here hides it again.
     */
    private void showData(ApprovalState approvalState) {
        String name = approvalState.getProcessName();
        if (!TextUtils.isEmpty(name)) {
            tvFlowName.setText(name);
        }
        FlowNode excuter = approvalState.getExectorNode();
        if (excuter != null) {
            String handlerName = excuter.getName();
            if (!TextUtils.isEmpty(handlerName)) {
                handlerView.setVisibility(View.VISIBLE);
                tvHandler.setText(handlerName);
            }
        }

        ArrayList<FlowNode> items = approvalState.getItems();
        // The adapter is created on the first result and reused afterwards, so a reload after
        // onRestart or an error retry updates the same list.
        if (null == adapter) {
            adapter = new ApprovalStateAdapter(this, items);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
        ListUtil.setListViewHeightBasedOnChildren(listView);
    }

    /**
     * Cancels any earlier request first, so at most one is held. Each callback clears the handle
     * so that onStop can tell whether a request is still pending.
     */
    private void loadData() {
        if (null != approvalStateRequestResult) {
            approvalStateRequestResult.cancle();
            approvalStateRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", String.valueOf(id));

        approvalStateRequestResult = HttpRequestProxy.getInstance().request(ApprovalState.class,
                R.string.action_approval_state, paramsMap, new SubRequestCallback<ApprovalState>() {
                    public void success(ApprovalState result) {
                        approvalStateRequestResult = null;
                        ApprovalStateActivity.this.emptyView.showContent();
                        showData(result);
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        approvalStateRequestResult = null;
                        ApprovalStateActivity.this.emptyView.showError();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        approvalStateRequestResult = null;
                        ApprovalStateActivity.this.emptyView.showError();
                    }
                }, true);
    }

    @Override
    protected void onStop() {
        if (null != approvalStateRequestResult) {
            approvalStateRequestResult.cancle();
            approvalStateRequestResult = null;
            reloadOnRestart = true;
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (reloadOnRestart) {
            reloadOnRestart = false;
            emptyView.showLoading();
            loadData();
        }
    }

}
