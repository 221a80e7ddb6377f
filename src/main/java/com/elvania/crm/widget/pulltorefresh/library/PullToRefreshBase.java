/*
 * Implements the pull gesture and its state machine for any wrapped view. The view sits in a
 * weighted frame between two LoadingLayouts that negative padding keeps just out of sight, and the
 * whole layout is moved with scrollTo to reveal them. onInterceptTouchEvent takes the gesture from
 * the wrapped view once the subclass reports an edge and the finger passes the touch slop.
 * onTouchEvent then moves the layout through pullEvent and, on release, picks REFRESHING or RESET.
 * setState drives the loading layouts, the animated scroll and the refresh listener, while
 * mCurrentMode records which end the state refers to.
 */
package com.elvania.crm.widget.pulltorefresh.library;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.elvania.crm.widget.pulltorefresh.library.internal.LoadingLayout;
import com.elvania.saas.crm.R;

/**
 * A vertical layout that wraps one scrollable view (a ListView, GridView, ...) between a hidden
 * header and footer. Pulling down at the top (or up at the bottom) drags the header (footer) into
 * sight; releasing it past its height starts a refresh and calls the listener, onRefreshComplete
 * hides it again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which pull directions are allowed. */
    public static enum Mode {
        /**
         * MANUAL_REFRESH_ONLY gets a footer but permits no touch pull, so only setRefreshing
         * starts a refresh with it.
         */
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY;

        public static Mode getDefault() {
            return PULL_FROM_START;
        }

        boolean permitsPullToRefresh() {
            return !(this == DISABLED || this == MANUAL_REFRESH_ONLY);
        }

        public boolean showHeaderLoadingLayout() {
            return this == PULL_FROM_START || this == BOTH;
        }

        public boolean showFooterLoadingLayout() {
            return this == PULL_FROM_END || this == BOTH || this == MANUAL_REFRESH_ONLY;
        }
    }

    public static enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING, OVERSCROLLING
    }

    /** Look of the loading header; both styles show the same logo animation here. */
    public static enum AnimationStyle {
        ROTATE, FLIP;

        public static AnimationStyle getDefault() {
            return ROTATE;
        }
    }

    /** Told when a refresh starts, whichever end was pulled. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Told separately about a pull from the top and a pull from the bottom. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * The layout moves half as far as the finger.
     */
    static final float FRICTION = 2.0f;
    static final int SMOOTH_SCROLL_DURATION_MS = 250;

    /** The wrapped view; public because list screens reach it directly. */
    public T mRefreshableView;
    private FrameLayout mRefreshableViewWrapper;
    private LoadingLayout mHeaderLayout;
    private LoadingLayout mFooterLayout;
    /**
     * Pixel height of header and footer. It is also the pull distance past which a release
     * refreshes, and the offset held while refreshing.
     */
    private int mLoadingHeight;

    private Mode mMode = Mode.getDefault();
    /**
     * End used by the current or last pull. Under BOTH it switches between PULL_FROM_START and
     * PULL_FROM_END.
     */
    private Mode mCurrentMode;
    private State mState = State.RESET;
    private AnimationStyle mLoadingAnimationStyle = AnimationStyle.getDefault();
    /**
     * When false, touches during a refresh are swallowed so the wrapped view does not scroll.
     */
    private boolean mScrollingWhileRefreshingEnabled = false;

    private int mTouchSlop;
    private float mLastMotionX, mLastMotionY;
    /**
     * Y of the down event that began the gesture. pullEvent measures from here, so the touch slop
     * is part of the first movement.
     */
    private float mInitialMotionY;
    private boolean mIsBeingDragged = false;

    private final Scroller mScroller;
    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Each frame applies the Scroller's current offset through setHeaderScroll, so
            // animated moves also reach onHeaderScrol.
            if (mScroller.computeScrollOffset()) {
                setHeaderScroll(mScroller.getCurrY());
                if (!mScroller.isFinished()) {
                    // Next step one frame (16 ms) later, so the scroll advances with the clock.
                    postDelayed(this, 16);
                }
            }
        }
    };

    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;

    public PullToRefreshBase(Context context) {
        this(context, (AttributeSet) null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The field is final, so it is built here before init. The decelerating curve slows the
        // end of each animated move.
        mScroller = new Scroller(context, new DecelerateInterpolator());
        init(context, attrs);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        // init has already run with the default mode; setMode rebuilds header and footer only when
        // the given mode differs.
        this(context, (AttributeSet) null);
        setMode(mode);
    }

    public PullToRefreshBase(Context context, Mode mode, AnimationStyle animStyle) {
        this(context, mode);
        mLoadingAnimationStyle = animStyle;
    }

    /** Builds the wrapped view. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the wrapped view shows its first row at the top, so a pull down may start. */
    protected abstract boolean isReadyForPullStart();

    /** True when the wrapped view shows its last row at the bottom, so a pull up may start. */
    protected abstract boolean isReadyForPullEnd();

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60 dp in pixels; at a density of 2 this is 120.
        mLoadingHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                context.getResources().getDisplayMetrics()));

        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableViewWrapper = new FrameLayout(context);
        mRefreshableViewWrapper.addView(mRefreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // super.addView bypasses the override below, which sends children into the wrapped view.
        // Height 0 with weight 1 lets the wrapper take all the space the header and footer leave.
        super.addView(mRefreshableViewWrapper, -1, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        mHeaderLayout = new LoadingLayout(context, context.getString(R.string.views_ptr_pull_down),
                context.getString(R.string.views_ptr_release_down), context.getString(R.string.views_ptr_refreshing));
        mFooterLayout = new LoadingLayout(context, context.getString(R.string.views_ptr_pull_up),
                context.getString(R.string.views_ptr_release_up), context.getString(R.string.views_ptr_refreshing));
        updateUIForMode();
    }

    /** Puts the header above and the footer below the wrapped view, hidden by negative padding. */
    protected void updateUIForMode() {
        // Removing before adding lets setMode run this again without adding a layout twice.
        if (this == mHeaderLayout.getParent()) {
            removeView(mHeaderLayout);
        }
        if (mMode.showHeaderLoadingLayout()) {
            super.addView(mHeaderLayout, 0, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, mLoadingHeight));
        }
        if (this == mFooterLayout.getParent()) {
            removeView(mFooterLayout);
        }
        if (mMode.showFooterLoadingLayout()) {
            super.addView(mFooterLayout, -1, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, mLoadingHeight));
        }
        // Negative padding hides each present layout. With a 120 px header, the wrapper starts at
        // the top edge, and scrollY -120 shows the whole header.
        setPadding(0, mMode.showHeaderLoadingLayout() ? -mLoadingHeight : 0, 0,
                mMode.showFooterLoadingLayout() ? -mLoadingHeight : 0);
        // BOTH starts out on the header end; a pull later picks the actual end.
        mCurrentMode = (mMode != Mode.BOTH) ? mMode : Mode.PULL_FROM_START;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children given in a layout go inside the wrapped view when it can hold them.
        if (mRefreshableView instanceof ViewGroup && !(mRefreshableView instanceof android.widget.AdapterView)) {
            ((ViewGroup) mRefreshableView).addView(child, index, params);
        } else {
            throw new UnsupportedOperationException("Refreshable View is not a ViewGroup so can't addView");
        }
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    protected FrameLayout getRefreshableViewWrapper() {
        return mRefreshableViewWrapper;
    }

    public ILoadingLayout getHeaderLayout() {
        return mHeaderLayout;
    }

    public ILoadingLayout getFooterLayout() {
        return mFooterLayout;
    }

    public final Mode getMode() {
        return mMode;
    }

    public final Mode getCurrentMode() {
        return mCurrentMode;
    }

    public final State getState() {
        return mState;
    }

    public final AnimationStyle getAnimationStyle() {
        return mLoadingAnimationStyle;
    }

    public final void setMode(Mode mode) {
        // Null, or the current mode, changes nothing.
        if (mode != null && mode != mMode) {
            mMode = mode;
            updateUIForMode();
        }
    }

    public final boolean isPullToRefreshEnabled() {
        return mMode.permitsPullToRefresh();
    }

    public final boolean isRefreshing() {
        return mState == State.REFRESHING || mState == State.MANUAL_REFRESHING;
    }

    public void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
        mScrollingWhileRefreshingEnabled = allowScrollingWhileRefreshing;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        // The two listener kinds exclude each other: setting one clears the other.
        mOnRefreshListener = listener;
        mOnRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    /** Shows the header as refreshing and calls the listener, as a pull would. */
    public final void setRefreshing() {
        setRefreshing(true);
    }

    public final void setRefreshing(boolean doScroll) {
        if (!isRefreshing()) {
            // Picks the header when the mode has one or has neither (as with DISABLED). The footer
            // is picked only for PULL_FROM_END and MANUAL_REFRESH_ONLY.
            mCurrentMode = mMode.showHeaderLoadingLayout() || !mMode.showFooterLoadingLayout()
                    ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
            setState(State.MANUAL_REFRESHING, doScroll);
        }
    }

    /** Ends a refresh: the header slides away and the listener may be called again. */
    public final void onRefreshComplete() {
        if (isRefreshing()) {
            setState(State.RESET, true);
        } else if (getScrollY() != 0) {
            smoothScrollTo(0);
        }
    }

    /** Ends a refresh; when it succeeded the header remembers the time of this update. */
    public final void onRefreshComplete(boolean success) {
        if (success) {
            CharSequence time = DateFormat.format("MM-dd HH:mm", System.currentTimeMillis());
            String label = getContext().getString(R.string.views_ptr_last_updated, time);
            mHeaderLayout.setLastUpdatedLabel(label);
        }
        onRefreshComplete();
    }

    final void setState(State state, boolean doScroll) {
        // Stored before the switch, so isRefreshing already holds inside the refresh listener.
        mState = state;
        switch (mState) {
            case RESET:
                mIsBeingDragged = false;
                mHeaderLayout.reset();
                mFooterLayout.reset();
                if (doScroll) {
                    smoothScrollTo(0);
                } else {
                    setHeaderScroll(0);
                }
                break;
            case PULL_TO_REFRESH:
                currentLoadingLayout().pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                currentLoadingLayout().releaseToRefresh();
                break;
            case REFRESHING:
            case MANUAL_REFRESHING:
                currentLoadingLayout().refreshing();
                // Example with a 120 px layout: the header end scrolls to -120 and the footer end
                // to +120, showing exactly one layout.
                int target = mCurrentMode == Mode.PULL_FROM_END ? mLoadingHeight : -mLoadingHeight;
                // Scrolls only if the chosen end has a layout in this mode, but the listener is
                // called either way.
                if (doScroll && (mCurrentMode == Mode.PULL_FROM_END ? mMode.showFooterLoadingLayout()
                        : mMode.showHeaderLoadingLayout())) {
                    smoothScrollTo(target);
                }
                callRefreshListener();
                break;
            default:
                break;
        }
    }

    private LoadingLayout currentLoadingLayout() {
        return mCurrentMode == Mode.PULL_FROM_END ? mFooterLayout : mHeaderLayout;
    }

    private void callRefreshListener() {
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (mCurrentMode == Mode.PULL_FROM_END) {
                mOnRefreshListener2.onPullUpToRefresh(this);
            } else {
                mOnRefreshListener2.onPullDownToRefresh(this);
            }
        }
    }

    private boolean isReadyForPull() {
        // DISABLED and MANUAL_REFRESH_ONLY never allow a pull; BOTH allows one at either edge.
        switch (mMode) {
            case PULL_FROM_START:
                return isReadyForPullStart();
            case PULL_FROM_END:
                return isReadyForPullEnd();
            case BOTH:
                return isReadyForPullEnd() || isReadyForPullStart();
            default:
                return false;
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isPullToRefreshEnabled()) {
            return false;
        }
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Up and cancel end the drag, and the wrapped view keeps receiving them.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            return false;
        }
        // Once dragging, every later move is intercepted and handed to onTouchEvent.
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                if (!mScrollingWhileRefreshingEnabled && isRefreshing()) {
                    return true;
                }
                if (isReadyForPull()) {
                    final float y = event.getY(), x = event.getX();
                    final float diff = y - mLastMotionY;
                    final float oppositeDiff = x - mLastMotionX;
                    // The move must exceed the touch slop and be more vertical than horizontal.
                    // With a slop of 16, dy 20 and dx 5 start a drag, while dy 20 with dx 30 does
                    // not.
                    if (Math.abs(diff) > mTouchSlop && Math.abs(diff) > Math.abs(oppositeDiff)) {
                        // A positive diff is the finger moving down, which opens the header; a
                        // negative one opens the footer, each only if that edge is ready.
                        if (mMode.showHeaderLoadingLayout() && diff >= 1f && isReadyForPullStart()) {
                            mLastMotionY = y;
                            mLastMotionX = x;
                            mIsBeingDragged = true;
                            mCurrentMode = Mode.PULL_FROM_START;
                        } else if (mMode.showFooterLoadingLayout() && diff <= -1f && isReadyForPullEnd()) {
                            mLastMotionY = y;
                            mLastMotionX = x;
                            mIsBeingDragged = true;
                            mCurrentMode = Mode.PULL_FROM_END;
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                if (isReadyForPull()) {
                    // A fresh touch clears the drag and records its start for the slop check and
                    // for pullEvent.
                    mLastMotionY = mInitialMotionY = event.getY();
                    mLastMotionX = event.getX();
                    mIsBeingDragged = false;
                }
                break;
            }
            default:
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isPullToRefreshEnabled()) {
            return false;
        }
        if (!mScrollingWhileRefreshingEnabled && isRefreshing()) {
            return true;
        }
        // A down that touches a screen edge is left to other handlers.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                if (mIsBeingDragged) {
                    mLastMotionY = event.getY();
                    mLastMotionX = event.getX();
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Claims the event stream at an edge, so later moves reach this method when no
                // child consumed the down.
                if (isReadyForPull()) {
                    mLastMotionY = mInitialMotionY = event.getY();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // Past the threshold with a listener set, a release starts a refresh; without
                    // a listener the layout resets.
                    if (mState == State.RELEASE_TO_REFRESH
                            && (mOnRefreshListener != null || mOnRefreshListener2 != null)) {
                        setState(State.REFRESHING, true);
                        return true;
                    }
                    // A drag during a running refresh, possible only when scrolling while
                    // refreshing is enabled, scrolls back to 0 without ending the refresh.
                    if (isRefreshing()) {
                        smoothScrollTo(0);
                        return true;
                    }
                    setState(State.RESET, true);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /** Moves the header (footer) with the finger, at half the finger's distance. */
    private void pullEvent() {
        final int newScrollValue;
        if (mCurrentMode == Mode.PULL_FROM_END) {
            // Example: down at y 100, finger now at 300. min(-200, 0) / 2 = -100, so the header
            // shows 100 px. The clamp at 0 keeps each end from revealing the opposite layout.
            newScrollValue = Math.round(Math.max(mInitialMotionY - mLastMotionY, 0) / FRICTION);
        } else {
            newScrollValue = Math.round(Math.min(mInitialMotionY - mLastMotionY, 0) / FRICTION);
        }
        setHeaderScroll(newScrollValue);
        if (newScrollValue != 0 && !isRefreshing()) {
            // With a 120 px layout, -100 enters PULL_TO_REFRESH and a later -150 enters
            // RELEASE_TO_REFRESH. Moving back to 120 or less returns to PULL_TO_REFRESH.
            if (mState != State.PULL_TO_REFRESH && mLoadingHeight >= Math.abs(newScrollValue)) {
                setState(State.PULL_TO_REFRESH, false);
            } else if (mState == State.PULL_TO_REFRESH && mLoadingHeight < Math.abs(newScrollValue)) {
                setState(State.RELEASE_TO_REFRESH, false);
            }
        }
    }

    /** Scrolls this layout so the header shows (negative values) or the footer shows (positive). */
    protected final void setHeaderScroll(int value) {
        // The bound is the larger of the view height and three layout heights. A height of 800
        // with a 120 px layout gives 800, so -1000 becomes -800.
        final int maximumPullScroll = Math.max(getHeight(), mLoadingHeight * 3);
        value = Math.min(maximumPullScroll, Math.max(-maximumPullScroll, value));
        scrollTo(0, value);
        // Subclasses learn of every offset, from drags and animations alike.
        onHeaderScrol(isReadyForPullStart(), value);
    }

    /** Called whenever the header moves; scrollY is negative while the header shows. */
    protected void onHeaderScrol(boolean isTop, int scrollY) {
    }

    protected final void smoothScrollTo(int scrollValue) {
        // Stops any running animation and its pending frame first, so two animations never fight
        // over the scroll position.
        mScroller.forceFinished(true);
        removeCallbacks(mScrollRunnable);
        int oldScrollValue = getScrollY();
        if (oldScrollValue != scrollValue) {
            mScroller.startScroll(0, oldScrollValue, 0, scrollValue - oldScrollValue, SMOOTH_SCROLL_DURATION_MS);
            post(mScrollRunnable);
        }
    }
}
