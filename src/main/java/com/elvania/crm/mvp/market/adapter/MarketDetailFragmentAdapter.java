/*
 * A pager adapter that serves a fragment list supplied by the caller, titles its pages from a
 * fixed three-entry array, and forwards vertical scroll queries to the page's fragment. The
 * forwarding picks the call by the fragment's concrete type. A fragment of any other type answers
 * false.
 */
package com.elvania.crm.mvp.market.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.elvania.crm.fragment.DynamicFragment;
import com.elvania.crm.mvp.market.view.fragment.MarketDetailHomeFragment;
import com.elvania.crm.mvp.market.view.fragment.MarketDetailInfoFragment;
import com.elvania.crm.mvp.market.view.fragment.MarketDetailRelativeFragment;

import java.util.List;

public class MarketDetailFragmentAdapter extends FragmentPagerAdapter {

	private List<Fragment> mListFragments;

	private String[] titles = new String[] { "动态", "资料", "相关信息" };

	public MarketDetailFragmentAdapter(FragmentManager fm, List<Fragment> data) {
		super(fm);
		mListFragments = data;
	}

	/**
	 * With an empty body, the superclass step that detaches a fragment leaving the pager is
	 * skipped, so pages stay attached.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

	}

	@Override
	public Fragment getItem(int position) {
		return mListFragments.get(position);
	}

	@Override
	public int getCount() {
		return mListFragments.size();
	}

	/**
	 * Passes the scroll query to the current page's fragment and returns its answer, or false
	 * for any other page.
	 */
	public boolean canScrollVertically(int position, int direction) {
		Fragment itemFragment = getItem(position);
		if (itemFragment instanceof MarketDetailHomeFragment) {
			MarketDetailHomeFragment homeFrament = (MarketDetailHomeFragment) itemFragment;
			return homeFrament.canScrollVertically(direction);
		}else if (itemFragment instanceof DynamicFragment) {
			DynamicFragment dynamicFragment = (DynamicFragment) itemFragment;
			return dynamicFragment.canScrollVertically(direction);
		}else if (itemFragment instanceof MarketDetailInfoFragment) {
			MarketDetailInfoFragment detailInfoFragment = (MarketDetailInfoFragment) itemFragment;
			return detailInfoFragment.canScrollVertically(direction);
		}else if (itemFragment instanceof MarketDetailRelativeFragment) {
			MarketDetailRelativeFragment relativeFragment = (MarketDetailRelativeFragment) itemFragment;
			return relativeFragment.canScrollVertically(direction);
		}
		return false;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles wrap around with the modulo: position 3 gets "动态" again, and position 4 gets
		// "资料".
		return titles[position % titles.length];
	}
}
