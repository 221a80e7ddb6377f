/*
 * Holds list-query parameters: page, selected state, sort criterion code and sort direction. It is
 * a plain get/set bean, the ints default to 0 and the direction defaults to null.
 */
package com.elvania.crm.mvp.market.bean;

public class MarketListReqParamsInfo {

    private int currentPage;

    private int currentSelectState;

    private int currentSort; // 排序条件：最近更新和开始时间等

    public String getCurrentSortType() {
        return currentSortType;
    }

    public void setCurrentSortType(String currentSortType) {
        this.currentSortType = currentSortType;
    }

    /**
     * The setter accepts any string, including null, so only ASC or DESC should be passed.
     */
    private String currentSortType; // ASC 小到大 DESC 反之

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getCurrentSelectState() {
        return currentSelectState;
    }

    public void setCurrentSelectState(int currentSelectState) {
        this.currentSelectState = currentSelectState;
    }

    public int getCurrentSort() {
        return currentSort;
    }

    public void setCurrentSort(int currentSort) {
        this.currentSort = currentSort;
    }


}
