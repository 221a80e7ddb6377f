/*
 * Supplies a ViewPager with fragments and tab titles taken by index from two parallel lists held
 * by reference. The ViewPager passed to the second constructor is only stored and returned by
 * getViewPager, and plays no part in paging.
 */
package com.elvania.crm.adapter.task;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.List;

/**
 * Pager adapter over a fixed list of fragments, one tab title per fragment (the titles feed the
 * sliding tab indicator through getPageTitle).
 */
public class MyFragmentPageAdapter extends FragmentPagerAdapter {
    private List<? extends Fragment> fragments;
    private List<String>             titles;
    private ViewPager                viewPager;

    public MyFragmentPageAdapter(FragmentManager fm, List<? extends Fragment> fragments, List<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    public MyFragmentPageAdapter(FragmentManager fm, ViewPager viewPager, List<? extends Fragment> fragments,
            List<String> titles) {
        // Delegates so both constructors set the lists the same way, and viewPager stays null when
        // the first constructor is used.
        this(fm, fragments, titles);
        this.viewPager = viewPager;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null fragment list gives zero pages.
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null title list, or one shorter than the fragments, yields an empty title. With 3
        // fragments and 2 titles, page 2 gets "".
        return titles != null && position < titles.size() ? titles.get(position) : "";
    }
}
