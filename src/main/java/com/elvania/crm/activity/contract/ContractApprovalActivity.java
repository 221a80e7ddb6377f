/*
 * Hosts one fragment in R.id.contract_layout_approval, chosen by the "name" extra. "abolish" or
 * "terminal" opens AbolishOrTerminalFragment with the name and contract id. An absent or empty
 * name opens ApplyFlowPathFragment with the form id, type, right flag, modify flag and document
 * detail, and any other non-empty name adds no fragment. The SearchDataSetAccessible methods pass
 * straight through to searchDataSetHolder, which keeps the filter and selected Employee lists for
 * this activity. The activity registers itself with MainApplication in onCreate and removes itself
 * in onDestroy.
 */
package com.elvania.crm.activity.contract;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.fragment.approval.ApplyFlowPathFragment;
import com.elvania.crm.fragment.contract.AbolishOrTerminalFragment;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.storage.MainApplication;
import com.elvania.saas.crm.R;

import java.util.List;

/**
 * 合同审批流
 * 
 */
public class ContractApprovalActivity extends FragmentActivity implements SearchDataSetAccessible<Employee> {
    private SearchDataSetHolder searchDataSetHolder = new SearchDataSetHolder<Employee>();

    private FragmentTransaction mTransaction;
    public AbolishOrTerminalFragment mAbolishOrTerminalFragment;
    public ApplyFlowPathFragment applyFlowPathFragment;
    public String mName;
    private long mFormId;
    private long mContractId;
    private int mType;
    private boolean mHasRight;
    private boolean modifyFlag;
    private String mReason;
    private DocumentDetail mSourceDocumentDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        setContentView(R.layout.contract_activity_approval);
        Intent intent = getIntent();
        mName = intent.getStringExtra("name");
        // Missing numeric extras default to -1 and a missing hasRight defaults to false; these
        // values go unchanged into the fragment arguments.
        mFormId = intent.getLongExtra("id", -1);
        mContractId = intent.getLongExtra("contractId", -1);
        mType = intent.getIntExtra("type", -1);
        mReason = intent.getStringExtra("reason");
        mHasRight = intent.getBooleanExtra("hasRight", false);
        modifyFlag = intent.getBooleanExtra("ContractModify", false);
        mSourceDocumentDetail = (DocumentDetail) intent.getSerializableExtra("intent_approval_document_detail");
        // 带name时进入作废/终止页面, 否则进入审批流页面
        if (!TextUtils.isEmpty(mName)) {
            if ("abolish".equals(mName) || "terminal".equals(mName)) {
                addFragment(toAbolishOrTerminalFragment());
            }
        } else {
            addFragment(toApplyFlowPathFragment());
        }
    }

    public Fragment toAbolishOrTerminalFragment() {
        mAbolishOrTerminalFragment = new AbolishOrTerminalFragment();
        Bundle bundle = new Bundle();
        bundle.putString("name", mName);
        bundle.putLong("contractId", mContractId);
        mAbolishOrTerminalFragment.setArguments(bundle);
        return mAbolishOrTerminalFragment;
    }

    public Fragment toApplyFlowPathFragment() {
        applyFlowPathFragment = new ApplyFlowPathFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("id", mFormId);
        bundle.putInt("type", mType);
        bundle.putBoolean("hasRight", mHasRight);
        // Forwards the ContractModify extra read into modifyFlag.
        bundle.putBoolean("ContractModify", modifyFlag);
        // onCreate calls this only when mName is empty, so from there "flag" is always set to
        // true.
        if (TextUtils.isEmpty(mName)) {
            bundle.putBoolean("flag", true);
        }
        bundle.putSerializable("intent_approval_document_detail", mSourceDocumentDetail);
        applyFlowPathFragment.setArguments(bundle);
        return applyFlowPathFragment;
    }

    /**
     * 往容器中加载Fragment
     */
    public void addFragment(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        mTransaction = manager.beginTransaction();
        // replace swaps out whatever fragment the container holds. commit runs the change
        // asynchronously, and here it is called from onCreate, before the state is saved.
        mTransaction.replace(R.id.contract_layout_approval, fragment);
        mTransaction.commit();
    }

    public String getReason() {
        String reason = "";
        // If the abolish/terminal fragment was never created, or its reason field is not ready
        // yet, the exception is swallowed and "" is returned.
        try {
            reason = mAbolishOrTerminalFragment.mReason.getText().toString();
        } catch (Exception e) {
        }
        return reason;
    }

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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the entry by class name and hashCode, which matches the same instance registered
        // in onCreate.
        MainApplication.getInstance().removeActivity(this.getClass().getName(), this.hashCode());
    }

}
