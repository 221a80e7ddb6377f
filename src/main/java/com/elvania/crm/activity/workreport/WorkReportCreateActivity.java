/*
 * Hosts WorkReportDetailFragment as the screen for writing a work report. The intent's reportType,
 * isDraf and id extras are copied into the fragment's arguments. When the fragment exists and
 * isLoadResult returns false, the back button disables auto-save through setAutoSava(false) and
 * finishes. Otherwise it shows a dialog offering to leave with a draft saved or to leave without
 * saving. Every SearchDataSetAccessible method delegates to one shared SearchDataSetHolder, which
 * keeps the filtered and selected employee lists.
 */
package com.elvania.crm.activity.workreport;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class WorkReportCreateActivity extends CommonActivity implements
        SearchDataSetAccessible<Employee> {
    private WorkReportDetailFragment workReportDetailFragment;

    private SearchDataSetHolder searchDataSetHolder = new SearchDataSetHolder();

    @Override
    protected int getLayoutResID() {
        return R.layout.work_report_create;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTopbarTitle().setText(getResources().getString(R.string.work_report_write_report));
        setTvLeft(0, R.mipmap.common_back);

        // Missing extras default to false, -1 for id and -1 for reportType.
        boolean isDraf = getIntent().getBooleanExtra("isDraf", false);
        long reportId = getIntent().getLongExtra("id", -1);

        Bundle bundle = new Bundle();
        bundle.putInt("reportType",
                getIntent().getIntExtra("reportType", -1));
        bundle.putBoolean("isDraf", isDraf);
        bundle.putLong("id", reportId);
        workReportDetailFragment = WorkReportDetailFragment.newInstance();
        workReportDetailFragment.setArguments(bundle);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.work_report_create, workReportDetailFragment);
        // commitAllowingStateLoss does not throw if the activity's state has already been saved;
        // the replacement may be lost if that state is later restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onTvLeftClick() {
        // If the fragment is null, this condition is false and the dialog is shown; the dialog's
        // handlers check for null before using the fragment.
        if (workReportDetailFragment != null && !workReportDetailFragment.isLoadResult()) {
            workReportDetailFragment.setAutoSava(false);
            finish();
        } else {
            createDialog();
        }
    }

    private void createDialog() {
        List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors = new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();
        itemWithColors.add(new DialogItemWithColorAdapter.ItemWithColor(getResources().getString(R.string.work_report_out_save), R.color.dialog_bg_normal));
        itemWithColors.add(new DialogItemWithColorAdapter.ItemWithColor(getResources().getString(R.string.work_report_out), R.color.dialog_bg_normal));
        final ListDialog mDialog = new ListDialog(this);
        mDialog.setAdapter(new DialogItemWithColorAdapter(this, itemWithColors));
        mDialog.setTitleText(getResources().getString(R.string.work_report_out_tip));
        mDialog.setMobileId("aq_cancel");
        mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                mDialog.dismiss();
                // Each choice is logged to MobclickAgent before acting. Choice 0 calls saveDraf
                // without finishing here. Choice 1 calls saveNoDraf(false) and then finishes. Any
                // other position only dismisses the dialog.
                switch (position) {
                case 0:
                    MobclickAgent.onEvent(WorkReportCreateActivity.this, "aq_Leave_draft");
                    if(workReportDetailFragment!=null)workReportDetailFragment.saveDraf();
                    break;
                case 1:
                    MobclickAgent.onEvent(WorkReportCreateActivity.this, "aq_Leave_no_draft");
                    if(workReportDetailFragment!=null)workReportDetailFragment.saveNoDraf(false);
                    finish();
                    break;
                }
            }
        });
        mDialog.show();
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

}
