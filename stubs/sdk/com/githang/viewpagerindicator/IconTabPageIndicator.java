// Stand-in for the githang viewpagerindicator library: a row of tabs under a ViewPager, one per
// page, each with the page fragment's icon, title and unread badge (the app's CommonFragment
// gives them; a count above 0 shows the number, Integer.MIN_VALUE shows a dot). Tapping a tab
// selects its page; paging selects the tab. Dragging a badge away clears it and posts a
// DragEvent with the tab's index on the default EventBus.
package com.githang.viewpagerindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.fragment.CommonFragment;

import de.greenrobot.event.EventBus;

public class IconTabPageIndicator extends LinearLayout {

    /** Posted when the unread badge of a tab is dragged away. */
    public static class DragEvent {
        private final int mIndex;

        public DragEvent(int index) {
            mIndex = index;
        }

        public int getIndex() {
            return mIndex;
        }
    }

    private static final int COLOR_SELECTED = Color.parseColor("#1E88E5");
    private static final int COLOR_NORMAL = Color.parseColor("#757575");

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private OnPagerTabClickListener mTabClickListener;
    private int mSelectedTabIndex;

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mListener != null) {
                mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
            if (mListener != null) {
                mListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mListener != null) {
                mListener.onPageScrollStateChanged(state);
            }
        }
    };

    public IconTabPageIndicator(Context context) {
        this(context, null);
    }

    public IconTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(mPageListener);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setPagerTabClickListener(OnPagerTabClickListener listener) {
        mTabClickListener = listener;
    }

    /**
     * Rebuilds the tabs from the pager's pages (titles, icons and unread counts may have
     * changed).
     */
    public void notifyDataSetChanged() {
        removeAllViews();
        if (mViewPager == null) {
            return;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            int iconId = 0;
            int unread = 0;
            if (adapter instanceof FragmentPagerAdapter
                    && ((FragmentPagerAdapter) adapter).getItem(i) instanceof CommonFragment) {
                CommonFragment page = (CommonFragment) ((FragmentPagerAdapter) adapter).getItem(i);
                if (page.getTitle() != null) {
                    title = page.getTitle();
                }
                iconId = page.getIconId();
                unread = page.getUnReadCount();
            }
            addView(makeTab(i, title, iconId, unread), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        selectTab(mViewPager.getCurrentItem());
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private View makeTab(final int index, CharSequence title, int iconId, int unread) {
        FrameLayout tab = new FrameLayout(getContext());
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(VERTICAL);
        content.setGravity(Gravity.CENTER);
        if (iconId != 0) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(iconId);
            content.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
        }
        TextView text = new TextView(getContext());
        text.setText(title);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        text.setGravity(Gravity.CENTER);
        content.addView(text);
        tab.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        if (unread != 0) {
            TextView badge = new TextView(getContext());
            GradientDrawable red = new GradientDrawable();
            red.setColor(Color.RED);
            red.setCornerRadius(dp(8));
            badge.setBackgroundDrawable(red);
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badge.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams lp;
            if (unread == Integer.MIN_VALUE || unread < 0) {
                lp = new FrameLayout.LayoutParams(dp(8), dp(8), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            } else {
                badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
                badge.setPadding(dp(4), 0, dp(4), 0);
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(16),
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            }
            lp.leftMargin = dp(20);
            lp.topMargin = dp(2);
            tab.addView(badge, lp);
            badge.setOnTouchListener(new OnTouchListener() {
                private float mDownX;
                private float mDownY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mDownX = event.getRawX();
                            mDownY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_UP:
                            float dx = event.getRawX() - mDownX;
                            float dy = event.getRawY() - mDownY;
                            if (Math.sqrt(dx * dx + dy * dy) > dp(40)) {
                                v.setVisibility(GONE);
                                EventBus.getDefault().post(new DragEvent(index));
                            } else {
                                ((View) v.getParent()).performClick();
                            }
                            return true;
                        default:
                            return true;
                    }
                }
            });
        }
        tab.setTag(text);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int previous = mSelectedTabIndex;
                if (mTabClickListener != null) {
                    mTabClickListener.onClick(v, previous, index);
                }
                setCurrentItem(index);
            }
        });
        return tab;
    }

    private void selectTab(int index) {
        mSelectedTabIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            boolean selected = i == index;
            tab.setSelected(selected);
            ((TextView) tab.getTag()).setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }

    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mViewPager.setCurrentItem(item, false);
        selectTab(item);
    }

    public int getCurrentItem() {
        return mViewPager != null ? mViewPager.getCurrentItem() : mSelectedTabIndex;
    }

    public int getmSelectedTabIndex() {
        return mSelectedTabIndex;
    }

    /**
     * Lets go of the pager and the listeners.
     */
    public void release() {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mViewPager = null;
        mListener = null;
        mTabClickListener = null;
        removeAllViews();
    }
}
