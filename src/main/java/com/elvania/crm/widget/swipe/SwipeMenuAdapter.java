/*
 * Puts each new row inside a SwipeMenuLayout when it belongs to a SwipeMenuRecyclerView with a
 * creator that fills at least one side. Otherwise the row is the bare content view.
 * onCreateViewHolder is final so that this wrapping always happens. Subclasses supply the content
 * and the holder instead.
 */
package com.elvania.crm.widget.swipe;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * RecyclerView adapter whose rows get swipe menus: a subclass makes the row's content view
 * (onCreateContentView) and its holder over the real row (onCompatCreateViewHolder); the menus
 * come from the SwipeMenuRecyclerView's SwipeMenuCreator.
 */
public abstract class SwipeMenuAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** Makes the content view of a row of viewType. */
    public abstract View onCreateContentView(ViewGroup parent, int viewType);

    /** Makes the holder; realContentView is the row as shown (the content inside its menus). */
    public abstract VH onCompatCreateViewHolder(View realContentView, int viewType);

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View contentView = onCreateContentView(parent, viewType);
        // The creator is asked once per new holder, not per bind, so a row's menus depend only on
        // its view type. If the parent is not a SwipeMenuRecyclerView, or there is no creator, or
        // both menus are empty, no SwipeMenuLayout is made.
        if (parent instanceof SwipeMenuRecyclerView) {
            SwipeMenuRecyclerView recyclerView = (SwipeMenuRecyclerView) parent;
            SwipeMenuCreator creator = recyclerView.getSwipeMenuCreator();
            if (creator != null) {
                SwipeMenu left = new SwipeMenu(SwipeMenuRecyclerView.LEFT_DIRECTION, viewType);
                SwipeMenu right = new SwipeMenu(SwipeMenuRecyclerView.RIGHT_DIRECTION, viewType);
                creator.onCreateMenu(left, right, viewType);
                if (left.hasMenuItems() || right.hasMenuItems()) {
                    return onCompatCreateViewHolder(new SwipeMenuLayout(parent.getContext(), contentView, left, right), viewType);
                }
            }
        }
        return onCompatCreateViewHolder(contentView, viewType);
    }

    @Override
    public void onViewRecycled(VH holder) {
        super.onViewRecycled(holder);
        // A reused holder must not show the open menu of its previous item, so its layout jumps
        // back to the closed position without animation.
        if (holder.itemView instanceof SwipeMenuLayout) {
            ((SwipeMenuLayout) holder.itemView).scrollToClosed();
        }
    }
}
