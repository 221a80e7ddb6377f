/*
 * Edits a team subject: the current name arrives in the "name" intent extra and is pre-filled, and
 * saving returns the trimmed text under the same key with RESULT_OK. An empty or all-space entry
 * shows a toast and keeps the screen open, while the back button finishes without setting a
 * result.
 */
package com.elvania.crm.activity.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

public class UpdateSubjectAcitity extends CommonActivity {

    private EditText etName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化后退键和保存键
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextDraw(R.mipmap.common_save);
        getTopbarTitle().setText(R.string.im_subject_update);
        // Runs after super.onCreate, so etName must already be bound by findView.
        initData();
    }

    @Override
    protected void findView() {
        super.findView();
        etName = (EditText) findViewById(R.id.et_subject);
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        // Trimmed before the check, so input made only of spaces counts as empty.
        String subject = etName.getText().toString().trim();
        if (StringUtils.hasLength(subject)) {
            Intent data = new Intent();
            data.putExtra("name", subject);
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            Utils.showToast("群组名称不能为空");
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.im_update_subject;
    }

    private void initData() {
        String oldSubject = getIntent().getStringExtra("name");
        etName.setText(oldSubject);
    }
}
