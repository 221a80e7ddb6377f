/*
 * Shows the subtasks of one task by placing a TaskChildrenFragment, keyed by the intent's id, in
 * the page's container with its filter bar hidden.
 */
package com.elvania.crm.activity.task;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.saas.crm.R;

public class TaskChildrenActivity extends CommonActivity {

    @Override
    protected int getLayoutResID() {
        return R.layout.task_detail_base;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置顶部标题栏
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.task_children);

        Long id = getIntent().getLongExtra("id", -1L);

        // newInstance already stores the id; the bundle set right after replaces those arguments
        // with one holding the same id.
        TaskChildrenFragment taskChildrenFragment = TaskChildrenFragment.newInstance(id);
        taskChildrenFragment.hideFilterBar(true);
        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        taskChildrenFragment.setArguments(bundle);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        transaction.replace(R.id.convert_view, taskChildrenFragment);
        // commitAllowingStateLoss lets the transaction go ahead even if the activity's state was
        // already saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onTvLeftClick() {
        // Sends the top-bar back button through onBackPressed, which just finishes the activity.
        onBackPressed();
    }
}
