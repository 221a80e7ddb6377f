/*
 * Callback contract through which a drag-and-swipe gesture handler reports row reorders and
 * dismissals.
 */
package com.elvania.crm.widget.swipe.touch;

/**
 * Told when a dragged row passes another (true when the move is taken) and when a row is swiped
 * away.
 */
public interface OnItemMoveListener {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
