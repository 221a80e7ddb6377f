/*
 * Hosts WorkReportMainFragment in the work_report_list container and sends Back to that fragment's
 * bottom list first. The transaction uses commitAllowingStateLoss, so it still commits if state
 * has already been saved.
 */
package com.elvania.crm.activity.workreport;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.saas.crm.R;

public class WorkReportMainActivity extends CommonActivity {

	WorkReportMainFragment	workReportMainFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		workReportMainFragment = new WorkReportMainFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.work_report_list, workReportMainFragment);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onBackPressed() {
		// Only when hideEmpList() returns false, or when the fragment or its bottom list is null,
		// does the default back handling close the activity.
		if (workReportMainFragment != null && workReportMainFragment.getListBottom() != null
				&& workReportMainFragment.getListBottom().hideEmpList()) {
			workReportMainFragment.getListBottom().hideEmpList();
		} else {
			super.onBackPressed();			
		}
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.work_report_main;
	}
}
