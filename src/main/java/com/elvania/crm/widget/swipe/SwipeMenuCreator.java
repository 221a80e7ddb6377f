/*
 * Called once for each new row holder. Anything left empty on both sides means the row gets no
 * swipe layout.
 */
package com.elvania.crm.widget.swipe;

/**
 * Fills the left and the right swipe menu of a new row of the given view type.
 */
public interface SwipeMenuCreator {
    void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType);
}
