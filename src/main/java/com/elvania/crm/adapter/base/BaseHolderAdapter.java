/*
 * Gives BaseListAdapter's rows a ViewHolder that looks up the row's child views by resource id. It
 * caches each result in a SparseArray keyed by that id, so repeated renders of a recycled row skip
 * the tree search.
 */
package com.elvania.crm.adapter.base;

import android.util.SparseArray;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * Holds BaseListAdapter's row ViewHolder. It sits in this class, which takes no type parameter,
 * so that adapters extending BaseListAdapter without one still get typed views from
 * ViewHolder.getView (a member of a raw generic class would lose the method's typing).
 */
public abstract class BaseHolderAdapter extends BaseAdapter {

    /** Finds the views of one row by id, once each. */
    public class ViewHolder {
        private final SparseArray<View> views = new SparseArray<View>();
        private final View convertView;

        public ViewHolder(View convertView) {
            this.convertView = convertView;
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int resId) {
            View v = views.get(resId);
            // A cached null reads the same as a miss, so an id that the row lacks is searched
            // again on every call.
            if (v == null) {
                v = convertView.findViewById(resId);
                views.put(resId, v);
            }
            // The cast is unchecked, so asking for the wrong view type fails with a
            // ClassCastException where the caller assigns the result, not here.
            return (V) v;
        }

        public View getConvertView() {
            return convertView;
        }
    }
}
