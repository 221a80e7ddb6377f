/*
 * A serializable holder for a page of contracts. currentPage and totalPages give the paging, unit
 * holds a string, and two separate lists of ContractInfo are kept, items and contractVO.
 */
package com.elvania.crm.data.model.contract;

import java.util.List;

import java.io.Serializable;

public class ContractListInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ContractInfo> items;
    /**
     * This second list has the same element type as items, but nothing here fills one from the
     * other, so each is read as it was set.
     */
    private List<ContractInfo> contractVO;
    private int currentPage;
    private int totalPages;
    private String unit;

    public List<ContractInfo> getItems() {
        return items;
    }

    public void setItems(List<ContractInfo> items) {
        this.items = items;
    }

    public List<ContractInfo> getContractVO() {
        return contractVO;
    }

    public void setContractVO(List<ContractInfo> contractVO) {
        this.contractVO = contractVO;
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
