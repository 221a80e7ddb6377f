/*
 * Pages through a fixed list of prebuilt views, each view serving as its own page key, so
 * isViewFromObject is a plain identity check.
 */
package com.elvania.crm.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NavigationPagerAdapter extends PagerAdapter {

	private List<View> pagers = new ArrayList<View>();

	public NavigationPagerAdapter(List<View> pagers) {
		setPagers(pagers);
	}

	public List<View> getPagers() {
		return pagers;
	}

	/**
	 * Copies the given views; null means no pages.
	 */
	public void setPagers(List<View> pagers) {
		this.pagers.clear();
		if (pagers != null)
			this.pagers.addAll(pagers);
	}

	@Override
	public int getCount() {
		return pagers.size();
	}

	/**
	 * Adds the view for the position to the pager and returns that same view; a view can have only
	 * one parent, so one view cannot appear at two positions.
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(pagers.get(position), 0);
		return pagers.get(position);
	}

	@Override
	public void destroyItem(View container, int position, Object view) {
		((ViewPager) container).removeView(pagers.get(position));
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

}
