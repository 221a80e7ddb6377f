/*
 * Wraps a support ViewPager with three extras that work independently: an ordered listener list, a
 * swipe lock and an animated height. One internal listener registered with the base pager fans
 * every page event out to orderedListeners in list order. scrollDuration is read both by the
 * replaced scroller and by the height animator, so one setViewPagerScrollSpeed call times both.
 * setUp has no visible effect until setViewPagerDIFHeight has given positive heights.
 */
package com.elvania.crm.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Pager of the login flow (welcome, login, register, ...). Pages are changed by the screens, not
 * by swiping (setNoScroll). Its height moves between two values: setViewPagerDIFHeight gives the
 * lower and the taller one, setUp(true) grows it to the taller, setUp(false) shrinks it back.
 */
public class LoginViewPager extends ViewPager {

    private boolean noScroll = false;
    private int scrollDuration = 250;
    private int defHeight;
    private int tagHeight;
    private boolean isUp = true;
    private ValueAnimator heightAnimator;
    /**
     * These listeners are called by the internal dispatcher. Ones added through the one-argument
     * addOnPageChangeListener go directly to ViewPager and are not ordered here.
     */
    private final List<OnPageChangeListener> orderedListeners = new ArrayList<OnPageChangeListener>();

    public LoginViewPager(Context context) {
        super(context);
        init();
    }

    public LoginViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Iterating a copy lets a listener add or remove listeners during the callback
                // without a ConcurrentModificationException.
                for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(orderedListeners)) {
                    l.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(orderedListeners)) {
                    l.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(orderedListeners)) {
                    l.onPageScrollStateChanged(state);
                }
            }
        });
    }

    /** Adds a listener at the given place among this pager's ordered listeners (0 is told first). */
    public void addOnPageChangeListener(int index, OnPageChangeListener listener) {
        // Removing first keeps each listener in the list once, so a second call moves it. The
        // index is clamped after the removal: with [A, B], adding C at 5 appends it, and adding B
        // at -1 gives [B, A].
        orderedListeners.remove(listener);
        orderedListeners.add(Math.max(0, Math.min(index, orderedListeners.size())), listener);
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        orderedListeners.remove(listener);
        // It is also removed from the base pager, in case it was added there with the one-argument
        // form.
        super.removeOnPageChangeListener(listener);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    /** Duration in ms of a page change made by setCurrentItem. */
    public void setViewPagerScrollSpeed(int duration) {
        this.scrollDuration = duration;
        try {
            // Reflection swaps ViewPager's private mScroller for a Scroller whose startScroll
            // overrides replace any requested duration with scrollDuration.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int d) {
                    super.startScroll(startX, startY, dx, dy, scrollDuration);
                }

                @Override
                public void startScroll(int startX, int startY, int dx, int dy) {
                    super.startScroll(startX, startY, dx, dy, scrollDuration);
                }
            });
        } catch (Exception e) {
            // The pager keeps its own scroll speed.
        }
    }

    /** The two heights in px; isUp chooses the one to show now (the taller when true). */
    public void setViewPagerDIFHeight(int defHeight, int tagHeight, boolean isUp) {
        this.defHeight = defHeight;
        this.tagHeight = tagHeight;
        setUp(isUp);
    }

    /** Grows the pager to the taller height (true) or shrinks it to the lower one (false). */
    public void setUp(boolean isUp) {
        this.isUp = isUp;
        int target = isUp ? tagHeight : defHeight;
        // Heights not yet set (0) leave the layout untouched; only isUp is recorded.
        if (target <= 0) {
            return;
        }
        final ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            return;
        }
        // Starts from an explicit positive height, else the laid-out height, else the target
        // itself. MATCH_PARENT and WRAP_CONTENT are negative, so they fall through to getHeight().
        int from = lp.height > 0 ? lp.height : (getHeight() > 0 ? getHeight() : target);
        // Cancelling first stops an earlier animation from writing lp.height alongside the new
        // one.
        if (heightAnimator != null) {
            heightAnimator.cancel();
        }
        if (from == target) {
            lp.height = target;
            setLayoutParams(lp);
            return;
        }
        // Example: with heights 300 and 500 and lp.height 300, setUp(true) animates 300 to 500
        // over scrollDuration (250 ms by default). The shared LayoutParams is re-applied on every
        // frame.
        heightAnimator = ValueAnimator.ofInt(from, target);
        heightAnimator.setDuration(scrollDuration);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                setLayoutParams(lp);
            }
        });
        heightAnimator.start();
    }

    public boolean isUp() {
        return isUp;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With noScroll set the pager neither intercepts nor handles touches, so drags never move
        // pages, while setCurrentItem still does.
        return !noScroll && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !noScroll && super.onInterceptTouchEvent(ev);
    }
}
