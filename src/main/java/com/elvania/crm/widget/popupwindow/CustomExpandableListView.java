/*
 * Caps an expandable list's measured height. Each measure pass asks the list for at most maxHeight
 * pixels, or for a bound so large that all rows fit, and setMaxHeight triggers a remeasure.
 */
package com.elvania.crm.widget.popupwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * ExpandableListView that grows with its rows up to a maximum height (setMaxHeight), and scrolls
 * beyond it; with no maximum it is as tall as all its rows.
 */
public class CustomExpandableListView extends ExpandableListView {

    /**
     * -1, or any value of 0 or less, means no cap.
     */
    private int maxHeight = -1;

    public CustomExpandableListView(Context context) {
        super(context);
    }

    public CustomExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting by two keeps the bound inside the size bits of a MeasureSpec. With AT_MOST the
        // list sums its rows up to this bound, and the parent's own height spec is replaced.
        int limit = maxHeight > 0 ? maxHeight : Integer.MAX_VALUE >> 2;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST));
    }
}
