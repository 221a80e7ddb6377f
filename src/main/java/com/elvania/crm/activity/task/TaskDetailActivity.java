/*
 * Shows an existing task by hosting TaskDetailFragment in view mode. In view mode the right button
 * opens a menu with delete, edit and comment. Once the fragment reports editing through
 * TaskEditListener, the same button saves instead and the left button asks before leaving. For the
 * high-sea customer module there is no right button and its clicks are ignored. Employee search
 * lists are held for the fragment in the same way as in TaskCreateActivity.
 */
package com.elvania.crm.activity.task;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.util.task.TaskUtils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.crm.widget.popupwindow.PopupWindowFactory;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务详情界面.
 * @see TaskDetailFragment
 */
public class TaskDetailActivity extends CommonActivity implements SearchDataSetAccessible<Employee> {

    /**
     * 监听任务编辑操作.
     * 此编辑操作由任务详情模型(TaskDetailFragment)触发通知.
     */
    public interface TaskEditListener {
        /**
         * Called by the fragment when it enters editing; the activity then sets edit and relabels
         * the right button.
         */
        void onEdit();
    }

    /**
     * Defaults to -1 when absent; used both for the fragment and for the comment screen.
     */
    private Long id;

    private String module;

    /**
     * Replaced with a new window on each showAddMenus call.
     */
    NormalListPopupWindow popupWindow;

    private String mItemName;

    /**
     * Picks what the right and left buttons do; onEdit sets it to true and nothing here sets it
     * back to false.
     */
    private boolean edit;

    /**
     * Built once by getAddMenus; its order must match the positions handled in showAddMenus.
     */
    ArrayList<PopModel> addMenus;

    private TaskDetailFragment taskDetailFragment;

    private String relDynamic;


    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        getTopbarTitle().setText(R.string.task_detail_base);
        edit = false;
        Intent intent = getIntent();

        id = intent.getLongExtra("id", -1);
        relDynamic = intent.getStringExtra("relDynamic");
        System.out.println("relDynamic:"+relDynamic);
        module = intent.getStringExtra("module");
        mItemName = intent.getStringExtra("itemName");
        // A null name is turned into "" before it reaches the fragment.
        if (mItemName == null) {
            mItemName = "";
        }

        // The add icon appears only outside the high-sea module, the same test that
        // onTvRightNextClick uses.
        if (!Common.Module.CUSTOMER_HIGHSEA.getName().equals(module)) {
            setTvRightNextDraw(R.mipmap.common_add);
        }

        // The boolean is true only for the high-sea module; the final 1 is the mode value, where
        // TaskCreateActivity passes 0.
        taskDetailFragment = TaskDetailFragment.newInstance(id, Common.Module.CUSTOMER_HIGHSEA.getName().equals(module), module, mItemName, 1);
        taskDetailFragment.setEditListener(new TaskDetailActivity.TaskEditListener() {

            @Override
            public void onEdit() {
                edit = true;
                // The add icon is swapped for the save text (icon 0), outside the high-sea module.
                if (!Common.Module.CUSTOMER_HIGHSEA.getName().equals(module)) {
                    setTvRightNext(R.string.save, 0);
                }
            }
        });
        // 将显示详情的页面的容器修改为detailFragment
        transaction.replace(R.id.convert_view, taskDetailFragment);

        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        if (taskDetailFragment != null) {
            taskDetailFragment.cancelSaveTask();
        }
        finish();
    }

    @Override
    protected void onTvLeftClick() {
        if (edit) {
            createDialog();
        } else {
            onBackPressed();
        }
    }

    private void createDialog() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessageText(getString(R.string.task_tag_exit_edit));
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
        // High sea has no right button, and this return also ignores any stray click.
        if (Common.Module.CUSTOMER_HIGHSEA.getName().equals(module)) {
            return;
        }
        if (edit) {
            if (taskDetailFragment != null) {
                taskDetailFragment.onTvRightNextClick();
            }
        } else {
            // The menu opens only after the fragment has loaded the task, so delete, edit and
            // comment never act on an unloaded record.
            if (taskDetailFragment != null && taskDetailFragment.isDetailLoadSuccess()) {
                showAddMenus();
            }
        }
    }

    @Override
    protected void onTvRightLastClick() {
    }


    @Override
    protected int getLayoutResID() {
        return R.layout.task_detail_base;
    }



    private void showAddMenus() {
        // Anchored to the common bar.
        popupWindow = PopupWindowFactory.createNormalListPopupWindow(this, getCommonBar(), getAddMenus());
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow getAddMenus: 0 delete, 1 edit, 2 comment; reordering that list
                // means updating these cases.
                switch (position) { // 根据位置处理点击事件
                case 0:
                    if (taskDetailFragment != null) {
                        taskDetailFragment.deleteTask();
                    }
                    break;
                case 1:
                    if (taskDetailFragment != null) {
                        taskDetailFragment.toEdit();
                    }
                    break;
                case 2:
                    // Qualified with TaskDetailActivity.this because the onItemClick parameter
                    // named id hides the task id field.
                    TaskUtils.toTaskCommentActivity(TaskDetailActivity.this, TaskDetailActivity.this.id);
                    break;
                default:
                    break;
                }
                // Dismissed after every position, including unknown ones.
                popupWindow.dismiss();
            }
        });
    }

    private List<PopModel> getAddMenus() {
        if (addMenus == null) {
            final Resources resources = getResources();
            addMenus = new ArrayList<>();
            addMenus.add(new PopModel(resources.getString(R.string.delete), R.mipmap.delete_white));
            addMenus.add(new PopModel(resources.getString(R.string.edit), R.mipmap.edit_white));
            addMenus.add(new PopModel(resources.getString(R.string.task_comment), R.mipmap.comment_white));
        }
        return addMenus;
    }

    /**
     * Same delegation to the activity-owned holder as in TaskCreateActivity.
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
