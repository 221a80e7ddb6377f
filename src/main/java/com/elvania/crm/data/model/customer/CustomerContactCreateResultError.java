/*
 * A serializable bean pairing a message, msg, with the CustomItem it refers to. Both are plain
 * references with no checks, so either may be null.
 */
package com.elvania.crm.data.model.customer;

import com.elvania.crm.data.model.customer.saas.CustomItem;

import java.io.Serializable;

public class CustomerContactCreateResultError implements Serializable {

    private static final long serialVersionUID = 1L;

    private String msg;
    private CustomItem item;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public CustomItem getItem() {
        return item;
    }

    public void setItem(CustomItem item) {
        this.item = item;
    }
}
