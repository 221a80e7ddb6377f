/*
 * Holds the views of one DataAdapter row by id, so renderData reads them without searching the row
 * again.
 */
package com.elvania.crm.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * Keeps the views of one DataAdapter row, found once by the ids the adapter lists.
 */
public class DataViewHolder {

    private final SparseArray<View> views = new SparseArray<View>();

    public DataViewHolder() {
    }

    /** Finds each of the ids in the row and keeps them. */
    public void setViews(View convertView, int[] ids) {
        if (ids != null) {
            for (int id : ids) {
                // An id missing from the row is stored as null.
                views.put(id, convertView.findViewById(id));
            }
        }
    }

    public void setView(int id, View view) {
        views.put(id, view);
    }

    public View getView(int id) {
        return views.get(id);
    }

    public <V extends View> V getView(Class<V> clazz, int id) {
        // Class.cast returns null for a missing view and throws ClassCastException when the view
        // has another type.
        return clazz.cast(views.get(id));
    }
}
