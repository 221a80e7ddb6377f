/*
 * Pairs a nullable form id with a hasRight flag that defaults to false; plain data with no logic
 * beyond its accessors.
 */
package com.elvania.crm.data.model.contract;

public class ContractFormInfo {

    Long formId;

    boolean hasRight;

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
