/*
 * Bundles one page of customers with the filter view data for the customer search and a list of
 * HighSea entries. Each field is stored and returned exactly as given.
 */
package com.elvania.crm.data.model.customer.saas;

import com.elvania.crm.data.model.PageList;

import java.io.Serializable;
import java.util.List;

public class CustomerWithFilter implements Serializable {

    private PageList<Customer> data;

    private CustomerFilterData createSearchView;

    public PageList<Customer> getData() {
        return data;
    }

    public void setData(PageList<Customer> data) {
        this.data = data;
    }

    public CustomerFilterData getCreateSearchView() {
        return createSearchView;
    }

    public void setCreateSearchView(CustomerFilterData createSearchView) {
        this.createSearchView = createSearchView;
    }

    public List<HighSea> getListPool() {
        return listPool;
    }

    public void setListPool(List<HighSea> listPool) {
        this.listPool = listPool;
    }

    /**
     * Starts null until setListPool is called.
     */
    private List<HighSea> listPool;

}
