/*
 * Lets the user define an approval route for a form template: a name, an optional default handler
 * and an ordered list of approval steps, each being a role or a user. findView builds a ListView
 * with a name header and a footer holding the add-step and handler controls. onCreate then calls
 * initData, which reads the intent and attaches an AddFlowPathAdapter. Tapping a step opens
 * ChooseCharacterActivity, and the returned RoleAndUser replaces that row. The handler is picked
 * in ContactsActivity and read back from searchDataSetHolder. Save validates the input, posts the
 * fields built by getParamsField, and on success returns the created FlowPath to the caller.
 */
package com.elvania.crm.activity.approval;

import a_vcard.android.text.TextUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.adapter.approval.AddFlowPathAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.approval.FlowPath;
import com.elvania.crm.data.model.approval.RoleAndUser;
import com.elvania.crm.data.model.form.FormTemplate;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * 添加流程路线
 * 
 */
public class NewFlowPathActivity extends CommonActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SearchDataSetAccessible<Employee> {

    /**
     * Request codes that onActivityResult uses to tell a handler pick from an approver pick.
     */
    public final static int CHOOSE_HANDLER = 0; // 选择经办人

    public final static int CHOOSE_APPROVER = 1; // 选择审批人

    private View header;
    private View footer;
    private View addPath;// 添加流程节点
    private ListView listView;
    private EditText etName;// 流程名字
    private TextView tvHandler; // 默认经办人

    /**
     * In edit mode this list is passed to the adapter as its initial steps.
     */
    private List<RoleAndUser> items;
    /**
     * Id of the default handler. When null, no excutorId parameter is sent.
     */
    private Long excutorId;
    private String excutorName;
    private Logger logger = LoggerFactory.getLogger(NewFlowPathActivity.class);

    /**
     * The pending save request, kept so it can be cancelled on a repeated save or in onDestroy.
     */
    private RequestResult<FlowPath> flowPathRequestResult;

    private boolean isSaveing;

    /**
     * Read from the "type" extra, where 1 means edit; a missing extra defaults to 0, which means a
     * new route.
     */
    private int type;// 1表示编辑
    private FormTemplate form;
    private FlowPath flowPath;
    private String name;
    /**
     * Row index of the step the user last tapped, used when the chosen approver comes back.
     */
    private int curClickIndex;
    private AddFlowPathAdapter mAdapter;
    /**
     * Holds the employee selection that setHandler reads after returning from ContactsActivity.
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.common_save);
        getTopbarTitle().setText(R.string.approval_new_flowpath);
        initData();
    }

    /**
     * Needs the views from findView, since it writes into etName, tvHandler and listView.
     */
    private void initData() {
        Intent data = getIntent();
        if (data != null) {
            type = data.getIntExtra("type", 0);
            form = (FormTemplate) data.getSerializableExtra("form");
            flowPath = (FlowPath) data.getSerializableExtra("flowPath");
        }

        // Edit mode needs a flowPath extra: its executor id and name prefill the header and the
        // handler label.
        if (type == 1) {// 编辑
            excutorId = flowPath.getExecutorId();
            name = flowPath.getName();

            etName.setText(name);
            tvHandler.setText(DataUtils.getEmployeeName(excutorId));

            mAdapter = new AddFlowPathAdapter(this, items);
            listView.setAdapter(mAdapter);
        } else {
            // A new route starts with the adapter's own default list.
            mAdapter = new AddFlowPathAdapter(this);
            listView.setAdapter(mAdapter);
        }
    }

