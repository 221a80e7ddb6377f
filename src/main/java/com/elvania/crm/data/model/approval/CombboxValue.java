/*
 * Holds one choice of a selection list: an id, a label and a value, plus optional customer,
 * company, dbId and ownerId data. The six-argument constructor fills the first six fields, and the
 * eight-argument one delegates to it before adding dbId and ownerId. So dbId and ownerId stay null
 * unless the longer constructor or their setters are used.
 */
package com.elvania.crm.data.model.approval;

import java.io.Serializable;

/**
 * 下拉/选择项：id 和显示文字，选业务数据时带上客户、公司和负责人
 */
public class CombboxValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String label;
    private String value;
    private String custId;
    private String custName;
    private String compName;
    private Long dbId;
    private Long ownerId;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCustId() {
        return custId;
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getCompName() {
        return compName;
    }

    public void setCompName(String compName) {
        this.compName = compName;
    }

    public Long getDbId() {
        return dbId;
    }

    public void setDbId(Long dbId) {
        this.dbId = dbId;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Declared explicitly because the other constructors remove Java's implicit no-argument
     * constructor; instances created reflectively need it.
     */
    public CombboxValue() {
    }

    public CombboxValue(Long id, String label, String value, String custId, String custName, String compName) {
        this.id = id;
        this.label = label;
        this.value = value;
        this.custId = custId;
        this.custName = custName;
        this.compName = compName;
    }

    public CombboxValue(Long id, String label, String value, String custId, String custName, String compName, Long dbId,
            Long ownerId) {
        // Delegates first so the six shared fields are set in one place; new CombboxValue(1L, "A",
        // "a", null, null, null, 5L, 9L) ends with label A, dbId 5 and ownerId 9.
        this(id, label, value, custId, custName, compName);
        this.dbId = dbId;
        this.ownerId = ownerId;
    }

    /**
     * Returns the same label field as getLabel, so both names always agree; JavaBeans
     * introspection sees it as a separate read-only property named lable.
     */
    public String getLable() {
        return label;
    }
}
