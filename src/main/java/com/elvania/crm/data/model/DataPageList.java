/*
 * One page of a paged list: the items, plus the page number, the page count and the total item
 * count. Unlike PageList, it has no hasMore value and no user list.
 */
package com.elvania.crm.data.model;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a list that the server sends under "data": the items, the page number and the
 * number of pages.
 */
public class DataPageList<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive counters, so any value never set reads as 0.
     */
    private int currentPage;
    private int totalPages;
    private int totalCount;
    /**
     * Null until set; getItems returns it without an empty-list fallback.
     */
    private List<T> items;

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }
}
