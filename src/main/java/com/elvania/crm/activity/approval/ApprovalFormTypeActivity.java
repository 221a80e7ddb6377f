/*
 * Hosts an ApprovalFormFragment in the fl_form container under a titled top bar, and closes when
 * the left top-bar button is clicked.
 */
package com.elvania.crm.activity.approval;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.fragment.approval.ApprovalFormFragment;
import com.elvania.saas.crm.R;

public class ApprovalFormTypeActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.approval_common_apply_form_title);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction beginTransaction = manager.beginTransaction();
        ApprovalFormFragment approvalFormFragment = ApprovalFormFragment.newInstance(true);

        // Replace rather than add means a fragment already in fl_form is swapped out instead of
        // stacked, including on re-creation.
        beginTransaction.replace(R.id.fl_form, approvalFormFragment);
        // This commit does not throw if state was already saved, though the change may be lost on
        // restore.
        beginTransaction.commitAllowingStateLoss();
    }

    @Override
    protected int getLayoutResID() {
        // The layout must contain fl_form for the replace in onCreate.
        return R.layout.approval_form_type;
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

}
