/*
 * Pages a fixed number of fragments, set once at construction, that an external listener creates
 * on demand; without a listener getItem returns null. FragmentPagerAdapter keeps fragments it has
 * created, so initItem runs only when the manager holds none for that position.
 */
package com.elvania.crm.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

    private int count;

    private OnItemInitListener onItemInitListener;

    public void setOnItemInitListener(OnItemInitListener onItemInitListener) {
        this.onItemInitListener = onItemInitListener;
    }

    public MyFragmentPagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        return onItemInitListener != null ? onItemInitListener.initItem(position) : null;
    }

    @Override
    public int getCount() {
        return count;
    }

    public interface OnItemInitListener {
        Fragment initItem(int position);
    }

}
