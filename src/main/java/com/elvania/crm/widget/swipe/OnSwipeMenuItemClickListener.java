/*
 * Receives taps on swipe menu items. SwipeMenuLayout passes in its own row as the Closeable, along
 * with the adapter position, which is never RecyclerView.NO_POSITION.
 */
package com.elvania.crm.widget.swipe;

/**
 * Told when a swipe menu item is tapped: the row (to close its menu), the row's adapter
 * position, the item's index in its menu and the menu's side (SwipeMenuRecyclerView.LEFT_DIRECTION
 * or RIGHT_DIRECTION).
 */
public interface OnSwipeMenuItemClickListener {
    void onItemClick(Closeable closeable, int adapterPosition, int menuPosition, int direction);
}
