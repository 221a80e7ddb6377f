/*
 * A container that scrolls a header away above its content. Its own scrollY, kept within
 * 0..maxScrollY, measures how far the header has moved off the top. onInterceptTouchEvent decides
 * from the first clearly vertical move whether a gesture belongs to the layout, and onTouchEvent
 * then scrolls by each move. A release faster than the system minimum starts a Scroller fling that
 * flingRunnable steps through. When the fling reaches maxScrollY with speed left, the remaining
 * velocity and time go to the OnFlingOverListener. maxScrollY is recomputed from the draggable
 * view's offset on every layout unless setMaxScrollY has fixed it.
 */
package com.elvania.crm.commview.scrollable;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Layout with a header above a tab row (the draggable view) and scrolling content: dragging up
 * first scrolls the header away until the draggable view reaches the top (the maximum scroll),
 * then the content scrolls; dragging down brings the header back once the content, as told by
 * the CanScrollVerticallyDelegate, is at its top. Its children are measured as tall as the layout
 * plus the maximum scroll, so the content fills the layout once the header is gone.
 */
public class ScrollableLayout extends FrameLayout {

    /**
     * Upper bound of scrollY in px. At 0 the layout cannot scroll at all.
     */
    private int maxScrollY;
    /**
     * Stays true until setMaxScrollY is called, after which onLayout no longer recomputes
     * maxScrollY.
     */
    private boolean maxScrollFromDraggable = true;
    private View draggableView;
    private CanScrollVerticallyDelegate canScrollVerticallyDelegate;
    private OnScrollChangedListener onScrollChangedListener;
    private OnFlingOverListener onFlingOverListener;

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    /**
     * Positions of the last ACTION_DOWN. lastY then follows each handled move, so every scroll
     * step is the distance since the previous event.
     */
    private float downY, lastY, downX;
    private boolean isDragging;
    /**
     * Records whether the gesture began inside the draggable view. Such gestures move the layout
     * even while the content could still scroll.
     */
    private boolean touchOnDraggable;
    private final Rect tmpRect = new Rect();

