/*
 * Holds one boolean flag; as a primitive it defaults to false, so an instance whose flag was never
 * set reads as not successful.
 */
package com.elvania.crm.data.model;

import java.io.Serializable;

/**
 * A plain success answer.
 */
public class SuccessBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
