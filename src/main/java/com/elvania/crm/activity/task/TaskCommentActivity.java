/*
 * Lists the comments of one record and opens a screen to write a new one from the top-bar button.
 * The id and the "moudle" string from the incoming intent are passed both to the comment fragment
 * and to the create screen. A comment that screen returns is handed straight to the fragment
 * through addComment.
 */
package com.elvania.crm.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.task.TaskComment;
import com.elvania.crm.fragment.TaskCommentFragment;
import com.elvania.saas.crm.R;

public class TaskCommentActivity extends CommonActivity {
    private Long id;
    private TaskCommentFragment taskCommentFragment;
    /**
     * Starts as "" but is overwritten in onCreate, and becomes null when the intent has no
     * "moudle" extra.
     */
    private String moudle = "";

    @Override
    protected int getLayoutResID() {
        return R.layout.base_dynamic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.task_comment);
        setTvRightNextDraw(R.mipmap.task_comment);
        id = getIntent().getLongExtra("id", -1L);
        moudle = getIntent().getStringExtra("moudle"); 
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager already holds the restored fragment, so looking it
        // up first avoids adding a second copy and keeps taskCommentFragment pointing at the live
        // one.
        taskCommentFragment = (TaskCommentFragment) fm.findFragmentById(R.id.dynamic_main);
        if (taskCommentFragment == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            taskCommentFragment = TaskCommentFragment.newInstance(id,moudle);
            transaction.add(R.id.dynamic_main, taskCommentFragment);
            transaction.commit();
        }

    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        Intent intent = new Intent(this, TaskCommentCreateActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("moudle", moudle); 
        // The request code ties the result back to the TASK_COMMENT_CREATE case in
        // onActivityResult.
        startActivityForResult(intent, RequestCode.TASK_COMMENT_CREATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful create that carries a non-null TaskComment changes the list; cancelled
        // or empty results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RequestCode.TASK_COMMENT_CREATE:
                    if (data != null) {
                        TaskComment taskComment = (TaskComment) data.getSerializableExtra("taskComment");
                        if (taskComment != null) {
                            taskCommentFragment.addComment(taskComment);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
