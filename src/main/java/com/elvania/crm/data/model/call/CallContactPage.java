/*
 * A serializable holder for one page of call contacts, with the current page number and the total
 * page count, so a caller can compare the two to see whether more pages remain.
 */
package com.elvania.crm.data.model.call;

import java.io.Serializable;

/**
 * A page of call contacts as the server answers it.
 */
public class CallContactPage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These are primitive ints, so a field the server leaves out reads as 0.
     */
    private int currentPage;

    private int totalPages;

    private java.util.List<CallContact> items;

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

    public java.util.List<CallContact> getItems() {
        return items;
    }

    public void setItems(java.util.List<CallContact> items) {
        this.items = items;
    }

}
