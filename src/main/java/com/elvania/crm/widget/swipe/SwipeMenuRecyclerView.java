/*
 * Adds two features to a RecyclerView. Swipe menus are made per row by SwipeMenuAdapter with the
 * creator stored here, and the click listener is read by SwipeMenuLayout. Drag and swipe come from
 * an ItemTouchHelper that is created on the first call to any move, state, drag or swipe setter,
 * or to startDrag. Its callback reads this view's fields at call time, so later setter calls take
 * effect without rebuilding it. A touch-down closes the open menus of all other rows.
 */
package com.elvania.crm.widget.swipe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elvania.crm.widget.swipe.touch.OnItemMoveListener;
import com.elvania.crm.widget.swipe.touch.OnItemMovementListener;
import com.elvania.crm.widget.swipe.touch.OnItemStateChangedListener;

/**
 * RecyclerView whose rows (from a SwipeMenuAdapter) slide open to show menus made by a
 * SwipeMenuCreator, and whose rows can be dragged into another order when long-press drag is on
 * (ItemTouchHelper, in the directions the OnItemMovementListener allows).
 */
public class SwipeMenuRecyclerView extends RecyclerView {

    /**
     * Side markers given to SwipeMenu and reported to OnSwipeMenuItemClickListener.
     */
    public static final int LEFT_DIRECTION = 1;
    public static final int RIGHT_DIRECTION = -1;

    private SwipeMenuCreator mSwipeMenuCreator;
    private OnSwipeMenuItemClickListener mSwipeMenuItemClickListener;
    private OnItemMoveListener mOnItemMoveListener;
    private OnItemMovementListener mOnItemMovementListener;
    private OnItemStateChangedListener mOnItemStateChangedListener;
    private boolean longPressDragEnabled;
    private boolean itemViewSwipeEnabled;
    private ItemTouchHelper mItemTouchHelper;

    public SwipeMenuRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initializeItemTouchHelper() {
        // Creates and attaches the helper only once. Until one of the setters runs, the list has
        // no drag or swipe support at all.
        if (mItemTouchHelper == null) {
            mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
                @Override
                public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
                    if (mOnItemMovementListener != null) {
                        return makeMovementFlags(mOnItemMovementListener.onDragFlags(recyclerView, viewHolder),
                                mOnItemMovementListener.onSwipeFlags(recyclerView, viewHolder));
                    }
                    // With no movement listener, rows can be dragged up and down and cannot be
                    // swiped.
                    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                }

                @Override
                public boolean onMove(RecyclerView recyclerView, ViewHolder viewHolder, ViewHolder target) {
                    // Without a move listener, no move is accepted. Otherwise the listener's
                    // answer says whether the adapter moved the item.
                    return mOnItemMoveListener != null
                            && mOnItemMoveListener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                }

                @Override
                public void onSwiped(ViewHolder viewHolder, int direction) {
                    // A swiped-out row is reported only as a dismissal by adapter position.
                    // Removing it is up to the listener.
                    if (mOnItemMoveListener != null) {
                        mOnItemMoveListener.onItemDismiss(viewHolder.getAdapterPosition());
                    }
                }

                @Override
                public boolean isLongPressDragEnabled() {
                    // Read each time the helper asks, so setLongPressDragEnabled works after
                    // attaching.
                    return longPressDragEnabled;
                }

                @Override
                public boolean isItemViewSwipeEnabled() {
                    return itemViewSwipeEnabled;
                }

                @Override
                public void onSelectedChanged(ViewHolder viewHolder, int actionState) {
                    // Keeps ItemTouchHelper's own handling before notifying the listener.
                    super.onSelectedChanged(viewHolder, actionState);
                    if (mOnItemStateChangedListener != null) {
                        mOnItemStateChangedListener.onSelectedChanged(viewHolder, actionState);
                    }
                }
            });
            mItemTouchHelper.attachToRecyclerView(this);
        }
    }

    /**
     * Read by SwipeMenuAdapter only when it creates holders, so rows that already exist keep their
     * menus.
     */
    public void setSwipeMenuCreator(SwipeMenuCreator creator) {
        mSwipeMenuCreator = creator;
    }

    public SwipeMenuCreator getSwipeMenuCreator() {
        return mSwipeMenuCreator;
    }

    public void setSwipeMenuItemClickListener(OnSwipeMenuItemClickListener listener) {
        mSwipeMenuItemClickListener = listener;
    }

    public OnSwipeMenuItemClickListener getSwipeMenuItemClickListener() {
        return mSwipeMenuItemClickListener;
    }

    public void setOnItemMoveListener(OnItemMoveListener listener) {
        // Each of these setters first makes sure the helper exists, then stores its value.
        initializeItemTouchHelper();
        mOnItemMoveListener = listener;
    }

    public void setOnItemMovementListener(OnItemMovementListener listener) {
        initializeItemTouchHelper();
        mOnItemMovementListener = listener;
    }

    public void setOnItemStateChangedListener(OnItemStateChangedListener listener) {
        initializeItemTouchHelper();
        mOnItemStateChangedListener = listener;
    }

    public void setLongPressDragEnabled(boolean enabled) {
        initializeItemTouchHelper();
        longPressDragEnabled = enabled;
    }

    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    public void setItemViewSwipeEnabled(boolean enabled) {
        initializeItemTouchHelper();
        itemViewSwipeEnabled = enabled;
    }

    /** Starts dragging the row of the holder, as a long press would. */
    public void startDrag(ViewHolder viewHolder) {
        initializeItemTouchHelper();
        // Works even while long-press drag is off, because the drag is started directly.
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // On touch-down, every other visible row with an open menu is closed, while the touched
        // row stays as it is so its own swipe or button tap can go on. Rows that are not visible
        // are closed by SwipeMenuAdapter when they are recycled.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            View touched = findChildViewUnder(e.getX(), e.getY());
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != touched && child instanceof SwipeMenuLayout && ((SwipeMenuLayout) child).isMenuOpen()) {
                    ((SwipeMenuLayout) child).smoothCloseMenu();
                }
            }
        }
        // The closing does not consume the event, so normal scrolling and interception still
        // happen.
        return super.onInterceptTouchEvent(e);
    }
}
