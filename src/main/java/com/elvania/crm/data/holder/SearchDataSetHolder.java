/*
 * Keeps two lists that it owns, a filtered result set and a selected set, plus one free-form
 * object. The setters replace the list contents in place instead of swapping list references, so a
 * list returned by a getter stays live.
 */
package com.elvania.crm.data.holder;

import java.util.ArrayList;
import java.util.List;

public class SearchDataSetHolder<T> {
    private List<T> filterDataSet = new ArrayList<T>();
    private List<T> selectedDataSet = new ArrayList<T>();
    public Object object;

    public List<T> getFilterDataSet() {
        return filterDataSet;
    }

    /**
     * Elements are copied into the held list, so later changes to the argument do not show up
     * here, and a null or empty argument just clears the list. Passing getFilterDataSet() itself
     * leaves the list empty, because clear runs before addAll.
     */
    public void setFilterDataSet(List<T> filterDataSet) {
        this.filterDataSet.clear();
        if (filterDataSet != null && filterDataSet.size() > 0) {
            this.filterDataSet.addAll(filterDataSet);
        }
    }

    public List<T> getSelectedDataSet() {
        return selectedDataSet;
    }

    public void setSelectedDataSet(List<T> selectedDataSet) {
        this.selectedDataSet.clear();
        if (selectedDataSet != null && selectedDataSet.size() > 0) {
            this.selectedDataSet.addAll(selectedDataSet);
        }
    }

    /**
     * Only the two lists are emptied, and object keeps its value.
     */
    public void clear() {
        if (selectedDataSet != null) {
            selectedDataSet.clear();
        }
        if (filterDataSet != null) {
            filterDataSet.clear();
        }
    }

    public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

}
