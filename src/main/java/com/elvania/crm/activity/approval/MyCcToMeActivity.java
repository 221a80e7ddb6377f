/*
 * Shows the approval documents copied to the current user as a pager with a single page. findView
 * looks up the pager and tab indicator and registers a listener that reloads a page's list when it
 * is selected. onCreate then sets the top bar and calls showDetail, which builds one
 * ApprovalListFragment for the "/aprv/document/myCc" endpoint and binds it through
 * MyFragmentPageAdapter. The fragments list is shared by showDetail and that listener.
 */
package com.elvania.crm.activity.approval;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.task.MyFragmentPageAdapter;
import com.elvania.crm.fragment.approval.ApprovalListFragment;
import com.elvania.crm.widget.SlidingTabIndicator;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 抄送我的
 * 
 */
public class MyCcToMeActivity extends CommonActivity {

    private ViewPager mViewPager;

    private SlidingTabIndicator mIndicator;

    private List<Fragment> fragments;

    private MyFragmentPageAdapter mAdapter;

    private FragmentManager fm;

    @Override
    protected int getLayoutResID() {
        // The layout must contain the viewpager and indicator views that findView looks up.
        return R.layout.approval_myapply;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.approval_cc_to_me);

        init();
        showDetail();
    }

    private void init() {
        fm = getSupportFragmentManager();
    }

    private void showDetail() {
        // Relies on findView having already assigned mViewPager and mIndicator. Exactly one
        // fragment and one title are added, so the adapter has a single page.
        fragments = new ArrayList<Fragment>();
        fragments.add(ApprovalListFragment.newInstance("/aprv/document/myCc", null));
        String[] str = new String[] { getResources().getString(R.string.approval_myapply_tab_title_0) };

        mAdapter = new MyFragmentPageAdapter(fm, mViewPager, fragments, Arrays.asList(str));
        mViewPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mViewPager);
        mIndicator.setVisibility(View.GONE);// 就一个tab，不显示
    }

    @Override
    protected void findView() {
        super.findView();

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Reloads the newly selected page. Position indexes the fragments list built in
            // showDetail, so every entry must be an ApprovalListFragment or the cast fails.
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
        // The top bar's right action opens ApprovalFormTypeActivity and does not wait for a
        // result.
        Intent intent = new Intent(this, ApprovalFormTypeActivity.class);
        startActivity(intent);
    }

}
