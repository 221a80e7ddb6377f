/*
 * Carries one page of opportunity results with its page number, page count and a unit string. It
 * has no logic, so any field a reply lacks stays null, or 0 for the two page ints.
 */
package com.elvania.crm.data.model.opportunity;

import java.util.List;

import java.io.Serializable;

public class OppoPreInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<OppoInfo> items;
    /**
     * A second list beside items. Nothing here merges the two or keeps them in step, so callers
     * read whichever one was filled.
     */
    private List<OppoInfo> opportunitys;
    private int currentPage;
    private int totalPages;
    private String unit;

    public List<OppoInfo> getItems() {
        return items;
    }

    public void setItems(List<OppoInfo> items) {
        this.items = items;
    }

    public List<OppoInfo> getOpportunitys() {
        return opportunitys;
    }

    public void setOpportunitys(List<OppoInfo> opportunitys) {
        this.opportunitys = opportunitys;
    }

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

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
