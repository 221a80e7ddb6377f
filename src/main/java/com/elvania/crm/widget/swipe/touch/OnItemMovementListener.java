/*
 * Callback contract through which the caller picks, row by row, the ItemTouchHelper direction bit
 * flags that allow dragging and swiping.
 */
package com.elvania.crm.widget.swipe.touch;

import android.support.v7.widget.RecyclerView;

/**
 * Says in which ItemTouchHelper directions a row may be dragged and swiped.
 */
public interface OnItemMovementListener {
    int onDragFlags(RecyclerView recyclerView, RecyclerView.ViewHolder targetViewHolder);

    int onSwipeFlags(RecyclerView recyclerView, RecyclerView.ViewHolder targetViewHolder);
}
