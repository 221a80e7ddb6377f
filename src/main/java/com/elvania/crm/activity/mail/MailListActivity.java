/*
 * Hosts the mail list in a fragment and lets that fragment's bottom bar take the back press first.
 */
package com.elvania.crm.activity.mail;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvania.crm.fragment.MailListFragment;
import com.elvania.saas.crm.R;

public class MailListActivity extends FragmentActivity {
	private MailListFragment mailListFragment;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.mail_list_content);
        FragmentManager fm = getSupportFragmentManager();	
	    FragmentTransaction tran = fm.beginTransaction();
	    mailListFragment = new MailListFragment();
	    // replace puts a newly created fragment into the content container each time onCreate
	    // runs.
	    tran.replace(R.id.mail_content_layout, mailListFragment);
	    tran.commit();
    }
	
	@Override
	public void onBackPressed() {
		// When the bottom bar's hideEmpList reports true, the back press is used up there;
		// otherwise default back handling closes the activity.
		if (mailListFragment != null && mailListFragment.getBottomBar() != null && mailListFragment.getBottomBar().hideEmpList()) {
			mailListFragment.getBottomBar().hideEmpList();
		} else {
			super.onBackPressed();
		}
	}
}
