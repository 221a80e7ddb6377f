/*
 * Serializable option: a numeric id, the label shown for it and whether it is currently checked.
 */
package com.elvania.crm.data.model;

import java.io.Serializable;

/**
 * One option of a multiple-choice field.
 */
public class CheckboxItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String label;
    /**
     * False by default, so a new item starts unchecked.
     */
    private boolean checked;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
