/*
 * Holds one flag read by isEnabled. As a primitive boolean, it is false on a new instance until it
 * is set.
 */
package com.elvania.crm.data.model.call.telephony;

import java.io.Serializable;

/**
 * Whether the device call log is synchronized to the CRM.
 */
public class SyncDataSwitch implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
