/*
 * Holds one configuration URL string along with the DbEntity ids; this class itself carries no
 * table or field annotations.
 */
package com.elvania.crm.data.model;

import java.io.Serializable;

public class InitConfigInfo extends DbEntity implements Serializable {

    private String tyCrmUrl;

    public String getTyCrmUrl() {
        return tyCrmUrl;
    }

    public void setTyCrmUrl(String tyCrmUrl) {
        this.tyCrmUrl = tyCrmUrl;
    }

    public InitConfigInfo() {
    }

    public InitConfigInfo(String tyCrmUrl) {
        this.tyCrmUrl = tyCrmUrl;
    }
}
