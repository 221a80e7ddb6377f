/*
 * Draws the adapter's items as a column centred on currentItem and shifted by scrollOffset pixels.
 * Drag moves feed doScroll, which moves currentItem by whole item heights and keeps the remainder
 * in scrollOffset. On release, a fast gesture starts a Scroller fling that flingRunnable steps
 * frame by frame through doScroll. A slow one goes straight to justify, which snaps to an item.
 * Scroll listeners hear started once per gesture, through startScrolling, and finished only in
 * justify, with isScrolling keeping the two in pairs.
 */
package com.elvania.crm.widget.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker wheel: the adapter's items in a column, the chosen one in the middle between two lines.
 * Dragging or flinging turns the wheel, which stops on an item; each change of the chosen item
 * is told to the changing listeners.
 */
public class WheelView extends View {

    /**
     * Number of item rows the measured height makes room for when no count is set.
     */
    private static final int DEF_VISIBLE_ITEMS = 5;

    private WheelAdapter adapter;
    /**
     * Index of the item drawn in the middle slot between the two lines.
     */
    private int currentItem;
    private int visibleItems = DEF_VISIBLE_ITEMS;
    private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private float itemsTextSize;
    /**
     * Pixels the column is shifted from resting on currentItem; positive moves items down, toward
     * earlier indices. After doScroll it stays under one item height, and at either end of the
     * list it stays within half an item height.
     */
    private int scrollOffset;
    /**
     * Y of the previous touch event, used to turn moves into deltas.
     */
    private float lastY;
    /**
     * True from the first move or fling until justify, so each started notification is followed by
     * exactly one finished notification.
     */
    private boolean isScrolling;
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    /**
     * Scroller position at the previous fling frame; every fling starts it at 0.
     */
    private int lastScrollerY;

