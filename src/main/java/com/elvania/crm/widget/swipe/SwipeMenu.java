/*
 * Holds the items for one side of one row type. direction and viewType are fixed at construction,
 * and only the item list changes.
 */
package com.elvania.crm.widget.swipe;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one side's swipe menu, in order.
 */
public class SwipeMenu {

    private final int direction;
    private final int viewType;
    private final List<SwipeMenuItem> mSwipeMenuItems = new ArrayList<SwipeMenuItem>(2);

    public SwipeMenu(int direction, int viewType) {
        this.direction = direction;
        this.viewType = viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mSwipeMenuItems.add(item);
    }

    public void removeMenuItem(SwipeMenuItem item) {
        // SwipeMenuItem does not override equals, so this removes the first entry that is the same
        // object.
        mSwipeMenuItems.remove(item);
    }

    /**
     * Returns the list itself, not a copy, so changes made through it change the menu that
     * SwipeMenuLayout builds.
     */
    public List<SwipeMenuItem> getMenuItems() {
        return mSwipeMenuItems;
    }

    public SwipeMenuItem getMenuItem(int index) {
        return mSwipeMenuItems.get(index);
    }

    public boolean hasMenuItems() {
        return !mSwipeMenuItems.isEmpty();
    }

    public int getDirection() {
        return direction;
    }

    public int getViewType() {
        return viewType;
    }
}
