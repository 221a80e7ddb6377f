/*
 * Draws one small dot per page of a ViewFlower, with dot centres four radii apart, and fills the
 * dot at the switched-to position with the darker paint. The pager drives it through the
 * FlowIndicator calls. setViewFlow supplies the page count and onSwitched moves the active dot.
 * Each call only records state and invalidates, leaving all drawing to onDraw.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;

/**
 * Row of dots under a ViewFlower, one per page; the current page's dot is filled dark.
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

    private final Paint mPaintInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintActive = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewFlower viewFlow;
    private int currentPosition;

    public CircleFlowIndicator(Context context) {
        this(context, null);
    }

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        mPaintInactive.setColor(0xffcccccc);
        mPaintActive.setColor(0xff666666);
    }

    @Override
    public void setViewFlow(AdapterView<?> view) {
        // Anything that is not a ViewFlower clears the link, and onDraw then draws no dots.
        viewFlow = view instanceof ViewFlower ? (ViewFlower) view : null;
        invalidate();
    }

    @Override
    public void onScrolled(int h, int v, int oldh, int oldv) {
        invalidate();
    }

    @Override
    public void onSwitched(View view, int position) {
        currentPosition = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no ViewFlower the view still reserves room for three dots. Width is every diameter
        // plus one diameter of gap between neighbours, plus 1px. For 3 dots at radius 3px that is
        // 18 + 12 + 1 = 31px before padding.
        int count = viewFlow != null ? viewFlow.getViewsCount() : 3;
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + (count - 1) * radius * 2 + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = viewFlow != null ? viewFlow.getViewsCount() : 0;
        if (count == 0) {
            return;
        }
        float spacing = radius * 4;
        float total = (count - 1) * spacing;
        // The row is centred on the view's full width, ignoring padding. At width 31 with 3 dots
        // of radius 3, spacing is 12, startX is 3.5 and the centres fall at 3.5, 15.5 and 27.5.
        float startX = getWidth() / 2f - total / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * spacing, cy, radius, i == currentPosition ? mPaintActive : mPaintInactive);
        }
    }
}
