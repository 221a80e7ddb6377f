/*
 * Carries one page of a paged product list as a serializable bean. resultList holds that page's
 * items, and hasNext tells the caller whether another page can be requested.
 */
package com.elvania.crm.data.model.customer;

import java.io.Serializable;
import java.util.List;

/**
 * One page of products to choose from, as the product selection screen loads it.
 */
public class OppoProduct implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<FilterItemValue> resultList;
    private boolean hasNext;

    public List<FilterItemValue> getResultList() {
        return resultList;
    }

    public void setResultList(List<FilterItemValue> resultList) {
        this.resultList = resultList;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }
}
