/*
 * Pairs one count with the id of the user it belongs to.
 */
package com.elvania.crm.data.model.Count;

import java.io.Serializable;

/**
 * One count of the activity record statistics.
 */
public class CountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive int, 0 until set.
     */
    private int count;

    /**
     * Boxed, so null means no user was given.
     */
    private Long createBy;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Long getCreateBy() {
        return createBy;
    }

    public void setCreateBy(Long createBy) {
        this.createBy = createBy;
    }

}