    @Override
    protected void findView() {
        super.findView();

        listView = (ListView) findViewById(R.id.listview);
        LayoutInflater mLayoutInflater = LayoutInflater.from(this);
        header = mLayoutInflater.inflate(R.layout.approval_new_flowpath_head, null);
        footer = mLayoutInflater.inflate(R.layout.approval_new_flowpath_foot, null);

        etName = (EditText) header.findViewById(R.id.approval_new_flowpath_name);
        addPath = footer.findViewById(R.id.approval_new_flowpath_add);
        tvHandler = (TextView) footer.findViewById(R.id.approval_new_flowpath_handlename);

        // With one header added, list position 1 is step index 0; onItemClick and onItemLongClick
        // subtract the header count for that reason.
        listView.addHeaderView(header);
        listView.addFooterView(footer);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    protected void setListener() {
        super.setListener();
        addPath.setOnClickListener(this);
        footer.findViewById(R.id.approval_new_flowpath_handler).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks are ignored, so the current handler and steps stay as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case CHOOSE_HANDLER:
                setHandler(data);
                break;
            case CHOOSE_APPROVER:
                // The chosen role or user comes back in the "role" extra.
                RoleAndUser ru = (RoleAndUser) data.getSerializableExtra("role");
                setApprover(ru);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Replaces the row at curClickIndex only while that index is still inside the list. If the
     * list no longer reaches that row, the result is dropped.
     */
    private void setApprover(RoleAndUser ru) {
        List<RoleAndUser> items = mAdapter.getList();
        if (items != null && items.size() > curClickIndex) {
            items.set(curClickIndex, ru);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The intent is only checked for null. The chosen employee is read from searchDataSetHolder,
     * and only the first selected entry is used.
     */
    private void setHandler(Intent data) {
        if (data != null) {
            ArrayList<Employee> employees = (ArrayList<Employee>) searchDataSetHolder.getSelectedDataSet();
            if (employees != null && employees.size() > 0) {
                Employee employee = employees.get(0);
                if (employee != null) {
                    excutorId = employee.getId();
                    excutorName = employee.getDisplayName();
                    tvHandler.setText(excutorName);
                }
            }
        }
    }

    @Override
    protected void onTvLeftClick() {
        this.finish();
    }

    /**
     * Checks in order, stopping at the first failure: a save in progress, an empty name, no steps,
     * then any step with neither roleId nor userId. Step numbers in the message start at 1, so an
     * empty third row shows "第3步审批人为空".
     */
    @Override
    protected void onTvRightNextClick() {
        if (isSaveing) {
            return;
        }
        if (TextUtils.isEmpty(etName.getText())) {
            showToast("名称不允许为空");
            return;
        }

        List<RoleAndUser> items = mAdapter.getList();
        if (items.size() == 0) {
            showToast("至少选择一个审批角色");
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            RoleAndUser ru = items.get(i);
            if (ru.roleId == null && ru.userId == null) {
                showToast("第" + (i + 1) + "步审批人为空");
                return;
            }
        }

        createFlowPath();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.approval_new_flowpath;
    }

    /**
     * These SearchDataSetAccessible methods pass straight through to searchDataSetHolder.
     */
    @Override
    public List<Employee> getFilterDataSet() {
        return searchDataSetHolder.getFilterDataSet();
    }

    @Override
    public void setFilterDataSet(List<Employee> filterDataSet) {
        searchDataSetHolder.setFilterDataSet(filterDataSet);
    }

    @Override
    public List<Employee> getSelectedDataSet() {
        return searchDataSetHolder.getSelectedDataSet();
    }

    @Override
    public void setSelectedDataSet(List<Employee> selectedDataSet) {
        searchDataSetHolder.setSelectedDataSet(selectedDataSet);
    }

    @Override
    public void clear() {
        searchDataSetHolder.clear();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.approval_new_flowpath_add:
            // Adds a step to the adapter's list.
            mAdapter.addFlowPathItem();
            break;
        case R.id.approval_new_flowpath_handler:
            // Clears the earlier filter and selection before opening the contact picker, so
            // setHandler reads only what is chosen this time.
            searchDataSetHolder.clear();
            Intent iHandler = new Intent(this, ContactsActivity.class);
            iHandler.putExtra("module", Common.Module.APPROVAL.getValue());
            iHandler.putExtra("radio", true);
            startActivityForResult(iHandler, CHOOSE_HANDLER);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the list position to a step index and excludes header and footer rows. With one
        // header and three steps, the footer at position 4 gives index 3, which fails the check.
        final int index = position - listView.getHeaderViewsCount();
        if (index >= 0 && index <= mAdapter.getCount() - 1) {
            final ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setMessageText(getString(R.string.approval_flowpath_delete_confirm));

            // The step is removed only after the user confirms. The long click is reported as
            // handled in every case, so no normal click follows.
            confirmDialog.setShowConfirm(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    mAdapter.deleteFlowPathItem(index);
                }
            });
            confirmDialog.show();
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header and footer taps fall outside the range and do nothing.
        int index = position - listView.getHeaderViewsCount();
        if (index >= 0 && index <= mAdapter.getCount() - 1) {
            Intent iHandler = new Intent(this, ChooseCharacterActivity.class);
            startActivityForResult(iHandler, CHOOSE_APPROVER);
            // Records the tapped row so setApprover knows which step to replace when the result
            // arrives.
            curClickIndex = index;
        }
    }

    private void createFlowPath() {
        // Cancels any earlier request still pending, so only the latest save stays tracked.
        if (flowPathRequestResult != null) {
            flowPathRequestResult.cancle();
            flowPathRequestResult = null;
        }

        Map<String, String> paramsMap = getParamsField();

        if (paramsMap != null) {
            this.showDialog();
            // On a non-null result the new FlowPath is returned under "flowpath" with RESULT_OK
            // and this screen closes. The finally block dismisses the progress dialog even when
            // the result is null or handling throws.
            flowPathRequestResult = HttpRequestProxy.getInstance().request(FlowPath.class, R.string.action_approval_new_flowpath, getParamsField(), new SubRequestCallback<FlowPath>() {
                @Override
                public void success(FlowPath result) {
                    try {
                        if (result != null) {
                            Intent i = new Intent();
                            i.putExtra("flowpath", result);
                            NewFlowPathActivity.this.setResult(RESULT_OK, i);
                            NewFlowPathActivity.this.finish();
                        }
                    } catch (Exception e) {
                        logger.error("Exception: " + Utils.getStackTrace(e));
                    } finally {
                        NewFlowPathActivity.this.dismissDialog();
                    }
                }

                @Override
                public void responseError(int resultCode, String errorMessage) {
                    NewFlowPathActivity.this.dismissDialog();
                }

                @Override
                public void serverFailure(RetrofitError error) {
                    NewFlowPathActivity.this.dismissDialog();
                }
            }, true);
        }
    }

    /**
     * processUserIds joins the steps in list order, prefixing roles with "R_" and users with "U_",
     * separated by commas. Steps role 3 then user 7 give "R_3,U_7". Requires form to be set from
     * the intent.
     */
    private Map<String, String> getParamsField() {
        Map<String, String> paramsMap = new HashMap<String, String>();

        if (excutorId != null) {
            paramsMap.put("excutorId", excutorId + "");// 默认经办人
        }
        paramsMap.put("name", etName.getText().toString());// 流程名字
        paramsMap.put("formId", form.getId() + "");// 模板id
        paramsMap.put("depId", DataUtils.getUserDeptId() + "");// 部门id

        StringBuffer ids = new StringBuffer();
        List<RoleAndUser> items = mAdapter.getList();
        for (int i = 0; i < items.size(); i++) {
            RoleAndUser ru = items.get(i);
            if (ru.isRole) {// 是角色
                ids.append("R_" + ru.roleId);
            } else {
                ids.append("U_" + ru.userId);
            }

            if (i != items.size() - 1) {
                ids.append(",");
            }
        }
        paramsMap.put("processUserIds", ids.toString());// 流转人id

        return paramsMap;
    }

    /**
     * Builds the same fields as getParamsField, but as an ordered list of name-value pairs.
     */
    private List<NameValuePair> getParams_2() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (excutorId != null) {
            params.add(new BasicNameValuePair("excutorId", excutorId + ""));// 默认经办人
        }
        params.add(new BasicNameValuePair("name", etName.getText().toString()));// 流程名字
        params.add(new BasicNameValuePair("formId", form.getId() + ""));// 模板id
        params.add(new BasicNameValuePair("depId", DataUtils.getUserDeptId() + ""));// 部门id

        StringBuffer ids = new StringBuffer();
        List<RoleAndUser> items = mAdapter.getList();
        for (int i = 0; i < items.size(); i++) {
            RoleAndUser ru = items.get(i);
            if (ru.isRole) {// 是角色
                ids.append("R_" + ru.roleId);
            } else {
                ids.append("U_" + ru.userId);
            }

            if (i != items.size() - 1) {
                ids.append(",");
            }
        }
        params.add(new BasicNameValuePair("processUserIds", ids.toString()));// 流转人id

        return params;

    }

    @Override
    protected void onDestroy() {
        // Cancels any pending save before the activity is torn down.
        if (flowPathRequestResult != null) {
            flowPathRequestResult.cancle();
            flowPathRequestResult = null;
        }
        super.onDestroy();
    }
}
