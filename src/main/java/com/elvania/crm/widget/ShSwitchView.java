/*
 * Keeps one boolean and paints it as a pill-shaped track with a round knob at the left (off) or
 * right (on) end. A tap goes through the click path. The view is clickable, so the wrapping click
 * listener calls toggle, which flips the state, invalidates and then notifies the
 * OnSwitchStateChangeListener.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * On/off switch of the settings screens: a rounded track (green when on, grey when off) with a
 * white knob. A tap flips it and tells the listener; setOn only shows the given state.
 */
public class ShSwitchView extends View {

    public interface OnSwitchStateChangeListener {
        void onSwitchStateChange(ShSwitchView view, boolean isOn);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private boolean on;
    private OnSwitchStateChangeListener mListener;

    public ShSwitchView(Context context) {
        super(context);
        init();
    }

    public ShSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShSwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setClickable(true);
        // Passing null still installs the wrapper, so taps toggle even before any caller sets a
        // click listener.
        setOnClickListener(null);
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        // Every listener a caller sets is wrapped the same way, so the toggle and its state-change
        // callback always run before the caller's click handler.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
                if (l != null) {
                    l.onClick(v);
                }
            }
        });
    }

    public boolean isOn() {
        return on;
    }

    /** Shows the state without telling the listener. */
    public void setOn(boolean on) {
        if (this.on != on) {
            this.on = on;
            invalidate();
        }
    }

    /**
     * Same as setOn(boolean): the state changes at once and no listener is told.
     */
    public void setOn(boolean on, boolean animated) {
        setOn(on);
    }

    /** Flips the state as a tap does, and tells the listener. */
    public void toggle() {
        // The state changes before the callback, so isOn() inside the listener already returns the
        // new value.
        on = !on;
        invalidate();
        if (mListener != null) {
            mListener.onSwitchStateChange(this, on);
        }
    }

    public void setOnSwitchStateChangeListener(OnSwitchStateChangeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled switch does not consume touches, so no click or toggle happens and the touch
        // goes to the parent.
        if (!isEnabled()) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 51 by 31 dp, but resolveSize lets an exact or smaller parent size win.
        setMeasuredDimension(resolveSize(Math.round(51 * density), widthMeasureSpec),
                resolveSize(Math.round(31 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft(), top = getPaddingTop();
        float radius = h / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        int onColor = isEnabled() ? 0xff4cd964 : 0xffa5e8b1;
        mPaint.setColor(on ? onColor : 0xffe5e5e5);
        mRect.set(left, top, left + w, top + h);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        // The knob is 1.5dp smaller than the track's half-height, leaving a rim of track colour
        // around it. At 31px high and density 1, the radius is 15.5 and the knob 14.
        float inset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics());
        float knobRadius = radius - inset;
        // The knob centre sits one radius in from the active end, matching the semicircular end of
        // the track.
        float cx = on ? left + w - radius : left + radius;
        mPaint.setColor(0xffffffff);
        canvas.drawCircle(cx, top + radius, knobRadius, mPaint);
    }
}
