/*
 * A serializable type with no fields, holding only its version id.
 */
package com.elvania.crm.data.model.approval;

import java.io.Serializable;

/**
 * 审批单
 */
public class Order implements Serializable {

    private static final long serialVersionUID = 1L;
}
