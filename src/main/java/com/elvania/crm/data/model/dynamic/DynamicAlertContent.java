/*
 * Serializable bean holding only the string id of the post an alert refers to; it is null until
 * set.
 */
package com.elvania.crm.data.model.dynamic;

import java.io.Serializable;

/**
 * 动态提醒通知的内容
 */
public class DynamicAlertContent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dynamicId;

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }
}
