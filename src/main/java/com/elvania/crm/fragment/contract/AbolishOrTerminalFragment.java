/*
 * Collects a reason for abolishing or terminating a contract before the approval flow continues.
 * The "name" argument picks the title, the description text and the toast shown for an empty
 * reason. The next-step button checks the reason and asks the host activity to push its flow-path
 * fragment.
 */
package com.elvania.crm.fragment.contract;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvania.crm.activity.contract.ContractApprovalActivity;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.fragment.approval.ApplyFlowPathFragment;
import com.elvania.saas.crm.R;

public class AbolishOrTerminalFragment extends CommonFragment {
    public TextView mDescribe;

    public EditText mReason;

    private long contractId;

    public String name;

    public static final String ABOLISH = "abolish";

    public static final String TERMINAL = "terminal";

    public static final String MODIFY = "modify";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments may be absent, leaving name null and contractId 0; a null name skips the title
        // setup and any empty-reason toast.
        Bundle bundle = getArguments();
        if (bundle != null) {
            name = bundle.getString("name");
            contractId = bundle.getLong("contractId");
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.next_step);
        // Any other name, such as MODIFY, leaves the title and description as they were.
        if (name != null) {
            if (name.equals(ABOLISH)) {
                getTopbarTitle().setText(R.string.contract_abolish);
                mDescribe.setText(getString(R.string.contract_abolish_tip));
            } else if (name.equals(TERMINAL)) {
                getTopbarTitle().setText(R.string.contract_terminal);
                mDescribe.setText(getString(R.string.contract_terminal_tip));
            }
        }

    }

    @Override
    protected int getLayoutResID() {

        return R.layout.contract_abolish_or_termianl;
    }

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        mReason = (EditText) contentView.findViewById(R.id.reason);
        // Caps the reason at 100 characters as it is typed, so longer text never reaches the check
        // on the next step.
        mReason.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
        mDescribe = (TextView) contentView.findViewById(R.id.describe);
    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        getActivity().finish();
    }

    @Override
    protected void onTvRightNextClick() {
        // Trimming makes a reason of only spaces count as empty.
        String reason = mReason.getText().toString().trim();
        // An empty reason always blocks the next step; when name is neither constant, it blocks
        // silently with no toast.
        if (TextUtils.isEmpty(reason)) {
            if (ABOLISH.equals(name)) {
                showToast(getString(R.string.contract_abolish_reason));
            } else if (TERMINAL.equals(name)) {
                showToast(getString(R.string.contract_terminal_reason));
            }
        } else {
            // Assumes the host is ContractApprovalActivity; any other activity makes this cast
            // throw ClassCastException.
            ContractApprovalActivity activity = (ContractApprovalActivity) getActivity();
            ApplyFlowPathFragment fragment = (ApplyFlowPathFragment) activity.toApplyFlowPathFragment();
            activity.addFragment(fragment);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
