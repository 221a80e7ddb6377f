/*
 * Carries the one text the server sends back after an approval action, through a plain getter and
 * setter with no checks.
 */
package com.elvania.crm.data.model.approval;

import java.io.Serializable;

/**
 * 审批操作（通过、驳回、转交等）后服务器返回的提示
 */
public class HandMessages implements Serializable {

    private static final long serialVersionUID = 1L;

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
