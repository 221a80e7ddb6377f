/*
 * Lays out one row as a horizontal strip: left menu, then content exactly as wide as the scroll
 * view, then right menu. Because the left menu comes first, the closed position is a scroll equal
 * to the left menu's width. Open left is scroll 0, and open right is left width plus right width.
 * On release, the scroll snaps to one of these three stops, and a tapped button reports its row,
 * position and side to the parent SwipeMenuRecyclerView's listener.
 */
package com.elvania.crm.widget.swipe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * One row of a SwipeMenuRecyclerView: the content as wide as the row, with the left menu before
 * it and the right menu after it; swiping past half of a menu opens it, a smaller swipe or
 * smoothCloseMenu shuts it.
 */
@SuppressLint("ViewConstructor")
public class SwipeMenuLayout extends HorizontalScrollView implements Closeable {

    private final LinearLayout row;
    private final View contentView;
    private final LinearLayout leftMenuView;
    private final LinearLayout rightMenuView;

    public SwipeMenuLayout(Context context, View contentView, SwipeMenu leftMenu, SwipeMenu rightMenu) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setFillViewport(true);
        this.contentView = contentView;
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // An empty menu still gets a LinearLayout of zero width, so the scroll arithmetic works
        // unchanged.
        leftMenuView = buildMenu(context, leftMenu, SwipeMenuRecyclerView.LEFT_DIRECTION);
        rightMenuView = buildMenu(context, rightMenu, SwipeMenuRecyclerView.RIGHT_DIRECTION);
        ViewGroup.LayoutParams clp = contentView.getLayoutParams();
        // The content keeps the height from its own layout params, or wraps its content if it has
        // none, while the menus stretch to the row height.
        int contentHeight = clp != null ? clp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        row.addView(leftMenuView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        row.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight));
        row.addView(rightMenuView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private LinearLayout buildMenu(Context context, SwipeMenu menu, final int direction) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setText(item.getText());
            tv.setTextColor(item.getTextColor());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTextSize());
            if (item.getBackground() != null) {
                tv.setBackgroundDrawable(item.getBackground());
            }
            // 12 dp of side padding keeps the button text away from the edges.
            int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics()));
            tv.setPadding(pad, 0, pad, 0);
            final int menuPosition = i;
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row must be a direct child of a SwipeMenuRecyclerView. A position of
                    // NO_POSITION, as for a row being removed or not yet bound, silently drops the
                    // tap.
                    if (getParent() instanceof SwipeMenuRecyclerView) {
                        SwipeMenuRecyclerView recyclerView = (SwipeMenuRecyclerView) getParent();
                        int adapterPosition = recyclerView.getChildAdapterPosition(SwipeMenuLayout.this);
                        if (recyclerView.getSwipeMenuItemClickListener() != null && adapterPosition != RecyclerView.NO_POSITION) {
                            recyclerView.getSwipeMenuItemClickListener().onItemClick(SwipeMenuLayout.this,
                                    adapterPosition, menuPosition, direction);
                        }
                    }
                }
            });
            layout.addView(tv, new LinearLayout.LayoutParams(item.getWidth(), item.getHeight()));
        }
        return layout;
    }

    public View getContentView() {
        return contentView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        // Sets the content width to the scroll view's own width before measuring, so the content
        // fills exactly one row and the menus lie outside the viewport. Changing it only on a
        // difference avoids needless layout requests.
        if (width > 0 && lp != null && lp.width != width) {
            lp.width = width;
            contentView.setLayoutParams(lp);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Menu widths are known only after layout, so every size change scrolls back to the closed
        // stop. This also hides the left menu on the first layout.
        if (changed) {
            scrollToClosed();
        }
    }

    /**
     * Jumps without animation. For example, with a 160 px left menu the row rests at scrollX =
     * 160.
     */
    void scrollToClosed() {
        scrollTo(leftMenuView.getWidth(), 0);
    }

    @Override
    public void smoothCloseMenu() {
        smoothScrollTo(leftMenuView.getWidth(), 0);
    }

    @Override
    public boolean isMenuOpen() {
        // Any offset other than the closed stop counts as open, including a half-dragged row.
        return getScrollX() != leftMenuView.getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int leftWidth = leftMenuView.getWidth();
            int rightWidth = rightMenuView.getWidth();
            int x = getScrollX();
            // The right menu is checked first. With a 160 px left menu and a 200 px right menu: a
            // release at 270 (past 160 + 100) opens the right menu at 360, a release at 70 (below
            // 80) opens the left menu at 0, and a release at 100 snaps closed to 160. A menu with
            // zero width never opens.
            if (x > leftWidth + rightWidth / 2 && rightWidth > 0) {
                smoothScrollTo(leftWidth + rightWidth, 0);
            } else if (x < leftWidth / 2 && leftWidth > 0) {
                smoothScrollTo(0, 0);
            } else {
                smoothScrollTo(leftWidth, 0);
            }
            // The snap is issued after super has handled the release, and the event is always
            // reported as consumed.
            return true;
        }
        return handled;
    }
}
