/*
 * Draws a thin horizontal bar whose filled part is progress over max, followed by the progress
 * number, all scaled to the view height; the setters clamp values and redraw.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Horizontal bar with the number of the progress written at its end (counts in statistics rows).
 */
public class XNumberProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Always above 0, since setMax ignores other values, so onDraw never divides by zero.
     */
    private int max = 100;
    private int progress;

    public XNumberProgressBar(Context context) {
        super(context);
    }

    public XNumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XNumberProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Clamped to 0..max, so 150 with max 100 is stored as 100.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default height is 16 dp, used unless the parent's spec demands otherwise; the width
        // takes whatever the spec offers.
        int h = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = getHeight();
        // The text is three quarters of the height and the bar a quarter of it, centred, with a
        // gap of h/4 before the number.
        mPaint.setTextSize(h * 0.75f);
        String text = String.valueOf(progress);
        float textWidth = mPaint.measureText(text);
        float gap = h / 4f;
        float barMax = getWidth() - textWidth - gap - getPaddingLeft() - getPaddingRight();
        // Nothing is drawn when the text and padding leave no room for a bar.
        if (barMax <= 0) {
            return;
        }
        // With width 300, no padding, height 40 (gap 10) and text 20 wide, barMax is 270; progress
        // 50 of 100 ends the fill at 135.
        float barEnd = getPaddingLeft() + barMax * progress / max;
        float barTop = h / 2f - h / 8f, barBottom = h / 2f + h / 8f;
        mPaint.setColor(0xffdddddd);
        // The grey remainder is drawn from the fill's end to the bar's full length, then the blue
        // fill is drawn from the left padding.
        canvas.drawRect(barEnd, barTop, getPaddingLeft() + barMax, barBottom, mPaint);
        mPaint.setColor(0xff1e88e5);
        canvas.drawRect(getPaddingLeft(), barTop, barEnd, barBottom, mPaint);
        // The number follows the fill's end, and subtracting half of ascent plus descent centres
        // its glyphs on the bar.
        canvas.drawText(text, barEnd + gap, h / 2f - (mPaint.descent() + mPaint.ascent()) / 2f, mPaint);
    }
}
