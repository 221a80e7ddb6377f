/*
 * Pairs one list item with its sort letter and a flag for the first item of its letter group.
 * SortAdapter fills these in.
 */
package com.elvania.crm.widget.sortlist;

public class SortModel<T> {

    private T item;

    private String sortLetters; // 显示数据拼音的首字母

    /**
     * Set by SortAdapter after sorting.
     */
    private boolean isFirstItem;

    public SortModel() {
        super();
    }

    public T getItem() {
        return item;
    }

    public void setItem(T item) {
        this.item = item;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public boolean isFirstItem() {
        return isFirstItem;
    }

    public void setFirstItem(boolean isFirstItem) {
        this.isFirstItem = isFirstItem;
    }
}
