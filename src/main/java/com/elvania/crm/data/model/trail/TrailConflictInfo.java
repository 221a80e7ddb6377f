/*
 * Describes one conflicting value on a lead: the field name and its content, plus a customer name
 * and an owner, all as strings. It has no logic, and every field is null until the deserializer or
 * the caller sets it.
 */
package com.elvania.crm.data.model.trail;

import java.io.Serializable;

public class TrailConflictInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String content;
    private String customerName;
    private String owner;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
