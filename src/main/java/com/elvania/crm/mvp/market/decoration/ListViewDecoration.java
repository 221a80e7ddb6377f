/*
 * Reserves a one-pixel gap under every child of a RecyclerView and paints a light grey line into
 * it in onDraw, which runs before the children are drawn. isEdit, fixed at construction, only
 * moves the line's left end in by 15dp; the right end always stops at the list's right padding.
 */
package com.elvania.crm.mvp.market.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a thin divider under every row of a vertical list, like a ListView's. While the list is
 * being edited the divider is inset on the left, under the row's drag handle, so rows being moved
 * stay apart.
 */
public class ListViewDecoration extends RecyclerView.ItemDecoration {

    private final boolean isEdit;

    private final Paint mPaint = new Paint();

    /**
     * In pixels, not dp, so the line is one pixel thick at any density.
     */
    private final int mHeight = 1;

    public ListViewDecoration(boolean isEdit) {
        this.isEdit = isEdit;
        mPaint.setColor(0xFFE5E5E5);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, mHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // At density 3 the edit inset is 45px beyond the left padding.
        int left = parent.getPaddingLeft() + (isEdit ? (int) (15 * parent.getResources().getDisplayMetrics().density) : 0);
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts below the bottom margin, so the line fills exactly the gap reserved in
            // getItemOffsets.
            int top = child.getBottom() + params.bottomMargin;
            c.drawRect(left, top, right, top + mHeight, mPaint);
        }
    }
}
