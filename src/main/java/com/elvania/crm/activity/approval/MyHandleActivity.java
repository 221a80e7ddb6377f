/*
 * Shows the approval documents the current user handles, split into three tabs by handling state.
 * findView finds the pager and indicator and adds a listener that reloads a page's list on
 * selection. onCreate sets the top bar and calls showDetail. showDetail creates three
 * ApprovalListFragments for the same "/aprv/document/myAgent" endpoint, each with a different
 * classification, and binds them to the pager and a visible tab indicator through
 * MyFragmentPageAdapter. The listener reads the fragments list that showDetail fills.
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

/**
 * 我经办的
 * 
 */
public class MyHandleActivity extends CommonActivity {

    private ViewPager mViewPager;

    private SlidingTabIndicator mIndicator;

    private List<Fragment> fragments;

    private MyFragmentPageAdapter mAdapter;

    private FragmentManager fm;

    @Override
    protected int getLayoutResID() {
        return R.layout.approval_myhandle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.approval_my_handle);

        init();
        showDetail();
    }

    private void init() {
        fm = getSupportFragmentManager();
    }

    private void showDetail() {
        fragments = new ArrayList<Fragment>();
        // The three pages share one endpoint and differ only by classification. Their order must
        // match the titles below: page 0 is NOT_HANDLE with tab_title_0, page 1 is HANDLING with
        // tab_title_1, and page 2 is FINISH with tab_title_2.
        fragments.add(ApprovalListFragment.newInstance("/aprv/document/myAgent", ApprovalConstant.MyDocumentClassifyEnum.NOT_HANDLE));
        fragments.add(ApprovalListFragment.newInstance("/aprv/document/myAgent", ApprovalConstant.MyDocumentClassifyEnum.HANDLING));
        fragments.add(ApprovalListFragment.newInstance("/aprv/document/myAgent", ApprovalConstant.MyDocumentClassifyEnum.FINISH));

        String[] str = new String[] { getResources().getString(R.string.approval_myhandle_tab_title_0), getResources().getString(R.string.approval_myhandle_tab_title_1),
                getResources().getString(R.string.approval_myhandle_tab_title_2) };

        // Requires mViewPager from findView; the adapter pairs fragments and titles by index.
        mAdapter = new MyFragmentPageAdapter(fm, mViewPager, fragments, Arrays.asList(str));
        mViewPager.setAdapter(mAdapter);
        // Unlike the single-page screen, the indicator stays visible because there are three tabs.
        mIndicator.setViewPager(mViewPager);
    }

    @Override
    protected void findView() {
        super.findView();

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Refreshes the selected tab's list. Position is an index into fragments, so selecting
            // tab 2 reloads the FINISH list.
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
        this.onBackPressed();
    }

    @Override
    protected void onTvRightNextClick() {
        // Opens ApprovalFormTypeActivity without expecting a result back.
        Intent intent = new Intent(this, ApprovalFormTypeActivity.class);
        startActivity(intent);
    }
}
