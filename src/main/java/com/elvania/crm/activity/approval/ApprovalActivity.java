/*
 * Shows the approval screen by inflating the approval_main layout when created, and keeps no state
 * of its own.
 */
package com.elvania.crm.activity.approval;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elvania.saas.crm.R;

public class ApprovalActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.approval_main);
    }
}
