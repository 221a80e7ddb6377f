/*
 * Hosts a single DynamicFragment screen configured entirely from the launching intent's extras:
 * title, dynamic type, related dynamic, refresh flag and an optional topic id. When the
 * "toolbarVisible" extra is set, the screen slides in from the bottom, hides the back button and
 * closes through a bottom toolbar that plays the matching exit animation. Type 8 adds a right-hand
 * "add" button that opens DynamicCreateActivity for the current topic. On recreation, the fragment
 * restored by the fragment manager is kept, and no new one is built.
 */
package com.elvania.crm.activity.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.fragment.DynamicFragment;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

public class DynamicBaseActivity extends CommonActivity implements View.OnClickListener {
    /**
     * Set in onCreate to either the restored fragment or a newly built one;
     * toDynamicCreateActivity does nothing while it is still null.
     */
    DynamicFragment dynamicFragment;
    private String topicId;
    private String topBarName;
    private String relDynamic;
    private int mDynamicType;
    private boolean isRefresh;
    private LinearLayout llTooBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        topicId = getIntent().getStringExtra("topicId");
        topBarName = getIntent().getStringExtra("topBarName");
        getTopbarTitle().setText(topBarName);
        mDynamicType = getIntent().getIntExtra("mDynamicType", 0);
        relDynamic = getIntent().getStringExtra("relDynamic");
        isRefresh = getIntent().getBooleanExtra("isRefresh", false);
        // Defaults to false, so without this extra the screen keeps its normal back button and
        // entry animation.
        boolean isTooBarVisible = getIntent().getBooleanExtra("toolbarVisible", false);
        if (isTooBarVisible) {
            overridePendingTransition(R.anim.push_bottom_in_emp, 0);
            getTvLeft().setVisibility(View.GONE);
            llTooBar = (LinearLayout) findViewById(R.id.common_toobar);
            llTooBar.setVisibility(View.VISIBLE);
            llTooBar.setOnClickListener(this);
        }
        // Only type 8 gets the add button; its click goes through onTvRightNextClick to
        // toDynamicCreateActivity.
        if (mDynamicType == 8) {
            setTvRightNextDraw(R.mipmap.common_add);
        }
        FragmentManager fm = getSupportFragmentManager();
        dynamicFragment = (DynamicFragment) fm.findFragmentById(R.id.dynamic_main);
        if (dynamicFragment != null) {
            // Returning here skips building arguments, so a restored fragment keeps the arguments
            // it was first given even though the fields above were re-read.
            return;
        }
        FragmentTransaction transaction = fm.beginTransaction();
        dynamicFragment = new DynamicFragment();
        // All incoming extras are forwarded, and the four keys below are overwritten with the
        // values already read, so missing extras arrive with defaults (for example mDynamicType 0,
        // isRefresh false).
        Bundle bundle = getIntent().getExtras();
        bundle.putString("relDynamic", relDynamic);
        bundle.putInt("mDynamicType", mDynamicType);
        bundle.putBoolean("isRefresh", isRefresh);
        if (StringUtils.hasLength(topicId)) {
            // The topic id arrives as a string and is passed as a long under "id", e.g. "42"
            // becomes 42L; a non-numeric string makes Long.valueOf throw NumberFormatException.
            bundle.putLong("id", Long.valueOf(topicId));
        }
        dynamicFragment.setArguments(bundle);
        // add rather than replace: on recreation after a config change the saved fragment is
        // restored and reused above, so nothing is added here.
        transaction.add(R.id.dynamic_main, dynamicFragment);
        transaction.commit();
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        toDynamicCreateActivity();
    }

    private void toDynamicCreateActivity() {
        if (dynamicFragment != null) {
            Intent intent = new Intent();
            intent.setClass(this, DynamicCreateActivity.class);
            intent.putExtra("topicName", topBarName);
            intent.putExtra("mDynamicType", mDynamicType);
            // The extra composer options are enabled only for topic dynamics (type 8) that carry a
            // topic id; other types open the composer with just the name and type.
            if (mDynamicType == 8 && StringUtils.hasLength(topicId)) {
                intent.putExtra("id", Long.valueOf(topicId));
                intent.putExtra("isBtnAtVisible", true);
                intent.putExtra("isBtnTopicVisible", true);
                intent.putExtra("isBtnFaceVisible", true);
                intent.putExtra("isPositionVisible", true);
                intent.putExtra("isPrivilegeSettingVisible", true);
            }
            startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.base_dynamic;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.common_toobar:
            finish();
            // Called after finish so the exit slide mirrors the bottom entry animation applied in
            // onCreate.
            overridePendingTransition(0, R.anim.push_bottom_out_emp);
            break;

        default:
            break;
        }
    }
}
