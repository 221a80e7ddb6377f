/*
 * Both constructors pass straight through to ParentViewPager, so every behaviour of this pager is
 * inherited and none is changed here.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager of the main and home screens: a ParentViewPager, which can be locked against swiping
 * (setNoScroll) and can leave touches below a nested pager's height to it.
 */
public class NoScrollViewPager extends ParentViewPager {

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
