/*
 * Opens a new-task screen by hosting TaskDetailFragment and passing it the relation and preset
 * values read from the intent. A high-sea customer module is mapped to the plain customer module
 * with editing turned off. Save is passed to the fragment. Back cancels the fragment's save and
 * finishes, and the left button asks for confirmation before doing the same. Employee filter and
 * selection lists live in a holder owned by the activity and are reached through the
 * SearchDataSetAccessible methods.
 */
package com.elvania.crm.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建任务
 */
public class TaskCreateActivity extends CommonActivity implements SearchDataSetAccessible<Employee> {

    /**
     * Set once in onCreate; the handlers still check for null before using it.
     */
    private TaskDetailFragment taskDetailFragment;
    private long createTime;
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<>();

    /**
     * Public and taken from the "itemName" extra, so it may be null.
     */
    public String mItemName;

    @Override
    protected int getLayoutResID() {
        return R.layout.task_create;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(getString(R.string.task_new));
        setTvRightNextText(R.string.common_save);

        Intent intent = getIntent();
        // Ids default to -1 when the extra is absent, while createTime defaults to 0.
        long rootid = intent.getLongExtra("rootid", -1);
        long parentid = intent.getLongExtra("parentid", -1);
        String parentName = intent.getStringExtra("title");
        long itemid = intent.getLongExtra("itemid", -1);// 关联模块
        mItemName = intent.getStringExtra("itemName");
        long alertTime = intent.getLongExtra("alertTime", -1);
        long endTime = intent.getLongExtra("endTime", -1);
        String module = intent.getStringExtra("module");
        createTime = intent.getLongExtra("createTime", 0);
        ArrayList<Employee> emps = (ArrayList<Employee>) intent.getSerializableExtra("emps");
        String dynamic_id = intent.getStringExtra("dynamic_id");// 动态id
        String dynamic_content = intent.getStringExtra("dynamic_content");// 动态内容
        // Falls back to the inherited employeeId when the caller gives no employee.
        long employ = intent.getLongExtra("employeeId", employeeId);
        String employName = intent.getStringExtra("employeeName");
        // A null or empty name is replaced by the current user's display name from DataUtils.
        if (!StringUtils.hasLength(employName)) {
            employName = DataUtils.getDisplayName();
        }
        boolean canEdit = true;
        // For example, a module equal to CUSTOMER_HIGHSEA's name becomes CUSTOMER's name and
        // canEdit becomes false, so the fragment sees a customer relation it may not change.
        if (Common.Module.CUSTOMER_HIGHSEA.getName().equals(module)) {
            module = Common.Module.CUSTOMER.getName();
            canEdit = false;
        }

        // The final 0 is the mode value; TaskDetailActivity passes 1 in the same position.
        taskDetailFragment = TaskDetailFragment.newInstance(employ, employName, rootid, parentid, parentName, dynamic_content, alertTime, endTime, emps, itemid, mItemName, dynamic_id, module,
                canEdit, createTime, 0);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fl_task_create, taskDetailFragment);
        // commitAllowingStateLoss does not throw if the activity state has already been saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onTvLeftClick() {
        createDialog();
    }

    @Override
    public void onBackPressed() {
        if (taskDetailFragment != null) {
            taskDetailFragment.cancelSaveTask();
        }
        finish();
    }

    /**
     * Confirming runs onBackPressed first, so the fragment save is cancelled before the dialog
     * closes.
     */
    private void createDialog() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessageText(getString(R.string.task_tag_exit_new));
        confirmDialog.setCenter(true);
        confirmDialog.setmCancelText(getString(R.string.cancel));
        confirmDialog.setShowConfirm(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    @Override
    protected void onTvRightNextClick() {
        // Saving is handled entirely by the fragment.
        if (taskDetailFragment != null) {
            taskDetailFragment.onTvRightNextClick();
        }
    }

    /**
     * Delegates to the holder, which lives as long as this activity.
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
}
