/*
 * Hosts a task-list fragment under a top bar with back and add buttons, and swaps the add icon for
 * a cancel label while that fragment is editing. The item id and module from the launching intent
 * are passed to the fragment only when a module is given; otherwise the fragment gets no
 * arguments. The activity registers itself as the fragment's edit listener, so the fragment's
 * beforeEdit and afterCancelEdit calls drive the right-hand button.
 */
package com.elvania.crm.activity.task;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.fragment.TaskFragment2;
import com.elvania.saas.crm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskActivity extends CommonActivity implements TaskChildrenFragment.OnEditChangeListener {
    private final Logger logger = LoggerFactory.getLogger(TaskActivity.class);
    private String module;
    private Long itemid;
    private TaskFragment2 fragment;
    private FragmentManager fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置顶部标题栏
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextDraw(R.mipmap.common_add);

        getTopbarTitle().setText(R.string.task_title);

        // 获取对象ID
        itemid = getIntent().getLongExtra("itemid", -1L);

        // 获取对象类型
        module = getIntent().getStringExtra("module");

        fragment = new TaskFragment2();
        if (module != null) {
            Bundle data = new Bundle();
            // employeeId is not declared in this class, so it comes from CommonActivity.
            data.putLong("employeeId", employeeId);
            data.putLong("itemid", itemid);
            data.putString("module", module);
            data.putInt("taskType", 1);
            fragment.setArguments(data);
        }
        fragment.setOnEditListener(this);
        // 隐藏筛选条件栏
        fragment.hideTopBar(true);

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.add(R.id.task_container, fragment);

        transaction.commit();

    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        fragment.toTaskCreateActivity();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.task_activity;
    }

    @Override
    public void beforeEdit() {
        // Called by the fragment when editing starts; the add icon stays replaced by a cancel
        // label until afterCancelEdit puts it back.
        setTvRightNextText(R.string.cancel);
    }

    @Override
    public void afterCancelEdit() {
        setTvRightNextDraw(R.mipmap.common_add);
    }

}
