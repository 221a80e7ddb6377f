/*
 * Shows or hides a panel by setting the child view-pager height of the given ParentViewPager; both
 * calls do nothing when that pager is null.
 */
package com.elvania.crm.listener;

import android.content.Context;

import com.elvania.crm.IOnFaceChange;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.widget.ParentViewPager;

public class SimpleFaceChangeListener implements IOnFaceChange {
    private Context context;
    private ParentViewPager mViewPager;

    public SimpleFaceChangeListener(Context context, ParentViewPager vp) {
        super();
        this.context = context;
        this.mViewPager = vp;

    }

    @Override
    public void hideFace() {
        if (mViewPager != null) {
            mViewPager.setChildVPHeight(0);
        }
    }

    @Override
    public void showFace() {
        if (mViewPager != null) {
            // This is 236 dp converted to pixels by DisplayUtil, while hideFace uses 0 to collapse
            // the pager.
            mViewPager.setChildVPHeight(DisplayUtil.dip2px(236));
        }
    }
}
