/*
 * Bundles a Dynamic with a dynamicType, a Long id and a groupType into one mutable holder, with a
 * getter and a setter for each value; the only constructor requires all four.
 */
package com.elvania.crm.data.model.dynamic;

/**
 * 动态Service封装
 */
public class DynamicServiceBase {

    private Dynamic dynamic = null;
    private Long id = null;
    private int groupType = -1;

    private int dynamicType;

    /**
     * Assigns all four fields, overwriting the null and -1 field initializers in every instance.
     */
    public DynamicServiceBase(Dynamic dynamic, int dynamicType, Long id, int groupType) {
        this.dynamic = dynamic;
        this.dynamicType = dynamicType;
        this.id = id;
        this.groupType = groupType;
    }

    public Dynamic getDynamic() {
        return dynamic;
    }

    public void setDynamic(Dynamic dynamic) {
        this.dynamic = dynamic;
    }

    public int getDynamicType() {
        return dynamicType;
    }

    public void setDynamicType(int dynamicType) {
        this.dynamicType = dynamicType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    /**
     * Labels its output as DynamicService and nests the Dynamic's own toString.
     */
    @Override
    public String toString() {
        return "DynamicService{" +
                "dynamic=" + dynamic +
                ", dynamicType=" + dynamicType +
                ", id=" + id +
                '}';
    }
}
