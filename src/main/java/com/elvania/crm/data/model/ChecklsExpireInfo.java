/*
 * Serializable pair read through its getters and setters: whether expiry is near, and how many
 * days are left.
 */
package com.elvania.crm.data.model;

import java.io.Serializable;

/**
 * Whether the tenant's service is about to expire, and in how many days.
 */
public class ChecklsExpireInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Until they are set, these hold false and 0, which reads as not about to expire with no days
     * left.
     */
    private boolean aboutToExpire;
    private int remainingDays;

    public boolean isAboutToExpire() {
        return aboutToExpire;
    }

    public void setAboutToExpire(boolean aboutToExpire) {
        this.aboutToExpire = aboutToExpire;
    }

    public int getRemainingDays() {
        return remainingDays;
    }

    public void setRemainingDays(int remainingDays) {
        this.remainingDays = remainingDays;
    }
}