    /**
     * Advances the fling one step per post. It stops when the Scroller finishes, when the next
     * ACTION_DOWN removes it, or when the header is fully away.
     */
    private final Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                int y = scroller.getCurrY();
                scrollTo(0, y);
                // Reaching the bound with the fling still running hands the rest over. For
                // example, a 600 ms fling that hits maxScrollY after 200 ms passes its current
                // velocity and 400 ms.
                if (y >= maxScrollY && !scroller.isFinished()) {
                    int velocity = (int) scroller.getCurrVelocity();
                    int remaining = scroller.getDuration() - scroller.timePassed();
                    scroller.forceFinished(true);
                    if (onFlingOverListener != null) {
                        onFlingOverListener.onFlingOver(velocity, Math.max(0, remaining));
                    }
                    return;
                }
                if (!scroller.isFinished()) {
                    // Reposts itself so the next offset is computed on a later pass of the message
                    // loop.
                    post(this);
                }
            }
        }
    };

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    /** The view (the tab row) that stops at the top; touches on it always drag the layout. */
    public void setDraggableView(View view) {
        draggableView = view;
        // Relayout so onLayout can read the new view's offset.
        requestLayout();
    }

    public void setCanScrollVerticallyDelegate(CanScrollVerticallyDelegate delegate) {
        canScrollVerticallyDelegate = delegate;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        onScrollChangedListener = listener;
    }

    public void setOnFlingOverListener(OnFlingOverListener listener) {
        onFlingOverListener = listener;
    }

    /** Sets the maximum scroll in px instead of taking it from the draggable view's top. */
    public void setMaxScrollY(int maxY) {
        // Negative values become 0, and the bound stays fixed from here on.
        maxScrollY = Math.max(0, maxY);
        maxScrollFromDraggable = false;
        requestLayout();
    }

    public int getMaxScrollY() {
        return maxScrollY;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Children can get the extra room only when the height is known. With UNSPECIFIED or 0,
        // the parent's spec is passed on unchanged.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && height > 0) {
            // Children are measured maxScrollY taller than the layout. For example, a 1000 px
            // layout with a 300 px bound gives them 1300 px, so after a 300 px scroll the content
            // still fills the visible 1000 px.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + maxScrollY, MeasureSpec.EXACTLY));
            // The layout itself reports only the given height, which keeps the extra part below
            // the visible area.
            setMeasuredDimension(getMeasuredWidth(), height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (maxScrollFromDraggable && draggableView != null) {
            int y = 0;
            View v = draggableView;
            // Adds up the tops along the parent chain to get the draggable view's offset from this
            // layout, which is the distance to scroll before it reaches the top.
            while (v != null && v != this) {
                y += v.getTop();
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            // A view outside this layout ends the loop on null and is ignored.
            if (v == this && y != maxScrollY) {
                maxScrollY = y;
                // A new bound changes the children's measured height. The next measure is posted
                // so it runs after this layout pass has ended.
                post(new Runnable() {
                    @Override
                    public void run() {
                        requestLayout();
                    }
                });
            }
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Clamps y to 0..maxScrollY and ignores x. The listener hears only of real changes, given
        // the new value, the old value and the bound.
        int newY = Math.max(0, Math.min(y, maxScrollY));
        int oldY = getScrollY();
        if (newY != oldY) {
            super.scrollTo(0, newY);
            if (onScrollChangedListener != null) {
                onScrollChangedListener.onScrollChanged(newY, oldY, maxScrollY);
            }
        }
    }

    private boolean contentCanScrollUp() {
        // Without a delegate, the content counts as being at its top, so downward drags can always
        // reach the header.
        return canScrollVerticallyDelegate != null && canScrollVerticallyDelegate.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any fling, so a finger can catch the moving header.
                scroller.forceFinished(true);
                removeCallbacks(flingRunnable);
                downY = lastY = ev.getY();
                downX = ev.getX();
                isDragging = false;
                touchOnDraggable = false;
                // Compares raw touch coordinates with the view's global visible rectangle. A view
                // with nothing visible counts as not touched.
                if (draggableView != null && draggableView.getGlobalVisibleRect(tmpRect)) {
                    touchOnDraggable = tmpRect.contains((int) ev.getRawX(), (int) ev.getRawY());
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - downY;
                float dx = ev.getX() - downX;
                // A gesture is claimed only once it passes the touch slop and is more vertical
                // than horizontal. Horizontal moves stay with the children.
                if (!isDragging && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    boolean up = dy < 0;
                    // The layout takes the drag in three cases: it started on the draggable view,
                    // it moves up while the header still shows, or it moves down while the header
                    // is partly hidden and the content is at its top.
                    if (touchOnDraggable
                            || (up && getScrollY() < maxScrollY)
                            || (!up && getScrollY() > 0 && !contentCanScrollUp())) {
                        isDragging = true;
                        // lastY restarts here so the distance covered inside the slop is not
                        // applied as a jump.
                        lastY = ev.getY();
                    }
                }
                break;
            }
            default:
                break;
        }
        // Returning true from here on sends the rest of the gesture to onTouchEvent.
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker lives for one gesture: it is created on the first event and recycled on
        // release or cancel.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                // Returning true on down keeps the gesture's later events coming here when no
                // child took the touch.
                return true;
            case MotionEvent.ACTION_MOVE: {
                int delta = (int) (lastY - ev.getY());
                lastY = ev.getY();
                // delta < 0 means the finger moved down. While the content can still scroll up,
                // that move is swallowed without moving the layout, unless the drag began on the
                // draggable view.
                if (delta < 0 && contentCanScrollUp() && !touchOnDraggable) {
                    return true;
                }
                scrollTo(0, getScrollY() + delta);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                // Velocity is in px per second, capped at the system maximum, and positive while
                // the finger moves down.
                int velocityY = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                isDragging = false;
                if (Math.abs(velocityY) > minFlingVelocity) {
                    // The velocity is negated because a finger moving up must increase scrollY.
                    // The upper limit lies past maxScrollY so the Scroller does not stop the fling
                    // at the bound, which lets flingRunnable detect the bound and hand over the
                    // rest.
                    scroller.fling(0, getScrollY(), 0, -velocityY, 0, 0, 0, maxScrollY * 2 + getHeight());
                    post(flingRunnable);
                }
                return true;
            }
            default:
                return true;
        }
    }
}
