/*
 * Groups several statistic counts under one item type, named by an id and a name, in a
 * serializable holder.
 */
package com.elvania.crm.data.model.Count;

import java.io.Serializable;

/**
 * The activity record statistics of a user.
 */
public class ActiveRecordCount implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds one CountInfo per entry; it is null until set, so callers must check before iterating.
     */
    private java.util.List<CountInfo> countInfo;

    private String itemTypeName;

    /**
     * Boxed Long, so an absent type id stays null instead of becoming 0.
     */
    private Long itemTypeId;

    public java.util.List<CountInfo> getCountInfo() {
        return countInfo;
    }

    public void setCountInfo(java.util.List<CountInfo> countInfo) {
        this.countInfo = countInfo;
    }

    public String getItemTypeName() {
        return itemTypeName;
    }

    public void setItemTypeName(String itemTypeName) {
        this.itemTypeName = itemTypeName;
    }

    public Long getItemTypeId() {
        return itemTypeId;
    }

    public void setItemTypeId(Long itemTypeId) {
        this.itemTypeId = itemTypeId;
    }

}
