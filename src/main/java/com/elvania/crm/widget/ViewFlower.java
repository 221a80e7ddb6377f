/*
 * Lays out one child per adapter item side by side, each as wide as the pager, and moves between
 * them by scrolling its own content horizontally. The adapter's data observer rebuilds all
 * children through resetViews. Touches are claimed in onInterceptTouchEvent, then dragged and
 * snapped in onTouchEvent, and snapToScreen animates through the Scroller, which computeScroll
 * steps on each frame. mCurrentScreen is the shared page index and scroll offsets are page index
 * times width. Every page change goes to the indicator and the switch listener through
 * notifySwitched, while raw scroll offsets go to the indicator from onScrollChanged.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * Horizontal pager over an Adapter: each adapter view is one full-width page; a swipe or fling
 * moves one page and the FlowIndicator (and ViewSwitchListener) follow.
 */
public class ViewFlower extends AdapterView<Adapter> {

    /** Told which page is shown after a switch. */
    public interface ViewSwitchListener {
        void onSwitched(View view, int position);
    }

    /**
     * Fling speed in pixels per second, as computeCurrentVelocity(1000) reports it; a release
     * faster than this turns one page whatever the drag distance.
     */
    private static final int SNAP_VELOCITY = 600;

    private Adapter mAdapter;
    /**
     * Index of the shown page; resetViews, setSelection and snapToScreen keep it within the child
     * range.
     */
    private int mCurrentScreen;
    private FlowIndicator mIndicator;
    private ViewSwitchListener mViewSwitchListener;
    private final Scroller mScroller;
    /**
     * Obtained on the first touch event and recycled on release or cancel, so it only exists
     * during a gesture.
     */
    private VelocityTracker mVelocityTracker;
    private float mLastMotionX;
    /**
     * Where the gesture began, used to tell a horizontal drag from a vertical one before the pager
     * claims the touch.
     */
    private float mDownX, mDownY;
    /**
     * True once this view owns the gesture, so onInterceptTouchEvent takes further events away
     * from the children.
     */
    private boolean mDragging;
    private final int mTouchSlop;
    /**
     * Any change to the adapter's data, or its invalidation, rebuilds all pages.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetViews();
        }

        @Override
        public void onInvalidated() {
            resetViews();
        }
    };

    public ViewFlower(Context context) {
        this(context, null);
    }

    public ViewFlower(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The old adapter's observer is removed first, so its later changes no longer rebuild this
        // pager.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // A new adapter always starts at the first page.
        mCurrentScreen = 0;
        resetViews();
    }

    /**
     * Drops every child and asks the adapter for a fresh view per item, passing no convert view,
     * so no page view is reused.
     */
    private void resetViews() {
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View child = mAdapter.getView(i, null, this);
                LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    // Pages without their own layout params fill the pager.
                    lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, lp, true);
            }
            // If the data shrank past the shown page, it moves to the last page and jumps there
            // without animation. For example, going from 5 to 3 items while on page 4 gives page 2
            // at scroll 2 × width, and an empty adapter gives page 0.
            if (mCurrentScreen >= mAdapter.getCount()) {
                mCurrentScreen = Math.max(0, mAdapter.getCount() - 1);
                mScroller.forceFinished(true);
                scrollTo(mCurrentScreen * getWidth(), 0);
            }
        }
        // Only the indicator hears of the rebuild; the switch listener does not.
        if (mIndicator != null) {
            mIndicator.onSwitched(getSelectedView(), mCurrentScreen);
        }
        requestLayout();
        invalidate();
    }

    public void setFlowIndicator(FlowIndicator flowIndicator) {
        mIndicator = flowIndicator;
        mIndicator.setViewFlow(this);
    }

    public void setOnViewSwitchListener(ViewSwitchListener l) {
        mViewSwitchListener = l;
    }

    @Override
    public View getSelectedView() {
        // Null when the pager has no children or the index is past them.
        return mCurrentScreen < getChildCount() ? getChildAt(mCurrentScreen) : null;
    }

    @Override
    public int getSelectedItemPosition() {
        return mCurrentScreen;
    }

    @Override
    public void setSelection(int position) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        // Clamps into range, so 7 with four items becomes 3. The jump is immediate, any running
        // animation is stopped, and both listeners are told even if the page did not change.
        position = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
        mScroller.forceFinished(true);
        mCurrentScreen = position;
        scrollTo(position * getWidth(), 0);
        notifySwitched();
    }

    /** Number of pages (for the indicator). */
    public int getViewsCount() {
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every page gets exactly the pager's width and the pager's own height spec. The pager's
        // height is the spec's exact size, or otherwise the tallest page.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childHeightSpec = heightMeasureSpec;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeightSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : maxHeight;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Pages are placed edge to edge, with page i starting at the sum of the widths before it.
        int childLeft = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            child.layout(childLeft, 0, childLeft + w, child.getMeasuredHeight());
            childLeft += w;
        }
        // After a size change the scroll is reset to the current page at the new width, so a
        // resized pager still shows one whole page.
        if (changed) {
            scrollTo(mCurrentScreen * (right - left), 0);
        }
    }

    @Override
    public void computeScroll() {
        // The Scroller only computes positions. Each frame copies the next one into the scroll
        // offset and asks for another frame until the animation ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void onScrollChanged(int h, int v, int oldh, int oldv) {
        super.onScrollChanged(h, v, oldh, oldv);
        if (mIndicator != null) {
            // Raw offsets let the indicator follow the drag between pages.
            mIndicator.onScrolled(h, v, oldh, oldv);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastMotionX = ev.getX();
                mDownY = ev.getY();
                // A touch that lands while a snap is still animating is claimed at once, so the
                // moving page can be caught.
                mDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                // The touch is claimed only when the finger has moved more than the touch slop
                // horizontally and farther sideways than up or down, which leaves vertical
                // gestures to the children. mLastMotionX is reset here so the first drag step
                // starts from the claim point.
                if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    mDragging = true;
                    mLastMotionX = ev.getX();
                }
                break;
            default:
                // Up, cancel and other actions release the claim.
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pages there is nothing to drag, so the gesture is not consumed.
        if (getChildCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mLastMotionX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE: {
                // Moving the finger left gives a positive delta and scrolls towards later pages.
                // The new offset is clamped between the first page at 0 and the last at (children
                // − 1) × width.
                int deltaX = (int) (mLastMotionX - ev.getX());
                mLastMotionX = ev.getX();
                int maxX = (getChildCount() - 1) * getWidth();
                int newX = Math.max(0, Math.min(maxX, getScrollX() + deltaX));
                scrollTo(newX, 0);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Velocity in pixels per second; a positive value means the finger moved right,
                // towards the previous page.
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) mVelocityTracker.getXVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                int width = getWidth();
                int target;
                // A fast fling turns exactly one page unless the pager is already at that end.
                // Otherwise the nearest page wins by rounding: width 1080 and scroll 1700 give
                // (1700 + 540) / 1080 = 2. A zero width keeps the current page.
                if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                    target = mCurrentScreen - 1;
                } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                    target = mCurrentScreen + 1;
                } else {
                    target = width > 0 ? (getScrollX() + width / 2) / width : mCurrentScreen;
                }
                snapToScreen(target);
                mDragging = false;
                return true;
            }
            default:
                return true;
        }
    }

    private void snapToScreen(int whichScreen) {
        // The target is clamped to the pages. The animation lasts twice the distance in
        // milliseconds but no more than 400, so 100 px takes 200 ms and a full 1080 px page takes
        // 400 ms.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        int delta = whichScreen * getWidth() - getScrollX();
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 400));
        invalidate();
        // Listeners hear only of a real page change, and they are told when the animation starts,
        // not when it ends.
        if (whichScreen != mCurrentScreen) {
            mCurrentScreen = whichScreen;
            notifySwitched();
        }
    }

    /**
     * Tells the indicator first, then the switch listener, both with the shown page's view, which
     * may be null.
     */
    private void notifySwitched() {
        View view = getSelectedView();
        if (mIndicator != null) {
            mIndicator.onSwitched(view, mCurrentScreen);
        }
        if (mViewSwitchListener != null) {
            mViewSwitchListener.onSwitched(view, mCurrentScreen);
        }
    }
}
