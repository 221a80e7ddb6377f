/*
 * Describes an approval form template as a plain Serializable object. It carries no ORMLite
 * annotations, so ORMLite does not map it to a table.
 */
package com.elvania.crm.data.model.form;

import java.io.Serializable;

/**
 * 审批表单模板
 */
public class FormTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so an unset id reads as 0, not null.
     */
    private long id;
    private String name;
    private String icon;
    /**
     * An int flag rather than a boolean, so a caller must choose how to read each value.
     */
    private int isForceFlow;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getIsForceFlow() {
        return isForceFlow;
    }

    public void setIsForceFlow(int isForceFlow) {
        this.isForceFlow = isForceFlow;
    }
}