    private final Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            // Each frame feeds the change since the last frame into doScroll; the fling runs on
            // the negated velocity, so lastScrollerY - y has the same sign as the finger's motion.
            // For example, y going from 0 to -30 gives +30, like a 30 px drag down.
            if (scroller.computeScrollOffset()) {
                int y = scroller.getCurrY();
                doScroll(lastScrollerY - y);
                lastScrollerY = y;
                if (!scroller.isFinished()) {
                    post(this);
                    return;
                }
            }
            // Reached when the fling ends or is already over, and snaps the wheel onto an item.
            justify();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        // Default item text size of 17 sp, turned into pixels for this display.
        itemsTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, getResources().getDisplayMetrics());
        itemPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xffcccccc);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        scrollOffset = 0;
        // currentItem is kept when the new adapter still has it, otherwise reset to 0; no change
        // listener is told of this.
        if (adapter == null || currentItem >= adapter.getItemsCount()) {
            currentItem = 0;
        }
        requestLayout();
        invalidate();
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    public void setVisibleItems(int count) {
        // Values below 1 are raised to 1.
        visibleItems = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public void setItemsTextSize(int size) {
        // Stored as raw pixels, unlike the default, which is converted from sp.
        itemsTextSize = size;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** Chooses the item at index (kept inside the adapter's range) and tells the listeners. */
    public void setCurrentItem(int index, boolean animated) {
        // Without an adapter or items there is nothing to choose, and the call is ignored.
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        // Clamped to the adapter's range: with 10 items, 12 becomes 9 and -3 becomes 0; an
        // unchanged index notifies no one.
        index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            scrollOffset = 0;
            notifyChangingListeners(old, currentItem);
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.remove(listener);
    }

    protected void notifyChangingListeners(int oldValue, int newValue) {
        // Iterates over a copy, so a listener may add or remove listeners during the callback.
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    private int getItemHeight() {
        itemPaint.setTextSize(itemsTextSize);
        // Each item gets twice the text line height: a descent minus ascent of 22 px gives rows 44
        // px tall.
        return Math.round((itemPaint.descent() - itemPaint.ascent()) * 2f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // visibleItems rows plus vertical padding, limited by the parent's height spec; the width
        // is the default size for the spec.
        int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null) {
            return;
        }
        int itemHeight = getItemHeight();
        float centerY = getHeight() / 2f;
        float cx = getWidth() / 2f;
        itemPaint.setTextSize(itemsTextSize);
        // One extra row on each side, so rows sliding in with scrollOffset are already painted: 5
        // visible items give half 3 and draw currentItem-3 to currentItem+3.
        int half = visibleItems / 2 + 1;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            String text = adapter.getItem(i);
            // Indices outside the adapter give null and leave their slot blank near the ends of
            // the list.
            if (text == null) {
                continue;
            }
            float y = centerY + (i - currentItem) * itemHeight + scrollOffset;
            // The row whose shifted position rounds to the centre slot is drawn dark, and all
            // others grey.
            int distance = Math.abs(Math.round((y - centerY) / itemHeight));
            itemPaint.setColor(distance == 0 ? 0xff333333 : 0xff999999);
            // Moves the baseline by half of descent plus ascent, so the text is centred vertically
            // on y.
            canvas.drawText(text, cx, y - (itemPaint.descent() + itemPaint.ascent()) / 2f, itemPaint);
        }
        // The two lines are one item height apart around the centre and frame the chosen slot.
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled or without an adapter, events are still consumed, but the wheel does not
        // move.
        if (!isEnabled() || adapter == null) {
            return true;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any fling in progress, so the finger takes over at once.
                scroller.forceFinished(true);
                removeCallbacks(flingRunnable);
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                startScrolling();
                // Positive when the finger moves down, which shows earlier items.
                int delta = (int) (event.getY() - lastY);
                lastY = event.getY();
                doScroll(delta);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second, capped at the system's maximum fling velocity.
                velocityTracker.computeCurrentVelocity(1000, ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity());
                float velocity = velocityTracker.getYVelocity();
                // The tracker is recycled after every gesture and obtained again on the next
                // event.
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocity) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
                    startScrolling();
                    lastScrollerY = 0;
                    // Bounds near the full int range leave the fling unlimited here; doScroll does
                    // the clamping at the ends of the list.
                    scroller.fling(0, 0, 0, (int) -velocity, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
                    post(flingRunnable);
                } else {
                    // A release below the minimum fling velocity snaps straight to the nearest
                    // item.
                    justify();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void startScrolling() {
        if (!isScrolling) {
            isScrolling = true;
            for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                l.onScrollingStarted(this);
            }
        }
    }

    /** Moves the wheel by delta px; whole item heights change the chosen item. */
    private void doScroll(int delta) {
        int itemHeight = getItemHeight();
        int count = adapter.getItemsCount();
        if (itemHeight == 0 || count == 0) {
            return;
        }
        // Worked example with item height 44: currentItem 5, offset 10, delta +80 gives offset 90
        // and steps 2, so pos is 3 and the offset left over is 90 - 88 = 2.
        scrollOffset += delta;
        // Integer division truncates toward zero, so negative offsets behave the same way: -90 /
        // 44 gives -2 and moves two items forward.
        int steps = scrollOffset / itemHeight;
        int pos = currentItem - steps;
        // At the first item, for example currentItem 0, offset 0 and delta 100, pos would be -2;
        // it is held at 0 with the offset capped at 22, half an item, and the chosen item stays
        // the same.
        if (pos < 0) {
            pos = 0;
            scrollOffset = Math.min(scrollOffset, itemHeight / 2);
            steps = 0;
        } else if (pos >= count) {
            pos = count - 1;
            scrollOffset = Math.max(scrollOffset, -itemHeight / 2);
            steps = 0;
        }
        if (pos != currentItem) {
            int old = currentItem;
            currentItem = pos;
            scrollOffset -= steps * itemHeight;
            notifyChangingListeners(old, currentItem);
        }
        invalidate();
    }

    /** Snaps to the nearest item and ends the scrolling. */
    private void justify() {
        int itemHeight = getItemHeight();
        // An offset of more than half an item moves on to the next item: with offset 30 and height
        // 44, doScroll(14) brings the offset to 44 and chooses currentItem - 1. An offset of 10
        // just resets to 0 on the same item.
        if (itemHeight != 0 && Math.abs(scrollOffset) > itemHeight / 2) {
            doScroll(scrollOffset > 0 ? itemHeight - scrollOffset : -itemHeight - scrollOffset);
        }
        scrollOffset = 0;
        invalidate();
        // Finished is sent only after a started notification, so a tap without a move notifies no
        // one.
        if (isScrolling) {
            isScrolling = false;
            for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                l.onScrollingFinished(this);
            }
        }
    }
}
