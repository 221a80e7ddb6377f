/*
 * Serves a fixed set of views as pager pages, for example guide slides. Each page's key object is
 * its view.
 */
package com.elvania.crm.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the guide and what's-new screens: one ready-made view per page.
 */
public class WhatsNewsAdapter extends PagerAdapter {

    private final List<View> views;

    public WhatsNewsAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views != null ? views.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its view, so a view belongs to a page only if it is the same object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // A view can have only one parent, so it is moved out of any other ViewGroup first; adding
        // it to the container while it still has another parent throws IllegalStateException.
        if (view.getParent() != container) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view stays in the list, so a later instantiateItem adds the same view back.
        container.removeView((View) object);
    }
}
