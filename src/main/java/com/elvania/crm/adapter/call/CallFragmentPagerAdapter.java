/*
 * Feeds a ViewPager with the fragments of a list that is held by reference, with pages mapping
 * straight to list indexes.
 */
package com.elvania.crm.adapter.call;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager of the call screen's tabs: one page per fragment of the given list, in its order.
 */
public class CallFragmentPagerAdapter extends FragmentPagerAdapter {

    private List<? extends Fragment> fragments;

    public CallFragmentPagerAdapter(List<? extends Fragment> fragments, FragmentManager fm) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list gives zero pages, so the pager asks getItem for no position at all.
        return fragments == null ? 0 : fragments.size();
    }
}
