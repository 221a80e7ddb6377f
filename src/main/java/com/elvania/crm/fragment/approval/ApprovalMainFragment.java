/*
 * Shows the approval home: four entries, each opening its own list screen, plus a top-bar add
 * button that opens the form-type picker and a back button that closes the host activity. The top
 * bar and the click hooks come from CommonFragment. This class only fills in the title and icons
 * and sends clicks to their targets. The entry listeners are attached in onActivityCreated, once
 * the inflated view exists.
 */
package com.elvania.crm.fragment.approval;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvania.crm.activity.approval.ApprovalFormTypeActivity;
import com.elvania.crm.activity.approval.MyApplyActivity;
import com.elvania.crm.activity.approval.MyApprovalActivity;
import com.elvania.crm.activity.approval.MyCcToMeActivity;
import com.elvania.crm.activity.approval.MyHandleActivity;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.saas.crm.R;

/**
 * The approval home that the approval_main layout of ApprovalActivity holds: one entry each for
 * the documents I applied for, those waiting for my approval, those I handle as agent and those
 * copied to me; the top-right button starts a new application.
 */
public class ApprovalMainFragment extends CommonFragment implements View.OnClickListener {

    @Override
    protected int getLayoutResID() {
        return R.layout.approval_main_fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getTopbarTitle().setText("审批");
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextDraw(R.mipmap.common_add);
        View view = getView();
        // The entries are wired only when a view exists. Without one, the top bar still works but
        // the four entries do nothing.
        if (view != null) {
            view.findViewById(R.id.approval_main_my_apply).setOnClickListener(this);
            view.findViewById(R.id.approval_main_my_approval).setOnClickListener(this);
            view.findViewById(R.id.approval_main_my_handle).setOnClickListener(this);
            view.findViewById(R.id.approval_main_cc_to_me).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Each entry id maps to one activity class. An id that matches none leaves target null,
        // and the click is ignored.
        int id = v.getId();
        Class<?> target = null;
        if (id == R.id.approval_main_my_apply) {
            target = MyApplyActivity.class;
        } else if (id == R.id.approval_main_my_approval) {
            target = MyApprovalActivity.class;
        } else if (id == R.id.approval_main_my_handle) {
            target = MyHandleActivity.class;
        } else if (id == R.id.approval_main_cc_to_me) {
            target = MyCcToMeActivity.class;
        }
        if (target != null) {
            startActivity(new Intent(getActivity(), target));
        }
    }

    @Override
    protected void onTvLeftClick() {
        // The back button finishes the host activity rather than popping this fragment. The null
        // check covers a click that arrives after the fragment has detached.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    protected void onTvRightNextClick() {
        // The add button opens the form-type picker for a new application.
        startActivity(new Intent(getActivity(), ApprovalFormTypeActivity.class));
    }
}
