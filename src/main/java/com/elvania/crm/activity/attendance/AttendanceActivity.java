/*
 * Presents the attendance menu with two entries, "check in" and "check-in records", and opens the
 * matching screen for each. onCreate sets the title and back icon, findView registers this
 * activity as the click listener on both entries, and onClick routes on the clicked view's id.
 */
package com.elvania.crm.activity.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.saas.crm.R;

public class AttendanceActivity extends CommonActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getTopbarTitle().setText(R.string.attendance);
        // Puts the back icon on the left top-bar slot; tapping it ends up in onTvLeftClick, which
        // closes this screen.
        setTvLeft(0, R.mipmap.common_back);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.attendance;
    }

    @Override
    protected void findView() {
        super.findView();

        findViewById(R.id.attendance_check).setOnClickListener(this);
        findViewById(R.id.attendance_check_record).setOnClickListener(this);
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Each entry launches its own activity; clicks from any other view fall through to default
        // and do nothing.
        switch (v.getId()) {
            case R.id.attendance_check:// 我要签到
                startActivity(new Intent(this, AttendanceCheckingInActivity.class));
                break;
            case R.id.attendance_check_record: // 签到列表
                startActivity(new Intent(this, AttendanceRecordActivity.class));
                break;
            default:
                break;
        }
    }

}
