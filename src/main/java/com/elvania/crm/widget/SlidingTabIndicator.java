/*
 * Builds one equal-width TextView tab per adapter page and registers itself as the pager's page
 * listener. Two positions are tracked apart. mSelected is the chosen page and drives tab colours.
 * mCurrentPosition with mCurrentOffset follow the scroll and set where the underline is drawn and
 * how far the strip scrolls. Every page event is handled here first, then forwarded to the one
 * listener from setOnPageChangeListener. notifyDataSetChanged reads mViewPager, so setViewPager
 * must come first.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs above a ViewPager, one per page with the adapter's page title; the chosen tab is
 * blue and underlined, the underline follows the pages as they slide, and a tap on a tab shows
 * its page.
 */
public class SlidingTabIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    private final LinearLayout mTabsContainer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPosition;
    private float mCurrentOffset;
    private int mSelected;

    public SlidingTabIndicator(Context context) {
        this(context, null);
    }

    public SlidingTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the tab container to at least this view's width, so weighted
        // tabs share that width.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw by default, and the underline is drawn there, so drawing is
        // turned on.
        setWillNotDraw(false);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        // Passing the same pager again does nothing. Otherwise the previous pager's listener is
        // removed first, so events never arrive from two pagers.
        if (mViewPager == pager) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = pager;
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        pager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /** Rebuilds the tabs from the pager's adapter. */
    public void notifyDataSetChanged() {
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            // A null title gives an empty tab rather than no tab, so tab indexes always match page
            // indexes.
            addTab(i, title == null ? "" : title);
        }
        mSelected = mViewPager.getCurrentItem();
        mCurrentPosition = mSelected;
        updateTabStyles();
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        int pad = dp(12);
        tab.setPadding(pad, 0, pad, 0);
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only moves the pager; colours and the underline update through the page
                // callbacks that follow.
                mViewPager.setCurrentItem(position);
            }
        });
        // Zero width with weight 1 gives each tab an equal share of the container.
        mTabsContainer.addView(tab, position, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
    }

    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    private void updateTabStyles() {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            View v = mTabsContainer.getChildAt(i);
            if (v instanceof TextView) {
                ((TextView) v).setTextColor(i == mSelected ? 0xff1e88e5 : 0xff666666);
            }
        }
    }

    public int getCurrentItem() {
        return mSelected;
    }

    public void setCurrentItem(int item) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(item);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode() || mTabsContainer.getChildCount() == 0) {
            return;
        }
        final int height = getHeight();
        View currentTab = mTabsContainer.getChildAt(mCurrentPosition);
        if (currentTab == null) {
            return;
        }
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // Between pages the underline blends the current and next tab's edges by the offset. Tabs
        // at 0-100 and 100-200 with offset 0.25 give a line from 25 to 125.
        if (mCurrentOffset > 0f && mCurrentPosition < mTabsContainer.getChildCount() - 1) {
            View nextTab = mTabsContainer.getChildAt(mCurrentPosition + 1);
            lineLeft = mCurrentOffset * nextTab.getLeft() + (1f - mCurrentOffset) * lineLeft;
            lineRight = mCurrentOffset * nextTab.getRight() + (1f - mCurrentOffset) * lineRight;
        }
        mPaint.setColor(0xffe5e5e5);
        // A 1dp grey base line spans all the tabs, then the 2dp blue underline is drawn over it.
        canvas.drawRect(0, height - dp(1), mTabsContainer.getWidth(), height, mPaint);
        mPaint.setColor(0xff1e88e5);
        canvas.drawRect(lineLeft, height - dp(2), lineRight, height, mPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPosition = position;
        mCurrentOffset = positionOffset;
        View tab = mTabsContainer.getChildAt(position);
        if (tab != null) {
            // Keeps the tracked point about a third of the way in from the left. With tab left
            // 300, width 100, offset 0.5 and view width 600, it scrolls to 150;
            // HorizontalScrollView clamps values out of range.
            scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - getWidth() / 3, 0);
        }
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mSelected = position;
        updateTabStyles();
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // When scrolling settles, the underline snaps to the pager's current item with no
            // offset, in case the last scroll callback stopped short of it.
            mCurrentPosition = mViewPager.getCurrentItem();
            mCurrentOffset = 0f;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
