/*
 * Serializable bean for one menu choice, identified by a boxed id and a label, with a checked flag
 * that marks the current selection.
 */
package com.elvania.crm.data.model.customer;

import java.io.Serializable;

/**
 * One choice of a sort or date range menu; a custom range (id 6) carries its start and end dates.
 */
public class SortItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String label;
    /**
     * startDate and endDate are boxed Longs that stay null until set. Unboxing them on an item
     * that is not a custom range throws NullPointerException.
     */
    private Long startDate;
    private Long endDate;
    private boolean checked;

    public SortItem() {
    }

    /**
     * Leaves startDate and endDate null and checked false.
     */
    public SortItem(String label, Long id) {
        this.label = label;
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
