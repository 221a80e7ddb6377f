/*
 * Hosts WorkReportSearchFragment. The report filter extras from the launching intent are copied
 * into its arguments, with -1 as the numeric default and true for curUser, and the fragment is
 * placed in work_report_list. On back, the fragment's delete value is returned with RESULT_OK.
 */
package com.elvania.crm.activity.workreport;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.saas.crm.R;

public class WorkReportSearchActivity extends CommonActivity {

    WorkReportSearchFragment workReportSearchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putInt("reportRange", intent.getIntExtra("reportRange", -1));
        bundle.putInt("reportType", intent.getIntExtra("reportType", -1));
        bundle.putString("reportStartTime", intent.getStringExtra("reportStartTime"));
        bundle.putString("reportEndTime", intent.getStringExtra("reportEndTime"));
        bundle.putLong("userId", intent.getLongExtra("userId", -1));
        bundle.putBoolean("curUser", intent.getBooleanExtra("curUser", true));
        workReportSearchFragment = WorkReportSearchFragment.newInstance();
        workReportSearchFragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.work_report_list, workReportSearchFragment);
        // commitAllowingStateLoss does not throw if the activity state has already been saved.
        fragmentTransaction.commitAllowingStateLoss();

    }

    @Override
    protected int getLayoutResID() {
        return R.layout.work_report_main;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The fragment's delete value is read here, so the caller can see it when this screen
        // closes.
        intent.putExtra("delete", workReportSearchFragment.delete);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }
}
