/*
 * Hosts two ApprovalListFragment tabs of documents awaiting the user's approval: one not yet
 * approved, one approved, both on the same list path. showDetail builds the tabs, and each page
 * selection reloads that tab's fragment.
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

public class MyApprovalActivity extends CommonActivity {

    private SlidingTabIndicator mIndicator;

    private ViewPager mViewPager;

    private MyFragmentPageAdapter mAdapter;

    private List<Fragment> fragments;

    private FragmentManager fm;

    @Override
    protected int getLayoutResID() {
        return R.layout.approval_myapproval;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.approval_my_apparoval);
        init();
        showDetail();
    }

    /**
     * No intent extra is read, so the screen opens on the first tab.
     */
    private void init() {
        fm = getSupportFragmentManager();
    }

    private void showDetail() {
        // The fragment order must match the titles array, since both are indexed by page position.
        fragments = new ArrayList<Fragment>();
        fragments.add(ApprovalListFragment.newInstance("/aprv/document/myAprv", ApprovalConstant.MyDocumentClassifyEnum.NOT_APPROVE));
        fragments.add(ApprovalListFragment.newInstance("/aprv/document/myAprv", ApprovalConstant.MyDocumentClassifyEnum.APPROVED));
        String[] titles = new String[] { getResources().getString(R.string.approval_myapproval_tab_title_0),
                getResources().getString(R.string.approval_myapproval_tab_title_1) };

        mAdapter = new MyFragmentPageAdapter(fm, mViewPager, fragments, Arrays.asList(titles));
        mViewPager.setAdapter(mAdapter);

        mIndicator.setViewPager(mViewPager);
    }

    @Override
    protected void findView() {
        super.findView();
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // Selecting a page calls refreshData on that fragment. This relies on fragments being
        // built by showDetail before any selection fires.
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
