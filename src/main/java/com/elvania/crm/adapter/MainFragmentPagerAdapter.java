/*
 * Serves the main screen's tab fragments to a ViewPager, one page per fragment in the list's
 * order.
 */
package com.elvania.crm.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the main screen: one fragment per tab, in the order given.
 */
public class MainFragmentPagerAdapter extends FragmentPagerAdapter {

    private final List<? extends Fragment> fragments;

    public MainFragmentPagerAdapter(List<? extends Fragment> fragments, FragmentManager fm) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the instance from the list; FragmentPagerAdapter asks only when it holds no
        // fragment for that position yet.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list gives no pages.
        return fragments != null ? fragments.size() : 0;
    }
}
