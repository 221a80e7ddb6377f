/*
 * max and progress are kept under the object's lock, so a download thread can report progress.
 * Repaints go through postInvalidate. onDraw turns progress / max into an arc sweep and a
 * whole-number percent.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Ring progress (attachment downloads): a grey ring, the done part drawn over it in blue and the
 * percentage in its middle.
 */
public class RoundProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context) {
        super(context);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized void setMax(int max) {
        // Zero or negative values are ignored, so max stays positive and the divisions in onDraw
        // never divide by zero.
        if (max > 0) {
            this.max = max;
        }
    }

    public synchronized int getProgress() {
        return progress;
    }

    /** May be called from a worker thread. */
    public synchronized void setProgress(int progress) {
        // Clamped to the range 0 to max, using max as it is at this moment.
        this.progress = Math.max(0, Math.min(progress, max));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Subtracting the stroke width keeps the ring inside the view; a view too small for that
        // draws nothing.
        float radius = Math.min(cx, cy) - stroke;
        if (radius <= 0) {
            return;
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(0xffdddddd);
        canvas.drawCircle(cx, cy, radius, mPaint);
        mPaint.setColor(0xff1e88e5);
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The arc starts at 12 o'clock and sweeps clockwise. Progress 30 of max 120 sweeps 90
        // degrees and the text reads 25%.
        canvas.drawArc(mOval, -90, 360f * progress / max, false, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(0);
        mPaint.setTextSize(radius / 2f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(0xff333333);
        String text = (int) (100f * progress / max) + "%";
        // Offsetting the baseline by half of ascent plus descent centres the text vertically on
        // cy.
        canvas.drawText(text, cx, cy - (mPaint.descent() + mPaint.ascent()) / 2f, mPaint);
    }
}
