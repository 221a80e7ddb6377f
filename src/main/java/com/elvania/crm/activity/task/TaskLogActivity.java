/*
 * Shows the log of one task by placing a TaskLogFragment, built from the id extra, under a title
 * bar whose back button finishes the activity.
 */
package com.elvania.crm.activity.task;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.fragment.TaskLogFragment;
import com.elvania.saas.crm.R;

/**
 * 任务日志页面
 * 
 */
public class TaskLogActivity extends CommonActivity {

    @Override
    protected int getLayoutResID() {
        return R.layout.base_dynamic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.task_log);

        // getLongExtra returns a primitive that is boxed into Long here. A missing extra yields
        // -1, which is still passed to the fragment.
        Long id = getIntent().getLongExtra("id", -1);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is added only on first creation; after recreation the restored fragment is
        // reused, so there is never a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            TaskLogFragment taskFragment = TaskLogFragment.newInstance(id);
            // add rather than replace; a recreated activity keeps the restored fragment instead
            // of adding another one.
            transaction.add(R.id.dynamic_main, taskFragment);
            transaction.commit();
        }
    }

    @Override
    protected void onTvLeftClick() {
        // Finishes directly, without calling the base onTvLeftClick.
        finish();
    }
}
