/*
 * Holds a single switch read through isOn_off. Because the field is a primitive boolean, a new
 * instance reads false until it is set.
 */
package com.elvania.crm.data.model.call;

import java.io.Serializable;

/**
 * The business call settings of the user.
 */
public class BizCall implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean on_off;

    public boolean isOn_off() {
        return on_off;
    }

    public void setOn_off(boolean on_off) {
        this.on_off = on_off;
    }

}
