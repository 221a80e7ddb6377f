/*
 * A ViewPager whose swipe paging can be switched off. While isScrollable is false, both the touch
 * handler and the interceptor return false, so swipes are neither consumed nor intercepted and
 * pages change only through code.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class XCustomViewPaper extends ViewPager {
    /**
     * Defaults to false, so swiping stays disabled until setScrollable(true) is called.
     */
    private boolean isScrollable;

    public XCustomViewPaper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XCustomViewPaper(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!this.isScrollable) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!this.isScrollable) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public boolean isScrollable() {
        return isScrollable;
    }

    public void setScrollable(boolean isScrollable) {
        this.isScrollable = isScrollable;
    }

}
