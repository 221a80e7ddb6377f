/*
 * Hosts four ApprovalListFragment tabs for the user's own applications. All four read the same
 * list path but are split by document class: waiting, agent, finished and veto. The "opration"
 * intent extra picks the starting tab. Each tab's fragment reloads its data whenever that page is
 * selected.
 */
package com.elvania.crm.activity.approval;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.task.MyFragmentPageAdapter;
import com.elvania.crm.data.constant.ApprovalConstant;
import com.elvania.crm.fragment.approval.ApprovalListFragment;
import com.elvania.crm.widget.SlidingTabIndicator;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyApplyActivity extends CommonActivity {

    private SlidingTabIndicator mIndicator;

    private ViewPager mViewPager;

    private MyFragmentPageAdapter mAdapter;

    private List<Fragment> fragments;

    private FragmentManager fm;

    /**
     * Intent value that picks the starting tab: "done" opens index 1, "confirm" opens index 3, and
     * any other value or null stays on index 0.
     */
    private String opration;

    @Override
    protected int getLayoutResID() {
        return R.layout.approval_myapply;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.approval_my_apply);
        init();
        showDetail();
    }

    private void init() {
        opration = getIntent().getStringExtra("opration");
        fm = getSupportFragmentManager();
    }

    private void showDetail() {
        // The equals calls run on the literals, so a missing extra yields false instead of
        // failing.
        boolean done = "done".equals(opration);
        boolean confirm = "confirm".equals(opration);

        // The fragment order must match the titles array below, because both are indexed by page
        // position.
        fragments = new ArrayList<Fragment>();
        fragments.add(ApprovalListFragment.newInstance("/aprv/document/myApply", ApprovalConstant.MyDocumentClassifyEnum.APPLY_WAIT));
        fragments.add(ApprovalListFragment.newInstance("/aprv/document/myApply", ApprovalConstant.MyDocumentClassifyEnum.APPLY_AGENT));
        fragments.add(ApprovalListFragment.newInstance("/aprv/document/myApply", ApprovalConstant.MyDocumentClassifyEnum.APPLY_FINISH));
        fragments.add(ApprovalListFragment.newInstance("/aprv/document/myApply", ApprovalConstant.MyDocumentClassifyEnum.APPLY_VETO));
        String[] titles = new String[] { getResources().getString(R.string.approval_myapply_tab_title_0),
                getResources().getString(R.string.approval_myapply_tab_title_1), getResources().getString(R.string.approval_myapply_tab_title_2),
                getResources().getString(R.string.approval_myapply_tab_title_3) };
        mAdapter = new MyFragmentPageAdapter(fm, mViewPager, fragments, Arrays.asList(titles));
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOffscreenPageLimit(0);
        mIndicator.setViewPager(mViewPager);
        // Moving off page 0 here fires the page listener from findView, which refreshes the newly
        // selected fragment.
        if (done) {
            mViewPager.setCurrentItem(1);
        } else if (confirm) {
            mViewPager.setCurrentItem(3); // 确认
        }
    }

    @Override
    protected void findView() {
        super.findView();
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // Each page selection calls refreshData on the fragment at that position, so switching
        // tabs reloads it. This relies on showDetail having filled fragments before any selection
        // fires.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((ApprovalListFragment) fragments.get(position)).refreshData();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mIndicator = (SlidingTabIndicator) findViewById(R.id.indicator);
    }

    @Override
    protected void onTvLeftClick() {
        // Back goes through onBackPressed rather than a direct finish.
        onBackPressed();
    }

    @Override
    protected void onTvRightNextClick() {
        // Opens the approval form-type screen.
        Intent intent = new Intent(this, ApprovalFormTypeActivity.class);
        startActivity(intent);
    }

}
