/*
 * Base for tabbed home pages in which a shared header sits above a ViewPager of scrolling list
 * fragments, with a right-side drawer holding two menu lists. Subclasses supply views, titles,
 * fragments and menu items through abstract finders. showContent builds the pager and menus from
 * them. Scroll callbacks from the current page's list move the header up with the list, down to a
 * fixed limit, using translation or, on old platforms, a relayout. Switching pages scrolls the old
 * list to its start and resets the header. getHeaderHeight must run before scrolling, because it
 * also sets headerHeight and the translation limit.
 */
package com.elvania.crm.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nineoldandroids.view.ViewHelper;
import com.elvania.crm.adapter.customer.RightMenuListAdapter;
import com.elvania.crm.adapter.task.MyFragmentPageAdapter;
import com.elvania.crm.listener.pagescroll.IScrollList;
import com.elvania.crm.listener.pagescroll.ScrollTabHolder;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.NoScrollViewPager;
import com.elvania.crm.widget.SlidingTabIndicator;

import java.util.Arrays;
import java.util.List;

/**
 * Implements ScrollTabHolder so each fragment's list reports scrolling here, and listens to both
 * page changes and drawer menu clicks.
 */
@SuppressLint("NewApi")
public abstract class BaseHomePageActivity extends CommonActivity implements ScrollTabHolder,
        ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener {

    /**
     * Called last in onPageSelected, after the header has been reset, so subclasses can update the
     * page-specific UI.
     */
    protected abstract void changPage(int position);

    protected abstract SlidingTabIndicator findTabIndicator();

    protected abstract ViewPager findViewPager();

    protected abstract View findHeadView();

    protected abstract DrawerLayout findDrawerLayout();

    protected abstract View findRightMenu();

    protected abstract ListView findRightMenuListTop();

    protected abstract ListView findRightMenuListBottom();

    protected abstract List<RightMenuListAdapter.RightMenuListItem> getMenuItemsTop();

    protected abstract List<RightMenuListAdapter.RightMenuListItem> getMenuItemsBottom();

    protected abstract void onMenuItemClick(RightMenuListAdapter.RightMenuListItem item, AdapterView<?> parent, long id);

    protected abstract String[] getTitles();

    protected abstract List<Fragment> getFragments();

    /**
     * View.setTranslationY exists only from API 11, so older platforms move the header by calling
     * layout() on a posted runnable instead.
     */
    public static final boolean NEED_RELAYOUT = Integer.valueOf(Build.VERSION.SDK).intValue() < 11;

    private SlidingTabIndicator mIndicator;

    private List<Fragment> fragments;
    private MyFragmentPageAdapter mAdapter;
    /**
     * Maps pager position to that page's scrolling list. Keys are inserted as 0..n-1 in order, so
     * index and key match, which onPageSelected relies on when it calls valueAt.
     */
    private SparseArrayCompat<IScrollList> lists = new SparseArrayCompat<IScrollList>();
    private int currentItem = 0;
    /**
     * Current pull offset of the header reported by onHeaderScroll. getScrollY adds it when the
     * first row is visible.
     */
    private int headerScrollSize = 0;
    /**
     * Header's current vertical offset in pixels. It is 0 when the header is fully shown and
     * negative when scrolled up.
     */
    private int headerTop = 0;
    private View header;
    private ViewPager viewPager;
    /**
     * Set on every page switch. It makes the next onScroll skip moving the header while no pull
     * offset is active, so the new page's stale list position cannot drag the header away from its
     * reset spot.
     */
    private boolean reLocation;
    /**
     * Both this and headerTranslationDis stay 0 until getHeaderHeight runs. Before that, onScroll
     * clamps every offset to 0 and the header does not move up.
     */
    private int headerHeight;
    private int headerTranslationDis;
    private DrawerLayout drawerLayout;
    private View rightMenu;

    public String moduel;


    private ListView menuListTop;
    private RightMenuListAdapter menuAdapterTop;
    private List<RightMenuListAdapter.RightMenuListItem> menuItemsTop;

    private ListView menuListBottom;
    private RightMenuListAdapter menuAdapterBottom;
    private List<RightMenuListAdapter.RightMenuListItem> menuItemsBottom;

    @Override
    protected void findView() {
        super.findView();
        header = findHeadView();
        mIndicator = findTabIndicator();
        viewPager = findViewPager();
        // A NoScrollViewPager has swiping turned off here, so pages change only through the tab
        // indicator.
        if (viewPager instanceof NoScrollViewPager) {
            ((NoScrollViewPager) viewPager).setNoScroll(true);
        }
        drawerLayout = findDrawerLayout();
        rightMenu = findRightMenu();
        menuListTop = findRightMenuListTop();
        menuListBottom = findRightMenuListBottom();
    }

    @Override
    protected void setListener() {
        super.setListener();

        // Either menu list may be absent in a subclass layout, so listeners are attached only to
        // lists that exist.
        if (menuListTop != null) {
            menuListTop.setOnItemClickListener(this);
        }
        if (menuListBottom != null) {
            menuListBottom.setOnItemClickListener(this);
        }

    }

    /**
     * The pager is built only on the first call; later calls rebuild only the two menu lists, so
     * menu items can be refreshed without recreating fragments.
     */
    protected void showContent() {
        if (fragments == null) {
            fragments = getFragments();
            mAdapter = new MyFragmentPageAdapter(getSupportFragmentManager(), fragments, Arrays.asList(getTitles()));
            viewPager.setAdapter(mAdapter);
            mIndicator.setViewPager(viewPager);
            mIndicator.setOnPageChangeListener(this);

            // Every fragment must implement IScrollList, because each one is cast and stored by
            // its pager position.
            if (fragments != null) {
                for (int i = 0; i < fragments.size(); i++) {
                    Fragment fragment = fragments.get(i);
                    lists.put(i, (IScrollList) fragment);
                }
            }
        }

        menuItemsTop = getMenuItemsTop();
        menuAdapterTop = new RightMenuListAdapter(this, menuItemsTop);
        // Type 0 marks the top menu and type 1 the bottom menu for the shared adapter class.
        menuAdapterTop.setMenuListType(0);
        if (menuListTop != null) {
            menuListTop.setAdapter(menuAdapterTop);
        }

        menuItemsBottom = getMenuItemsBottom();
        menuAdapterBottom = new RightMenuListAdapter(this, menuItemsBottom);
        menuAdapterBottom.setMenuListType(1);
        if (menuListBottom != null) {
            menuListBottom.setAdapter(menuAdapterBottom);
        }
    }

    protected DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    protected void showDrawerLayout() {
        if (drawerLayout != null && rightMenu != null) {
            if (!drawerLayout.isDrawerOpen(rightMenu)) {
                drawerLayout.openDrawer(rightMenu);
            }
        }
    }

    /**
     * Returns true only when it actually closed an open drawer, so callers can treat the back
     * press as used.
     */
    protected boolean closeDrawerLayout() {
        if (drawerLayout != null && rightMenu != null) {
            if (drawerLayout.isDrawerOpen(rightMenu)) {
                drawerLayout.closeDrawer(rightMenu);
                return true;
            }
        }
        return false;
    }

    /**
     * Back first closes the drawer; only with no open drawer does the normal back handling run,
     * which also finishes through BaseActivity.
     */
    @Override
    public void onBackPressed() {
        try {
            if (!closeDrawerLayout()) {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the header back at offset 0, fully shown, after a page switch.
     */
    private void resetHeaderLocation() {

        headerTop = 0;
        if (NEED_RELAYOUT) {
            header.post(new Runnable() {

                @Override
                public void run() {
                    header.layout(0, headerTop, header.getWidth(), headerTop + header.getHeight());
                }
            });
        } else if (header != null) {
            ViewHelper.setTranslationY(header, headerTop);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount,
            int pagePosition) {
        // Only the visible page's list moves the header; scroll events from off-screen pages are
        // ignored.
        if (viewPager.getCurrentItem() == pagePosition) {
            // The skipped event clears reLocation, so only the first scroll after a page switch is
            // ignored.
            if (headerScrollSize == 0 && reLocation) {
                reLocation = false;
            } else {
                // Negated scroll is clamped at the negative limit, so the header rises at most
                // 133dp. For example, with a limit of -400px and a scroll of 720px, max(-720,
                // -400) gives -400.
                int scrollY = Math.max(-getScrollY(view), headerTranslationDis);
                headerTop = scrollY;
                if (NEED_RELAYOUT) {
                    header.post(new Runnable() {

                        @Override
                        public void run() {
                            header.layout(0, headerTop, header.getWidth(), headerTop + header.getHeight());
                        }
                    });
                } else {
                    ViewHelper.setTranslationY(header, scrollY);
                }
            }
        }
    }

    /**
     * Estimates how far the list has scrolled in pixels from its first child's top, treating row 0
     * as the header space and row 1 as the first real row.
     */
    public int getScrollY(AbsListView view) {

        View c = view.getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = view.getFirstVisiblePosition();
        int top = c.getTop();

        int scrollY = 0;
        // With row 0 on top, the pull offset is added. For example, top -40 and headerScrollSize 0
        // give 40.
        if (firstVisiblePosition == 0) {
            scrollY = -top + headerScrollSize;
        } else if (firstVisiblePosition == 1) {
            scrollY = -top;
        } else {
            // Rows after position 1 are assumed to have the same height as the first visible
            // child. For example, position 4, top -20, headerHeight 500 and child height 100 give
            // 20 + 500 + 2*100 = 720.
            scrollY = -top + headerHeight + (firstVisiblePosition - 2) * c.getHeight();
        }

        return scrollY;
    }

    /**
     * Follows the current page's header pull. It stores the offset for getScrollY and shifts the
     * header up by value pixels.
     */
    @Override
    public void onHeaderScroll(boolean isRefreashing, final int value, int pagePosition) {

        if (viewPager.getCurrentItem() == pagePosition) {
            headerScrollSize = value;
            if (NEED_RELAYOUT) {
                header.post(new Runnable() {

                    @Override
                    public void run() {
                        header.layout(0, -headerScrollSize, header.getWidth(), -headerScrollSize + header.getHeight());
                    }
                });
            } else {
                ViewHelper.setTranslationY(header, -value);
            }
        }
    }

    @Override
    public int getHeaderHeight() {
        // Besides returning the header height, this sets the fields used by getScrollY and the
        // scroll limit; callers must invoke it before scrolling for the header to move.
        headerHeight = DisplayUtil.dip2px(183);
        headerTranslationDis = -DisplayUtil.dip2px(133);
        return headerHeight;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Uses the old currentItem as an index, which matches its key; the old list is scrolled
        // back to 0 so it starts aligned with the reset header when shown again.
        IScrollList currentHolder = lists.valueAt(currentItem);
        if (currentHolder != null) {
            currentHolder.adjustScroll(0);
        }
        // Marks the switch so the next onScroll does not reposition the header from the new list's
        // old scroll state.
        reLocation = true;
        currentItem = position;
        resetHeaderLocation();
        countDetailAndDynamic(position);
        changPage(position);
    }

    private void countDetailAndDynamic(int type) {
        if (StringUtils.hasLength(moduel)) {
            switch (moduel) {
                case "Customer":
                    return;
                case "Leads":
                    return;
                case "Customer_Highsea":
                    return;
                case "Opportunity":
                    return;
            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        return super.createPendingResult(requestCode, data, flags);
    }

    public RightMenuListAdapter getMenuAdapterTop() {
        return menuAdapterTop;
    }

    /**
     * Works out which drawer list was tapped by comparing view IDs. Any list other than the top
     * one is treated as the bottom list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RightMenuListAdapter.RightMenuListItem item;
        if (parent.getId() == menuListTop.getId()) {
            item = menuAdapterTop.getItem(position);
        } else {
            item = menuAdapterBottom.getItem(position);
        }
        onMenuItemClick(item, parent, id);
    }
}
