/*
 * A serializable bean holding what the call server returns for a placed call: the number to
 * display, a detailId and a session id.
 */
package com.elvania.crm.data.model.call;

import java.io.Serializable;

/**
 * The answer of placing a call through the call server.
 */
public class Dialing implements Serializable {

    private static final long serialVersionUID = 1L;

    private String displayNbr;

    /**
     * detailId and sessionID are stored exactly as received, with no null or format checks.
     */
    private Long detailId;

    private String sessionID;

    public String getDisplayNbr() {
        return displayNbr;
    }

    public void setDisplayNbr(String displayNbr) {
        this.displayNbr = displayNbr;
    }

    public Long getDetailId() {
        return detailId;
    }

    public void setDetailId(Long detailId) {
        this.detailId = detailId;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

}
