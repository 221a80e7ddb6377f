/*
 * Hosts a TaskFragment2 in frame_layout, passing taskType 0 and turning off its no-data tips. The
 * fragment replaces whatever the container holds on every onCreate, and commitAllowingStateLoss
 * lets the commit go through even after state has been saved.
 */
package com.elvania.crm.activity.task;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvania.crm.fragment.TaskFragment2;
import com.elvania.saas.crm.R;

public class TaskListActivity extends FragmentActivity{

	TaskFragment2 taskFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_layout);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		taskFragment = new TaskFragment2();
		Bundle data = new Bundle();
		// These two arguments are the only configuration the fragment receives from this screen.
		data.putInt("taskType", 0);
		data.putBoolean("isShowNoDataTips", false);
		taskFragment.setArguments(data);
		transaction.replace(R.id.frame_layout, taskFragment);
		transaction.commitAllowingStateLoss();
	}

}
