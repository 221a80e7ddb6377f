/*
 * A serializable holder for the products of a contract, using OppoProduct as the item type, plus a
 * total page count. The list and the count are set independently.
 */
package com.elvania.crm.data.model.contract;

import com.elvania.crm.data.model.opportunity.OppoProduct;
import java.util.List;

import java.io.Serializable;

public class ContractProduct implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<OppoProduct> items;
    private int totalPages;

    public List<OppoProduct> getItems() {
        return items;
    }

    public void setItems(List<OppoProduct> items) {
        this.items = items;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }
}
