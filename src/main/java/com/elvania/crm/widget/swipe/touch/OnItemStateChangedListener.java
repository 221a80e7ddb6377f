/*
 * Single-method callback told of each change in a row's touch action state, such as a drag or
 * swipe starting or ending.
 */
package com.elvania.crm.widget.swipe.touch;

import android.support.v7.widget.RecyclerView;

/**
 * Told when a row starts or stops being dragged or swiped (ItemTouchHelper.ACTION_STATE_*).
 */
public interface OnItemStateChangedListener {
    void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState);
}
